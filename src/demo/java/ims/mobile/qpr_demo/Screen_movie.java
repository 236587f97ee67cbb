/*
 * Builds device screen sdv7: a label for dv7 and a movie-rating control for the 'T' question
 * ending in dv07. Its file, maxFilesize and previewSize are all given as strings, plus
 * answerRequired 'N'.
 */
package ims.mobile.qpr_demo;

import ims.mobile.ctrls.MovieRatingQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_movie extends ScreenForm {

	public Screen_movie(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label l1 = new Label(this, "Watch the clip while the camera films you.");
		l1.setCtrlId("dv7");
		append(l1);
		MovieRatingQuest q = new MovieRatingQuest(this, findQuest("de00000000000000000000000000dv07"));
		q.setProperty("file", "video.mp4");
		q.setProperty("maxFilesize", "10");
		q.setProperty("previewSize", "25");
		q.setAnswerRequired('N');
		append(q);
	}
}
