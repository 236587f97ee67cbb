package ims.mobile.qpr_demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.storage.LocalDocumentsProvider;

/** Starts Activity_demo in the sandbox the way Android would, with a user's storage pick in place. */
class DemoHost {

	static File storage;

	/** The user's grants and storage pick, as the app finds them once they are given. */
	static void prepare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		storage = Files.createTempDirectory("storage").toFile();
		LocalDocumentsProvider.install(app, storage);
	}

	static Activity_demo start(Intent intent) throws Exception {
		intent.setClass(RuntimeEnvironment.getApplication(), Activity_demo.class);
		Activity_demo a = Robolectric.buildActivity(Activity_demo.class, intent).setup().get();
		settle();
		return a;
	}

	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Lets worker threads post their results and runs what the main looper holds, until no progress dialog is up. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Dialog d = ShadowDialog.getLatestDialog();
			if (i > 2 && !(d instanceof ProgressDialog && d.isShowing())) return;
			Thread.sleep(100);
		}
	}

	/** The visible texts of a view tree, one a line (a table cell of no height is hidden). */
	static String text(View v) {
		if (v.getVisibility() != View.VISIBLE || v.getLayoutParams() instanceof TableRow.LayoutParams && v.getLayoutParams().height == 0) return "";
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The first view of the class, or showing the text (for a row of the target list: the row). */
	static View find(View v, Object what) {
		if (what instanceof Class ? ((Class<?>) what).isInstance(v) : v instanceof TableRow && v.isClickable() ? text(v).contains((String) what)
				: v instanceof TextView && ((TextView) v).getText().toString().equals(what)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), what);
				if (f != null) return f;
			}
		return null;
	}
}
