/*
 * Shows an audio or video file from the project's assets inside a screen, with the option to move
 * it into the full-screen VideoCtrlFull activity and back. setProperty fills the settings fields,
 * so it must run before initGUI, because copyAssets reads the file name. initGUI first copies the
 * asset to a temp file, then addVideo builds the player from that file. The playing flag and the
 * position are kept in fields. openFullScreen sends them to VideoCtrlFull in an intent, and
 * endFullScreen takes them back from its result. close stops the player and deletes the temp file.
 */
package ims.mobile.ctrls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;

import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.MediaControllerEx;
import ims.mobile.common.Utils;
import ims.mobile.common.VideoViewButton;
import ims.mobile.lib.R;
import ims.mobile.main.ProjectActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCtrl  extends AbstractItem implements MediaControllerEx.VideoCtrlInterface , ActivityResultListener {
	private String file;
	private File src = null;
	private VideoViewButton videoView;
	private boolean isPlaying =false;
	/**
	 * Playback position in milliseconds, as VideoView.seekTo takes it; seeks in this class never
	 * go below 1.
	 */
	private int currentPosition = 1;
	/**
	 * Counts MEDIA_ERROR_UNKNOWN errors since the last prepare, so that onError reloads only once.
	 */
	private int error = 0;
	private MediaController mediaController;
	private LinearLayout playerLayout; 
	private String controls = "";
	private boolean autostart = true;
	private String displayclick = "";
	private boolean repeat = false;
	private boolean fullscreen = false;
	private boolean mute = false;
	/**
	 * A fraction from 0 to 1; -1 means the player's volume is left unchanged, e.g. property "50"
	 * gives 0.5.
	 */
	private float volume = -1.0f;
	private ImageButton playButton;
	/**
	 * X and Y of the last touch-down, compared on touch-up to tell a tap from a drag.
	 */
	private float[] downPoint = new float[2];
	private ImageView audioIcon;
	private boolean isAudio = false;
	private boolean closeFullScrOnBackBtn = false;
	/**
	 * Height in dip for the audio-only layout, taken from style.height; addVideo replaces values
	 * below 100 with 200.
	 */
	private int audioHeight = 0;

	
	public VideoCtrl(ScreenForm sf) {
		super(sf);
		
	}
	
	@Override
	public void initGUI() {
		super.initGUI();
		//in case video ctrl is used in sub layout - we have to set 
		//current screen active to receive result
		super.getScreen().setActive(this);
		// copyAssets must run first, because it sets src, which addVideo checks. A
		// FileNotFoundException, such as the one addVideo throws when the temp file is missing,
		// shows the not-found alert, and any other failure shows the not-loaded alert.
		try {
			copyAssets();
			addVideo();
		} catch (FileNotFoundException e) {
			DebugMessage.println(e);
			getProjectActivity().alert(getProjectActivity().getString(R.string.quest_video_fileNotFound, file));
		} catch(Exception e) {
			DebugMessage.println(e);
			getProjectActivity().alert(getProjectActivity().getString(R.string.quest_video_fileNotLoaded, file));
		}
	}
	
	private void addVideo() throws FileNotFoundException {
		DebugMessage.println("src:" + src + ", file:" +file);
		if (src == null || !src.exists()) {
			throw new FileNotFoundException();
		}
		// Only the extension decides audio mode, and endsWith is case-sensitive: "a.mp3" counts as
		// audio but "a.MP3" does not.
		isAudio = file.endsWith(".mp3") || file.endsWith(".aac");
		
		LayoutInflater inflate = (LayoutInflater) getProjectActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into this control itself, so the findViewById calls below find
        // its new child views.
        inflate.inflate(R.layout.player_start_button, this);
		
		playerLayout = (LinearLayout) findViewById(R.id.Player_LinearLayout);
		videoView = (VideoViewButton) findViewById(R.id.video_view);
		videoView.setVideoCtrlInterface(this);
		videoView.setVideoPath(src.getPath());
		// Seeking before start makes playback begin at currentPosition, which is 1 on the first
		// show.
		videoView.seekTo(currentPosition);
		videoView.start();
		audioIcon = (ImageView) findViewById(R.id.audio_icon);
		playButton = (ImageButton) findViewById(R.id.play_button);
		
		if (playButton != null) {
			playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!videoView.isPlaying()) {
						videoView.start();
					}
					
				}
			});
		}
		
		// The controller is always created so that start() can show it, but it is attached to the
		// view only when the control bar is enabled.
		mediaController = new MediaControllerEx(this);
		mediaController.setAnchorView(videoView);
		if (isShowControlBar()) {
			videoView.setMediaController(mediaController);
		}
		
		// With fullscreen set, the full-screen activity opens at once, and autostart is passed as
		// its playing flag.
		if (fullscreen) {
			openFullScreen(autostart);
		}
		// Playback was already started above, so with autostart off it is paused here. Setting
		// error back to 0 lets a later unknown error get its one retry again.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
            public void onPrepared(MediaPlayer mp) {
				if (!autostart) {
					videoView.pause();
				} else {
					if (playButton!= null && !fullscreen) {
						playButton.setVisibility(View.GONE);
					}
				}

				if (repeat) {
					mp.setLooping(true);
				}
				if (mute) {
					mp.setVolume(0.0f,0.0f);
				} else if (volume != -1.0f) {
					mp.setVolume(volume, volume);
				}
				DebugMessage.println("error:" + error);
				error = 0;
            }
			
		});
		
		// Rewinds to 1 ms. With repeat set, playback goes on; otherwise start followed by pause
		// leaves the player paused at the beginning.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				isPlaying = repeat;
				currentPosition = 1;
				videoView.seekTo(currentPosition);
				videoView.start();
				if (!repeat) {
					videoView.pause();
				} 
			}
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean ret = false;
				DebugMessage.println("what:" +what + ", extra:" + extra + ", error:" + error);
				// MEDIA_ERROR_UNKNOWN gets one reload from the temp file at the last position. Returning true marks it handled; any other error, or a second
				// one before a prepare, is left to VideoView's default handling.
				if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && error == 0) {
					ret = true;
					error++;
					videoView.setVideoPath(src.getPath());
					videoView.seekTo(currentPosition > 0 ? currentPosition : 1);
					videoView.start();
					if (!isPlaying) {
						videoView.pause();
					}
				}
				return ret;
			}
		});
		// For audio, audioHeight is turned into pixels for the layout height, e.g. "50px" parses
		// to 50, which is below 100, so 200 dip is used instead. For video the audio icon is
		// hidden.
		if (isAudio) {
			if (audioHeight < 100) { //minimum 100 dip
				DebugMessage.println("Wrong height property value '" + audioHeight + "' - setting default 200 dip", 3);
				audioHeight = 200;
			}
			playerLayout.getLayoutParams().height = Utils.getPixels(getProjectActivity(), audioHeight);
		} else {
			audioIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Called back by the controller; it only shows the play button and hides the audio icon, and
	 * leaves playback as it is.
	 */
	@Override
	public void pause() {
		if (playButton!= null) {
			playButton.setVisibility(View.VISIBLE);
		}
		if (isAudio && audioIcon != null) {
			audioIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called back by the controller; it hides the play button, shows the audio icon for audio
	 * files, and shows the control bar when enabled.
	 */
	@Override
	public void start() {
		DebugMessage.println("videoView null:"+ (videoView == null));
		try {
			if (playButton!= null) {
				playButton.setVisibility(View.GONE);
			}
			if (isAudio && audioIcon != null) {
				audioIcon.setVisibility(View.VISIBLE);
			}
			if (mediaController != null && isShowControlBar()) {
				mediaController.show();
			}
		} catch (Exception e) {
			DebugMessage.println(e);
		}
		
	}
	
	/**
	 * A touch-up counts as a tap only if it moved at most 10 px on each axis from the touch-down.
	 * For example, down at (100,100) and up at (105,112) moves 12 on y, so it is ignored but still
	 * consumed. On a tap, displayclick "play" toggles playback and "fullscreen" opens the
	 * full-screen view; other values return false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downPoint[0] = event.getX();
			downPoint[1] = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			DebugMessage.println("difference x:" + Math.abs(event.getX() - downPoint[0]) + " y:"+ Math.abs(event.getY() - downPoint[1]));
			if (Math.abs(event.getX() - downPoint[0]) > 10 || Math.abs(event.getY() - downPoint[1]) > 10) {
				//if difference between move points is bigger than 10 - ignore this event
				return ret;
			}
			if (displayclick.equals("play")) {
				if (videoView.isPlaying()) {
					videoView.pause();
				} else {
					videoView.start();
				}
			} else if (displayclick.equals("fullscreen")) {				
				toggleFullScreen();
			} else {
				//do nothing
				ret = false;
			}
		} else {
			//do nothing
			ret = false;
		}
		return ret;
	}
	
	/**
	 * The default "" hides the bar, the same as "none".
	 */
	private boolean isShowControlBar() {
		return !controls.equals("none") && !controls.equals("");
	}
	
	/**
	 * Passes the current playing state, so the full-screen view either goes on playing or stays
	 * paused.
	 */
	@Override
	public void toggleFullScreen() { 
		openFullScreen(videoView.isPlaying());
	}

	/**
	 * Pauses first and reads the position, so the full-screen view resumes at the same spot. Every
	 * setting goes into extras, which VideoCtrlFull.getProperties reads. The answer comes back
	 * through onActivityResult with REQUEST_VIDEO.
	 */
	private void openFullScreen(boolean playing) {
		videoView.pause();
		currentPosition = videoView.getCurrentPosition();
		Intent intent = new Intent(getProjectActivity(), VideoCtrlFull.class);
		intent.putExtra("displayclick", displayclick);
		intent.putExtra("repeat", repeat);
		intent.putExtra("controlbar", controls);
		intent.putExtra("fullscreen", fullscreen);
		intent.putExtra("mute", mute);
		intent.putExtra("volume", volume);
		intent.putExtra("closeOnBackBtn", closeFullScrOnBackBtn);
		intent.putExtra("src", src);
		intent.putExtra("isPlaying", playing);
		intent.putExtra("currentPosition", currentPosition);
		DebugMessage.println("isPlaying:" + intent.getBooleanExtra("isPlaying", false) + ", currentPosition:" + intent.getIntExtra("currentPosition", -1));
		getProjectActivity().startQuestIntent(this, intent, ProjectActivity.REQUEST_VIDEO);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//if activity result comes from Video ctrl Full screen - process it if not return back
		if (requestCode == ProjectActivity.REQUEST_VIDEO) {
			endFullScreen(resultCode, data);
		}
	}
	
	/**
	 * Only RESULT_OK with extras restores state; a cancelled result, as when VideoCtrlFull fails
	 * to load, leaves the inline player paused where openFullScreen stopped it. A position of 0 or
	 * less becomes 1.
	 */
	public void endFullScreen(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (data.getExtras() != null) {
				isPlaying = data.getBooleanExtra("isPlaying", false);
				currentPosition = data.getIntExtra("currentPosition", 1);
				DebugMessage.println("isPlaying:" + isPlaying + ", currentPosition:" + currentPosition + ", test:" + data.getStringExtra("test"));
				videoView.seekTo(currentPosition > 0 ? currentPosition : 1);
				videoView.start();
				if (!isPlaying) {
					videoView.pause();
				} 
			}
		}
	}

	/**
	 * Copies the asset named by file into the temp directory under its bare file name and sets src
	 * to it. The finally block closes both streams even if the copy fails.
	 */
	private void copyAssets() throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getProjectActivity().openAsset(file);
			//temp file for video
			src = new File(getProjectActivity().getTempDir(),getFileName(file));
			out = new FileOutputStream(src);
			copyFile(in, out);
			out.flush();
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
	
	/**
	 * Drops the text up to and including the last '/'. A backslash is checked only when there is
	 * no '/'. For example, "video/a.mp4" becomes "a.mp4", and "a/b/c.mp4" becomes "c.mp4".
	 */
	private String getFileName(String filepath) {
		int idx = filepath.lastIndexOf("/");
		if (idx == -1) {
			idx = filepath.lastIndexOf("\\");
		}
		return idx != -1 ? filepath.substring(idx + 1) : filepath;
	}
	
	/**
	 * Reads in 1 KB chunks until read returns -1, and writes only the bytes actually read each
	 * time.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	
	/**
	 * The base class gets every property first; names not matched here are only handled there.
	 */
	@Override
	public void setProperty(String name, String value) {
		super.setProperty(name, value);
		if (name.equals("autostart")) {
			setAutostart(value);
		} else if (name.equals("displayclick")) {
			setDisplayClick(value);
		} else if (name.equals("repeat")) {
			setRepeat(value);
		} else if (name.equals("controlbar")) {
			setControlBar(value);
		} else if (name.equals("fullscreen")) {
			setFullscreen(value);
		} else if (name.equals("file")) {
			setFile(value);
		} else if (name.equals("mute")) {
			setMute(value);
		} else if (name.equals("volume")) {
			setVolume(value);
		} else if (name.equals("closeFullScrOnBackBtn")) {
			setCloseFullScrOnBackBtn(value);
		}else if (name.equals("style.height")) {
			setAudioHeight(value);
		} 
	}

	private void setAudioHeight(String value) {
		DebugMessage.println("Setting audio height property value '" + value + "'", 1);
		// Removes "px" before parsing, e.g. "250px" gives 250, which addVideo treats as dip.
		audioHeight = Utils.StrToInt(value.contains("px") ? value.replace("px", "") : value);
	}

	private void setCloseFullScrOnBackBtn(String value) {
		closeFullScrOnBackBtn = Boolean.valueOf(value);
	}

	private void setVolume(String value) {
		int vol = Utils.StrToInt(value);
		// Turns a percentage into a fraction: "50" gives 0.5, while "0" or a negative value gives
		// -1, meaning the volume is left unchanged.
		volume = vol > 0 ? Utils.StrToInt(value) * 1.0f/100 : -1.0f;
	}

	private void setMute(String value) {
		if (value != null) {
			// "true" in any case, or "muted", turns mute on; null keeps the current value.
			mute = Boolean.valueOf(value) || value.equals("muted");
		}
	}

	private void setFile(String value) {		
		file = value;
	}
	private void setFullscreen(String value) {
		fullscreen = Boolean.valueOf(value);
	}
	private void setControlBar(String value) {
		controls = value;
	}
	private void setRepeat(String value) {
		if (value != null) {
			repeat = Boolean.valueOf(value) || value.equals("loop");
		}
	}
	private void setDisplayClick(String value) {
		displayclick = value;
	}
	private void setAutostart(String value) {
		if (value != null) {
			autostart = Boolean.valueOf(value) || value.equals("autoplay");
		}
		
	}
	
	/**
	 * If delete fails, the temp file is marked to be deleted when the JVM exits. Views and strings
	 * are set to null, so addVideo must run again before the control can play.
	 */
	@Override
	public void close() {
		if (videoView != null) {
			videoView.setOnTouchListener(null);
			videoView.stopPlayback();
			videoView = null;
		}
		if (src != null) {
			DebugMessage.println("delete temp video file:" + src + "");
			if (src.exists() && !src.delete()) {
				src.deleteOnExit();
			}
			src = null;
		}
		controls = null;
		displayclick = null;
		file = null;
		mediaController = null;
		playerLayout = null;
		playButton = null;
	}
	
	
}
