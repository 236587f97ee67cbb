package ims.mobile.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.LogOutputStream;
import ims.mobile.common.SystemClock;
import ims.mobile.encrypt.DesEncrypter;
import ims.mobile.files.FileContent;
import ims.mobile.lib.R;
import ims.mobile.res.RES;
import ims.mobile.synchro.CheckDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public abstract class CadasActivity extends AppCompatActivity implements
		OnSharedPreferenceChangeListener {

	/** request code for permission of access media. */
	public static final int PERM_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	/** request code for the permissions required by a project. */
	public static final int PERM_REQUEST_PROJECT = 0;
	/** <code>true</code> while a permission request is in progress. */
	private boolean permissionCheckStarted = false;
	/**
	 * The <code>PREF_MODE</code> parameter determines the desired access mode for the
	 * <code>SharedPreference</code>
	 */
	public static final int PREF_MODE = 0;
	/** Package name of the IMS mobile application. */
	public static final String PACKAGE_IMS_MOBILE = "ims.mobile";
	/** preference key. */
	public static final String KEY_USERNAME = "username_preference";
	/** preference key. */
	public static final String KEY_PASSWORD = "password_preference";
	/** preference key. */
	public static final String KEY_SERVER = "server_preference";
	/** preference key. */
	public static final String KEY_SECURE = "secure_preference";
	/** preference key. */
	public static final String KEY_REMEMBER = "remember_preference";
	/** preference key. */
	public static final String KEY_AUTH = "authenticated_preference";
	/** preference key. */
	public static final String KEY_DEBUG = "debug_preference";
	/** preference key. */
	public static final String KEY_TESTMODE = "testmode_preference";
	/** preference key. */
	public static final String KEY_FULLSCREEN = "fullscreen_preference";
	/** preference key. */
	public static final String KEY_KIOSKMODE = "kioskmode_preference";
	/** preference key. */
	public static final String KEY_ORIENTATION = "orientation_preference";
	/** preference key. */
	public static final String KEY_AUTOSYNC = "autosync_preference";
	/** preference key. */
	public static final String KEY_LANGUAGE = "language_preference";
	/** preference key. */
	public static final String KEY_LAST_UPDATE = "lastUpdate";
	/** preference key. */
	public static final String KEY_SEND_INTERRUPTED = "send_interrupted";
	/** preference key. */
	public static final String KEY_ASK_GOOGLEAPI = "ask_for_google_api";
	/** intent parameter's key. */
	protected static final String EXTRAS_PREVIEW = "extras_preview";
	/** intent parameter's key. */
	public static final String EXTRAS_ISDEBUG = "extras_debug";
	/** intent parameter's key. */
	public static final String EXTRAS_ISTEST = "extras_test";
	/** intent parameter's key. */
	public static final String EXTRAS_ISAUTOSYNC = "extras_autosync";
	/** intent parameter's key. */
	public static final String EXTRAS_ORIENTATION = "extras_orientation";
	/** intent parameter's key. */
	protected static final String EXTRAS_LANG = "extras_lang";
	/** intent parameter's key. */
	public static final String EXTRAS_AUTH = "extras_auth";
	/** intent parameter's key. */
	protected static final String EXTRAS_AUTORUN = "extras_auto_run";
	/** intent parameter's key. */
	public static final String EXTRAS_ISFULLSCREEN = "extras_fullscreen";

	/** request code of the date change activity. */
	public static final int DATE_CHANGE = 499;

	/** request code of the document tree picker. */
	public static final int REQUEST_DOCUMENT = 497;

	public static final int PERM_REQUEST_TRACKING = 2;
	
	/** properties. */
	private Properties properties = new Properties();

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/** Handler for the UI thread. */
	private final Handler uiThreadCallback = new Handler();
	/** Set to <code>true</code> if render thread crashed. */
	protected boolean isException = false;

	protected long back_pressed_time;

	public CadasActivity() {
		Thread.setDefaultUncaughtExceptionHandler(unCaughtExceptionHandler);
		System.setErr(new PrintStream(new LogOutputStream(true)));
		System.setOut(new PrintStream(new LogOutputStream(false)));
		RES.ca = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SystemClock.reload();
		setRequestedOrientation(getOrientation());
		if (isDebug()) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				if (!checkDir(getLogDir())) {
					DebugMessage.setLogFile(null);
					Toast.makeText(this,
							getString(R.string.main_noWrite, getLogDir()),
							Toast.LENGTH_LONG).show();
					setDebug(false);
				} else {
					DebugMessage.setLogFile(this);
					Toast.makeText(this, getString(R.string.main_debug),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		DebugMessage.println(
				"requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + data);
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DATE_CHANGE) {
			CheckDate.dateChange = false;
		} else if (requestCode == REQUEST_DOCUMENT) {
			if (resultCode != Activity.RESULT_OK) {
				Toast.makeText(this, R.string.perm_persistedCanceled,
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				if (data != null) {
					Uri rootDocument = data.getData();
					if (Build.VERSION.SDK_INT >= 19) {
						saveAccess(data);
					}
					DocumentFile df = DocumentFile.fromTreeUri(this, rootDocument);
					DocumentFile[] list = df.listFiles();
					DebugMessage.println("uri:" + df.getUri() + " list count:" + (list == null ? null : list.length));
					for(DocumentFile f : list) {
						DebugMessage.println("* "+f.getName());
					}
					finish();
				} else {
					Toast.makeText(this, R.string.perm_persistedError, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
	}
	
	/** @return the Shared preferences. */
	protected SharedPreferences getPref() {
		return PreferenceManager
				.getDefaultSharedPreferences(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals(KEY_ORIENTATION)
				|| key.equals(EXTRAS_ORIENTATION)) {
			setRequestedOrientation(getOrientation());
		} else if (key.equals(KEY_PASSWORD)) {
			setPassword(getPassword());
		} else if (key.equals(KEY_DEBUG)) {
			if (isDebug()) {
				if (!checkDir(getLogDir())) {
					DebugMessage.setLogFile(null);
					Toast.makeText(this,
							getString(R.string.main_noWrite, getLogDir()),
							Toast.LENGTH_LONG).show();
					setDebug(false);
				} else {
					DebugMessage.setLogFile(this);
					Toast.makeText(this, getString(R.string.main_debug),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				DebugMessage.setLogFile(null);
			}
		}
	}

	public Object getParamDefValue(String key) {
		Object o = null;
		if (key.equals(KEY_USERNAME)) {
			o = "";
		} else if (key.equals(KEY_PASSWORD)) {
			o = "";
		} else if (key.equals(KEY_SERVER)) {
			o = "";
		} else if (key.equals(KEY_SECURE)) {
			o = true;
		} else if (key.equals(KEY_REMEMBER)) {
			o = false;
		} else if (key.equals(KEY_AUTH)) {
			o = false;
		} else if (key.equals(KEY_DEBUG)) {
			o = false;
		} else if (key.equals(KEY_ORIENTATION)) {
			o = String.valueOf(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (key.equals(KEY_AUTOSYNC)) {
			o = false;
		} else if (key.equals(KEY_LANGUAGE)) {
			o = "";
		} else if (key.equals(KEY_TESTMODE)) {
			o = false;
		} else if (key.equals(KEY_FULLSCREEN)) {
			o = false;
		} else {
			DebugMessage.println(new IllegalArgumentException(
					"Default value not set for key: " + key));
		}
		return o;
	}

	/**
	 * Retrieval of the stored preferences.
	 * 
	 * @param key
	 *            the preference key
	 * @return The value of the stored preference, or the default value if there is no value
	 *         for this key.
	 */
	protected Object getPreference(String key) {
		SharedPreferences appPref = getPref();
		return appPref.contains(key) ? appPref.getAll().get(key)
				: getParamDefValue(key);
	}

	/** @return the User name. */
	public String getUsername() {
		return (String) getPreference(KEY_USERNAME);
	}

	/**
	 * Get the user's password, decrypted.
	 * 
	 * @return the password
	 */
	public String getPassword() {
		return getPassword(false);
	}

	/**
	 * Get the user's password.
	 * 
	 * @param encrypted
	 *            if the result will be encoded.
	 * @return the password
	 */
	public String getPassword(boolean encrypted) {
		String s = null;
		try {
			s = decryptPassword((String) getPreference(KEY_PASSWORD), encrypted);
		} catch (Exception e) {
			DebugMessage.println(e);
		}
		return s;
	}

	/**
	 * Set the user's password with encode.
	 * 
	 * @param password
	 *            the password
	 */
	public void setPassword(String password) {
		Editor editor = getPref().edit();
		editor.putString(KEY_PASSWORD, encryptPassword(password));
		editor.commit();
	}

	/**
	 * Decrypt the encrypted password
	 * 
	 * @param password
	 *            the password
	 * @return the decrypted password
	 */
	private String decryptPassword(String password, boolean encrypted) {
		if (!encrypted && password.startsWith("enc:")) {
			return new DesEncrypter("ENCRYPTION_KEY_PLACEHOLDER").decrypt(
					password.substring("enc:".length()));
		} else {
			return password;
		}
	}

	/**
	 * Encrypt the entered password
	 * 
	 * @param password
	 *            the password
	 * @return the encrypted password
	 */
	private String encryptPassword(String password) {
		if (password == null || password.equals("")) {
			password = "";
		} else if (!password.startsWith("enc:")) {
			password = "enc:" + new DesEncrypter("ENCRYPTION_KEY_PLACEHOLDER").encrypt(password)
					.trim();
		} else {
			try {
				new DesEncrypter("ENCRYPTION_KEY_PLACEHOLDER").decrypt(password
						.substring("enc:".length()));
			} catch (Exception e) {
				DebugMessage.println(e);
				password = "";
			}
		}
		return password;
	}

	/** @return the Server. */
	public String getServer() {
		return (String) getPreference(KEY_SERVER);
	}

	/** @return the secure connection flag */
	public boolean isSecureConn() {
		return ((Boolean) getPreference(KEY_SECURE)).booleanValue();
	}

	/** @return <code>true</code> if authenticated. */
	public boolean isAuth() {
		return ((Boolean) getPreference(KEY_AUTH)).booleanValue();
	}

	/** @return <code>true</code> if is application debug mode. */
	public boolean isDebug() {
		return ((Boolean) getPreference(KEY_DEBUG)).booleanValue();
	}

	/** turn debug mode on and off */
	public void setDebug(boolean debug) {
		Editor editor = getPref().edit();
		editor.putBoolean(KEY_DEBUG, debug);
		editor.commit();
	}

	/** @return the orientation. */
	public int getOrientation() {
		return Integer.parseInt((String) getPreference(KEY_ORIENTATION));
	}

	/** @return the full screen flag. */
	public boolean isFullScreen() {
		return ((Boolean) getPreference(KEY_FULLSCREEN)).booleanValue();
	}

	/** @return <code>true</code> if is autosynchronization mode. */
	public boolean isAutoSync() {
		return ((Boolean) getPreference(KEY_AUTOSYNC)).booleanValue();
	}

	/** @return the language. */
	public String getLanguage() {
		return (String) getPreference(KEY_LANGUAGE);
	}

	/** @return last update date. */
	public String getLastUpdate() {
		return (String) getPreference(KEY_LAST_UPDATE);
	}

	/** set last update date. */
	public void setLastUpdate() {
		Editor editor = getPref().edit();
		editor.putString(KEY_LAST_UPDATE, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(SystemClock.currentTimeMillis())));
		editor.commit();
	}

	/**
	 * get root directory to write files into
	 * 
	 * @return File
	 */
	@Deprecated // use getExternalFilesDir
	private File getRoot() {
		boolean m = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		return m ? Environment.getExternalStorageDirectory()
				: getFilesDir();
	}

	@Deprecated // use getExternalFilesDir
	private File getCadasDataDir() {
		return new File(getRoot(), "cadas");
	}

	/** @return the temporary dir. */
	public String getTemp() {
		return "temp";
	}

	public File getTempDir() {
		File temp = new File(getExternalFilesDir(null), getTemp());
		if(Build.VERSION.SDK_INT < 29) {
			temp = new File(getCadasDataDir(), getTemp());
		}
		if (!checkFileDir(temp)) {
			DebugMessage.println("Failed to create directory " + temp.getPath(), 3);
			temp = getExternalFilesDir(null);
		}
		return temp;
	}

	/** @return the log dir. */
	public String getLogDir() {
		return "log";
	}

	/**
	 * Runs the specified runnable on the UI thread.
	 * 
	 * @param r
	 *            The runnable to be executed on the UI thread.
	 */
	public void post(Runnable r) {
		uiThreadCallback.post(r);
	}

	/**
	 * Show a message in UI thread.
	 * 
	 * @param text
	 *            The text message resource ID.
	 * @param duration
	 *            How long to display the message be. Can be either
	 *            {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
	 */
	public void showToastInUiThread(final int text, final int duration) {
		showToastInUiThread(getString(text), duration);
	}

	/**
	 * Show a message in UI thread.
	 * 
	 * @param text
	 *            The message.
	 * @param duration
	 *            How long to display the message be. Can be either
	 *            {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
	 */
	public void showToastInUiThread(final CharSequence text, final int duration) {
		post(new Runnable() {
			public void run() {
				Toast.makeText(CadasActivity.this, text, duration).show();
			}
		});
	}

	/**
	 * Check to see if the directory is writable.
	 * 
	 * @param dir
	 *            The directory to be checked
	 * @return true success, false otherwise
	 */
	public boolean checkFileDir(File dir) {
		OutputStream os = null;
		boolean rtn = true;
		try {
			String fn = dir.getPath() + "/" + "dummy.txt";
			DebugMessage.println(fn, 1);
			dir.mkdirs();
			File f = new File(fn);
			os = new FileOutputStream(f);
			os.write(new byte[10]);
			os.close();
			f.delete();
			return rtn;
		} catch (Exception e) {
			try {
				checkPermission(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERM_REQUEST_WRITE_EXTERNAL_STORAGE);
			} catch (NullPointerException ex) {
				DebugMessage.println("Permissions not set yet: " + ex.getMessage(), 3);
			   return false;
			}
			DebugMessage.println(e);
			rtn = false;
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e1) {
				}
		}
		return rtn;
	}

	public boolean checkDir(String dir) {
		OutputStream os = null;
		boolean rtn = true;
		String fn = "dummy.txt";
		try {
			DebugMessage.println(fn, 1);
			FileContent fc = new FileContent(this, null);
			os = fc.getFileOutputStream(dir, fn);
			os.write(new byte[10]);
			os.close();
			fc.deleteFile(dir, fn);
			return rtn;
		} catch (Exception e) {
			try {
				checkPermission(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERM_REQUEST_WRITE_EXTERNAL_STORAGE);
			} catch (NullPointerException ex) {
				DebugMessage.println("Permissions not set yet: " + ex.getMessage(), 3);
				return false;
			}
			DebugMessage.println(e);
			rtn = false;
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e1) {
				}
		}
		return rtn;
	}

	/**
	 * close app on double press back key
	 */
	protected void close2Presses() {
		if (back_pressed_time + 2000 > SystemClock.currentTimeMillis()) {
			super.onBackPressed(); // let Android close the app
		} else {
			Toast.makeText(getBaseContext(),
					getText(R.string.menu_exit_app), Toast.LENGTH_SHORT)
					.show();
		}
		back_pressed_time = SystemClock.currentTimeMillis();

	}
	
	public void close() {
		AlertDialog.Builder builder = new Builder(this)
				.setMessage(getString(R.string.main_questExit))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.main_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								finish();
							}
						})
				.setNegativeButton(getString(R.string.main_no),
						null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Checks if the passed in intent action is available (i.e., if the requisite application is
	 * installed).
	 * 
	 * @param action The action to pass to the intent.
	 * @return true if the intent is available, or false if its not.
	 */
	public boolean isIntentAvailable(String action) {
		final PackageManager packageManager = getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
			packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Check for availability of the internet connection and ask about settings.
	 * 
	 * @param askForSettings
	 *            if true, ask user to open settings if no internet connection
	 * @return true internet connection found,  false no internet connection
	 */
	public boolean isNetworkAvailableWithQuestion(boolean askForSettings) {
		boolean isConnected = Info.isNetworkAvailable(this);
		if (!isConnected) {
			if(askForSettings) {
				AlertDialog.Builder adb = new AlertDialog.Builder(this)
						.setTitle(R.string.synchro_noConnectionTitle)
						.setMessage(R.string.synchro_noConnectionDesc)
						.setPositiveButton(R.string.synchro_settings,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showInternetSetting();
									}
								})
						.setNegativeButton(android.R.string.cancel, null);
				adb.create();
				adb.show();
			}
		}
		return isConnected;
	}

	/** shows the wireless settings */
	public void showInternetSetting() {
		try {
			Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			startActivity(i);
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}

	/**
	 * return free space in sdcard
	 * 
	 * @return long free space on sdcard
	 */
	public long freeSpace() {
		StatFs stat;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			stat = new StatFs(Environment.getExternalStorageDirectory()
					.getPath());
			stat.restat(Environment.getExternalStorageDirectory().getPath());
		} else {
			stat = new StatFs(Environment.getRootDirectory()
					.getAbsolutePath());
			stat.restat(Environment.getRootDirectory()
					.getAbsolutePath());
		}
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	private Integer cadasCapiVersion = null;

	public Integer getCadasCapiVersion() {
		if (cadasCapiVersion == null) {
			try {
				cadasCapiVersion = getPackageManager().getPackageInfo(
						"ims.mobile", 0).versionCode;
			} catch (NameNotFoundException e) {
				DebugMessage.println(e.getMessage(), 3);
			} catch (Throwable e) {
				DebugMessage.println(e);
			}
		}
		return cadasCapiVersion;
	}

	public String getCadasCapiVersionTxt() {
		return getCadasCapiVersion() == null ? ""
				: String.valueOf(getCadasCapiVersion() / 10.0);
	}

	private volatile boolean alertWait = false;

	protected DialogInterface.OnDismissListener quitLooperOnDismiss() {
		return new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				Looper.myLooper().quit();
			}
		};
	}

	/**
	 * produces alert that displayed for certain milliseconds only (for running in background)
	 * 
	 * @param str message to be alerted
	 * @param waitTime milliseconds to wait before end
	 */
	public void alert(final String str, long waitTime) {
		alertWait = waitTime > 0;
		Thread thr = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				AlertDialog.Builder builder = new Builder(CadasActivity.this)
						.setMessage(str)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										alertWait = false;
									}
								});
				AlertDialog alert = builder.create();
				alert.setOnDismissListener(quitLooperOnDismiss());
				alert.show();
				Looper.loop();
			}
		});
		thr.start();
		long time = System.currentTimeMillis();
		while (alertWait && (System.currentTimeMillis() - time < waitTime)) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				// ignore this
			}
		}
	}
	
	// EXCEPTION
	
	private UncaughtExceptionHandler unCaughtExceptionHandler = new UncaughtExceptionHandler() {
		public void uncaughtException(final Thread thread, final Throwable ex) {
			isException = true;
			DebugMessage.println("-------------------- UncaughtExceptionHandler ----------------------");
			DebugMessage.println(thread.toString());
			DebugMessage.println(ex);
			DebugMessage.setLogFile(null);
			
			// a crash in WebViewDatabase.initDatabase gets its own message
			
			if (ex.getStackTrace()[0].toString().indexOf("android.webkit.WebViewDatabase.initDatabase") == -1) {
				new Thread() {
					public void run() {
						Looper.prepare();
						Toast.makeText(getApplicationContext(), getString(R.string.main_uncaughtException, ex.getMessage()), Toast.LENGTH_LONG).show();
						Looper.loop();
					}
				}.start();
			} else {
				new Thread() {
					public void run() {
						Looper.prepare();
						Toast.makeText(getApplicationContext(), R.string.main_propConvertError, Toast.LENGTH_LONG).show();
						Looper.loop();
					}
				}.start();
			}
			defaultUEH.uncaughtException(thread, ex);
		}
	};
	
	private UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

	public boolean checkPermission(final String[] perm, final int requestCode) {
		boolean granted = false;
		if(!permissionCheckStarted) {
			if ((ContextCompat.checkSelfPermission(this, perm[0]) == PackageManager.PERMISSION_GRANTED)) {
				granted = true;
			} else {
				permissionCheckStarted = true;
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm[0])) {
					// Provide an additional rationale to the user. This would happen if the user denied the
					// request previously, but didn't check the "Don't ask again" checkbox.
					Thread thr = new Thread(new Runnable() {
						public void run() {
							Looper.prepare();
							AlertDialog.Builder builder = new Builder(CadasActivity.this)
									.setMessage(R.string.perm_changeQuest)
									.setCancelable(false)
									.setPositiveButton(R.string.main_yes,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													ActivityCompat.requestPermissions(CadasActivity.this,
															perm,
															requestCode);
												}
											}).setNegativeButton(R.string.main_no,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															permissionCheckStarted = false;
															if(requestCode == PERM_REQUEST_PROJECT) finish();
														}
													});
							AlertDialog alert = builder.create();
							alert.setOnDismissListener(quitLooperOnDismiss());
							alert.show();
							Looper.loop();
						}
					});
					thr.start();
				} else {
					// Request permission. It's possible this can be auto answered if device policy
					// sets the permission in a given state or the user denied the request previously
					// and checked "Never ask again".
					ActivityCompat.requestPermissions(CadasActivity.this,
							perm,
							requestCode);
				}
			}
		}
		return granted;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		permissionCheckStarted = false;
		switch(requestCode) {
			case PERM_REQUEST_WRITE_EXTERNAL_STORAGE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showToastInUiThread(R.string.perm_repeatTast, Toast.LENGTH_SHORT);
			} else {
				alert(getString(R.string.perm_notGranted), 0);
			}
			break;
			case PERM_REQUEST_PROJECT:
				for(int res : grantResults) {
					if(res != PackageManager.PERMISSION_GRANTED) {
						infoAndFinish();
						return;
					}
				}
				finish();
			break;
			default:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showToastInUiThread(R.string.perm_keepUsing, Toast.LENGTH_SHORT);
				} else {
					infoAndFinish();
				}
		}
	}
	
	private void infoAndFinish() {
		Thread thr = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				AlertDialog.Builder builder = new Builder(CadasActivity.this)
						.setMessage(R.string.perm_notGrantedClose)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.setOnDismissListener(quitLooperOnDismiss());
				alert.show();
				Looper.loop();
			}
		});
		thr.start();
	}

	@TargetApi(21)
	protected boolean checkPersistedUriPermissions() {
		int permissions = getContentResolver().getPersistedUriPermissions().size();
		DebugMessage.println("PersistedUriPermissions:" + permissions);
		if(permissions > 0) {
			return true;
		} else {
			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					AlertDialog.Builder builder = new Builder(CadasActivity.this)
							.setTitle(R.string.perm_persistedTitle)
							.setMessage(R.string.perm_persistedInfo)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									openDocumentPicker();
								}
							}).setIcon(R.drawable.indicator_input_error);
					AlertDialog alert = builder.create();
					alert.setOnDismissListener(quitLooperOnDismiss());
					alert.show();
					Looper.loop();
				}
			}).start();
		}
		return false;
	}

	@TargetApi(21)
    private void openDocumentPicker() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		if(Build.VERSION.SDK_INT >= 29) {
			intent = createIntent();
		} else {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra("android.provider.extra.SHOW_ADVANCED", true);// show advanced storage locations too
		}
		DebugMessage.println("Open document picker:"+intent);
		startActivityForResult(intent, REQUEST_DOCUMENT);
    }
	
	@TargetApi(29)
	private Intent createIntent() {
		StorageManager sm = getSystemService(StorageManager.class);
		return sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
	}
	
	@TargetApi(19)
    private void saveAccess(Intent intent) {
        int takeFlags = intent.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getContentResolver().takePersistableUriPermission(intent.getData(), takeFlags);
    }
}
