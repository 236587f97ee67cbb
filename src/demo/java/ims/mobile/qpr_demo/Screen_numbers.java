/*
 * Builds the numbers screen from three label and control pairs for q133 to q135, each an 'N'
 * question with an id ending 133 to 135. Each control is of a different kind: plain entry, number
 * spinner and progress spinner. All their limits are passed as strings through setProperty, so a
 * typo here is not caught at compile time.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.NumberQuest;
import ims.mobile.ctrls.NumberSpinnQuest;
import ims.mobile.ctrls.ProgressSpinnQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_numbers extends ScreenForm {

	public Screen_numbers(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Your weight in kg:");
		l1.setCtrlId("q133");
		append(l1);
		NumberQuest q133 = new NumberQuest(this, findQuest("de130000000000000000000000000133"));
		// The weight bounds, 2 to 300, fit within the 3 digits set below.
		q133.setProperty("min", "2");
		q133.setProperty("max", "300");
		q133.setProperty("digits", "3");
		q133.setProperty("round", "1");
		append(q133);
		Label l2 = new Label(this, "People in your household:");
		l2.setCtrlId("q134");
		append(l2);
		NumberSpinnQuest q134 = new NumberSpinnQuest(this, findQuest("de130000000000000000000000000134"));
		// The spinner gets only bounds, 1 to 20, with no digits or step.
		q134.setProperty("min", "1");
		q134.setProperty("max", "20");
		append(q134);
		Label l3 = new Label(this, "Change of your spending in %:");
		l3.setCtrlId("q135");
		append(l3);
		ProgressSpinnQuest q135 = new ProgressSpinnQuest(this, findQuest("de130000000000000000000000000135"));
		// The only range here that goes below zero: -50 to 50, with step 5.
		q135.setProperty("min", "-50");
		q135.setProperty("max", "50");
		q135.setProperty("step", "5");
		append(q135);
	}
}
