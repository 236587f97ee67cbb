/*
 * Checks with Robolectric the number wheels of ProgressSpinnQuest and NumberSpinnQuest. Each test
 * builds a question on a ProjectActivity screen, sets its properties, and lays it out 800 pixels
 * wide. It then turns one wheel a notch with the D-pad and reads the answer the question reports.
 */
package ims.mobile.ctrls;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ProgressSpinnQuestTest
{
	@Test
	public void steppedNegativeValueIsPickedOnTheWheel() throws Exception
	{
		// Uses min -20, max 20 and step 5; one notch up must give -5 both in the answer and in the
		// wheel's shown text.
		ProgressSpinnQuest quest = active(new ProgressSpinnQuest(screen(), new MDQuestion("q1", "q1", 'N')), "min", "-20", "max", "20", "step", "5");
		turn(quest.pickerMain, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("-5", quest.getAnswersSet(null)[0].response);
		// The NumberPicker's first child is read as the text the wheel shows.
		assertEquals("-5", ((TextView) quest.pickerMain.getChildAt(0)).getText().toString());
	}

	@Test
	public void fractionWheelDoesNotGoBelowTheMinimum() throws Exception
	{
		NumberSpinnQuest quest = active(new NumberSpinnQuest(screen(), new MDQuestion("q1", "q1", 'N')), "min", "1", "max", "20", "round", "1");
		// The wheel two children after pickerMain is turned. With min 1 and round 1, the answer
		// must still read "1.0".
		turn((NumberPicker) quest.getChildAt(quest.indexOfChild(quest.pickerMain) + 2), KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("1.0", quest.getAnswersSet(null)[0].response);
	}

	private static ScreenForm screen()
	{
		ProjectActivity pa = Robolectric.buildActivity(ProjectActivity.class).create().get();
		pa.setProjectId("demo");
		ScreenForm screen = new ScreenForm(pa);
		screen.init(pa, new MDItem("s1", "s1"));
		return screen;
	}

	private static <T extends NumberSpinnQuest> T active(T quest, String... properties)
	{
		// properties alternate names and values, so an odd count would fail on the missing value.
		for (int i = 0; i < properties.length; i += 2)
			quest.setProperty(properties[i], properties[i + 1]);
		quest.initGUI();
		quest.getScreen().append(quest);
		quest.getScreen().setActive(quest);
		// Measures 800 wide with unbounded height, as a scrolling screen does, and lays out at the
		// measured height, so the wheels have sizes before they are turned.
		quest.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		quest.layout(0, 0, 800, quest.getMeasuredHeight());
		return quest;
	}

	/** One notch of the wheel, as the D-pad turns it; the wheel stops when drawn. */
	private static void turn(NumberPicker wheel, int key)
	{
		wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		// Advancing the clock one second lets computeScroll finish the scroll that the key
		// started, settling the wheel on its new value.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		wheel.computeScroll();
	}
}
