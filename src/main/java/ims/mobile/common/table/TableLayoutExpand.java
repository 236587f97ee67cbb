/*
 * Loads the table in blocks from an AbstractTableExpandModel: the next block when the user scrolls
 * to the bottom, and the previous block at the top. extendTable drives every load, and its Boolean
 * next picks the mode: null replaces all rows, true appends and false prepends. The model fetches
 * on a worker thread, then a posted UI task swaps the rows, reports the range through
 * onRangeChanged and restores the scroll position. canLoadNext and canLoadPrev are cleared while a
 * load runs and refreshed from the model afterwards, so scrolling cannot start overlapping loads.
 */
package ims.mobile.common.table;

import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TableRow;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.lib.R;
import ims.mobile.main.CadasActivity;

import java.util.ArrayList;

public class TableLayoutExpand extends TableSortLayout {
    private boolean canLoadPrev = false;
    private boolean canLoadNext = true;
    private int lastScrollY = -1;
    private int total = -1;

    public TableLayoutExpand(CadasActivity ca) {
        super(ca);

        // Runs once after the first layout to attach the scroll listener; scroll comes from
        // setModel, so the model must be set before this view is first laid out.
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        setExtendable();
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                }
        );
    }

    /**
     * The initial load from setModel appends into the empty table.
     */
    protected void addTableRows(final boolean fromStart) {
       extendTable(true, fromStart);
    }

    public void reload(boolean fromStart) {
        selectedRow = -1;
        selectedItem = null;
        // Replace mode rebuilds every data row from the model's visible start.
        extendTable(null, fromStart);
    }

    public AbstractTableExpandModel getModel() {
        return (AbstractTableExpandModel) model;
    }

    public int getModelSelectedRow() {

        // The table row is offset by the window start: a visible start of 200 and table row 3 give
        // model row 203.
        int row = getSelectedRow();
        return row != -1 ? ((AbstractTableExpandModel) model)
                .getVisibleStart() + row : -1;
    }

    /**
     * Subclass hook, run on the UI thread before rows are swapped. It receives a 1-based first
     * index, the model's getRowCount value as last, and the total, which is -1 when unknown.
     */
    public void onRangeChanged(int firstVisible, int lastVisible, int totalRows) {
    }

    public void setExtendable() {
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                // The Y comparison ignores callbacks without vertical movement, such as horizontal
                // scrolling. Reaching the bottom loads more rows: a 2000-pixel table in a
                // 500-pixel viewport triggers at scrollY 1500.
                if (lastScrollY != scroll.getScrollY()) {
                    if (canLoadPrev && scroll.getScrollY() <= 0) {
                        extendTable(false, false);
                    } else if (canLoadNext && (table.getHeight() - scroll.getHeight()) <= scroll.getScrollY()) {
                        extendTable(true, false);
                    }
                    lastScrollY = scroll.getScrollY();
                }
            }
        });
    }

    private void extendTable(final Boolean next, final boolean fromStart) {
        // Clearing both flags first stops scroll callbacks from starting a second load while this
        // one runs.
        canLoadNext = false;
        canLoadPrev = false;

        final ProgressDialog dialog = new ProgressDialog(ca);
        dialog.setMessage(getContext().getString(R.string.target_wait));
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.show();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    extendRows(next, fromStart, dialog);
                } catch (Exception e) {
                    DebugMessage.println(e);
                    // After a failed fetch, the flags are restored from the model so that
                    // scrolling can try again.
                    canLoadNext = getModel().canGoNext();
                    canLoadPrev = getModel().canGoPrev();
                    dialog.dismiss();

                    ca.showToastInUiThread(R.string.main_errorLoadData, Toast.LENGTH_SHORT);
                }
            }
        })).start();
    }

    private void extendRows(final Boolean next, final boolean fromStart, final ProgressDialog dialog) throws Exception {
        // The return value is how many rows the model added. A load with fromStart also refreshes
        // the total, which becomes -1 when counting fails.
        int rowsExtended = getModel().extendRows(next, fromStart);
        if (fromStart) {
            try {
                total = getModel().getTotalCount();
            } catch (Exception e) {
                DebugMessage.println(e);
                total = -1;
            }
        }
        // In append or prepend mode, zero new rows leaves the table unchanged. Replace mode goes
        // on even with zero rows, which empties the table.
        if (rowsExtended <= 0 && next != null) { //there are no rowsExtended
            canLoadNext = getModel().canGoNext();
            canLoadPrev = getModel().canGoPrev();
            dialog.dismiss();
        } else {
            int rStart = 1;
            int rCount = 0;
            ArrayList<TableRow> trs = new ArrayList<>();

            try {
                if (next == null) {
                    //replaces all existing rows
                    rStart = 1;
                    rCount = table.getChildCount() - rStart;

                    for (int i = getModel().getVisibleStart(); i
                            < getModel().getRowCount(); i++) {
                        trs.add(createRow(i));
                    }

                } else if (next) {
                    //will add lines using offset
                    if (getModel().getRowCount() > (getModel().getExtendSize()*2)) {
                        // Once the model holds more than two blocks, the oldest block is dropped
                        // from the top so the table stays bounded; with a block of 50 and 150
                        // rows, the first 50 data rows go.
                        rStart = 1;
                        rCount = getModel().getExtendSize();
                    }

                    // The new rows are the rowsExtended model rows from the offset on, appended
                    // below the existing rows.
                    int start = getModel().getOffset();
                    for (int i = start; i < start + rowsExtended;
                         i++)
                        trs.add(createRow(i));

                } else {
                    //will add lines 'on top'
                    rStart = 1 + getModel().getExtendSize();
                    // The first block of existing rows is kept and every row below it is dropped.
                    // The new block is built from its last row down to the offset, and each row is
                    // inserted at index 1, so the rows end up ascending: offset 100 with a block
                    // of 50 builds 149 first and leaves 100 directly under the hidden header.
                    rCount = table.getChildCount() - rStart;

                    int end = getModel().getOffset() + getModel()
                            .getExtendSize() - 1;
                    for (int i = end; i >= getModel()
                            .getOffset(); i--)
                        trs.add(createRow(i));
                }
            } catch (Exception e) {
                // Rows built before an exception are not applied; the error is passed on so the
                // caller reports it.
                DebugMessage.println(e);
                throw e;
            }

            final int start = rStart;
            final int count = rCount;
            final TableRow[] rows = trs.toArray(new TableRow[0]);
            ca.post(new Runnable() {
                public void run() {
                    try {
                        int firstVisible = getModel().getVisibleStart();
                        int lastVisible = getModel().getRowCount();

                        // The range is reported before any rows are removed or added.
                        onRangeChanged(firstVisible + 1, lastVisible, total);
                        table.removeViews(start, count);

                        for (TableRow tr : rows) {
                            if ((next != null) && !next)
                                table.addView(tr, 1);
                            else
                                table.addView(tr);

                        }
                        setScrollPos(next, fromStart);
                    } catch (Exception e) {
                        DebugMessage.println(e);
                    } finally {
                        // The flags and the dialog are restored even if updating the views fails.
                        canLoadNext = getModel().canGoNext();
                        canLoadPrev = getModel().canGoPrev();
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * A replace from the start scrolls to the top once the table has laid out. After an append or
     * prepend, a one-time layout listener finds data row extendSize (child extendSize + 1) and
     * scrolls. When appending, the row's bottom is aligned with the viewport bottom; when
     * prepending, its top is placed one row height below the viewport top. A replace that is not
     * from the start keeps the current position.
     */
    protected void setScrollPos(final Boolean next, final boolean fromStart) {
        if (next == null && fromStart) {
            table.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(View.FOCUS_UP);
                }
            });
        } else if (next != null) {
            getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            View view = table.getChildAt(getModel()
                                    .getExtendSize() + 1);
                            if (view != null) {
                                int pos = view.getTop();
                                // The scroll is adjusted only when that row does not sit at the
                                // very top of the table.
                                if (pos > 0) {
                                    if (next) {
                                        pos -= scroll.getHeight() - view.getHeight();
                                    } else {
                                        pos -= view.getHeight();
                                    }
                                    DebugMessage.println("scrollTo pos:" + pos);
                                    scroll.scrollTo(scroll.getScrollX(), pos);
                                }
                            }
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        }
                    });
        }
    }
}
