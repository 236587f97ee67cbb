package ims.mobile.qpr_demo;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;

/** Seasons sorted by name; the loop q160 asks the cities in the order 3, 1, 2 and the folder q170 shows B before A. */
public class Script_q153 extends ScriptJavaCall {

	public Script_q153(ScreenForm screen, AbstractQuest quest) {
		super(screen, quest);
	}

	@Override
	protected void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		sort(new String[] { "i1-4" }, null);
		setOrder(new String[] { "3", "1", "2" }, "q160");
		setOrder(new String[] { "s172", "s171" }, "q170");
		global("looporder", getOrder("q160"));
	}

	@Override
	protected void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}
}
