/*
 * Script whose executeAfter step maps the answer codes of q175 to different exits; its other two
 * steps are empty.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;

/** Jumps to the last question or ends the interview with the status chosen. */
public class Script_q175 extends ScriptJavaCall {

	public Script_q175(ScreenForm screen, AbstractQuest quest) {
		super(screen, quest);
	}

	@Override
	protected void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		// The ifs are independent, not else-if. Code 1, and any code outside 2 to 7, matches none
		// of them, so the interview just goes on as normal.
		if (isAns("2", "q175"))
			goToTest("q199");
		if (isAns("3", "q175"))
			goStop("n");
		if (isAns("4", "q175"))
			goQuota();
		if (isAns("5", "q175"))
			goRefuse();
		if (isAns("6", "q175"))
			goBreak();
		if (isAns("7", "q175"))
			goToEnd();
	}
}
