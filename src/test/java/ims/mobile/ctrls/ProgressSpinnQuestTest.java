package ims.mobile.ctrls;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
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
		ProjectActivity pa = Robolectric.buildActivity(ProjectActivity.class).create().get();
		pa.setProjectId("demo");
		ScreenForm screen = new ScreenForm(pa);
		screen.init(pa, new MDItem("s1", "s1"));
		ProgressSpinnQuest quest = new ProgressSpinnQuest(screen, new MDQuestion("q1", "q1", 'N'));
		quest.setProperty("min", "-20");
		quest.setProperty("max", "20");
		quest.setProperty("step", "5");
		quest.initGUI();
		screen.append(quest);
		screen.setActive(quest);
		quest.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		quest.layout(0, 0, 800, quest.getMeasuredHeight());

		// One notch up on the wheel from 0, as the D-pad turns it; the wheel stops when drawn.
		quest.pickerMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		quest.pickerMain.computeScroll();
		assertEquals("-5", quest.getAnswersSet(null)[0].response);
		assertEquals("-5", ((TextView) quest.pickerMain.getChildAt(0)).getText().toString());
	}
}
