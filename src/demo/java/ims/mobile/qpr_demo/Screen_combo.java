/*
 * Builds the screen for q124, the combo row (index 4): a label and a combo control over Paris 1,
 * Berlin 2, the other-answer Other city 3 and Rome 4.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleComboQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_combo extends ScreenForm {

	public Screen_combo(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Which city do you live in?");
		l1.setCtrlId("q124");
		append(l1);
		SingleComboQuest q124 = new SingleComboQuest(this, findQuest("c1200000000000000000000000000004"));
		append(q124);
	}
}
