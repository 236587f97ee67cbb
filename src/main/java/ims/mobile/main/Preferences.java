package ims.mobile.main;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the settings of PreferencesMyFragment; the caller reads them back in onActivityResult.
 */
public class Preferences extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesMyFragment()).commit();
	}
}
