/*
 * Captures a photo as the answer to a question. A tap activates the question and starts the camera
 * app, which writes into a new file in the local files directory. The result comes back through
 * onActivityResult to setPic, which keeps the new file or falls back to the previous one, then
 * asks for a new layout. onMeasure then decodes the picture on a background thread, scaled to the
 * view width and rotated by its EXIF orientation. The answer stores only the file name, and
 * readAns resolves that name in the same directory.
 */
package ims.mobile.ctrls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoQuest extends AbstractQuest 
		implements View.OnClickListener, ActivityResultListener {

	/**
	 * photoFile is the current picture. oldFile holds the previous valid picture while a capture
	 * is pending, so a cancelled capture can fall back to it.
	 */
	private File photoFile = null;
	private File oldFile;
	private ImageView imageView;
	/**
	 * The width the picture was last drawn at; 0 forces a redraw on the next measure.
	 */
	private int lastWidth;

	public PhotoQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
	}

	@Override
	public void onClick(View view) {
		// A tap first makes this question the active one, then opens the camera.
		if (! isActive())
			getScreen().setActive(this);
		startCamera();
	}

	@Override
	public void initGUI() {
		super.initGUI();
		imageView = new AppCompatImageView(getProjectActivity());
		Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.photo);
		imageView.setImageBitmap(picture);
		addView(imageView);
		setOnClickListener(this);
	}

	@Override
	public boolean checkCanGo() {
		// An optional question can always move on; a required one needs an existing, non-empty
		// photo file.
		return ! isAnswerRequired()
				|| isPhotoValid(photoFile);
	}

	private boolean isPhotoValid(File file) {
		DebugMessage.println("photoFile "+file+":"+((file==null) ? null : (! file.exists() ? "not exists" : file.length())));
		return file!=null && file.exists() && file.length()>0;
	}

	@Override
	public void clear() {
		// Only the reference is dropped; the file on disk stays.
		photoFile = null;
		if (imageView!=null) {
			imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.photo));
		}
		setChanged();
	}

	private void startCamera() {
		try {
			ProjectActivity pa = getProjectActivity();
			if (! Info.isCameraAvailable(pa)) {
				Toast.makeText(pa, pa.getString(R.string.quest_cameraNotFound), Toast.LENGTH_SHORT).show();
				return;
			} 
			if (! pa.isIntentAvailable(MediaStore.ACTION_IMAGE_CAPTURE)) {
				Toast.makeText(pa, pa.getString(R.string.quest_cameraNotReady), Toast.LENGTH_SHORT).show();
				return;
			}
	
			// The current photo is set aside before a new target file is created, so setPic can
			// restore it or delete it.
			if (isPhotoValid(photoFile)) {
				oldFile = photoFile;
			}
			photoFile = genPhotoFile();
			if (photoFile==null) {
				Toast.makeText(pa, pa.getString(R.string.quest_photoWriteProblem), Toast.LENGTH_SHORT).show();
			} else {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Uri photoURI = Uri.fromFile(photoFile);
				// Above API 19 the file is shared through a FileProvider URI, with the package
				// name plus ".fileprovider" as authority and read permission granted. Older
				// versions get a plain file URI.
				if (Build.VERSION.SDK_INT > 19) {
					photoURI = FileProvider.getUriForFile(pa,
							pa.getPackageName()+".fileprovider",
							photoFile);
					takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}				
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				// The result comes back through onActivityResult under REQUEST_CAMERA.
				pa.startQuestIntent(this, takePictureIntent, ProjectActivity.REQUEST_CAMERA);
			}
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ProjectActivity.REQUEST_CAMERA) { 
			DebugMessage.println("resultCode:"+resultCode
					+" photoFile:"+(photoFile==null ? null : ((! photoFile.exists()) ? "not exists" : photoFile.length())));
			setPic(resultCode, data);
		}
	}

	public File genPhotoFile() {
		File file;
		// When the local files directory cannot be written, a toast names its path and null is
		// returned, which startCamera reports as a write problem.
		if (! getProjectActivity().checkFileDir(getProjectActivity().getLocalFilesDir())) {
			Toast.makeText(getProjectActivity(), 
					getProjectActivity().getString(R.string.main_noWrite,
							getProjectActivity().getLocalFilesDir().getPath()), Toast.LENGTH_LONG).show();
			file = null;
		} else {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			// Names follow IMG_, the question's inner id, the address id and a yyyyMMdd_HHmmss
			// time stamp, joined by underscores, with a .jpg ending.
			String fileName = "IMG_"+getQuestion().getInnerId()+"_"
					+getProjectActivity().getInterviewView().getAddress().addressId
					+"_"+timeStamp+".jpg";
			
			file = new File(getProjectActivity().getLocalFilesDir(), fileName);
		}
		return file;
	}

	public void setPic(int resultCode, Intent data) {
		try {
			// A result other than OK deletes the target file created before the capture, falling
			// back to deleteOnExit.
			if (resultCode!=Activity.RESULT_OK) {
				if (photoFile!=null) {
					if (! photoFile.delete())
						photoFile.deleteOnExit();
				}
				photoFile = null;
			}
			// Additional check if we receive URI only (no File)
			if (data!=null && photoFile==null && data.getData()!=null && new File(data.getData().getPath()).exists()) {
				photoFile = new File(data.getData().getPath());
			}
			// A missing or empty new photo falls back to the previous one. oldFile is cleared so
			// the next step does not delete it.
			if (! isPhotoValid(photoFile) && isPhotoValid(oldFile)) {
				photoFile = oldFile;
				oldFile = null;
				DebugMessage.println("Picture canceled (code:"+resultCode+") or missing - restore oldFile:"+photoFile);
			}
			// An oldFile still set here has been replaced by a valid new photo, so it is deleted.
			if (oldFile!=null) {
				if (! oldFile.delete())
					oldFile.deleteOnExit();
				oldFile = null;
			}
			if (isPhotoValid(photoFile)) {
				// Zeroing lastWidth together with requestLayout makes onMeasure redraw the new
				// picture.
				lastWidth = 0; 
				requestLayout();
				setLatency(null, null);
				setChanged();
				onAfter();
			} else {
				getProjectActivity().showToastInUiThread(R.string.quest_photoTryAgain, Toast.LENGTH_LONG);
			}
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Decoding runs only when the measured width changes, not on every measure pass.
		if (isPhotoValid(photoFile)) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			if (width!=lastWidth) {
				showPic(width);			
				lastWidth = width;
			}
		}
	}

	private void showPic(final int width) {
		// The dialog stays up while a background thread decodes, and the finally block dismisses
		// it whether or not decoding succeeds.
		final ProgressDialog dialog = new ProgressDialog(getProjectActivity());
		dialog.setMessage(getProjectActivity().getString(R.string.target_wait));
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ExifInterface ei = new ExifInterface(photoFile.getAbsolutePath());
					// -1 comes back when the photo has no orientation tag, and that value skips
					// the rotation below.
					int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

					// Get the targeted size of the image
					final int targetW = width;
					final int targetH = -1;
	        
					// Get the dimensions of the bitmap
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					// The first decode reads only the dimensions, and the sample size is computed
					// from them. The second decode produces the reduced bitmap.
					bmOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(photoFile.getAbsolutePath(), bmOptions);
	        
					// Determine how much to scale down the image
					bmOptions.inJustDecodeBounds = false;
					bmOptions.inSampleSize = Utils.calculateInSampleSize(bmOptions, targetW, targetH);
	        
					// Decode the image file into a Bitmap sized to fill the view
					final Bitmap sampled = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), bmOptions);
					int photoW = bmOptions.outWidth;
					int photoH = bmOptions.outHeight;

					// For 90 and 270 degree rotations the picture's height becomes its displayed
					// width, so the scale uses photoH. A photo 1500 high, drawn at width 1000,
					// scales by about 0.667.
					float scaleFactor =  (float) (targetW)*1F / (float) photoW;
					if (orientation==ExifInterface.ORIENTATION_ROTATE_90 || orientation==ExifInterface.ORIENTATION_ROTATE_270) {
						scaleFactor =  (float) (targetW)*1F / (float) photoH;
					} 
			           
					Matrix matrix = new Matrix();
					if (orientation>0) {
						float rotate = 0;
						switch (orientation) {
						// Flips are not mirrored; they leave rotate at 0.
						case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: 
					       break;
						case ExifInterface.ORIENTATION_FLIP_VERTICAL: 
					       break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate = 270;
							break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotate = 90;
							break;
						}
						matrix.postRotate(rotate);
					}
					matrix.postScale(scaleFactor, scaleFactor);
					
					// Rotation and scale are applied in one createBitmap call, after which the
					// sampled bitmap is recycled.
					final Bitmap retBm = Bitmap.createBitmap(
							sampled, 
							0, 0, 
							bmOptions.outWidth, bmOptions.outHeight, 
							matrix, true);
					sampled.recycle();

					// The view is updated on the UI thread, and only if close has not yet cleared
					// imageView.
					getProjectActivity().post(new Runnable() {
						@Override
						public void run() {
							if (imageView!=null) {
								imageView.setImageBitmap(retBm);
							}
						}
					});
				} catch (Throwable e) {
					DebugMessage.println(e);
					getProjectActivity().showToastInUiThread(R.string.quest_photoLoadError, Toast.LENGTH_SHORT);
				} finally {
					dialog.dismiss();
				}
			}
		}).start();
	}

	@Override
	public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
		MDSetAnswer answer;
		MDSetAnswer[] answers = null;
		if (photoFile!=null) {
			answer = new MDSetAnswer();
			answer.code = null;
			answer.response = "file://" + photoFile.getName();
			answer.time = SystemClock.currentTimeMillis();
			answer.latency = getLatency(null, null);
			answers = new MDSetAnswer[]{answer};
		}
		return answers;
	}

	@Override
	protected void readAns() {
		MDSetAnswer[] answers = getStore(getStoreKey());
		// Anything other than exactly one stored answer leaves the question empty.
		if (answers==null || answers.length!=1)
			return;
		try {
			String fileName = answers[0].response;
			if (fileName.startsWith("file:/"))
				fileName = fileName.substring("file:/".length());
			File file = new File(getProjectActivity().getLocalFilesDir(), fileName); 
			DebugMessage.println("read from file="+file.getPath(), 1);
			if (file.exists() && ! file.isDirectory()) {
				// The full decode only proves that the file is a readable image. photoFile and
				// latency are restored only when it succeeds.
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap!=null) {
					readLatency(null, null, answers[0].latency);
					photoFile = file;
				}
			}
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}

	@Override
	public void close() {
		if (imageView!=null) {
			imageView.setOnClickListener(null);
			imageView = null;
		}
		photoFile = null;
		// A previous photo still held here is deleted, falling back to deleteOnExit.
		if (oldFile!=null) {
			if (! oldFile.delete())
				oldFile.deleteOnExit();
			oldFile = null;
		}
	}

}
