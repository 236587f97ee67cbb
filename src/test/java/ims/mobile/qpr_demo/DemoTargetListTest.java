package ims.mobile.qpr_demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ims.mobile.db.TargetStorage;
import ims.mobile.main.InterviewView;
import ims.mobile.target.IMSAddress;

/** The target list: addresses from the target database, a page more on scrolling, sort, filter, a respondent added. */
@RunWith(RobolectricTestRunner.class)
public class DemoTargetListTest {

	@Test
	public void listPagesSortsFiltersAndAddsRespondent() throws Exception {
		DemoHost.prepare();
		Activity_demo a = DemoHost.start(DemoHost.launcher());
		TargetStorage ts = new TargetStorage(a);
		for (int i = 0; i < 120; i++) {
			IMSAddress ia = new IMSAddress();
			ia.addressId = "A" + i;
			ia.setFieldAsStr(0, String.format("Name%03d", i));
			ia.setFieldAsStr(1, i % 2 == 0 ? "Paris" : "Berlin");
			ts.insertAddress(ia);
		}
		ts.close();
		a.chooseAddress();
		DemoHost.settle();
		assertShows(a, "Rows 1-100 of 120");

		ScrollView body = (ScrollView) DemoHost.find(a.getContentView(), ScrollView.class);
		body.scrollTo(0, body.getChildAt(0).getHeight());
		// a device's draw pass reports the scroll; Robolectric draws on no surface
		ReflectionHelpers.callInstanceMethod(body.getViewTreeObserver(), "dispatchOnScrollChanged");
		DemoHost.settle();
		assertShows(a, "Rows 1-120 of 120");

		header(a, 1, "Descending");
		assertTrue(DemoHost.text(DemoHost.find(a.getContentView(), "Name1")).contains("Name119"));
		View city = header(a, 2, null);
		EditText filter = (EditText) DemoHost.find(city, EditText.class);
		filter.setText("Berlin");
		filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
		DemoHost.settle();
		assertShows(a, "Rows 1-60 of 60");

		shadowOf(a).clickMenuItem(Menu.FIRST);
		DemoHost.settle();
		assertTrue(a.getContentView() instanceof InterviewView);
	}

	/** Opens the sort and filter popup of a column, clicks a choice in it; gives the popup. */
	private static View header(Activity_demo a, int col, String choice) throws InterruptedException {
		((ViewGroup) DemoHost.find(a.getContentView(), "Remain").getParent().getParent()).getChildAt(col).performClick();
		DemoHost.settle();
		View popup = ((DialogFragment) a.getFragmentManager().findFragmentByTag("odf")).getDialog().getWindow().getDecorView();
		if (choice != null) {
			DemoHost.find(popup, choice).performClick();
			DemoHost.settle();
		}
		return popup;
	}

	private static void assertShows(Activity_demo a, String text) {
		String shown = DemoHost.text(a.getContentView());
		assertTrue(shown, shown.contains(text));
	}
}
