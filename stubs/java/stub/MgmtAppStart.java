/*
 * Stand-in for the device's launcher: starts the management app (its launcher activity,
 * MgmtActivity) under Robolectric with the storage stand-in over target/mgmt-storage, follows it to
 * the screen it opens (settings, login dialog or main menu) and prints that screen's texts,
 * dialogs included. Run:
 *   mvn -B -q test-compile surefire:test@default-test -Dtest=MgmtAppStart
 * Optional -Duser=demo -Dpassword=demo -Dserver=127.0.0.1:<port> [-Dremember=true] start it with
 * the login data settings leave (then the login dialog, or the menu with remember).
 */
package stub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import ims.mobile.mgmt.main.MgmtActivity;

import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stub.storage.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class MgmtAppStart {
	/** The app sends System.out to its log: the screen goes to the console saved here. */
	private static final PrintStream OUT = System.out;

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		LocalDocumentsProvider.install(app, new File("target/mgmt-storage"));
		if (System.getProperty("user") != null) {
			app.getSharedPreferences("ims.mobile", Context.MODE_PRIVATE).edit().putBoolean("authenticated_preference", true)
					.putString("username_preference", System.getProperty("user"))
					.putString("password_preference", System.getProperty("password"))
					.putString("server_preference", System.getProperty("server")).putBoolean("secure_preference", false)
					.putBoolean("remember_preference", Boolean.getBoolean("remember")).commit();
		}
		Activity shown = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		ShadowActivity.IntentForResult next = Shadows.shadowOf(shown).getNextStartedActivityForResult();
		if (next != null) {
			OUT.println("MgmtActivity started " + next.intent.getComponent().getShortClassName() + " (request " + next.requestCode + ")");
			shown = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent).setup().get();
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		OUT.println("== " + shown.getClass().getName());
		print(shown.getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				OUT.println("== dialog");
				print(dialog.getWindow().getDecorView());
			}
		}
	}

	/** Prints the text of each shown TextView under view, one a line, and [x] or [ ] for a check box. */
	public static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof CompoundButton) {
			OUT.println((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) view).getText());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			OUT.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
