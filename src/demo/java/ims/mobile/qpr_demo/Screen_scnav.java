/*
 * Builds screen s175 of the scripts folder: a label and q175, a single choice over seven answers
 * from Go on (1) to Finish now (7). Script_q175 is attached in the anonymous subclass's
 * initializer, and goNext is false.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_scnav extends ScreenForm {

	public Screen_scnav(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "How to go on?");
		l1.setCtrlId("q175");
		append(l1);
		SingleQuest q175 = new SingleQuest(this, findQuest("f1500000000000000000000000000175")) {{
			setScript(new Script_q175(Screen_scnav.this, this));
		}};
		q175.setProperty("goNext", "false");
		append(q175);
	}
}
