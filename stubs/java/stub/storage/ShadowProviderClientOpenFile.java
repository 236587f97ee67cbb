/*
 * Stand-in for the host's part of ContentProviderClient.openFile(uri, mode): on a device it reaches
 * the provider's openFile(uri, mode, signal), which FileContentProvider (ims.mobile.provider.Files)
 * implements; Robolectric's shadow calls openFile(uri, mode) instead. Registered for all tests in
 * src/test/resources/robolectric.properties (shadows=...).
 */
package stub.storage;

import android.content.ContentProviderClient;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentProviderClient;

import java.io.FileNotFoundException;

@Implements(ContentProviderClient.class)
public class ShadowProviderClientOpenFile extends ShadowContentProviderClient {

	@Implementation
	@Override
	protected ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return getLocalContentProvider().openFile(uri, mode, null);
	}
}
