/*
 * Question control with exactly one answer, shown as one button that selects that answer when
 * pressed. The rdy flag is the only answer state. setSelected sets it and records latency,
 * checkCanGo reads it, getAnswersSet turns it into one stored answer, and readAns restores it from
 * the store. The two set overloads select or clear the answer from outside. While the control is
 * initialising they write straight to the store; afterwards they update the live control.
 * Subclasses change only the widget and the way a click changes the flag.
 */
package ims.mobile.ctrls;

import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.Button;

import ims.mobile.common.Color;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.SystemClock;
import ims.mobile.lib.R;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

public class ButtonQuest extends AbstractQuest implements View.OnClickListener {

	protected Button button;
	/**
	 * True while the single answer is selected.
	 */
	protected boolean rdy = false;
	/**
	 * Optional tint. When it is null, the background drawable is left untinted.
	 */
	private Color buttonColor=null;

	public ButtonQuest(ScreenForm parent, MDQuestion q) {
		super(parent, q);
	}
	
	public void initGUI() {
		DebugMessage.println("bt: ", 1);
		super.initGUI();
		MDQuestion q = getQuestion();
		// A question with zero answers or several answers makes building the control fail with an
		// exception.
		if (q.getAnswersCount()!=1) {
			throw new IllegalStateException("Number of answers must be 1 for button");
		}
		MDAnswer ans = q.getAnswer(0);
		button = createCmpForAns(ans);
		addView(button);
	}

	protected Button createCmpForAns(MDAnswer ans) {
		Button bt = new AppCompatButton(getProjectActivity());
		bt.setText(Html.fromHtml(getContext(),getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
		bt.setTextColor(getForegroundColor().getRGB());
		bt.setTypeface(getFont().getTypeface());
		bt.setTextSize(getFont().getTextSize());
		bt.getPaint().setUnderlineText(getFont().isUnderline());
		bt.setOnClickListener(this);
		bt.setBackgroundResource(R.drawable.newtoggle);

		if (getButtonColor() != null) {
			ViewCompat.setBackgroundTintList(bt, ColorStateList.valueOf(getButtonColor(false)));
		}

		return bt;
	}

	/**
	 * The selected state uses the darker shade and the unselected state the plain RGB value.
	 * Callers check getButtonColor() for null first.
	 */
	protected int getButtonColor(boolean selected) {
		return (selected ? getButtonColor().darker() : getButtonColor().getRGB());
	}
	
	public Color getButtonColor() {
		return buttonColor;
	}

	public void setButtonColor(Color color) {
		this.buttonColor = color;
	}

	public void onClick(View v) {
		if (v instanceof Button) {
			if (!isActive()) {
				getScreen().setActive(this);
			}
			// A plain button can only select, so pressing it again keeps the answer selected.
			setSelected(true);
			setChanged();
			if (onAfter()) {
				if (isGoNext()) {
					next();
				}
			}
		}
	}
	
	public boolean checkCanGo() {
		if (isAnswerRequired()) {
			return this.rdy;
		} else {
			return true;
		}
	}
	
	public void setSelected(boolean sel) {
		this.rdy = sel;
		setLatency(null, null);
	}
	
	protected void readAns() {
		MDSetAnswer[] msa = getStore(getStoreKey());
		if (msa == null) {
			return;
		}
		
		for (int i=0;i<msa.length;i++) {
			// Stored entries whose code matches none of the question's answers are skipped; the
			// first match selects the answer and stops the loop.
			MDAnswer ans = getQuestion().getAnswerForCode(msa[i].code);
			if (ans!=null) {
				readLatency(null, null, msa[i].latency);
				setSelected(true);
				return;
			}
		}
	}
	
	public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
		MDSetAnswer[] answers = null;
		if (rdy) {
			MDAnswer ans = getQuestion().getAnswer(0);
			int i=0;
			MDSetAnswer msa = new MDSetAnswer();
			msa.code = ans.getCode();
			// The response holds the code as text; for example, code 3 is stored as "3".
			msa.response = String.valueOf(ans.getCode());
			msa.time = SystemClock.currentTimeMillis();
			msa.latency = getLatency(null, null);
			MDSetAnswer[] answers2 = new MDSetAnswer[1];
			answers2[i++] = msa;
			answers = answers2;
		}
		return answers;
	}
	
	public void clear() {
		setSelected(false);
	}
	
	protected void set(MDSubQuest subQuest, MDAnswer ans) {
		super.set(subQuest, ans);
		// During initialisation the answer is put straight into the store as one entry. Afterwards
		// the live control is selected, stored and redrawn instead.
		if (isInit()) {
			MDSetAnswer msa = new MDSetAnswer();
			msa.code = ans.getCode();
			msa.response = String.valueOf(ans);
			msa.time = SystemClock.currentTimeMillis();
			msa.latency = getLatency(null, null);
			setStore(getStoreKey(), new MDSetAnswer[] {msa});
		} else {
			setSelected(true);
			setChanged();
			storeAns();
			repaint();
		}
	}
	
	protected void set(MDSubQuest subQuest, String ans) {
		super.set(subQuest, ans);
		// Only an empty string clears the answer; any other text leaves the selection as it is.
		if (ans.equals("")) {
			if (isInit()) {
				setStore(getStoreKey(), null);
			} else {
				setChanged();
				clear();
			}
		}
	}
	
	public void close() {
		if (button!=null) {
			// Detaching the listener stops the discarded view from calling back into this control.
			button.setOnClickListener(null);
			button=null;
		}
	}

}
