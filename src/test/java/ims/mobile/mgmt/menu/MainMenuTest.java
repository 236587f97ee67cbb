package ims.mobile.mgmt.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ims.mobile.R;
import ims.mobile.mgmt.main.InfoView;
import ims.mobile.mgmt.main.MgmtActivity;
import ims.mobile.mgmt.main.Preferences;
import ims.mobile.mgmt.synchro.SynchroView;

import java.io.File;
import java.io.IOException;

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
import org.robolectric.shadows.ShadowToast;

import stub.storage.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	private Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws IOException {
		loggedInWithProject(app, storage.getRoot(), "1.dat", "2.dats");
	}

	/** A remembered login, the demo project app installed and interview files in its data folder. */
	public static void loggedInWithProject(Context app, File root, String... interviews) throws IOException {
		LocalDocumentsProvider.install(app, root);
		File data = new File(root, "cadas/demo/data");
		data.mkdirs();
		for (String name : interviews) new File(data, name).createNewFile();
		app.getSharedPreferences("ims.mobile", 0).edit().putBoolean("authenticated_preference", true).putBoolean("remember_preference", true)
				.putString("username_preference", "demo").putString("password_preference", "demo").putString("server_preference", "127.0.0.1:1").commit();
		PackageInfo pi = new PackageInfo();
		pi.packageName = "ims.mobile.qpr_demo";
		pi.versionName = "1.0";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.nonLocalizedLabel = "Demo survey";
		shadowOf(app.getPackageManager()).installPackage(pi);
		ComponentName activity = new ComponentName(pi.packageName, "ims.mobile.qpr_demo.Activity_demo");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, main);
	}

	private static View tap(MgmtActivity mgmt, int row) {
		View view = ((ViewGroup) mgmt.getContentView().findViewById(R.id.Lista)).getChildAt(row);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		return view;
	}

	private static String title(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
	}

	@Test
	public void rowsShowCountsAndDoWhatTheyName() {
		MgmtActivity mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		View start = tap(mgmt, 0);
		assertEquals(app.getString(R.string.menu_start_txt, 1), ((TextView) start.findViewById(R.id.txt)).getText().toString());
		assertEquals(app.getString(R.string.start_title), title((AlertDialog) ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();

		View send = tap(mgmt, 1);
		assertEquals(app.getString(R.string.synchro_interviews2Send, 2), ((TextView) send.findViewById(R.id.txt)).getText().toString());
		assertTrue(mgmt.getContentView() instanceof SynchroView);
		mgmt.onBackPressed();

		tap(mgmt, 2);
		assertEquals(Preferences.class.getName(), shadowOf(mgmt).getNextStartedActivityForResult().intent.getComponent().getClassName());

		tap(mgmt, 3);
		assertTrue(mgmt.getContentView() instanceof InfoView);
		mgmt.onBackPressed();

		tap(mgmt, 4);
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.main_questExit), ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(mgmt.isFinishing());
	}

	@Test
	public void backTwiceLeaves() {
		MgmtActivity mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		mgmt.onBackPressed();
		assertEquals(app.getString(R.string.menu_exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(mgmt.isFinishing());
		mgmt.onBackPressed();
		assertTrue(mgmt.isFinishing());
	}
}
