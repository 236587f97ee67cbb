/*
 * Script that pairs two calls on q195: recording starts in executeBefore and stops in
 * executeAfter, so the recording covers the time the question is open.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;

/** Records the answer spoken. */
public class Script_q195 extends ScriptJavaCall {

	public Script_q195(ScreenForm screen, AbstractQuest quest) {
		super(screen, quest);
	}

	@Override
	protected void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		// This call is paired with the stop call in executeAfter and must run before it.
		rec("q195");
	}

	@Override
	protected void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		stop("q195");
	}
}
