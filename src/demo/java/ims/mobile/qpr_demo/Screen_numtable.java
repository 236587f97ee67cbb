/*
 * Builds the screen for q1219, the numtable row (index 19): a label and a number table with rows
 * Adults and Children. The row's answer string is empty, so the question has only subquestions;
 * min 0, max 20 and 2 digits are set.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.NumberTableQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_numtable extends ScreenForm {

	public Screen_numtable(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "How many people live in your home?");
		l1.setCtrlId("q1219");
		append(l1);
		NumberTableQuest q1219 = new NumberTableQuest(this, findQuest("c1200000000000000000000000000019"));
		q1219.setProperty("min", "0");
		q1219.setProperty("max", "20");
		q1219.setProperty("digits", "2");
		append(q1219);
	}
}
