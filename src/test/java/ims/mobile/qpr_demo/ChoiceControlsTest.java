/*
 * Drives the demo project app (Activity_demo) through DemoHost and answers one question control
 * per test on a screen opened in preview. Each test checks the views after Next and Prev and the
 * answers kept in the activity's storage. start picks the screen by question row, screen reads the
 * ScreenForm currently shown, and nav presses a navigation button and lets DemoHost settle.
 * assertStored reads storage under a key built from the row. The view helpers find, cell and row
 * walk the view tree by text, class or child index.
 */
package ims.mobile.qpr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import ims.mobile.ctrls.DragNDropSortQuest;
import ims.mobile.ctrls.ImgSingleQuest;
import ims.mobile.ctrls.MultiButtonNewQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.lib.R;
import ims.mobile.store.MDSetAnswer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

/**
 * The choice, button, image, table and ranking controls, each answered on its demo screen (reached
 * the way the desktop tool previews a screen), then stored and shown again after Next and Prev.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoiceControlsTest {
	/**
	 * The running demo activity, replaced on each start and read by screen, nav and assertStored.
	 */
	private Activity_demo a;

	@Test
	public void singleKeepsOtherTextAndGoesOnByItself() throws Exception {
		ViewGroup q = start(0);
		// The disabled "Cold drinks" entry is a separator that cannot be chosen.
		assertFalse("separator", find(q, "Cold drinks").isEnabled());
		click(q, "Other");
		type(find(q, EditText.class), "Milk");
		q = nextPrev();
		assertTrue(checked(find(q, "Other")));
		assertEquals("Milk", ((EditText) find(q, EditText.class)).getText().toString());
		// Choosing "Other" keeps the typed text as the response: code 5 with response "Milk".
		assertStored(0, "5:Milk");
		click(q, "Coffee");
		// Tapping a plain answer moves on to the "multi" screen without Next, and replaces the
		// stored answer with "2:2".
		assertEquals("multi", screen().getScreenId());
		assertStored(0, "2:2");
	}

	@Test
	public void multiExclusiveClearsTheOthers() throws Exception {
		ViewGroup q = start(1);
		click(q, "Newspapers");
		click(q, "TV");
		click(q, "None of them");
		assertFalse(checked(find(q, "TV")));
		click(q, "Radio");
		// "None of them" clears TV and Newspapers, and Radio clears "None of them" in turn, so
		// only Radio is stored.
		assertFalse(checked(find(q, "None of them")));
		q = nextPrev();
		assertTrue(checked(find(q, "Radio")));
		assertStored(1, "2:2");
	}

	@Test
	public void sortRanksInTapOrder() throws Exception {
		ViewGroup q = start(2);
		click(q, "Service");
		click(q, "Price");
		click(q, "Quality");
		q = nextPrev();
		// The view keeps the answers' own order, each prefixed by its rank. The stored list
		// follows the order of the taps.
		assertEquals("2 Price\n3 Quality\n1 Service\n", DemoHost.text(q.getChildAt(1)));
		assertStored(2, "3:3", "1:1", "2:2");
	}

	@Test
	public void multiButtonsToggle() throws Exception {
		ViewGroup q = start(3);
		click(q, "Walk");
		assertFalse("selected shows unpressed", find(q, "Walk").isPressed());
		click(q, "Car");
		click(q, "Car");
		// Pressed here means not selected, per the assertion message: Car, tapped twice, ends
		// unselected, so only Walk ("1:1") is stored.
		assertEquals("Walk\nBike\nOther\n\nCar\n", DemoHost.text((View) find(q, "Walk").getParent()));
		q = nextPrev();
		assertFalse("selected shows unpressed", find(q, "Walk").isPressed());
		assertTrue(find(q, "Car").isPressed());
		assertStored(3, "1:1");
	}

	@Test
	public void comboOtherAsksForText() throws Exception {
		ViewGroup q = start(4);
		((Spinner) find(q, Spinner.class)).setSelection(3);
		DemoHost.settle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		type(find(d.getWindow().getDecorView(), EditText.class), "Lyon");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DemoHost.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		q = nextPrev();
		assertEquals("Other city - Lyon", ((Spinner) find(q, Spinner.class)).getSelectedItem().toString());
		assertStored(4, "3:Lyon");
	}

	@Test
	public void progressAndRatingGoOnByThemselves() throws Exception {
		cell(start(5).getChildAt(1), 1, 3).performClick();
		DemoHost.settle();
		RatingBar bar = (RatingBar) find(screen(), RatingBar.class);
		for (int act : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, bar.getWidth() * 0.7f, bar.getHeight() / 2f, 0));
		DemoHost.settle();
		assertEquals("btnsingle", screen().getScreenId());
		nav(R.id.btnPrev);
		assertEquals(4f, ((RatingBar) find(screen(), RatingBar.class)).getRating(), 0);
		assertStored(6, "4:Very good");
		nav(R.id.btnPrev);
		assertTrue(checked(cell(screen().getChildAt(1), 1, 3)));
		assertStored(5, "4:4");
	}

	@Test
	public void ratingDownToNoStarsDropsTheAnswer() throws Exception {
		// the leftmost star goes on by itself; back, one star less with the D-pad leaves none
		find(start(6), RatingBar.class).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		DemoHost.settle();
		nav(R.id.btnPrev);
		find(screen(), RatingBar.class).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		nav(R.id.btnNext);
		assertEquals("rating", screen().getScreenId());
		// The answer list for row 6 is read directly, since assertStored cannot check for no
		// answers: with no expected values it compares " " with "".
		assertEquals(0, a.getStorage().get(String.format("c12%029d", 6)).length);
	}

	@Test
	public void buttonFlowAndGrid() throws Exception {
		click(start(7), "No");
		click(screen(), "Phone");
		click(screen(), "Laptop");
		ViewGroup q = nextPrev();
		assertTrue(checked(find(q, "Laptop")));
		assertFalse(checked(find(q, "Tablet")));
		assertStored(8, "1:1", "3:3");
		((MultiButtonNewQuest) q.getChildAt(1)).set(null, new String[] { "1" }); // a script sets Phone again: it stays
		assertStored(8, "1:1", "3:3");
		nav(R.id.btnPrev);
		assertTrue(checked(find(screen(), "No")));
		assertStored(7, "2:2");
	}

	@Test
	public void imageGrids() throws Exception {
		start(9);
		// The first tap picks item 2 on row 9's grid (stored "3:3") and moves on. On row 10, item
		// 0 is tapped twice and cancels out, leaving items 1 and 2 as "2:2 3:3". Item i is stored
		// as code i + 1.
		for (int i : new int[] { 2, 0, 1, 0, 2 }) {
			GridView g = (GridView) find(screen(), GridView.class);
			g.performItemClick(g.getChildAt(i), i, i);
			DemoHost.settle();
		}
		ImgSingleQuest q = (ImgSingleQuest) nextPrev().getChildAt(1);
		assertTrue(q.isSelected(q.getAnswers()[1]) && !q.isSelected(q.getAnswers()[0]));
		assertStored(10, "2:2", "3:3");
		nav(R.id.btnPrev);
		assertStored(9, "3:3");
	}

	@Test
	public void oneAnswerButtons() throws Exception {
		ViewGroup q = start(11);
		click(q, "Call me back");
		click(q, "Send me news");
		click(q, "I agree");
		q = nextPrev();
		assertTrue(checked(find(q, "Send me news")) && checked(find(q, "I agree")));
		assertStored(11, "1:1");
		assertStored(12, "1:1");
		assertStored(13, "1:1");
	}

	@Test
	public void tableNeedsEveryRow() throws Exception {
		ViewGroup q = (ViewGroup) start(14).getChildAt(1);
		row(q, 1).getChildAt(3).performClick();
		row(q, 3).getChildAt(1).performClick();
		nav(R.id.btnNext);
		// With row 2 unanswered, Next stays on the table; answers are stored in the order the rows
		// were answered.
		assertEquals("table", screen().getScreenId());
		row(q, 2).getChildAt(2).performClick();
		q = (ViewGroup) nextPrev().getChildAt(1);
		assertTrue(checked(row(q, 2).getChildAt(2)));
		assertStored(14, "3:3", "1:1", "2:2");
	}

	@Test
	public void multiTableExclusiveClearsTheRow() throws Exception {
		View q = start(15).getChildAt(1);
		for (int c : new int[] { 2, 3, 4 }) cell(q, 1, c).performClick();
		cell(q, 2, 1).performClick();
		q = nextPrev().getChildAt(1);
		// Column 4 is exclusive: choosing it clears columns 2 and 3 in row 1.
		assertTrue(checked(cell(q, 1, 4)));
		assertFalse(checked(cell(q, 1, 2)));
		assertStored(15, "4:4", "1:1");
	}

	@Test
	public void versusAndMaxDiffOneAnswerAColumn() throws Exception {
		View q = start(16).getChildAt(1);
		cell(q, 1, 2).performClick();
		cell(q, 2, 5).performClick();
		nav(R.id.btnNext);
		q = screen().getChildAt(1);
		cell(q, 2, 0).performClick();
		// A choice in row 2 disables the other cells of that row. Choosing column 0 in row 3 then
		// takes that column from row 2, which re-enables (2, 2).
		assertFalse(cell(q, 2, 2).isEnabled());
		cell(q, 3, 0).performClick();
		cell(q, 2, 2).performClick();
		q = nextPrev().getChildAt(1);
		assertTrue(checked(cell(q, 3, 0)) && checked(cell(q, 2, 2)) && !checked(cell(q, 2, 0)));
		assertFalse(cell(q, 3, 2).isEnabled());
		assertStored(17, "3:3", "2:2");
		nav(R.id.btnPrev);
		assertTrue(checked(cell(screen().getChildAt(1), 2, 5)));
		assertStored(16, "2:2", "5:5");
	}

	@Test
	public void textTables() throws Exception {
		View q = start(18).getChildAt(1);
		type(cell(q, 0, 1), "Anna");
		nav(R.id.btnNext);
		// Next stays on "texttable" until the second field is filled.
		assertEquals("texttable", screen().getScreenId());
		type(cell(q, 1, 1), "Smith");
		nav(R.id.btnNext);
		type(cell(screen().getChildAt(1), 0, 1), "2");
		type(cell(screen().getChildAt(1), 1, 1), "1");
		nav(R.id.btnNext);
		q = screen().getChildAt(1);
		type(cell(q, 0, 1), "Ann");
		find(q, ImageButton.class).performClick();
		type(cell(q, 1, 1), "Bob");
		q = nextPrev().getChildAt(1);
		assertEquals("Bob", ((EditText) cell(q, 1, 1)).getText().toString());
		// The ImageButton adds one line, and the third child, still hidden, stays GONE. Text
		// answers are stored with a null code.
		assertEquals(View.GONE, ((ViewGroup) q).getChildAt(2).getVisibility());
		assertStored(20, "null:Ann", "null:Bob");
		nav(R.id.btnPrev);
		assertStored(19, "null:2", "null:1");
		nav(R.id.btnPrev);
		assertEquals("Smith", ((EditText) cell(screen().getChildAt(1), 1, 1)).getText().toString());
		assertStored(18, "null:Anna", "null:Smith");
	}

	@Test
	public void dragToSort() throws Exception {
		ViewGroup q = (ViewGroup) start(21).getChildAt(1);
		drag(q, "Spring", 10, 10);
		nav(R.id.btnNext);
		q = (ViewGroup) screen().getChildAt(1);
		View chosen = cell(q, 1, 2);
		drag(q, "None", 250, 10);
		drag(q, "Train", 250, 100);
		// Dropping Train onto the chosen column beside None leaves None alone there.
		assertEquals("exclusive stays alone", "None\n", DemoHost.text(chosen));
		drag(q, "None", 20, 10);
		drag(q, "Train", 250, 10);
		drag(q, "Bus", 250, 100);
		nav(R.id.btnPrev);
		assertEquals("Spring\nSummer\nAutumn\nWinter\n", DemoHost.text(screen().getChildAt(1)));
		assertStored(21, "4:4", "1:1", "2:2", "3:3");
		nav(R.id.btnNext);
		assertEquals("Train\nBus\n", DemoHost.text(cell(screen().getChildAt(1), 1, 2)));
		assertStored(22, "3:3", "1:1");
	}

	@Test
	public void scriptSetMovesToTheRank() throws Exception {
		// a script puts Winter 2nd: the others move down behind it
		((DragNDropSortQuest) start(21).getChildAt(1)).set("2", new String[] { "3" });
		assertStored(21, "1:1", "3:3", "2:2", "4:4");
	}

	/** Starts the demo in preview at the screen of question row i of Activity_demo. */
	private ViewGroup start(int row) throws Exception {
		DemoHost.prepare();
		// The preview extra names the screen to clear and open: row 6 gives "clear_s126".
		a = DemoHost.start(new Intent().putExtra("extras_preview", "clear_s12" + row));
		return screen();
	}

	/** Next, then Prev: the screen again. */
	private ViewGroup nextPrev() throws Exception {
		String id = screen().getScreenId();
		nav(R.id.btnNext);
		// The screen id must change on Next, so an answer that blocks Next fails here rather than
		// later.
		assertFalse("left " + id, id.equals(screen().getScreenId()));
		nav(R.id.btnPrev);
		assertEquals(id, screen().getScreenId());
		return screen();
	}

	private void nav(int button) throws Exception {
		a.findViewById(button).performClick();
		DemoHost.settle();
	}

	private ScreenForm screen() {
		return (ScreenForm) ((ViewGroup) a.findViewById(R.id.interview)).getChildAt(0);
	}

	/** The answers stored for question row i, "code:response" each. */
	private void assertStored(int row, String... expected) {
		String s = "";
		// The storage key is "c12" followed by the row padded with zeros to 29 digits, so row 6
		// reads "c12" + 28 zeros + "6".
		for (MDSetAnswer m : a.getStorage().get(String.format("c12%029d", row))) s += " " + m.code + ":" + m.response;
		assertEquals(" " + String.join(" ", expected), s);
	}

	/** Touches the answer and drops it at (x, y) of the question, as the system reports a drag. */
	private static void drag(ViewGroup q, String text, float x, float y) throws Exception {
		View v = find(q, text);
		// The touch down starts the drag on the answer view. The three drag events then carry that
		// view as local state and report (x, y) within the question.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		for (int act : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED })
			q.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(act).setLocalState(v).setX(x).setY(y).build());
		DemoHost.settle();
	}

	/** Focuses the field, as a tap does, and types. */
	private static void type(View field, String text) {
		// Focus is taken first, as a tap would, before the text is set.
		field.requestFocus();
		((EditText) field).setText(text);
	}

	private static void click(View v, String text) throws Exception {
		find(v, text).performClick();
		DemoHost.settle();
	}

	private static boolean checked(View v) {
		return ((CompoundButton) v).isChecked();
	}

	private static View cell(View q, int row, int col) {
		return ((ViewGroup) ((ViewGroup) q).getChildAt(row)).getChildAt(col);
	}

	/** Line i of a table; on a narrow screen (responsive) the line below the subquestion. */
	private static ViewGroup row(ViewGroup table, int i) {
		ViewGroup r = (ViewGroup) table.getChildAt(i);
		// When the line's second child is a group, the line is split (responsive layout) and the
		// answer cells sit in that child.
		return r.getChildAt(1) instanceof ViewGroup ? (ViewGroup) r.getChildAt(1) : r;
	}

	/** The first view of the class, or showing the text. */
	private static View find(View v, Object what) {
		// A Class argument matches by type; any other value matches a TextView whose trimmed text
		// equals it.
		if (what instanceof Class ? ((Class<?>) what).isInstance(v) : v instanceof TextView && ((TextView) v).getText().toString().trim().equals(what)) return v;
		// The search is depth first and returns the first match. It gives null when nothing
		// matches, and callers that click or cast the result then fail.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), what);
			if (f != null) return f;
		}
		return null;
	}
}
