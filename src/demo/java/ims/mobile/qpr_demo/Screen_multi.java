/*
 * Builds the screen for q121, the multi row (index 1): a label and a multiple-choice control over
 * Newspapers, Radio and TV, coded 1 to 3, plus the exclusive None of them, code 4.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.MultiQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_multi extends ScreenForm {

	public Screen_multi(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Where do you get the news from?");
		l1.setCtrlId("q121");
		append(l1);
		MultiQuest q121 = new MultiQuest(this, findQuest("c1200000000000000000000000000001"));
		append(q121);
	}
}
