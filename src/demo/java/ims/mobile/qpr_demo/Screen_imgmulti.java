/*
 * Builds the screen for q1210, the imgmulti row (index 10): a label and a multi-choice image
 * control sized 50% by 75%, over Red, Green and Blue, each carrying its image path.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.ImgMultiQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_imgmulti extends ScreenForm {

	public Screen_imgmulti(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Pick the colours you like:");
		l1.setCtrlId("q1210");
		append(l1);
		ImgMultiQuest q1210 = new ImgMultiQuest(this, findQuest("c1200000000000000000000000000010"));
		q1210.setProperty("buttonWidth", "50%");
		q1210.setProperty("buttonHeight", "75%");
		append(q1210);
	}
}
