package ims.mobile.qpr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import ims.mobile.ctrls.ImgCtrl;
import ims.mobile.ctrls.NumberQuest;
import ims.mobile.ctrls.ProgressQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TimeQuest;
import ims.mobile.lib.R;

/**
 * The respondent fills the text, number, date/time and slider controls of the demo, in German;
 * each answer is stored on Next and shown again after Prev.
 */
@RunWith(RobolectricTestRunner.class)
public class TextControlsTest {
	Activity_demo a;

	@Test
	public void eachControlStoresItsAnswerAndShowsItAgain() throws Exception {
		// the interviewer's language setting
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("language_preference", "de").commit();
		DemoHost.prepare();
		a = DemoHost.start(DemoHost.launcher());
		a.startInterview(null); // a new respondent, as kiosk mode starts one
		DemoHost.settle();
		// straight to the first screen of these controls, as a script's goto would
		a.getInterviewView().goTo(a.getScreen("text"), null, false, true);
		DemoHost.settle();

		// TextQuest: its func refuses "paris"; the dictionary offers Paris and Warsaw for "ar"
		AutoCompleteTextView city = (AutoCompleteTextView) DemoHost.find(item("q131"), AutoCompleteTextView.class);
		city.setText("paris");
		EditText code = (EditText) DemoHost.find(item("q132"), EditText.class);
		code.requestFocus();
		assertEquals("", city.getText().toString());
		assertEquals("Incorrect value", ShadowToast.getTextOfLatestToast());
		city.requestFocus();
		city.setText("ar");
		city.showDropDown(); // shown by itself once the window has focus
		assertEquals(2, city.getAdapter().getCount());
		city.onCommitCompletion(new CompletionInfo(0, 0, null));
		// TextFormattedQuest "NL-#### ??": the digit is refused in the letter field; the full code goes on
		code.requestFocus();
		type("1234A1B");
		assertEquals("numbers", screen().getScreenId());
		assertEquals("Paris NL-1234 AB", ans(131) + " " + ans(132));
		revisit("Ihre Stadt:\nParis\nPostal code (NL-1234 AB):\nNL-\n1234\n \nAB\n");

		// NumberQuest min 2, max 300: 400 is refused with its message, and a lone dot as no number
		for (String typed : new String[] { "400", "." }) {
			type(typed);
			next();
			assertEquals("numbers", screen().getScreenId());
			assertEquals(typed.equals(".") ? "Incorrect value" : "Maximum value is 300", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, a.getStorage().get(id(133)).length);
		type("70.5");
		spin("q134", KeyEvent.KEYCODE_DPAD_DOWN); // NumberSpinnQuest 1..20: 1 -> 2
		spin("q135", KeyEvent.KEYCODE_DPAD_UP); // ProgressSpinnQuest step 5: 0 -> -5
		next();
		assertEquals("70.5 2 -5", ans(133) + " " + ans(134) + " " + ans(135));
		revisit("Your weight in kg:\n70.5\nPeople in your household:\n2\nChange of your spending in %:\n-5\n");
		// a script's value with more decimals than round 1 is stored rounded
		prev();
		((NumberQuest) item("q133")).set(null, new String[] { "80.55" });
		assertEquals("80.6", ans(133));
		next();

		// TimeQuest timeRange with max 12:00 brings 15:30 down to 12:00; an unknown %var% as min means no min
		((TimeQuest) item("q136")).setProperty("timeRange", "%wake%,12:00");
		TimePicker t = pick("q136", TimePicker.class);
		t.setHour(15);
		t.setMinute(30);
		ok();
		// CalendarQuest range from 1900-01-01 to today, shown as DD.MM.YYYY
		DatePicker d = pick("q137", DatePicker.class);
		assertEquals("1900-01-01", new SimpleDateFormat("yyyy-MM-dd").format(d.getMinDate()));
		d.updateDate(1980, 4, 17);
		ok();
		assertEquals("slider", screen().getScreenId());
		assertEquals("12:00 17.05.1980", ans(136) + " " + ans(137));
		revisit("When do you get up (4:00 to 12:00)?\n12:00\nYour date of birth:\n17.05.1980\n");

		// Label in German with %city%, the picture asset, and the slider 0..10 touched at 70%
		assertEquals("Wie gern leben Sie in Paris?\n", DemoHost.text(screen()));
		ImgCtrl img = (ImgCtrl) DemoHost.find(screen(), ImgCtrl.class);
		assertTrue(img.getBackground() != null && img.getHeight() > 0);
		View s = item("q138");
		s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, s.getWidth() * 0.7f, 10, 0));
		assertEquals("7", ans(138));
		prev();
		next();
		assertEquals(Integer.valueOf(7), ((ProgressQuest) item("q138")).getVal());
	}

	void revisit(String shown) throws Exception {
		String id = screen().getScreenId();
		prev();
		assertEquals(shown, DemoHost.text(screen()));
		next();
		assertEquals(id, screen().getScreenId());
	}

	<T> T pick(String q, Class<T> c) throws Exception {
		DemoHost.find(item(q), EditText.class).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		DemoHost.settle();
		return c.cast(DemoHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), c));
	}

	void ok() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		DemoHost.settle();
	}

	/** One notch of the wheel, as the D-pad turns it; the wheel stops when drawn. */
	void spin(String q, int key) throws Exception {
		DemoHost.find(item(q), EditText.class).requestFocus();
		DemoHost.settle();
		NumberPicker p = (NumberPicker) DemoHost.find(item(q), NumberPicker.class);
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		p.computeScroll();
	}

	void next() throws Exception {
		a.findViewById(R.id.btnNext).performClick();
		DemoHost.settle();
	}

	void prev() throws Exception {
		a.findViewById(R.id.btnPrev).performClick();
		DemoHost.settle();
	}

	/** Keys typed one by one into the focused field. */
	void type(String keys) {
		for (char c : keys.toCharArray()) ((EditText) screen().findFocus()).append(String.valueOf(c));
	}

	ScreenForm screen() {
		return (ScreenForm) ((ViewGroup) a.findViewById(R.id.interview)).getChildAt(0);
	}

	View item(String innerId) {
		return screen().getItemForInnerId(innerId);
	}

	static String id(int q) {
		return "de130000000000000000000000000" + q;
	}

	String ans(int q) {
		return a.getStorage().get(id(q))[0].response;
	}
}
