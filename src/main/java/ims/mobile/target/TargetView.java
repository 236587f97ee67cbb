/*
 * Shows the interview targets as a paged, sortable and filterable table, lets the user pick one to
 * start an interview, and offers an options menu for other project screens. The inner TargetModel
 * loads each page and the total count from TargetStorage, turning the table's sort columns and
 * filter texts into SQL order and where fragments. chooseAddress re-runs that query for the
 * selected row, so the chosen record matches what is shown. The loadingAddress flag blocks a
 * second selection while a lookup or the confirmation dialog is open.
 */
package ims.mobile.target;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.table.AbstractTableExpandModel;
import ims.mobile.common.table.TableLayoutExpand;
import ims.mobile.db.SortColumn;
import ims.mobile.db.TargetStorage;
import ims.mobile.lib.R;
import ims.mobile.main.PasswordDialog;
import ims.mobile.main.ProjectActivity;
import ims.mobile.main.ProjectPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class TargetView extends FrameLayout
	implements View.OnKeyListener
{
	/**
	 * Menu ids are consecutive offsets from Menu.FIRST, so optionsSelected can tell every item
	 * apart.
	 */
	private final static int addMenu = Menu.FIRST;	
	private final static int backMenu = Menu.FIRST+1;
	private final static int optionsMenu = Menu.FIRST+2;
	private final static int quotaMenu = Menu.FIRST+3;
	private final static int infoMenu = Menu.FIRST+4;
	private final static int sendMenu = Menu.FIRST+5;
	private final static int docsMenu = Menu.FIRST+6;

    private TableLayoutExpand tableView;
    private TextView pages;
    private LinearLayout ll;
    private TargetModel model;
    /**
     * Cleared after the first selection, so the hint toast appears only once for this view.
     */
    private boolean firstRun = true;
    /**
     * Guards chooseAddress against re-entry; it stays true from the start of a lookup until a
     * dialog button is pressed, or until the lookup ends without opening a dialog.
     */
    private boolean loadingAddress = false;
    private ProjectActivity pa;
    
    public TargetView(ProjectActivity pa)
    {
        super(pa);
        this.pa = pa;

        pa.getLayoutInflater().inflate(R.layout.target, this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setSubtitle(R.string.menu_start);

        pa.setSupportActionBar(toolbar);

        ll = (LinearLayout)findViewById(R.id.target);
        pages = (TextView)findViewById(R.id.pages);
        
        TextView version = (TextView)findViewById(R.id.quest_version);

        version.setText(pa.getString(R.string.menu_version, pa.getProjectVersion()));

        // A load failure only shows a toast, so construction still completes.
        try
        {
            loadAdddress();
        }
        catch (Exception e)
        {
            Toast.makeText(getProjectActivity(), "Error loading target: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void loadAdddress() throws Exception
    {
    	IMSAddressField[] iaf = getProjectActivity().getIMSAddressFields();
    	
    	// Counted only for the debug log; TargetModel computes its own column count.
    	int cols = 0;
    	
    	for (int i = 0; i < iaf.length; i++)
    		if (iaf[i].ident)
    			cols++;

    	DebugMessage.println("IMSAddressField visible cols:"+cols);

        tableView = new TableLayoutExpand(getProjectActivity())
        {
        	public void setSelected(int row, boolean selected)
        	{
        		// Compares against the state before the change, so a second tap on the selected
        		// row opens it instead of clearing the selection.
        		boolean oldState = (getSelectedRow() == row) ? true : false;

        		// a second click on the selected row opens the address
        		if (oldState && !selected)
        			chooseAddress();
        		else
        		{
	        		super.setSelected(row, selected);
	
	        		if (firstRun)
	            	{
	        			Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.target_click), Toast.LENGTH_SHORT).show();
	            	}
	        		
	        		firstRun = false;
        		}
        	}
        	
			public int getAutoColumnBreak()
			{
				return 10;
			}
			
			public void onRangeChanged(int firstVisible, int lastVisible, int totalRows)
			{
				super.onRangeChanged(firstVisible, lastVisible, totalRows);
				
				DebugMessage.println(pa.getString(R.string.target_rowLabel, firstVisible, lastVisible, totalRows));
				// An empty result keeps the previous label instead of showing a zero range.
				if (totalRows > 0)
					pages.setText(pa.getString(R.string.target_rowLabel, firstVisible, lastVisible, totalRows));
			}  
        };
        
        tableView.setModel(model = new TargetModel(iaf));
        tableView.setOnKeyListener(this);
        ll.addView(tableView);
    }
  
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuItem mi;

        // Optional items appear only when their preference is on; send and exit appear only in
        // standalone mode.
        if (ProjectPreferences.isAddInterviewed(getProjectActivity()))
    	{
            mi = menu.add(Menu.NONE, addMenu, Menu.NONE, R.string.menu_target_add);
            mi.setIcon(R.drawable.add);
            pa.setAsAction(mi, true);
    	}
        
        if (ProjectPreferences.isShowQuota(getProjectActivity()))
    	{
            mi = menu.add(Menu.NONE, quotaMenu, Menu.NONE, R.string.menu_target_quota);
            mi.setIcon(R.drawable.quota);
            pa.setAsAction(mi, true);
    	}
        
        if (ProjectPreferences.isShowDoc(getProjectActivity()))
    	{
            mi = menu.add(Menu.NONE, docsMenu, Menu.NONE, R.string.menu_target_docs);
            mi.setIcon(R.drawable.menu_docs);
            pa.setAsAction(mi, true);
    	}

        if (getProjectActivity().isStandalone())
        {
	        mi = menu.add(Menu.NONE, sendMenu, Menu.NONE, R.string.menu_send);
	        pa.setAsAction(mi, false);
        }
        
        mi = menu.add(Menu.NONE, optionsMenu, Menu.NONE, R.string.menu_target_options);
        pa.setAsAction(mi, false);

        mi = menu.add(Menu.NONE, infoMenu, Menu.NONE, R.string.menu_target_info);
        pa.setAsAction(mi, false);

        if (getProjectActivity().isStandalone())
        {
            mi = menu.add(Menu.NONE, backMenu, Menu.NONE, R.string.menu_exit);
	        pa.setAsAction(mi, false);
        }
        
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Adding an interview skips the password; in kiosk mode, when checkLoginData passes, every
    	// other item runs only from the password dialog's action.
    	if (item.getItemId() == addMenu)
    	{
    		getProjectActivity().startInterview(null);
    	}
    	else if(pa.isKioskMode() && pa.checkLoginData(false)) {
	        // in kiosk mode the menu actions require the password
	        PasswordDialog pd = new PasswordDialog(pa, pa.getUsername());
	        // The action runs later from the dialog, so this method returns true before any
	        // password is entered.
	        pd.setAction(pd.new ActionListener(){
				@Override
				public void action() {
		    		optionsSelected(item);
				}
			});
	        pd.show();
    	}
    	else
    	{    		
    		return optionsSelected(item);
    	}
    	
    	return true;
    }
    
    private boolean optionsSelected(MenuItem item)
    {
    	// The toolbar home button also closes the activity.
    	if ((item.getItemId() == backMenu) || (item.getItemId() == android.R.id.home))
    	{
    		getProjectActivity().finish();
        }
    	else if (item.getItemId() == optionsMenu)
    	{
    		getProjectActivity().showOpt();
        }
    	else if (item.getItemId() == infoMenu)
    	{
    		getProjectActivity().showInfo();
        }
    	else if (item.getItemId() == quotaMenu)
    	{
    		getProjectActivity().showQuotas();
        }
    	else if (item.getItemId() == sendMenu)
    	{
    		getProjectActivity().showSynchro(false);
        }
    	else if (item.getItemId() == docsMenu)
    	{
    		getProjectActivity().showDocuments();
        }
    	else
    	{
    		// Unknown ids return false so that other handlers can take the item.
    		return false;
    	}

    	return true;
    }
    
    private void chooseAddress(final IMSAddress address)
    {
    	loadingAddress = true;

    	// Builds lines of the form "Description: <b>value</b>" joined by <br> from the ident
    	// fields in order, stopping after five; for example, fields City and Zip give "City:
    	// <b>X</b><br>Zip: <b>Y</b>".
    	String str = "";
		int c = 0;
    	for (int i = 0; i < model.iaf.length; i++)
    	{
    		if (model.iaf[i].ident)
    		{
				str+=(c==0?"":"<br>")+model.iaf[i].getDescription()+": <b>"+address.fields[model.iaf[i].index]+"</b>";
				c++;
    			
    			if (c == 5)
    				break;	// at most 5 fields
    		}
		}
    	
    	DebugMessage.println("addressId:"+address.addressId+" cloneId:"+address.cloneId+" interrupted:"+address.interrupted, 9);

        TextView wv = new AppCompatTextView(getProjectActivity());
    	wv.setPadding(20, 10, 20, 10);
    	wv.setLineSpacing(0, 1.5f);
    	wv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

    	wv.setText(Html.fromHtml(str));

    	// The dialog cannot be cancelled, so it closes through one of its buttons; both clear
    	// loadingAddress, and Yes also starts the interview for this address.
    	AlertDialog.Builder builder = new AlertDialog.Builder(pa)
    			.setTitle(R.string.target_run)
    			.setView(wv)
    			.setCancelable(false)
    			.setPositiveButton(R.string.main_yes, new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int id)
    				{
    					loadingAddress = false;
                        getProjectActivity().startInterview(address);
    				}
    			})
    			.setNegativeButton(R.string.main_no, new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int which)
    				{
    					loadingAddress = false;
    				}
    			});

    	builder.show();
    }
    
    
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Only the release of the d-pad center key opens the row; returning false lets the event
		// reach other handlers.
		if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
		{
			chooseAddress();
		}

		return false;
	}
    
	private void chooseAddress()
	{
    	// Ignored while another lookup or confirmation is pending.
    	if (!loadingAddress)
    	{
			try
	    	{
    			loadingAddress = true;
	    		int row = tableView.getModelSelectedRow();
	    		if (row != -1)
		    	{
		    		TargetStorage ts = new TargetStorage(getProjectActivity());
		    		IMSAddress[] ia;
		    		try
		    		{
		    			// Fetches the one row at the selected model offset with the same order and
		    			// filter as the table, so it is the record shown in that row.
		    			ia = ts.getAddresses(getOrder(), row, 1, false, model.getFilter());
		    		}
		    		finally
		    		{
		    			ts.close();
		    		}
    				// Cleared before any dialog opens; chooseAddress(address) sets it again for
    				// the dialog's lifetime.
    				loadingAddress = false;
		    		// Only an available address with a remaining target opens the dialog; for
		    		// example, target 2 with completed 2 shows the all-completed toast. An empty
		    		// result does nothing.
		    		if (ia.length == 1)
		    			if (ia[0].available && ia[0].target_count > ia[0].completed)
		    				chooseAddress(ia[0]);
		    			else
		    				Toast.makeText(getProjectActivity(), R.string.target_allCompleted, Toast.LENGTH_SHORT).show();
		    	}
	    		else
	    			loadingAddress = false;
	    	}
	    	catch(Exception e)
	    	{
	    		// Failures are only logged, and the flag is reset so that later selections still
	    		// work.
	    		DebugMessage.println(e);
				loadingAddress = false;
	    	}
    	}
	}
    
	private String getOrder()
	{
		// interrupted interviews first
		String order = "interrupted DESC";
		
		// Appends each table sort column after the interrupted key; for example, an ascending
		// Integer field in slot 4 gives "interrupted DESC, CAST(f4 AS integer) ASC".
		for (SortColumn sc: model.getSortedColumns())
			order += ", "+sc.columnName+(sc.ascending?" ASC":" DESC");
		
		return order;
	}

	/**
	 * Table model of the target list
	 */
	private class TargetModel extends AbstractTableExpandModel
    {
		/**
		 * Maps a table column to an IMSAddress slot index; column 0 is the synthetic
		 * remaining-count column, so entry 0 is unused.
		 */
		private int[] col2Index;
    	/**
    	 * Holds only the page last loaded by getExtend, and getExtendValueAt indexes into this
    	 * array.
    	 */
    	private IMSAddress[] address = new IMSAddress[0];
    	private int cols = 1;
    	private IMSAddressField[] iaf;
    	
		private TargetModel(IMSAddressField[] iaf)
    	{
    		this.iaf = iaf;
    		
        	// Counts the ident fields on top of the reserved column, then resets cols to 1 and
        	// fills col2Index in field order, which brings cols back to the total; ident fields at
        	// indexes 2 and 5 give col2Index {0, 2, 5} and cols 3.
        	for (int i = 0; i < iaf.length; i++)
        		if (iaf[i].ident)
        			cols++;
        	
        	col2Index = new int[cols];
        	cols = 1;
        	
        	for (int i = 0; i < iaf.length; i++)
        		if (iaf[i].ident)
        			col2Index[cols++] = iaf[i].index;
    	}

		public String getExtendValueAt(int row, int col)
		{
			// Column 0 shows INT for an interrupted address and otherwise the remaining count, so
			// target 3 with completed 1 shows 2; other columns read the mapped slot.
			return (col == 0)?(address[row].interrupted != null?"INT":String.valueOf(address[row].target_count - address[row].completed)):address[row].fields[col2Index[col]];
		}

		public int getExtendRowCount()
		{
			return address.length;
		}
		
		public String getHeader(int col)
		{
			return (col == 0)?pa.getString(R.string.target_remain):IMSAddressField.getAddressFieldForIndex(iaf, col2Index[col]).getDescription();
		}
		
		public int getColCount()
		{
			return cols;
		}

		public int getExtend(int offset, int limit) throws Exception
		{
			// Replaces the whole page, and the returned length tells the table how many rows
			// arrived.
			address = getAddresses(offset, limit);
			return address.length;
		}
		
		public boolean isColumnSortable(int c)
		{
			return true;
		}
		
		public SortColumn[] getSortedColumns()
		{
	        ArrayList<SortColumn> scl = new ArrayList<>();
	        
	       	// Each sorted column becomes an SQL expression: column 0 sorts by target - completed
	       	// and the others by f plus the slot index, cast to integer when the field type is
	       	// Integer so that numbers sort numerically. An exception for one column drops only
	       	// that column from the order.
	       	for (int col:tableView.getSortedColumns()) try
       		{
        		SortColumn sc;
        		IMSAddressField field = IMSAddressField.getAddressFieldForIndex(iaf, col2Index[col]);
        		
        			
        		sc = new SortColumn();
        		
        		if (col == 0)
        			sc.columnName = "target - completed";
        		else
        			sc.columnName = "f"+col2Index[col];

           		if (field.type == Integer.class)
           			sc.columnName = "CAST("+sc.columnName+" AS integer)";
        		
       			sc.ascending = tableView.getSortOrder(col);
        		
        		scl.add(sc);
       		}
       		catch (Exception e)
       		{
	    		DebugMessage.println(e);
       		}
	        
	        return scl.toArray(new SortColumn[0]);
		}
		
		public String getFilter()
	    {
	        ArrayList<String> filters = new ArrayList<>();
	        
            HashMap<Integer, String> map = tableView.getFilter();
            
            // Each filtered column maps to the same expressions used for sorting, matched as a
            // substring with LIKE.
            for (Integer col : map.keySet())
            {
                String filter = "";
                
                if (col == 0)
                    filter += "target - completed";
                else
	                filter += "f"+col2Index[col];
	                
               	// quotes doubled so the filter text stays inside the SQL literal
               	filter += " LIKE '%"+String.valueOf(map.get(col)).replace("'", "''")+"%'";
  	            
               	filters.add(filter);
	        }

	        String ret = null;
	        
	        // Filters are joined with AND, as in "f2 LIKE '%a%' AND f5 LIKE '%b%'"; with no
	        // filters the result stays null.
	        for (int i = 0; i < filters.size(); i++)
	        {
	        	if (ret == null)
	        		ret = "";
	        	else
	        		ret += " AND ";
	        	
	        	ret += filters.get(i);
	        }
	        
	        return ret;
	    }
		
	    private IMSAddress[] getAddresses(int offset, int limit) throws Exception
	    {
	        // Starts empty, so a missing table yields no rows while other SQLite errors are
	        // rethrown.
	        IMSAddress[] addresses = new IMSAddress[0];
	        
	        try
	        {
	            TargetStorage ts = new TargetStorage(getProjectActivity());
	            try
	            {
	                addresses = ts.getAddresses(getOrder(), offset, limit, false, getFilter());
	            }
	            finally
	            {
	                ts.close();
	            }
	        }
	        catch (SQLiteException e)
	        {
	            // a missing table means there are no targets yet
	            if (e.getMessage().indexOf("no such table") == -1)
	                throw e;
	            
	            DebugMessage.println(e.getMessage(), 3);
	        }
	        
	        return addresses;
	    }
	    
		public int getTotalCount() throws Exception
	    {
	        int count = 0;
	        
	        try
	        {
	        	TargetStorage ts = new TargetStorage(getProjectActivity());
	            try
	            {
	                // Uses the same filter as getAddresses, so the total matches the paged rows; a
	                // missing table yields 0.
	                count = ts.getAddressesCount(false, getFilter());
	            }
	            finally
	            {
	                ts.close();
	            }
	        }
	        catch (SQLiteException e)
	        {
	            if (e.getMessage().indexOf("no such table") == -1)
	                throw e;
	            
	            DebugMessage.println(e.getMessage(), 3);
	        }
	        return count;
	    }
    }

    public ProjectActivity getProjectActivity()
    {
    	return pa;
    }
}
