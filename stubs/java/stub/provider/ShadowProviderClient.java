package stub.provider;

import android.content.ContentProviderClient;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.FileNotFoundException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentProviderClient;

/**
 * Stand-in for Android's routing of ContentProviderClient.openFile(Uri, String): a device hands it
 * to the provider's openFile(Uri, String, CancellationSignal), which FileContentProvider
 * implements; Robolectric's shadow calls openFile(Uri, String) instead.
 */
@Implements(ContentProviderClient.class)
public class ShadowProviderClient extends ShadowContentProviderClient {

	@Implementation
	@Override
	protected ParcelFileDescriptor openFile(Uri uri, String mode) throws RemoteException, FileNotFoundException {
		return getLocalContentProvider().openFile(uri, mode, null);
	}
}
