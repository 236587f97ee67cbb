/*
 * Stand-in for the system's external-storage documents provider (com.android.externalstorage.documents):
 * the host's part, which Robolectric lacks. It serves one folder as the primary storage tree
 * "primary:" the way DocumentsContract and DocumentFile reach it: document and child queries,
 * create, delete and rename calls, open for "r", "w", "wa" and "rw". Document ids are "primary:"
 * plus the path below the folder.
 * Starts and tests: LocalDocumentsProvider.install(context, folder) registers it with a persisted
 * permission for its tree (as a user's pick leaves it); register(context, folder) registers it
 * without one, for the picker (ACTION_OPEN_DOCUMENT_TREE) whose result is the returned tree uri.
 */
package stub.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import ims.mobile.files.FileContentProvider;

import org.robolectric.Shadows;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;

public class LocalDocumentsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.externalstorage.documents";
	public static final String ROOT_ID = "primary:";
	private static final String[] COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
			Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE };
	private final File root;

	private LocalDocumentsProvider(File root) {
		this.root = root;
	}

	/**
	 * Registers the provider over root and root as the primary storage volume (what the picker
	 * shows), without any permission. The app's storage folder cached in a static field of
	 * FileContentProvider is dropped, as a new process would start without it (Robolectric keeps
	 * static fields from test to test).
	 * @return the tree uri a user's pick of root gives
	 */
	public static Uri register(Context context, File root) {
		root.mkdirs();
		Shadows.shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
				"primary", root, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
				.setIsPrimary(true).setIsEmulated(true).build());
		try {
			Field cached = FileContentProvider.class.getDeclaredField("cadasDir");
			cached.setAccessible(true);
			cached.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ContentProviderController.of(new LocalDocumentsProvider(root)).create(AUTHORITY);
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID);
	}

	/**
	 * Registers the provider over root and takes a persisted read/write permission for its tree,
	 * as a user's pick leaves it.
	 * @return the tree uri
	 */
	public static Uri install(Context context, File root) {
		Uri tree = register(context, root);
		context.getContentResolver().takePersistableUriPermission(tree,
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return tree;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	private File file(String documentId) {
		return new File(root, documentId.substring(ROOT_ID.length()));
	}

	private String id(File f) {
		return ROOT_ID + root.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
	}

	private File file(Uri uri) {
		return file(DocumentsContract.getDocumentId(uri));
	}

	private String mimeType(File f) {
		if (f.isDirectory()) return Document.MIME_TYPE_DIR;
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString());
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return mime == null ? "application/octet-stream" : mime;
	}

	private void addRow(MatrixCursor c, File f) {
		int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
				| (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
		Object[] values = { id(f), f.getName(), mimeType(f), f.lastModified(), flags, f.length() };
		MatrixCursor.RowBuilder row = c.newRow();
		for (int i = 0; i < COLUMNS.length; i++) row.add(COLUMNS[i], values[i]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(projection == null ? COLUMNS : projection);
		File f = file(uri);
		if (uri.getPathSegments().get(uri.getPathSegments().size() - 1).equals("children")) {
			File[] children = f.listFiles();
			if (children != null) for (File child : children) addRow(c, child);
		} else if (f.exists()) {
			addRow(c, f);
		}
		return c;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
		File f = file(uri);
		Bundle out = new Bundle();
		File result = null;
		try {
			if (method.equals("android:createDocument")) {
				String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
				result = new File(f, name);
				for (int n = 1; result.exists(); n++) result = new File(f, name + " (" + n + ")");
				boolean dir = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
				if (!(dir ? result.mkdir() : result.createNewFile())) throw new IOException("Failed to create " + result);
			} else if (method.equals("android:deleteDocument")) {
				if (!delete(f)) throw new IOException("Failed to delete " + f);
			} else if (method.equals("android:renameDocument")) {
				result = new File(f.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
				if (result.exists() || !f.renameTo(result)) throw new IOException("Failed to rename " + f);
			} else {
				throw new UnsupportedOperationException("Method not supported " + method);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (result != null) out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(uri)
				? DocumentsContract.buildDocumentUriUsingTree(uri, id(result))
				: DocumentsContract.buildDocumentUri(AUTHORITY, id(result)));
		return out;
	}

	private static boolean delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File child : children) delete(child);
		return f.delete();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File f = file(uri);
		if (!f.isFile()) throw new FileNotFoundException("No file " + uri);
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return mimeType(file(uri));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
