package ims.mobile.qpr_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ims.mobile.common.VideoViewButton;
import ims.mobile.common.barcode.BarcodeActivity;
import ims.mobile.common.video_record.CameraPreview;
import ims.mobile.common.video_record.VideoRecordActivity;
import ims.mobile.ctrls.BarcodeQuest;
import ims.mobile.ctrls.GPSQuest;
import ims.mobile.ctrls.HotmapQuest;
import ims.mobile.ctrls.MovieRatingQuest;
import ims.mobile.ctrls.PhotoQuest;
import ims.mobile.ctrls.SignatureQuest;
import ims.mobile.ctrls.VideoCtrl;
import ims.mobile.ctrls.VideoCtrlFull;
import ims.mobile.lib.R;
import ims.mobile.store.MDSetAnswer;

/** The question controls that use the device, each on its demo screen (dv1-dv7), opened in preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceCtrlsTest {

	/**
	 * Set by open for each test.
	 */
	private Activity_demo a;
	/**
	 * Set by record, or directly in the last test.
	 */
	private VideoRecordActivity rec;

	/** The device (a camera facing each way, a camera app) and the demo at the screen of control n. */
	private <T> T open(int n, Class<T> ctrl) throws Exception {
		DemoHost.prepare();
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camApp = new ResolveInfo();
		camApp.activityInfo = new ActivityInfo();
		camApp.activityInfo.packageName = "camera.app";
		camApp.activityInfo.name = "camera.app.Capture";
		pm.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camApp);
		// i is both the camera id and its facing value: 0 is CAMERA_FACING_BACK and 1 is
		// CAMERA_FACING_FRONT.
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i;
			ShadowCamera.addCameraInfo(i, info);
			ShadowCamcorderProfile.addProfile(i, CamcorderProfile.QUALITY_HIGH,
					ShadowCamcorderProfile.createProfile(0, 1, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
		}
		// The preview extra opens screen dv<n> directly. setup takes the activity through create,
		// start and resume.
		a = Robolectric.buildActivity(Activity_demo.class, new Intent().putExtra("extras_preview", "clear_sdv" + n)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The control is found by class inside the interview view and cast to it.
		return ctrl.cast(DemoHost.find(a.findViewById(R.id.interview), ctrl));
	}

	private String answer(int n) {
		// The question id ends in "dv0" plus the single digit n (1 to 7). The first answer's
		// response is returned.
		return a.getStorage().get("de00000000000000000000000000dv0" + n)[0].response;
	}

	private File answerFile(int n, String prefix) {
		String name = answer(n).substring("file://".length());
		assertTrue(name, name.startsWith(prefix));
		return new File(a.getLocalFilesDir(), name);
	}

	@Test
	public void gpsFixIsStoredWithItsDate() throws Exception {
		GPSQuest q = open(1, GPSQuest.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.25);
		fix.setLongitude(21.0);
		fix.setTime(1700000000000L);
		ShadowLocationManager lm = shadowOf(a.getSystemService(LocationManager.class));
		lm.simulateLocation(fix);
		GnssStatus.Builder sats = new GnssStatus.Builder();
		for (int i = 1; i <= 5; i++)
			sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
		lm.simulateGnssStatus(sats.build());
		shadowOf(Looper.getMainLooper()).idle();
		// five satellites in the fix end the search by themselves
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The answer is "latitude,longitude;" followed by the fix time formatted by the control's
		// own method.
		assertEquals("52.25,21.0;" + q.timestampToStringZone(1700000000000L), answer(1));
	}

	@Test
	public void photoFromCameraAppIsKeptInProjectFiles() throws Exception {
		open(2, PhotoQuest.class).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.intent.getAction());
		// Request codes tell the controls' activities apart: 200 photo, 202 full-screen video, 203
		// barcode, 204 recording.
		assertEquals(200, sent.requestCode);
		Uri out = sent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("ims.mobile.qpr_demo.fileprovider", out.getAuthority());
		// Writes a 4×4 JPEG to the output URI the control gave the camera app, which is what a
		// camera app would do.
		OutputStream os = a.getContentResolver().openOutputStream(out);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		// The result carries no data; the control uses the file it named in EXTRA_OUTPUT.
		shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, null);
		assertTrue(answerFile(2, "IMG_dv2_").length() > 0);
	}

	@Test
	public void drawnSignatureIsSavedAsPicture() throws Exception {
		DemoHost.find(open(3, SignatureQuest.class), ImageView.class).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The drawing pad is the first child of the first child of the dialog's custom frame.
		View pad = ((ViewGroup) ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0);
		// DOWN at 10,10 then MOVE to 90,60 draws one stroke.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 90, 60, 0));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the stroke from 10,10 to 90,60 is in the picture
		Bitmap b = BitmapFactory.decodeFile(answerFile(3, "SIGNATURE_dv3_").getPath());
		// On the stroke, y = 10 + (x − 10) × 50/80, so at x = 50, y = 35 is on the line and dark.
		// At x = 80 the line is at y ≈ 54, so 80,20 is background and light.
		assertTrue(Color.red(b.getPixel(50, 35)) < 128 && Color.red(b.getPixel(80, 20)) > 128);
	}

	@Test
	public void barcodeScanIsStored() throws Exception {
		open(4, BarcodeQuest.class).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(BarcodeActivity.class.getName(), sent.intent.getComponent().getClassName());
		assertEquals(203, sent.requestCode);
		// The BARCODE_RESULT extra is stored unchanged as the answer.
		shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("BARCODE_RESULT", "5901234123457"));
		assertEquals("5901234123457", answer(4));
	}

	/** A tap at x,y of the 200 px wide picture (hot map) or of the view, as the screen shows it. */
	private static void tap(View v, int x, int y) {
		// Hot map coordinates are scaled by width/200: on a 400 px wide map, p is 2 and a tap at
		// 50,50 lands at 100,100. Other views get no scaling.
		float p = v instanceof RelativeLayout ? v.getWidth() / 200f : 1;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * p, y * p, 0));
	}

	private String hotmapAnswers() {
		String s = "";
		for (MDSetAnswer m : a.getStorage().get("de00000000000000000000000000dv05"))
			s += " " + m.code + ":" + m.response.replaceAll(";.*", "");
		return s;
	}

	@Test
	public void hotmapTapsAreStoredPerRegion() throws Exception {
		View map = DemoHost.find(open(5, HotmapQuest.class), RelativeLayout.class);
		tap(map, 50, 50);
		tap(map, 180, 20);
		// the answer of each region, and of each tap its place on the picture under a code of its own
		assertEquals(" 1:Square 2:Triangle 3:1#50x50 4:2#180x20", hotmapAnswers());
	}

	@Test
	public void hotmapTapCountsOnlyInsideThePolygon() throws Exception {
		View map = DemoHost.find(open(5, HotmapQuest.class), RelativeLayout.class);
		// just below the triangle's slanted side, then just above it
		tap(map, 150, 60);
		assertEquals("", hotmapAnswers());
		tap(map, 150, 40);
		assertEquals(" 2:Triangle 3:2#150x40", hotmapAnswers());
	}

	@Test
	public void hotmapTapAfterClearIsStored() throws Exception {
		HotmapQuest q = open(5, HotmapQuest.class);
		View map = DemoHost.find(q, RelativeLayout.class);
		tap(map, 50, 50);
		// After clear, the same tap is stored once more under code 3. Nothing from before the
		// clear remains.
		q.clear();
		tap(map, 50, 50);
		assertEquals(" 1:Square 3:1#50x50", hotmapAnswers());
	}

	@Test
	public void videoGoesFullScreenAndBack() throws Exception {
		VideoCtrl v = open(6, VideoCtrl.class);
		VideoView inline = (VideoView) DemoHost.find(v, VideoViewButton.class);
		// The inline player starts on video.mp4 as soon as the screen opens.
		assertTrue(shadowOf(inline).getVideoPath().endsWith("/video.mp4") && inline.isPlaying());
		// A tap on the control asks for full screen with request 202.
		tap(v, 50, 50);
		ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(202, sent.requestCode);
		// The full-screen activity, built from the same intent, plays the same path.
		VideoCtrlFull full = Robolectric.buildActivity(VideoCtrlFull.class, sent.intent).setup().get();
		VideoView big = (VideoView) full.findViewById(R.id.video_view);
		assertEquals(shadowOf(inline).getVideoPath(), shadowOf(big).getVideoPath());
		big.seekTo(1500);
		full.onBackPressed();
		// Handing back the result restores the inline player at the full-screen position (1500 ms)
		// and keeps it playing.
		shadowOf(a).receiveResult(sent.intent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
		assertEquals(1500, inline.getCurrentPosition());
		assertTrue(inline.isPlaying());
		// the control bar's own full-screen button (the bar shows once a player is attached, which the shadow never does)
		View bar = ReflectionHelpers.getField(inline, "mMediaController");
		bar.findViewById(R.id.full_screen).performClick();
		assertEquals(202, shadowOf(a).getNextStartedActivityForResult().requestCode);
	}

	/** The recording of MovieRatingQuest (request 204): the camera's preview shows, then the video plays and the recorder runs. */
	private MediaRecorder record(ShadowActivity.IntentForResult sent) {
		assertEquals(204, sent.requestCode);
		rec = Robolectric.buildActivity(VideoRecordActivity.class, sent.intent).setup().get();
		CameraPreview preview = (CameraPreview) ((ViewGroup) rec.findViewById(R.id.cameraPreview)).getChildAt(0);
		// A surface change on the preview starts the camera's preview.
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 160, 120);
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(rec, "mCamera")).isPreviewing());
		// Preparing the playback video starts the recorder, which is read by reflection and
		// returned.
		shadowOf((VideoView) rec.findViewById(R.id.videoPlayback)).getOnPreparedListener().onPrepared(new MediaPlayer());
		return ReflectionHelpers.getField(rec, "mediaRecorder");
	}

	@Test
	public void movieRatingRecordingIsTheAnswer() throws Exception {
		open(7, MovieRatingQuest.class).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
		MediaRecorder mr = record(sent);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mr).getState());
		// Three bytes in the recorder's output file become the answer file's length.
		Files.write(Paths.get(shadowOf(mr).getOutputPath()), new byte[] { 1, 2, 3 });
		// the video ends: the recording is kept
		shadowOf((VideoView) rec.findViewById(R.id.videoPlayback)).getOnCompletionListener().onCompletion(null);
		assertTrue(rec.isFinishing());
		// The result passes back to the demo, which stores a file named RATING_….
		shadowOf(a).receiveResult(sent.intent, shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
		assertEquals(3, answerFile(7, "RATING_").length());
	}

	@Test
	public void recordingEndsAtItsSizeLimit() throws Exception {
		open(7, MovieRatingQuest.class).performClick();
		MediaRecorder mr = record(shadowOf(a).getNextStartedActivityForResult());
		// the demo's limit of 10 MB
		assertEquals(10 << 20, shadowOf(mr).getMaxFileSize());
		// Reaching the size limit ends the activity with RESULT_OK.
		shadowOf(mr).getInfoListener().onInfo(mr, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
		assertTrue(rec.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
	}

	@Test
	public void backAfterPausingLeavesWithoutAnswer() throws Exception {
		open(7, MovieRatingQuest.class).performClick();
		record(shadowOf(a).getNextStartedActivityForResult());
		// RecordButton pauses the recording. Back then ends the activity with RESULT_CANCELED.
		rec.findViewById(R.id.RecordButton).performClick();
		rec.onBackPressed();
		assertTrue(rec.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rec).getResultCode());
	}

	@Test
	public void recordingWithoutItsVideoNamesTheFile() throws Exception {
		// VIDEO_FILE names a file that does not exist. The activity finishes during create and
		// shows a toast.
		Intent gone = new Intent().putExtra(VideoRecordActivity.VIDEO_FILE, new File("gone.mp4"));
		rec = Robolectric.buildActivity(VideoRecordActivity.class, gone).create().get();
		assertTrue(rec.isFinishing());
		assertEquals("File not found: gone.mp4", ShadowToast.getTextOfLatestToast());
	}
}
