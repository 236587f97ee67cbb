/*
 * Builds a screen with an instruction label followed by a sort question looked up by its id,
 * appended in that order so the label sits above it.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SortQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_sort extends ScreenForm {

	public Screen_sort(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Rank what matters most, tapping in order:");
		l1.setCtrlId("q122");
		append(l1);
		SortQuest q122 = new SortQuest(this, findQuest("c1200000000000000000000000000002"));
		append(q122);
	}
}
