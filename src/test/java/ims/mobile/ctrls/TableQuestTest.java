/*
 * Builds a table question with answers Yes (code 1) and No (code 2) and one row on a
 * ProjectActivity screen, then lays it out. It checks that the row's radio draws its button
 * centred and that clicking it answers the row with code 2.
 */
package ims.mobile.ctrls;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View.MeasureSpec;
import android.widget.CompoundButton;

import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableQuestTest
{
	@Test
	public void rowIsAnsweredThroughItsCentredRadio() throws Exception
	{
		ProjectActivity pa = Robolectric.buildActivity(ProjectActivity.class).create().get();
		pa.setProjectId("demo");
		ScreenForm screen = new ScreenForm(pa);
		screen.init(pa, new MDItem("s1", "s1"));
		MDQuestion q = new MDQuestion("q1", "q1", 's');
		q.addAnswer(new MDAnswer("a1", 1, "Yes", null));
		q.addAnswer(new MDAnswer("a2", 2, "No", null));
		MDSubQuest row = new MDSubQuest("r1", "Row");
		q.addSubQuest(row);
		TableQuest table = new TableQuest(screen, q);
		table.initGUI();

		table.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
		table.layout(0, 0, 800, table.getMeasuredHeight());
		// Child 2 of the row's component is the radio that must answer with code 2.
		CompoundButton radio = (CompoundButton) table.getCmp4Sq(row).getChildAt(2);
		// Drawing onto a bitmap canvas runs onDraw, which sets the button drawable's bounds that
		// are read next.
		radio.draw(new Canvas(Bitmap.createBitmap(radio.getWidth(), radio.getHeight(), Bitmap.Config.ARGB_8888)));
		Rect button = CompoundButtonCompat.getButtonDrawable(radio).getBounds();
		// Equal gaps on both sides mean the button is centred. The tolerance of one pixel covers
		// an odd remainder halved by integer division.
		assertEquals(radio.getWidth() - button.right, button.left, 1f);
		assertEquals(radio.getHeight() - button.bottom, button.top, 1f);

		radio.performClick();
		assertEquals(Integer.valueOf(2), table.getAnswersSet(row)[0].code);
	}
}
