/*
 * Builds device screen sdv5: a label and a hotmap control on ./hotmap.png for question dv5, the
 * only device question given answers, Square (dv5a1) and Triangle (dv5a2).
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.HotmapQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_hotmap extends ScreenForm {

	public Screen_hotmap(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Tap the shapes you like.");
		l1.setCtrlId("dv5");
		append(l1);
		HotmapQuest q = new HotmapQuest(this, findQuest("de00000000000000000000000000dv05"));
		q.setProperty("img", "./hotmap.png");
		q.setAnswerRequired('N');
		append(q);
	}
}
