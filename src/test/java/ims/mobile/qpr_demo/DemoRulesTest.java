/*
 * Checks rules below the screens directly against the runtime objects. It covers status letters
 * from the project's status definitions, when SetQuota breaks an interview on a cell, what an
 * interrupt clears and a resume restores, and whether AnswersStorage and QuotaXml give back what
 * they were given. Most tests start the demo through DemoRuntimeTest.start with no setting on.
 */
package ims.mobile.qpr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDQuotaCell;
import ims.mobile.quota.IneffectiveInterviewException;
import ims.mobile.quota.QuotaXml;
import ims.mobile.quota.SetQuota;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.status.IMSIntStatus;
import ims.mobile.status.IMSXmlStatusDef;
import ims.mobile.store.AnswersStorage;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.store.MDSetScreen;
import ims.mobile.store.MDStoreKey;

/** The rules under the runtime's jobs: status kinds, a quota cell full or open, what a resume restores, the quota file. */
@RunWith(RobolectricTestRunner.class)
public class DemoRulesTest {

	@Test
	public void statusKindsOfTheProject() throws Exception {
		IMSIntStatus[] s = IMSXmlStatusDef.getStatuses(DemoRuntimeTest.start(null, null));
		assertTrue(IMSIntStatus.findStatus(s, 'M').isReturns());
		assertFalse(IMSIntStatus.findStatus(s, 'M').isAppointment());
		assertTrue(IMSIntStatus.findStatus(s, 'A').isAppointment());
		assertEquals(IMSIntStatus.MODE_INEFFECTIVE, IMSIntStatus.findStatus(s, 'R').getMode());
		assertEquals(IMSIntStatus.MODE_INEFFECTIVE, IMSIntStatus.findStatus(s, 'Q').getMode());
	}

	@Test
	public void fullBlockingCellBreaksTheInterview() throws Exception {
		Activity_demo a = DemoRuntimeTest.start(null, null);
		// Cell 0 gets 40 completed; going by the inline notes, code 1 falls in that cell (40 of
		// 40, full) and code 2 in one at 0 of 60.
		MDQuota q = a.getQuota("f15car");
		q.getCell(0).setCompleted(40);
		assertFalse(add(a, q, 2)); // No: 0 of 60
		assertTrue(add(a, q, 1)); // Yes: 40 of 40
		// With filter N the full cell no longer breaks the interview, so the same code 1 goes
		// through.
		q.getCell(0).setFilter('N');
		assertFalse(add(a, q, 1));
	}

	/**
	 * Stores code as the only answer of the quota's first question, then asks SetQuota to add
	 * progress for address A1; true means IneffectiveInterviewException was thrown, so the
	 * interview was broken.
	 */
	private static boolean add(Activity_demo a, MDQuota q, int code) {
		a.getStorage().set(new MDStoreKey(q.getQuestIds()[0], null), new MDSetAnswer[] { new MDSetAnswer(code, null) });
		try {
			new SetQuota(a).setQuotaCompleted(q, q.getQuestIds(), "A1", SetQuota.PROGRESS_ADD, true);
			return false;
		} catch (IneffectiveInterviewException e) {
			return true;
		}
	}

	@Test
	public void resumeRestoresOrderAndSkips() throws Exception {
		Activity_demo a = DemoRuntimeTest.start(null, null);
		DemoRuntimeTest.toGender(a, "Female");
		// An element order and an ask condition on the name screen are set by hand; the interrupt
		// must clear both, and the resume must bring them back.
		Hashtable<String, String> order = new Hashtable<>();
		order.put("ELEM_gender", "2,1");
		a.setOrder(order);
		SkipAskImpl.setAsk(a.getScreen("name"), "", "!de000000000000000000000000000002");
		DemoRuntimeTest.menu(a, 1);
		DemoRuntimeTest.button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.getOrder().isEmpty() && SkipAskImpl.getMap().isEmpty());

		View row = DemoHost.find(a.getContentView(), "INT");
		row.performClick();
		row.performClick();
		DemoRuntimeTest.button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2,1", a.getOrder().get("ELEM_gender"));
		DemoRuntimeTest.next(a);
		DemoHost.find(a.getContentView(), "Female").performClick();
		DemoRuntimeTest.next(a); // the name screen is skipped
		assertEquals("text", DemoRuntimeTest.screen(a));
	}

	@Test
	public void screenContentReadBackAsStored() {
		AnswersStorage st = new AnswersStorage();
		MDSetScreen ss = new MDSetScreen("s");
		Hashtable<Object, Object> t = new Hashtable<>();
		// A key with a brace, a negative number and an empty array must all survive set and
		// getSetScreen unchanged.
		t.put("a{b", -1);
		ss.content.put("t", t);
		ss.content.put("e", new String[0]);
		st.set(ss);
		MDSetScreen r = st.getSetScreen("s");
		assertEquals(t, r.content.get("t"));
		assertEquals(0, ((String[]) r.content.get("e")).length);
	}

	@Test
	public void quotaFileWrittenAndReadBack() throws Exception {
		Activity_demo a = DemoRuntimeTest.start(null, null);
		String[] ids = { "de000000000000000000000000000001" };
		MDQuota q = new MDQuota("t", ids, "T", new MDQuotaCell[] { new MDQuotaCell(new String[] { "a1" }, 'Y', 5, "") });
		q.getCell(0).setCompleted(3);
		q.getCell(0).setInterrupted(1);
		q.setFiltered(true);
		// The first update adds the cell to the file; the second, after one incProgress, updates
		// it in place.
		new QuotaXml(a).updateQuota(q, false);
		q.getCell(0).incProgress();
		new QuotaXml(a).updateQuota(q, false); // the cell is in the file now

		// Read into a quota built with a different filter and target, so each value checked below
		// must come from the file.
		MDQuota r = new MDQuota("t", ids, "T", new MDQuotaCell[] { new MDQuotaCell(new String[] { "a1" }, 'N', 0, "") });
		new QuotaXml(a).readQuota(r);
		assertEquals('Y', r.getCell(0).getFilter());
		assertEquals(5, r.getCell(0).getTarget());
		assertEquals(3, r.getCell(0).getCompleted());
		assertEquals(1, r.getCell(0).getInterrupted());
		assertEquals(1, r.getCell(0).getProgress());
		assertTrue(r.getFiltered());
		assertNull("left to the project setting", r.getShowQuota());
	}
}
