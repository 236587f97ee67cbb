/*
 * Runs one interview end to end in the standalone demo. An address is put into the target storage,
 * picked from the list and answered screen by screen with next and previous, with each click
 * followed by DemoHost.settle so worker results land before the next check. It then checks the
 * .dats results file that was written and that the address is marked completed.
 */
package ims.mobile.qpr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ims.mobile.ctrls.ScreenForm;
import ims.mobile.db.TargetStorage;
import ims.mobile.lib.R;
import ims.mobile.main.InterviewView;
import ims.mobile.store.AnswersStorage;
import ims.mobile.target.IMSAddress;
import ims.mobile.target.TargetView;

/** An interview on an address chosen from the target list, from its first screen to its end. */
@RunWith(RobolectricTestRunner.class)
public class DemoInterviewTest {

	@Test
	public void interviewOnChosenAddressEndsInDatsAndCompletedTarget() throws Exception {
		DemoHost.prepare();
		Activity_demo a = DemoHost.start(DemoHost.launcher());
		IMSAddress anna = new IMSAddress();
		anna.addressId = "A1";
		anna.setFieldAsStr(0, "Anna");
		anna.setFieldAsStr(1, "Paris");
		// The address is written after the activity has started, so chooseAddress redraws the
		// target list and the new row appears in it.
		TargetStorage ts = new TargetStorage(a);
		ts.putAddress(anna);
		ts.close();
		a.chooseAddress();
		DemoHost.settle();

		// Two clicks on the row, then the positive button of the latest dialog, open the interview
		// on Anna's address.
		View row = DemoHost.find(a.getContentView(), "Anna");
		row.performClick();
		row.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DemoHost.settle();
		assertEquals("intro", screen(a));
		assertTrue(DemoHost.text(a.getContentView()).contains("Welcome"));

		next(a);
		assertEquals("gender", screen(a));
		next(a);
		assertEquals("refused without an answer", "gender", screen(a));
		DemoHost.find(a.getContentView(), "Female").performClick();
		next(a);
		assertEquals("name", screen(a));
		// Going back must keep the earlier radio choice checked.
		a.findViewById(R.id.btnPrev).performClick();
		DemoHost.settle();
		assertTrue(((RadioButton) DemoHost.find(a.getContentView(), "Female")).isChecked());
		next(a);
		((EditText) DemoHost.find(a.getContentView(), EditText.class)).setText("Anna Smith");
		next(a);
		// Jumps straight to the end screen and skips the screens in between; the next click there
		// closes the interview and returns to the target list.
		a.getInterviewView().goTo(a.getScreen("end"), null, false, true);
		DemoHost.settle();
		next(a);

		assertTrue(a.getContentView() instanceof TargetView);
		// Exactly one .dats file is expected; the test reads from it the chosen option's code 1,
		// the typed name and E as r14.
		File[] dats = new File(DemoHost.storage, "cadas/demo/data").listFiles((d, n) -> n.endsWith(".dats"));
		assertEquals(1, dats.length);
		AnswersStorage st = new AnswersStorage();
		st.readAll(new InterviewView(a), "data", dats[0].getName());
		assertEquals(Integer.valueOf(1), st.get("de000000000000000000000000000001")[0].code);
		assertEquals("Anna Smith", st.get("de000000000000000000000000000002")[0].response);
		assertEquals("E", st.get("r14")[0].response);
		ts = new TargetStorage(a);
		// The address picked at the start is now counted as completed once.
		assertEquals(1, ts.getAddress("A1").completed);
		ts.close();
	}

	private static void next(Activity_demo a) throws InterruptedException {
		a.findViewById(R.id.btnNext).performClick();
		DemoHost.settle();
	}

	private static String screen(Activity_demo a) {
		return ((ScreenForm) ((ViewGroup) a.findViewById(R.id.interview)).getChildAt(0)).getScreenId();
	}
}
