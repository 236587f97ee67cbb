/*
 * Script whose executeBefore step shuffles a range of items of the question it is attached to
 * before it is shown; its other two steps are empty.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;

/** The first three colours in random order. */
public class Script_q155 extends ScriptJavaCall {

	public Script_q155(ScreenForm screen, AbstractQuest quest) {
		super(screen, quest);
	}

	@Override
	protected void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		// "i1-3" names items 1 to 3 as a range; any later items are not in the range, so they are
		// not moved by this call.
		rand(new String[] { "i1-3" }, null);
	}

	@Override
	protected void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}
}
