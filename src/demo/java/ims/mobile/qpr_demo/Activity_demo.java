package ims.mobile.qpr_demo;

import android.os.Bundle;

import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;

/**
 * The demo project in the style of a generated survey app: it builds the questionnaire before
 * ProjectActivity.onCreate reads it. Each screen id names its class Screen_<id>.
 */
public class Activity_demo extends ProjectActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setProjectId("demo");
		MDItem screen;
		MDQuestion quest;

		screen = new MDItem("intro", "s1");
		addScreen(screen);

		screen = new MDItem("gender", "s2");
		quest = new MDQuestion("de000000000000000000000000000001", "q1", 'S');
		quest.addAnswer(new MDAnswer("de0000000000000000000000000001a1", 1, "Female", ""));
		quest.addAnswer(new MDAnswer("de0000000000000000000000000001a2", 2, "Male", ""));
		screen.addQuestion(quest);
		addScreen(screen);

		screen = new MDItem("name", "s3");
		quest = new MDQuestion("de000000000000000000000000000002", "q2", 'T');
		screen.addQuestion(quest);
		addScreen(screen);

		// Controls that use the device (issue 14): one screen each, questions dv1-dv7.
		String[][] device = { { "gps", "G" }, { "photo", "T" }, { "signature", "T" }, { "barcode", "T" }, { "hotmap", "M" }, { "video", "" }, { "movie", "T" } };
		for (int i = 0; i < device.length; i++) {
			screen = new MDItem(device[i][0], "sdv" + (i + 1));
			if (device[i][1].length() > 0) {
				quest = new MDQuestion("de00000000000000000000000000dv0" + (i + 1), "dv" + (i + 1), device[i][1].charAt(0));
				if (i == 4) {
					quest.addAnswer(new MDAnswer("de0000000000000000000000000dv5a1", 1, "Square;rect;0,0,100,100", ""));
					quest.addAnswer(new MDAnswer("de0000000000000000000000000dv5a2", 2, "Triangle;poly;100,0,200,0,200,100", ""));
				}
				screen.addQuestion(quest);
			}
			addScreen(screen);
		}

		super.onCreate(savedInstanceState);
	}
}
