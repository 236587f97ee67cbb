/*
 * Records the device camera while a given video plays full screen, and returns the output file
 * path to the caller. onCreate reads the intent extras, opens a camera facing the requested way,
 * places a small camera preview in one corner and loads the video. Once the video is prepared,
 * recording and playback start together. The end of playback, or a recorder duration or size
 * limit, stops recording and finishes with RESULT_OK; Back finishes with RESULT_CANCELED. The
 * camera, the recorder and the isRecording flag are shared by every start, stop, switch and
 * lifecycle path.
 */
package ims.mobile.common.video_record;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.lib.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoRecordActivity extends Activity implements View.OnClickListener{

	/**
	 * Intent extra keys read by getIntentParameters; each one present overrides the matching
	 * default field below.
	 */
	public final static String OUTPUT_PATH = "OUTPUT_PATH";
	public final static String MAX_DURATION = "MAX_DURATION";
	public final static String MAX_FILESIZE = "MAX_FILESIZE";
	public final static String QUALITY = "QUALITY";
	public final static String MASK_PICTURE = "MASK_PICTURE";
	public final static String CHOOSE_CAMERA = "CHOOSE_CAMERA";

	/**
	 * VIDEO_FILE is the video to play and must exist; VIDEO_VOLUME is passed to
	 * MediaPlayer.setVolume for both channels.
	 */
	public final static String VIDEO_FILE = "VIDEO_FILE";
	public final static String VIDEO_VOLUME = "VIDEO_VOLUME";

	/**
	 * Key under which the returned intent carries outputFilePath, on both RESULT_OK and
	 * RESULT_CANCELED.
	 */
	public final static String VIDEO_RECORD_RESULT = "VIDEO_RECORD_RESULT";
	public final static String SNAPSHOT_PATH = "SNAPSHOT_PATH";

	//Location
	public final static String PREVIEW_LOCATION = "PREVIEW_LOCATION";
	/**
	 * PREVIEW_SIZE is a fraction applied to both the width and the height of the preview.
	 */
	public final static String PREVIEW_SIZE = "PREVIEW_SIZE";
	public final static String CHANGE_LOCATION = "CHANGE_LOCATION";
	/**
	 * The location button cycles by incrementing this value, so the four constants must stay 0 to
	 * 3 in this order.
	 */
	public final static int LOCATION_TOP_RIGHT = 0;
	public final static int LOCATION_BOTTOM_RIGHT =1;
	public final static int LOCATION_BOTTOM_LEFT = 2;
	public final static int LOCATION_TOP_LEFT = 3;

	//Camera
	public final static int CAMERA_MANUAL = 0;
	/**
	 * CAMERA_FRONT and CAMERA_MANUAL both start on the front camera; any value other than
	 * CAMERA_MANUAL also hides the switch button.
	 */
	public final static int CAMERA_FRONT = 1;
	public final static int CAMERA_BACK = 2;
	private int choosenCamera = CAMERA_MANUAL;

	private int previewLocation = LOCATION_TOP_RIGHT;
	private double previewSize = 0.2;
	private boolean canChangeLocation = true;

	private File videoFile;

	private String outputFilePath = Environment.getExternalStorageDirectory().getPath()+"/cadas/temp/temp_video.mp4";

	private Camera mCamera;
	private CameraPreview mPreview;
	private MediaRecorder mediaRecorder;
	private VideoView videoView;

	/**
	 * Milliseconds: 600*1000 is 10 minutes. maxFileSize is in bytes: 50*1024*1024 is 52,428,800.
	 */
	private int maxDuration = 600*1000;
	private long maxFileSize = 50*1024*1024;
	private int quality = CamcorderProfile.QUALITY_HIGH;
	/**
	 * -1 leaves the player's volume as it is.
	 */
	private int volume = -1;
	private Button recordButton;
	private ImageButton switchCamera;
	private ImageButton switchLocation;

	/**
	 * isRecording makes repeated start or stop calls no-ops. frontCamera decides which camera
	 * getCameraInstance opens.
	 */
	private boolean isRecording = false;
	private boolean frontCamera = true;
	private boolean landscape;
	private CamcorderProfile camcorderProfile;
	/**
	 * Index of the camera last opened, used for profile lookup and by getCameraInfo.
	 */
	private int cameraId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.video_rating);

		try{
			recordButton = (Button)findViewById(R.id.RecordButton);
			if(recordButton!=null)
				recordButton.setOnClickListener(this);
			switchCamera = (ImageButton)findViewById(R.id.SwitchCamera);
			if(switchCamera!=null)
				switchCamera.setOnClickListener(this);
			switchLocation = (ImageButton)findViewById(R.id.SwitchLocation);
			if(switchLocation!=null)
				switchLocation.setOnClickListener(this);
			// Runs before the camera is opened because chooseCamera sets frontCamera. It throws
			// when the video is missing, and the catch below then ends the activity.
			getIntentParameters();

			// Create an instance of Camera
			mCamera = getCameraInstance();
			// Runs after the camera opens so camcorderProfile is set and the preview height can
			// follow the video frame ratio.
			changeLayout();

			// Create our Preview view and set it as the content of our activity.
			mPreview = new CameraPreview(this, mCamera);
			// The mask is set here, as getIntentParameters runs before the preview exists.
			if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey(MASK_PICTURE))
				mPreview.setMaskPicture((File)getIntent().getExtras().getSerializable(MASK_PICTURE));
			ViewGroup preview = (ViewGroup) findViewById(R.id.cameraPreview);
			preview.addView(mPreview);

			// Comes last: its prepared callback starts recording, which needs mCamera and the
			// preview already in place.
			initVideo();
		}catch(Exception h){
			// Any setup failure, including a missing video file, shows its message and closes the
			// activity without a result.
			Toast.makeText(this, h.getMessage(),Toast.LENGTH_LONG).show();
			DebugMessage.println(h);
			finish();
		}
	}

	private void initVideo() {
		videoView =(VideoView) findViewById(R.id.videoPlayback);
		videoView.setVideoPath(videoFile.getPath());
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.quest_video_loadingVideo));
		// The dialog cannot be cancelled and is only dismissed in onPrepared, so nothing happens
		// until the video is ready.
		progressDialog.show();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressDialog.dismiss();
				DebugMessage.println("playing:"+mp.isPlaying());
				if(volume!=-1)
					mp.setVolume(volume, volume);
				// The recorder is started before playback begins.
				startRecording();
				videoView.start();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Reaching the end of the video counts as a finished recording: it is saved
				// (RESULT_OK) and the activity closes.
				stopRecording(true,true);
			}
		});
	}

	/**
	 * Get intent Parameters
	 */
	private void getIntentParameters() throws FileNotFoundException {
		// Without extras every default is kept, but videoFile has no default, so the check at the
		// end then always throws.
		if(getIntent().getExtras()!=null){
			if(getIntent().getExtras().containsKey(OUTPUT_PATH))
				outputFilePath = getIntent().getExtras().getString(OUTPUT_PATH);
			if(getIntent().getExtras().containsKey(MAX_DURATION))
				maxDuration = getIntent().getExtras().getInt(MAX_DURATION);
			if(getIntent().getExtras().containsKey(MAX_FILESIZE))
				maxFileSize = getIntent().getExtras().getLong(MAX_FILESIZE);
			if(getIntent().getExtras().containsKey(QUALITY))
				quality = getIntent().getExtras().getInt(QUALITY);
			if(getIntent().getExtras().containsKey(CHOOSE_CAMERA))
				choosenCamera = getIntent().getExtras().getInt(CHOOSE_CAMERA);
			if(getIntent().getExtras().containsKey(VIDEO_FILE))
				videoFile = (File) getIntent().getExtras().getSerializable(VIDEO_FILE);
			if(getIntent().getExtras().containsKey(PREVIEW_LOCATION))
				previewLocation = getIntent().getExtras().getInt(PREVIEW_LOCATION);
			if(getIntent().getExtras().containsKey(PREVIEW_SIZE))
				previewSize = getIntent().getExtras().getDouble(PREVIEW_SIZE);
			if(getIntent().getExtras().containsKey(CHANGE_LOCATION))
				canChangeLocation = getIntent().getExtras().getBoolean(CHANGE_LOCATION);
			if(getIntent().getExtras().containsKey(VIDEO_VOLUME))
				volume = getIntent().getExtras().getInt(VIDEO_VOLUME);
		}
		// Runs even without extras, which gives the front camera under CAMERA_MANUAL.
		chooseCamera(choosenCamera);
		switchLocation.setVisibility(canChangeLocation?View.VISIBLE:View.GONE);
		if(videoFile==null || !videoFile.exists())
			throw new FileNotFoundException(getString(R.string.quest_video_fileNotFound, videoFile));
	}

	/**
	 * @param file - Destination file
	 * @return the copied file, or null if copying failed
	 */
	@SuppressWarnings("resource")
	private File copyResource(String file){
		DebugMessage.println("Copy resource");
		File out =null;
		InputStream in = null;
		FileOutputStream fos = null;
		try{
			in = getResources().getAssets().open("bunny.flv");
			out = new File(file);
			fos = new FileOutputStream(out);
			Utils.copy(in, fos, new byte[1024]);
			fos.flush();
		}catch(IOException e){
			DebugMessage.println(e);
			out = null;
		}finally{
			if(in!=null)
				try {
					in.close();
				} catch (Exception e) {
				}
			if(fos!=null)
				try {
					fos.close();
				} catch (Exception e) {
				}
		}
		return out;
	}

	/**
	 * @param choosenCamera Choose a camera
	 */
	private void chooseCamera(int choosenCamera) {
		// Example: CAMERA_BACK (2) gives frontCamera false and hides the switch; CAMERA_FRONT (1)
		// gives true and hides it; CAMERA_MANUAL (0) gives true and keeps it.
		frontCamera = (choosenCamera!=CAMERA_BACK);
		if(choosenCamera!=CAMERA_MANUAL)
			if(switchCamera!=null)
				switchCamera.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Stopping from this button saves but keeps the activity open, so a later start records to
		// the same outputFilePath again.
		if(v.getId()==R.id.RecordButton){
			if(isRecording)
				stopRecording(true,false);
			else
				startRecording();
		}else if(v.getId()==R.id.SwitchCamera){
			switchCamera();
		}else if(v.getId()==R.id.SwitchLocation){
			// Cycles top right, bottom right, bottom left, top left, then back to top right.
			previewLocation++;
			if(previewLocation>LOCATION_TOP_LEFT)
				previewLocation=LOCATION_TOP_RIGHT;
			DebugMessage.println("location:"+previewLocation);
			// Assumes the preview container is a FrameLayout inside a RelativeLayout.
			RelativeLayout.LayoutParams preparams = 
					(RelativeLayout.LayoutParams) ((FrameLayout) findViewById(R.id.cameraPreview)).getLayoutParams();
			changePreviewLocation(preparams);
			mPreview.requestLayout();
		}
	}

	/**
	 * Flips the facing, stops without saving or closing (releasing the recorder), opens the other
	 * camera, then rewinds the video and records again from its start.
	 */
	private void switchCamera() {
		frontCamera = !frontCamera;
		stopRecording(false,false);
		refreshCamera();
		videoView.seekTo(0);
		startRecording();
	}

	private void refreshCamera(){
		// getCameraInstance releases the current camera before opening the new one, and returns
		// null when no camera faces the requested way.
		Camera c = getCameraInstance();
		if(c==null && mCamera!=null){
			// No camera faces the requested way, so the current one stays in use.
			frontCamera = !frontCamera;
			return;
		}
		mCamera = c;
		// Rebinds the preview to the camera just opened and forces it to lay out and redraw.
		mPreview.refreshCamera(mCamera, true);
		mPreview.requestLayout();
		mPreview.invalidate();

	}

	/**
	 * Start recording
	 */
	private void startRecording(){

		if(!isRecording){
			// A prepare failure ends the activity without setResult, so the caller receives
			// RESULT_CANCELED.
			if (!prepareMediaRecorder()) {
				Toast.makeText(VideoRecordActivity.this, "Fail in preparing MediaRecorder", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Set before the posted start runs, so a second call in between is ignored. If start
			// throws, the flag is cleared and the recorder released.
			isRecording = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						mediaRecorder.start();
						if(recordButton!=null)
							recordButton.setText(R.string.quest_video_pause);
						DebugMessage.println("Start");
					}catch(Throwable e){
						DebugMessage.println(e);
						isRecording=false;
						releaseMediaRecorder();
					}
				}
			});
		}else
			DebugMessage.println("Record already started",2);
	}

	/**
	 * Stop Recording
	 * @param saveIt Save result
	 */
	private void stopRecording(boolean saveIt, boolean close) {
		// Does nothing when not recording, so pause and camera switch can call it at any time.
		if (isRecording) {
			// stop recording and release camera
			isRecording=false;
			if(recordButton!=null)
				recordButton.setText(R.string.quest_video_record);
			// MediaRecorder.stop throws when no valid data was recorded; the exception is
			// swallowed so the recorder is still released.
			try{
				DebugMessage.println("Stop - finished:"+saveIt+" close:"+close);
				mediaRecorder.stop(); // stop the recording
			}catch(Throwable t){
				DebugMessage.println(t);
			}
			releaseMediaRecorder(); 
			// close=false is used by the record button, camera switch and onPause, which keep the
			// activity open.
			if(close){
				DebugMessage.println("closing");
				Intent result = getIntent();
				result.putExtra(VIDEO_RECORD_RESULT, outputFilePath);
				// The result reuses the launching intent, so the caller gets its own extras back
				// along with the output path, even when the result is cancelled.
				setResult(saveIt?RESULT_OK:RESULT_CANCELED,result);
				finish();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		DebugMessage.println("onPause:"+(mCamera==null));
		// The recorder must go first: releaseMediaRecorder relocks mCamera, which must still be
		// set when it runs.
		stopRecording(false,false); // if you are using MediaRecorder, release it first
		releaseCamera(); // release the camera immediately on pause event
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugMessage.println("onResume:"+(mCamera==null));
		// The camera is reopened only if onPause released it; on the first resume after onCreate
		// it is already open.
		if(mCamera==null)
			refreshCamera();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the preview size for the new display and tells the preview to revalidate.
		changeLayout();
		mPreview.setNeedValidate();
	}

	@Override
	public void onBackPressed() {
		if(isRecording)
			stopRecording(false,true);
		else{
			Intent result = getIntent();
			result.putExtra(VIDEO_RECORD_RESULT, outputFilePath);
			setResult(RESULT_CANCELED,result);
			finish();
		}
	}

	public boolean isLandscape() {
		return landscape;
	}

	/**
	 * Change the layout parameters
	 */
	private void changeLayout() {
		int uiRotation=getWindowManager().getDefaultDisplay().getRotation();
		landscape = true;
		DebugMessage.println("rotation:"+String.valueOf(uiRotation)+" isLandscape:"+landscape);

		RelativeLayout.LayoutParams preparams = 
				(RelativeLayout.LayoutParams) findViewById(R.id.cameraPreview).getLayoutParams();
		Display dpy = getWindowManager().getDefaultDisplay();
		// Starts from the current layout size, but the display size overwrites both values.
		Point screenSize = new Point(preparams.width,preparams.height);
		if(Build.VERSION.SDK_INT>=13)
			getDisplaySize(dpy,screenSize);
		else{
			screenSize.x = dpy.getWidth();
			screenSize.y = dpy.getHeight();
		}
		// Example: a 1280-wide screen and a 1920x1080 profile give ratio 0.5625 and y = 720; with
		// previewSize 0.2 the preview becomes 256x144.
		if(camcorderProfile!=null){
			double ratio = 1.0*camcorderProfile.videoFrameHeight/camcorderProfile.videoFrameWidth;
			screenSize.y = (int) Math.round(screenSize.x*ratio);
		}

		preparams.width  = (int) Math.round(screenSize.x*previewSize);
		preparams.height = (int) Math.round(screenSize.y*previewSize);

		changePreviewLocation(preparams);
	}

	/**
	 * Change the preview location
	 * @param preparams Layout parameters
	 */
	private void changePreviewLocation(RelativeLayout.LayoutParams preparams) {
		// 0 clears a rule. All four rules are set on every call, so the previous corner never
		// lingers.
		preparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,previewLocation==LOCATION_BOTTOM_LEFT||previewLocation==LOCATION_BOTTOM_RIGHT?RelativeLayout.TRUE:0);
		preparams.addRule(RelativeLayout.ALIGN_PARENT_TOP,previewLocation==LOCATION_TOP_RIGHT||previewLocation==LOCATION_TOP_LEFT?RelativeLayout.TRUE:0);
		preparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,previewLocation==LOCATION_TOP_RIGHT||previewLocation==LOCATION_BOTTOM_RIGHT?RelativeLayout.TRUE:0);
		preparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,previewLocation==LOCATION_TOP_LEFT||previewLocation==LOCATION_BOTTOM_LEFT?RelativeLayout.TRUE:0);
	}

	@TargetApi(13)
	private void getDisplaySize(Display dpy,Point screenSize) {
		dpy.getSize(screenSize);
	}

	/**
	 * A safe way to get an instance of the Camera object.
	 */
	public Camera getCameraInstance(){
		Camera c = null;
		try {
			// Opens the first camera whose facing matches frontCamera. Example: with frontCamera
			// true, camera 0 facing back and camera 1 facing front, camera 0 is skipped and
			// cameraId becomes 1.
			for(int i=0;i<Camera.getNumberOfCameras();i++){
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if((frontCamera && info.facing==Camera.CameraInfo.CAMERA_FACING_BACK)||
						(!frontCamera && info.facing==Camera.CameraInfo.CAMERA_FACING_FRONT))
					continue;
				cameraId = i;
				// The held camera is released before Camera.open because a camera can be held by
				// only one client at a time.
				if(mCamera!=null)
					releaseCamera();
				c = Camera.open(cameraId);
				// Only API 11 and above honour the QUALITY extra; older versions always use
				// QUALITY_HIGH.
				if(Build.VERSION.SDK_INT>=11)
					camcorderProfile = getRecorderProfile();
				else
					camcorderProfile = CamcorderProfile.get(cameraId,CamcorderProfile.QUALITY_HIGH);
				break;
			}
		}
		catch (Exception e){
			// A failure such as Camera.open throwing is shown to the user, and null is returned.
			Toast.makeText(VideoRecordActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		DebugMessage.println("Camera "+(c==null?"not ":"")+"found; front:"+frontCamera);
		return c; // returns null if camera is unavailable
	}

	private void releaseCamera(){
		if (mCamera != null){
			mCamera.release();        // release the camera for other applications
			mCamera = null;
		}
	}

	private void releaseMediaRecorder(){
		if (mediaRecorder != null) {
			// lock() gives the camera back to this activity after prepareMediaRecorder unlocked it
			// for the recorder, so the preview keeps working.
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			mCamera.lock();           // lock camera for later use
		}
	}

	private boolean prepareMediaRecorder(){
		boolean res = true;
		try{
			mediaRecorder = new MediaRecorder();

			// The camera must be unlocked before setCamera. Sources must be set before setProfile,
			// which fixes the format that setOutputFile and prepare rely on.
			mCamera.unlock();
			mediaRecorder.setCamera(mCamera);

			// Set sources
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			// Set a CamcorderProfile
			DebugMessage.println(camcorderProfile.videoFrameWidth+"x"+camcorderProfile.videoFrameHeight);
			mediaRecorder.setProfile(camcorderProfile);

			// Set output file
			mediaRecorder.setOutputFile(outputFilePath);
			mediaRecorder.setMaxDuration(maxDuration);
			mediaRecorder.setMaxFileSize(maxFileSize);

			// Uses the orientation without mirror compensation, since the hint only tells players
			// how to rotate the file.
			mediaRecorder.setOrientationHint(getCameraOrientation(false));

			// Both limits count as a successful end: the recording is saved and the activity
			// closes.
			mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener(){
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					DebugMessage.println("what:"+what+" extra:"+extra);
					if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
						Toast.makeText(VideoRecordActivity.this, R.string.quest_video_limitDuration, Toast.LENGTH_LONG).show();
						stopRecording(true, true);
					}else if(what==MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){
						Toast.makeText(VideoRecordActivity.this, R.string.quest_video_limitSize, Toast.LENGTH_LONG).show();
						stopRecording(true, true);
					}
				}
			});

			// Prepare configured MediaRecorder
			try {
				// A prepare failure releases the recorder (relocking the camera); failures earlier
				// in this method only return false.
				mediaRecorder.prepare();
			} catch (IllegalStateException e) {
				releaseMediaRecorder();
				res = false;
			} catch (IOException e) {
				releaseMediaRecorder();
				res = false;
			}
		}catch(Throwable s){
			DebugMessage.println(s);
			res = false;
		}
		return res;
	}

	@TargetApi(11)
	private CamcorderProfile getRecorderProfile() {
		// Falls back to QUALITY_HIGH when the camera has no profile for the requested quality.
		return CamcorderProfile.hasProfile(cameraId, quality)?
				CamcorderProfile.get(cameraId, quality):
					CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
	}

	public int getCameraOrientation(boolean forPreview) {
		int uiRotation=getWindowManager().getDefaultDisplay().getRotation();
		Camera.CameraInfo info = getCameraInfo();
		int degrees = 0;
		switch (uiRotation) {
		case Surface.ROTATION_0: degrees = 0; break;
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example: a front camera mounted at 270 with the display at ROTATION_90 gives
			// (270+90)%360 = 0. At ROTATION_0 it gives 270, which the preview mirror correction
			// turns into 90.
			result = (info.orientation + degrees) % 360;
			if(forPreview)
				result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
			// Example: a back camera mounted at 90 with the display at ROTATION_90 gives
			// (90-90+360)%360 = 0.
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	public Camera.CameraInfo getCameraInfo() {
		Camera.CameraInfo info =
				new android.hardware.Camera.CameraInfo();
		// Reads the info for cameraId, the camera last opened by getCameraInstance.
		Camera.getCameraInfo(cameraId, info);
		return info;
	}
}
