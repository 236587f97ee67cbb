package ims.mobile.qpr_demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ims.mobile.lib.R;
import ims.mobile.target.TargetView;

/** Starts the demo project as the launcher would and prints its first screen. */
@RunWith(RobolectricTestRunner.class)
public class DemoAppStart {

	@Test
	public void standaloneStartShowsTargetList() throws Exception {
		PrintStream out = System.out;
		DemoHost.prepare();
		Activity_demo a = DemoHost.start(DemoHost.launcher());
		String shown = DemoHost.text(a.getWindow().getDecorView());
		out.println("Demo survey, first screen:\n" + shown);
		assertTrue(a.getContentView() instanceof TargetView);
		assertTrue(shown, shown.contains("Version 1"));
		// the quotas are read from the project's own storage, not through the management app
		assertFalse(ShadowToast.showedToast(a.getString(R.string.main_quotaError)));
	}
}
