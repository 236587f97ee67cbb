/*
 * Builds the screen for q127, the btnsingle row (index 7): a label and a single-choice button
 * control sized by buttonWidth and buttonHeight. Its answers are Yes 1, No 2, an empty separator 3
 * and Don't know 4.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleButtonNewQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_btnsingle extends ScreenForm {

	public Screen_btnsingle(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Do you own a car?");
		l1.setCtrlId("q127");
		append(l1);
		SingleButtonNewQuest q127 = new SingleButtonNewQuest(this, findQuest("c1200000000000000000000000000007"));
		q127.setProperty("buttonWidth", "120");
		q127.setProperty("buttonHeight", "60");
		append(q127);
	}
}
