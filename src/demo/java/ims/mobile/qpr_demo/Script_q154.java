/*
 * Script whose executeBefore step puts the items of the question it is attached to in a fixed
 * order; its other two steps are empty.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;

/** Answers in reverse order. */
public class Script_q154 extends ScriptJavaCall {

	public Script_q154(ScreenForm screen, AbstractQuest quest) {
		super(screen, quest);
	}

	@Override
	protected void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		// The codes are listed from 4 down to 1, so that is the order they are given; a code left
		// out of this list is not placed by this call.
		order(new String[] { "4", "3", "2", "1" }, "i");
	}

	@Override
	protected void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}
}
