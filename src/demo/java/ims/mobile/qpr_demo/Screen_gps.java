/*
 * Builds device screen sdv1: a label for dv1 and a GPS control for the 'G' question ending in
 * dv01, with results set to cordsDate and answerRequired 'N'.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.GPSQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_gps extends ScreenForm {

	public Screen_gps(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Where are you? Tap to find the place.");
		l1.setCtrlId("dv1");
		append(l1);
		GPSQuest q = new GPSQuest(this, findQuest("de00000000000000000000000000dv01"));
		q.setProperty("results", "cordsDate");
		q.setAnswerRequired('N');
		append(q);
	}
}
