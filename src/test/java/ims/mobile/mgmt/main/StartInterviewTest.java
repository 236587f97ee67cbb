/*
 * Tests the "Start" entry of the main menu, which launches the installed project app for an
 * interview. setUp installs the demo project through MainMenuTest.loggedInWithProject. run stores
 * the project's synchronization settings, chooses the first project with or without the test flag,
 * and returns the dialog shown afterwards. The tests then check either the intent started for the
 * project app or the refusal shown when the project belongs to another user.
 */
package ims.mobile.mgmt.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import ims.mobile.R;
import ims.mobile.encrypt.DesEncrypter;
import ims.mobile.mgmt.menu.MainMenuTest;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartInterviewTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	private MgmtActivity mgmt;

	@Before
	public void setUp() throws Exception {
		// No interview files are passed here, so the demo project's data folder is created but
		// left empty.
		MainMenuTest.loggedInWithProject(app, storage.getRoot());
	}

	/** "Start" in the main menu: the installed projects by title and version; the first one run. */
	private AlertDialog run(String synchroUser, boolean test) {
		app.getSharedPreferences("ims.mobile_demo", 0).edit().putString("synchroUser", synchroUser).putString("synchroServer", "127.0.0.1:1")
				.putBoolean("send_interrupted", false).commit();
		mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		MainMenuTest.tap(mgmt, 0);
		AlertDialog start = (AlertDialog) ShadowDialog.getLatestDialog();
		// The row label is the package's label followed by its versionName in parentheses, both
		// set by loggedInWithProject.
		assertEquals("Demo survey (1.0)", ((ListView) start.findViewById(R.id.start_list)).getItemAtPosition(0));
		((CheckBox) start.findViewById(R.id.start_test)).setChecked(test);
		start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click start the project app or show the refusal,
		// whichever latest dialog then returns.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void projectAppStartsWithTheSettingsAsExtras() throws Exception {
		SimpleDateFormat minute = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		// The time is taken to the minute before and after the start, so the check holds even if
		// the minute changes in between.
		String before = minute.format(System.currentTimeMillis());
		run("demo", true);
		Intent start = shadowOf(mgmt).getNextStartedActivityForResult().intent;
		// The short form drops the package prefix from the class name:
		// ims.mobile.qpr_demo.Activity_demo becomes ".Activity_demo".
		assertEquals("ims.mobile.qpr_demo/.Activity_demo", start.getComponent().flattenToShortString());
		assertTrue(start.getBooleanExtra("extras_test", false));
		// extras_auth carries the start time encrypted with DesEncrypter under the key "extras",
		// in the "yyyy.MM.dd HH:mm" form.
		String auth = new DesEncrypter("extras").decrypt(start.getStringExtra("extras_auth"));
		assertTrue(auth.equals(before) || auth.equals(minute.format(System.currentTimeMillis())));
		assertEquals("demo", start.getStringExtra("username_preference"));
		// Project settings are passed on as extras (send_interrupted stays a boolean false), but
		// synchroUser is left out.
		assertEquals(false, start.getExtras().get("send_interrupted"));
		assertNull(start.getExtras().get("synchroUser"));
	}

	@Test
	public void projectSetUpForAnotherUserIsRefused() {
		AlertDialog refused = run("other", false);
		// The message names the login's user and server first, then the user and server the
		// project was synchronized for.
		assertEquals(app.getString(R.string.main_start_diffrentData, "demo", "127.0.0.1:1", "other", "127.0.0.1:1"),
				((TextView) refused.findViewById(android.R.id.message)).getText().toString());
		// After the refusal, no activity has been started for a result.
		assertNull(shadowOf(mgmt).getNextStartedActivityForResult());
	}
}
