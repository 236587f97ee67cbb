/*
 * Script for q190. Its executeBefore step fills q190 with regions from cities.csv and exports the
 * count of cities. Its executeAfter step loads the cities of the chosen region into q191.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;

/** Regions and the count of cities from cities.csv; the cities of the region chosen go to q191. */
public class Script_q190 extends ScriptJavaCall {

	public Script_q190(ScreenForm screen, AbstractQuest quest) {
		super(screen, quest);
	}

	@Override
	protected void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		// DISTINCT keeps each region in column C once. Passing null as the target seems to fill
		// the question this script belongs to, because the later call names q191 instead.
		loadAns("cities.csv", "SELECT DISTINCT C AS TEXT WHERE POS > 0", null);
		// Loads the rows where POS > 0 and exports their size metadata as cities, so the count
		// uses the same filter as the region list.
		expvar("cities", variableMetadataI(loadDb("cities.csv", "SELECT A WHERE POS > 0"), "size"));
	}

	@Override
	protected void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		// Column A becomes each answer's code and column B its text, and only rows whose C matches
		// the first text of the region chosen in q190 are loaded.
		loadAns("cities.csv", "SELECT A AS CODE, B AS TEXT WHERE C = '" + getQuestTxt("q190.txt", false)[0] + "'", "q191");
	}
}
