/*
 * Script for q151. Its executeUncond step exports a quota figure. Its executeAfter step branches
 * on answer 1 of q151 to ask or skip q152 and L1, and then writes a summary into L2.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;

/** Car owners are asked the brands (VW preset, "Other" left out); the answer is told in L2. */
public class Script_q151 extends ScriptJavaCall {

	public Script_q151(ScreenForm screen, AbstractQuest quest) {
		super(screen, quest);
	}

	@Override
	protected void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		// Takes the row indexed by the inherited remain field from the q151 quota table, then the
		// first cell of that row, and exports it as carquota.
		expvar("carquota", quota("q151", null)[remain][0]);
	}

	@Override
	protected void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		// The two branches mirror each other: whatever q152 and L1 are asked in one branch, they
		// are skipped in the other, so neither keeps a stale state.
		if (isAns("1", "q151")) {
			ask(new String[0], "q152");
			ask(new String[] { "L1" }, null);
			skip(new String[] { "i4" }, "q152");
			set(new String[] { "2" }, "q152");
		} else {
			skip(new String[0], "q152");
			skip(new String[] { "L1" }, null);
		}
		// Joins the first text of q151, its rounded value and the asked state of item i4 in q152;
		// this runs after either branch, so the i4 skip from the first branch is already in place.
		setText("L2", "You said " + getQuestTxt("q151.txt", false)[0] + " (" + round(getQuestVal("q151.val")) + "), other brands asked: "
				+ asked(new String[] { "i4" }, "q152"));
	}
}
