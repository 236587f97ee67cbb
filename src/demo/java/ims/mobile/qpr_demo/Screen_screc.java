/*
 * Builds screen s195: a label and a text control for q195, a 'T' question with no answers.
 * Script_q195 is attached in an anonymous TextQuest subclass's initializer, and no properties are
 * set.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TextQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_screc extends ScreenForm {

	public Screen_screc(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Tell us about your last trip (recorded):");
		l1.setCtrlId("q195");
		append(l1);
		TextQuest q195 = new TextQuest(this, findQuest("f1500000000000000000000000000195")) {{
			setScript(new Script_q195(Screen_screc.this, this));
		}};
		append(q195);
	}
}
