/*
 * Tests the target list. The first test fills TargetStorage with 120 addresses and drives the list
 * through paging, a descending sort, a city filter and adding a respondent. The second queries the
 * storage directly with an OR filter in which one address has reached its target. header opens a
 * column's sort and filter popup, and assertShows searches the whole content view's text.
 */
package ims.mobile.qpr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.KeyEvent;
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

import ims.mobile.common.table.TableLayoutExpand;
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
		// Names are zero-padded (Name000 to Name119), so text order matches number order. Even
		// numbers get Paris and odd ones Berlin, 60 each.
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
		// The first page holds 100 of the 120 rows.
		assertShows(a, "Rows 1-100 of 120");

		ScrollView body = (ScrollView) DemoHost.find(a.getContentView(), ScrollView.class);
		// Scrolling to the bottom of the body loads the remaining 20 rows.
		body.scrollTo(0, body.getChildAt(0).getHeight());
		// a device's draw pass reports the scroll; Robolectric draws on no surface
		ReflectionHelpers.callInstanceMethod(body.getViewTreeObserver(), "dispatchOnScrollChanged");
		DemoHost.settle();
		assertShows(a, "Rows 1-120 of 120");

		header(a, 1, "Descending");
		// After the descending sort on column 1, Name119 heads the list.
		assertTrue(DemoHost.text(DemoHost.find(a.getContentView(), "Name1")).contains("Name119"));
		DemoHost.find(a.getContentView(), "Name005").performClick();
		View city = header(a, 2, null);
		EditText filter = (EditText) DemoHost.find(city, EditText.class);
		filter.setText("Berlin");
		// The filter applies when the Done action is sent, and it leaves the 60 Berlin rows.
		filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
		DemoHost.settle();
		assertShows(a, "Rows 1-60 of 60");
		// the row selected before the filter is gone: UP has no row to leave
		TableLayoutExpand table = (TableLayoutExpand) DemoHost.find(a.getContentView(), TableLayoutExpand.class);
		table.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(-1, table.getSelectedRow());

		// Menu.FIRST adds a respondent and opens an interview.
		shadowOf(a).clickMenuItem(Menu.FIRST);
		DemoHost.settle();
		assertTrue(a.getContentView() instanceof InterviewView);
	}

	@Test
	public void filterWithOrKeepsCompletedAddressesOut() throws Exception {
		DemoHost.prepare();
		TargetStorage ts = new TargetStorage(DemoHost.start(DemoHost.launcher()));
		for (int i = 1; i <= 3; i++) {
			IMSAddress ia = new IMSAddress();
			ia.addressId = "A" + i;
			ia.setFieldAsStr(0, "Name" + i);
			// the second address has reached its target
			ia.completed = i == 2 ? 1 : 0;
			ia.available = i != 2;
			ts.insertAddress(ia);
		}
		// All three names match this filter. Only A2's completed and unavailable state keeps it
		// out of the result.
		String any = "f0 = 'Name1' OR f0 = 'Name2' OR f0 = 'Name3'";
		String open = "";
		for (IMSAddress ia : ts.getAddresses("addressid", -1, -1, false, any))
			open += " " + ia.addressId;
		assertEquals(" A1 A3", open);
		// The count with the same filter agrees with the list: 2.
		assertEquals(2, ts.getAddressesCount(false, any));
		ts.close();
	}

	/** Opens the sort and filter popup of a column, clicks a choice in it; gives the popup. */
	private static View header(Activity_demo a, int col, String choice) throws InterruptedException {
		((ViewGroup) DemoHost.find(a.getContentView(), "Remain").getParent().getParent()).getChildAt(col).performClick();
		DemoHost.settle();
		// The popup is the dialog of the fragment tagged "odf".
		View popup = ((DialogFragment) a.getFragmentManager().findFragmentByTag("odf")).getDialog().getWindow().getDecorView();
		if (choice != null) {
			DemoHost.find(popup, choice).performClick();
			DemoHost.settle();
		}
		return popup;
	}

	private static void assertShows(Activity_demo a, String text) {
		String shown = DemoHost.text(a.getContentView());
		// The whole shown text is the failure message, so a miss prints what was there.
		assertTrue(shown, shown.contains(text));
	}
}
