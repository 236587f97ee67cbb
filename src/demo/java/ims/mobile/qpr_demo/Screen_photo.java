/*
 * Builds device screen sdv2: a label for dv2 and a photo control for the 'T' question ending in
 * dv02, with answerRequired 'N' and no other property.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.PhotoQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_photo extends ScreenForm {

	public Screen_photo(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Take a photo of the product.");
		l1.setCtrlId("dv2");
		append(l1);
		PhotoQuest q = new PhotoQuest(this, findQuest("de00000000000000000000000000dv02"));
		q.setAnswerRequired('N');
		append(q);
	}
}
