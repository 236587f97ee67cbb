/*
 * Drives the demo's scripted screens the way an interviewer would. Each test opens an interview,
 * jumps to one screen by its inner id, clicks answers and Next, and then checks the text shown,
 * the dialogs and the stored answers. All helpers share the activity field set by open, so open
 * must run before shown, click, next or dialog. Each action is followed by DemoHost.settle before
 * anything is read back.
 */
package ims.mobile.qpr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import ims.mobile.lib.R;
import ims.mobile.main.InterviewView;
import ims.mobile.script.RecordScript;
import ims.mobile.store.AnswersStorage;
import ims.mobile.store.MDStoreKey;

import java.io.File;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;

/** The demo's scripts (Script_q15*), a family a screen of folder q150, run as the interviewer meets them. */
@RunWith(RobolectricTestRunner.class)
public class DemoScriptsTest {
	/**
	 * The activity under test. Each call to open replaces it, and every other helper reads it.
	 */
	private Activity_demo a;

	/** Starts an interview and goes to the screen of the inner id. */
	private void open(String screen) throws Exception {
		DemoHost.prepare();
		a = DemoHost.start(DemoHost.launcher());
		a.startInterview(null);
		DemoHost.settle();
		// getScreenForInnerId turns an inner id such as "s151" into the screen that goTo takes.
		a.getInterviewView().goTo(a.getScreenForInnerId(screen), null, false, true);
		DemoHost.settle();
	}

	private String shown() {
		// The asserts compare this text as one line per shown text, each line ended by "\n".
		return DemoHost.text(a.findViewById(R.id.interview));
	}

	private void click(String text) throws Exception {
		DemoHost.find(a.getContentView(), text).performClick();
		DemoHost.settle();
	}

	private void next() throws Exception {
		a.findViewById(R.id.btnNext).performClick();
		DemoHost.settle();
	}

	/**
	 * The dialog's text is read before the button is clicked, because the click may close the
	 * dialog. The button is one of the DialogInterface.BUTTON_* constants.
	 */
	private String dialog(int button) {
		Dialog d = ShadowDialog.getLatestDialog();
		String s = DemoHost.text(d.getWindow().getDecorView());
		((AlertDialog) d).getButton(button).performClick();
		return s;
	}

	@Test
	public void answersDecideWhatIsAskedAndSet() throws Exception {
		open("s151");
		click("No");
		// After No, only the closing line shows, with code 2 for No. Yes (code 1) also opens the
		// brand question.
		assertEquals("Do you own a car? (40 more owners wanted)\nYes\nNo\nYou said No (2), other brands asked: false\n", shown());
		click("Yes");
		assertEquals("Do you own a car? (40 more owners wanted)\nYes\nNo\nCar owners:\nWhich brands have you owned?\nSkoda\nVW\nFord\n"
				+ "You said Yes (1), other brands asked: false\n", shown());
		// VW is ticked without being clicked, so choosing Yes also sets that answer.
		assertTrue(((CheckBox) DemoHost.find(a.getContentView(), "VW")).isChecked());
	}

	@Test
	public void scriptsOrderAnswersLoopAndFolder() throws Exception {
		open("s153");
		String[] l = shown().split("\n");
		assertEquals("[Favourite season?, Autumn, Spring, Summer, Winter, None of them, Which of these do you use?, Car, Train, Tram, Bus, "
				+ "Favourite colour?]", Arrays.toString(Arrays.copyOf(l, 12)));
		String[] rand = Arrays.copyOfRange(l, 12, 15);
		Arrays.sort(rand);
		// With the cities in the order 3, 1, 2, the loop below asks about Ostrava first and Prague
		// second.
		assertEquals("[Blue, Green, Red] Black The cities come in the order 3, 1, 2.", Arrays.toString(rand) + " " + l[15] + " " + l[16]);
		click("Autumn");
		click("Car");
		click("Red");
		next();
		assertTrue(shown().startsWith("How do you like Ostrava?"));
		click("Good");
		next();
		assertTrue(shown().startsWith("How do you like Prague?"));
		// Skipping leaves the city loop for folder q170. Screen B shows before screen A, which
		// Next reaches.
		click("Skip the other cities");
		assertEquals("Screen B of folder q170\n", shown());
		next();
		assertEquals("Screen A of folder q170\n", shown());
	}

