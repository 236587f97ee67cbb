/*
 * Builds the demo questionnaire in code, in interview order, before handing over to the base
 * onCreate. The plain screens come first, then the choice screens from a table, then the script
 * section nested into folders and a loop with one quota, then the device screens. Question and
 * answer ids are formatted from row indexes or question numbers. The Screen_* forms look them up
 * again by those exact strings, so editing a row or a format string changes what they find. The
 * locals screen and quest are reused by every section.
 */
package ims.mobile.qpr_demo;

import android.os.Bundle;

import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDFolder;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDLoop;
import ims.mobile.quest.MDLoopElem;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDQuotaCell;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;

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

		// Choice lists, buttons, images, tables, ranking: one question a row {screen id, type,
		// answers, subquestions}; rows of one screen id share the screen. Answer codes follow the
		// order; "!x" is exclusive, "?x" other, "-x" a separator, "x=file" shows an image asset.
		String[][] choice = {
			{ "single", "S", "Tea|Coffee|-Cold drinks|Juice|?Other" },
			{ "multi", "M", "Newspapers|Radio|TV|!None of them" },
			{ "sort", "O", "Price|Quality|Service", "First|Second|Third" },
			{ "multibtn", "M", "Walk|Bike|?Other|Car" },
			{ "combo", "S", "Paris|Berlin|?Other city|Rome" },
			{ "progress", "S", "Never|Rarely|Sometimes|Often|Always" },
			{ "rating", "S", "Poor|Fair|Good|Very good|Excellent" },
			{ "btnsingle", "S", "Yes|No|-|Don't know" },
			{ "btnmulti", "M", "Phone|Tablet|Laptop|Desktop" },
			{ "imgsingle", "S", "Red=img/red.png|Green=img/green.png|Blue=img/blue.png" },
			{ "imgmulti", "M", "Red=img/red.png|Green=img/green.png|Blue=img/blue.png" },
			{ "buttons", "B", "Call me back" },
			{ "buttons", "B", "Send me news" },
			{ "buttons", "B", "I agree" },
			{ "table", "s", "Bad|Fair|Good", "Food|Service|Price" },
			{ "multitable", "m", "Breakfast|Lunch|Dinner|!Never", "Weekdays|Weekends" },
			{ "versus", "v", "1|2|3|4|5", "Cheap<vs>Expensive|Old<vs>Modern" },
			{ "maxdiff", "x", "Price|Taste|Brand|Package", "Most important|Least important" },
			{ "texttable", "t", "", "First name|Last name" },
			{ "numtable", "n", "", "Adults|Children" },
			{ "textlines", "t", "", "Child 1|Child 2|Child 3" },
			{ "dragsort", "O", "Summer|Autumn|Winter|Spring", "1st|2nd|3rd|4th" },
			{ "dragduo", "O", "Bus|Tram|Train|!None", "1st|2nd|3rd" } };
		// The first row is compared with the slider item, which screen still holds, so it opens a
		// new screen. After that, a new screen opens only when the screen id changes, so the three
		// buttons rows must stay adjacent to share one screen.
		for (int i = 0; i < choice.length; i++) {
			String[] row = choice[i];
			if (!row[0].equals(screen.getId())) {
				screen = new MDItem(row[0], "s12" + i);
				addScreen(screen);
			}
			// The id is 'c12' plus the index padded to 29 digits, 32 characters in all: index 8
			// gives c1200000000000000000000000000008, the id Screen_btnmulti looks up, and the
			// name q12 plus 8 is q128.
			String id = String.format("c12%029d", i);
			quest = new MDQuestion(id, "q12" + i, row[1].charAt(0));
			// An empty answer string gives no answers, as for texttable and numtable; any
			// non-empty segment needs at least one character for charAt(0) and substring(1).
			String[] ans = row[2].isEmpty() ? new String[0] : row[2].split("\\|");
			for (int a = 0; a < ans.length; a++) {
				// The answer id is c12, the row index padded to 25 digits, 'a', then the 1-based
				// position padded to 3 digits, so the first answer of row 0 ends in 0a001.
				String aid = String.format("c12%025da%03d", i, a + 1), t = ans[a].substring(1);
				char k = ans[a].charAt(0);
				// Codes count every segment, separators included: in the single row Juice is 4 and
				// Other 5, and the bare '-' in btnsingle makes a separator with empty text and
				// code 3. Plain answers keep their first character; their text is the part before
				// '=' and the fourth argument the part after it, or empty when there is no '='.
				quest.addAnswer(k == '!' ? new MDExclAnswer(aid, a + 1, t, "") : k == '?' ? new MDOtherAnswer(aid, a + 1, t)
						: k == '-' ? new MDSepAnswer(aid, a + 1, t)
						: new MDAnswer(aid, a + 1, ans[a].split("=")[0], ans[a].contains("=") ? ans[a].split("=")[1] : ""));
			}
			// Only rows with a fourth column get subquestions, with ids of c12, the index padded
			// to 25 digits and the 1-based position padded to 4, so table's Food ends in 00140001.
			String[] subs = row.length > 3 ? row[3].split("\\|") : new String[0];
			for (int s = 0; s < subs.length; s++)
				quest.addSubQuest(new MDSubQuest(String.format("c12%025d%04d", i, s + 1), subs[s]));
			screen.addQuestion(quest);
		}

		// Scripts (Script_q15*): folder q150, a screen a script family, with the loop q160 over three
		// cities (loop variable "city") and the folder q170, which a script reorders. Rows: screen id,
		// inner id, then inner id, type and answers of each question. A quota counts car owners.
		MDFolder scripts = new MDFolder("scripts", "q150");
		MDFolder sub = new MDFolder("scsub", "q170");
		MDLoop loop = new MDLoop("scloop", "q160");
		// Only the top folder is registered with addScreen; the loop, the sub folder and every
		// script screen hang below it.
		addScreen(scripts);
		String[] city = { "Prague", "Brno", "Ostrava" };
		for (int i = 0; i < city.length; i++) {
			MDLoopElem e = new MDLoopElem("lp0" + (i + 1));
			e.setVar("city", city[i]);
			loop.addLoopElem(e);
		}
		String[][] sc = { { "sccar", "s151", "q151", "S", "Yes|No", "q152", "M", "Skoda|VW|Ford|Other" },
			{ "scorder", "s153", "q153", "S", "Winter|Spring|Summer|Autumn|None of them", "q154", "M", "Bus|Tram|Train|Car",
				"q155", "S", "Red|Green|Blue|Black" },
			{ "f1500000000000000000000000000161", "s161", "q161", "S", "Good|Bad|Skip the other cities" },
			{ "scfa", "s171" }, { "scfb", "s172" },
			{ "scnav", "s175", "q175", "S", "Go on|Jump to the end|Not suitable|Quota full|Refused|Break off|Finish now" },
			{ "scvars", "s181", "q181", "T", "" }, { "sccsv", "s190", "q190", "S", "", "q191", "S", "" },
			{ "screc", "s195", "q195", "T", "" }, { "scend", "s199", "q199", "S", "Yes" } };
		for (int r = 0; r < sc.length; r++) {
			// The loop and the sub folder join scripts just before their first screen, so they sit
			// after scorder and before scnav. Row 2 goes into the loop, rows 3 and 4 into sub, and
			// the rest straight into scripts.
			if (r == 2) scripts.addItem(loop);
			if (r == 3) scripts.addItem(sub);
			screen = new MDItem(sc[r][0], sc[r][1]);
			(r == 2 ? loop : r == 3 || r == 4 ? sub : scripts).addItem(screen);
			// Columns after the first two are triples of name, type and answers; scfa and scfb
			// have only two columns and stay without a question.
			for (int q = 2; q < sc[r].length; q += 3) {
				// The id is f15 plus the number after q padded to 29 digits: q151 gives
				// f1500000000000000000000000000151, used by the quota and Screen_sccar. A name
				// that is not q followed by digits makes parseInt throw.
				String id = "f15" + String.format("%029d", Integer.parseInt(sc[r][q].substring(1)));
				quest = new MDQuestion(id, sc[r][q], sc[r][q + 1].charAt(0));
				String[] ans = sc[r][q + 2].isEmpty() ? new String[0] : sc[r][q + 2].split("\\|");
				// Answer ids add 'a' and the 1-based position, so q151's Yes and No end in 151a1
				// and 151a2, the ids the quota cells name.
				for (int a = 0; a < ans.length; a++)
					quest.addAnswer(new MDAnswer(id + "a" + (a + 1), a + 1, ans[a], ""));
				screen.addQuestion(quest);
			}
		}
		addQuota(new MDQuota("f15car", new String[] { "f1500000000000000000000000000151" }, "Car owners",
			new MDQuotaCell[] {
			new MDQuotaCell(new String[] { "f1500000000000000000000000000151a1" }, 'Y', 40, "Yes"),
			new MDQuotaCell(new String[] { "f1500000000000000000000000000151a2" }, 'Y', 60, "No") }));

		// Controls that use the device: one screen each, questions dv1-dv7.
		String[][] device = { { "gps", "G" }, { "photo", "T" }, { "signature", "T" }, { "barcode", "T" }, { "hotmap", "M" }, { "video", "" }, { "movie", "T" } };
		// Screens sdv1 to sdv7 follow row order; a row with an empty type, video, still gets its
		// screen but no question.
		for (int i = 0; i < device.length; i++) {
			screen = new MDItem(device[i][0], "sdv" + (i + 1));
			if (device[i][1].length() > 0) {
				// Ids end in dv0 plus the 1-based index, so barcode at index 3 gets the dv04 id
				// that Screen_barcode looks up.
				quest = new MDQuestion("de00000000000000000000000000dv0" + (i + 1), "dv" + (i + 1), device[i][1].charAt(0));
				if (i == 4) {
					quest.addAnswer(new MDAnswer("de0000000000000000000000000dv5a1", 1, "Square;rect;0,0,100,100", ""));
					quest.addAnswer(new MDAnswer("de0000000000000000000000000dv5a2", 2, "Triangle;poly;100,0,200,0,200,100", ""));
				}
				screen.addQuestion(quest);
			}
			addScreen(screen);
		}

		// The last screen: Next on it ends the interview.
		screen = new MDItem("end", "s99");
		addScreen(screen);

		super.onCreate(savedInstanceState);
	}
}
