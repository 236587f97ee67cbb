/*
 * Builds scorder, the second screen in the scripts folder, just before the loop: q153 seasons,
 * q154 transport and q155 colours, each with its own Script_q15x, then a label L1 with
 * %looporder%. Each script gets the form as Screen_scorder.this and its own control as the inner
 * this. The script is set in an instance initializer that runs right after the control's
 * constructor and before append.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.MultiQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_scorder extends ScreenForm {

	public Screen_scorder(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Favourite season?");
		l1.setCtrlId("q153");
		append(l1);
		// q153's answers include None of them as a plain answer, code 5, not an exclusive one.
		SingleQuest q153 = new SingleQuest(this, findQuest("f1500000000000000000000000000153")) {{
			setScript(new Script_q153(Screen_scorder.this, this));
		}};
		q153.setProperty("goNext", "false");
		append(q153);
		Label l2 = new Label(this, "Which of these do you use?");
		l2.setCtrlId("q154");
		append(l2);
		// q154 is the one multiple choice of the three and, unlike q153 and q155, gets no goNext
		// property.
		MultiQuest q154 = new MultiQuest(this, findQuest("f1500000000000000000000000000154")) {{
			setScript(new Script_q154(Screen_scorder.this, this));
		}};
		append(q154);
		Label l3 = new Label(this, "Favourite colour?");
		l3.setCtrlId("q155");
		append(l3);
		SingleQuest q155 = new SingleQuest(this, findQuest("f1500000000000000000000000000155")) {{
			setScript(new Script_q155(Screen_scorder.this, this));
		}};
		q155.setProperty("goNext", "false");
		append(q155);
		// The loop this label refers to holds the elements lp01 to lp03, one per city.
		Label l4 = new Label(this, "The cities come in the order %looporder%.");
		l4.setCtrlId("L1");
		append(l4);
	}
}
