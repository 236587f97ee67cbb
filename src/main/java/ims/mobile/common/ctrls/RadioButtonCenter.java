package ims.mobile.common.ctrls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.widget.CompoundButton;

/**
 * Radio button without text whose button is drawn in the centre of the view, so it sits in the
 * middle of a table cell. The drawable is read at each draw, so a later setButtonDrawable is
 * centred too.
 */
public class RadioButtonCenter extends AppCompatRadioButton
{
	public RadioButtonCenter(Context context)
	{
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		drawCentered(this, canvas);
	}

	static void drawCentered(CompoundButton view, Canvas canvas)
	{
		Drawable button = CompoundButtonCompat.getButtonDrawable(view);
		if (button == null)
			return;
		int w = Math.max(button.getIntrinsicWidth(), 0);
		int h = Math.max(button.getIntrinsicHeight(), 0);
		int left = (view.getWidth() - w) / 2;
		int top = (view.getHeight() - h) / 2;
		button.setBounds(left, top, left + w, top + h);
		button.draw(canvas);
		// The touch ripple of the background is drawn around the button, as CompoundButton does.
		if (view.getBackground() != null)
			DrawableCompat.setHotspotBounds(view.getBackground(), left, top, left + w, top + h);
	}
}
