/*
 * Builds screen s172, the second screen in folder q170 after scfa; it holds one label, L1, and no
 * question control.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_scfb extends ScreenForm {

	public Screen_scfb(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Screen B of folder q170");
		l1.setCtrlId("L1");
		append(l1);
	}
}
