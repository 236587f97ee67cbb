/*
 * Builds a screen with an image, a two-language label and a slider-style question, appended in
 * that order so they appear top to bottom.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.ImgCtrl;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ProgressQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_slider extends ScreenForm {

	public Screen_slider(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		ImgCtrl i1 = new ImgCtrl(this);
		i1.setSrc("img/sun.png");
		// The width is a percentage string, so the image scales with the screen rather than using
		// a fixed pixel size.
		i1.setProperty("style.width", "25%");
		append(i1);
		// Each LC block holds one language's text, and both keep the %city% placeholder so either
		// language shows the city.
		Label l1 = new Label(this, "<LC.en>How do you like living in %city%?</LC.en><LC.de>Wie gern leben Sie in %city%?</LC.de>");
		l1.setCtrlId("q138");
		append(l1);
		ProgressQuest q138 = new ProgressQuest(this, findQuest("de130000000000000000000000000138"));
		// Every property is passed as a string, so min 0 and max 10 are given as text, not
		// numbers.
		q138.setProperty("min", "0");
		q138.setProperty("max", "10");
		q138.setProperty("dis", "5");
		q138.setProperty("goNext", "false");
		append(q138);
	}
}
