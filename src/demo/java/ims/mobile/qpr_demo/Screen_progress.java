/*
 * Builds the screen for q125, the progress row (index 5): a label and a single-choice progress
 * control over Never to Always, coded 1 to 5, with style.vTextAlign set to bottom.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleProgressQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_progress extends ScreenForm {

	public Screen_progress(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "How often do you cook?");
		l1.setCtrlId("q125");
		append(l1);
		SingleProgressQuest q125 = new SingleProgressQuest(this, findQuest("c1200000000000000000000000000005"));
		q125.setProperty("style.vTextAlign", "bottom");
		append(q125);
	}
}
