/*
 * Table form of multiple choice: each sub-question is a row and may have several answers checked,
 * kept in a map from sub-question to its selected answers. Selecting in a row follows the
 * exclusive rule and updates the row's check boxes. Script calls to set write a merged record
 * under the row's store key during initialization, or select the answer and store the result.
 */
package ims.mobile.ctrls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.OtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.common.ctrls.CheckBoxCenter;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * <code>MultiTableQuest</code> represents table interface for multiple choice answers
 */
public class MultiTableQuest extends TableQuest {

	public MultiTableQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
	}

	@Override
	public void addAnswer(MDAnswer ans, boolean otherAns) {
		// "Other" answers cannot be shown in a table row, so they are refused with an exception.
		if (ans instanceof MDOtherAnswer) throw new OtherException(this);

		answers.addElement(ans);
	}
	
	@Override
	public void setSelected(MDSubQuest sq, MDAnswer ans, boolean value) {
		// A sub-question without a row view is ignored.
		ViewGroup vg = getCmp4Sq(sq);
		if (vg == null) return;
		Vector<MDAnswer> sqsel = selected.get(sq);
		if (sqsel == null) sqsel = new Vector<MDAnswer>();
		// An exclusive answer, or any answer chosen while an exclusive one is selected, first
		// unchecks the row and starts an empty list for it.
		if (isExclSelected(sq) || (ans instanceof MDExclAnswer)) {
			clear(vg);
			sqsel = new Vector<MDAnswer>();
		}
		if (value && !sqsel.contains(ans)) sqsel.addElement(ans);
		if (!value) sqsel.remove(ans);
		selected.put(sq, sqsel);
		// Rows with no selection are removed from the map, so a missing key means nothing is
		// selected.
		if (sqsel.size() == 0) selected.remove(sq);
		setLatency(sq, ans);
		// Child 0 of a row is not an answer, so child i belongs to answer i-1. Only the button
		// whose answer is the same object as ans is changed.
		for (int i=1; i<vg.getChildCount(); i++) {
			CompoundButton rb = (CompoundButton)vg.getChildAt(i);
			MDAnswer a = answers.get(i - 1);
			if (a == ans) rb.setChecked(value);
		}
	}
	

	/**
	 * Define the latency for some answer
	 * @param sq subquestion
	 * @param ans answer
	 */
	@Override
	protected int getLatencyEx(MDSubQuest sq, MDAnswer ans) {
		// Latency comes from the parent's per-sub-question getLatency.
		return super.getLatency(sq, ans);
	}
	
	/**
	 * clear buttons of a row
	 * @param view
	 */
	public void clear(ViewGroup view) {
		// Starts at 1 to skip the row's first child, which is not an answer button.
		for (int i=1; i<view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof CheckBox) {
				((CheckBox)view.getChildAt(i)).setChecked(false);
			} else
			if (view.getChildAt(i) instanceof RadioButton) {
				((RadioButton)view.getChildAt(i)).setChecked(false);
			}
		}
	}

	/**
	 * Checks if there is selected exclude answer 
	 * @param sq
	 * @return true if an exclude answer is selected
	 */
	public boolean isExclSelected(MDSubQuest sq) {
		Vector<MDAnswer> l = selected.get(sq);
		if (l != null) {
			for (int i=0; i<l.size(); i++) {
				if ((l.elementAt(i) instanceof MDExclAnswer)) return true;
			}
		}
		return false;
	}

	@Override
	protected View createCmp(MDSubQuest sq, MDAnswer ans) {
		// Exclusive answers keep the parent's component; the others get a centered check box.
		return ans instanceof MDExclAnswer ? super.createCmp(sq, ans) : new CheckBoxCenter(getProjectActivity());
	}

	// internal
	@Override
	protected void set(MDSubQuest sq, MDAnswer ans) {
		super.setExt(sq, ans);
		// A call without a sub-question has no row to act on, so it is only logged.
		if (sq == null) {
			DebugMessage.print("Incorrect script call: 'set' for sub-question " + getCtrlId(), 2);
		} else if (isInit()) {
			MDSetAnswer msa = new MDSetAnswer();
			msa.code = ans.getCode();
			msa.response = String.valueOf(ans.getCode());
			msa.time = SystemClock.currentTimeMillis();
			msa.latency = getLatency(sq, ans);

			setStore(getStoreKey(sq), set(getStore(getStoreKey(sq), false), msa));
			return;
		} else {
			setSelected(sq, ans, true);
			setChanged();
			storeAns();
			repaint();
		}
	}
	
	/**
	 * Merges by code: a record whose code is already stored replaces it in place; a new code is
	 * appended into a new array.
	 */
	private MDSetAnswer[] set(MDSetAnswer[] ms, MDSetAnswer msa) {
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

}
