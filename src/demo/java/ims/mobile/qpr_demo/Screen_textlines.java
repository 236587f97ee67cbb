/*
 * Builds a screen with a label followed by a multi-line text table question looked up by its id,
 * with its answer-required flag set to 'O' before it is appended.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TextTableLinesQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_textlines extends ScreenForm {

	public Screen_textlines(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Names of your children:");
		l1.setCtrlId("q1220");
		append(l1);
		TextTableLinesQuest q1220 = new TextTableLinesQuest(this, findQuest("c1200000000000000000000000000020"));
		q1220.setAnswerRequired('O');
		append(q1220);
	}
}
