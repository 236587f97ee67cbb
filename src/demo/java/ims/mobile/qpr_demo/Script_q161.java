/*
 * Script for the loop question L0q161. In its executeAfter step it saves the loop's private city
 * value as a global, then leaves loop q160 when answer 3 is given.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;

/** Leaves the loop of cities when the rest is to be skipped; keeps the last city rated. */
public class Script_q161 extends ScriptJavaCall {

	public Script_q161(ScreenForm screen, AbstractQuest quest) {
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
		// This is set before the break check so it is also stored on the pass that leaves the
		// loop; the global keeps the city after the loop has ended.
		global("lastcity", priv("city"));
		if (isAns("3", "L0q161"))
			breakTo("q160");
	}
}
