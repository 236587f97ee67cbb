/*
 * Tests how MgmtActivity starts and which screen it opens for each stored login state: the
 * settings screen, the main menu, the login dialog, or the storage folder picker. Each test writes
 * the shared preferences "ims.mobile" and installs or registers LocalDocumentsProvider over a
 * temporary folder before it builds the activity. It then inspects what the activity started for a
 * result, its content view, the latest dialog or the latest toast. Work the activity does on its
 * own threads is polled with await, which also runs the main looper.
 */
package ims.mobile.mgmt.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import ims.mobile.R;
import ims.mobile.mgmt.menu.MainMenu;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.SurveyServer;
import stub.storage.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class MgmtActivityTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();

	/** Waits up to 5 s for what the app's threads bring about, running the main looper meanwhile. */
	private static <T> T await(Callable<T> what) throws Exception {
		T result = null;
		// The callable is checked before each pause, so a value that is already there comes back
		// at once. After 100 null results, about 100 × 50 ms = 5 s, await returns null, and a
		// caller that dereferences the result then fails.
		for (int i = 0; i < 100 && (result = what.call()) == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result;
	}

	private MgmtActivity start(String user, boolean remember) {
		// The provider is installed before the activity is built, so the activity finds its
		// storage folder under the temporary root and does not ask for one.
		LocalDocumentsProvider.install(app, storage.getRoot());
		if (user != null) {
			app.getSharedPreferences("ims.mobile", 0).edit().putBoolean("authenticated_preference", true)
					.putString("username_preference", user).putString("password_preference", "demo")
					.putString("server_preference", "127.0.0.1:1").putBoolean("remember_preference", remember).commit();
		}
		// setup() takes the activity through create, start and resume, so whatever it starts or
		// shows at startup can be read as soon as this returns.
		return Robolectric.buildActivity(MgmtActivity.class).setup().get();
	}

	@Test
	public void startWithoutLoginDataOpensSettings() {
		ShadowActivity.IntentForResult next = shadowOf(start(null, false)).getNextStartedActivityForResult();
		assertEquals(Preferences.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(MgmtActivity.REQUEST_PREFERENCES, next.requestCode);
		// The "cadas" folder is created under the storage root even when there is no login.
		assertTrue(new File(storage.getRoot(), "cadas").isDirectory());
	}

	/** Clicks the setting with this key on the settings screen; for a text, types it and presses OK. */
	private void set(ListView list, String key, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			Object pref = list.getItemAtPosition(i);
			// Rows that are not Preferences, or whose key differs, are skipped. A key that matches
			// no row does nothing, so the later assertions are what catch a wrong key.
			if (pref instanceof Preference && key.equals(((Preference) pref).getKey())) {
				list.performItemClick(null, i, i);
				if (text != null) {
					((EditTextPreference) pref).getEditText().setText(text);
					((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
				// Idling the main looper delivers the click and the preference change before the
				// next setting is touched. A null text leaves only the click, which toggles a
				// checkbox preference.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	@Test
	public void settingsAreSavedReadBackAndChecked() throws Exception {
		// Port 0 lets the server take any free port, which server.port() reports for the server
		// setting.
		SurveyServer server = SurveyServer.start(0, new File("stubs/server-data"));
		MgmtActivity mgmt = start(null, false);
		ShadowActivity.IntentForResult opt = shadowOf(mgmt).getNextStartedActivityForResult();
		ListView list = Robolectric.buildActivity(Preferences.class, opt.intent).setup().get().findViewById(android.R.id.list);
		set(list, "username_preference", "demo");
		set(list, "password_preference", "demo");
		set(list, "server_preference", "LocalHost:" + server.port());
		set(list, "secure_preference", null);
		set(list, "remember_preference", null);
		// The password is stored with an "enc:" prefix, yet getPassword gives back the plain
		// "demo" that was typed.
		assertTrue(app.getSharedPreferences("ims.mobile", 0).getString("password_preference", "").startsWith("enc:"));
		assertEquals("demo", mgmt.getPassword());
		// The host is read back in lower case: "LocalHost:" + port typed becomes "localhost:" +
		// port.
		assertEquals("localhost:" + server.port(), mgmt.getServer());
		assertFalse(mgmt.isSecureConn());
		assertTrue(mgmt.isRemember());
		// the device's clock settings, which the server's date check sends
		Settings.System.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		Settings.System.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
		// Even RESULT_CANCELED from the settings screen makes the activity save and check the new
		// settings against the server.
		shadowOf(mgmt).receiveResult(opt.intent, Activity.RESULT_CANCELED, null);
		final String saved = app.getString(R.string.main_savedSettings);
		// The check runs off the main thread, so await polls until the saved-settings toast
		// appears. If it never does, await returns null and the assertion fails.
		assertEquals(saved, await(() -> saved.equals(ShadowToast.getTextOfLatestToast()) ? saved : null));
		// The server is stopped only after the toast, because the check must reach it first.
		server.stop();
		assertTrue(mgmt.isAuth());
		assertTrue(mgmt.getContentView() instanceof MainMenu);
	}

	@Test
	public void startWithRememberOpensMenu() {
		assertTrue(start("demo", true).getContentView() instanceof MainMenu);
	}

	@Test
	public void startWithoutRememberOpensLoginDialog() {
		start("demo", false);
		TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
		assertEquals(app.getString(R.string.login_title), title.getText().toString());
	}

	@Test
	public void startWithoutStorageAsksForTreeAndKeepsThePick() throws Exception {
		// register, unlike install, leaves the app without a chosen storage folder, so the
		// activity has to ask for one.
		Uri tree = LocalDocumentsProvider.register(app, storage.getRoot());
		MgmtActivity mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		// the question comes from a thread of its own
		await(() -> ShadowDialog.getLatestDialog() == null ? null
				: ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
		// Once the question is confirmed, the activity asks for a document tree, again from
		// another thread.
		ShadowActivity.IntentForResult pick = await(() -> shadowOf(mgmt).getNextStartedActivityForResult());
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
		// The picked tree comes back with read and write grants, which the activity must keep as a
		// persisted permission.
		shadowOf(mgmt).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		// After the pick is kept, the activity finishes itself.
		assertTrue(mgmt.isFinishing());
	}
}
