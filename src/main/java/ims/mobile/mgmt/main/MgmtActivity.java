/*
 * Entry activity of the management part. On creation it cleans the log and temp directories, loads
 * the installed projects and counts interviews waiting to be sent, then waits out a splash delay.
 * It then copies the current settings into the "ims.mobile" preferences and routes to the
 * preferences screen, a login dialog, the main menu or the synchro view. The current screen is
 * tracked in contentView, and back presses, activity results and the action-bar up button all
 * branch on its type. A background refresh recounts pending interviews and posts or cancels a
 * notification that reopens this activity straight into synchronisation.
 */
package ims.mobile.mgmt.main;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.NotificationCompat;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import ims.mobile.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.FileUtils;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.files.FileContent;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.mgmt.menu.MainMenu;
import ims.mobile.mgmt.synchro.InstalledApp;
import ims.mobile.mgmt.synchro.ProjectInfo;
import ims.mobile.mgmt.synchro.SynchroView;

import java.util.TreeMap;

public class MgmtActivity extends CadasActivity {
	
	public static final String KEY_SYNCHRO_SERVER = "synchroServer";
	public static final String KEY_SYNCHRO_USER = "synchroUser";
	public static final String PACKAGE_IMS_MOBILE_QPR = "ims.mobile.qpr_";
	public static final int REQUEST_PREFERENCES = 100;
	public static final int START_INTERVIEW = 498;
	public static final int REQUEST_APK = 500;
	protected static final String EXTRAS_START_SYNCHRO = "extras_start_synchro";
	/**
	 * Minimum time onCreate blocks before building the UI; the wait is polled in 100 ms steps.
	 */
	private static long SPLASH_TIME_OUT = 1000L; // 1sec
	public SharedPreferences preferences;
	/**
	 * Snapshot of auth2Str() taken when the preferences screen is launched; checkAuth compares it
	 * with a fresh snapshot to tell whether the login settings changed.
	 */
	private String oldAuth = "";
	/**
	 * Set when the last authentication attempt failed and cleared on success; while the settings
	 * are unchanged it makes checkAuth reject at once instead of authenticating again.
	 */
	private boolean authCheckedNegative = false;
	private View contentView;
	/**
	 * Number of .dat/.dats files across all local projects; refreshed by reloadProjectsInfo and
	 * read by the notification and the menu.
	 */
	private int int2Send;

	/**
	 * Installed projects keyed by string, kept in key order by the TreeMap; reloadProjectsInfo
	 * replaces the whole map from a worker thread.
	 */
	private TreeMap<String, ProjectInfo> projectsLocal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// From API 29 on, storage access depends on persisted URI permissions; without them
		// directory cleanup, interview counting and the login routing are all skipped.
		boolean hasStoragePermissions = true;
		if (Build.VERSION.SDK_INT >= 29) {
			hasStoragePermissions = checkPersistedUriPermissions();
		}
		// Add Delay SplashScreen
		long time = System.currentTimeMillis();

		if (hasStoragePermissions) {
			cleanLogAndTempDir();
		}
		projectsLocal = InstalledApp.getProjects(this);
		if (hasStoragePermissions) {
			int2Send = countInterviewsToSend();
		}

		//Enable Cookies
		CookieSyncManager.createInstance(this);
		
		try {
			// The delay is measured from the start of onCreate, so the cleanup and counting time
			// counts toward it; e.g. if that work took 700 ms, about three 100 ms sleeps remain.
			while (System.currentTimeMillis()- time < SPLASH_TIME_OUT) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			DebugMessage.println(e);
		}
		
		super.onCreate(savedInstanceState);
		
		//Nastaveni defaultnich hodnot
		setDefaultPreferences();

