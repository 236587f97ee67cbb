/*
 * Lays out children in rows stacked top to bottom. A row runs from one child up to the next
 * AbstractItem whose isInline() is true. onMeasure and onLayout both group rows through
 * getInlineItems, so they agree on which children share a row. Each row is measured in passes:
 * fractional-weight children take a share of the full width, and other children are measured at
 * wrap height and then weighted by their measured widths to split the leftover width. Finally,
 * MATCH_PARENT-height children are stretched to the tallest child in the row. Every child must
 * carry LinearLayout.LayoutParams, whose weight and height these passes rewrite.
 */
package ims.mobile.common.layouts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ims.mobile.common.DebugMessage;
import ims.mobile.ctrls.AbstractItem;
import ims.mobile.ctrls.AbstractQuest;

import java.util.ArrayList;

public class GridLayout extends ViewGroup 
{
	/**
	 * Gates all DebugMessage tracing in measuring and layout.
	 */
	private boolean debugLayout = false;
	/**
	 * Scratch list reused for each row in onMeasure. It is cleared at the start of every row and
	 * collects the children with a nonzero layout width, whose share is decided after the first
	 * pass.
	 */
	ArrayList<View> toResize = new ArrayList<View>();

	public GridLayout(Context context) 
	{
		super(context);
	}
	
    /* Get list of elements that are inline started from {@param start}
     */
	private View[] getInlineItems(int start)
	{
		// Collects the row that begins at start. The first child is always taken; further children
		// are added until an AbstractItem with isInline() true appears, and that item begins the
		// next row. Children that are not AbstractItem never end a row. Returns null once start
		// reaches the child count, which ends the row loops in onMeasure and onLayout.
		ArrayList<View> ret = new ArrayList<View>();
		
		for (int i = start; i < getChildCount() ; i++)
        {
            View child = getChildAt(i);

            if (child!=null && child instanceof AbstractItem)
            {
            	AbstractItem item = (AbstractItem)child;
            	if (ret.size()>0 && item.isInline()) break;
            }
            ret.add(child);
        }
		
		return ret.size()==0 ? null : ret.toArray(new View[0]);
	}

