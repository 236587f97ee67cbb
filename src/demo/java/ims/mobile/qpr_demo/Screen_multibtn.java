/*
 * Builds the screen for q123, the multibtn row (index 3): a label and a pressed-button multi
 * control over Walk 1, Bike 2, the other-answer Other 3 and Car 4.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.MultiButtonQuestPressed;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_multibtn extends ScreenForm {

	public Screen_multibtn(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "How do you get to work?");
		l1.setCtrlId("q123");
		append(l1);
		MultiButtonQuestPressed q123 = new MultiButtonQuestPressed(this, findQuest("c1200000000000000000000000000003"));
		append(q123);
	}
}