		//check login data != und zobrazeni menu
		if (hasStoragePermissions) {
			checkLoginData();

			//verze ve spodnim panelu
			TextView tv = (TextView)findViewById(R.id.version);
			if (tv!=null) tv.setText(getString(R.string.menu_version, getCadasCapiVersionTxt()));
		}

	}

	@Override
	protected void onResume(){
	    super.onResume();
	    CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause(){
	    super.onPause();
	    CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Opens the preferences screen when the stored auth flag is off or when username, password or
	 * server is empty; otherwise it moves on to loginDialog.
	 */
	private void checkLoginData() {
		DebugMessage.println("auth:"+isAuth()+", user:"+getUsername()+", server:"+getServer());
	    if (!isAuth() || Utils.isEmpty(getUsername()) || Utils.isEmpty(getPassword()) || Utils.isEmpty(getServer())) {
	    	showOpt();
	    } else {
	    	loginDialog();
	    }

	}
	
	/**
	 * With remember set, no login prompt is shown: a launch carrying EXTRAS_START_SYNCHRO (from
	 * the pending-interviews notification) goes straight to synchronisation, and any other launch
	 * goes to the main menu.
	 */
	private void loginDialog() {
	    if (isRemember()) {
	    	Bundle extras = getIntent().getExtras();
    		if (extras!=null && extras.containsKey(EXTRAS_START_SYNCHRO)) {
    			showSynchro();
    		} else {
    			showMenu();
    		}
	    } else {
	    	new LoginDialog(this, getUsername()).show();
	    }
	}

	public void showInfo(){
		setContentView(new InfoView(this));
	}
	
	public void showMenu() {
		checkNotification();
		setContentView(new MainMenu(this));
	}
	
	public void showOpt() {
		// isException is inherited; while it is set, the preferences screen is not opened and only
		// a debug line is written.
		if (isException) {
			DebugMessage.println("isException");
		} else {
	    	// The listener routes edits made in the preferences screen to
	    	// onSharedPreferenceChanged; oldAuth is captured before launch so checkAuth can detect
	    	// those edits on return.
	    	getPref().registerOnSharedPreferenceChangeListener(this);
	    	oldAuth = auth2Str();
			Intent launchPreferencesIntent = new Intent().setClass(this, Preferences.class);
			startActivityForResult(launchPreferencesIntent, REQUEST_PREFERENCES);
		}
	}

	private String auth2Str() {
		return "user:"+getUsername()+", pass:"+getPassword(true)+", server:"+getServer()+", secureConn:"+isSecureConn();
	}
	
	/**
	 * Every screen switch passes through here, so contentView always holds the current root view;
	 * the up arrow is hidden only on the main menu, where back goes to close2Presses instead.
	 */
	@Override
	public void setContentView(View view) {
		contentView = view;
		super.setContentView(view);
		ActionBar actionBar = getSupportActionBar();
	   	if (actionBar!=null) {
	   		if (view instanceof MainMenu) {
	   			actionBar.setDisplayHomeAsUpEnabled(false);
	   		} else {
	   			actionBar.setDisplayHomeAsUpEnabled(true);
	   		}
	   	}
	}
	
	public View getContentView() {
		return contentView;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from preferences always re-checks the credentials and then shows the menu
		// unless it is already showing; returning from an interview reloads the project counts;
		// any other result is forwarded to an open SynchroView.
		if (requestCode == REQUEST_PREFERENCES) {
			checkAuth(true);
	    	if (!(getContentView() instanceof MainMenu)) showMenu();
		} else if (requestCode == START_INTERVIEW) {
			reloadProjectsInfo();
		} else if (getContentView() instanceof SynchroView) {
			SynchroView sv = (SynchroView)getContentView();
			sv.notifyRequest(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Three outcomes. It rejects when any credential is empty, or when the settings are unchanged,
	 * not authenticated and the last attempt failed: it clears the flag, shows a toast and
	 * finishes if close is set. Unchanged and authenticated only confirms. Anything else runs
	 * Authentication with the current username and password.
	 */
	private void checkAuth(boolean close) {
		if (!isException) {
	    	String newAuth = auth2Str();
	    	DebugMessage.println("auth changed:" + !oldAuth.equals(newAuth));
	    	if ((oldAuth.equals(newAuth) && !isAuth() && authCheckedNegative) || Utils.isEmpty(getUsername()) || Utils.isEmpty(getPassword()) || Utils.isEmpty(getServer())) {
	    		setAuth(false);
	    		Toast.makeText(this, R.string.main_noLoginData, Toast.LENGTH_SHORT).show();
	    		if (close) finish();
	    	} else if (oldAuth.equals(newAuth) && isAuth()){
	    		Toast.makeText(this, getString(R.string.main_savedSettings), Toast.LENGTH_SHORT).show();
	    	} else {
	    		Authentication auth = new Authentication(this);
	    		// On failure the flag is cleared and the preferences screen reopens, which takes a
	    		// new oldAuth snapshot; authCheckedNegative then makes an unchanged retry fail
	    		// without a new request.
	    		auth.setNegativeAuthAction(new Authentication.AuthenticationAction() {
					@Override
					public void onAction() {
						setAuth(false);
						showOpt();
						authCheckedNegative = true;
					}
				});
	    		auth.setPossitiveAuthAction(new Authentication.AuthenticationAction() {
					@Override
					public void onAction() {
						post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MgmtActivity.this, getString(R.string.main_savedSettings), Toast.LENGTH_SHORT).show();
								showMenu();
							}
						});
						authCheckedNegative = false;
					}
				});
	    		auth.authenticate(getUsername(), getPassword());
	    	}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    boolean ret;
	    switch (menuItem.getItemId()) {
	    case android.R.id.home: {
	    	onBackPressed();
	        ret = true;
	        break;
	    }
	    default:
	        ret = false;
	    }
	    return ret;
	}
	
	/**
	 * In SynchroView, back leaves only if cancel() returns true, and it then reloads the counts
	 * and shows the menu; InfoView returns to the menu; on the main menu close2Presses decides;
	 * other views get the default behaviour.
	 */
	@Override
	public void onBackPressed() {
		DebugMessage.println("backPressed "+getWindow().getDecorView().getClass().getName(), 1);
		if (getContentView() instanceof SynchroView) {
			if (((SynchroView)getContentView()).cancel()) {
				reloadProjectsInfo();
				showMenu();
			}
		} else if (getContentView() instanceof InfoView) {
			showMenu();
		} else if (getContentView() instanceof MainMenu) {
			close2Presses();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Runs on a new thread. The menu refresh is posted and re-checks the view type, because the
	 * screen may have changed while the thread ran; any Throwable is only logged.
	 */
	private void reloadProjectsInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					projectsLocal = InstalledApp.getProjects(MgmtActivity.this);
					int2Send = countInterviewsToSend();
					checkNotification();
					if (getContentView() instanceof MainMenu) {
						post(new Runnable() {
							@Override
							public void run() {
								if (getContentView() instanceof MainMenu) ((MainMenu)getContentView()).reloadProjectInfo();
							}
						});
					}
				} catch (Throwable t) {
					DebugMessage.println(t);
				}
			}
		}).start();
	}
	
	/**
	 * Writes the values returned by the inherited getters under the keys the preferences screen
	 * edits, so its widgets open showing them; orientation is stored as a string because the
	 * ListPreference reads string values.
	 */
	private void setDefaultPreferences() {
		//login param
		SharedPreferences.Editor editor = getPref().edit();
		editor.putString("username_preference", getUsername());
		editor.putString("password_preference", getPassword(true));
		editor.putString("server_preference", getServer());
		editor.putBoolean("secure_preference", isSecureConn());
		editor.putBoolean("remember_preference", isRemember());
		//options
		editor.putBoolean("debug_preference", isDebug());
		editor.putBoolean("autosync_preference", isAutoSync());
		//gui
		editor.putString("orientation_preference", String.valueOf(getOrientation()));
		editor.commit();
	}
	
	/**
	 * "lastUpdate" always defaults to an empty string; for any other key, an exception from the
	 * superclass lookup also yields "".
	 */
	@Override
	public Object getParamDefValue(String prefKey) {
		Object v = "";
		try {
			v = prefKey.equals("lastUpdate") ? "" : super.getParamDefValue(prefKey);
		} catch (Exception e) {
			//Nothing
		}
		return v;
	}

	@Override
	protected SharedPreferences getPref() {
		// The file name must match the one set in PreferencesMyFragment.
		return getSharedPreferences("ims.mobile", Context.MODE_PRIVATE);
	}

	/**
	 * Each project has its own preferences file named "ims.mobile_" plus its id; e.g. project
	 * "abc" uses "ims.mobile_abc".
	 */
	public SharedPreferences getProjectPref(String projectId) {
		String name = "ims.mobile_"+projectId;
		return getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	/**
	 * Toggling the secure-connection option clears all WebView cookies, and that key is not passed
	 * to the superclass; every other key is.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		DebugMessage.println("key:"+key+"->"+sharedPreferences.getAll().get(key));
		if (key.equals("secure_preference")) {
			CookieManager.getInstance().removeAllCookie();
		} else {
			super.onSharedPreferenceChanged(sharedPreferences, key);
		}
	}
	
	public void setUsername(String username) {
		SharedPreferences.Editor editor = getPref().edit();
		editor.putString("username_preference", username);
		editor.commit();
	}

    public void setAuth(boolean auth) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putBoolean("authenticated_preference", auth);
        editor.commit();
    }

	public boolean isRemember(){
		return (Boolean) getPreference("remember_preference");
	}

	public void setRemember(boolean remember) {
		SharedPreferences.Editor editor = getPref().edit();
		editor.putBoolean("remember_preference", remember);
		editor.commit();
	}

	/**
	 * The synchro view opens only when isNetworkAvailableWithQuestion(true) returns true;
	 * otherwise the current screen stays.
	 */
	public void showSynchro() {
		if (isNetworkAvailableWithQuestion(true)) {
			setContentView(new SynchroView(this));
		}
	}

	public void showStart() {
		StartInterview.openDialog(this);
	}

	public TreeMap<String, ProjectInfo> getProjectsLocal() {
		return projectsLocal;
	}

	public int getInterviews2Send() {
		return int2Send;
	}

	/**
	 * Both directories use one FileContent with a null project id and a 30-day age limit:
	 * 30*24*60*60*1000 = 2,592,000,000 ms, which exceeds the int range, hence the long literals.
	 */
	private void cleanLogAndTempDir() {
		long time = SystemClock.currentTimeMillis();
		final long mounth = 30l*24l*60l*60l*1000l; //pred mesicem
		FileContent fc = new FileContent(this, null);
		FileUtils.FindDelete(fc, getLogDir(), mounth);
		DebugMessage.println("Log dir clean in "+(SystemClock.currentTimeMillis() - time)+" ms"); //$NON-NLS-1$ //$NON-NLS-2$
		
		time = System.currentTimeMillis();
		FileUtils.FindDelete(fc, getTemp(), mounth);
		DebugMessage.println("Temp dir clean in "+(SystemClock.currentTimeMillis() - time)+" ms"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Adds up, over every local project, the files listDir returns for the .dat and .dats filters
	 * in that project's data directory; a null listing adds nothing.
	 */
	private int countInterviewsToSend() {
		int count = 0;
		for (ProjectInfo pi : projectsLocal.values()) {
			FileContent fc = new FileContent(this, pi.projectId);
			DocumentFile[] files = fc.listDir(ProjectActivity.getProjectData(), ".dat", ".dats");
			if (files!=null) count += files.length;
		}
		return count;
	}
	
	/**
	 * Runs on a named worker thread. With pending interviews it posts notification id 0 showing
	 * the count; otherwise it cancels id 0, so at most one such notification exists. Tapping it
	 * rebuilds the parent back stack and dismisses it.
	 */
	private void checkNotification() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (getInterviews2Send() > 0) {
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MgmtActivity.this);
					    mBuilder.setContentTitle(getString(R.string.notify_title));
					    mBuilder.setContentText(getString(R.string.notify_text, getInterviews2Send()));
					    mBuilder.setTicker(getString(R.string.notify_ticker));
					    mBuilder.setSmallIcon(R.drawable.qet_small);
					    mBuilder.setLargeIcon(BitmapFactory.decodeResource(MgmtActivity.this.getResources(), R.drawable.qet));
					    mBuilder.setAutoCancel(true);
					    mBuilder.setColor(ContextCompat.getColor(MgmtActivity.this, R.color.blue));
					   
					    // Creates an explicit intent for an Activity in your app
					    TaskStackBuilder stackBuilder = TaskStackBuilder.create(MgmtActivity.this);
					    // Adds the back stack for the Intent (but not the Intent itself)
					    stackBuilder.addParentStack(MgmtActivity.class);
					    // Adds the Intent that starts the Activity to the top of the stack
					    Intent resultIntent = new Intent(MgmtActivity.this, MgmtActivity.class);
					    // Tapping the notification starts MgmtActivity with this extra, which
					    // leads loginDialog to open the synchro view. FLAG_UPDATE_CURRENT replaces
					    // the extras of an existing pending intent.
					    resultIntent.putExtra(EXTRAS_START_SYNCHRO, true);
					    stackBuilder.addNextIntent(resultIntent);
					    PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
					    mBuilder.setContentIntent(pIntent);

					    // Gets an instance of the NotificationManager service
					    NotificationManager mNotifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					    // Builds the notification and issues it.
					    mNotifyMgr.notify(0, mBuilder.build());
					} else {
					    NotificationManager mNotifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					    mNotifyMgr.cancel(0);
					}
				} catch (Throwable t) {
					DebugMessage.println(t);
				}
			}
		}, "Notification Thread").start();
	}
}
