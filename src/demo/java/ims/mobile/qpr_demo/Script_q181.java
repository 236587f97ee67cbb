/*
 * Script for q181. Its executeBefore step exports today from the contact date. Its executeAfter
 * step works out the age from the answer, asks a minor to confirm, prompts for a nickname and
 * shows a greeting.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;
import ims.mobile.script.types.Date;
import ims.mobile.script.types.Interval;

/** Age from the birth date; a minor goes on only when confirmed; asks a nickname and greets. */
public class Script_q181 extends ScriptJavaCall {

	public Script_q181(ScreenForm screen, AbstractQuest quest) {
		super(screen, quest);
	}

	@Override
	protected void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		// The exported today feeds the %today% placeholder in the Screen_scvars heading and is
		// read back with privDate in executeAfter.
		expvar("today", pubDate("contact_date"));
	}

	@Override
	protected void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		// Parses the first answer as a date and subtracts it from today; for example, 2010-05-01
		// with today 2024-04-30 gives 13 years.
		Interval age = privDate("today").diff(new Date(getQuestAns("q181.ans", false)[0]));
		global("age", age.getYears());
		// Reads back the global set one line above. The && means confirm is only called for a
		// minor, and refusing stops the interview with status n.
		if (pubInt("age") < 18 && !confirm("Under 18. Go on?"))
			goStop("n");
		String nick = prompt("Your nickname?", pub("user_name"));
		// A dismissed prompt may give null, so it is stored as "" and the greeting never shows the
		// word null.
		global("nick", nick == null ? "" : nick);
		alert("Hello " + pub("nick") + ", " + pubInt("age") + " years");
	}
}
