/*
 * Holds a fixed snapshot of a document's name, directory flag, size, modification time and Uri,
 * all taken from constructor arguments, so code written against DocumentFile can read them without
 * querying a provider. The getters only return the stored values, exists always reports true and
 * isVirtual false. Every operation that would create, delete, rename, list, report a type or check
 * permissions throws UnsupportedOperationException.
 */
package android.support.v4.provider;

import android.net.Uri;

import ims.mobile.common.Utils;

public class MyDocumentFile extends DocumentFile{

    private Uri uri;
    private boolean isDir;
    private String fileName;
    private long lastModified;
    private long size;

    public MyDocumentFile(DocumentFile parent, String fileName, boolean isDir, long size, long lastModified, String uriString) {
        super(parent);
        this.fileName = fileName;
        this.isDir = isDir;
        this.size = size;
        this.lastModified = lastModified;
        // When Utils.isEmpty reports the string as empty, uri stays null and getUri returns null
        // for this entry.
        uri = Utils.isEmpty(uriString)? null : Uri.parse(uriString);
    }

    @Override
    public String getName() {
        return fileName;
    }
    @Override
    public long length() {
        return size;
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean delete() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public String getType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri getUri() {
        return uri;
    }
    @Override
    public boolean isDirectory() {
        return isDir;
    }
    @Override
    public boolean isFile() {
        // Derived only from the flag, so every instance is exactly one of file or directory.
        return !isDir;
    }
    @Override
    public long lastModified() {
        return lastModified;
    }
    @Override
    public boolean canRead() {
        throw new UnsupportedOperationException();
    }
    @Override
    public boolean canWrite() {
        throw new UnsupportedOperationException();
    }

    @Override
    public DocumentFile[] listFiles() {
        throw new UnsupportedOperationException();
    }
    @Override
    public boolean renameTo(String displayName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isVirtual() {
        return false;
    }
}
