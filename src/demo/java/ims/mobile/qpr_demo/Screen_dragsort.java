/*
 * Builds the screen for q1221, the dragsort row (index 21): a label and a vertical drag-and-drop
 * sort control over four seasons coded 1 to 4, with subquestions 1st to 4th.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.DragNDropSortQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_dragsort extends ScreenForm {

	public Screen_dragsort(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Drag the seasons from best to worst:");
		l1.setCtrlId("q1221");
		append(l1);
		DragNDropSortQuest q1221 = new DragNDropSortQuest(this, findQuest("c1200000000000000000000000000021"));
		q1221.setProperty("orientation", "vertical");
		append(q1221);
	}
}
