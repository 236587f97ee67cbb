/*
 * Checks the notification MgmtActivity posts for interviews that are waiting to be sent. It also
 * checks that tapping the notification reopens MgmtActivity on the synchronization view, and that
 * the notification is removed once no interviews are left. State is set up through
 * MainMenuTest.loggedInWithProject and read from Robolectric's shadow NotificationManager.
 */
package ims.mobile.mgmt.main;

import static ims.mobile.mgmt.main.AuthenticationTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ims.mobile.R;
import ims.mobile.mgmt.menu.MainMenuTest;
import ims.mobile.mgmt.synchro.SynchroView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Test
	public void countOfWaitingInterviewsIsPostedAndOpensSynchro() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Two interview files, "1.dat" and "2.dats", are created in the demo project's data
		// folder, so the expected count is 2.
		MainMenuTest.loggedInWithProject(app, storage.getRoot(), "1.dat", "2.dats");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Robolectric.buildActivity(MgmtActivity.class).setup();
		// The notification is posted from off the main thread, so the test waits until exactly one
		// is present.
		await(() -> notifications.size() == 1);
		Notification n = notifications.getNotification(0);
		assertEquals(app.getString(R.string.notify_text, 2), shadowOf(n).getContentText().toString());

		// Sending the content intent is what a tap does; the activity it launches is recorded on
		// the application shadow.
		n.contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MgmtActivity.class.getName(), tap.getComponent().getClassName());
		// Built with the intent from the tap, the activity opens straight on SynchroView instead
		// of the main menu.
		MgmtActivity synchro = Robolectric.buildActivity(MgmtActivity.class, tap).setup().get();
		assertTrue(synchro.getContentView() instanceof SynchroView);

		// With both interview files deleted, a fresh start finds nothing to send and must cancel
		// the earlier notification.
		new File(storage.getRoot(), "cadas/demo/data/1.dat").delete();
		new File(storage.getRoot(), "cadas/demo/data/2.dats").delete();
		Robolectric.buildActivity(MgmtActivity.class).setup();
		await(() -> notifications.size() == 0);
		assertEquals(0, notifications.size());
	}
}
