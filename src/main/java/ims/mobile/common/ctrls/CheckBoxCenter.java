package ims.mobile.common.ctrls;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatCheckBox;

/**
 * Check box without text whose button is drawn in the centre of the view, like
 * {@link RadioButtonCenter}.
 */
public class CheckBoxCenter extends AppCompatCheckBox
{
	public CheckBoxCenter(Context context)
	{
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		RadioButtonCenter.drawCentered(this, canvas);
	}
}
