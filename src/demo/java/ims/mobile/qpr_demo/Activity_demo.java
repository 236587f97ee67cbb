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

		MDQuota quota = new MDQuota("gender", new String[] { "de000000000000000000000000000001" }, "Gender", new MDQuotaCell[] {
				new MDQuotaCell(new String[] { "de0000000000000000000000000001a1" }, 'Y', 1, "<LC.en>Female</LC.en><LC.pl>Kobieta</LC.pl>"),
				new MDQuotaCell(new String[] { "de0000000000000000000000000001a2" }, 'Y', 2, "<LC.en>Male</LC.en><LC.pl>Mężczyzna</LC.pl>") });
		quota.setShowQuota(true);
		addQuota(quota);

		super.onCreate(savedInstanceState);
	}
}
