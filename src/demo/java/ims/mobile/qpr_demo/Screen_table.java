/*
 * Builds a screen with a label followed by a table question whose subwidth is set to 40% and whose
 * responsive property is set to yes before it is appended.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TableQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_table extends ScreenForm {

	public Screen_table(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "How do you rate...");
		l1.setCtrlId("q1214");
		append(l1);
		TableQuest q1214 = new TableQuest(this, findQuest("c1200000000000000000000000000014"));
		q1214.setProperty("subwidth", "40%");
		q1214.setProperty("responsive", "yes");
		append(q1214);
	}
}
