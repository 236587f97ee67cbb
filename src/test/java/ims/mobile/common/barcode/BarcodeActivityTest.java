/*
 * Drives BarcodeActivity with Robolectric. A back camera is registered and the preview surface is
 * reported. A generated QR code, fed in as one preview frame, must then come back as the
 * activity's OK result, with its text under BARCODE_RESULT.
 */
package ims.mobile.common.barcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarcodeActivityTest
{
	@Test
	public void previewFrameWithQrCodeReturnsItsText() throws Exception
	{
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers camera 0 as back-facing with the shadow camera before the activity is built.
		ShadowCamera.addCameraInfo(0, back);
		BarcodeActivity activity = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
		// The host reports the preview surface; the activity then starts the preview.
		SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		// Reads the activity's private camera field to learn its preview size and to invoke its
		// preview callback.
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();

		// An NV21 frame: the luminance of the code (black 0, white 255), then neutral chroma.
		int w = size.width;
		BitMatrix code = new QRCodeWriter().encode("IMS-4711", BarcodeFormat.QR_CODE, w, size.height);
		// NV21 holds width*height luminance bytes followed by half as many chroma bytes. A 640 x
		// 480 frame, for example, takes 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[w * size.height * 3 / 2];
		// 128 is neutral chroma; the loop below overwrites the luminance plane.
		Arrays.fill(frame, (byte) 128);
		for (int i = 0; i < w * size.height; i++)
			frame[i] = code.get(i % w, i / w) ? 0 : (byte) 255;
		shadowOf(camera).invokePreviewCallback(frame);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("IMS-4711", shadowOf(activity).getResultIntent().getStringExtra("BARCODE_RESULT"));
	}
}
