/*
 * Builds a screen with a question label followed by a single-choice question looked up by its id;
 * appending the label first puts it above the question.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_single extends ScreenForm {

	public Screen_single(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "What do you drink with breakfast?");
		l1.setCtrlId("q120");
		append(l1);
		SingleQuest q120 = new SingleQuest(this, findQuest("c1200000000000000000000000000000"));
		append(q120);
	}
}
