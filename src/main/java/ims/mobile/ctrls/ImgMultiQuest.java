/*
 * Turns the single-choice image grid into a multiple-choice one. A tap toggles the answer in the
 * inherited selection list instead of replacing it. Latency is tracked per answer, and stored
 * answers are merged by code rather than overwritten. The inherited adapter, getAnswersSet and
 * readAns call back into the overridden setSelected and getLatencyEx.
 */
package ims.mobile.ctrls;

import android.view.View;
import android.widget.AdapterView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.Arrays;

public class ImgMultiQuest extends ImgSingleQuest{
	public ImgMultiQuest(ScreenForm form, MDQuestion question) {
		super(form, question);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos,long id) {
		//v = return from getView
		MDAnswer ans = answers.get(v.getId());
		DebugMessage.println("id "+v.getId()+" <-> "+id+" "+ans,1);
		setSelected(ans);
		// fire the changed event
		setChanged();
		// call post-onchange script
		onAfter();
	}

	@Override
	public void setSelected(MDAnswer ans) {
		if (!isSelected(ans))
			selected.add(ans);
		else
			selected.remove(ans);
		setLatency(null,ans);
		grid.invalidateViews();
	}

	/** Vracia cas potrebny na odpoved. */
	@Override
	protected int getLatencyEx(MDAnswer ans) {
		return super.getLatency(null,ans);
	}

	@Override
	protected void set(MDSubQuest sq, MDAnswer ans) {
		// super.set is not called, so in init mode the stored array is merged instead of being
		// replaced by a single answer.
		if (isInit()){
			MDSetAnswer asw = new MDSetAnswer();
			asw.code = ans.getCode();
			asw.response = String.valueOf(ans.getCode());
			asw.time = SystemClock.currentTimeMillis();
			asw.latency = getLatency(null,ans);
			setStore(getStoreKey(),set(getStore(getStoreKey(),false),asw));
		}
		else{
			setChanged();
			if (!isSelected(ans)) setSelected(ans);
			storeAns();
			repaint();
		}
	}

	/** Replaces the stored answer with the same code, or appends it. */
	private MDSetAnswer[] set(MDSetAnswer[] asn,MDSetAnswer asw){
		// Example: with stored codes [1,3], new code 3 overwrites slot 1 of the existing array,
		// while new code 5 yields a new array [1,3,5]. A null store yields a one-element array.
		if (asn!=null)
			loop:
			for(int i=0;i<asn.length;i++) {
				if (asn[i].code.equals(asw.code)){
					asn[i]=asw;
					asw=null;
					break loop;
				}
			}
		if (asw!=null){
			ArrayList<MDSetAnswer> list = asn==null?new ArrayList<MDSetAnswer>():new ArrayList<MDSetAnswer>(Arrays.asList(asn));
			list.add(asw);
			asn=list.toArray(new MDSetAnswer[0]);
		}
		return asn;
	}

}
