/*
 * Runs the script layer's rules under Robolectric on a ProjectActivity that is only constructed,
 * with no lifecycle callbacks run. Query results are compared as nested-array strings. Condition
 * checks go through a ScriptJavaCall with empty hooks, over screens and answers that each test
 * registers itself. JUnit builds a new instance for each test method, so each test has its own
 * activity.
 */
package ims.mobile.qpr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ims.mobile.common.RangeSet;
import ims.mobile.csvdb.CSVConditionException;
import ims.mobile.csvdb.CSVQueryException;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDFolder;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.script.CSVDbImpl;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.store.MDStoreKey;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules the scripts rest on: CSV queries over the demo's cities.csv, isAns conditions, range sets. */
@RunWith(RobolectricTestRunner.class)
public class ScriptRulesTest {
	private final ProjectActivity pa = Robolectric.buildActivity(ProjectActivity.class).get();

	private String q(String query) throws Exception {
		// deepToString renders each returned row as an inner list, e.g. [[2, Brno], [5, Olomouc]].
		return Arrays.deepToString(new CSVDbImpl("./cities.imsdb").loaddb(query, pa));
	}

	/** A script of the given screen, with no code of its own. */
	private static ScriptJavaCall script(ScreenForm screen) {
		return new ScriptJavaCall(screen, null) {
			protected void executeUncond() {}
			protected void executeBefore() {}
			protected void executeAfter() {}
		};
	}

	@Test
	public void csvQueries() throws Exception {
		assertEquals("[[2, Brno], [5, Olomouc]]", q("SELECT A AS CODE, B AS TEXT WHERE C = 'Moravia'"));
		assertEquals("[[Bohemia], [Moravia], [Silesia]]", q("SELECT DISTINCT C WHERE POS > 0"));
		assertEquals("[[Prague], [Pilsen]]", q("select CELL[2] where B LIKE 'P.*'"));
		assertEquals("[[3], [4]]", q("SELECT A WHERE (C = 'Bohemia' | C = 'Silesia') & A > 1"));
		assertEquals("[[Brno]]", q("SELECT B WHERE B LIKE '/^b.*/i'"));
		assertEquals("[[Brno], [Olomouc]]", q("SELECT B WHERE C = 'Moravia' | B = 'Nowhere'"));
		assertEquals("[[Prague], [Brno]]", q("SELECT B WHERE 3 > A"));
		// & binds tighter than |: no Bohemia row has A > 3, so only Moravia's rows remain, whereas
		// grouping | first would leave none.
		assertEquals("[[Brno], [Olomouc]]", q("SELECT B WHERE C = 'Bohemia' & A > 3 | C = 'Moravia'"));
	}

	@Test
	public void csvQueryErrors() throws Exception {
		// A missing WHERE, an expression as a column, an unclosed bracket or string, a number
		// running into letters and a dangling & must each be refused.
		String[] bad = {"SELECT A", "SELECT A-B WHERE POS > 0", "SELECT A WHERE (A > 1", "SELECT A WHERE B = 'x",
				"SELECT A WHERE B = 1x", "SELECT A WHERE A > 1 &"};
		for (String query : bad)
			try {
				q(query);
				fail(query);
			} catch (CSVQueryException | CSVConditionException e) {}
	}

	@Test
	public void isAnsConditions() throws Exception {
		MDItem screen = new MDItem("s", "s1");
		for (int i = 1; i <= 2; i++) {
			MDQuestion quest = new MDQuestion("de00000000000000000000000000000" + i, "q" + i, 'M');
			for (int c = 1; c <= 5; c++)
				quest.addAnswer(new MDAnswer(null, c, "A" + c, ""));
			screen.addQuestion(quest);
		}
		pa.addScreen(screen);
		pa.getStorage().set(new MDStoreKey("de000000000000000000000000000001", null),
				new MDSetAnswer[] {new MDSetAnswer(2, "2"), new MDSetAnswer(5, "5")});
		ScreenForm sf = new ScreenForm(pa);
		sf.init(pa, screen);
		ScriptJavaCall s = new ScriptJavaCall(sf, null) {
			protected void executeUncond() {}
			protected void executeBefore() {}
			protected void executeAfter() {}
		};
		// q1 holds {2, 5}; a reads as and, o as or, - as not, so 1o-3 holds because 3 is absent
		// and 3o-1 because 1 is absent.
		assertTrue(s.isAns("2", "q1") && s.isAns("2a5", "q1") && s.isAns("1o-3", "q1") && s.isAns("3o-1", "q1"));
		assertFalse(s.isAns("1a-3", "q1") || s.isAns("2", "q2") || s.isAns("2", "q1a-q2"));
		// > needs a held code above the number (5 > 4, none above 5); != needs the code to be
		// absent, so 1o3 passes and 2a3 fails on 2.
		assertTrue(s.isAns("2", "q1o-q2") && s.isAns("4", "q1", ">") && s.isAns("1o3", "q1", "!="));
		assertFalse(s.isAns("5", "q1", ">") || s.isAns("2a3", "q1", "!="));
		assertTrue(s.isAns("2", "q1a-q2oq1") && s.isAns("2", "q2o-q1"));
		// The value 2.0 is both the first and the smallest stored code.
		assertEquals("[2, 5] [A2, A5] 2.0", Arrays.toString(s.getQuestAns("q1.ans", false)) + " "
				+ Arrays.toString(s.getQuestTxt("q1.txt", false)) + " " + s.getQuestVal("q1.val"));
		// Each malformed condition must raise a ScriptRunException whose message starts with Wrong
		// condition.
		for (String cond : new String[] {"x1", "1x2", "1a"})
			try {
				s.isAns(cond, "q1");
				fail(cond);
			} catch (ScriptRunException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Wrong condition"));
			}
	}

	@Test
	public void goToEmptyFolderGoesPastIt() throws Exception {
		pa.addScreen(new MDFolder("fo", "f1"));
		pa.addScreen(new MDItem("t", "t1"));
		try {
			// On an empty folder, goToTest throws ScriptGoException naming the next screen, t1.
			script(new ScreenForm(pa)).goToTest("f1");
			fail();
		} catch (ScriptGoException e) {
			assertEquals("t1", e.getInnerId());
		}
	}

	@Test
	public void breakOutOfTheLastFolderEndsTheInterview() throws Exception {
		MDFolder folder = new MDFolder("fo", "f1");
		final MDItem last = new MDItem("t", "t1");
		pa.addScreen(folder);
		folder.addItem(last);
		try {
			// The script sees t1, the folder's last item, as current; with nothing after the
			// folder, the break ends with status E.
			script(new ScreenForm(pa) {
				public MDItem getScreen() { return last; }
			}).breakTo("f1");
			fail();
		} catch (ScriptBreakException e) {
			assertEquals('E', e.getStatus());
		}
	}

	@Test
	public void rangeSets() {
		// 8,5,1-3,7 gives {1,2,3,5,7,8}, and the touching 7 and 8 merge into 7-8.
		assertEquals("1-3,5,7-8", RangeSet.fromString("8,5,1-3,7").toString());
		// A range written high to low yields an empty set.
		assertEquals(0, RangeSet.fromString("3-1").size());
	}
}
