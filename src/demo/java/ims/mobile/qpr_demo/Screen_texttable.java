/*
 * Builds a screen with a label followed by a text table question looked up by its id, with its
 * subwidth set to 30% before it is appended.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TextTableQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_texttable extends ScreenForm {

	public Screen_texttable(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Your name:");
		l1.setCtrlId("q1218");
		append(l1);
		TextTableQuest q1218 = new TextTableQuest(this, findQuest("c1200000000000000000000000000018"));
		q1218.setProperty("subwidth", "30%");
		append(q1218);
	}
}
