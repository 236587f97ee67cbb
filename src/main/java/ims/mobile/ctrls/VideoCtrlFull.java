/*
 * Full-screen player activity opened by VideoCtrl. onCreate reads the settings and the temp file
 * from the launching intent, then builds the same player layout inside a centred LinearLayout and
 * resumes at the given position. toggleFullScreen writes the current position and playing state
 * back into that intent and finishes with RESULT_OK, and VideoCtrl.endFullScreen applies them. If
 * loading fails, the activity finishes with RESULT_CANCELED.
 */
package ims.mobile.ctrls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.MediaControllerEx;
import ims.mobile.common.VideoViewButton;
import ims.mobile.lib.R;

import java.io.File;
import java.io.FileNotFoundException;

public class VideoCtrlFull extends Activity implements MediaControllerEx.VideoCtrlInterface, View.OnTouchListener {
	private File src = null;
	private VideoViewButton videoView;
	private boolean isPlaying =false;
	private int currentPosition = 1;
	private int error = 0;
	private MediaControllerEx mediaController;
	private String controls = "";
	private String displayclick = "";
	private boolean repeat = false;
	private boolean mute = false;
	private float volume;
	private ImageButton playButton;
	private ImageView audioIcon;
	private boolean isAudio = false;
	private boolean closeOnBackBtn = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Window features must be requested before setContentView, which addVideo calls.
			requestWindowFeature(Window.FEATURE_NO_TITLE);  
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	  			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getProperties();
			addVideo();
		} catch (Exception e) {
			DebugMessage.println(e);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Uses the launching intent as the result and overwrites only currentPosition and isPlaying.
	 * Both are read before stopPlayback, which would reset them.
	 */
	@Override
	public void toggleFullScreen() {
		DebugMessage.println("isPlaying:" + videoView.isPlaying() + ", currentPosition:" + videoView.getCurrentPosition());
		Intent intent = getIntent();
		intent.putExtra("currentPosition", videoView.getCurrentPosition());
		intent.putExtra("isPlaying", videoView.isPlaying());
		intent.putExtra("test", "OK");
		DebugMessage.println("isPlaying:" + intent.getBooleanExtra("isPlaying", false) + ", currentPosition:" + intent.getIntExtra("currentPosition", -1)+ ", test:" + intent.getStringExtra("test"));
		setResult(Activity.RESULT_OK, intent);
		videoView.stopPlayback();
		finish();
	}
	
	@Override
	public void pause() {
		if (playButton!= null) {
			playButton.setVisibility(View.VISIBLE);
		}
		if (isAudio && audioIcon != null) {
			audioIcon.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void start() {
		if (playButton!= null) {
			playButton.setVisibility(View.GONE);
		}
		if (isAudio && audioIcon != null) {
			audioIcon.setVisibility(View.VISIBLE);
		}
		if (mediaController != null && isShowControlBar()) {
			mediaController.show();
		}
		
	}
	@Override
	public Context getContext() {
		return this;
	}
	/**
	 * Unlike the inline player, a null value (missing extra) shows the bar.
	 */
	private boolean isShowControlBar() {
		return controls == null || !controls.equals("none") && !controls.equals("");
	}
	
	/**
	 * Missing extras fall back to playing, position 1 and volume 1.0.
	 */
	private void getProperties() {
		src = (File) getIntent().getSerializableExtra("src");
        isPlaying = getIntent().getBooleanExtra("isPlaying", true);
        currentPosition = getIntent().getIntExtra("currentPosition", 1);
        DebugMessage.println("isPlaying:" + isPlaying + ", currentPosition:" + currentPosition);
        displayclick = getIntent().getStringExtra("displayclick");
        repeat = getIntent().getBooleanExtra("repeat", false);
        controls = getIntent().getStringExtra("controlbar");
        mute = getIntent().getBooleanExtra("mute", false);
        volume = getIntent().getFloatExtra("volume", 1.0f);
        closeOnBackBtn = getIntent().getBooleanExtra("closeOnBackBtn", false);
	}
	
	private void addVideo() throws FileNotFoundException {
		DebugMessage.println("src:" + src + "");
		if (src == null || !src.exists()) {
			throw new FileNotFoundException();
		}
		// Uses the temp file name, which copyAssets took from the asset name, so the result
		// matches the inline player's check.
		isAudio = src.getName().endsWith(".mp3") || src.getName().endsWith(".aac");
		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setGravity(Gravity.CENTER);
		setContentView(main);
		
		LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate.inflate(R.layout.player_start_button, main);
		
		videoView = (VideoViewButton) findViewById(R.id.video_view);
		videoView.setVideoCtrlInterface(this);
		videoView.setVideoPath(src.getPath());
		// Here start comes before seekTo, unlike the inline player; a position of 0 or less
		// becomes 1.
		videoView.start();
		videoView.seekTo(currentPosition > 0 ? currentPosition : 1);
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
		// Playback started above is paused at once when the view was entered paused.
		if (!isPlaying) {
			videoView.pause();
		} else {
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
		}
		// Without the bar, touches on the video go to onTouch.
		mediaController = new MediaControllerEx(this);
		if (isShowControlBar()) {
			videoView.setMediaController(mediaController);
		} else {
			videoView.setOnTouchListener(this);
		}
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
            public void onPrepared(MediaPlayer mp) {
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
		
		// With repeat set, playback restarts from the beginning; otherwise the activity returns to
		// the inline player in its rewound, paused state.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				isPlaying = repeat;
				currentPosition = 1;
				videoView.seekTo(currentPosition);
				videoView.pause();
				if (repeat) {
					videoView.start();
				} else {
					toggleFullScreen();
				}
			}
		});
		
		// The same single retry as the inline player.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean ret = false;
				DebugMessage.println("what:" +what + ", extra:" + extra + ", error:" + error);
				// The same single retry as the inline player.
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
		if (!isAudio) {
			audioIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts on touch-down with no tap or drag check. Only displayclick "play" is handled, and
	 * "fullscreen" has no effect here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		DebugMessage.println("event:" + event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v instanceof VideoView) {
				VideoView vv = (VideoView) v;
				if (displayclick != null && displayclick.equals("play")) {
					if (vv.isPlaying()) {
						vv.pause();
					} else {
						vv.start();
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * super is never called, so Back does nothing unless closeOnBackBtn is set, in which case it
	 * returns the current state like toggleFullScreen.
	 */
	@Override
	public void onBackPressed() {
		if (closeOnBackBtn) {
			toggleFullScreen();
		}
	}
}
