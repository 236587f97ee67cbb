/*
 * Builds the date and time screen: a label and a time control for q136, then a label and a
 * calendar control for q137. Both are plain 'T' questions in Activity_demo and are shaped here
 * only through string properties.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.CalendarQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TimeQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_datetime extends ScreenForm {

	public Screen_datetime(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "When do you get up (4:00 to 12:00)?");
		l1.setCtrlId("q136");
		append(l1);
		TimeQuest q136 = new TimeQuest(this, findQuest("de130000000000000000000000000136"));
		// The timeRange string holds the start and end named in the label, joined by a comma.
		q136.setProperty("timeRange", "4:00,12:00");
		append(q136);
		Label l2 = new Label(this, "Your date of birth:");
		l2.setCtrlId("q137");
		append(l2);
		CalendarQuest q137 = new CalendarQuest(this, findQuest("de130000000000000000000000000137"));
		// Format, separator and range are three separate string properties on the same calendar
		// control.
		q137.setProperty("dateFormat", "DD MM YYYY");
		q137.setProperty("separator", ".");
		q137.setProperty("range", "1900-01-01,0");
		append(q137);
	}
}