    /** Find out how big everything should be.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	if (debugLayout) DebugMessage.println("start measure");
    	int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // allHeight sums the row heights, maxWidth keeps the widest row, and last is the index of
        // the next row's first child.
        int allHeight = 0, maxWidth = 0;
        int last = 0;
        
        View[] items;
        
        while ((items = getInlineItems(last))!=null)
        {
	        int mTotalLength = 0;
	        float totalWeight = 0;
	        toResize.clear();
	        // width2Share starts at the full spec width and loses each fractional child's share;
	        // what is left is split among the children in toResize.
	        int width2Share = width;
	
	        // search for elements with UNSPECIFIED width
	        if (debugLayout) DebugMessage.println("Unspecified count");
	        for (int i = 0; i < items.length; i++) 
	        {
	        	View child = items[i];
	        	if (child == null || child.getVisibility() == View.GONE) continue;

	        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();
	        	// Weight counts only for zero-width children. Any other child has it cleared here,
	        	// so weights written during an earlier measure pass do not carry over.
	        	if (lp.width!=0) lp.weight = 0; 
	        	
	        	if (lp.width == 0) // if unspecified
	        	{ 
	        		// Zero width means a fraction of the full width: with weight 0.3, width 1000
	        		// and no margins, this child reserves 300 pixels.
	        		int childWidth = (int)(width*lp.weight) + lp.leftMargin + lp.rightMargin;
	        		measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
	                mTotalLength += childWidth;
                   	width2Share -= childWidth;
	            }
	            else
	            {
	            	// deffer share to dynamic elements
	            	int oldHeight = lp.height;
	            	// Height is forced to WRAP_CONTENT for this measurement to get the natural
	            	// width, then restored.
	            	lp.height = LayoutParams.WRAP_CONTENT;
	            	measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
	            	lp.height = oldHeight;
	            	int childWidth = child.getMeasuredWidth()+lp.leftMargin+lp.rightMargin;
		            mTotalLength += childWidth;
		            toResize.add(child);
	            }
	        }
	        
	        // elements with DYNAMIC share weight archivelly
	        boolean recountWeight = false;
	        if (debugLayout) DebugMessage.println("Screen proportion count");
	        for (int i = 0;i<toResize.size();i++)
	        {
	        	View child = toResize.get(i);
	        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();
	            // A WRAP_CONTENT child triggers a recount when the row total is under the
	            // available width, or when an even split of the leftover is at least its measured
	            // width. Every other child gets a weight equal to its share of mTotalLength.
	            if (lp.width==LayoutParams.WRAP_CONTENT && 
	            		(mTotalLength<width || width2Share/toResize.size()>=child.getMeasuredWidth()))
	            {// screen is too little or very much space from this fill
	            	recountWeight = true;
	            }
	            else
	            {
	        		// Example: width 1000, one weight-0.3 child and fixed-width children of 200
	        		// and 300 give mTotalLength 800 and width2Share 700. The fixed children get
	        		// weights 0.25 and 0.375, for a total of 0.625.
	        		float weight = (child.getMeasuredWidth()+lp.leftMargin+lp.rightMargin)*1f/mTotalLength;
	            	lp.weight = weight;
	            	totalWeight += lp.weight;
	            }
	        }
	        
	        // if something it's wrong recount weight
	        if (recountWeight)
	        {
	        	totalWeight = 0;
		        for (int i = 0;i<toResize.size();i++)
		        {
		        	View child = toResize.get(i);
		        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();
		            // During a recount, children still at weight zero (the WRAP_CONTENT ones
		            // skipped above) keep their measured width, which is taken out of width2Share.
		            // The rest keep their proportional weights.
		            if (lp.weight==0) // small space
		            {
		            	width2Share -= child.getMeasuredWidth()+lp.leftMargin+lp.rightMargin;
		            }
		            else
		            {
		            	// all width except unspecified is in left space
		            	float weight = (child.getMeasuredWidth()+lp.leftMargin+lp.rightMargin)*1f/mTotalLength;
		            	lp.weight = weight;
		            	totalWeight += lp.weight;
		            }
		        }
	        }
	            
	        // update length
	        int widthSize = mTotalLength;
	        widthSize = Math.max(widthSize, getSuggestedMinimumWidth());
	        // Row width is the summed child widths, raised to the suggested minimum and then
	        // reconciled with the width spec.
	        widthSize = resolveSize(widthSize, widthMeasureSpec);
	        
	        // setup all with inside elements
	        int maxHeight = -1;
	        boolean sameHeight = false;
	        if (debugLayout) DebugMessage.println("Child width recount");
	        for (int i = 0; i < items.length; i++) 
	        {
	        	View child = items[i];
	        	if (child == null || child.getVisibility() == View.GONE) continue;

	        	
	            if (debugLayout) DebugMessage.println("------ i"+(last+i)+getClassInfo(items[i]));
	            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();
                
                if (lp.height==LayoutParams.MATCH_PARENT)
                {
                    sameHeight = true;
                }
                
                int oldHeight = lp.height;
                // Heights are measured as WRAP_CONTENT here and the original value is restored at
                // the end of the iteration. A MATCH_PARENT child is only noted for the stretch
                // pass.
                lp.height = LayoutParams.WRAP_CONTENT;

                // child will be calculated. we are interesting about width
	            int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height);
	            int childWidth = child.getMeasuredWidth();
	            // Zero-width children get their fraction of the full width, now without margins.
	            // Weighted children split width2Share by weight, minus their margins. In the
	            // example, 0.25*700/0.625 = 280 and 0.375*700/0.625 = 420, so 300+280+420 fills
	            // the 1000.
	            if (lp.width==0) childWidth=(int)(width*lp.weight);
	            else  if (lp.weight!=0) 
	            {
                	childWidth = Math.round(lp.weight*width2Share/totalWeight); 
                	childWidth -= lp.leftMargin+lp.rightMargin;
                }
	            // Only children whose width changed are measured again, at an EXACTLY width.
	            if (childWidth!=child.getMeasuredWidth())
	            {
	            	// if width has been changed
	            	if (debugLayout) DebugMessage.println("adjust width from:"+child.getMeasuredWidth()
	            			  +" to:"+childWidth
	            			  +";lp.width:"+lp.width
	            			  +";lp.weight:"+lp.weight);
	            	child.measure(MeasureSpec.makeMeasureSpec(childWidth,MeasureSpec.EXACTLY), childHeightMeasureSpec);
	            }
	            
	            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
	            // Row height is the tallest child including its vertical margins.
	            maxHeight = Math.max(maxHeight, childHeight);
	            lp.height = oldHeight;
	        }
	        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
	        if (sameHeight && debugLayout) DebugMessage.println("Same height recount");
	        
	        // take only MATCH_PARENT elements and set height as others
	        if (sameHeight)
	        {
		        for (int i = 0; i < items.length; i++) 
		        {
		        	View child = items[i];
		        	if (child == null || child.getVisibility() == View.GONE) continue;

		            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();
	                if (lp.height!=LayoutParams.MATCH_PARENT) continue;

	                int oldHeight = child.getMeasuredHeight();
	                
	                if (oldHeight==maxHeight) continue; // no need to change everything
	                
	                int oldWidth = lp.width;
	                // Pinning lp.width to the measured width makes measureChildWithMargins keep
	                // that width. The MATCH_PARENT height resolves to the row height minus the
	                // child's vertical margins.
	                lp.width = child.getMeasuredWidth();
	                measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(),MeasureSpec.EXACTLY), 
	                		0, MeasureSpec.makeMeasureSpec(maxHeight,MeasureSpec.EXACTLY), 0);
	                lp.width = oldWidth;
	                
	                if (debugLayout) DebugMessage.println("fill height from:"+oldHeight+" to:"
	                        +child.getMeasuredHeight()+";width:"+child.getMeasuredWidth());
		        }
	        }
	
	        allHeight += maxHeight;
	        maxWidth = Math.max(widthSize, maxWidth);
	        // Skip past this row so the next getInlineItems call starts at the following child.
	        last += items.length;
        }
        
        if (debugLayout) DebugMessage.println("screen:"+width+"/"+height
        		+";layout:"+maxWidth+"/"+allHeight
        		+";heightMode:"+MeasureSpec.toString(heightMeasureSpec));

        // Measured height is never below the height spec size, even when the rows are shorter.
        allHeight = Math.max(height, allHeight);
        setMeasuredDimension(maxWidth, allHeight);
    }

    private String getClassInfo(View item)
    {
    	// Builds a label for debug output from class names; for an AbstractQuest it uses the
    	// superclass and enclosing class names.
    	if (item instanceof AbstractQuest)
    		return " ("+item.getClass().getSuperclass().getSimpleName()+")"
    				+item.getClass().getEnclosingClass().getSimpleName();
    	return " ("+item.getClass().getSimpleName()+")";
    }

    
	/** Needed for positioning!
	 */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
        // Rows are placed from this view's own top-left; l and t are not used. Each row is
        // regrouped by getInlineItems as in onMeasure. Children go left to right with margins
        // around their measured size, and the next row starts below the tallest margin box.
        int y = 0;
        int count = 0;
        View[] items;
        while ((items = getInlineItems(count))!=null)
        {
        	count+=items.length;
        	int maxHeight = 0;
        	int x = 0;
        	
			for (int i = 0; i < items.length; i++) 
			{
				View child = items[i];
	            if (child==null || child.getVisibility()==View.GONE) continue;
	
	            int childWidth = child.getMeasuredWidth();
	            int childHeight = child.getMeasuredHeight();
	
	            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)child.getLayoutParams();
	            x += lp.leftMargin;
	            child.layout(x, y + lp.topMargin, x + childWidth, y + lp.topMargin + childHeight);
	            x += lp.rightMargin+childWidth;
	            maxHeight = Math.max(maxHeight, lp.topMargin+childHeight+lp.bottomMargin);
	        }
			
			y += maxHeight;
			if (debugLayout) DebugMessage.println("y:"+y+";maxHeight:"+maxHeight+";x:"+x);
        }
    }
}
