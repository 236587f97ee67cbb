package ims.mobile.qpr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ims.mobile.common.DebugMessage;
import ims.mobile.db.TargetCadasDatabase;
import ims.mobile.encrypt.DesEncrypter;
import ims.mobile.files.FileContentProvider;
import ims.mobile.main.InterviewView;

/** Started by the management app: its settings come as extras, files and targets through its providers. */
@RunWith(RobolectricTestRunner.class)
public class DemoMgmtStartTest {

	@Test
	public void startFromManagementAppUsesItsProviders() throws Exception {
		DemoHost.prepare();
		Robolectric.buildContentProvider(FileContentProvider.class).create("ims.mobile.provider.Files");
		Robolectric.buildContentProvider(TargetCadasDatabase.class).create("ims.mobile.provider.Target");
		// the management app's synchronization leaves the project's targets in its provider
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri targets = Uri.parse("content://ims.mobile.provider.Target/target/demo");
		cr.insert(Uri.withAppendedPath(targets, "exists_create"), new ContentValues());
		ContentValues bob = new ContentValues();
		bob.put("addressid", "B1");
		bob.put("target", 1);
		bob.put("completed", 0);
		for (int i = 0; i < 50; i++) bob.put("f" + i, i == 0 ? "Bob" : "");
		cr.insert(targets, bob);

		// as mgmt.main.StartInterview makes it; the key holds the minute, so not in a minute's last seconds
		while (System.currentTimeMillis() % 60000 > 55000) Thread.sleep(500);
		Intent start = new Intent(Intent.ACTION_MAIN)
				.putExtra("extras_test", false)
				.putExtra("extras_debug", true)
				.putExtra("extras_auth", new DesEncrypter("extras").encrypt(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(System.currentTimeMillis())))
				.putExtra("username_preference", "demo")
				.putExtra("password_preference", "demo");
		Activity_demo a = DemoHost.start(start);
		assertTrue(a.isCadasCapiMode());
		assertFalse(a.isStandalone());
		assertEquals("demo", a.getUsername());
		// the log is appended through the Files provider: the first start creates it, a second adds to it
		File log = new File(DemoHost.storage, "cadas/log/debug.log");
		assertTrue(log.exists());
		DebugMessage.setLogFile(a);
		assertEquals(2, new String(Files.readAllBytes(log.toPath())).split("log started").length - 1);

		View row = DemoHost.find(a.getContentView(), "Bob");
		row.performClick();
		row.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DemoHost.settle();
		assertTrue(a.getContentView() instanceof InterviewView);

		// interrupted: the answers go to data/int through the Files provider, the address through the Target one
		shadowOf(a).clickMenuItem(Menu.FIRST);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DemoHost.settle();
		String[] saved = new File(DemoHost.storage, "cadas/demo/data/int").list();
		assertEquals(1, saved.length);
		Cursor c = cr.query(targets, null, "interrupted = ?", new String[] { saved[0] }, null);
		assertTrue(c.moveToFirst());
		assertEquals("B1", c.getString(c.getColumnIndex("cloneid")));
		c.close();
	}
}
