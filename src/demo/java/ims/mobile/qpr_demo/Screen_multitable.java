/*
 * Builds the screen for q1215, the multitable row (index 15): a label and a multi-choice table
 * over four meals, with Never exclusive at code 4, and subquestions Weekdays and Weekends.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.MultiTableQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_multitable extends ScreenForm {

	public Screen_multitable(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Where do you eat out?");
		l1.setCtrlId("q1215");
		append(l1);
		MultiTableQuest q1215 = new MultiTableQuest(this, findQuest("c1200000000000000000000000000015"));
		append(q1215);
	}
}
