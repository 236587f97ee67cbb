package ims.mobile.common.barcode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import ims.mobile.common.DebugMessage;

/**
 * Shows the back camera and decodes its preview frames (NV21) with ZXing, one frame at a time,
 * until a barcode is read. It then returns RESULT_OK with the text in the extra BARCODE_RESULT.
 */
public class BarcodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	private final static String BARCODE_RESULT = "BARCODE_RESULT";

	private final MultiFormatReader reader = new MultiFormatReader();
	/** The preview surface, from its first change until it is destroyed. */
	private SurfaceHolder surface;
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Landscape keeps the frames upright, so a 1D code held level is read along its bars.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			// The first back camera; without one getCameraInfo throws past the last camera.
			Camera.CameraInfo info = new Camera.CameraInfo();
			int id = -1;
			do
				Camera.getCameraInfo(++id, info);
			while (info.facing != Camera.CameraInfo.CAMERA_FACING_BACK);
			camera = Camera.open(id);
			camera.setDisplayOrientation((info.orientation - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360);
			if (surface != null)
				startPreview();
		}
		catch (Exception e)
		{
			DebugMessage.println(e);
			finish();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (camera != null)
		{
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	private void startPreview()
	{
		try
		{
			camera.setPreviewDisplay(surface);
			camera.setOneShotPreviewCallback(this);
			camera.startPreview();
		}
		catch (Exception e)
		{
			DebugMessage.println(e);
		}
	}

	public void onPreviewFrame(byte[] data, Camera camera)
	{
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The Y plane at the start of the NV21 frame is the grey image the reader needs.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try
		{
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			setResult(RESULT_OK, new Intent().putExtra(BARCODE_RESULT, text));
			finish();
		}
		catch (ReaderException e)
		{
			// No code in this frame: try the next one.
			camera.setOneShotPreviewCallback(this);
		}
		finally
		{
			reader.reset();
		}
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		surface = holder;
		if (camera != null)
			startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		surface = null;
	}
}
