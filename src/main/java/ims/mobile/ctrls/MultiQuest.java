/*
 * Multiple choice shown as check boxes, where an exclusive answer and any other answer cannot be
 * selected together. The selected list, the answer components in cmp and the parallel lists of
 * "other" answers and their text fields are built by addAnswer and read by the click, editor and
 * store methods. getAnswersSet turns the selection into one stored record per answer. During
 * initialization the set methods write straight into the store through a merge by code; afterwards
 * they change the selection and then store and repaint.
 */
package ims.mobile.ctrls;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ims.mobile.common.Html;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDDynaAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <code>MultiQuest</code> represents interface for multiple choice answers
 */
public class MultiQuest extends SingleQuest {
	/**
	 * Limit on the number of "other" answers that addAnswer accepts; the next one after this many
	 * throws.
	 */
	private int maxOther = 3; 
	
	public MultiQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
		setGoNext(false);
	}
	
	@Override
	public boolean checkCanGo() {
		return super.checkCanGo();
	}

	@Override
	public void initGUI() {
		// These lists are filled by addAnswer, so they are emptied before the parent builds the
		// GUI again and entries from an earlier build are not kept.
		listOther.clear();
		listMDOther.clear();
		super.initGUI();
	}

	@Override
	protected View createCmpForAns(MDAnswer ans) {
		// Exclusive answers keep the parent's component; every other answer gets a full-width
		// check box.
		if (ans instanceof MDExclAnswer) return super.createCmpForAns(ans);

		android.support.v7.widget.AppCompatCheckBox rb = new android.support.v7.widget.AppCompatCheckBox(getProjectActivity());
    	rb.setLayoutParams(new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.MATCH_PARENT, 
    			LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// replace system variables
		rb.setText(Html.fromHtml(getContext(), getScreen().replaceVars(getAnswerText(ans))));
		rb.setTextColor(getForegroundColor().getRGB());
		rb.setTypeface(getFont().getTypeface());
		rb.setTextSize(getFont().getTextSize());
		rb.getPaint().setUnderlineText(getFont().isUnderline());

		rb.setFocusable(true);
		return rb;
	}
	
	public int getMaxOther() {
		return maxOther;
	}
	
	public void setMaxOther(int max) {
		maxOther = max;
	}

  @Override
  public void onClick(View v) {
	// The check box has already toggled when the click arrives, so its checked state says whether
	// the answer was just selected or cleared. Views that are not check boxes go to the parent's
	// onClick.
	if (v instanceof CheckBox) {
		CheckBox rb = (CheckBox)v;
		MDAnswer ans = ansForCmp(rb);
		if (rb.isChecked()) {
			setSelected(ans);
		} else {
			setUnselected(ans);
		}
		// An "other" answer moves focus to its text field and shows the keyboard when checked, and
		// hides the keyboard when unchecked.
		if (ans instanceof MDOtherAnswer) {
			EditText n = getOtherCtrl((MDOtherAnswer)ans);
			
			if (rb.isChecked()) {
				n.requestFocus();
				if (!getProjectActivity().isKeyboardVisible()) {
					getProjectActivity().showKeyboard(n);
				}
			} else {
                if(getProjectActivity().isKeyboardVisible()){
					getProjectActivity().hideKeyboard(n);
				}
            }
		} else {
			if (!(ans instanceof MDOtherAnswer)) {
				if (getProjectActivity().isKeyboardVisible()) {
                    getProjectActivity().hideKeyboard(null);
				}
			}
		}
    setChanged();
    onAfter();
    return;
	  } 
	 super.onClick(v);
  }  
  
	public void setUnselected(MDAnswer ans) {
			// Unselecting an "other" answer also empties its text field, so stale text is not
			// stored with a later selection.
			selected.remove(ans);
			setLatency(null, ans);
			if (ans instanceof MDOtherAnswer) {
				EditText n = getOtherCtrl((MDOtherAnswer)ans);
				n.setText("");
			}
	}

	@Override
 	public void setSelected(MDAnswer ans) {
		// Returning early keeps setSelected from adding the same answer twice.
		if (isSelected(ans)) return;
		
		// With A and B selected, choosing exclusive X clears both first, leaving only X; choosing
		// A afterwards clears X, leaving only A.
		if (isExclSelected() || (ans instanceof MDExclAnswer)) {
			clear();
		}
		
		View rb = cmpForAns(ans);
		// An answer is added to the selection only when a component exists for it, but its latency
		// is recorded in either case.
		if (rb != null) {
			if (rb instanceof CompoundButton) {
				((CompoundButton)rb).setChecked(true);
			}
			selected.add(ans);
		}
		setLatency(null, ans);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Next or Done in an "other" text field counts as an answer change; returning true
		// consumes the key so the field loses focus instead of moving on.
		if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE ) {
			setLatency(null, getOtherAns((EditText)v));
			setChanged();
			onAfter();
			getProjectActivity().hideKeyboard((EditText)v);
			v.clearFocus();
			return true;
		}
		return false;
	}	

	@Override
	public void clear() {
		// The parent clear is followed by unchecking every check box, so the boxes match the
		// emptied selection.
		super.clear();
		for (int i=0; i<cmp.size(); i++) {
			View v = cmp.get(i);
			if (v instanceof CheckBox) {
				((CheckBox)v).setChecked(false);				
			}
		}
	}

	/**
	 * Checks if there is selected exclude answer 
	 * @return true if an exclude answer is selected
	 */
	public boolean isExclSelected() {
		for (int i=0; i<selected.size(); i++) {
			if ((selected.get(i) instanceof MDExclAnswer)) return true;
		}
		return false;
	}
	
		@Override
		public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
			MDSetAnswer[] msa = null;
			// Returns null when nothing is selected; otherwise one record for each selected
			// answer, in selection order, with the typed text as the response of an "other"
			// answer.
			if (selected.size() > 0) { 
				msa = new MDSetAnswer[selected.size()];
				int otherCode = getOtherCode(getQuestion().getAnswers());
				for (int i=0; i<msa.length; i++) {
					MDAnswer ans = selected.get(i);
					msa[i] = new MDSetAnswer();
					msa[i].code = ans.getCode();
					msa[i].response = ans instanceof MDOtherAnswer
								? getOtherCtrl((MDOtherAnswer)ans).getText().toString() 
								: String.valueOf(ans.getCode());
					// A dynamic answer stores its text as the response and a code parsed from that
					// text. The fallback code is otherCode, which is incremented for every dynamic
					// answer: starting at 90, texts "12" and "abc" give codes 12 and 91.
					if (ans instanceof MDDynaAnswer) {
						msa[i].isDyna = true;
						msa[i].response = ans.getTxt(getProjectActivity().getProjectLocale());
						msa[i].code = Utils.StrToInt(msa[i].response, otherCode++);
					}
					msa[i].time = SystemClock.currentTimeMillis();
					msa[i].latency = getLatency(null, ans);
				}
			}
			return msa;
		}


		// internal
		@Override
		protected void set(MDSubQuest sq, String ans) {
			if (isInit()) {
				// During initialization an empty string clears the stored answer; otherwise the
				// text is stored under the code of each "other" answer.
				if (ans.equals("")) {
					setStore(getStoreKey(), null);
					return;
				}
				for (int i=0; i<getQuestion().getAnswersCount(); i++) {
					MDAnswer answer = getQuestion().getAnswers()[i];
					if (answer instanceof MDOtherAnswer) {
						MDSetAnswer msa = new MDSetAnswer();
						msa.code = answer.getCode();
						msa.response = ans;
						msa.time = SystemClock.currentTimeMillis();
						msa.latency = getLatency(null, answer);
	
						setStore(getStoreKey(), set(getStore(getStoreKey(), false), msa));
					}
				}
				return;
			}
///////// reset
			if (ans.equals("")) {
				// After initialization an empty string clears the whole selection; any other text
				// goes into a free "other" answer, which is then selected.
				setChanged();
				clear();
			} else {
				MDOtherAnswer oth = getFreeOther();
				// When no "other" answer is free, the text is dropped but the answer is still
				// stored and repainted.
				if (oth != null) {
		    	setSelected(oth);
		    	EditText et = getOtherCtrl(oth);
		    	et.setText(ans);
					setChanged();
				}
			}
			storeAns();
			repaint();
		}
		
		// internal
		@Override
		protected void set(MDSubQuest sq, MDAnswer ans) {
			if (isInit()) {
				MDSetAnswer msa = new MDSetAnswer();
				msa.code = ans.getCode();
				msa.response = String.valueOf(ans.getCode());
				msa.time = SystemClock.currentTimeMillis();
				msa.latency = getLatency(null, ans);

				setStore(getStoreKey(), set(getStore(getStoreKey(), false), msa));
				return;
			}
			// Selecting only when it is not yet selected keeps this call from affecting an answer
			// that is already chosen.
			if (!isSelected(ans)) setSelected(ans);
			setChanged();
			storeAns();
			repaint();
		}
		
		private MDSetAnswer[] set(MDSetAnswer[] ms, MDSetAnswer msa) {
			// Same merge by code as in the sibling controls: a record whose code is already stored
			// replaces it in place, and a new code is appended into a new array.
			if (ms != null) {
				for (int i=0; i<ms.length; i++) {
					if (ms[i].code.equals(msa.code)) {
						ms[i] = msa;
						msa = null;
						break;
					}
				}
			}
			MDSetAnswer[] msanew = null;
			
			if (msa != null) {
				List<MDSetAnswer> l;
				if (ms == null) {
					l = new ArrayList<MDSetAnswer>();
				} else {
					l = new ArrayList<MDSetAnswer>(Arrays.asList(ms));
				}
				l.add(msa);
				msanew = l.toArray(new MDSetAnswer[0]);
			} else {
				msanew = ms;
			}
			return msanew; 
		}

		//### add to form
		@Override
		protected void addAnswer(MDAnswer ans) {
		    answers.add(ans);
		    
			View rb = createCmpForAns(ans);
			// The click listener is set before a separator may replace the view, so it goes on the
			// component that createCmpForAns made.
			rb.setOnClickListener(this);
			if (ans instanceof MDSepAnswer) {
				rb = switchToSeparator(rb);
			}
			setAir(rb);
			addView(rb);
			if (ans instanceof MDOtherAnswer) {
				// With the default limit of 3, a fourth "other" answer throws before its text
				// field is created.
				if (listOther.size() == maxOther) {
					throw new IllegalArgumentException();
				}
				// The text field is added right after its check box, and listOther and listMDOther
				// stay index-aligned so that entry i of one belongs to entry i of the other.
				EditText et = new android.support.v7.widget.AppCompatEditText(getProjectActivity());
				et.setOnEditorActionListener(this);
				et.setInputType(InputType.TYPE_CLASS_TEXT);
				et.setOnTouchListener(this);
				et.setOnFocusChangeListener(this);
				addView(et);
				
				listOther.add(et);
				listMDOther.add((MDOtherAnswer)ans);
			}
			 // The component goes into cmp only at the end, after any separator switch, so cmp
			 // holds the view that was added to the layout.
			 cmp.add(rb);
		}

}
