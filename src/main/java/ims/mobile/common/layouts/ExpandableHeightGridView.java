package ims.mobile.common.layouts;

import android.content.Context;
import android.widget.GridView;

/**
 * GridView that, when expanded, is measured tall enough for all its rows, so it shows every item
 * inside a ScrollView instead of scrolling on its own.
 */
public class ExpandableHeightGridView extends GridView
{
	private boolean expanded = false;

	public ExpandableHeightGridView(Context context)
	{
		super(context);
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// A ScrollView measures its child UNSPECIFIED, where a GridView shows one row only;
		// AT_MOST with the largest size lets it measure the height of all rows.
		if (expanded)
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
