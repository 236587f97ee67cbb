/*
 * Arranges children in wrapped lines. onMeasure and onLayout walk the children in the same order
 * with the same breaksLine test, so the lines found while measuring are the lines laid out. Sizes
 * along a line (the main axis) add up, and a line's cross size is its largest child. Lines stack
 * along the cross axis, and layoutLine shifts each finished line by the gravity. Every size
 * includes the child's margins.
 */
package ims.mobile.common.layouts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Lays its children one after another along the orientation (LinearLayout.HORIZONTAL: rows,
 * VERTICAL: columns) and wraps to a new line when the next child does not fit, or when its
 * LayoutParams.newLine is set. Each line is placed along the orientation by the gravity.
 */
public class FlowLayout extends ViewGroup
{
	private int orientation = LinearLayout.HORIZONTAL;
	private int gravity = Gravity.TOP | Gravity.START;

	public FlowLayout(Context context)
	{
		super(context);
	}

	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
		requestLayout();
	}

	public void setGravity(int gravity)
	{
		this.gravity = gravity;
		requestLayout();
	}

	public static class LayoutParams extends MarginLayoutParams
	{
		/** The child starts a new line. */
		public boolean newLine = false;

		public LayoutParams(int width, int height)
		{
			super(width, height);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		boolean hor = orientation == LinearLayout.HORIZONTAL;
		int spec = hor ? widthMeasureSpec : heightMeasureSpec;
		// Space for one line is the main-axis spec size less padding. UNSPECIFIED gives no limit,
		// so all children share one line unless newLine is set.
		int limit = MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(spec) - (hor ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom());
		int lineMain = 0, lineCross = 0, maxMain = 0, cross = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			// Children are measured against the full parent specs with nothing used, so a child's
			// size does not depend on the line it lands on.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			// For example, with limit 100 and widths 40, 40 and 30, the third child gives 80 + 30
			// = 110 > 100 and starts a line. The lines are then 80 and 30 wide, and maxMain is 80.
			if (breaksLine(child, lineMain, limit, hor))
			{
				cross += lineCross;
				lineMain = lineCross = 0;
			}
			lineMain += size(child, hor);
			lineCross = Math.max(lineCross, size(child, !hor));
			maxMain = Math.max(maxMain, lineMain);
		}
		// The last line is never closed inside the loop, so its cross size is added here. With no
		// visible children all sums stay 0 and only the padding is measured.
		cross += lineCross;
		int w = (hor ? maxMain : cross) + getPaddingLeft() + getPaddingRight();
		int h = (hor ? cross : maxMain) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		boolean hor = orientation == LinearLayout.HORIZONTAL;
		int limit = hor ? r - l - getPaddingLeft() - getPaddingRight() : b - t - getPaddingTop() - getPaddingBottom();
		int start = 0, lineMain = 0, lineCross = 0, cross = 0;
		int count = getChildCount();
		// The extra pass with a null child flushes the last open line through layoutLine. With no
		// children it calls layoutLine(0, 0, ...), which places nothing.
		for (int i = 0; i <= count; i++)
		{
			View child = i < count ? getChildAt(i) : null;
			if (child != null && child.getVisibility() == GONE)
				continue;
			if (child == null || breaksLine(child, lineMain, limit, hor))
			{
				// Children start..i-1 form the finished line, and GONE ones in that range are
				// skipped by layoutLine. free is what the line leaves of limit.
				layoutLine(start, i, limit - lineMain, cross, hor);
				cross += lineCross;
				start = i;
				lineMain = lineCross = 0;
			}
			if (child != null)
			{
				lineMain += size(child, hor);
				lineCross = Math.max(lineCross, size(child, !hor));
			}
		}
	}

	/** Places the children from..to-1 on one line, free being the space left on it. */
	private void layoutLine(int from, int to, int free, int cross, boolean hor)
	{
		// Resolves START and END for the layout direction, then shifts this axis's gravity bits
		// down so the same tests serve both orientations.
		int g = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) >> (hor ? Gravity.AXIS_X_SHIFT : Gravity.AXIS_Y_SHIFT);
		// A pull to the start, or no gravity on this axis, gives 0; a pull to the end gives all
		// the free space; anything else centres. For example, free 20 with CENTER_HORIZONTAL gives
		// pos 10. Children are not aligned across the line: each sits at the line's cross start.
		int pos = (g & Gravity.AXIS_PULL_BEFORE) != 0 || (g & Gravity.AXIS_SPECIFIED) == 0 ? 0
				: (g & Gravity.AXIS_PULL_AFTER) != 0 ? free : free / 2;
		for (int i = from; i < to; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int x = getPaddingLeft() + lp.leftMargin + (hor ? pos : cross);
			int y = getPaddingTop() + lp.topMargin + (hor ? cross : pos);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			pos += size(child, hor);
		}
	}

	private boolean breaksLine(View child, int lineMain, int limit, boolean hor)
	{
		// lineMain > 0 keeps at least one child on every line. A child larger than limit therefore
		// gets a line of its own, and newLine on a line's first child opens no empty line. The
		// cast holds because checkLayoutParams admits only FlowLayout.LayoutParams.
		return lineMain > 0 && (((LayoutParams) child.getLayoutParams()).newLine || lineMain + size(child, hor) > limit);
	}

	/** Size of the child with its margins, across the lines when hor is false. */
	private static int size(View child, boolean hor)
	{
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		return hor ? child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
				: child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		return new LayoutParams(p.width, p.height);
	}
}
