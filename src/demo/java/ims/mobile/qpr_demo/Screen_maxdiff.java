/*
 * Builds the screen for q1217, the maxdiff row (index 17): a label and a max-diff control over
 * Price, Taste, Brand and Package, with subquestions Most important and Least important.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.MaxDiffQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_maxdiff extends ScreenForm {

	public Screen_maxdiff(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "What matters most and least when you buy tea?");
		l1.setCtrlId("q1217");
		append(l1);
		MaxDiffQuest q1217 = new MaxDiffQuest(this, findQuest("c1200000000000000000000000000017"));
		append(q1217);
	}
}
