/*
 * Builds the screen for q1222, the dragduo row (index 22): a label and a vertical
 * DragNDropSortQuestDuo over Bus, Tram, Train and the exclusive None (code 4), with subquestions
 * 1st to 3rd.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.DragNDropSortQuestDuo;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_dragduo extends ScreenForm {

	public Screen_dragduo(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Drag the ones you use to the right, best first:");
		l1.setCtrlId("q1222");
		append(l1);
		DragNDropSortQuestDuo q1222 = new DragNDropSortQuestDuo(this, findQuest("c1200000000000000000000000000022"));
		q1222.setProperty("orientation", "vertical");
		append(q1222);
	}
}
