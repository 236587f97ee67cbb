/*
 * Builds the screen for q129, the imgsingle row (index 9): a label and a single-choice image
 * control over Red, Green and Blue, with buttonWidth 33% and text aligned to the bottom.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.ImgSingleQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_imgsingle extends ScreenForm {

	public Screen_imgsingle(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Pick a colour:");
		l1.setCtrlId("q129");
		append(l1);
		ImgSingleQuest q129 = new ImgSingleQuest(this, findQuest("c1200000000000000000000000000009"));
		q129.setProperty("buttonWidth", "33%");
		q129.setProperty("textalign", "bottom");
		append(q129);
	}
}