	@Test
	public void navigationJumpsAndEnds() throws Exception {
		open("s175");
		// Each pair holds the button's text and the reason that the break dialog should name.
		String[][] stops = { { "Not suitable", "Nobody at home" }, { "Quota full", "Quota" }, { "Refused", "Refused" }, { "Break off", "Interrupted" } };
		for (String[] stop : stops) {
			click(stop[0]);
			// The negative button declines the break, so the interview stays on s175 for the next
			// button in the list.
			assertTrue(dialog(DialogInterface.BUTTON_NEGATIVE).startsWith("Break the interview? " + stop[1] + "\n"));
		}
		click("Jump to the end");
		assertTrue(shown().contains("Finish the interview?"));
		click("Yes");
		// Finishing writes an answers file ending in .dats under cadas/demo/data. The first one
		// found is read back with AnswersStorage.
		File[] dats = new File(DemoHost.storage, "cadas/demo/data").listFiles((d, n) -> n.endsWith(".dats"));
		AnswersStorage st = new AnswersStorage();
		st.readAll(new InterviewView(a), "data", dats[0].getName());
		assertEquals("E", st.get("r14")[0].response);
	}

	@Test
	public void variablesDialogsAndDates() throws Exception {
		open("s181");
		// The heading carries today's date. The empty line is the birth date field.
		assertEquals("Contact of " + LocalDate.now() + "\nYour birth date (yyyy-mm-dd):\n\n", shown());
		((EditText) DemoHost.find(a.getContentView(), EditText.class)).setText(LocalDate.now().minusYears(15).minusDays(9).toString());
		// After next(), this thread answers two dialogs in turn: the first is confirmed unchanged,
		// and the second gets the name Bob typed in.
		Thread t = new Thread(() -> {
			try {
				for (String answer : new String[] { null, "Bob" }) {
					Dialog last = ShadowDialog.getLatestDialog();
					// A dialog counts as new only when it differs from the last one seen and is
					// showing. The check repeats every 100 ms.
					while (ShadowDialog.getLatestDialog() == last || !ShadowDialog.getLatestDialog().isShowing())
						Thread.sleep(100);
					AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
					if (answer != null)
						((EditText) DemoHost.find(d.getWindow().getDecorView(), EditText.class)).setText(answer);
					d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
			} catch (InterruptedException e) {}
		});
		t.start();
		next();
		// join waits until both dialogs are answered, so the greeting checked below is the third
		// dialog.
		t.join();
		assertTrue(dialog(DialogInterface.BUTTON_POSITIVE).startsWith("Hello Bob, 15 years\n"));
		// The closing screen s199 reads the name and age kept from the earlier screens.
		a.getInterviewView().goTo(a.getScreenForInnerId("s199"), null, false, false);
		DemoHost.settle();
		assertTrue(shown(), shown().startsWith("Thank you, Bob (15)."));
	}

	@Test
	public void csvQueriesFillAnswers() throws Exception {
		open("s190");
		// The City list stays empty until a region is chosen.
		assertEquals("5 cities to choose from.\nRegion:\nBohemia\nMoravia\nSilesia\nCity:\n", shown());
		click("Moravia");
		// Choosing Moravia fills the City list with its two cities.
		assertTrue(shown().endsWith("City:\nBrno\nOlomouc\n"));
		click("Olomouc");
		next();
		// Olomouc is stored as code 5 under question f15…191.
		assertEquals(Integer.valueOf(5), a.getStorage().get("f1500000000000000000000000000191")[0].code);
	}

	@Test
	public void recordingOfAnAnswer() throws Exception {
		// Registers free space for the root directory, so that recording can start.
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 100000, 100000, 100000);
		open("s195");
		// RecordScript keeps its recorder in a static field. Reflection reads it: it is recording
		// once s195 shows, and it is null after Next.
		Field f = RecordScript.class.getDeclaredField("mediarecorder");
		f.setAccessible(true);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf((MediaRecorder) f.get(null)).getState());
		((EditText) DemoHost.find(a.getContentView(), EditText.class)).setText("Rome");
		next();
		assertEquals(null, f.get(null));
		// The path of the recording is stored under the question's "#record" key. Its name joins
		// the question id, the user name and the address id.
		String file = a.getStorage().get(new MDStoreKey("f1500000000000000000000000000195", "#record"), false)[0].response;
		assertTrue(file, file.endsWith("/f1500000000000000000000000000195-" + a.getUsername() + "-" + a.getInterviewView().getAddress().addressId + ".mp4"));
	}
}
