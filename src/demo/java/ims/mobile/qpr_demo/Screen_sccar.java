/*
 * Builds sccar, the first screen in the scripts folder: q151 (Yes or No, answer ids ending 151a1
 * and 151a2, which the car-owner quota cells name) with Script_q151, then q152 with four brands.
 * Two further labels, L1 and L2, are bound to no question.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.MultiQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_sccar extends ScreenForm {

	public Screen_sccar(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Do you own a car? (%carquota% more owners wanted)");
		l1.setCtrlId("q151");
		append(l1);
		// The double braces make an anonymous SingleQuest subclass whose instance initializer runs
		// right after the constructor, so the script is set before any property. Screen_sccar.this
		// is the form and the inner this is the new control.
		SingleQuest q151 = new SingleQuest(this, findQuest("f1500000000000000000000000000151")) {{
			setScript(new Script_q151(Screen_sccar.this, this));
		}};
		q151.setProperty("goNext", "false");
		append(q151);
		Label l2 = new Label(this, "Car owners:");
		l2.setCtrlId("L1");
		append(l2);
		Label l3 = new Label(this, "Which brands have you owned?");
		l3.setCtrlId("q152");
		append(l3);
		MultiQuest q152 = new MultiQuest(this, findQuest("f1500000000000000000000000000152"));
		append(q152);
		Label l4 = new Label(this, "");
		l4.setCtrlId("L2");
		append(l4);
	}
}
