/*
 * Builds the screen for q128, the btnmulti row (index 8) of the choice table: a label tied to q128
 * and a multi-button control over Phone to Desktop, coded 1 to 4, with buttonWidth 50%.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.MultiButtonNewQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_btnmulti extends ScreenForm {

	public Screen_btnmulti(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Which devices do you use?");
		l1.setCtrlId("q128");
		append(l1);
		MultiButtonNewQuest q128 = new MultiButtonNewQuest(this, findQuest("c1200000000000000000000000000008"));
		q128.setProperty("buttonWidth", "50%");
		append(q128);
	}
}
