package ims.mobile.qpr_demo;

import android.os.Bundle;

import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDQuotaCell;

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

		// Text, numbers, date and time, slider
		screen = new MDItem("text", "s131");
		screen.addQuestion(new MDQuestion("de130000000000000000000000000131", "q131", 'T'));
		screen.addQuestion(new MDQuestion("de130000000000000000000000000132", "q132", 'T'));
		addScreen(screen);
		screen = new MDItem("numbers", "s133");
		screen.addQuestion(new MDQuestion("de130000000000000000000000000133", "q133", 'N'));
		screen.addQuestion(new MDQuestion("de130000000000000000000000000134", "q134", 'N'));
		screen.addQuestion(new MDQuestion("de130000000000000000000000000135", "q135", 'N'));
		addScreen(screen);
		screen = new MDItem("datetime", "s136");
		screen.addQuestion(new MDQuestion("de130000000000000000000000000136", "q136", 'T'));
		screen.addQuestion(new MDQuestion("de130000000000000000000000000137", "q137", 'T'));
		addScreen(screen);
		screen = new MDItem("slider", "s138");
		screen.addQuestion(new MDQuestion("de130000000000000000000000000138", "q138", 'N'));
		addScreen(screen);

		// The last screen: Next on it ends the interview.
		screen = new MDItem("end", "s99");
		addScreen(screen);

		// A quota on the gender question: a cell per answer
		addQuota(new MDQuota("gender", new String[] { "de000000000000000000000000000001" }, "Gender", new MDQuotaCell[] {
				new MDQuotaCell(new String[] { "de0000000000000000000000000001a1" }, 'Y', 10, "Female"),
				new MDQuotaCell(new String[] { "de0000000000000000000000000001a2" }, 'Y', 10, "Male") }));

		super.onCreate(savedInstanceState);
	}
}
