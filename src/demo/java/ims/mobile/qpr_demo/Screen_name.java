/*
 * Builds screen s3: a label tied to q2 and a text control for the 'T' question q2, whose id is
 * written out in full, with max length 40.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TextQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_name extends ScreenForm {

	public Screen_name(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Your name:");
		l1.setCtrlId("q2");
		append(l1);
		TextQuest q2 = new TextQuest(this, findQuest("de000000000000000000000000000002"));
		q2.setMaxLength(40);
		append(q2);
	}
}
