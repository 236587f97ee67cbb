/*
 * Adds per-column sorting and filtering to the table header. Tapping a sortable header opens a
 * ColumnSorterDialog. sortColumns keeps the sorted columns in priority order, and filterColumns
 * maps a column index to its filter text. The add, remove and change methods only edit this state;
 * changeSortIcon then redraws each sortable header with its arrow, priority number and filter
 * shading. The model must implement AbstractTableSortModel, since it is cast to that type.
 */
package ims.mobile.common.table;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.main.CadasActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class TableSortLayout extends TableLayoutEx {
    private ArrayList<ColumnSort> sortColumns = new ArrayList<>();
    private HashMap<Integer, String> filterColumns = new HashMap<>();
    /**
     * Field initialisers run after the superclass constructor, so the context is available here.
     */
    private int colGrey = ContextCompat.getColor(getContext(), R.color.grey);
    private int colLtGrey = ContextCompat.getColor(getContext(), R.color.light_grey);

    public TableSortLayout(CadasActivity ca) {
        super(ca);
    }

	/**
	 * Both header copies get a HeaderView so their widths match. Only the visible cell of a
	 * sortable column gets its index as tag and a click listener, and openDialogFragment reads
	 * that tag.
	 */
	@Override
    protected View createHeaderView(boolean hidden, int c) {
        HeaderView hv = new HeaderView(ca);

        String txt = model.getHeader(c);
        if(getAutoColumnBreak() > 0)
            txt = breakText(txt, getAutoColumnBreak());

        hv.setText(txt);

        if (!hidden && ((AbstractTableSortModel) model).isColumnSortable(c)) {
            hv.setTag(Integer.valueOf(c));
            hv.setOnClickListener(this);
        }

        return hv;
    }

    @Override
    public void onClick(View v) {
        // Header taps open the sort dialog; row taps fall through to selection.
        if (v instanceof HeaderView) {
            openDialogFragment((HeaderView) v);
        } else {
            super.onClick(v);
        }
    }

    private void openDialogFragment(HeaderView tv) {
        if (tv.getTag() == null || !(tv.getTag() instanceof Integer))
            return;

        Integer columnId = (Integer) tv.getTag();
        // The dialog receives the column's current sort and filter, each null when unset.
        ColumnSort sort = getSort(columnId);

        String filter = filterColumns.get(columnId);

        ColumnSorterDialog dialog = new ColumnSorterDialog(ca, this, tv, filter, sort);
        dialog.show(ca.getFragmentManager(), "odf");
    }

    /**
     * Throws IllegalArgumentException for a column that is not in sortColumns.
     */
    public boolean getSortOrder(int col) {
        ColumnSort cs = getSort(col);
        if (cs == null)
            throw new IllegalArgumentException("Column is not sorted " + col);

        return cs.order;
    }

    private ColumnSort getSort(int column) {
        // Linear search by column index; returns null when the column is not sorted.
        ColumnSort ret = null;
        for (ColumnSort cs : sortColumns) {
            if (cs.column == column) {
                ret = cs;
                break;
            }
        }
        return ret;
    }

    public int[] getSortedColumns() {
        int[] ret = new int[sortColumns.size()];
        for (int i = 0; i < sortColumns.size(); i++)
            ret[i] = sortColumns.get(i).column;

        return ret;
    }

    /**
     * Re-adding a column moves it to the end of the priority list: with [2, 0], addSortColumn(2,
     * false) gives [0, 2].
     */
    protected void addSortColumn(int col, boolean order) {
        remSortColumn(col);
        ColumnSort cs = new ColumnSort(col, order);
        sortColumns.add(cs);
    }

    protected void remSortColumn(int col) {
        ColumnSort cs = getSort(col);

        if (cs != null) {
            sortColumns.remove(cs);
        }
    }

    /**
     * Changes the direction in place and keeps the priority; an unsorted column is ignored.
     */
    protected void changeSortOrder(int col, boolean order) {
        ColumnSort cs = getSort(col);

        if (cs != null) {
            cs.order = order;
        }
    }

    /**
     * Only sortable columns are touched, and their cells are HeaderViews because createHeaderView
     * always returns one. The number shown is the 1-based position in sortColumns.
     */
    protected void changeSortIcon() {
        for (int i = 0; i < headerRow.getChildCount(); i++) {
            if (((AbstractTableSortModel) model).isColumnSortable(i)) {
                HeaderView tv = (HeaderView) headerRow.getChildAt(i);
                boolean filtered = filterColumns.containsKey(i);
                ColumnSort cs = getSort(i);
                if (cs != null)
                    tv.setSort(cs.order, sortColumns.indexOf(cs) + 1, filtered);
                else
                    tv.setSort(null, -1, filtered);
            }
        }
    }

    /**
     * Returns the live map, so edits made through it change what changeSortIcon shows.
     */
    public HashMap<Integer, String> getFilter() {
        return filterColumns;
    }

    /**
     * equals(ColumnSort) overloads rather than overrides Object.equals, so ArrayList indexOf and
     * remove match by identity. getSort hands back the stored instance, which is what those calls
     * receive.
     */
    protected class ColumnSort {
        public int column;
        public boolean order;

        public ColumnSort(int col, boolean ord) {
            this.column = col;
            this.order = ord;
        }

        public boolean equals(ColumnSort cs) {
            return column == cs.column;
        }
    }

    class HeaderView extends LinearLayout {

        private TextView tv;
        private TextView sortImage;

        public HeaderView(CadasActivity ca) {
            super(ca);
            setPadding(0, 14, 0, 14);
            setBackgroundColor(Color.TRANSPARENT);

            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            tv = new AppCompatTextView(ca);
            tv.setId(Utils.generateViewId());

            tv.setTextColor(colGrey);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.BOLD));

            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            addView(tv, tvParams);
        }

        public CharSequence getText() {
            return tv.getText();
        }

        public void setText(String txt) {
            tv.setText(txt);
        }

        /**
         * A filter gives a light grey background with white text. A sort then turns the text black
         * and adds a small cell on the left with the priority number and an up arrow for true or a
         * down arrow for false. A null order removes that cell, and the next sort creates it
         * again.
         */
        public void setSort(Boolean order, int idx, boolean filtered) {
            if (filtered) {
                setBackgroundColor(colLtGrey);

                tv.setTextColor(Color.WHITE);
            } else {
                setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(colGrey);
            }

            if (order != null) {
                tv.setTextColor(Color.BLACK);

                if (sortImage == null) {
                    sortImage = new AppCompatTextView(ca);
                    sortImage.setTextColor(Color.BLACK);
                    sortImage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    sortImage.setPadding(0, 0, 5, 0);

                    sortImage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams imageParam = new LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                    addView(sortImage, 0, imageParam);
                }

                sortImage.setText(String.valueOf(idx));

                if (order) {
                    sortImage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up, 0, 0, 0);
                } else {
                    sortImage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_down, 0, 0, 0);
                }
            } else {
                removeView(sortImage);
                sortImage = null;
            }

            invalidate();
        }
    }
}
