/*
 * Builds device screen sdv4: a label with control id dv4 and a barcode control for the 'T'
 * question ending in dv04, with answerRequired set to 'N'.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.BarcodeQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_barcode extends ScreenForm {

	public Screen_barcode(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Scan the barcode of the product.");
		l1.setCtrlId("dv4");
		append(l1);
		BarcodeQuest q = new BarcodeQuest(this, findQuest("de00000000000000000000000000dv04"));
		q.setAnswerRequired('N');
		append(q);
	}
}
