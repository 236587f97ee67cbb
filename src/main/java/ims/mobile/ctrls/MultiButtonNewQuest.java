/*
 * Multiple choice built on the single-button control: each click toggles an answer in the shared
 * selected list, records its latency and redraws the grid or the flow layout. Script calls to set
 * either merge a record into the stored answers during initialization or select the answer and
 * store the result.
 */
package ims.mobile.ctrls;

import android.view.View;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <code>MultiButtonNewQuest</code> represents interface for multiple choice answers shown as buttons
 */
public class MultiButtonNewQuest extends SingleButtonNewQuest {

	public MultiButtonNewQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
	}

	@Override
	public void onClick(View v) {
		MDAnswer ans = answers.get(v.getId());
		DebugMessage.println("id " + v.getId() +" " + ans, 1);
		setSelected(ans);
		setChanged();
		onAfter();
	}

	public void setMaxOther(int value) {
	}

 	@Override
	public void setSelected(MDAnswer ans) {
		// A click on an answer that is already selected removes it again.
		if (!isSelected(ans)) {
			selected.add(ans);
		} else {
			selected.remove(ans);			
		}
		setLatency(null, ans);
		if (grid != null) grid.invalidateViews(); else invalidateFlow();
	}	

	/**
	 * Define the latency for some answer
	 * @param ans answer
	 */
	@Override
	protected int getLatencyEx(MDAnswer ans) {
		return super.getLatency(null, ans);
	}
	
	/**
	 * Redefined method tries set Answer store again
	 */
	@Override
	protected void set(MDSubQuest sq, MDAnswer ans) {
		// During initialization there is nothing to select yet, so only the stored records for
		// this question are updated.
		if (isInit()) {
			MDSetAnswer msa = new MDSetAnswer();
			msa.code = ans.getCode();
			msa.response = String.valueOf(ans.getCode());
			msa.time = SystemClock.currentTimeMillis();
			msa.latency = getLatency(null, ans);

			setStore(getStoreKey(), set(getStore(getStoreKey(), false), msa));
			return;
		}
		setChanged();
		if (!isSelected(ans)) setSelected(ans);
		storeAns();
		repaint();
	}

	// internal
	private MDSetAnswer[] set(MDSetAnswer[] ms, MDSetAnswer msa) {
		// Merges by code: with stored codes 1 and 3, a new record for 3 overwrites the old one in
		// the same array, which is returned as is; a record for 5 is appended into a new array of
		// three. A null store gives a one-element array.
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
