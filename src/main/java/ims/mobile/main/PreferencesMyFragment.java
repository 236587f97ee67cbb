/*
 * Builds the settings screen in code, not from XML: onCreate installs the hierarchy returned by
 * createPreferenceHierarchy, then makes the full-screen checkbox depend on the kiosk-mode
 * checkbox. The stored "standalone_preference" flag decides whether the login category and the
 * debug checkbox appear. The language list comes from the project locales that
 * ProjectActivity.This exposes. Each preference's key names the entry in the default shared
 * preferences where its value is stored.
 */
package ims.mobile.main;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.InputFilterLowerCase;
import ims.mobile.lib.R;

import java.util.Locale;

/**
 * IMS Application preferences fragment
 */

public class PreferencesMyFragment  extends
		PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before the custom hierarchy is installed, so the fragment's preference manager is
		// ready for createPreferenceHierarchy to use.
		super.onCreate(savedInstanceState);
		// The full-screen dependency is set only after the screen is installed, because
		// setDependency resolves the "kioskmode_preference" key within the attached hierarchy.
		setPreferenceScreen(createPreferenceHierarchy());
		PreferenceScreen root = getPreferenceScreen();
		Preference fullScreen = root.findPreference("fullscreen_preference");
		fullScreen.setDependency("kioskmode_preference");
	}

	/**
	 * Reads the stored flag on every call, with false when it is missing, so both checks in
	 * createPreferenceHierarchy see the same value unless it changes in between.
	 */
	public boolean isStandalone() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("standalone_preference", false);
	}
	
	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

		// The login category (user name, password, server, secure flag) exists only in standalone
		// mode; otherwise the screen starts at the settings category.
		if (isStandalone()) {
			// Login parameters category
			PreferenceCategory loginPrefCat = new PreferenceCategory(
					getActivity());
			loginPrefCat.setTitle(getString(R.string.pref_loginParam));
			root.addPreference(loginPrefCat);
	
			// User name
			EditTextPreference userNamePref = new EditTextPreference(
					getActivity());
			userNamePref.setDialogTitle(getString(R.string.pref_userName));
			userNamePref.setKey("username_preference");
			userNamePref.setTitle(getString(R.string.pref_userName));
			userNamePref.setSummary(getString(R.string.pref_userNameDesc));
			userNamePref.getEditText().setSingleLine();
			loginPrefCat.addPreference(userNamePref);

			// Password
			EditTextPreference passwordPref = new EditTextPreference(
					getActivity());
			passwordPref.setDialogTitle(getString(R.string.pref_password));
			passwordPref.setKey("password_preference");
			passwordPref.setTitle(getString(R.string.pref_password));
			passwordPref.setSummary(getString(R.string.pref_passwordDesc));
			// The password variation masks the typed characters in the edit dialog.
			passwordPref.getEditText().setInputType(
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			loginPrefCat.addPreference(passwordPref);
	
			// Synchronizing server
			EditTextPreference synchroServerPref = new EditTextPreference(getActivity());
			synchroServerPref
					.setDialogTitle(getString(R.string.pref_synchroServer));
			synchroServerPref.setKey("server_preference");
			synchroServerPref.setTitle(getString(R.string.pref_synchroServer));
			synchroServerPref
					.setSummary(getString(R.string.pref_synchroServerDesc));
			// setFilters replaces the edit text's existing filters, so the lower-case filter is
			// the only one applied to the server value.
			synchroServerPref.getEditText().setFilters(
					new InputFilter[] { new InputFilterLowerCase() });
			synchroServerPref.getEditText().setSingleLine();
			loginPrefCat.addPreference(synchroServerPref);
	
			// Secure checkbox
			CheckBoxPreference securePref = new CheckBoxPreference(getActivity());
			securePref.setKey("secure_preference");
			securePref.setTitle(getString(R.string.pref_secure));
			securePref.setSummary(getString(R.string.pref_secureDesc));
			loginPrefCat.addPreference(securePref);
		}
		// Settings category
		PreferenceCategory optPrefCat = new PreferenceCategory(getActivity());
		optPrefCat.setTitle(getString(R.string.pref_settings));
		root.addPreference(optPrefCat);

		// Testing mode checkbox
		CheckBoxPreference testModePref = new CheckBoxPreference(getActivity());
		testModePref.setKey("testmode_preference");
		testModePref.setTitle(getString(R.string.pref_testMode));
		testModePref.setSummary(getString(R.string.pref_testModeDesc));
		optPrefCat.addPreference(testModePref);

		// Languages list
		try {
			// With no ProjectActivity.This the array is empty and no language list is added; the
			// surrounding catch logs any failure so the remaining settings are still built.
			Locale[] locales = (ProjectActivity.This == null) ? new Locale[0] : ProjectActivity.This.getProjectLocales();
			if (locales.length > 0) {
				String[] entries = new String[locales.length];
				String[] values = new String[locales.length];
				for (int i = 0; i < locales.length; i++) {
					// The display name is shown to the user, and Locale.toString is what gets
					// stored; for example, Locale("en", "US") shows as "English (United States)"
					// and is saved as "en_US".
					entries[i] = locales[i].getDisplayName();
					values[i] = locales[i].toString();
				}
				ListPreference langPref = new ListPreference(getActivity());
				langPref.setDialogTitle(getString(R.string.pref_defLang));
				langPref.setKey("language_preference");
				langPref.setTitle(getString(R.string.pref_defLang));
				langPref.setSummary(getString(R.string.pref_defLangDesc));
				langPref.setEntries(entries);
				langPref.setEntryValues(values);
				optPrefCat.addPreference(langPref);
			}
		}
		catch (Exception e) {
			DebugMessage.println(e);
		}
		
		// Auto sync checkbox
		CheckBoxPreference autoSyncPref = new CheckBoxPreference(getActivity());
		autoSyncPref.setKey("autosync_preference");
		autoSyncPref.setTitle(getString(R.string.pref_autoSync));
		autoSyncPref.setSummary(getString(R.string.pref_autoSyncDesc));
		optPrefCat.addPreference(autoSyncPref);

		// Debug mode checkbox
		if (isStandalone()) {
			CheckBoxPreference debugPref = new CheckBoxPreference(getActivity());
			debugPref.setKey("debug_preference");
			debugPref.setTitle(getString(R.string.pref_debug));
			debugPref.setSummary(getString(R.string.pref_debugDesc));
			optPrefCat.addPreference(debugPref);
		}

		// Kiosk mode checkbox
		CheckBoxPreference kioskModePref = new CheckBoxPreference(getActivity());
		kioskModePref.setKey("kioskmode_preference");
		kioskModePref.setTitle(getString(R.string.pref_kioskMode));
		kioskModePref.setSummary(getString(R.string.pref_kioskModeDesc));
		// With this inverted state, checking kiosk mode disables its dependents, so full screen
		// can be changed only while kiosk mode is off.
		kioskModePref.setDisableDependentsState(true);
		optPrefCat.addPreference(kioskModePref);

		// Full screen checkbox
		CheckBoxPreference fullScreenPref = new CheckBoxPreference(getActivity());
		// This key must match the lookup in onCreate; if the preference were left out,
		// findPreference would return null and the setDependency call would fail.
		fullScreenPref.setKey("fullscreen_preference");
		fullScreenPref.setTitle(getString(R.string.pref_fullScreen));
		fullScreenPref.setSummary(getString(R.string.pref_fullScreenDesc));
		optPrefCat.addPreference(fullScreenPref);

		// Gui category
		PreferenceCategory guiPrefCat = new PreferenceCategory(getActivity());
		guiPrefCat.setTitle(getString(R.string.pref_gui));
		root.addPreference(guiPrefCat);

		// Orientation
		ListPreference orientPref = new ListPreference(getActivity());
		orientPref.setDialogTitle(getString(R.string.pref_orientation));
		orientPref.setKey("orientation_preference");
		orientPref.setTitle(getString(R.string.pref_orientation));
		orientPref.setSummary(getString(R.string.pref_orientationDesc));
		// ListPreference pairs entries and values by index, so the two array resources must list
		// orientations in the same order and have the same length.
		orientPref.setEntries(R.array.orientationEnries);
		orientPref.setEntryValues(R.array.orientationValues);
		guiPrefCat.addPreference(orientPref);

		return root;
	}
}
