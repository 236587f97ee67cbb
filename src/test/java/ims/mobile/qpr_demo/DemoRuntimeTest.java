/*
 * Drives the demo activity through its menus and dialogs to check the runtime's jobs: resuming and
 * ending interrupted interviews, quota counts and breaks, documents, info, settings, and the
 * kiosk, test and preview modes. The static helpers at the bottom are shared with DemoRulesTest.
 * start prepares storage and preferences and launches the activity, and every click helper ends
 * with DemoHost.settle so background work and progress dialogs finish before the next assertion. A
 * menu id's meaning depends on the view: 1 starts a respondent from the target list but interrupts
 * inside an interview. Results are checked by reading files under the temporary storage.
 */
package ims.mobile.qpr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ims.mobile.ctrls.ScreenForm;
import ims.mobile.info.InfoView;
import ims.mobile.lib.R;
import ims.mobile.main.InterviewView;
import ims.mobile.main.Preferences;
import ims.mobile.quota.QuotaFrame;
import ims.mobile.store.AnswersStorage;
import ims.mobile.target.TargetView;

/** The project runtime's jobs in the demo: statuses, resume, quotas, documents, info, settings and the modes. */
@RunWith(RobolectricTestRunner.class)
public class DemoRuntimeTest {

	@Test
	public void interruptedInterviewResumesAndEnds() throws Exception {
		Activity_demo a = interrupted();
		// Exactly one saved interrupted interview, shown as an INT row in the target list.
		assertEquals(1, new File(DemoHost.storage, "cadas/demo/data/int").list().length);
		View row = DemoHost.find(a.getContentView(), "INT");
		row.performClick();
		row.performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		// resumed at the last screen whose answers were stored, with answers and history
		assertEquals("gender", screen(a));
		assertTrue(((RadioButton) DemoHost.find(a.getContentView(), "Female")).isChecked());
		a.findViewById(R.id.btnPrev).performClick();
		assertEquals("intro", screen(a));
		menu(a, 2); // end
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("I", answer(a, "data", "r14"));
		assertEquals(0, new File(DemoHost.storage, "cadas/demo/data/int").list().length);
		assertNull(DemoHost.find(a.getContentView(), "INT"));
	}

	@Test
	public void brokenInterruptedFileIsKept() throws Exception {
		Activity_demo a = interrupted();
		File f = new File(DemoHost.storage, "cadas/demo/data/int").listFiles()[0];
		// Only the first 20 bytes are kept, so the resume cannot read the file; unlike after a
		// normal end, the file must still be there afterwards.
		Files.write(f.toPath(), Arrays.copyOf(Files.readAllBytes(f.toPath()), 20)); // cut short
		View row = DemoHost.find(a.getContentView(), "INT");
		row.performClick();
		row.performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(f.exists());
	}

