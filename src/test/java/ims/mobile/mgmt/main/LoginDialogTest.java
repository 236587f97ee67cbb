/*
 * Tests MgmtActivity's login dialog with Robolectric when the settings already mark the user as
 * authenticated. press fills the dialog's fields, ticks remember and clicks a button. One test
 * tries a wrong and then the right stored password. The other changes the user through the server
 * and checks the stored credentials. Storage and server come from AuthenticationTest.host.
 */
package ims.mobile.mgmt.main;

import static ims.mobile.mgmt.main.AuthenticationTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ims.mobile.R;
import ims.mobile.mgmt.menu.MainMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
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

import stub.server.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	private SurveyServer server;
	private Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = AuthenticationTest.host(app, storage.getRoot());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Collects every view of the given type, depth first, in tree order.
	 */
	private static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	/** Fills the open login dialog's password (and user, when given), ticks "remember" and presses the button. */
	private static AlertDialog press(int button, String user, String password) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
		// The first EditText is taken as the user field and the second as the password. With a
		// null user, the user field keeps what it shows.
		if (user != null) fields.get(0).setText(user);
		fields.get(1).setText(password);
		// The first CheckBox is ticked as the remember option.
		views(dialog.getWindow().getDecorView(), CheckBox.class, new ArrayList<CheckBox>()).get(0).setChecked(true);
		dialog.getButton(button).performClick();
		// Runs the click's posted work so the next dialog or content view is in place when the
		// test reads it.
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void knownUserIsCheckedAgainstStoredPassword() {
		// With authenticated_preference set, setup ends with the login dialog open, ready for
		// press.
		AuthenticationTest.settings(app, server, "demo", "demo").putBoolean("authenticated_preference", true).commit();
		MgmtActivity mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		press(AlertDialog.BUTTON_POSITIVE, null, "wrong");
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		// alertTitle is the appcompat title view of the error dialog, which must show the
		// incorrect-login text.
		assertEquals(app.getString(R.string.login_incorrectLogin), ((TextView) error.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		// After the negative button, the latest dialog is again a login dialog for the retry.
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The main menu is checked without await, so the right stored password is accepted by
		// main-looper work alone.
		press(AlertDialog.BUTTON_POSITIVE, null, "demo");
		assertTrue(mgmt.getContentView() instanceof MainMenu);
		assertTrue(mgmt.isRemember());
	}

	@Test
	public void changeUserLogsInThroughServerAndStoresIt() throws Exception {
		AuthenticationTest.settings(app, server, "old", "old").putBoolean("authenticated_preference", true).commit();
		MgmtActivity mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		press(AlertDialog.BUTTON_POSITIVE, "demo", "demo");
		// This login goes through the server, so the menu is awaited.
		await(() -> mgmt.getContentView() instanceof MainMenu);
		assertEquals("demo", mgmt.getUsername());
		assertEquals("demo", mgmt.getPassword());
		// getPassword(true) returns the stored form, which must start with "enc:", while
		// getPassword() gives the plain "demo".
		assertTrue(mgmt.getPassword(true).startsWith("enc:"));
		assertTrue(mgmt.isRemember());
	}
}
