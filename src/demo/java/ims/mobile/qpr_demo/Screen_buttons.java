/*
 * Builds the one screen that the three adjacent buttons rows (indices 11 to 13) share. Each row
 * gets a label whose control id repeats its question name, then a control of a different kind:
 * plain, toggle and check, found by the ids ending 11, 12 and 13.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.ButtonCheckQuest;
import ims.mobile.ctrls.ButtonQuest;
import ims.mobile.ctrls.ButtonToggleQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_buttons extends ScreenForm {

	public Screen_buttons(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Tap to ask for a call:");
		l1.setCtrlId("q1211");
		append(l1);
		// Each 'B' question has a single answer, the button text from its choice row, with code 1.
		ButtonQuest q1211 = new ButtonQuest(this, findQuest("c1200000000000000000000000000011"));
		append(q1211);
		Label l2 = new Label(this, "Newsletter:");
		l2.setCtrlId("q1212");
		append(l2);
		ButtonToggleQuest q1212 = new ButtonToggleQuest(this, findQuest("c1200000000000000000000000000012"));
		// The toggle and the check control both get goNext false; only the toggle also gets
		// answerRequired 'N'.
		q1212.setProperty("goNext", "false");
		q1212.setAnswerRequired('N');
		append(q1212);
		Label l3 = new Label(this, "Terms:");
		l3.setCtrlId("q1213");
		append(l3);
		ButtonCheckQuest q1213 = new ButtonCheckQuest(this, findQuest("c1200000000000000000000000000013"));
		q1213.setProperty("goNext", "false");
		append(q1213);
	}
}
