/*
 * Builds a screen with a label followed by a video control; the file, the control bar position,
 * the click action and the back-button behaviour are all set as string properties.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.VideoCtrl;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_video extends ScreenForm {

	public Screen_video(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Watch the clip.");
		l1.setCtrlId("dv6");
		append(l1);
		VideoCtrl v = new VideoCtrl(this);
		v.setProperty("file", "video.mp4");
		v.setProperty("controlbar", "bottom");
		v.setProperty("displayclick", "fullscreen");
		v.setProperty("closeFullScrOnBackBtn", "true");
		append(v);
	}
}
