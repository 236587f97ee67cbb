/*
 * Builds a screen with a heading holding a %today% placeholder, a prompt, and a text question; the
 * question's script, Script_q181, exports a variable named today in its executeBefore step.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TextQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_scvars extends ScreenForm {

	public Screen_scvars(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Contact of %today%");
		l1.setCtrlId("L1");
		append(l1);
		Label l2 = new Label(this, "Your birth date (yyyy-mm-dd):");
		l2.setCtrlId("q181");
		append(l2);
		// The double-brace subclass runs setScript inside the new question, so this is the
		// question itself and Screen_scvars.this is the screen handed to the script.
		TextQuest q181 = new TextQuest(this, findQuest("f1500000000000000000000000000181")) {{
			setScript(new Script_q181(Screen_scvars.this, this));
		}};
		append(q181);
	}
}
