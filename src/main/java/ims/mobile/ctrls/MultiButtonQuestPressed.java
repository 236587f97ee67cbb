package ims.mobile.ctrls;

import android.graphics.Color;
import android.view.View;

import ims.mobile.common.Html;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDQuestion;

public class MultiButtonQuestPressed extends MultiQuest
{
	
	public MultiButtonQuestPressed(ScreenForm screen, MDQuestion q) {
		super(screen, q);
	}

	/**
	 * Creates components for answers
	 * @param ans
	 * @return View
	 */

	@Override
	protected View createCmpForAns(MDAnswer ans)
	{
		android.widget.Button rb = new android.support.v7.widget.AppCompatButton(getProjectActivity());
		rb.setPressed(true);
		rb.setText(Html.fromHtml(getContext(), getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
		rb.setTextColor(getForegroundColor().getRGB());
		rb.setTypeface(getFont().getTypeface());
		rb.setTextSize(getFont().getTextSize());
		rb.getPaint().setUnderlineText(getFont().isUnderline());
		return rb;
	}

	/*
	 * Overrided method onClick
	 * get object id pressed and change state
	 */

	@Override
	public void onClick(View v)
	{
		if (v instanceof android.widget.Button)
		{
			android.widget.Button rb = (android.widget.Button)v;
			MDAnswer ans = ansForCmp(rb);
			if (rb.isPressed())
			{
				setSelected(ans);
			}
			else
			{
				setUnselected(ans);
			}
			// The button is re-inserted at its own position, and shows its new state.
			int index = indexOfChild(rb);
			removeView(rb);
			addView(rb, index);
			rb.setPressed(!isSelected(ans));
			setChanged();
			onAfter();
			return;
		}
	}
	
	/*
	 * Overrided method toggles the selection of an answer;
	 * a selected answer's button is set not pressed
	 */
	@Override
 	public void setSelected(MDAnswer ans) {
		// Choosing an exclusive answer, or any answer while an exclusive one is selected, first
		// clears every other selection.
		if (isExclSelected() || (ans instanceof MDExclAnswer)) {
			clear();
		}
		View rb = cmpForAns(ans);
		// The pressed state is inverted here: a selected answer shows as not pressed, and an
		// unselected one as pressed.
		if (!isSelected(ans)) {
			selected.add(ans);
			((android.widget.Button)rb).setPressed(false);
		} else {
			selected.remove(ans);
			((android.widget.Button)rb).setPressed(true);			
		}
		setLatency(null, ans);
	}
	
	/*
	 * Overrided method for clear sets all buttons back to the pressed (unselected) state
	 */
	@Override
	public void clear() {
		super.clear();
		for (int i=0; i<cmp.size(); i++) {
			View v = cmp.get(i);
			if (v instanceof android.widget.Button) {
				((android.widget.Button)v).setPressed(true);
			}
		}
	}	

	/*
	 * Overrided method checkCanGo: a required question needs at least one selected answer
	 */

	@Override
	public boolean checkCanGo() {
    	if (isAnswerRequired()) {
    		// When nothing is selected, every answer button turns black as a hint and leaving the
    		// question is refused.
    		if (selected.size() == 0) {
    			for(int i=0; answers.size()>i; i++){
    				cmpForAns(answers.get(i)).setBackgroundColor(Color.BLACK);
    			}
    			return false;
    		}
        }
        return true;
	
	}	

}
