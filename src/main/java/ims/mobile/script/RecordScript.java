/*
 * Records microphone audio for one question into a file named from the question id, username and
 * address id, and stops when asked or when free storage runs low. Only one MediaRecorder exists
 * across all instances: it is static, and active points at the instance that started it, so a new
 * instance forcibly stops a leftover recorder. start checks the file, permission, mute state and
 * headset, then begins recording and a polling thread. stop releases the recorder and clears the
 * shared state.
 */
package ims.mobile.script;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.lib.R;
import ims.mobile.main.ProjectActivity;

import java.io.File;

public class RecordScript {
	static MediaRecorder mediarecorder;
	/**
	 * The instance that owns mediarecorder; a new instance turns off this one's running flag so
	 * that its polling thread ends.
	 */
	private static volatile RecordScript active;
	private ProjectActivity pa;
	private String innerId;
	private String questId;
	/**
	 * True while recording; stop does nothing unless it is set, and the free-space thread loops on
	 * it.
	 */
	private volatile boolean running;
	private File recFile=null;
	/**
	 * 20 × 1024 × 1024; recording stops once pa.freeSpace() falls below this.
	 */
	private int minSpace=20971520;//20M
	
	public RecordScript(ProjectActivity pa, String innerId, String questId) {
		this.pa=pa;
		this.innerId=innerId;
		this.questId=questId;
		recFile=genRecVoiceFile(questId);
		if(mediarecorder!=null){
			try {
				DebugMessage.println("mediarecorder still running - force stop");
				if(active!=null)active.running=false;
				// stop only releases when running is true, so this instance sets the flag to free
				// the leftover static recorder.
				running=true;
				stop();
			}catch (Throwable e) {
				DebugMessage.println(e);
			}
		}
	}

	public String getInnerId() {
		return innerId;
	}
	
	public String getRecFilePath(){
		return recFile==null?null:recFile.getAbsolutePath();
	}
	
	public String getQuestId() {
		return questId;
	}

	public void start() throws Exception {
		try{
			if(recFile==null){
				throw new RecordException(pa.getString(R.string.int_recordWriteProblem));
			}
			DebugMessage.println("recFile:"+recFile.getAbsolutePath(), 1);
			boolean granted=Info.isRecordGranted(pa);
			DebugMessage.println("Is record granted:"+granted);
			if(!granted){
				throw new RecordException(pa.getString(R.string.int_recordPermission));
			}
			AudioManager am = (AudioManager)pa.getSystemService(Context.AUDIO_SERVICE); 
			DebugMessage.println("Muted:"+am.isMicrophoneMute()+" headset connected:"+am.isWiredHeadsetOn());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				printAudioDevices(am);
			}	
			// Tries to unmute once and checks again, failing with RecordException if the
			// microphone stays muted.
			if(am.isMicrophoneMute()){
				DebugMessage.println("Changing microphoneMute setting to: false", 3);
				am.setMicrophoneMute(false);
			}
			if(am.isMicrophoneMute()){
				throw new RecordException(pa.getString(R.string.int_micMuted));
			}
			if(am.isWiredHeadsetOn()){
				throw new RecordException(pa.getString(R.string.int_headset));
			}

			mediarecorder = new MediaRecorder();
			active=this;
			// MediaRecorder needs the source, then the output format, then the encoder and output
			// file, then prepare before start; a different order throws IllegalStateException.
			mediarecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediarecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediarecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mediarecorder.setAudioChannels(1);
			mediarecorder.setOutputFile(recFile.getAbsolutePath());
			mediarecorder.prepare();
			mediarecorder.start();
			startFreeSpaceThread();
			
		}catch(RecordException e){
			DebugMessage.println("record blocked exception");
			DebugMessage.println(e);
			throw e;
			
		}catch(IllegalStateException e){
			
			DebugMessage.println("mediarecorder can't start - force clean");
			DebugMessage.println(e);
			// running is forced true so that stop releases the half-set-up recorder before the
			// wrapped error is thrown.
			running=true;
			stop();
			throw new Exception(pa.getString(R.string.int_recStartError),e);
			
		}catch(Exception e){
			
			DebugMessage.println("mediarecorder other exception - force clean");
			DebugMessage.println(e);
			running=true;
			stop();
			throw new Exception(pa.getString(R.string.int_recError),e);
			
		}
	}
	@TargetApi(23)
	private void printAudioDevices(AudioManager am){
		AudioDeviceInfo[] audioDevices = am.getDevices(AudioManager.GET_DEVICES_ALL);
		for(AudioDeviceInfo deviceInfo : audioDevices){
		    switch(deviceInfo.getType()) {
		        case AudioDeviceInfo.TYPE_BUILTIN_MIC:
		        	DebugMessage.println(deviceInfo.getProductName()+":"+deviceInfo.getType()+" TYPE_BUILTIN_MIC");
		            break;
		        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
		        	DebugMessage.println(deviceInfo.getProductName()+":"+deviceInfo.getType()+" TYPE_WIRED_HEADSET");
		        	break;
		        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
		        	DebugMessage.println(deviceInfo.getProductName()+":"+deviceInfo.getType()+" TYPE_WIRED_HEADPHONES");
		        	break;
		        default:
		        	DebugMessage.println(deviceInfo.getProductName()+":"+deviceInfo.getType());
		        }
			
		}
	}
	/**
	 * Polls free space every 10 seconds. If the loop exits while running is still true, space ran
	 * low, so it posts an alert on the activity and stops recording. After a normal stop clears
	 * running, the thread ends on its next wake-up.
	 */
	private void startFreeSpaceThread(){
		running=true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(running){
					DebugMessage.println("freeSpace:"+pa.freeSpace());
					if(pa.freeSpace()<minSpace)break;
					try {
						Thread.sleep(10000);
					}catch(InterruptedException e) {
						DebugMessage.println(e);
					}
				}
				if(running){
					pa.post(new Runnable() {
						@Override
						public void run() {
							pa.alert(pa.getString(R.string.int_noFreeSpace), 0);
						}
					});
					stop();
					running=false;
				}
			}
		}).start();
	}
	/**
	 * Synchronized against the polling thread's call. The running check makes repeated calls
	 * harmless, and a recorder stop failure is logged while release still runs.
	 */
	public synchronized void stop(){
		if(running){
			running=false;
			if(mediarecorder!=null){
				try{
					mediarecorder.stop();
				}catch (RuntimeException e) {
					DebugMessage.println(e);
				}finally{
					mediarecorder.release();
				}
			}
			mediarecorder = null;
			active = null;
		}
	}

	/**
	 * Returns null after showing a toast when the files directory fails checkFileDir; start turns
	 * that null into a RecordException.
	 */
	public File genRecVoiceFile(String questionId){
		File file=null;
		
		if(!pa.checkFileDir(pa.getLocalFilesDir())){
			Toast.makeText(pa,pa.getString(R.string.main_noWrite, pa.getLocalFilesDir().getPath()),Toast.LENGTH_LONG).show();
		}else{
			
			String addressId=pa.getInterviewView().getAddress().addressId;
			String username=pa.getUsername();
			
			file=new File(
					pa.getLocalFilesDir(), 
					questionId
					+"-"
					+username
					+"-"
					+addressId
					+".mp4");
		}
		
		return file;
	}
	
	/**
	 * Custom Exception
	 *
	 */
	@SuppressWarnings("serial")
	class RecordException extends Exception{

		public RecordException(String message) {
			super(message);
		}
		
	}
	
	
}
