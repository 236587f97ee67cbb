/*
 * Shows a numeric answer as an integer scroll wheel and, when rounding is set, a dot and a
 * fraction wheel, and keeps the inherited text field in step with them. initGUI builds the wheels
 * hidden. activeAction swaps the text for the wheels and loads them from the text, and
 * inactiveAction shows the text again, filled from the wheels. Every wheel change goes through
 * onValueChange, which carries fraction wraps into the integer wheel and rewrites the text.
 */
package ims.mobile.ctrls;

import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import ims.mobile.common.Utils;
import ims.mobile.common.ctrls.NumberPickerEx;
import ims.mobile.lib.R;
import ims.mobile.quest.MDQuestion;

public class NumberSpinnQuest extends NumberQuest 
	implements NumberPicker.OnValueChangeListener {

	private static final boolean COUNT_MINUS_SIGN = true;

	private TextView dot;
	private NumberPicker pickerRound;
	protected NumberPickerEx pickerMain;

	public NumberSpinnQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
		setOrientation(HORIZONTAL);
	}
	
	@Override
	public void initGUI() {
		super.initGUI();
		
		pickerMain = new NumberPickerEx(getProjectActivity());
		// Without a configured min or max, the range comes from the digit count, with one place
		// left for the minus sign: 3 digits give -99 to 999.
		pickerMain.setMinValue(getMin() == null ? getMinByLenght(getDigits()) : getMin().intValue());
		pickerMain.setMaxValue(getMax() == null ? getMaxByLenght(getDigits()) : getMax().intValue());
		pickerMain.setWrapSelectorWheel(false);
		pickerMain.setOnValueChangedListener(this);
		pickerMain.setFocusableInTouchMode(true);
		addView(pickerMain);

		// The dot and fraction wheel exist only for a positive round; later uses are guarded by
		// the same check or a null test.
		if (getRound()>0) {
			dot = new AppCompatTextView(getProjectActivity());
			dot.setText(".");
			dot.setGravity(Gravity.CENTER);
			addView(dot);
			
			pickerRound = new NumberPicker(getProjectActivity());
			pickerRound.setMinValue(0);
			// Round 2 gives 0 to 99. Wrapping is on so that onValueChange sees a 99-to-0 or
			// 0-to-99 step and can carry it.
			pickerRound.setMaxValue( getMaxByLenght(getRound()) );
			pickerRound.setWrapSelectorWheel(true);
			pickerRound.setOnValueChangedListener(this);
			addView(pickerRound);
		}

		showPickers(false);
	}
	
	@Override
	protected int getIcon() {
		return R.drawable.spinn;
	}
	
	//****************************** ValueChange and Pickers behavior
	
	private void showPickers(boolean show) {
		pickerMain.setVisibility(show ? View.VISIBLE : View.GONE);
		if (getRound()>0) {
			dot.setVisibility(show ? View.VISIBLE : View.GONE);
			pickerRound.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Text without a dot sets only the integer wheel and leaves the fraction wheel as it was.
	 * Parts that are not numbers become 0, and "12.05" sets 12 and 5.
	 */
	private void setPickersValue(String val) {
		int idx = val.indexOf(".");
		if (idx==-1) {
			pickerMain.setValue(Utils.StrToInt(val, 0));
		} else {
			pickerMain.setValue(Utils.StrToInt(val.substring(0, idx), 0));
			pickerRound.setValue(Utils.StrToInt(val.substring(idx+1), 0));
		}
	}
	
	private String getPickersValue() {
		String ret = String.valueOf(pickerMain.getValueEx());
		if (getRound()>0)
			ret += "."+String.format("%0"+getRound()+"d", pickerRound.getValue());
		return ret;
	}
	
	private int getMinByLenght(int digits) {
		return -getMaxByLenght(digits-1);
	}
	
	/**
	 * Builds that many nines, so 3 gives 999.
	 */
	private int getMaxByLenght(int digits) {
		String ret="";
		for (int i=0; i<digits; i++)
			ret += "9";
		return Utils.StrToInt(ret, 0);
	}

	//****************************** AbstractQuest methods
	@Override
	protected void activeAction() {
		showPickers(true);
		pickerMain.requestFocus();
		text.setVisibility(GONE);
		setPickersValue(text.getText().toString());
	}

	@Override
	protected void inactiveAction() {
		showPickers(false);
		text.setVisibility(VISIBLE);
		text.setText(getPickersValue());
	}

	//****************************** OnValueChangeListener
	
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (picker==pickerRound) {
			int maxVal = picker.getMaxValue();
			int minVal = picker.getMinValue();
			// Wrapping the fraction wheel carries into the integer part. With round 1, going from
			// 9 to 0 adds one, and going from 0 to 9 subtracts one; at the integer minimum the
			// fraction turns back to 0.
			if (oldVal==maxVal && newVal == minVal)
				pickerMain.setValue(pickerMain.getValueEx()+1);
			if (oldVal==minVal && newVal == maxVal)
				if (pickerMain.getValue() == pickerMain.getMinValue())
					picker.setValue(minVal);
				else
					pickerMain.setValue(pickerMain.getValueEx()-1);
		}
		if (pickerRound!=null) {
			// At the integer maximum the fraction wheel is limited to 0, so with max 999 and round
			// 2 the value stops at "999.00". Leaving the maximum restores the full fraction range.
			if (pickerMain.getValue() == pickerMain.getMaxValue()) {
				pickerRound.setMaxValue(0);
			}
			else {
				pickerRound.setMaxValue(getMaxByLenght(getRound()));
			}
		}
		text.setText(getPickersValue());
	}

}
