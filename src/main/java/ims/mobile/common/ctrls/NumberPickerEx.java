package ims.mobile.common.ctrls;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * NumberPicker over real values min, min+step, ... max, which may be negative. The wheel itself
 * runs over the positions 0..(max-min)/step, so getValue, getMaxValue and the change listener
 * see positions; setValue takes and getValueEx returns a real value.
 */
public class NumberPickerEx extends NumberPicker
{
	private int min = 0;
	private int max = 0;
	private int step = 1;

	public NumberPickerEx(Context context)
	{
		super(context);
		setFormatter(new Formatter() {
			public String format(int value)
			{
				return String.valueOf(min + value * step);
			}
		});
		// Typed text would be read as a position, not as a real value, so the wheel alone sets it,
		// and the input field loses its digits-only filter, which drops the minus sign shown.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) instanceof EditText)
				((EditText) getChildAt(i)).setFilters(new InputFilter[0]);
	}

	@Override
	public void setMinValue(int minValue)
	{
		min = minValue;
		updateRange();
	}

	@Override
	public void setMaxValue(int maxValue)
	{
		max = maxValue;
		updateRange();
	}

	public void setStep(int step)
	{
		this.step = step;
		updateRange();
	}

	private void updateRange()
	{
		super.setMinValue(0);
		super.setMaxValue(Math.max(0, (max - min) / step));
	}

	@Override
	public void setValue(int value)
	{
		super.setValue(Math.round((value - min) / (float) step));
	}

	public int getValueEx()
	{
		return min + getValue() * step;
	}
}
