/*
 * Numeric variant of a table text question. Each cell's edit field gets a numeric keyboard and a
 * length limit derived from the digit and rounding settings. checkContent validates the text
 * against those settings and against the min and max bounds. The settings arrive through
 * setProperty.
 */
package ims.mobile.ctrls;

import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;

public class NumberTableQuest extends TextTableQuest {

	protected int round = 0;
	protected int digits = 3;
	protected Double min = null;
	protected Double max = null;

	public NumberTableQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
	}
	
	@Override
	public void setProperty(String key, String val) {
		super.setProperty(key, val);
		// A blank min or max leaves the earlier value in place, and an unparsable one clears it. A
		// round that is not numeric becomes 0, and digits that are not numeric become 3.
		if (key.equals("min"))
			setMin(val);
		else if (key.equals("max"))
			setMax(val);
		else if (key.equals("round"))
			setRound(Utils.StrToInt(val, 0));
		else if (key.equals("digits"))
			setDigits(Utils.StrToInt(val, 3));
	}

	@Override
	protected int getIcon() {
		return R.drawable.keyboard_number;
	}
	
	@Override
	protected ViewGroup createCmp(MDSubQuest sq, boolean secondLine) {
		ViewGroup view = super.createCmp(sq, secondLine);
		EditText text = getEdit4Cmp(view);
		int inputType = InputType.TYPE_CLASS_NUMBER;
		// Signed input is offered unless a min of zero or more is set.
		if (getMin()==null || getMin().doubleValue()<0) {
			inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		}
		if ( getRound() > 0 ) 
			inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		text.setInputType(inputType);
		text.setMaxLines(1);
		// The length filter equals getMaxLength, so digits 3 with round 2 allow six characters,
		// the separator included.
		text.setEms(getMaxLength()+3);
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getMaxLength())});
        return view;
	}
	
	@Override
	protected String checkContent(String ret, boolean isTyping) {
			String error = null;
			try {
				// Empty text gives no error. The range is checked only once typing ends, so an
				// entry is not refused while it is still being typed.
				if (! ret.equals("")) {
					if (! isTyping) {
						// A comma is accepted as the decimal separator.
						double retD = Double.parseDouble(ret.replace(',', '.'));
						if (getMin() != null && retD < getMin()) {
							return getProjectActivity().getString(R.string.quest_minVal, NumberQuest.double2Str(getMin()));
						}
						if (getMax() != null && retD > getMax()) {
							return getProjectActivity().getString(R.string.quest_maxVal, NumberQuest.double2Str(getMax()));
						}
					}
					// This holds only for a positive round, since getMaxLength then adds the
					// separator and the fraction places. With digits 3 and round 2, "1234" fails
					// the digit check and "12.345" fails the fraction check.
					if (getMaxLength() > getDigits()) {
						int idx = ret.indexOf('.');
						if (idx==-1) {
							idx = ret.indexOf(',');
						}
						if (idx==-1 && ret.length() > getDigits() || idx > getDigits())
							error = getProjectActivity().getString(R.string.quest_maxDigitLen, getDigits());
						else 
							if (idx != -1) {
								if ((ret.length() - idx - 1) > getRound())
									error = getProjectActivity().getString(R.string.quest_maxRoundLen, getRound());
							}
					}
				}
			} catch (Exception e) {
				// Text that is no number, such as a lone "-" or ".", is refused.
				DebugMessage.println(e);
				error = getProjectActivity().getString(R.string.quest_func);
			} 
		return error;
	}

	@Override
	public int getMaxLength() {
		int width = getDigits();
		if (getRound() != 0)
			width++;
		// Digits plus, when rounding is set, one place for the separator and the rounding places:
		// 3 and 2 give 6.
		return width + getRound();
	}
	
	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}

	public Double getMin() {
		return min;
	}

	public Double getMax() {
		return max;
	}
	
	public void setMin(String min) {
		try {
			if (min!=null && !min.trim().equals("")) {
				this.min = Double.parseDouble(min);
			}
		} catch (NumberFormatException ex) {
			DebugMessage.println(ex.getMessage(), 2);
			this.min = null;
		}
	}
	
	public void setMax(String max) {
		try {
			if (max!=null && !max.trim().equals("")) {
				this.max = Double.parseDouble(max);
			}
		} catch (NumberFormatException ex) {
			DebugMessage.println(ex.getMessage(), 2);
			this.max = null;
		}
	}
	
	public int getDigits() {
		return digits;
	}

	public void setDigits(int count) {
		this.digits = count;
	}
}
