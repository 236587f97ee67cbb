/*
 * Checks with Robolectric that walking ChooseDirView's chooser dialog row by row down a real
 * temporary directory, then pressing its button, writes that directory's path into the view's
 * text.
 */
package ims.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChooseDirViewTest {

	/** The folder button opens the chooser at "/"; walking down the rows and Ok puts the directory in the field. */
	@Test
	public void chosenDirectoryFillsTheField() throws Exception {
		// toRealPath resolves links in the temporary path, so the names walked match the listed
		// directories and the final text compares equal.
		Path dir = Files.createTempDirectory("chosen").toRealPath();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ChooseDirView v = new ChooseDirView(a);
		a.setContentView(v);
		v.getChildAt(1).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) find(d.getWindow().getDecorView(), ListView.class);
		// Iterating a Path yields its name parts from the root down. Each step clicks the row
		// whose "key" entry equals the next part.
		for (Path name : dir) {
			int row = 0;
			while (!name.toString().equals(((Map<?, ?>) list.getItemAtPosition(row)).get("key"))) row++;
			list.performItemClick(null, row, row);
		}
		find(d.getWindow().getDecorView(), Button.class).performClick();
		// Runs the posted work on the main looper so the chosen directory reaches the field before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dir.toString(), v.getText());
	}

	/**
	 * Depth-first search returning the first view of the given class, or null if none is found.
	 */
	static View find(View v, Class<?> c) {
		if (c.isInstance(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), c);
			if (f != null) return f;
		}
		return null;
	}
}
