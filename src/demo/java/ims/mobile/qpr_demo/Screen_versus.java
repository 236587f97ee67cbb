/*
 * Builds a screen with a label followed by a versus question looked up by its id; the two controls
 * are appended in that order, so the label comes first.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.VersusQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_versus extends ScreenForm {

	public Screen_versus(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Our shop is...");
		l1.setCtrlId("q1216");
		append(l1);
		VersusQuest q1216 = new VersusQuest(this, findQuest("c1200000000000000000000000000016"));
		append(q1216);
	}
}
