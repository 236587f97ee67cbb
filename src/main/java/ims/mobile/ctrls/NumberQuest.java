/*
 * Numeric text answer with optional minimum and maximum, a number of integer digits and a number
 * of decimal places. These settings drive the keyboard type, the maximum length, the field width
 * and the checks in checkContent. Script values are clamped to the bounds and rounded before they
 * are stored as a single record or shown in the field.
 */
package ims.mobile.ctrls;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * <code>NumberQuest</code> represents interface for numeric answer
 */
public class NumberQuest extends TextQuest {
	/**
	 * Number of decimal places; 0 means whole numbers only.
	 */
	protected int round = 0;
	/**
	 * Number of integer digits allowed.
	 */
	protected int digits = 3;
	/**
	 * Optional bounds; null means unbounded on that side.
	 */
	protected Double min = null;
	protected Double max = null;
	
	public NumberQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
	}

	@Override
	public void initGUI() {
		super.initGUI();
		int inputType = InputType.TYPE_CLASS_NUMBER;
		// A sign is allowed when there is no min or the min is negative. A min of
		// -0.5 allows a sign.
		if (getMin() == null || getMin() < 0) inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		// Decimal input is offered only when round is above 0.
		if (getRound() > 0) inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		text.setInputType(inputType);
		text.setMaxLines(1);
		text.setFilters(new InputFilter [] { new InputFilter.LengthFilter(getMaxLength()) });
	}
	
	@Override
	protected int getIcon() {
		return R.drawable.keyboard_number;
	}

	@Override
	protected int countTextWidth() {
		// Measures a row of zeros as long as getMaxLength: digits 3 and round 2 give "000000".
		String txt = "";
		while (txt.length() < getMaxLength()) {
			txt += "0";
		}
		Rect bounds = new Rect();
		Paint textPaint = text.getPaint();
		textPaint.getTextBounds(txt, 0, txt.length(), bounds);
		return bounds.width();
	}

	@Override
	public void setProperty(String name, String value) {
		super.setProperty(name, value);
		
		if (name.equals("min")) {
			setMin(value);
		} else if (name.equals("max")) {
			setMax(value);
		} else if (name.equals("round")) {
			// A bad round value falls back to 0 and a bad digits value to 3.
			setRound(Utils.StrToInt(value, 0));
		} else if (name.equals("digits")) {
			setDigits(Utils.StrToInt(value, 3));
		}
	}

	/**
	 * Checks the contents of the view
	 * @param value
	 * @param isTyping  - indicates that the user is still typing value.
	 * @return null - if response is valid or error message - otherwise
	 */
	@Override
	protected String checkContent(String value, boolean isTyping) {
		String answer = null;
		try {
			if (!value.equals("")) {
				// While the user is still typing, the bounds are not checked, so a partial entry
				// such as "1" is not rejected when min is 10.
				if (!isTyping) {			
					double d = Double.parseDouble(value.replace(',', '.')); 
					if (getMin() != null && d < getMin()) {
						return getProjectActivity().getString(R.string.quest_minVal, double2Str(getMin()));
					}
					if (getMax() != null && d > getMax()) {
						return getProjectActivity().getString(R.string.quest_maxVal, double2Str(getMax()));				
					}
				}
				
				// The digit checks run only when round is above 0, because only then is
				// getMaxLength larger than digits.
				if (getMaxLength() > getDigits()) {
					int ind = value.indexOf('.');
					if (ind == -1) ind = value.indexOf(',');
					// With digits 3 and round 2, "1234" fails the digit limit, while "12.345"
					// passes it but fails the decimal limit with three decimals.
					if (ind == -1 && value.length() > getDigits() || ind > getDigits()) {
						answer = getProjectActivity().getString(R.string.quest_maxDigitLen, getDigits());				
					} else {
						if (ind != -1 && (value.length() - ind - 1) > getRound()) {
							answer = getProjectActivity().getString(R.string.quest_maxRoundLen, getRound());				
						}
					}
				}
			}
		} catch (Exception e) {
			// Text that is no number, such as a lone "-" or ".", is refused.
			DebugMessage.println(e);
			answer = getProjectActivity().getString(R.string.quest_func);
		}
		return (answer);
	}

	@Override
	public int getMaxLength() {
		// The length allows room for the decimal separator: digits 3 and round 2 give 6, which
		// fits "123.45".
		int l = getDigits();
		if (getRound() != 0) l++;
		return l + getRound(); 
	}
	
	public int getRound() {
		return round;
	}
	public void setRound(int value) {
		 round = value;
	}
	public Double getMin() {
		return min;
	}
	public Double getMax() {
		return max;
	}
	public void setMin(String value) {
		try {
			// A blank value leaves the previous bound as it was; text that does not parse clears
			// the bound.
			if (value != null && !value.trim().equals("")) {
				min = Double.parseDouble(value);
			}
		} catch (NumberFormatException e) {
			DebugMessage.println(e.getMessage(), 2);
			min = null;
		}
	}
	public void setMax(String value) {
		try {
			if (value != null && !value.trim().equals("")) {
				max = Double.parseDouble(value);
			}
		} catch (NumberFormatException e) {
			DebugMessage.println(e.getMessage(), 2);
			max = null;
		}
	}
	
	public int getDigits() {
		return digits;
	}
	
	public void setDigits(int value) {
		digits = value;
	}
	
	protected static String double2Str(Double d) {
		try {
			// Prints up to four decimals with no trailing zeros, so 3.0 becomes "3" and 2.5
			// becomes "2.5".
			return d == null ? "" : new DecimalFormat("#0.####").format(d);
		} catch (Exception e) {
			DebugMessage.println(e.getMessage(), 2);
			return String.valueOf(d);
		}
	}
	
	// reads the stored answer only when exactly one value is stored
	@Override
	protected void readAns() {
		MDSetAnswer[] msa = getStore(getStoreKey());
		if (msa != null && msa.length == 1) {
			super.readAns();
		}
	}
	
	@Override
	protected void set(MDSubQuest sq, String value) {
		String s = "";
		try {
			// The value is clamped to max first and then to min. With round 0 it is cut to an int,
			// so 7.9 gives "7"; otherwise it is rounded half up, so 2.45 with round 1 gives "2.5".
			// Text that does not parse leaves s empty.
			Double d = Double.valueOf(value);
			if (getMax() != null &&  d > getMax()) d = getMax();
            if (getMin() != null && d < getMin()) d = getMin();
			s = getRound() == 0 ? String.valueOf(d.intValue()) : BigDecimal.valueOf(d).setScale(getRound(), RoundingMode.HALF_UP).toPlainString();
		} catch (Exception e) {
			// Do Nothing
		}	

		// set only last answer
		if (isInit()) {
			// During initialization an empty result clears the store. Otherwise one record with no
			// code replaces whatever was stored, which is the single-record form that readAns
			// expects.
			if (s.equals("")) {
				setStore(getStoreKey(), null);
			} else {
				MDSetAnswer msa = new MDSetAnswer();
				msa.code = null;
				msa.response = s;
				msa.time = SystemClock.currentTimeMillis();
				msa.latency = getLatency(null, null);
	
				setStore(getStoreKey(), new MDSetAnswer[] {msa});
			}
		} else {
			if (s == null) {
				text.setText("");
			} else {
				text.setText(s);
			}
			setChanged();
			storeAns();
			repaint();
		}
	}
}
