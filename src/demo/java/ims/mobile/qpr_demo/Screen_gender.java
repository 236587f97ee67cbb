/*
 * Builds screen s2: a label tied to q1 and a single-choice control for q1, whose id and two
 * answers, Female 1 and Male 2, are written out in full, with goNext false.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_gender extends ScreenForm {

	public Screen_gender(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Are you...");
		l1.setCtrlId("q1");
		append(l1);
		SingleQuest q1 = new SingleQuest(this, findQuest("de000000000000000000000000000001"));
		q1.setProperty("goNext", "false");
		append(q1);
	}
}
