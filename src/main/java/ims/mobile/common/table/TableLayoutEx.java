/*
 * Shows an AbstractTableModel as a scrollable table with a fixed header, single-row selection by
 * tap or by the up and down keys, and rows built off the UI thread. setModel must be called before
 * anything else, because it builds the view tree and starts loading rows. In that tree, this
 * horizontal scroller holds a TableLayout whose first row is the visible header and whose second
 * child is a vertical ScrollView around the data table. The data table keeps a zero-height copy of
 * the header as child 0, so data row r sits at table child r + 1; getTableRow, onClick and reload
 * all rely on that offset.
 */
package ims.mobile.common.table;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.lib.R;
import ims.mobile.main.CadasActivity;

import java.util.ArrayList;

public class TableLayoutEx extends HorizontalScrollView implements View.OnClickListener{

	/**
	 * Background for unselected rows and for every cell; because cells stay transparent, a row's
	 * own background shows through as the selection highlight.
	 */
	private int rowColor;
	protected AbstractTableModel model;
	protected TableRow headerRow;
	protected ScrollView scroll;
	protected TableLayout table;
	/**
	 * Index of the highlighted data row, or -1 when none; selectedItem, its TableRow, is set and
	 * cleared together with it.
	 */
	protected int selectedRow = -1;
	protected TableRow selectedItem = null;
	private int selectedColor;
    /**
     * Stays -1 in this class, so header text is broken only when a subclass overrides
     * getAutoColumnBreak to return a positive value.
     */
    private int autoColumnBreak = -1; //column needs to break text on nth(number of) character
	protected CadasActivity ca;

    public TableLayoutEx(CadasActivity ca) {
        super(ca);
        rowColor = Color.TRANSPARENT;
        selectedColor = Color.CYAN;
        this.ca = ca;

        selectedColor = ContextCompat.getColor(ca, R.color.light_grey);
    }

    public void setModel(AbstractTableModel model) {
        this.model = model;

        this.table = new TableLayout(ca){
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                //adjust header row cell widths;
                TableRow tr = (TableRow) table.getChildAt(0);
                for(int i=0;i<tr.getChildCount();i++) {
                    ViewGroup.LayoutParams lp = headerRow.getChildAt(i).getLayoutParams();

                    if(lp.width != tr.getChildAt(i).getWidth()) {
                        lp.width = tr.getChildAt(i).getWidth();
                        headerRow.requestLayout();
                    }
                }
            }
        };

        // Stretching lets narrow tables fill the width; with shrinking off, wide content widens
        // the table and the outer HorizontalScrollView scrolls instead.
        this.table.setStretchAllColumns(true);
        this.table.setShrinkAllColumns(false);

        this.table
                .setShowDividers(TableLayout.SHOW_DIVIDER_MIDDLE
                        | TableLayout.SHOW_DIVIDER_END);
        this.table.setDividerDrawable(getResources().getDrawable(
                R.drawable.table_row_divider));

        // The visible header sits above the vertical ScrollView, so it stays put while data
        // scrolls vertically, and both move together on horizontal scrolling.
        TableLayout tableHeader = new TableLayout(ca);

        this.headerRow = createHeader(false);

        tableHeader.addView(this.headerRow);

        TableRow rowHdr = createHeader(true);
        table.addView(rowHdr);

        this.scroll = new ScrollView(ca);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        scroll.setLayoutParams(params);

        scroll.setHorizontalScrollBarEnabled(true);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setFillViewport(true);
        scroll.setMinimumHeight(150);
        scroll.addView(table);

        tableHeader.addView(scroll);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(layoutParams);

        this.setHorizontalScrollBarEnabled(true);
        this.setVerticalScrollBarEnabled(true);
        this.setFillViewport(true);
        this.setMinimumHeight(150);
        this.addView(tableHeader);


        addTableRows(true);