	@Test
	public void quotaCountsAndBreak() throws Exception {
		Activity_demo a = start("isShowQuota", null);
		toCar(a);
		menu(a, 3); // the interview's quota dialog
		// Before the end the cell shows 0 (0%); after one end with E it shows 1 (2%), since 1 of
		// 40 is 2.5 percent, shown as 2%.
		assertTrue(DemoHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Yes\nYes\n40\n0 (0%)"));
		button(DialogInterface.BUTTON_POSITIVE);
		a.endInterview('E');
		DemoHost.settle();
		menu(a, 4); // the target list's quota view
		assertTrue(a.getContentView() instanceof QuotaFrame);
		assertTrue(DemoHost.text(a.getContentView()).contains("Yes\nYes\n40\n1 (2%)"));
		a.onBackPressed();
		// With the cell set to its 40, the next car owner hits a full cell, and confirming the
		// dialog ends the interview with Q.
		a.getQuota("f15car").getCell(0).setCompleted(40);
		toCar(a);
		button(DialogInterface.BUTTON_POSITIVE); // the quota break
		assertEquals("Q", answer(a, "data", "r14"));
	}

	/** A new respondent from the target list, who owns a car. */
	static void toCar(Activity_demo a) throws InterruptedException {
		menu(a, 1);
		// Jumps to the screen with inner id s151 and answers Yes there.
		a.getInterviewView().goTo(a.getScreenForInnerId("s151"), null, false, true);
		DemoHost.find(a.getContentView(), "Yes").performClick();
		DemoHost.settle();
	}

	@Test
	public void documentOpensThroughFileProvider() throws Exception {
		Activity_demo a = start(null, null);
		menu(a, 7);
		assertTrue(DemoHost.text(a.getContentView()).contains("consent.html\nguide.txt"));
		View row = DemoHost.find(a.getContentView(), "guide.txt");
		row.performClick();
		row.performClick();
		// The document goes to a viewer as an ACTION_VIEW intent for result, with a uri from the
		// app's file provider that can be read through the content resolver.
		ShadowActivity.IntentForResult view = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
		assertEquals("text/plain", view.intent.getType());
		assertEquals("ims.mobile.qpr_demo.fileprovider", view.intent.getData().getAuthority());
		assertEquals("Demo survey: how to run an interview.", new Scanner(a.getContentResolver().openInputStream(view.intent.getData())).nextLine());
		// Once the viewer returns, the temporary copy of the document is gone.
		shadowOf(a).receiveResult(view.intent, Activity.RESULT_OK, null);
		assertFalse(new File(a.getTempDir(), "guide.txt").exists());
	}

	@Test
	public void infoShowsProjectCounts() throws Exception {
		Activity_demo a = start(null, null);
		toGender(a, "Male");
		// An interview ended with M is counted under interrupted interviews; DemoRulesTest shows
		// that M has isReturns set.
		a.endInterview('M');
		DemoHost.settle();
		menu(a, 5);
		String shown = DemoHost.text(a.getContentView());
		assertTrue(a.getContentView() instanceof InfoView);
		assertTrue(shown, shown.contains("Project\nApplication\nSystem\nConnectivity"));
		assertTrue(shown, shown.contains("Screens\n" + a.getScreenLen() + "\nQuestions\n" + a.getQuestLen() + "\n"));
		assertTrue(shown, shown.contains("Interrupted interviews\n1"));
	}

	@Test
	public void settingsSavedAndLanguageSwitched() throws Exception {
		Activity_demo a = start(null, null);
		menu(a, 3);
		// Menu 3 in the target list starts Preferences for result. The options are changed in its
		// fragment and the result is fed back to the activity, which must then apply test mode
		// (red title) and the de locale and return to the target list.
		ShadowActivity.IntentForResult opt = shadowOf(a).getNextStartedActivityForResult();
		Preferences p = Robolectric.buildActivity(Preferences.class, opt.intent).setup().get();
		PreferenceFragment f = (PreferenceFragment) p.getFragmentManager().findFragmentById(android.R.id.content);
		((CheckBoxPreference) f.findPreference("testmode_preference")).setChecked(true);
		((ListPreference) f.findPreference("language_preference")).setValue("de");
		shadowOf(a).receiveResult(opt.intent, Activity.RESULT_OK, null);
		DemoHost.settle();
		assertTrue(a.isTestMode());
		assertEquals(Color.RED, ((Spanned) a.getTitle()).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals("de", a.getProjectLocale().toString());
		assertTrue(a.getContentView() instanceof TargetView);
	}

	@Test
	public void kioskStartsInterviewsAndAsksPasswordToLeave() throws Exception {
		// In kiosk mode the activity starts straight in an interview; ending kiosk, and leaving
		// the target list, each ask for the password, and only the right one lets the user
		// through.
		Activity_demo a = start("kioskmode_preference", null);
		assertTrue(a.getContentView() instanceof InterviewView);
		menu(a, 4); // end kiosk
		password("wrong");
		button(DialogInterface.BUTTON_NEGATIVE); // password incorrect: OK asks again
		assertTrue(a.getContentView() instanceof InterviewView);
		password("secret");
		assertTrue(a.getContentView() instanceof TargetView);
		// Back in the target list asks for the password before finishing the activity.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		password("secret");
		assertTrue(a.isFinishing());
	}

	@Test
	public void testModeKeepsResultsInDataTest() throws Exception {
		// Test mode puts TEST MODE first in the title and writes results to data/test, so data
		// holds only the test folder.
		Activity_demo a = start("testmode_preference", null);
		assertTrue(a.getTitle().toString().startsWith("TEST MODE"));
		toGender(a, "Male");
		menu(a, 1); // interrupt: at once, and as ineffective
		assertEquals("I", answer(a, "data/test", "r14"));
		assertEquals("[test]", Arrays.toString(new File(DemoHost.storage, "cadas/demo/data").list()));
	}

	@Test
	public void previewTakesExtrasAndClosesOnShutdown() throws Exception {
		// Preview extras: s131 is opened directly (its screen id is text), de switches the
		// language and NAME is stored as f0.
		Activity_demo a = start(null, new Intent(Intent.ACTION_MAIN).putExtra("extras_preview", "s131").putExtra("extras_lang", "de").putExtra("NAME", "Zoe"));
		assertTrue(a.isPreviewMode());
		// the quotas are read from the project's own storage, as in a standalone start
		assertFalse(ShadowToast.showedToast(a.getString(R.string.main_quotaError)));
		assertEquals("text", screen(a));
		assertTrue(DemoHost.text(a.getContentView()).contains("Ihre Stadt:"));
		// The shutdown broadcast, whose action ends with the project name, finishes the activity;
		// the preview's answers end up in data/test.
		a.sendBroadcast(new Intent("ims.mobile.action.SHUTDOWN_demo"));
		DemoHost.settle();
		assertTrue(a.isFinishing());
		assertEquals("Zoe", answer(a, "data/test", "f0"));
	}

	/** Starts the demo (from the launcher unless an intent is given), with a login and one setting on. */
	static Activity_demo start(String on, Intent intent) throws Exception {
		DemoHost.prepare();
		// The preferences are committed before the activity starts; a null setting writes the key
		// - instead, so no option is turned on.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(on == null ? "-" : on, true)
				.putString("username_preference", "demo").putString("password_preference", "secret").putString("server_preference", "127.0.0.1:1").commit();
		return DemoHost.start(intent == null ? DemoHost.launcher() : intent);
	}

	/** The demo with an interview interrupted after Female on the gender screen. */
	static Activity_demo interrupted() throws Exception {
		Activity_demo a = start(null, null);
		toGender(a, "Female");
		// Next after Female stores the gender screen's answers before the interrupt.
		next(a);
		menu(a, 1); // interrupt
		button(DialogInterface.BUTTON_POSITIVE);
		return a;
	}

	/** A new respondent from the target list, an answer on the gender screen. */
	static void toGender(Activity_demo a, String answer) throws InterruptedException {
		menu(a, 1);
		// Test mode shows an extra dialog when a respondent is started, and the helper confirms it
		// here.
		if (a.isTestMode()) button(DialogInterface.BUTTON_POSITIVE);
		next(a);
		DemoHost.find(a.getContentView(), answer).performClick();
	}

	static void menu(Activity_demo a, int id) throws InterruptedException {
		shadowOf(a).clickMenuItem(id);
		DemoHost.settle();
	}

	static void button(int which) throws InterruptedException {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		DemoHost.settle();
	}

	static void password(String p) throws InterruptedException {
		((EditText) DemoHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class)).setText(p);
		button(DialogInterface.BUTTON_POSITIVE);
	}

	static void next(Activity_demo a) throws InterruptedException {
		a.findViewById(R.id.btnNext).performClick();
		DemoHost.settle();
	}

	static String screen(Activity_demo a) {
		// The first child of the interview container is the current ScreenForm.
		return ((ScreenForm) ((ViewGroup) a.findViewById(R.id.interview)).getChildAt(0)).getScreenId();
	}

	/** A value stored in the newest results file of the folder. */
	static String answer(Activity_demo a, String dir, String key) throws Exception {
		// Both .dat and .dats names count, and the last name after sorting is read; if the folder
		// is missing, list gives null and the sort throws.
		String[] f = new File(DemoHost.storage, "cadas/demo/" + dir).list((d, n) -> n.endsWith(".dat") || n.endsWith(".dats"));
		Arrays.sort(f);
		AnswersStorage st = new AnswersStorage();
		st.readAll(new InterviewView(a), dir, f[f.length - 1]);
		return st.get(key)[0].response;
	}
}
