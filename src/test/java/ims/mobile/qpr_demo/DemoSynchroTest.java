/*
 * Runs the demo's synchronization against a local SurveyServer, both at the end of an interview
 * and from the send menu. The server works on a temporary copy of stubs/server-data, so tests can
 * change its files freely. start turns on automatic time and time zone, points the app's
 * preferences at the server's port over a plain connection, and launches the activity. stop shuts
 * the server down after each test. The tests read the synchro_result text through result, then
 * check what the server received, which local files moved or stayed, the quota counts and the
 * targets.
 */
package ims.mobile.qpr_demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ims.mobile.db.TargetStorage;
import ims.mobile.lib.R;
import ims.mobile.target.IMSAddress;
import ims.mobile.target.TargetView;
import stub.server.SurveyServer;

/** Synchronization from the demo project against the server stand-in: after an interview, and from the send menu. */
@RunWith(RobolectricTestRunner.class)
public class DemoSynchroTest {

	/**
	 * The application context used for system settings, preferences and the connectivity service.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The server's copy of its data; tests look in it for uploads or change it before sending.
	 */
	private File data;
	/**
	 * Stays null until start runs, so stop skips it when a test failed before the server began.
	 */
	private SurveyServer server;

	/** The server on a copy of its data, the app pointed at it (user and password come from project.properties). */
	private Activity_demo start(boolean autosync) throws Exception {
		DemoHost.prepare();
		data = Files.createTempDirectory("server").toFile();
		Path from = new File("stubs/server-data").toPath();
		try (Stream<Path> all = Files.walk(from)) {
			// Files.walk also yields directories. Only files are copied, each after its parent
			// directories are created at the same relative path.
			for (Path f : (Iterable<Path>) all::iterator)
				if (!Files.isDirectory(f)) Files.copy(f, Files.createDirectories(data.toPath().resolve(from.relativize(f)).getParent()).resolve(f.getFileName()));
		}
		// The port the server actually listens on is read back with server.port() below.
		server = SurveyServer.start(0, data);
		Settings.System.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		Settings.System.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_preference", "127.0.0.1:" + server.port())
				.putBoolean("secure_preference", false).putBoolean("autosync_preference", autosync).commit();
		return DemoHost.start(DemoHost.launcher());
	}

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	/** Opens the send screen from the target list and starts it; gives the result text. */
	private static String send(Activity_demo a) throws Exception {
		shadowOf(a).clickMenuItem(Menu.FIRST + 5);
		a.findViewById(R.id.synchro_start_button).performClick();
		return result(a);
	}

	/** Waits for the run on the synchro thread to end; gives the result text. */
	private static String result(Activity_demo a) throws Exception {
		String shown = "";
		// Polls at most 200 times, 50 ms apart (about 10 s), while the text is empty or still
		// shows the in-progress message. Each round idles the main looper, so posted UI updates
		// land. On a timeout the last text is returned and the caller's assert fails.
		for (int i = 0; i < 200 && (shown.isEmpty() || shown.startsWith(a.getString(R.string.synchro_inProgress))); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			TextView r = (TextView) a.findViewById(R.id.synchro_result);
			// The result view may not exist yet while the send screen is being built.
			shown = r == null ? "" : r.getText().toString();
		}
		return shown;
	}

	private File dir(String path) {
		return new File(DemoHost.storage, "cadas/demo/" + path);
	}

	@Test
	public void interviewEndSendsItAndAppliesQuotasAndTargets() throws Exception {
		Activity_demo a = start(true);
		a.startInterview(null);
		a.getInterviewView().goTo(a.getScreen("end"), null, false, true);
		DemoHost.settle();
		// Next on the end screen finishes the interview, and autosync starts the send.
		a.findViewById(R.id.btnNext).performClick();

		assertEquals(a.getString(R.string.synchro_synchroEnd) + "\n" + a.getString(R.string.synchro_errorsCount, 0), result(a));
		String[] sent = new File(data, "uploads/demo/demo").list();
		assertEquals(1, sent.length);
		// The single uploaded file has the same name as the one moved into the local data/trash,
		// and no .dats file is left in data.
		assertArrayEquals(sent, dir("data/trash").list());
		assertEquals(0, dir("data").list((d, n) -> n.endsWith(".dats")).length);
		// The completed counts of both cells of quota f15car come from the server's quota
		// definition.
		assertEquals(3, a.getQuota("f15car").getCell(0).getCompleted());
		assertEquals(5, a.getQuota("f15car").getCell(1).getCompleted());
		// Back leaves the result for the target list, which shows the address from the server's
		// targets.
		a.onBackPressed();
		DemoHost.settle();
		assertTrue(a.getContentView() instanceof TargetView);
		assertTrue(DemoHost.text(a.getContentView()).contains("Jan Novak"));
	}

	@Test
	public void refusedUploadKeepsTheInterview() throws Exception {
		Activity_demo a = start(false);
		// the server cannot store what is sent to it
		assertTrue(new File(data, "uploads").createNewFile());
		dir("data").mkdirs();
		// An interview file, i1.dats, is queued for sending.
		Files.write(new File(dir("data"), "i1.dats").toPath(), "x".getBytes());
		assertTrue(send(a).startsWith(a.getString(R.string.synchro_statusError)));
		assertTrue(new File(dir("data"), "i1.dats").exists());
		// After the error, the file stays in data and no trash directory exists, so list() returns
		// null.
		assertNull(dir("data/trash").list());
	}

	@Test
	public void noQuotaOrTargetDefinedClearsTheTargets() throws Exception {
		Activity_demo a = start(false);
		// Neither quota.xml nor targets.txt is left on the server.
		assertTrue(new File(data, "projects/demo/quota.xml").delete() && new File(data, "projects/demo/targets.txt").delete());
		IMSAddress old = new IMSAddress();
		old.addressId = "A9";
		TargetStorage ts = new TargetStorage(a);
		// A local address A9 exists before the send. After the send it is gone, and no quota file
		// was written.
		ts.insertAddress(old);
		ts.close();
		assertTrue(send(a).startsWith(a.getString(R.string.synchro_synchroEnd)));
		assertFalse(dir("quota_f15car.xmls").exists());
		ts = new TargetStorage(a);
		assertNull(ts.getAddress("A9"));
		ts.close();
	}

	@Test
	public void noNetworkOffersTheSettings() throws Exception {
		Activity_demo a = start(false);
		// With no active network, the send menu item stays on the target list and shows a dialog
		// instead.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(a).clickMenuItem(Menu.FIRST + 5);
		assertTrue(a.getContentView() instanceof TargetView);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}
}
