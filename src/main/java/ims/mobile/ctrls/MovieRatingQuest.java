/*
 * Records a video answer while a bundled video is shown. initGUI copies the configured asset
 * video, and the mask picture if set, into the temp dir, then shows a placeholder image. A click
 * starts VideoRecordActivity with the settings gathered by setProperty. That activity's result
 * reaches setResult through onActivityResult. setResult copies the recording from its temp file
 * into the local files dir, keeps it as recordFile and shows a thumbnail. getAnswersSet stores the
 * file name, readAns restores it, and close deletes the temp copies. initGUI reads videoPath and
 * maskPicturePath, so the file and maskPicture properties must be set before it runs.
 */
package ims.mobile.ctrls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.video_record.VideoRecordActivity;
import ims.mobile.lib.R;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MovieRatingQuest extends AbstractQuest implements View.OnClickListener, ActivityResultListener{

    /**
     * The kept recording in the local files dir. Null means no answer, which is what checkCanGo
     * and getAnswersSet test.
     */
    private File recordFile = null; 
    /**
     * In milliseconds, set by setMaxDuration.
     */
    private int maxDuration;
    /**
     * In bytes, set by setMaxFilesize.
     */
    private long maxFilesize; 
    private int quality;
    private String maskPicturePath;
    private String videoPath;
    private int volume; 
    /**
     * Temp-dir copy of the asset video. start only launches the recorder while it exists.
     */
    private File videoFile; 
    private ImageView imageView;
    /**
     * Output path handed to the recorder, later copied into recordFile.
     */
    private File tempFile = null;
    private File maskPictureFile;
    private boolean changeLocation;
    private int chooseCamera;
    /**
     * A fraction of the percentage given, for example 20 gives 0.2.
     */
    private double previewSize;
    private int previewLocation;
	
    public MovieRatingQuest(ScreenForm screen, MDQuestion quest) {
		super(screen, quest);
	}

	@Override
	public void onClick(View v) {
		// The quest is made active on its screen before recording starts.
		if (!isActive()) {
			getScreen().setActive(this);
		}
		start();
	}
    
    public void initGUI() {
        super.initGUI();
        try {
            // copyAssets returns null if the asset can't be opened, and start then shows the
            // not-found message.
            videoFile = copyAssets(videoPath);

            if(maskPicturePath != null) {
            	maskPictureFile = copyAssets(maskPicturePath);
            }
            
            imageView = new AppCompatImageView(getProjectActivity());
            Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.movie_rating);
            imageView.setImageBitmap(picture);

            
            addView(imageView);
            // The listener is set on this view, so a tap anywhere on it starts recording.
            setOnClickListener(this);
        } catch(Exception e) {
            DebugMessage.println(e);
        }
    }

    /**
     * Passes when no answer is required or a recording has been kept.
     */
    public boolean checkCanGo() {
        return !isAnswerRequired() || recordFile != null;
    }

    @Override
    public void clear() {
        // Drops the reference and shows the placeholder again; the copied file stays in the local
        // files dir.
        recordFile = null;
        if (imageView != null) {
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.movie_rating));
        }
        setChanged();
    }
	
    private void start() {
        try {
            ProjectActivity pa = getProjectActivity();
            if(!Info.isCameraAvailable(pa)) {
                Toast.makeText(pa, pa.getString(R.string.quest_cameraNotFound), Toast.LENGTH_SHORT).show();
            } else {
            	// A fresh temp file is made on each start, and a null one stops with a
            	// write-problem message.
            	tempFile = genTempFile();
                if(tempFile == null) {
                    Toast.makeText(pa, pa.getString(R.string.quest_photoWriteProblem), Toast.LENGTH_SHORT).show();
                } else {
                	tempFile.deleteOnExit();
                	if(videoFile != null && videoFile.exists()) {
                		Intent intent = new Intent(getProjectActivity(), VideoRecordActivity.class);
                		intent.putExtra("OUTPUT_PATH", tempFile.getPath());
						intent.putExtra("MAX_DURATION", maxDuration);
						intent.putExtra("MAX_FILESIZE", maxFilesize);
						intent.putExtra("QUALITY", quality);
						if(maskPictureFile != null) {
							// The mask picture is only passed when it was copied in initGUI.
							intent.putExtra("MASK_PICTURE", maskPictureFile);
						}
						intent.putExtra("VIDEO_FILE", videoFile);
						intent.putExtra("PREVIEW_SIZE", previewSize);
						intent.putExtra("CHANGE_LOCATION", changeLocation);
						intent.putExtra("CHOOSE_CAMERA", chooseCamera);
						intent.putExtra("PREVIEW_LOCATION", previewLocation);
						intent.putExtra("VIDEO_VOLUME", volume);
                        // The result returns through onActivityResult with this request code.
                        pa.startQuestIntent(this, intent, ProjectActivity.REQUEST_MOVIRATING);
                	} else {
                		Toast.makeText(pa, "Video file not found " + videoPath, Toast.LENGTH_SHORT).show();
                	}
                }
            }
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}
    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored.
		if(requestCode == ProjectActivity.REQUEST_MOVIRATING) {
			this.setResult(resultCode, data);
		}
	}

	public File genTempFile() {
        File file = null;
        try {
			// Names look like "RATING_Q5_u1_7_" plus a generated part and ".mp4" for quest Q5,
			// user u1 and address 7. Any exception yields null.
			file = File.createTempFile("RATING_" + getQuestion().getQuestId() + "_" + 
			     getProjectActivity().getUsername() + "_" + getProjectActivity().getInterviewView().getAddress().addressId + "_", ".mp4", 
							getProjectActivity().getTempDir());
		} catch (Exception e) {
			DebugMessage.println(e);
		}
        return file;
    }
    
	public void setResult(int resultCode, Intent data) {
		try {
            // On a cancelled or failed result the temp file is removed and forgotten, so nothing
            // is copied unless the data below supplies a file.
            if(resultCode != Activity.RESULT_OK) {
                if(tempFile != null) {
                	if(!tempFile.delete()) {
	                		tempFile.deleteOnExit();
	                	}
                }
                tempFile = null;
            }
            if(data != null) {
				String s = data.getStringExtra("VIDEO_RECORD_RESULT");
				// A reported result path that exists replaces a missing temp file. The path used
				// is the one from the intent's data URI, not the extra.
				if(s != null && tempFile == null){
					File rez = new File(s);
					if(rez.exists()){
						tempFile = new File(data.getData().getPath());
					}	
				}
            }
            
            if(tempFile != null) {
            	// If the local files dir can't be written, a message shows the path and no
            	// recording is kept.
            	if(!getProjectActivity().checkFileDir(getProjectActivity().getLocalFilesDir())) {
            		Toast.makeText(getProjectActivity(), 
    						getProjectActivity().getString(R.string.main_noWrite, 
    								getProjectActivity().getLocalFilesDir().getPath()), Toast.LENGTH_LONG).show();	
            	} else {
            		// The recording is copied under its temp name into the local files dir, and
            		// the temp copy is then deleted if the copy succeeded.
            		recordFile = new File(getProjectActivity().getLocalFilesDir(), tempFile.getName());
	                OutputStream os = null;
	                InputStream is = null;
	                try {
	                    os = new FileOutputStream(recordFile);
	                    is = new FileInputStream(tempFile);
	                    // Copies through a 1 MB buffer.
	                    Utils.copy(is, os, new byte[1024*1024]);
	                } catch(Exception e) {
	                    // On a failed copy the partial file is deleted and no recording is kept.
	                    DebugMessage.println(e);
	                    recordFile.delete();
	                    recordFile = null;
	                } finally {
	                    if(is != null) is.close();
	                    if(os != null) os.close();
	                	// The temp file is only removed after a successful copy, and is left in
	                	// place otherwise.
	                	if(recordFile != null && !tempFile.delete()) {
	                		tempFile.deleteOnExit();
	                	}
	                }
	                // These steps also run after a failed copy, and showPic then does nothing.
	                showPic();
	                setLatency(null, null);
	                setChanged();
	                onAfter();
            	}
            }
        } catch(Exception e) {
            DebugMessage.println(e);
        }
		
	}
	
    private void showPic() {
        if(recordFile != null) {
            // If no frame can be extracted, the placeholder image is shown instead.
            Bitmap image = ThumbnailUtils.createVideoThumbnail(recordFile.getAbsolutePath(),MediaStore.Images.Thumbnails.MINI_KIND);
            if(image == null)
            	 image = BitmapFactory.decodeResource(getResources(), R.drawable.movie_rating);
            imageView.setImageBitmap(image);
        }
    }
	
    @Override
    public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
        MDSetAnswer[] answers = null;
        if(recordFile != null) {
        	MDSetAnswer msa = new MDSetAnswer();
            msa.code = null;
            msa.response = "file://" + recordFile.getName();
            msa.time = SystemClock.currentTimeMillis();
            msa.latency = getLatency(null, null);
            answers = new MDSetAnswer[] {msa};
        }
        return answers;
    }

    @Override
    protected void readAns() {
    	// Only a single stored answer is read.
    	MDSetAnswer[] msa = getStore(getStoreKey());
        if(msa != null && msa.length == 1) {
            try {
                String fileName = msa[0].response;
                if(fileName.startsWith("file:/")) fileName = fileName.substring("file:/".length());
                File file = new File(getProjectActivity().getLocalFilesDir(), fileName);
                DebugMessage.println("read from file=" + file.getPath(), 1);
                // A missing file or a directory leaves the quest without a recording.
                if(file.exists() && !file.isDirectory()) {
                    readLatency(null, null, msa[0].latency);
                    recordFile = file;
                    showPic();
                }
            } catch(Exception e) {
                DebugMessage.println(e);
            }
        }
    }

    @Override
    public void setProperty(String key, String val) {
        // The superclass sees every key first. Blank values are then ignored, so their fields keep
        // their current values.
        super.setProperty(key, val);
        if(val != null && !val.trim().equals("")) {
        	if(key.equals("file")) {
        		videoPath = val;
        	} else if (key.equals("volume")) {
            	volume = Utils.StrToInt(val, 90);
            } else if(key.equals("maxDuration")) {
                setMaxDuration(val);
            } else if(key.equals("maxFilesize")) {
                setMaxFilesize(val);
            } else if(key.equals("quality")) {
            	quality = Utils.StrToInt(val, 1);
            } else if(key.equals("maskPicture")) {
            	maskPicturePath = val;
            } else if(key.equals("chooseCamera")) {
            	chooseCamera = Utils.StrToInt(val, 1);
            } else if(key.equals("changeLocation")) {
            	// Only the exact text "false" turns this off; "no" or "0" give true.
            	changeLocation = val.equals("false") ? false : true;
            } else if(key.equals("previewLocation")){
            	previewLocation = Utils.StrToInt(val, 0);
            } else if(key.equals("previewSize")) {
            	previewSize = Utils.StrToInt(val, 20)/100.0;
            }
        }
    }
    
    private void setMaxFilesize(String val) {
        // Megabytes to bytes: 50 gives 50 * 1024 * 1024 = 52,428,800.
        maxFilesize = Utils.StrToInt(val, 50) * 1024 * 1024L;
	}

	private void setMaxDuration(String val) {
        // Seconds to milliseconds: 600 gives 600,000.
        maxDuration = Utils.StrToInt(val, 600) * 1000;
    }
    
    /**
     * The asset is copied into the temp dir under its base name. An IOException during the copy is
     * logged and the possibly partial file is still returned. Errors while closing the streams
     * propagate to the caller.
     */
    private File copyAssets(String name) throws IOException {
        File file = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getProjectActivity().openAsset(name);
            file = new File(getProjectActivity().getTempDir(), getFileName(name));
            file.deleteOnExit();
            out = new FileOutputStream(file);
            copyFile(in, out);
            out.flush();
        }
        catch(IOException e) {
            DebugMessage.println(e);
        }
        finally {
            if(in != null) in.close();
            if(out != null) out.close();
        }
        return file;
    }


    private String getFileName(String filepath) {
        // The text up to the last separator is removed: "media/clip.mp4" gives "clip.mp4",
        // and "a/b/c.mp4" gives "c.mp4".
        int idx = filepath.lastIndexOf("/");
        if(idx == -1) {
            // A backslash is only looked for when the path has no forward slash.
            idx =  filepath.lastIndexOf("\\");
        }
        return  (idx != -1 ? filepath.substring(idx + 1) : filepath);
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read returns -1.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
    
	/**
	 * Deletes the temp copies of the video and of any pending recording. The kept recording in the
	 * local files dir is not deleted; only its reference is dropped.
	 */
	public void close() {
        if(imageView != null) {
            imageView.setOnClickListener(null);
            imageView = null;
        }
        recordFile = null;
        videoPath = null;
        
        if(videoFile != null) {
        	DebugMessage.println("delete temp video file:" + videoFile);
        	if(videoFile.exists() && !videoFile.delete()) {
        		videoFile.deleteOnExit();
        	}
        	videoFile = null;
        }
        
    	if(tempFile != null) {
    		DebugMessage.println("delete temp record file:" + tempFile);
    		if(tempFile.exists() && !tempFile.delete()) {
        		tempFile.deleteOnExit();
        	}
    		tempFile = null;
        }
    }
}
