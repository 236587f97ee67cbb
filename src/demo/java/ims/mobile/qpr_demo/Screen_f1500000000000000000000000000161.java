/*
 * Builds the screen placed inside the loop q160, whose three elements set the variable city that
 * the label shows as %city%. q161 gets Script_q161 in its anonymous subclass's initializer,
 * receiving the form and the control, then goNext false.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_f1500000000000000000000000000161 extends ScreenForm {

	public Screen_f1500000000000000000000000000161(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "How do you like %city%?");
		l1.setCtrlId("q161");
		append(l1);
		SingleQuest q161 = new SingleQuest(this, findQuest("f1500000000000000000000000000161")) {{
			setScript(new Script_q161(Screen_f1500000000000000000000000000161.this, this));
		}};
		q161.setProperty("goNext", "false");
		append(q161);
	}
}
