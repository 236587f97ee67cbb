/*
 * Shows the single-answer button question as a checkbox. Ticking or unticking it sets the selected
 * state inherited from ButtonQuest, marks the control changed, and may move on to the next screen.
 */
package ims.mobile.ctrls;

import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;

public class ButtonCheckQuest extends ButtonQuest implements View.OnClickListener {

	public ButtonCheckQuest(ScreenForm parent, MDQuestion q) {
		super(parent, q);
	}
	
	/**
	 * Uses the parent's text styling but leaves out its background drawable and color tint.
	 */
	protected Button createCmpForAns(MDAnswer ans) {
		Button bt = new AppCompatCheckBox(getProjectActivity());
		bt.setText(Html.fromHtml(getContext(),getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
		bt.setTextColor(getForegroundColor().getRGB());
		bt.setTypeface(getFont().getTypeface());
		bt.setTextSize(getFont().getTextSize());
		bt.getPaint().setUnderlineText(getFont().isUnderline());
		bt.setOnClickListener(this);
		return bt;
	}
	
	public void setSelected(boolean sel) {
		// Keeps the box's tick in step when the selection is set from code, for example by readAns
		// or clear.
		super.setSelected(sel);
		((CheckBox)button).setChecked(sel);
	}
	
	public void onClick(View v) {
		if (v instanceof CheckBox) {
			if (!isActive()) {
				getScreen().setActive(this);
			}
			CheckBox bt = (CheckBox)v;
			// Unlike the parent, the selection follows the box, so a second tap unselects the
			// answer.
			setSelected(bt.isChecked());
			DebugMessage.println("bt " + isSelected(), 1);
			setChanged();
			if (onAfter()) {
				if (isGoNext()) {
					next();
				}
			}
		}
	}
}
