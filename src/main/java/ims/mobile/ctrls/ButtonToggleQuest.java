/*
 * Single-answer button that flips its selection on each press instead of only selecting. With no
 * button color it uses a ToggleButton whose checked state shows the selection. With a color it
 * uses a plain button whose tint switches between the plain color and its darker shade. isChecked
 * mirrors the selection so that a click can invert it.
 */
package ims.mobile.ctrls;

import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import ims.mobile.common.Html;
import ims.mobile.lib.R;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;

public class ButtonToggleQuest extends ButtonQuest implements View.OnClickListener {
	/**
	 * Mirrors the parent's rdy flag and is read by onClick to decide the new state.
	 */
	private boolean isChecked;
	
	public ButtonToggleQuest(ScreenForm parent, MDQuestion q) {
		super(parent, q);
	}
	
	protected Button createCmpForAns(MDAnswer ans) {
		Spanned txt = Html.fromHtml(getContext(),getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale())));
		
		Button bt = new AppCompatButton(getProjectActivity());
		
		// without a button color a real toggle button shows the state, otherwise the tint does
		if (getButtonColor() == null) {
			bt = new ToggleButton(getProjectActivity());

			((ToggleButton)bt).setTextOff(txt);
			((ToggleButton)bt).setTextOn(txt);
		} else {
			ViewCompat.setBackgroundTintList(bt, ColorStateList.valueOf(getButtonColor(false)));

		}
		
		bt.setText(txt);

		bt.setTextColor(getForegroundColor().getRGB());
		bt.setTypeface(getFont().getTypeface());
		bt.setTextSize(getFont().getTextSize());
		bt.getPaint().setUnderlineText(getFont().isUnderline());
		bt.setOnClickListener(this);
		bt.setBackgroundResource(R.drawable.newtoggle);



		return bt;
	}

	public void setSelected(boolean sel) {
		super.setSelected(sel);
		isChecked = sel;

		// This branch must match createCmpForAns. The ToggleButton cast holds only when no color
		// is set, because only then is a ToggleButton built, so the color must not change after
		// the widget is created.
		if (getButtonColor() == null)
			((ToggleButton)button).setChecked(sel);
		else {
			ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(getButtonColor(sel)));
		}
	}

	public void onClick(View v) {
		if (v instanceof Button) {
			if (!isActive()) {
				getScreen().setActive(this);
			}
			// For example, a tap on a selected button unselects it, and the next tap selects it
			// again.
			setSelected(!isChecked);
			setChanged();
			if (onAfter()) {
				if (isGoNext()) {
					next();
				}
			}
		}
	}
}
