/*
 * Shows the file names in the app's documents asset folder as a one-column sortable table and
 * opens a tapped document in an external viewer. Tapping the row that is already selected makes
 * the overridden setSelected call openFile. openFile copies the asset into the activity's temp
 * directory, and openIntent then launches an ACTION_VIEW intent through the activity. When that
 * request returns, onActivityResult deletes the copy. activeFile carries the file between these
 * steps, and the inner model rebuilds its visible list on each sort or filter change.
 */
package ims.mobile.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.common.table.AbstractTableSortModel;
import ims.mobile.common.table.TableSortLayout;
import ims.mobile.lib.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class DocumentsFrame extends LinearLayout implements ActivityResultListener {
    public static final String DOCUMENTS_PATH = "documents";
    private DocumentsModel model;
    private TableSortLayout tableView;
    /**
     * True until the first row selection, so the tap hint toast appears once per frame.
     */
    private boolean firstRun = true;
    private ProjectActivity pa;
    /**
     * Temporary copy of the document being viewed, shared by openFile, openIntent and
     * onActivityResult; it is replaced on each open.
     */
    private File activeFile;

    public DocumentsFrame(ProjectActivity pa, boolean isDialog) {
        super(pa);
        this.pa = pa;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        if (!isDialog) {
            Toolbar toolbar = (Toolbar) LayoutInflater.from(pa).inflate(R.layout.toolbar, this, false);
            toolbar.setSubtitle(R.string.menu_target_docs);
            pa.setSupportActionBar(toolbar);
            addView(toolbar);
        }

        ScrollView scroll = new ScrollView(pa);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.setMargins(10, 0, 10, 0);
        scroll.setLayoutParams(params);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setFillViewport(true);
        addView(scroll);

        try {
            loadDocsTable(scroll);
        } catch (IOException e) {
            DebugMessage.println(e);
        }
    }

    private void loadDocsTable(ScrollView scroll) throws IOException {
        String[] list = pa.getAssets().list(DOCUMENTS_PATH);

        tableView = new TableSortLayout(pa) {
            // A call that would clear the row currently selected opens that row's file instead, so
            // the row stays selected; any other call selects normally.
            public void setSelected(int row, boolean selected) {
                boolean oldState = getSelectedRow() == row;
                if (oldState && !selected) {
                    openFile();
                } else {
                    super.setSelected(row, selected);
                    if (firstRun)
                        Toast.makeText(pa, pa.getString(R.string.documents_click), Toast.LENGTH_SHORT).show();
                    firstRun = false;
                }
            }
        };
        tableView.setModel(model = new DocumentsModel(list));
        scroll.addView(tableView);
    }

    private void openFile() {

        InputStream is = null;
        FileOutputStream os = null;
        try {
            int row = tableView.getSelectedRow();

            // No selection gives -1, and getElement returns null for a row outside the visible
            // list, so both cases end here without a toast.
            if (row == -1) return;
            String name = model.getElement(row);
            if (name == null) return;

            activeFile = new File(pa.getTempDir(), name);

            is = pa.getAssets().open(DOCUMENTS_PATH + File.separator + name);
            os = new FileOutputStream(activeFile);
            // Copies the asset in 1 KB chunks; both streams are closed in finally, and errors from
            // closing them are ignored.
            Utils.copy(is, os, new byte[1024]);
            openIntent();
        } catch (Exception e) {
            // Any failure in copying or launching, including the missing-file exception from
            // openIntent, is logged and reported with a short error toast.
            DebugMessage.println(e);
            Toast.makeText(pa, R.string.documents_openError, Toast.LENGTH_SHORT).show();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                }
            if (os != null)
                try {
                    os.close();
                } catch (Exception e) {
                }
        }
    }

    private void openIntent() throws FileNotFoundException {

        if (activeFile == null || !activeFile.exists())
            throw new FileNotFoundException("" + activeFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        // fileExt returns the extension with its dot, so Guide.PDF gives .pdf and substring(1)
        // passes pdf to the lookup; an unknown extension gives a null MIME type.
        String mimeType = myMime.getMimeTypeFromExtension(fileExt(activeFile.getName()).substring(1));
        // Above API 19 the file is shared through a FileProvider whose authority is the package
        // name plus .fileprovider, with read permission granted to the viewer; older versions pass
        // a plain file URI.
        if (Build.VERSION.SDK_INT > 19) {
            uri = FileProvider.getUriForFile(pa, pa.getPackageName() + ".fileprovider", activeFile);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else uri = Uri.fromFile(activeFile);

        DebugMessage.println("uri:" + uri);
        intent.setDataAndType(uri, mimeType);
        // The request code must match the check in onActivityResult, which deletes the temp copy.
        pa.startQuestIntent(this, intent, ProjectActivity.REQUEST_DOCUMENTS);
    }

    /**
     * Drops everything from the first ?, takes the text from the last dot, cuts it at a % or /,
     * and lowercases it. For example, a/Notes.Txt?v=1 gives .txt, and a name with no dot gives
     * null.
     */
    private String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf("."));
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ProjectActivity.REQUEST_DOCUMENTS) {
            if (activeFile != null && activeFile.exists()) {
                if (!activeFile.delete()) activeFile.deleteOnExit();
            }
        }

    }

    /**
     * list is what the table shows and oryginal holds the unfiltered asset names; filtering always
     * starts from oryginal, so clearing the filter restores every name.
     */
    private class DocumentsModel extends AbstractTableSortModel {
        private String[] list;
        private String[] oryginal;
        private int cols = 1;

        private DocumentsModel(String[] list) {
            this.list = list;
            this.oryginal = list.clone();
        }

        @Override
        public String getValueAt(int row, int col) {
            return list[row];
        }

        @Override
        public int getRowCount() {
            return list.length;
        }

        @Override
        public String getHeader(int col) {
            return pa.getString(R.string.menu_target_docs);
        }

        @Override
        public int getColCount() {
            return cols;
        }

        public String getElement(int row) {
            if (row < 0 || row >= list.length) return null;
            return list[row];
        }

        @Override
        public boolean isColumnSortable(int col) {
            return true;
        }

        /**
         * Filters on column 0 with a case-sensitive substring match, or else restores the full
         * list, then sorts by plain string order when a sort is requested. The direction comes
         * from the table's sort order for column 0, so sortOrder itself is only checked for being
         * non-empty. For example, the filter man keeps manual.pdf but not Manual.pdf.
         */
        public void changeSort(int[] sortOrder, HashMap<Integer, String> filter) {

            if (filter.size() > 0 && filter.containsKey(0)) {
                ArrayList<String> ret = new ArrayList<>();
                String val = filter.get(0);

                for (String l : oryginal) {
                    if (l.indexOf(val) != -1)
                        ret.add(l);
                }

                list = ret.toArray(new String[0]);

            } else {
                list = oryginal.clone();
            }

            if (sortOrder.length > 0) {
                final boolean asc = tableView.getSortOrder(0);
                Arrays.sort(list, new Comparator<String>() {
                    @Override
                    public int compare(String s, String s1) {
                        if (asc)
                            return s.compareTo(s1);
                        else
                            return s1.compareTo(s);

                    }
                });

            }
        }
    }
}
