package ims.mobile.common.video_record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ims.mobile.common.DebugMessage;

import java.io.File;

/**
 * Camera preview of {@link VideoRecordActivity}: shows the camera turned by the activity's
 * getCameraOrientation, keeps the aspect of the camera frames (turned when the activity is not
 * landscape), and draws an optional mask picture over the preview.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private Camera camera;
	/** The camera whose preview runs on the surface; a surface resize does not restart it. */
	private Camera previewing;
	/** Set from the surface's first change until it is destroyed. */
	private boolean surfaceReady = false;
	private Camera.Size previewSize;
	private Bitmap mask;
	private boolean needValidate = false;

	public CameraPreview(Context context, Camera camera)
	{
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
		// Lets onDraw paint the mask in the window, above the preview surface.
		setWillNotDraw(false);
	}

	public void setMaskPicture(File file)
	{
		mask = file == null ? null : BitmapFactory.decodeFile(file.getPath());
		invalidate();
	}

	/**
	 * Takes a newly opened camera; with restart, its preview starts now on the existing surface.
	 */
	public void refreshCamera(Camera camera, boolean restart)
	{
		this.camera = camera;
		if (restart)
			startPreview();
	}

	/**
	 * The screen configuration changed: the orientation is set again at the next layout.
	 */
	public void setNeedValidate()
	{
		needValidate = true;
		requestLayout();
	}

	private VideoRecordActivity getActivity()
	{
		return (VideoRecordActivity) getContext();
	}

	private void startPreview()
	{
		if (camera == null || camera == previewing || !surfaceReady)
			return;
		try
		{
			camera.stopPreview();
			camera.setDisplayOrientation(getActivity().getCameraOrientation(true));
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
			previewing = camera;
			previewSize = camera.getParameters().getPreviewSize();
			requestLayout();
		}
		catch (Exception e)
		{
			DebugMessage.println(e);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (previewSize == null)
			return;
		// Camera frames are wider than high; shown upright on a portrait screen they are turned.
		float ratio = getActivity().isLandscape() ? (float) previewSize.width / previewSize.height
				: (float) previewSize.height / previewSize.width;
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		if (w > h * ratio)
			w = Math.round(h * ratio);
		else
			h = Math.round(w / ratio);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (needValidate && camera != null)
		{
			// Turning the display is allowed while the preview runs, so a recording goes on.
			needValidate = false;
			camera.setDisplayOrientation(getActivity().getCameraOrientation(true));
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mask != null)
			canvas.drawBitmap(mask, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		surfaceReady = true;
		startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		surfaceReady = false;
		previewing = null;
	}
}
