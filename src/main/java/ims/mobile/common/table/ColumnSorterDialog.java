/*
 * Popup shown near a table header cell that lets the user choose no sort, ascending or descending
 * order for that column, and type a filter. Checking a radio button or confirming the filter text
 * runs setSorterProp. It updates the table's filter map and sort columns, redraws the sort icons
 * and dismisses the dialog. It then passes the sorted columns and the filter to the model's
 * changeSort and reloads the table. The table's model must be an AbstractTableSortModel, and the
 * header's tag must be an Integer column id.
 */
package ims.mobile.common.table;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.main.CadasActivity;

public class ColumnSorterDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener
{
	private EditText filterEdit;
	private RadioButton asc;
	private RadioButton desc;
	private RadioButton none;
	private TableSortLayout table;
	private TableSortLayout.HeaderView tv;
	private TableSortLayout.ColumnSort sort;
	private String filter;
	private Integer columnId; 
	private CadasActivity ca;
	private int colBlue;

	public ColumnSorterDialog(CadasActivity ca, TableSortLayout table, 
			TableSortLayout.HeaderView tv, String filter, TableSortLayout.ColumnSort sort)
	{
		super();
		
		this.ca = ca;
		this.table = table;
		this.tv = tv;
		this.filter = filter;
		this.sort = sort;
		columnId = (Integer)tv.getTag();

		// Resolved once here and used by TitleView for its underline.
		colBlue = ContextCompat.getColor(table.getContext(), R.color.blue);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getDialog() is available here because DialogFragment creates the dialog before the view.
        Window window = getDialog().getWindow();

        int[] loc = new int[2];
        tv.getLocationOnScreen(loc);
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = loc[0];
        // With LEFT|TOP gravity, x and y are offsets from the top-left, so the popup aligns with
        // the header's left edge and sits Utils.getPixels(ca, 170) above it.
        params.y = loc[1]-Utils.getPixels(ca, 170);
        
        window.setAttributes(params);

        return createDialogView(container);
    }
    
    private View createDialogView(ViewGroup container)
    {
        LinearLayout ll = new LinearLayout(ca);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(20, 10, 20, 10);
        
        TextView title = new TitleView(ca);
        title.setTextColor(Color.GRAY);
        title.setTextSize(18f);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setText(tv.getText());
        ll.addView(title);
        
        RadioGroup group = new RadioGroup(ca);
        ll.addView(group, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        none = new AppCompatRadioButton(ca);
        // Each button's initial state comes from the current sort, where sort.order true means
        // ascending. Listeners are attached only after setChecked, so setting the initial state
        // does not apply anything.
        none.setChecked(sort==null);
        none.setOnCheckedChangeListener(this);
        none.setFocusableInTouchMode(true);
        none.setText(R.string.main_sortNone);
        group.addView(none);
        
        asc = new AppCompatRadioButton(ca);
        asc.setChecked(sort!=null && sort.order);
        asc.setOnCheckedChangeListener(this);
        asc.setText(R.string.main_sortAscending);
        group.addView(asc);

        desc = new AppCompatRadioButton(ca);
        desc.setChecked(sort!=null && !sort.order);
        desc.setOnCheckedChangeListener(this);
        desc.setText(R.string.main_sortDescending);
        group.addView(desc);
        
        filterEdit = new AppCompatEditText(ca);
        filterEdit.setHint(R.string.main_sortFilter);
        filterEdit.setSingleLine();
        filterEdit.setText(filter);
        filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                boolean handled = false;
                // Done or Next applies only the filter (button null), and the sort is left alone.
                // Returning false lets the editor's default action handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) 
                {
                	setSorterProp(null);
                }
                return handled;
            }
        });
        
        ll.addView(filterEdit, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        return ll;
    }
    
    private void setSorterProp(CompoundButton button)
    {
		// A null filter becomes empty text. Non-empty text is stored under the column id, and
		// empty text removes the column's filter.
		if (filter==null) filter = ""; 
    	String old = filter;
    	filter = filterEdit.getText().toString(); 
    	
    	if (filter.length()>0)
    	{
    		table.getFilter().put(columnId, filter);
    	}
    	else
    	{
    		table.getFilter().remove(columnId);
    	}
    	
    	 if (button!=null)
         {
	    	 // None removes the column from the sort. Otherwise the column is added when it had no
	    	 // sort, or its order is changed, with ascending meaning the asc button.
	    	 if (button==none) table.remSortColumn(columnId);
	    	 else if (sort==null) table.addSortColumn(columnId, button==asc);
	    	 else table.changeSortOrder(columnId, button==asc);
         }
    	 
    	 table.changeSortIcon();
    	 
    	 dismiss();
    	 
    	 ((AbstractTableSortModel)(table.model)).changeSort(table.getSortedColumns(), table.getFilter());
    	 // The reload argument is true only when the filter text differs from the value this
    	 // dialog held before this call.
    	 table.reload(!Utils.equalsWithNull(old, filter));
     }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Only a button becoming checked applies the choice. The RadioGroup unchecking the
		// previous button reports false and is ignored.
		if (isChecked && (buttonView==asc || buttonView==desc || buttonView==none))
		{
			setSorterProp(buttonView);
		}
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // No window title bar; TitleView shows the column name instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
    
    /**
     * Header text with a line in colBlue across the full width, 10 pixels above the bottom. The
     * 15-pixel bottom padding keeps the text clear of the line.
     */
    public class TitleView extends TextView
    {
    	Paint paint;
		public TitleView(Context context)
		{
			super(context);
			paint = new Paint();
			paint.setColor(colBlue);
			setPadding(0,0,0,15);
		}
		
		@Override
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			canvas.drawLine(0, canvas.getHeight()-10, canvas.getWidth(), canvas.getHeight()-10, paint);			
		}
    }
}
