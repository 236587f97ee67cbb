/*
 * Shuffles a chosen set of answers or subquestions and queues the shuffled set as one group in
 * scriptJavaCall.orderImpl. finalizeOrder later lays that group onto positions starting at the
 * lowest sort or sequence among its members. Answer requests are read as codes, and subquestion
 * requests as 1-based numbers.
 */
package ims.mobile.script;

import ims.mobile.common.RE;
import ims.mobile.common.RangeSet;
import ims.mobile.common.Utils;
import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.res.RES;

import java.util.ArrayList;
import java.util.Iterator;

public class RandomImpl {

	private ScriptJavaCall scriptJavaCall=null;

	public RandomImpl(ScriptJavaCall scriptJavaCall) {
		this.scriptJavaCall=scriptJavaCall;
	}

	/**
	 * A value with an optional "i" prefix and digits joined by commas or dashes, such as "i1-4,7",
	 * selects answers; an "s" prefix selects subquestions; anything else does nothing. The prefix
	 * is stripped before RangeSet parses the rest.
	 */
	public void setRand(String what, AbstractQuest quest) throws ScriptRunException {
		if(new RE("^i?\\d+([,-]\\d+)*$",RE.MATCH_CASEINDEPENDENT).match(what)){
			//select
			switch(quest.getQuestion().getQuestType()){
			case '2':
			case '3':
			case 'N':
			case 'P':
			case 'T':
			case 'n':
			case 't':
			case 'u':
				throw new ScriptRunException(RES.get("ims.script.OrderImpl.WTF1",quest.getQuestion().getInnerId()));
			default:
				randomizeAns(quest,what.startsWith("i")?what.substring(1):what);
			}
		}else if(new RE("^s\\d+([,-]\\d+)*$",RE.MATCH_CASEINDEPENDENT).match(what)){
			//range
			switch(quest.getQuestion().getQuestType()){
			case '2':
			case '3':
			case 'G':
			case 'M':
			case 'N':
			case 'P':
			case 'S':
			case 'T':
			case 'U':
			case 'u':
				throw new ScriptRunException(RES.get("ims.script.OrderImpl.WTF2",quest.getQuestion().getInnerId()));
			default:
				randomizeSub(quest,what.startsWith("s")?what.substring(1):what);
			}
		}

	}
	private void randomizeSub(AbstractQuest question, String what) throws ScriptRunException {
		ArrayList<MDSubQuest> randSub=new ArrayList<MDSubQuest>();
		RangeSet rs=RangeSet.fromString(what);
		Iterator<Integer> itr=rs.iterator();
		while(itr.hasNext()){
			Integer r=itr.next();
			// Numbers are 1-based, so 1 maps to getSubQuest(0); a null lookup aborts before
			// anything is queued.
			MDSubQuest mp=question.getQuestion().getSubQuest(r.intValue()-1);
			if(mp==null){
				throw new ScriptRunException(RES.get("ims.script.RandomImpl.WTF3", String.valueOf(r)));
			}else{
				randSub.add(mp);
			}
		}
		
		ArrayList<MDSubQuest> temp=new ArrayList<MDSubQuest>();
		while(randSub.size()>0){
			// Each pass removes the element at the index from Utils.random(size-1), draining
			// randSub into temp.
			MDSubQuest mp=randSub.remove(Utils.random(randSub.size()-1));
			temp.add(mp);
		}
		scriptJavaCall.orderImpl.orderSub(temp.toArray(new MDSubQuest[0]),false);
	}

	private void randomizeAns(AbstractQuest question, String what) throws ScriptRunException {
		ArrayList<MDAnswer> randAns=new ArrayList<MDAnswer>();
		RangeSet rs=RangeSet.fromString(what);
		Iterator<Integer> itr=rs.iterator();
		while(itr.hasNext()){
			Integer r=itr.next();
			MDAnswer ans=question.getQuestion().getAnswerForCode(r.intValue());
			if(ans==null){
				throw new ScriptRunException(RES.get("ims.script.RandomImpl.WTF3", String.valueOf(r)));
			}else{
				randAns.add(ans);
			}
		}
		ArrayList<MDAnswer> temp=new ArrayList<MDAnswer>();
		while(randAns.size()>0){
			MDAnswer ans=randAns.remove(Utils.random(randAns.size()-1));
			temp.add(ans);
		}
		scriptJavaCall.orderImpl.orderAns(temp.toArray(new MDAnswer[0]),false);
	}

}
