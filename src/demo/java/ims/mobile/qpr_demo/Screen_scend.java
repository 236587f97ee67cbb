/*
 * Builds scend, the last screen in the scripts folder: a label with %nick% and %age%, then q199,
 * whose only answer is Yes (code 1). Script_q199 is attached in the anonymous subclass's
 * initializer, and goNext is false.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_scend extends ScreenForm {

	public Screen_scend(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Thank you, %nick% (%age%).");
		l1.setCtrlId("L1");
		append(l1);
		Label l2 = new Label(this, "Finish the interview?");
		l2.setCtrlId("q199");
		append(l2);
		SingleQuest q199 = new SingleQuest(this, findQuest("f1500000000000000000000000000199")) {{
			setScript(new Script_q199(Screen_scend.this, this));
		}};
		q199.setProperty("goNext", "false");
		append(q199);
	}
}
