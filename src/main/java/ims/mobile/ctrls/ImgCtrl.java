/*
 * Shows a picture scaled to the offered width, with height following the image's aspect ratio.
 * Without a source, the bundled photo drawable is set during initGUI; with a source, the asset is
 * loaded on the first measure that offers a positive width, and that width is passed to the
 * loader.
 */
package ims.mobile.ctrls;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import ims.mobile.common.Utils;
import ims.mobile.lib.R;

public class ImgCtrl extends AbstractItem
{
	private String src = null;
	private Drawable picture = null;

	public ImgCtrl(final ScreenForm target)
	{
		super(target);
	}

	@Override
	public void initGUI()
	{
		super.initGUI();

		init();
	}

	public String getSrc()
	{
		return src;
	}

	public void setSrc(final String val)
	{
		src = val;
	}

	private void init()
	{
		if (getSrc() == null)
		{
			picture = ContextCompat.getDrawable(getProjectActivity(), R.drawable.photo);
			setBackground(picture);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int specMode = View.MeasureSpec.getMode(widthMeasureSpec);
		final int specSize = View.MeasureSpec.getSize(widthMeasureSpec);

		int width = specSize;
		int height;

		// Loading waits for a positive width; until then, a missing picture measures as 0x0.
		if ((picture == null) && (width > 0))
		{
			picture = Utils.getDrawableFromAssets(getProjectActivity(), getSrc(), R.drawable.image, width, -1);
			setBackground(picture);
		}

		// Width
		if (specMode == View.MeasureSpec.EXACTLY)
		{
			width = specSize;
		}
		else
		{
			width = (picture == null) ? 0 : picture.getIntrinsicWidth();
			if (specMode == View.MeasureSpec.AT_MOST)
			{
				width = Math.min(width, specSize);
			}
		}

		// For example, a 640x480 drawable at width 320 gets height 240.
		height = (picture != null) ? ((picture.getIntrinsicHeight() * width) / picture.getIntrinsicWidth()) : 0;

		setMeasuredDimension(width, height);
	}

	@Override
	public void close()
	{
		// Dropping the picture reference means a later measure loads the image again.
		src = null;
		picture = null;
	}
}
