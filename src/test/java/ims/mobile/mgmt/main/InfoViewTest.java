/*
 * Opens the info view of a logged-in MgmtActivity with Robolectric and reads its texts in
 * view-tree order. The three tab titles must follow each other, and each info label must be
 * followed by its value. After paging to the third tab, the internet access value must read yes.
 */
package ims.mobile.mgmt.main;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ims.mobile.R;
import ims.mobile.mgmt.menu.MainMenuTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InfoViewTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	/**
	 * Collects, depth first, every TextView's text plus the ViewPager objects themselves. Because
	 * the order follows the tree, a label's value is the next entry.
	 */
	private static List<Object> texts(View v, List<Object> found) {
		if (v instanceof TextView) found.add(((TextView) v).getText().toString());
		if (v instanceof ViewPager) found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	@Test
	public void tabsShowAppSystemAndConnectivityFacts() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MainMenuTest.loggedInWithProject(app, storage.getRoot());
		MgmtActivity mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		mgmt.showInfo();
		ShadowLooper.idleMainLooper();
		List<Object> shown = texts(mgmt.getContentView(), new ArrayList<Object>());
		// indexOf finds the first tab title, and the next two entries must be the other two
		// titles.
		int tabs = shown.indexOf(app.getString(R.string.info_appInfo));
		assertEquals(app.getString(R.string.info_systemInfo), shown.get(tabs + 1));
		assertEquals(app.getString(R.string.info_connectivity), shown.get(tabs + 2));
		String server = app.getString(R.string.info_synchroServer), user = app.getString(R.string.info_user);
		assertEquals("127.0.0.1:1", shown.get(shown.indexOf(server) + 1));
		assertEquals("demo", shown.get(shown.indexOf(user) + 1));
		assertEquals(Build.VERSION.RELEASE, shown.get(shown.indexOf(app.getString(R.string.info_androidVer)) + 1));

		// Index 2 is the third page, connectivity by the title order checked above. Running the
		// looper afterwards lets the pager create that page's views.
		for (Object v : shown) if (v instanceof ViewPager) ((ViewPager) v).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		shown = texts(mgmt.getContentView(), new ArrayList<Object>());
		// The list is collected again because the new page's views were added after the first
		// read.
		assertEquals(app.getString(R.string.main_yes), shown.get(shown.indexOf(app.getString(R.string.info_internetAccess)) + 1));
	}
}
