/*
 * Builds a screen with two labelled text questions: a city field with a dictionary, a check
 * function and an address field name, then a postal code field with a format mask.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TextFormattedQuest;
import ims.mobile.ctrls.TextQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_text extends ScreenForm {

	public Screen_text(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "<LC.en>Your city:</LC.en><LC.de>Ihre Stadt:</LC.de>");
		l1.setCtrlId("q131");
		append(l1);
		TextQuest q131 = new TextQuest(this, findQuest("de130000000000000000000000000131"));
		q131.setProperty("dictionary", "dict/cities.txt");
		q131.setProperty("searchBegin", "no");
		// The JavaScript regex needs one capital letter and then one or more lower-case letters,
		// so "Berlin" passes while "berlin", "New York" and "B" fail.
		q131.setProperty("func", "return /^[A-Z][a-z]+$/.test(value);");
		q131.setAddressFieldName("CITY");
		append(q131);
		Label l2 = new Label(this, "Postal code (NL-1234 AB):");
		l2.setCtrlId("q132");
		append(l2);
		TextFormattedQuest q132 = new TextFormattedQuest(this, findQuest("de130000000000000000000000000132"));
		q132.setProperty("format", "NL-#### ??");
		append(q132);
	}
}
