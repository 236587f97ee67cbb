package ims.mobile.main;

import android.content.SharedPreferences;
import android.os.Bundle;

import ims.mobile.common.DebugMessage;
import ims.mobile.quest.MDQuota;

import java.util.Iterator;

/**
 * Class containing auxiliary methods used from application preferences
 */

public class ProjectPreferences {
	
	public static final String KEY_SHOW_DOC 	 		= "isShowDoc";
	public static final String KEY_SHOW_PROGRESS 		= "isShowProgress";
	public static final String KEY_SHOW_QUOTA 	 		= "isShowQuota";
	public static final String KEY_FILTER_QUOTA  		= "isFilterQuota";
	public static final String KEY_TARGET_SOURCE 		= "targetPointsSource";
	public static final String KEY_SHOW_PREV 	 		= "isShowPrev";
	public static final String KEY_SHOW_NEXT 	 		= "isShowNext";
	public static final String KEY_SHOW_BREAK  	 		= "isShowBreak";
	public static final String KEY_SHOW_END 	 		= "isShowEnd";
	public static final String KEY_ADD_INTERVIEWED 		= "isAddInterviewed";
	
	/**
	 * Show previous question button
	 * 
	 * @param pa					ProjectActivity
	 * @return 						true if button should be displayed
	 */
	public static boolean isShowPrev(ProjectActivity pa) {
		boolean res = true;
		if (pa.isPreviewMode())
			res = true;
		else if (pa.isStandalone())
			res = true;
		else {
			SharedPreferences pref = pa.getPref();
			if (pref != null) {
				DebugMessage.println("ShowPrev:"
						+ (pref.contains(KEY_SHOW_PREV) ? "contains -> " + pref.getBoolean(KEY_SHOW_PREV, false) : "none"));
				res = pref.getBoolean(KEY_SHOW_PREV, true);
			} else {
				res = true;
				DebugMessage.println("pref is null");
			}
		}
		return res;
	}

	/**
	 * Show next question button and pop-up menu
	 * 
	 * @param	pa					ProjectActivity
	 * @return 						true if button and menu should be displayed
	 */
	public static boolean isShowNext(ProjectActivity pa) {
		boolean res = true;
		if (pa.isPreviewMode())
			res = true;
		else if (pa.isStandalone())
			res = true;
		else {
			SharedPreferences pref = pa.getPref();
			if (pref != null) {
				DebugMessage.println("ShowNext:"
						+ (pref.contains(KEY_SHOW_NEXT) ? "contains -> " + pref.getBoolean(KEY_SHOW_NEXT, false) : "none"));
				res = pref.getBoolean(KEY_SHOW_NEXT, true);
			} else {
				res = true;
				DebugMessage.println("pref is null");
			}
		}
		return res;
	}
	
	/**
	 * Allow to display documents
	 * 
	 * @param	pa					ProjectActivity
	 * @return 						true if documents can be shown
	 */
	public static boolean isShowDoc(ProjectActivity pa) {
		boolean res = false;
		try {
			if (pa.getAssets().list("documents").length == 0)
				return res;
		} catch (Exception e) {
			DebugMessage.println(e);
			return res;
		}
		if (pa.isStandalone())
			res = true;
		else {
			SharedPreferences pref = pa.getPref();
			if (pref != null) {
				DebugMessage.println("ShowDoc:"
						+ (pref.contains(KEY_SHOW_DOC) ? "contains -> " + pref.getBoolean(KEY_SHOW_DOC, true) : "none"));
				res = pref.getBoolean(KEY_SHOW_DOC, true);
			} else {
				res = true;
				DebugMessage.println("pref is null");
			}
		}
		return res;
	}

	/**
	 * Allow adding new interviewed person
	 * 
	 * @param	pa					ProjectActivity
	 * @return 						true if button are available
	 */
	public static boolean isAddInterviewed(ProjectActivity pa) {
		boolean res = true;
		if (pa.isStandalone())
			res = true;
		else {
			SharedPreferences pref = pa.getPref();
			if (pref != null) {
				DebugMessage.println("AddInterviewed:"
						+ (pref.contains(KEY_ADD_INTERVIEWED) ? "contains -> " + pref.getBoolean(KEY_ADD_INTERVIEWED, false) : "none"));
				res = pref.getBoolean(KEY_ADD_INTERVIEWED, false);
			} else {
				res = false;
				DebugMessage.println("pref is null");
			}
		}
		return res;
	}

