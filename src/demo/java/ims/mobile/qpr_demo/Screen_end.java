/*
 * Builds the closing screen s99: one HTML label with control id L1 and no question control,
 * matching the question-less end item.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_end extends ScreenForm {

	public Screen_end(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "<p>Thank you. Next ends the interview.</p>");
		l1.setCtrlId("L1");
		append(l1);
	}
}
