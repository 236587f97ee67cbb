/*
 * Builds the settings screen in code and binds it to the private "ims.mobile" preferences file
 * that MgmtActivity.getPref reads. Login parameters, general options and GUI settings form three
 * categories. The keys match the ones MgmtActivity reads through its getters, and all except
 * fullscreen are also seeded by setDefaultPreferences. Values edited here are therefore what
 * checkAuth compares once the screen returns.
 */
package ims.mobile.mgmt.main;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;

import ims.mobile.R;
import ims.mobile.common.InputFilterLowerCase;

public class PreferencesMyFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PreferenceManager prefMgr = getPreferenceManager();
		// Must run before createPreferenceHierarchy; otherwise the widgets would read and write
		// the default shared preferences file instead of the one MgmtActivity uses.
		prefMgr.setSharedPreferencesName("ims.mobile");
		prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);
		
		setPreferenceScreen(createPreferenceHierarchy());
	}
	
	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
		
		//category login param
		PreferenceCategory loginPrefCat = new PreferenceCategory(getActivity());
		loginPrefCat.setTitle(getString(R.string.pref_loginParam));
		root.addPreference(loginPrefCat);
		
		// User name
		EditTextPreference userNamePref = new EditTextPreference(getActivity());
		userNamePref.setDialogTitle(getString(R.string.pref_userName));
		userNamePref.setKey("username_preference");
		userNamePref.setTitle(getString(R.string.pref_userName));
		userNamePref.setSummary(getString(R.string.pref_userNameDesc));
        // Single-line editing keeps Enter from putting line breaks into the stored username.
        userNamePref.getEditText().setSingleLine();
		loginPrefCat.addPreference(userNamePref);
		
		// Password
		EditTextPreference passwordPref = new EditTextPreference(getActivity());
		passwordPref.setDialogTitle(getString(R.string.pref_password));
		passwordPref.setKey("password_preference");
		passwordPref.setTitle(getString(R.string.pref_password));
		passwordPref.setSummary(getString(R.string.pref_passwordDesc));
        // The password variation masks the typed characters in the edit dialog.
        passwordPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		loginPrefCat.addPreference(passwordPref);

		// Server
		EditTextPreference synchroServerPref = new EditTextPreference(getActivity());
		synchroServerPref.setDialogTitle(getString(R.string.pref_synchroServer));
		synchroServerPref.setKey("server_preference");
		synchroServerPref.setTitle(getString(R.string.pref_synchroServer));
		synchroServerPref.setSummary(getString(R.string.pref_synchroServerDesc));
        // Input is passed through InputFilterLowerCase as it is typed and kept to one line.
        synchroServerPref.getEditText().setFilters(new InputFilter[]{new InputFilterLowerCase()});
        synchroServerPref.getEditText().setSingleLine();
		loginPrefCat.addPreference(synchroServerPref);
        
		// Secure
		CheckBoxPreference securePref = new CheckBoxPreference(getActivity());
		// A change to this key makes MgmtActivity clear all WebView cookies.
		securePref.setKey("secure_preference");
		securePref.setTitle(getString(R.string.pref_secure));
		securePref.setSummary(getString(R.string.pref_secureDesc));
		loginPrefCat.addPreference(securePref);

		// Remember
		CheckBoxPreference rememberPref = new CheckBoxPreference(getActivity());
		// When checked, MgmtActivity skips the login dialog at start and goes to the menu or to
		// synchronisation.
		rememberPref.setKey("remember_preference");
		rememberPref.setTitle(getString(R.string.pref_remember));
		rememberPref.setSummary(getString(R.string.pref_rememberDesc));
		loginPrefCat.addPreference(rememberPref);

		//category options 
		PreferenceCategory optPrefCat = new PreferenceCategory(getActivity());
		optPrefCat.setTitle(getString(R.string.pref_settings));
		root.addPreference(optPrefCat);

		// Auto sync
		CheckBoxPreference autoSyncPref = new CheckBoxPreference(getActivity());
		autoSyncPref.setKey("autosync_preference");
		autoSyncPref.setTitle(getString(R.string.pref_autoSync));
		autoSyncPref.setSummary(getString(R.string.pref_autoSyncDesc));
		optPrefCat.addPreference(autoSyncPref);
		
		// Debug
		CheckBoxPreference debugPref = new CheckBoxPreference(getActivity());
		debugPref.setKey("debug_preference");
		debugPref.setTitle(getString(R.string.pref_debug));
		debugPref.setSummary(getString(R.string.pref_debugDesc));
		optPrefCat.addPreference(debugPref);

		// Fullscreen
		CheckBoxPreference fullScreenPref = new CheckBoxPreference(getActivity());
		// Unlike the other options, this key is not written by MgmtActivity.setDefaultPreferences.
		fullScreenPref.setKey("fullscreen_preference");
		fullScreenPref.setTitle(getString(R.string.pref_fullScreen));
		fullScreenPref.setSummary(getString(R.string.pref_fullScreenDesc));
		optPrefCat.addPreference(fullScreenPref);

		//category gui
		PreferenceCategory guiPrefCat = new PreferenceCategory(getActivity());
		guiPrefCat.setTitle(getString(R.string.pref_gui));
		root.addPreference(guiPrefCat);

		// Orientation
		ListPreference orientPref = new ListPreference(getActivity());
		orientPref.setDialogTitle(getString(R.string.pref_orientation));
		orientPref.setKey("orientation_preference");
		orientPref.setTitle(getString(R.string.pref_orientation));
		orientPref.setSummary(getString(R.string.pref_orientationDesc));
		// The list shows the orientationEnries labels but stores the matching orientationValues
		// string, which is why MgmtActivity writes orientation with String.valueOf.
		orientPref.setEntries(R.array.orientationEnries);
		orientPref.setEntryValues(R.array.orientationValues);
		guiPrefCat.addPreference(orientPref);
		return root;
	}
}