	/**
	 * Show break button
	 * 
	 * @param	pa					ProjectActivity
	 * @return 						true if button should be displayed
	 */
	public static boolean isShowBreak(ProjectActivity pa) {
		boolean res = true;
		if (pa.isPreviewMode())
			res = true;
		else if (pa.isKioskMode())
			res = false;
		else if (pa.isStandalone())
			res = true;
		else {
			SharedPreferences pref = pa.getPref();
			if (pref != null) {
				DebugMessage.println("ShowBreak:"
						+ (pref.contains(KEY_SHOW_BREAK) ? "contains -> " + pref.getBoolean(KEY_SHOW_BREAK, false) : "none"));
				res = pref.getBoolean(KEY_SHOW_BREAK, false);
			} else {
				res = false;
				DebugMessage.println("pref is null");
			}
		}
		return res;
	}

	/**
	 * SHow close button for stopped interview
	 * 
	 * @param	pa					ProjectActivity
	 * @return 						true if plug is display
	 */
	public static boolean isShowEnd(ProjectActivity pa) {
		boolean res = true;
		if (pa.isPreviewMode())
			res = false;
		else if (pa.isStandalone())
			res = true;
		else {
			SharedPreferences pref = pa.getPref();
			if (pref != null) {
				DebugMessage.println("ShowEnd:"
						+ (pref.contains(KEY_SHOW_END) ? "contains -> " + pref.getBoolean(KEY_SHOW_END, false) : "none"));
				res = pref.getBoolean(KEY_SHOW_END, false);
			} else {
				res = false;
				DebugMessage.println("pref is null");
			}
		}
		return res;
	}

	/**
	 * Show quotas
	 * 
	 * @param	pa					ProjectActivity
	 * @return 						true if at least one quota should be displayed
	 */
	public static boolean isShowQuota(ProjectActivity pa) {
		boolean res = false;
		int count = 0;
		for (MDQuota q : pa.getQuotas()) {
			DebugMessage.println("count:" + count + " show:" + q.getShowQuota() + " quota:" + q.getTitle());
			if (q.isShowQuota(pa))
				count++;
		}
		if (count != 0 && !pa.isKioskMode()) {
			if (pa.isStandalone())
				res = true;
			else
				res = true;
		}
		return res;
	}
	
	/**
	 * Show quotas according to the project preference
	 * 
	 * @param	pa					ProjectActivity
	 * @return 						true if quotas should be displayed
	 */
	@Deprecated
	public static boolean isShowQuotaForProject(ProjectActivity pa) {
		boolean res = false;
		SharedPreferences pref = pa.getPref();
		if (pref != null) {
			DebugMessage.println("ShowQuota:"
					+ (pref.contains(KEY_SHOW_QUOTA) ? "contains -> " + pref.getBoolean(KEY_SHOW_QUOTA, false) : "none"));
			res = pref.getBoolean(KEY_SHOW_QUOTA, false);
		} else {
			res = false;
			DebugMessage.println("pref is null");
		}
		return res;
	}

	/**
	 * Check survey points filter
	 * 
	 * @param	pa					ProjectActivity
	 * @return 						true if filtered by quota
	 */
	@Deprecated
	public static boolean isFilterQuota(ProjectActivity pa) {
		boolean res = false;
		if (isShowQuota(pa) == false)
			res = false;
		else if (pa.isKioskMode())
			res = false;
		else {
			SharedPreferences pref = pa.getPref();
			if (pref != null) {
				DebugMessage.println("FilterQuota:"
						+ (pref.contains(KEY_FILTER_QUOTA) ? "contains -> " + pref.getBoolean(KEY_FILTER_QUOTA, false) : "none"));
				res = pref.getBoolean(KEY_FILTER_QUOTA, false);
			} else {
				res = false;
				DebugMessage.println("pref is null");
			}
		}
		return res;
	}

	/**
	 * Target survey points source: project(false) or records(true)
	 * 
	 * @param	pa					ProjectActivity
	 * @return 						true if target points get from records
	 */
	public static boolean isTargetRecord(ProjectActivity pa) {
		boolean res = false;
		SharedPreferences pref = pa.getPref();
		if (pref != null) {
			DebugMessage.println("TargetSource:"
					+ (pref.contains(KEY_TARGET_SOURCE) ? "contains -> " + pref.getString(KEY_TARGET_SOURCE, null) : "none"));
			res = (pref.getString(KEY_TARGET_SOURCE, "P")).charAt(0) == 'R';
		} else {
			res = false;
			DebugMessage.println("pref is null");
		}
		return res;
	}

