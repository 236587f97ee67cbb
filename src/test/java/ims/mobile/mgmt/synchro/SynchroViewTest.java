/*
 * Runs whole synchronizations from the Send menu row against a SurveyServer serving a fresh copy
 * of stubs/server-data. It checks what ends up on the server, in local storage, in the Target
 * content provider and in project preferences. Each test drives the synchronization thread by
 * answering the intents it waits on: an install through the package installer, or a package
 * deletion. It then waits for the final status line with its error count. setUp must run first,
 * because static caches are cleared and the login pointing at the server's port is written there,
 * before any activity is built.
 */
package ims.mobile.mgmt.synchro;

import static ims.mobile.mgmt.main.AuthenticationTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.ListView;
import android.widget.TextView;

import ims.mobile.R;
import ims.mobile.db.TargetStorage;
import ims.mobile.files.FileContent;
import ims.mobile.mgmt.main.MgmtActivity;
import ims.mobile.mgmt.menu.MainMenu;
import ims.mobile.mgmt.menu.MainMenuTest;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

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

import stub.server.SurveyServer;
import stub.storage.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class SynchroViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	private final PackageManager pm = app.getPackageManager();
	/**
	 * Content URI of the demo project's target rows in the Target provider, counted by rows() and
	 * queried by address.
	 */
	private final Uri targets = Uri.parse("content://ims.mobile.provider.Target/target/demo");
	private File storage, data;
	private SurveyServer server;
	private MgmtActivity mgmt;
	private SynchroView view;

	/** The host as a device leaves it (storage picked, clock settings, storage permission), the stand-in server over a copy of its data. */
	@Before
	public void setUp() throws Exception {
		storage = tmp.newFolder("storage");
		data = tmp.newFolder("server");
		Path from = Paths.get("stubs/server-data");
		try (Stream<Path> all = Files.walk(from)) {
			// Files.walk lists each folder before its contents, so every folder exists before
			// files are copied into it. The root relativizes to "", which maps onto the data
			// folder itself.
			for (Path p : (Iterable<Path>) all::iterator)
				Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		server = SurveyServer.start(0, data);
		// a device starts the app in a new process: caches held in static fields start empty
		for (Field f : new Field[] { FileProvider.class.getDeclaredField("sCache"), TargetStorage.class.getDeclaredField("checked") }) {
			f.setAccessible(true);
			f.getType().getMethod("clear").invoke(f.get(null));
		}
		LocalDocumentsProvider.install(app, storage);
		Settings.System.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		Settings.System.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
		// Storage permission is granted up front, so the synchronization does not stop to ask for
		// it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.getSharedPreferences("ims.mobile", 0).edit().putBoolean("authenticated_preference", true).putBoolean("remember_preference", true)
				.putString("username_preference", "demo").putString("password_preference", "demo")
				.putString("server_preference", "127.0.0.1:" + server.port()).putBoolean("secure_preference", false).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Installs a project app as the package installer does: its package, its activity answering MAIN with DEFAULT. */
	private static void install(File apk, int versionCode) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// GET_ACTIVITIES fills pi.activities, and the first entry is taken as the project app's
		// main activity.
		PackageInfo pi = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk.getPath();
		pi.versionCode = versionCode;
		// The versionName is derived from the code: 10 gives "1.0" and 5 gives "0.5".
		pi.versionName = String.valueOf(versionCode / 10.0);
		ActivityInfo main = pi.activities[0];
		// The activity is taken out of the package info and registered on its own with
		// addOrUpdateActivity, then given the MAIN/DEFAULT filter.
		pi.activities = null;
		shadowOf(pm).installPackage(pi);
		shadowOf(pm).addOrUpdateActivity(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(new ComponentName(pi.packageName, main.name), filter);
	}

	/** Opens "Send" in the main menu and starts the synchronization. */
	private void start() {
		mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		MainMenuTest.tap(mgmt, 1);
		view = (SynchroView) mgmt.getContentView();
		view.findViewById(R.id.synchro_start_button).performClick();
	}

	/** The intent the synchronization waits on, with the request code it was sent with. */
	private ShadowActivity.IntentForResult sent(String action) throws InterruptedException {
		ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		// A one-element array holds the intent because the lambda cannot assign a local variable.
		// The await ends once an intent has been started for a result.
		await(() -> (next[0] = shadowOf(mgmt).getNextStartedActivityForResult()) != null);
		assertEquals(action, next[0].intent.getAction());
		return next[0];
	}

	/** The package installer: it reads the APK through the FileProvider URI and installs it. */
	private void installer() throws Exception {
		ShadowActivity.IntentForResult install = sent(Intent.ACTION_INSTALL_PACKAGE);
		// The APK is offered through the app's FileProvider authority; reading it back through the
		// content resolver checks the URI really serves the file.
		assertEquals("ims.mobile.fileprovider", install.intent.getData().getAuthority());
		File apk = tmp.newFile();
		try (InputStream in = app.getContentResolver().openInputStream(install.intent.getData())) {
			Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The project is installed at version code 10, then RESULT_OK lets the synchronization go
		// on.
		install(apk, 10);
		shadowOf(mgmt).receiveResult(install.intent, Activity.RESULT_OK, null);
	}

	/** Waits for the end (the status line leaves "in progress"); it counts the errors. */
	private void finished(int end, int errors) throws InterruptedException {
		await(() -> view.status != 0);
		// The status line is the end message, a newline, then the error count.
		assertEquals(app.getString(end) + "\n" + app.getString(R.string.synchro_errorsCount, errors),
				((TextView) view.findViewById(R.id.synchro_result)).getText().toString());
	}

	private int quotas() {
		// The demo project folder must exist, because File.list gives null for a missing folder.
		return new File(storage, "cadas/demo").list((dir, name) -> name.matches("quota_.*\\.xmls")).length;
	}

	private int rows() {
		// A query with no selection returns every target row of the demo project; the cursor is
		// closed after counting.
		Cursor c = app.getContentResolver().query(targets, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void projectOnServerIsInstalledWithItsQuotasAndTargets() throws Exception {
		start();
		installer();
		finished(R.string.synchro_synchroEnd, 0);
		ListView list = view.findViewById(R.id.synchro_list);
		// The list is measured before the details button is pressed, so growing past that count
		// shows the button adds detail rows.
		int headers = list.getCount();
		view.findViewById(R.id.synchro_details).performClick();
		assertTrue(list.getCount() > headers);
		String user = new String(Files.readAllBytes(new File(storage, "cadas/projects.xml").toPath()));
		// projects.xml holds the user's details but no project entry.
		assertTrue(user.contains("<realname>Demo Interviewer</realname>") && !user.contains("<project "));
		// The synchronization leaves send_interrupted set to true and records "demo" as
		// synchroUser for the project.
		assertEquals(true, app.getSharedPreferences("ims.mobile_demo", 0).getAll().get("send_interrupted"));
		assertEquals("demo", app.getSharedPreferences("ims.mobile_demo", 0).getString("synchroUser", null));
		// The server's quota file becomes one quota_*.xmls in the project folder, and its targets
		// become two rows, one of them address A2.
		assertEquals(1, quotas());
		Cursor c = app.getContentResolver().query(targets, null, "addressid = ?", new String[] { "A2" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Eva Smith", c.getString(c.getColumnIndex("f0")));
		assertEquals(2, rows());
	}

	@Test
	public void installedProjectSendsItsInterviewsIsUpdatedAndOneGoneIsRemoved() throws Exception {
		// Version code 5 ("0.5") is installed here. The synchronization still asks the installer
		// for the project, while the tests that install version 10 get no install request.
		install(new File("target/demo.ap_"), 5);
		ComponentName gone = new ComponentName("ims.mobile.qpr_gone", "ims.mobile.qpr_gone.Activity_gone");
		shadowOf(pm).addActivityIfNotPresent(gone);
		// The double-brace subclass adds the DEFAULT category inside the initializer. Along with
		// the shared preferences below, this makes a second project app whose synchroUser is
		// "demo".
		shadowOf(pm).addIntentFilterForActivity(gone, new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_DEFAULT); }});
		app.getSharedPreferences("ims.mobile_gone", 0).edit().putString("synchroUser", "demo").commit();
		// the project app, started from here, saves its interviews through the Files provider
		FileContent files = new FileContent(Robolectric.buildActivity(Activity.class).get(), "demo");
		assertEquals("content://ims.mobile.provider.Files/files/demo", files.getRootInfo());
		// Both providers require the ACCESS_DATA permission for reading.
		for (String provider : new String[] { "ims.mobile.provider.Files", "ims.mobile.provider.Target" })
			assertEquals(ims.mobile.Manifest.permission.ACCESS_DATA, pm.resolveContentProvider(provider, 0).readPermission);
		// "1.dat" goes to the data folder as a finished interview, and "2.dat" goes under data/int
		// as an interrupted one.
		try (OutputStream done = files.getFileOutputStream("data", "1.dat"); OutputStream interrupted = files.getFileOutputStream("data/int", "2.dat")) {
			done.write("done".getBytes());
			interrupted.write("interrupted".getBytes());
		}
		start();
		installer();
		// After the install, the synchronization asks for the gone project to be deleted. The
		// package is removed before RESULT_OK is reported, as the system would do.
		ShadowActivity.IntentForResult remove = sent(Intent.ACTION_DELETE);
		assertEquals("package:ims.mobile.qpr_gone", remove.intent.getDataString());
		shadowOf(pm).removePackage("ims.mobile.qpr_gone");
		shadowOf(mgmt).receiveResult(remove.intent, Activity.RESULT_OK, null);
		finished(R.string.synchro_synchroEnd, 0);
		// The finished interview is uploaded with its contents and then moved to data/trash
		// locally. The interrupted one is uploaded too but stays where it was.
		assertEquals("done", new String(Files.readAllBytes(new File(data, "uploads/demo/demo/1.dat").toPath())));
		assertTrue(new File(data, "uploads/demo/demo/2.dat").isFile());
		assertTrue(new File(storage, "cadas/demo/data/trash/1.dat").isFile());
		assertFalse(new File(storage, "cadas/demo/data/1.dat").exists());
		assertTrue(new File(storage, "cadas/demo/data/int/2.dat").isFile());
		// The removed project's preferences are emptied.
		assertTrue(app.getSharedPreferences("ims.mobile_gone", 0).getAll().isEmpty());
	}

	@Test
	public void refusedUploadKeepsTheInterview() throws Exception {
		install(new File("target/demo.ap_"), 10);
		// the server cannot store what is sent to it
		Files.write(new File(data, "uploads").toPath(), new byte[0]);
		new File(storage, "cadas/demo/data").mkdirs();
		Files.write(new File(storage, "cadas/demo/data/1.dat").toPath(), "done".getBytes());
		start();
		// the file and the error; the project, still on the server, is not sent again as one to remove
		finished(R.string.synchro_synchroEnd, 2);
		assertTrue(new File(storage, "cadas/demo/data/1.dat").isFile());
		assertFalse(new File(storage, "cadas/demo/data/trash").exists());
	}

	@Test
	public void projectWithoutQuotasOrTargetsKeepsNone() throws Exception {
		install(new File("target/demo.ap_"), 10);
		new File(data, "projects/demo/quota.xml").delete();
		new File(data, "projects/demo/targets.txt").delete();
		ContentResolver cr = app.getContentResolver();
		// Inserting at the exists_create path comes before the old row is inserted.
		cr.insert(Uri.withAppendedPath(targets, "exists_create"), new ContentValues());
		ContentValues old = new ContentValues();
		old.put("addressid", "X1");
		old.put("target", 1);
		old.put("completed", 0);
		// The old row fills every column, f0 through f49, so the insert is accepted. The
		// synchronization must then delete it, because the server has no targets file.
		for (int i = 0; i < 50; i++) old.put("f" + i, "");
		cr.insert(targets, old);
		start();
		finished(R.string.synchro_synchroEnd, 0);
		assertEquals(0, rows());
		assertEquals(0, quotas());
	}

	@Test
	public void backCancelsThenLeaves() throws Exception {
		start();
		// Back is pressed while the synchronization waits for the installer. The run ends as
		// interrupted with 0 errors, and a second Back leaves the view for the main menu.
		sent(Intent.ACTION_INSTALL_PACKAGE);
		mgmt.onBackPressed();
		finished(R.string.synchro_interrupted, 0);
		mgmt.onBackPressed();
		assertTrue(mgmt.getContentView() instanceof MainMenu);
	}
}
