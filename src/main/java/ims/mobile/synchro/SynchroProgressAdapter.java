/*
 * Feeds a ListView of synchronisation progress rows, each either a section header or a detail item
 * with an optional error flag. mData keeps every row, while filterredData is the condensed view:
 * adding a header rebuilds it to headers only, and detail rows added after that appear until the
 * next header. showDetails picks which list getCount, getItem and getItemViewType read. Every
 * change calls notifyDataSetChanged so the list redraws.
 */
package ims.mobile.synchro;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ims.mobile.lib.R;

import java.util.ArrayList;

public class SynchroProgressAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    /**
     * All rows in insertion order; changeItem searches only this list.
     */
    private ArrayList<ListElement> mData = new ArrayList<ListElement>();
    /**
     * Example: header H1 followed by items a and b gives [H1, a, b]; adding header H2 rebuilds it
     * to [H1, H2].
     */
    private ArrayList<ListElement> filterredData = new ArrayList<ListElement>();
    private LayoutInflater mInflater;

    private Context context;
    private boolean showDetails = false;
    
    public SynchroProgressAdapter(Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(String text, String itemId) {
    	ListElement elem = new ListElement(text, false, itemId);
        mData.add(elem);
    	// The same object goes into both lists, so later edits through changeItem show in either
    	// view.
    	filterredData.add(elem);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final String text, String itemId) {
        mData.add(new ListElement(text, true, itemId));
        filterredData.clear();
        for (int i = 0; i < mData.size(); i++)
        	if (mData.get(i).header) filterredData.add(mData.get(i));        	
        notifyDataSetChanged();
    }
    
    /**
     * Updates the first row with a matching id, or appends a new detail row; a null id never
     * matches, so it always appends.
     */
    public void changeItem(String text, String itemId, boolean error) {
    	ListElement item = getItem(itemId);
    	if (item == null) {
	    	ListElement elem = new ListElement(text, false, itemId);
	    	elem.error = error;
	        mData.add(elem);
	    	filterredData.add(elem);   		
    	} else {
    		item.message = text;
    		item.error = error;
    	}
        notifyDataSetChanged();
    }

    private ListElement getItem(String itemId) {
    	if (itemId != null)
	    	for (ListElement item: mData)
	    		if (itemId.equals(item.itemId)) return item;
    	return null;
    }
    
    @Override
    public int getItemViewType(int position) {
    	// Reads the same list as getCount so positions agree with the current view mode.
    	if (showDetails)
    		return (mData.get(position).header) ? TYPE_SEPARATOR : TYPE_ITEM;
    	else
    		return (filterredData.get(position).header) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two types make the ListView recycle only views of the matching layout, so a cached
        // holder always fits its row.
        return 2;
    }

    @Override
    public int getCount() {
        return (showDetails) ? mData.size() : filterredData.size();
    }

    @Override
    public ListElement getItem(int position) {
        return (showDetails) ? mData.get(position) : filterredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    } 

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int rowType = getItemViewType(position);

        // New views are inflated by type and their child lookups cached as a ViewHolder tag;
        // recycled views reuse that holder.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (rowType) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.synchro_item_detail, null);
                    holder.textView = (TextView)convertView.findViewById(R.id.item_detail);
                    holder.dot = (ImageView) convertView.findViewById(R.id.item_detail_dot);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.synchro_item_main, null);
                    holder.textView = (TextView)convertView.findViewById(R.id.item_main);
                    holder.dot = (ImageView) convertView.findViewById(R.id.item_main_dot);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        ListElement el = getItem(position);
        // The message is interpreted as HTML.
        holder.textView.setText(Html.fromHtml(el.message));
    	int color = -1;
    	// Error red takes priority over header blue; plain items are grey.
    	if (el.error)
    		color = ContextCompat.getColor(context, android.R.color.holo_red_light);
    	else if (el.header)
    		color = ContextCompat.getColor(context, R.color.blue);
    	else
    		color = ContextCompat.getColor(context, R.color.grey);
    	// Colors both the text and the dot; the dot's drawable has to be a GradientDrawable for
    	// the cast to succeed.
    	if (color != -1) {
    		holder.textView.setTextColor(color);
			((GradientDrawable) (holder.dot.getDrawable())).setColor(color);
    	}
        return convertView;
    }
    
    public boolean isShowDetails() {
		return showDetails;
	}

	/**
	 * Switching modes changes which list the adapter exposes, so the list is redrawn.
	 */
	public void setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
		notifyDataSetChanged();
	}
	
    public static class ViewHolder {
        public TextView textView;
        public ImageView dot;
    }

    /**
     * One row; message and error can change after creation through changeItem.
     */
    public static class ListElement {
    	public ListElement(String message, boolean header, String itemId) {
    		this.message = message;
        	this.header = header;
        	this.itemId = itemId;
    	}
    	
    	public String message;
    	public boolean header;
    	public boolean error;
    	public String itemId;
    }
}
