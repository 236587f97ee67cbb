/*
 * Shows sub-question rows of a text table one at a time, with an add button that reveals the next
 * hidden row. At setup, rows with exactly one stored answer are shown and the rest hidden, and the
 * first row is always shown when nothing is stored. The button is hidden at setup if every row
 * already has an answer, and after a click once the last hidden row has been revealed.
 */
package ims.mobile.ctrls;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

public class TextTableLinesQuest extends TextTableQuest implements
		View.OnClickListener {

	private AppCompatImageButton nextLineButton;

	public TextTableLinesQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
	}

	@Override
	public void initGUI() {
		super.initGUI();
		
		// Utils.getPixels converts 30 and 10 for the icon side and the button padding.
		int imageSize = Utils.getPixels(getProjectActivity(), 30);
		int padding = Utils.getPixels(getProjectActivity(), 10);

		int tintColor = ContextCompat.getColor(getProjectActivity(),
				R.color.bkgr_splash);
		// load bitmap
		Drawable dr = ResourcesCompat.getDrawable(getResources(), R.drawable.add, null);
		// The cast assumes the add resource loads as a BitmapDrawable, which is then rescaled to a
		// square of imageSize.
		Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
		// scale dr
		Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true));

		nextLineButton = new AppCompatImageButton(getProjectActivity());
		nextLineButton.setImageDrawable(d);
		ViewCompat.setBackgroundTintList(nextLineButton,
				ColorStateList.valueOf(tintColor));
		nextLineButton.setPadding(padding, padding, padding, padding);

		nextLineButton.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		nextLineButton.setOnClickListener(this);

		addView(nextLineButton);

		// hide or show subquest

		boolean hideButton = showHideSub();

		if (hideButton)
			nextLineButton.setVisibility(View.GONE);
	}

	/**
	 * With 3 rows and an answer stored only for row 0, rows 1 and 2 are hidden and false is
	 * returned, so the button stays visible.
	 */
	private boolean showHideSub() {
		boolean noVisible = true;
		boolean allVisible = true;
		for (int i = 0; i < getQuestion().getSubsCount(); i++) {
			MDSubQuest sq = getQuestion().getSubQuest(i);
			MDSetAnswer[] msa = getStore(getStoreKey(sq));
			ViewGroup view = getView4Sq(sq);
			if (msa != null && msa.length == 1) {
				view.setVisibility(View.VISIBLE);
				noVisible = false;
			} else {
				view.setVisibility(View.GONE);
				allVisible = false;
			}
		}

		if (noVisible) {
			MDSubQuest sq = getQuestion().getSubQuest(0);
			ViewGroup view = getView4Sq(sq);
			view.setVisibility(View.VISIBLE);
		}

		return allVisible;
	}

	/**
	 * Shows the first hidden row; if another hidden row follows it returns false and the button
	 * stays, otherwise true so onClick hides the button.
	 */
	private boolean showNextSub() {
		boolean res = false;
		for (int i = 0; i < getQuestion().getSubsCount(); i++) {
			MDSubQuest sq = getQuestion().getSubQuest(i);
			ViewGroup view = getView4Sq(sq);
			if (view.getVisibility() == View.GONE) {
				if (res)
					return false;
				view.setVisibility(View.VISIBLE);
				res = true;
			}
		}
		return true;
	}

	private ViewGroup getView4Sq(MDSubQuest sq) {
		ViewGroup view = super.getCmp4Sq(sq);
		// In responsive mode a row wrapped in a parent tagged ResponsiveWrap is shown and hidden
		// through that wrapper, so the whole wrapped cell changes.
		return isResponsive()
				&& (view.getParent() instanceof ViewGroup)
				&& ((ViewGroup) view.getParent()).getTag().equals(
						"ResponsiveWrap") ? (ViewGroup) view.getParent() : view;
	}

	public void onClick(View v) {
		if (v == nextLineButton) {
			boolean hideButton = showNextSub();
			if (hideButton)
				nextLineButton.setVisibility(View.GONE);
		}
	}
}
