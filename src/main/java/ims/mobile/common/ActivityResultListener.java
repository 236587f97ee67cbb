package ims.mobile.common;

import android.content.Intent;

/**
 * 
 * Interface to support onActivityResult callback from project activity
 *
 */
public interface ActivityResultListener {
	/**
	 * Takes the same arguments as Activity.onActivityResult.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
