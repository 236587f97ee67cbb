/*
 * Builds a screen with a prompt label followed by a signature question, which is looked up by its
 * id and has its answer-required flag set to 'N' before it is appended.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.SignatureQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_signature extends ScreenForm {

	public Screen_signature(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Please sign here.");
		l1.setCtrlId("dv3");
		append(l1);
		SignatureQuest q = new SignatureQuest(this, findQuest("de00000000000000000000000000dv03"));
		q.setAnswerRequired('N');
		append(q);
	}
}
