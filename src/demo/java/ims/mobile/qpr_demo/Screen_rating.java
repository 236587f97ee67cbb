/*
 * Builds the screen for q126, the rating row (index 6): a label and a single-choice rating control
 * over Poor 1 up to Excellent 5, with no properties set.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleRatingQuestion;
import ims.mobile.main.ProjectActivity;

public class Screen_rating extends ScreenForm {

	public Screen_rating(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Rate our service:");
		l1.setCtrlId("q126");
		append(l1);
		SingleRatingQuestion q126 = new SingleRatingQuestion(this, findQuest("c1200000000000000000000000000006"));
		append(q126);
	}
}