        this.table.setFocusable(true);
        this.table.setFocusableInTouchMode(true);
    }

	/**
	 * Builds one TableRow per model row on a worker thread, then posts a single task that appends
	 * them all. The non-cancelable dialog is dismissed on both success and failure. A failure in
	 * either phase shows the load-error toast, and rows appended before the failure stay in the
	 * table.
	 */
	protected void addTableRows(final boolean fromStart) {
		
		final ProgressDialog dialog = new ProgressDialog(ca);
        dialog.setMessage(getContext().getString(R.string.target_wait));
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        dialog.show();
        (new Thread(new Runnable() {
			@Override
			public void run() {
				try {
		            final ArrayList<TableRow> views = new ArrayList<TableRow>();
		            
		            for (int r = 0; r < model.getRowCount(); r++) {
		                views.add(createRow(r));
		            }
		
		            ca.post(new Runnable() {
						@Override
						public void run() {
							try{
					            for (TableRow tr : views) {
					            	
									table.addView(tr);
					            }
							}
							catch(Exception ex)
							{
								Toast.makeText(ca, R.string.main_errorLoadData, Toast.LENGTH_SHORT).show();
							}
							finally
							{
								dialog.dismiss();
							}
						}
					});
					
				} catch (Exception e) {
					DebugMessage.println(e);
					ca.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ca, R.string.main_errorLoadData, Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					});
							
				}
			}
		})).start();
        
    }
	
	/*
	 * Removes all data rows and adds them again from the model.
	 */
    public void reload(boolean fromStart)
    {
    	// Keeps child 0, the hidden header, and removes every data row; the selection is cleared
    	// because its views are discarded.
    	table.removeViews(1, table.getChildCount() - 1);
    	selectedRow = -1;
    	selectedItem = null;

        addTableRows(fromStart);
    }
    
    
	/**
	 * row must be in 0..getRowCount()-1, or IllegalArgumentException is thrown. Selecting moves
	 * the highlight off any previous row. Deselecting works only for the currently selected row;
	 * for example, with row 2 selected, setSelected(5, false) does nothing. The row's view must
	 * already be in the table.
	 */
	public void setSelected(int row, boolean selected) {
		if (row < 0 || row >= model.getRowCount())
			throw new IllegalArgumentException("Invalid row " + row);

		if (selected) {
			if (selectedRow != -1)
				selectedItem.setBackgroundColor(rowColor);

			selectedItem = getTableRow(row);
			selectedItem.setBackgroundColor(selectedColor);
			selectedRow = row;

		} else if (row == selectedRow) {
			TableRow tr = getTableRow(row);
			tr.setBackgroundColor(rowColor);
			selectedItem = null;
			selectedRow = -1;
		}
	}
	
	private TableRow getTableRow (int row){
		
		// The +1 skips the hidden header; for a row not yet added, getChildAt returns null.
		return (TableRow) table.getChildAt(row+1);
	}

	/**
	 * The row's bounds are in table coordinates, which equal the ScrollView's content coordinates
	 * because table is its only child. A partly visible row counts: a row spanning 480 to 540 in a
	 * 500-pixel viewport at scroll 0 returns true, while one starting at 500 does not.
	 */
	private boolean isVisible(int row)
	{
		Rect bounds = new Rect();
		TableRow tr = getTableRow(row);
		bounds.top = tr.getTop();
		bounds.left = tr.getLeft();
		bounds.bottom = tr.getTop() + tr.getHeight();
		bounds.right = tr.getLeft() + tr.getWidth();

		Rect scrollBounds = new Rect(scroll.getScrollX(),scroll.getScrollY(),scroll.getScrollX()+scroll.getWidth(),scroll.getScrollY()+scroll.getHeight());
		
		return Rect.intersects(scrollBounds, bounds);
	}
	
    public int getSelectedRow() {
        return selectedRow;
    }


    /**
     * The visible header and its zero-height copy both come from this builder and
     * createHeaderView, which keeps their measured widths matched.
     */
    private TableRow createHeader(boolean hidden) {
        TableRow tr = new TableRow(ca);
        tr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tr.setClickable(false);
        for (int c = 0; c < model.getColCount(); c++) {
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            //hide headerRow for autojustify
            params.height = hidden ? 0 : LayoutParams.MATCH_PARENT;
            params.leftMargin = 1;
            params.rightMargin = 1;

            View tv = createHeaderView(hidden, c);

            tr.addView(tv, params);
        }

        return tr;
    }
    
    /**
     * Bold, centred 16dp text cell; the header text is broken into lines when getAutoColumnBreak
     * is positive.
     */
    protected View createHeaderView(boolean hidden, int c) {
    	TextView tv = new AppCompatTextView(ca);
    	tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    	String txt = model.getHeader(c);
		if(getAutoColumnBreak() > 0)
			txt = breakText(txt, getAutoColumnBreak());
    	tv.setText(txt);
    	
    	tv.setBackgroundColor(rowColor);
    	tv.setGravity(Gravity.CENTER_HORIZONTAL);

	    //bold text    	
    	tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.BOLD));

    	return tv;
    }
    
    /**
     * Called from the loader's worker thread. Each cell shows getValueAt for its column, and
     * registering this as click listener is how taps reach row selection.
     */
    protected TableRow createRow(int row) {
        TableRow tr = new TableRow(ca);

        TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(1, 1, 1, 1);
        tr.setLayoutParams(params);
        tr.setClickable(true);

        for (int c = 0; c < model.getColCount(); c++) {
        	TextView tv = new AppCompatTextView(ca);
        	tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        	tv.setText(model.getValueAt(row, c));
        	tv.setPadding(2, 10, 2, 10);
        	TableRow.LayoutParams cellParams = new TableRow.LayoutParams();
        	cellParams.height = LayoutParams.MATCH_PARENT;
        	
        	tv.setBackgroundColor(rowColor);
        	tv.setGravity(Gravity.CENTER_HORIZONTAL);
            
            tr.addView(tv, cellParams);
        }
        tr.setOnClickListener(this);
        return tr;
    }
    
    protected int getAutoColumnBreak() {
    	return autoColumnBreak;
    }
    
    /*
     * Auto breaks header as params set by caller
     * @param txt - string to break
     * @param max - no of characters to break at
     * @return broken header text
     */
    protected String breakText(String txt, int max) {
    	// A space becomes a newline once at least max characters have gathered since the last
    	// break, with at most three breaks; spaces that are kept count like other characters. With
    	// max 5, "Total amount due today" gives the lines "Total", "amount" and "due today",
    	// because only "due" (3 characters) comes before the next space.
    	String ret = "";
    	int count = 0;
    	int lines = 0;
 
    	for(int i = 0;i < txt.length(); i++) {
    		if (txt.charAt(i) == ' ' && count >= max && lines < 3) {
    			ret += '\n';
    			count = 0;
    			lines++;
    	    } else {
    	    	count ++;
    	    	ret+=txt.charAt(i);
    	    }
    	}
    	return ret;
    }
    
	/**
	 * Subtracting one maps the child index to a data index, and row >= 0 excludes the hidden
	 * header. Tapping the selected row deselects it; tapping any other row selects it.
	 */
	@Override
	public void onClick(View v) {
		if(v instanceof TableRow) {
			int row = table.indexOfChild(v) - 1;
			if(row >= 0) {
				this.setSelected(row, getSelectedRow() != row);
			}
		}
	}

    /**
     * Up and down move the selection one row, stopping at the first and last rows. With nothing
     * selected, down selects row 0 and up does nothing. The key is consumed only when the newly
     * selected row is at least partly visible; otherwise, and for all other keys, it goes to the
     * HorizontalScrollView handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugMessage.println("keyCode=" + keyCode, 1);
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { // UP key pressed
            int row = getSelectedRow();
            if (row > 0) {
                setSelected(--row, true);

                if (isVisible(row))
                    return ret;

            }

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { // DOWN key pressed
            int row = getSelectedRow();
            if (row < model.getRowCount() - 1) {
                setSelected(++row, true);

                if (isVisible(row))
                    return ret;
            }
        }

        ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
}
