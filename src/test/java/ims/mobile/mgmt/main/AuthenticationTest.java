package ims.mobile.mgmt.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import ims.mobile.R;
import ims.mobile.synchro.CheckDate;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.server.SurveyServer;
import stub.storage.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
/** The right user's login (settings checked, menu shown) is MgmtActivityTest.settingsAreSavedReadBackAndChecked. */
public class AuthenticationTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	private SurveyServer server;
	private Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = host(app, storage.getRoot());
	}

	/** The host as a device leaves it (storage picked, time settings) and the stand-in server. */
	static SurveyServer host(Context app, File storage) throws IOException {
		LocalDocumentsProvider.install(app, storage);
		// Robolectric reads these moved-to-global keys from its own System table, empty at start.
		Settings.System.putInt(app.getContentResolver(), Settings.System.AUTO_TIME_ZONE, 1);
		Settings.System.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		return SurveyServer.start(0, new File("stubs/server-data"));
	}

	/** The app's settings: the stand-in server, without a secure connection. */
	static SharedPreferences.Editor settings(Context app, SurveyServer server, String user, String password) {
		return app.getSharedPreferences("ims.mobile", 0).edit().putString("username_preference", user).putString("password_preference", password)
				.putString("server_preference", "127.0.0.1:" + server.port()).putBoolean("secure_preference", false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main looper until done, waiting for the app's background threads (at most 10 s). */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Server and user filled in the settings; back from the settings screen the login is checked. */
	private MgmtActivity login(String password) {
		settings(app, server, "demo", password).commit();
		MgmtActivity mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		ShadowActivity.IntentForResult prefs = shadowOf(mgmt).getNextStartedActivityForResult();
		shadowOf(mgmt).receiveResult(prefs.intent, 0, null);
		return mgmt;
	}

	@Test
	public void wrongPasswordShowsServerMessage() throws Exception {
		MgmtActivity mgmt = login("wrong");
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Invalid user or password", ShadowToast.getTextOfLatestToast());
		assertFalse(mgmt.isAuth());
	}

	@Test
	public void clockOffAsksForDateSettings() throws Exception {
		CheckDate.TIME_DIFFERENCE = -1; // any difference is too much
		try {
			MgmtActivity mgmt = login("demo");
			await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			ShadowActivity.IntentForResult date = shadowOf(mgmt).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_DATE_SETTINGS, date.intent.getAction());
			shadowOf(mgmt).receiveResult(date.intent, 0, null);
			await(() -> ShadowToast.getLatestToast() != null);
			assertEquals(app.getString(R.string.menu_error_date), ShadowToast.getTextOfLatestToast());
			assertFalse(mgmt.isAuth());
		} finally {
			CheckDate.TIME_DIFFERENCE = 240000;
		}
	}

	@Test
	public void noNetworkOffersWirelessSettings() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MgmtActivity mgmt = login("demo");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(mgmt).getNextStartedActivity().getAction());
		assertFalse(mgmt.isAuth());
	}
}
