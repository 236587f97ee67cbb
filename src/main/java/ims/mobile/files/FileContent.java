/*
 * Offers one file API for listing, reading, writing, creating, deleting and renaming over three
 * storage backends, and the constructor picks which one to use. Below Android Q it uses a plain
 * directory. On Q and later the management activity and standalone or preview project activities
 * get a persisted document tree, and every other caller goes through the files content provider at
 * a fixed URI. At most one of cadasDir, cadasDf and filesUri is set, and each method checks them
 * in that order, logging "Bad config" when none is set. A non-empty project id narrows the root to
 * that project's subfolder.
 */
package ims.mobile.files;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.support.v4.provider.MyDocumentFile;
import android.util.Log;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.main.ProjectActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileContent {
    private File cadasDir;
	private DocumentFile cadasDf;
	private Activity ca;
	private Uri filesUri;
    /**
     * inPfd and outPfd keep the descriptor of the latest input or output opened; each new open
     * replaces the stored one.
     */
    private ParcelFileDescriptor inPfd;
    private ParcelFileDescriptor outPfd;

	public FileContent(@NonNull ProjectActivity pa) {
    	this(pa, pa.getProjectId());
    }
	
    /**
     * Chooses the backend first, then appends projectId to whichever root was set; an empty id
     * keeps the bare root.
     */
    public FileContent(@NonNull Activity ca, @Nullable String projectId) {
    	this.ca = ca;
    	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
    		cadasDir = getCadasDataDir();
    	} else if(ca.getClass().getName().equals("ims.mobile.mgmt.main.MgmtActivity") || ((ca instanceof ProjectActivity) && ((ProjectActivity)ca).isStandalone()) || ((ca instanceof ProjectActivity) && ((ProjectActivity)ca).isPreviewMode())) {
    		cadasDf = FileContentProvider.getPersisted(ca);
    	} else {
    		filesUri = Uri.parse("content://ims.mobile.provider.Files/files/");
    	}
    	if(Utils.isNotEmpty(projectId)) { 
	    	if(cadasDir!=null) cadasDir = new File(cadasDir, projectId);
	    	if(cadasDf!=null) cadasDf = FileContentProvider.findDirectory(cadasDf, projectId);
	    	if(filesUri!=null) filesUri = Uri.parse("content://ims.mobile.provider.Files/files/" + projectId);
    	}
    }
    
    /**
     * Describes the active root using the same precedence as the other methods, and returns null
     * when no backend is set.
     */
    public String getRootInfo() {
    	return cadasDir!=null ? cadasDir.getPath() : cadasDf!=null ? String.valueOf(cadasDf.getUri()) : filesUri!=null ? String.valueOf(filesUri) : null;
    }
    
    /**
     * With an empty fileName the whole directory is emptied and removed; when dirs is empty as
     * well, this removes the project root itself. Returns false if the directory or file does not
     * exist.
     */
    public boolean deleteFile(@Nullable String dirs, @Nullable String fileName) {
    	boolean result = false;
    	if(cadasDir!=null) {
	    	File dirFile = Utils.isEmpty(dirs) ? cadasDir : new File(cadasDir, dirs);
	    	if(dirFile.exists()) {
	    		if(Utils.isNotEmpty(fileName)) {
	    			File file = new File(dirFile, fileName);
		    		if(file.exists())
		    			result = file.delete();
	    		} else {
	    			deleteContent(dirFile);
	    			result = dirFile.delete();
	    		}
	    	}
    	} else if(cadasDf!=null) {
    		DocumentFile dirFile = null;
    		try {
    			// getDirectory with false throws FileNotFoundException for a missing directory,
    			// which is reported as false.
    			dirFile = Utils.isEmpty(dirs)
    					? cadasDf : FileContentProvider.getDirectory(cadasDf, dirs, false);
    		} catch (FileNotFoundException e) {
    			return result;
    		}
    		if(Utils.isNotEmpty(fileName)) {
    			DocumentFile file = FileContentProvider.findFile(dirFile, fileName);
	    		if(file!=null)
	    			result = file.delete();
    		} else {
    			FileContentProvider.deleteContent(dirFile);
    			result = dirFile.delete();
    		}
    	} else if(filesUri!=null) {
    		Uri uri = createUri(dirs, fileName);
    		int ret = ca.getContentResolver().delete(uri, null, null);
			// The provider reports its outcome through the delete count, and only STATUS_DONE
			// counts as success.
			if(ret==FileContentProvider.STATUS_DONE) result = true;
    	} else {
    		DebugMessage.println(new IllegalArgumentException("Bad config"));
    	}
    	return result;
    }

    /**
     * Creates missing parent directories in the plain-directory branch, and returns false if the
     * file already exists.
     */
    @Deprecated
    public boolean createFile(@Nullable String dirs, @NonNull String fileName) {
    	boolean result = false;
    	if(cadasDir!=null) {
    		File dirFile = Utils.isEmpty(dirs) ? cadasDir : new File(cadasDir, dirs);
    		if(!dirFile.exists())
    			dirFile.mkdirs();
    		File file = new File(dirFile, fileName);
    		if(!file.exists()) {
    			try {
    				result = file.createNewFile();
				} catch (IOException e) {
					DebugMessage.println(e);
				}
    		}
    	} else if(cadasDf!=null) {
    		DocumentFile cadasDf = Utils.isEmpty(dirs) ? this.cadasDf : FileContentProvider.getDirectory(this.cadasDf, dirs);
    		DocumentFile file = FileContentProvider.findFile(cadasDf, fileName);
    		if(file==null) {
    			if(FileContentProvider.createFile(cadasDf, fileName)!=null)
    				result = true;
    		}
    	} else if(filesUri!=null) {
    		Uri uri = createUri(dirs, fileName);
    		// The empty ContentValues only triggers an insert for the URI built from dirs and
    		// fileName.
    		Uri ret = ca.getContentResolver().insert(uri, new ContentValues());
    		if(ret!=null) result = true;
    	} else {
    		DebugMessage.println(new IllegalArgumentException("Bad config"));
    	}
    	return result;
    }
	
    /**
     * fileName is also passed as the only suffix filter, so only names ending with it are listed
     * and the exact match is then chosen; "a.txt" lists both "a.txt" and "ba.txt" but returns
     * "a.txt".
     */
    public DocumentFile getDocumentFile(@Nullable String dir, @NonNull String fileName) {
    	DocumentFile [] list = listDir(dir, fileName);
    	if(list!=null) {
	    	for(DocumentFile df:list)
	    		if(df.getName().equals(fileName))
	    			return df;
    	}
    	return null;
    }
    
    public DocumentFile [] listDir(@Nullable String dir) {
    	// The null argument becomes a null filterExt array, which disables filtering.
    	return  listDir(dir, null);
    }
    
    /**
     * A file is kept if its name ends with any of the suffixes, and the break stops a name from
     * being added twice when several suffixes match. Returns null for a missing plain directory or
     * a missing document directory, and an empty array when nothing matches.
     */
    public DocumentFile [] listDir(@Nullable String dirs, @Nullable String ... filterExt) {
    	DocumentFile [] files = null;
    	ArrayList<DocumentFile> ret = new ArrayList<>();
DebugMessage.println("dirs:"+dirs+" cadasDir:"+cadasDir+" cadasDf:"+(cadasDf==null?null:cadasDf.getUri())+" filesUri:"+filesUri);
    	if(cadasDir!=null) {
    		File dirFile = Utils.isEmpty(dirs) ? cadasDir : new File(cadasDir, dirs);
    		if(dirFile.exists() && dirFile.listFiles()!=null) {
    			for(File f:dirFile.listFiles()) {
    				if(filterExt!=null && filterExt.length>0)
    					for(String filter:filterExt) { 
    						if(f.getName().endsWith(filter)) { ret.add(DocumentFile.fromFile(f)); break; }
    					}
    				else 
    					ret.add(DocumentFile.fromFile(f));
    			}
    		} else 
    			return null;
    	} else if(cadasDf!=null) {
			DocumentFile dirFile = null;
			try {
				dirFile = Utils.isEmpty(dirs)
	    				? cadasDf : FileContentProvider.getDirectory(cadasDf, dirs, false);
			} catch (FileNotFoundException e) {
				return files;
			}
			for(DocumentFile df:dirFile.listFiles()) {
				if(filterExt!=null && filterExt.length>0)
					for(String filter:filterExt) { 
						if(df.getName().endsWith(filter)) { ret.add(df); break; }
					}
				else 
					ret.add(df);				
			}	
		} else if(filesUri!=null) {
			Uri uri = createUri(dirs, null);
			// In the provider branch the suffixes are sent as selection arguments, so the provider
			// does the filtering.
			Cursor c = ca.getContentResolver().query(uri, null, null, filterExt, null);
			try {
			while (c.moveToNext()) {
				String fileName = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				String fileUri = c.getString(c.getColumnIndex("uri"));
				// The provider sends isDirectory as text, and any case of "true" marks a
				// directory.
				boolean isDir = c.getString(c.getColumnIndex("isDirectory")).equalsIgnoreCase("true");
				long size = c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
				long lastModified = c.getLong(c.getColumnIndex("lastModified"));
				DebugMessage.println("fileName:"+fileName+" isDir:"+isDir+" size:"+size+" lastModified:"+lastModified+" fileUri:"+fileUri);
        		ret.add(new MyDocumentFile(null, fileName, isDir, size, lastModified, fileUri));
			}
			} finally {
				// The cursor is closed even if reading a column throws.
				c.close();
			}
		} else {
			DebugMessage.println(new IllegalArgumentException("Bad config"));
		}
    	files = ret.toArray(new DocumentFile[] {});
    	return files;
    }

	public OutputStream getFileOutputStream(@Nullable String dirs, @NonNull String fileName) throws IOException, RemoteException  {
		return getFileOutputStream(dirs, fileName, false);
	}
	
	/**
	 * With append false the content is replaced, and with append true writing continues at the end
	 * of the file, which is created if missing. The returned stream also closes its descriptor
	 * when it is closed. Returns null when no backend is set.
	 */
	public OutputStream getFileOutputStream(@Nullable String dirs, @NonNull String fileName, boolean append) throws IOException, RemoteException  {
		FileOutputStream fos = null;
    	if(cadasDir!=null) {
    		File cadasDir = Utils.isEmpty(dirs) ? this.cadasDir : new File(this.cadasDir, dirs);
    		cadasDir.mkdirs();	//todo catch
    		File file = new File(cadasDir, fileName);
    		fos = new FileOutputStream(file, append);
    	} else if(cadasDf!=null) {
    		DocumentFile cadasDf = Utils.isEmpty(dirs) ? this.cadasDf : FileContentProvider.getDirectory(this.cadasDf, dirs);
    		DocumentFile file = FileContentProvider.findFile(cadasDf, fileName);
			if(append) {
				if(file==null) {
					file = FileContentProvider.createFile(cadasDf, fileName);
				}
			} else {
				// The existing file is deleted and looked up again to confirm it is gone; a new
				// one is then created so that writing in "wa" mode starts from an empty file.
				if(file!=null) {
					file.delete();
					file = FileContentProvider.findFile(cadasDf, fileName);
				}
				if(file==null) {
					file = FileContentProvider.createFile(cadasDf, fileName);
				} else
					DebugMessage.println(new Exception("File not cleared before write!!!!"));
			}
			final ParcelFileDescriptor pfd = outPfd = openFile(file.getUri(), "wa");
			Log.d("ims.mobile", "open local output:"+fileName);
			fos = new FileOutputStream(pfd.getFileDescriptor()) {
				@Override
				public void close() throws IOException {
					super.close();
					pfd.close();
					Log.d("ims.mobile", "close local output:"+fileName);
				}
			};
    	} else if(filesUri!=null) {
    		Uri uri = createUri(dirs, fileName);
    		// The provider learns about appending only through the "append=true" query parameter,
    		// because the open mode is "wa" in both cases.
    		if(append) {
    			Uri.Builder builder = uri.buildUpon();
    			builder.appendQueryParameter("append", "true");
    			uri = builder.build();
    		}
			final ParcelFileDescriptor pfd = outPfd = openRemoteFile(uri, "wa");
			FileDescriptor fd = pfd.getFileDescriptor();
DebugMessage.println("*fos:"+fd.toString()+" size:"+outPfd.getStatSize()+" valid:"+fd.valid());
			Log.d("ims.mobile", "open remote output:"+fileName);
			fos = new FileOutputStream(fd) {
				@Override
				public void close() throws IOException {
					super.close();
					pfd.close();
					Log.d("ims.mobile", "close remote output:"+fileName);
				}
			};
		} else {
			fos = null;
			DebugMessage.println(new IllegalArgumentException("Bad config"));
    	}
   		return fos;    	
    }

    /**
     * A missing file, or a missing document directory, is logged and gives a null result instead
     * of an exception, so callers must check for null; other IOException and RemoteException
     * errors still propagate.
     */
    public InputStream getFileInputStream(@Nullable String dirs, @NonNull String fileName) throws IOException, RemoteException  {
		FileInputStream fis = null;
		try {
	    	if(cadasDir!=null) {
	    		File dirFile = Utils.isEmpty(dirs) ? cadasDir : new File(cadasDir, dirs);
	    		File file = new File(dirFile, fileName);
				fis = new FileInputStream(file);
	    	} else if(cadasDf!=null) {
	    		DocumentFile dirFile = Utils.isEmpty(dirs) ? cadasDf : FileContentProvider.getDirectory(this.cadasDf, dirs, false);
	    		DocumentFile file = FileContentProvider.findFile(dirFile, fileName);
	    		if(file==null) throw new FileNotFoundException("Nie znaleziono pliku '"+fileName+"'");
				final ParcelFileDescriptor pfd = inPfd = openFile(file.getUri(), "r");
				Log.d("ims.mobile", "open local input:"+fileName);
				fis = new FileInputStream(pfd.getFileDescriptor()) {
					@Override
					public void close() throws IOException {
						super.close();
						pfd.close();
						Log.d("ims.mobile", "close local input:"+fileName);
					}
				};
	    	} else if(filesUri!=null) {
	    		Uri uri = createUri(dirs, fileName);
				final ParcelFileDescriptor pfd = inPfd = openRemoteFile(uri, "r");
				FileDescriptor fd = pfd.getFileDescriptor();
DebugMessage.println("*fos:"+fd.toString()+" size:"+inPfd.getStatSize()+" valid:"+fd.valid());
				Log.d("ims.mobile", "open remote input:"+fileName);
				fis = new FileInputStream(fd) {
					@Override
					public void close() throws IOException {
						super.close();
						pfd.close();
						Log.d("ims.mobile", "close remote input:"+fileName);
					}
				};
			} else
				DebugMessage.println(new IllegalArgumentException("Bad config"));
		} catch(FileNotFoundException e) {
			DebugMessage.println(e.getMessage(), 3);
		}
   		return fis;    	
    }

	/**
	 * The new name stays in the same directory. The document branch passes true to getDirectory,
	 * and the provider branch sends the new name as the "fileName_dest" parameter of an update.
	 */
	public boolean renameTo(@Nullable String dirs, @NonNull String fileName, @NonNull String destFileName) {
    	boolean result = false;
    	if(cadasDir!=null) {
    		File dirFile = Utils.isEmpty(dirs) ? cadasDir : new File(cadasDir, dirs);
    		File file = new File(dirFile, fileName);
    		if(file.exists()) {
    			File destFile = new File(dirFile, destFileName);
    			result = file.renameTo(destFile);
    		}
    	} else if(cadasDf!=null) {
    		DocumentFile dirFile = null;
    		try {
    			dirFile = Utils.isEmpty(dirs) ? cadasDf : FileContentProvider.getDirectory(this.cadasDf, dirs, true);
    		} catch(FileNotFoundException e) {
    			return result;
    		}
    		DocumentFile file = FileContentProvider.findFile(dirFile, fileName);
    		if(file!=null)
    			result = file.renameTo(destFileName);
    	} else if(filesUri!=null) {
    		Uri uri = createUri(dirs, fileName);
			Uri.Builder builder = uri.buildUpon();
			builder.appendQueryParameter("fileName_dest", destFileName);
			uri = builder.build();
			int ret = ca.getContentResolver().update(uri, null, null, null);
			if(ret==FileContentProvider.STATUS_DONE) result = true;
    	} else {
    		DebugMessage.println(new IllegalArgumentException("Bad config"));
    	}
    	return result;
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete fails on a directory
     * that is not empty. The directory passed in is kept.
     */
    private void deleteContent(File dirFile) {
    	if(dirFile.listFiles()!=null) {
	    	for(File f:dirFile.listFiles()) {
	    		if (f.isDirectory()) {
	    			deleteContent(f);
	    		}
	    		f.delete();
	    	}
    	}
    }

    /**
     * ContentResolver.openFile with a cancellation signal exists only from API Q, and only the
     * cadasDf branch calls this method, which the constructor selects only on Q and later.
     */
    @TargetApi(Build.VERSION_CODES.Q)
	private ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException, RemoteException {
		return ca.getContentResolver().openFile(uri, mode, null);
	}

	/** Opens a file of the files provider; the provider client is released once the file is open. */
	private ParcelFileDescriptor openRemoteFile(Uri uri, String mode) throws FileNotFoundException, RemoteException {
		ContentProviderClient client = ca.getContentResolver().acquireContentProviderClient("ims.mobile.provider.Files");
		try {
			return client.openFile(uri, mode);
		} finally {
			client.release();
		}
	}

	/**
	 * Adds dir and fileName as query parameters and leaves out empty ones, so dir "a" with file
	 * "x.txt" on project P1 gives …/files/P1?directory=a&fileName=x.txt.
	 */
	private Uri createUri(@Nullable String dir, @Nullable String fileName) {
    	Uri.Builder builder = filesUri.buildUpon();
		if(Utils.isNotEmpty(dir))
			builder.appendQueryParameter("directory", dir);
		if(Utils.isNotEmpty(fileName))
			builder.appendQueryParameter("fileName", fileName);
		return builder.build(); 
	}
	
	@Deprecated
    private File getRoot() {
    	// Uses shared external storage when it is mounted, and falls back to the app's private
    	// files directory otherwise.
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory() : ca.getFilesDir();
    }

    private File getCadasDataDir() {
    	return new File(getRoot(), "cadas");
    }

}
