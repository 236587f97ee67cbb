/*
 * Exposes files inside one directory named "cadas" that lives in a storage tree the app holds a
 * persisted permission for. onCreate finds or creates that directory once through getPersisted and
 * keeps it in the static cadasDir, which every operation uses as its root. Each query, insert,
 * update, delete and openFile call follows the same path: match the URI, take the root or the
 * project subdirectory named by the last path segment, walk the slash-separated "directory" query
 * parameter, then act on the child named by "fileName". Failures are logged and turned into a null
 * result, a status code or a FileNotFoundException, depending on the operation.
 */
package ims.mobile.files;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

public class FileContentProvider extends ContentProvider {
	/**
	 * Authority that both URI patterns below are registered under.
	 */
	public static final String PROVIDER_NAME = "ims.mobile.provider.Files";

	/**
	 * Names of the query parameters read from request URIs, not ContentValues keys.
	 */
	public static final String DIRECTORY = "directory";
	public static final String FILENAME = "fileName";
	public static final String FILENAME_DEST = "fileName_dest";
	public static final String APPEND = "append";

	static final int FILES_MAIN = 1;
	static final int FILES_PROJECT = 2;

	static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "files/", FILES_MAIN);
		uriMatcher.addURI(PROVIDER_NAME, "files/*", FILES_PROJECT);
	}

	public static final String COLUMN_DISPLAY_NAME = OpenableColumns.DISPLAY_NAME;
	public static final String COLUMN_URI = "uri";
	public static final String COLUMN_IS_DIRECTORY = "isDirectory";
	public static final String COLUMN_SIZE = OpenableColumns.SIZE;
	public static final String COLUMN_LAST_MODIFIED = "lastModified";

	/**
	 * Codes returned by update and delete: NOT_FOUND when the target or a directory on the path is
	 * missing, NOT_DONE when the rename or delete returns false, and ERROR for any other
	 * exception.
	 */
	public static final int STATUS_DONE = 1;
	public static final int STATUS_NOT_DONE = 0;
	public static final int STATUS_NOT_FOUND = -2;
	public static final int STATUS_ERROR = -1;

	/**
	 * Shared by all instances and static helpers; getPersisted returns it at once when it is set
	 * and searches again while it is null.
	 */
	private static DocumentFile cadasDir = null;

	@Override
	public boolean onCreate() {
		getPersisted(getContext());
		// Creation counts as successful only when a cadas directory was found or created.
		return cadasDir != null;
	}

	/*
	 * content://ims.mobile.provider.Files/files/test
	 * ?directory=kk/2/kk2&fileName=test.dat
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cur = null;
		try {
			DebugMessage.println("uri:" + uri + " projection:"
					+ (projection == null ? null : new ArrayList<Object>(Arrays
							.asList(projection))) + " selection:" + selection
					+ " selectionArgs:" + (selectionArgs == null ? null : new ArrayList<Object>(Arrays
							.asList(selectionArgs)))
					+ " query:" + uri.getQueryParameterNames());
			DocumentFile mainDir;
			// Query never creates directories, so a missing project makes findDirectory throw, and
			// the catch below turns that into a null cursor.
			switch (uriMatcher.match(uri)) {
			case FILES_MAIN:
				mainDir = cadasDir;
				break;
			case FILES_PROJECT:
				mainDir = findDirectory(cadasDir, uri.getLastPathSegment(),
						false);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

			String dirStr = uri.getQueryParameter(DIRECTORY);
			DocumentFile dir = getDirectory(mainDir, dirStr, false);
			String[] columns = new String[] { COLUMN_DISPLAY_NAME, COLUMN_URI,
					COLUMN_IS_DIRECTORY, COLUMN_SIZE, COLUMN_LAST_MODIFIED };
			// The 5 is only an initial row-capacity hint; the cursor grows as needed.
			cur = new MatrixCursor(columns, 5);

			DebugMessage.println("mainDir:" + mainDir.getName() + " dir:"
					+ dir.getName() + " read:" + dir.canRead() + " write:"
					+ dir.canWrite() + " list:" + dir.listFiles().length);

			DocumentFile[] df = dir.listFiles();
			for (int i = 0; i < df.length; i++) {
				// With no selectionArgs every child is listed; otherwise a child is kept when its
				// name ends with any argument, e.g. args {".dat", ".txt"} keep "a.dat" and drop
				// "a.png".
				if (selectionArgs == null || selectionArgs.length == 0) {
					((MatrixCursor) cur).addRow(new Object[] {
							df[i].getName(), df[i].getUri(),
							df[i].isDirectory(), df[i].length(),
							df[i].lastModified() });
				} else {
					for (String filter : selectionArgs) {
						if (df[i].getName().endsWith(filter)) {
							((MatrixCursor) cur).addRow(new Object[] {
									df[i].getName(), df[i].getUri(),
									df[i].isDirectory(), df[i].length(),
									df[i].lastModified() });
							// Stops after the first matching suffix, so "test.dat" with args
							// {".dat", "t.dat"} gives one row, not two.
							break;
						}
					}
				}
			}
			cur.setNotificationUri(getContext().getContentResolver(), uri);

		} catch (Exception e) {
			// Any failure, including an unknown URI, gives the caller a null cursor instead of an
			// exception.
			cur = null;
			DebugMessage.println(e);
		}

		return cur;
	}

	/*
	 * content://ims.mobile.provider.Files/files/test
	 * ?directory=kk/2/kk1&fileName=test.dat
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri ret = null;
		try {
			DebugMessage.println("uri:" + uri + " query:"
					+ uri.getQueryParameterNames());
			DocumentFile mainDir;
			switch (uriMatcher.match(uri)) {
			case FILES_MAIN:
				mainDir = cadasDir;
				break;
			case FILES_PROJECT:
				// Insert creates a missing project directory and every missing segment of the
				// directory path.
				mainDir = findDirectory(cadasDir, uri.getLastPathSegment(), true);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			String dirStr = uri.getQueryParameter(DIRECTORY);
			DocumentFile dir = getDirectory(mainDir, dirStr, true);
			String fileName = uri.getQueryParameter(FILENAME);
			// With fileName, a file is created only when no file of that name exists, and only
			// then is its URI returned; an existing file leaves ret null. Without fileName the
			// call just ensures the directory chain and returns its URI.
			if (fileName != null) {
				DocumentFile destFile = findFile(dir, fileName);
				if (destFile == null) {
					destFile = createFile(dir, fileName);
					ret = destFile.getUri();
				}
			} else {
				ret = dir.getUri();
			}
		} catch (Exception e) {
			DebugMessage.println(e);		
		}
		return ret;
	}

	/*
	 * content://ims.mobile.provider.Files/files/test
	 * ?directory=kk/2/kk&fileName=test.dat&fileName_dest=test.txt
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int ret = 0;
		try {
			DebugMessage.println("uri:" + uri + " query:"
					+ uri.getQueryParameterNames());
			DocumentFile mainDir;
			switch (uriMatcher.match(uri)) {
			case FILES_MAIN:
				mainDir = cadasDir;
				break;
			case FILES_PROJECT:
				mainDir = findDirectory(cadasDir, uri.getLastPathSegment(), false);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			String dirStr = uri.getQueryParameter(DIRECTORY);
			DocumentFile dir = getDirectory(mainDir, dirStr, false);
			String fileName = uri.getQueryParameter(FILENAME);
			String fileNameDest = uri.getQueryParameter(FILENAME_DEST);

			DocumentFile df = findFile(dir, fileName);
			// Renames the file in place to the fileName_dest value and maps the boolean result to
			// a status code.
			ret = df == null ? STATUS_NOT_FOUND : (df.renameTo(fileNameDest) ? STATUS_DONE : STATUS_NOT_DONE);

		} catch (FileNotFoundException e) {
			DebugMessage.println(e);
			ret = STATUS_NOT_FOUND;
		} catch (Exception e) {
			DebugMessage.println(e);
			ret = STATUS_ERROR;
		}

		return ret;
	}

	/*
	 * content://ims.mobile.provider.Files/files/test
	 * ?directory=kk/2/kk&fileName=test.dat
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int ret = 0;
		try {
			DebugMessage.println("uri:" + uri + " query:"
					+ uri.getQueryParameterNames());
			DocumentFile mainDir;
			switch (uriMatcher.match(uri)) {
			case FILES_MAIN:
				mainDir = cadasDir;
				break;
			case FILES_PROJECT:
				mainDir = findDirectory(cadasDir, uri.getLastPathSegment(),
						false);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			String dirStr = uri.getQueryParameter(DIRECTORY);
			DocumentFile dir = getDirectory(mainDir, dirStr, false);
			String fileName = uri.getQueryParameter(FILENAME);
			// With fileName only that file is removed; without it the resolved directory is
			// emptied recursively and then deleted itself, which for a "files/" URI with no
			// directory parameter is the cadas root.
			if (fileName != null) {
				DocumentFile df = findFile(dir, fileName);
				ret = df == null ? STATUS_NOT_FOUND : (df.delete() ? STATUS_DONE : STATUS_NOT_DONE);
			} else {
				deleteContent(dir);
				ret = dir.delete()?STATUS_DONE:STATUS_NOT_DONE;
			}

		} catch (FileNotFoundException e) {
			DebugMessage.println(e);
			ret = STATUS_NOT_FOUND;
		} catch (Exception e) {
			DebugMessage.println(e);
			ret = STATUS_ERROR;
		}
		return ret;
	}

	/*
	 * content://ims.mobile.provider.Files/files/test
	 * ?directory=kk/2/kk1&fileName=test.dat
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode,
			CancellationSignal signal) throws FileNotFoundException {
		try {
			DebugMessage.println("uri:" + uri + " mode:" + mode + " last:"
					+ uri.getLastPathSegment() + " query:"
					+ uri.getQueryParameterNames());
			// Only the exact modes "w" and "wa" create missing directories and files; any other
			// mode, such as "r" or "rw", needs the file to exist already.
			boolean createRequested = mode.equals("w")||mode.equals("wa");
			
			DocumentFile mainDir;
			switch (uriMatcher.match(uri)) {
			case FILES_MAIN:
				mainDir = cadasDir;
				break;
			case FILES_PROJECT:
				mainDir = findDirectory(cadasDir, uri.getLastPathSegment(),
						createRequested);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

			// Boolean.valueOf is true only for "true" in any letter case, so an absent parameter
			// means false.
			boolean append = Boolean.valueOf(uri.getQueryParameter(APPEND)); 
			
			String dirStr = uri.getQueryParameter(DIRECTORY);
			String fileName = uri.getQueryParameter(FILENAME);
			DocumentFile dir = getDirectory(mainDir, dirStr,createRequested);
			DocumentFile destFile = findFile(dir, fileName);
			if (createRequested) {
				// A plain write deletes the old file and creates a fresh one so no old bytes
				// remain; the second lookup checks that the delete really removed it, and if not
				// the old file is opened and the mismatch is logged.
				if (!append) {
					if(destFile != null){
						destFile.delete();
						destFile = findFile(dir, fileName);
					}
					if(destFile==null){
						destFile = createFile(dir, fileName);
					} else {
						DebugMessage.println(new Exception("File not cleared before write!!!!"));
					}
						
				} else if (destFile == null) {
					destFile = createFile(dir, fileName);
				}
			} else if (destFile==null) {
				throw new FileNotFoundException(
						"Nie znaleziono pliku '" + fileName + "'");
			}
			
			DebugMessage.println("mainDir:" + mainDir.getName() + " dir:"
					+ dir.getName() + " file:" + destFile.getName() + " read:" + destFile.canRead() + " write:"
					+ destFile.canWrite());
			// The descriptor comes from the resolver that owns the tree's document URI, opened
			// with the caller's mode; the cancellation signal is not passed on.
			return getContext().getContentResolver()
					.openFile(destFile.getUri(), mode, null);

		} catch (FileNotFoundException e) {
			DebugMessage.println(e);
			// Logged and rethrown so the caller still sees the FileNotFoundException, including
			// the one raised for a missing file in read mode.
			throw e;
		}
	}


	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case FILES_MAIN:
		case FILES_PROJECT:
			// Both URI patterns report the same directory-style MIME type.
			return "vnd.android.cursor.dir/vnd.example.dirs";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * Depth first: a subdirectory's children are deleted before the subdirectory, and dirFile
	 * itself is left in place for the caller to delete.
	 */
	protected static void deleteContent(DocumentFile dirFile) {
		DocumentFile[] items = dirFile.listFiles();
		for (DocumentFile df : items) {

			if (df.isDirectory()) {
				deleteContent(df);
			}
			df.delete();
		}
	}

	/* Utils */
	protected static DocumentFile getDirectory(DocumentFile df, String path) {
		// Always-creating form that returns null instead of throwing FileNotFoundException.
		DocumentFile ret = null;
		try {
			ret = getDirectory(df, path, true);
		} catch (FileNotFoundException e) {

		}
		return ret;
	}

	/**
	 * Walks each segment inside the previous one, e.g. "kk/2/kk1" resolves kk, then 2 inside it,
	 * then kk1; a null or empty path returns df unchanged, and a leading slash yields an empty
	 * first segment that is looked up by that empty name.
	 */
	protected static DocumentFile getDirectory(DocumentFile df, String path,
			boolean createIfNotFound) throws FileNotFoundException {
		if (!Utils.isEmpty(path)) {
			String[] paths = path.split("/");
			for (String pathName : paths) {
				df = findDirectory(df, pathName, createIfNotFound);
			}
		}
		return df;
	}

	/**
	 * Always-creating form that logs a FileNotFoundException and returns null.
	 */
	protected static DocumentFile findDirectory(DocumentFile df, String dirName) {
		try {
			return findDirectory(df, dirName, true);
		} catch (FileNotFoundException e) {
			DebugMessage.println(e);
		}
		return null;
	}

	/**
	 * Returns the first child directory whose name matches exactly and case-sensitively, ignoring
	 * files of the same name; otherwise creates it or throws, depending on the flag.
	 */
	protected static DocumentFile findDirectory(DocumentFile df, String dirName,
			boolean createIfNotFound) throws FileNotFoundException {
		for (DocumentFile f : df.listFiles()) {
			if (f.isDirectory() && dirName.equals(f.getName())) {
				return f;
			}
		}
		if (createIfNotFound) {
			return df.createDirectory(dirName);
		}
		throw new FileNotFoundException("Nie znaleziono katalogu '" + dirName
				+ "'");
	}

	/**
	 * The extension is taken after the last dot and lower-cased for the MIME lookup, e.g.
	 * "Report.DAT" gives "dat"; a name with no dot looks up a null extension.
	 */
	protected static DocumentFile createFile(DocumentFile dir, String fileName) {
		String ext = null;

		if (fileName.lastIndexOf(".") != -1) {
			ext = fileName.substring(fileName.lastIndexOf(".")).toLowerCase()
					.substring(1);
		}
		MimeTypeMap myMime = MimeTypeMap.getSingleton();

		String mimeType = myMime.getMimeTypeFromExtension(ext);

		return dir.createFile(mimeType, fileName);
	}

	/**
	 * Only regular files count, matched by exact name; the first match is returned, or null when
	 * none matches.
	 */
	protected static DocumentFile findFile(DocumentFile df, String fileName) {
		for (DocumentFile f : df.listFiles()) {
			if (f.isFile() && fileName.equals(f.getName())) {
				return f;
			}
		}

		return null;
	}

	/**
	 * Persisted URI permissions and tree URIs need API 19. Each persisted tree is searched in turn
	 * for a cadas directory; if none holds one, a cadas directory is created in a fallback tree.
	 */
	@TargetApi(19)
	protected static DocumentFile getPersisted(Context context) {
		if (cadasDir != null) {
			return cadasDir;
		}
		// Name of the external storage directory when it is mounted, else "0"; a tree with this
		// name is preferred as the fallback.
		String rootName = "0";
		if (android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)
				&& Environment.getExternalStorageDirectory() != null) {
			rootName = Environment.getExternalStorageDirectory().getName();
		}

		DocumentFile ret = null;
		DocumentFile main = null;
		try {
			DebugMessage
					.println("persisted:"
							+ context.getContentResolver()
									.getPersistedUriPermissions());
			for (UriPermission uri : context.getContentResolver()
					.getPersistedUriPermissions()) {
				DocumentFile df = DocumentFile.fromTreeUri(context,
						uri.getUri());
				DebugMessage.println("- " + uri.getUri().toString() + " name:"
						+ df.getName() + " dir:" + df.isDirectory() + " read:"
						+ df.canRead() + " write:" + df.canWrite()
						+ " persist:" + (uri.getPersistedTime() != Long.MIN_VALUE));
				// The fallback starts as the first tree and is replaced by any later tree whose
				// name is null or equals rootName, so the last such tree wins.
				if (main == null || df.getName() == null
						|| df.getName().equals(rootName)) {
					main = df;
				}
				// Searches the whole tree and stops at the first tree that contains a cadas
				// directory.
				ret = findCadasDir(df);
				if (ret != null) {
					break;
				}
			}
			if (ret != null) {
				DebugMessage
						.println("-------------- cadas dir found uri:"
								+ ret.getUri());
			} else if (ret == null && main != null) {
				ret = main.createDirectory("cadas");
				DebugMessage.println("!!!!!!!!!!!!!! cadas dir created uri:"
						+ ret.getUri());
			}

		} catch (Exception e) {
			DebugMessage.println(e);
		}
		// Cached even when null, so a later getPersisted call searches again.
		cadasDir = ret;
		return ret;
	}

	/**
	 * Pre-order depth-first search; a directory named "cadas" in any letter case matches,
	 * including the tree root itself, and files are skipped because they are not directories.
	 */
	protected static DocumentFile findCadasDir(DocumentFile df) {
		DebugMessage.println("dir:" + df.isDirectory() + " name:"
				+ df.getName());
		if (df.isDirectory()) {
			if ("cadas".equalsIgnoreCase(df.getName()))
				return df;
			for (DocumentFile f : df.listFiles()) {
				DocumentFile ret = findCadasDir(f);
				if (ret != null)
					return ret;
			}
		}
		return null;
	}

}