	/**
	 * SHow NoClone button
	 * 
	 * @param	pa					ProjectActivity
	 * @return 						true if no clone should be set
	 */
	public static boolean isNoCloneRecord(ProjectActivity pa) {
		boolean res = false;
		DebugMessage.println("pref is null");
		return res;
	}

	/**
	 * Show progress bar (interview percentage)
	 * 
	 * @param	pa					ProjectActivity
	 * @return 						true if progress should be displayed
	 */
	public static boolean isShowProgress(ProjectActivity pa) {
		boolean res = true;
		if (pa.isPreviewMode())
			res = true;
		else if (pa.isStandalone())
			res = true;
		else {
			SharedPreferences pref = pa.getPref();
			if (pref != null) {
				DebugMessage.println("ShowProgress:"
						+ (pref.contains(KEY_SHOW_PROGRESS) ? "contains -> " + pref.getBoolean(KEY_SHOW_PROGRESS, false) : "none"));
				res = pref.getBoolean(KEY_SHOW_PROGRESS, false);
			} else {
				res = false;
				DebugMessage.println("pref is null");
			}
		}
		return res;
	}

	/**
	 * Option that determines whether interrupted interviews are sent
	 * 
	 * @param	pa					ProjectActivity
	 * @return 						true if send interrupted interview
	 */
	public static boolean isSendInterrupted(ProjectActivity pa) {
		boolean res = true;
		SharedPreferences pref = pa.getPref();
		if (pref != null) {
			DebugMessage.println("TargetSource:"
					+ (pref.contains("send_interrupted") ? "contains -> " + pref.getBoolean("send_interrupted", true) : "none"));
			res = pref.getBoolean("send_interrupted", true);
		} else {
			res = true;
			DebugMessage.println("pref is null");
		}
		return res;
	}

	/**
	 * Set application properties from intent extras
	 * 
	 * @param	pa					ProjectActivity
	 */
	public static void readFromIntent(ProjectActivity pa) {
		SharedPreferences appPref = pa.getPref();
		SharedPreferences.Editor editor = appPref.edit();
		appPref.registerOnSharedPreferenceChangeListener(pa);
		Bundle extras = pa.getIntent().getExtras();
		for (Iterator<String> it = extras.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			Object val = extras.get(key);
			DebugMessage.println(key + "->" + ("password_preference".equals(key) ? "*****" : val));
			if (val instanceof Boolean)
				editor.putBoolean(key, (Boolean) val);
			else if (val instanceof String)
				editor.putString(key, (String) val);
			else if (val instanceof Float)
				editor.putFloat(key, (Float) val);
			else if (val instanceof Integer)
				editor.putInt(key, (Integer) val);
			else if (val instanceof Long)
				editor.putLong(key, (Long) val);
			else
				DebugMessage.println(new Exception("Property (" + key + ") class unsupported - " + (val == null ? "null" : val.getClass().toString())));
		}
		checkProperties(appPref, editor, extras, "autosync_preference", "extras_autosync");
		checkProperties(appPref, editor, extras, "orientation_preference", "extras_orientation");
		checkProperties(appPref, editor, extras, "fullscreen_preference", "extras_fullscreen");
		if (extras.containsKey("extras_test"))
			editor.putBoolean("testmode_preference", extras.getBoolean("extras_test"));
		editor.commit();
		appPref.unregisterOnSharedPreferenceChangeListener(pa);
	}

	private static void checkProperties(SharedPreferences appPref, SharedPreferences.Editor editor, Bundle extras, String key, String common) {
		try {
			Object loc = appPref.getAll().get(key);
			Object ext = extras.get(common);
			DebugMessage.println(key + ":" + loc + ";" + common + ":" + ext);
			if (loc != null && loc.equals(ext)) {
				DebugMessage.println("Turning '" + key + "=" + (key.equals("password_preference") ? "*****" : ext) + "' back to common pref");
				editor.remove(key);
			}
			else
				DebugMessage.println("App pref '" + key + "=" + (key.equals("password_preference") ? "*****" : loc) + "' no change");
		}
		catch (Exception e) {
			DebugMessage.println(e);
		}
	}
}
