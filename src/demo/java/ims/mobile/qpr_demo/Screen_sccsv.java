/*
 * Builds screen s190 of the scripts folder: a label with %cities%, then q190 and q191, two
 * single-choice questions created with no answers. Only q190 gets a script, Script_q190, set in
 * its anonymous subclass's initializer with the form and the control. Both get goNext false.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_sccsv extends ScreenForm {

	public Screen_sccsv(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "%cities% cities to choose from.");
		l1.setCtrlId("L1");
		append(l1);
		Label l2 = new Label(this, "Region:");
		l2.setCtrlId("q190");
		append(l2);
		SingleQuest q190 = new SingleQuest(this, findQuest("f1500000000000000000000000000190")) {{
			setScript(new Script_q190(Screen_sccsv.this, this));
		}};
		q190.setProperty("goNext", "false");
		append(q190);
		Label l3 = new Label(this, "City:");
		l3.setCtrlId("q191");
		append(l3);
		SingleQuest q191 = new SingleQuest(this, findQuest("f1500000000000000000000000000191"));
		q191.setProperty("goNext", "false");
		append(q191);
	}
}
