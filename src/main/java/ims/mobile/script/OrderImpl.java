/*
 * Collects requested orderings of a question's answers and subquestions, turns them into position
 * maps stored in the screen state, and rebuilds the displayed order from those maps. Script calls
 * go through setOrder, or through the protected array overloads that RandomImpl feeds, and only
 * queue groups in ansOrder and subOrder. finalizeOrder then writes each group onto consecutive
 * positions for the question held by scriptJavaCall.quest and clears the queues. The static
 * orderAns and orderSub later read the "oa_" and "os_" maps from MDSetScreen.content and return
 * the reordered arrays, or null when no map exists.
 */
package ims.mobile.script;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.res.RES;
import ims.mobile.store.MDSetScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class OrderImpl {

	private ScriptJavaCall scriptJavaCall=null;
	/**
	 * Pending answer groups, one array per request, each array in the order its answers should
	 * appear; finalizeOrder empties it.
	 */
	private ArrayList<MDAnswer[]> ansOrder=new ArrayList<MDAnswer[]>();
	private ArrayList<MDSubQuest[]> subOrder=new ArrayList<MDSubQuest[]>();
	
	public OrderImpl(ScriptJavaCall scriptJavaCall) {
		this.scriptJavaCall=scriptJavaCall;
	}

	/**
	 * Type "i" selects answers by code and "s" selects subquestions by 1-based number, compared
	 * without case; any other type queues nothing. Each case list rejects question types that
	 * cannot be reordered that way, throwing ScriptRunException before anything is queued.
	 */
	public void setOrder(String[] what, String type, AbstractQuest quest) throws ScriptRunException {
		
		
		if(type.equalsIgnoreCase("i")){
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
				orderAns(quest,what);
			}
		}else if(type.equalsIgnoreCase("s")){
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
				orderSub(quest,what);
			}
		}

	}
	
	/**
	 * The sort flag is not read; the array is queued as one group exactly as given.
	 */
	protected void orderSub(MDSubQuest[] match, boolean sort) {
		subOrder.add(match);
	}

	/**
	 * Each entry is a 1-based subquestion number, so "3" becomes getSubQuest(2). A non-numeric
	 * entry throws NumberFormatException from parseInt, and a null lookup throws
	 * ScriptRunException; in both cases nothing is queued for this call.
	 */
	private void orderSub(AbstractQuest question, String range[]) throws ScriptRunException {
		ArrayList<MDSubQuest> temp=new ArrayList<MDSubQuest>();
		//sequence to match
		for(int i=0;i<range.length;i++){
			MDSubQuest mp=question.getQuestion().getSubQuest(Integer.parseInt(range[i])-1);
			if(mp==null){
				throw new ScriptRunException(RES.get("ims.script.OrderImpl.WTF3", String.valueOf(range[i])));
			}else{
				temp.add(mp);
			}
		}
		orderSub(temp.toArray(new MDSubQuest[0]),false);
	}
	
	
	protected void orderAns(MDAnswer[] ans, boolean sort) {
		ansOrder.add(ans);
	}
	
	
	/**
	 * Entries here are answer codes, not positions, and are looked up with getAnswerForCode;
	 * failures behave as in the subquestion version.
	 */
	private void orderAns(AbstractQuest question, String range[]) throws ScriptRunException {
		ArrayList<MDAnswer> temp=new ArrayList<MDAnswer>();
		//sequence to match
		for(int i=0;i<range.length;i++){
			MDAnswer mp=question.getQuestion().getAnswerForCode(Integer.parseInt(range[i]));
			if(mp==null){
				throw new ScriptRunException(RES.get("ims.script.OrderImpl.WTF3", String.valueOf(range[i])));
			}else{
				temp.add(mp);
			}
		}
		orderAns(temp.toArray(new MDAnswer[0]),false);
	}

	/**
	 * Must run after the groups are queued and while scriptJavaCall.quest is the question they
	 * belong to, because positions are written for that question.
	 */
	protected void finalizeOrder(){
		
		// answers
		if(ansOrder.size()>0){
			boolean fix=true;
			for(int i=0;i<ansOrder.size();i++){
				MDAnswer answers[]=ansOrder.get(i);
				// fix stays true only if every queued group holds exactly one answer.
				fix&=answers.length==1;
			}
			
			if(fix){
				//fix order 
				//select a1-n-a1-m recalc to lineseq
				DebugMessage.println("fix oder ansOrder", 1);
				ArrayList<MDAnswer> temp=new ArrayList<MDAnswer>();
				for(int i=0;i<ansOrder.size();i++){
					MDAnswer answers[]=ansOrder.get(i);
					//select a1
					temp.addAll(Arrays.asList(answers));
				}
				
				// When every group is a single answer, all of them are shuffled together into one
				// group, so three separate requests for codes 4, 7 and 9 end up as one group in
				// random order.
				temp=(ArrayList<MDAnswer>) random(temp);
				//select all in line order
				ansOrder=new ArrayList<MDAnswer[]>(Arrays.asList(new MDAnswer[][] {temp.toArray(new MDAnswer[0])}));
			}

			MDQuestion quest = scriptJavaCall.quest.getQuestion();
			for(int i=0;i<ansOrder.size();i++){
				MDAnswer answers[]=ansOrder.get(i);
				// Starting from the answer count lets any smaller sort value become the base. For
				// example, a group [a(sort 5), b(sort 2), c(sort 7)] gets minPos 2 and maps
				// positions 2, 3 and 4 to the codes of a, b and c.
				int minPos=quest.getAnswersCount();
				//find min position to use as base
				for(int k=0;k<answers.length;k++){
					MDAnswer answer=answers[k];
					if(answer.getSort()<minPos){
						minPos=answer.getSort();
					}
				}
				
				for(int k=0;k<answers.length;k++){
					MDAnswer answer=answers[k];
					DebugMessage.println("answer "+answer.getCode(), 1);
					setOrderAns(minPos++,answer.getCode());
				}
			}
			// Clearing leaves an empty queue for the next question; the written maps stay in the
			// screen content.
			ansOrder.clear();
		}
		
		
		// submatches
		if(subOrder.size()>0){
			boolean fix=true;
			for(int i=0;i<subOrder.size();i++){
				MDSubQuest[] subs = subOrder.get(i);
				fix&=subs.length==1;
			}
			
			if(fix){
				//fix order 
				//select submatch a1-n-a1-m recalc to lineseq
				DebugMessage.println("fix oder subOrder", 1);
				ArrayList<MDSubQuest> temp = new ArrayList<MDSubQuest>();
				for(int i=0;i<subOrder.size();i++){
					MDSubQuest subs[] = subOrder.get(i);
					//select a1
					temp.addAll(Arrays.asList(subs));
				}
				
				temp=(ArrayList<MDSubQuest>) random(temp);
				//select all in line order
				subOrder=new ArrayList<MDSubQuest[]>(Arrays.asList(new MDSubQuest[][] {temp.toArray(new MDSubQuest[0])}));
			}

			MDQuestion quest = scriptJavaCall.quest.getQuestion();
			for(int i=0;i<subOrder.size();i++){
				MDSubQuest subs[]= subOrder.get(i);
				// Uses the same base rule as answers, but with sequence numbers; the map stores
				// position to sequence.
				int minPos=quest.getSubsCount();
				for(int k=0;k<subs.length;k++){
					MDSubQuest sub=subs[k];
					if(sub.getSequence()<minPos){
						minPos=sub.getSequence();
					}
				}
				
				for(int k=0;k<subs.length;k++){
					MDSubQuest sub=subs[k];
					DebugMessage.println("sequence "+sub.getSequence(), 1);
					setOrderSub(minPos++,sub.getSequence());
				}
			}
			subOrder.clear();
		}

	}

	/**
	 * Drains the input list, each time moving the element at the index returned by
	 * Utils.random(size-1). The caller's list is left empty, and the result holds the same
	 * elements in the picked order.
	 */
	private ArrayList<?> random(ArrayList<?> list) {
		ArrayList<Object> temp=new ArrayList<Object>();
		
		while(list.size()>0){
			Object obj=list.remove(Utils.random(list.size()-1));
			temp.add(obj);
		}
		return temp;
	}

	
	private void setOrderAns(int pos, int code) {
		MDQuestion quest=scriptJavaCall.quest.getQuestion();
		getOrderAns(scriptJavaCall.getScreen().getSetScreen(), quest, true).put(Integer.valueOf(pos), Integer.valueOf(code));
	}
	private void setOrderSub(int pos, int sequence) {
		MDQuestion quest=scriptJavaCall.quest.getQuestion();
		getOrderSub(scriptJavaCall.getScreen().getSetScreen(), quest, true).put(Integer.valueOf(pos), Integer.valueOf(sequence));
	}
	
	
	
	/**
	 * The answer map lives in the screen content under "oa_" plus the question id, so it stays
	 * with that screen; with createIfNull false, a missing map returns null.
	 */
	private static Hashtable<Integer, Integer> getOrderAns(MDSetScreen setScreen, MDQuestion quest, boolean createIfNull) {
		Hashtable<Integer, Integer> oa = (Hashtable<Integer, Integer>)setScreen.content.get("oa_"+quest.getQuestId());
		if (createIfNull && oa == null) {
			oa = new Hashtable<Integer, Integer>();
			setScreen.content.put("oa_"+quest.getQuestId(), oa);
		}
		return oa;
	}
	private static Hashtable<Integer, Integer> getOrderSub(MDSetScreen setScreen, MDQuestion quest, boolean createIfNull) {
		Hashtable<Integer, Integer> os = (Hashtable<Integer, Integer>)setScreen.content.get("os_"+ quest.getQuestId());
		if (createIfNull && os == null) {
			os = new Hashtable<Integer, Integer>();
			setScreen.content.put("os_"+ quest.getQuestId(), os);
		}
		return os;
	}
	
	
	/**
	 * Walks answers in index order. An answer whose sort is a key is replaced by the answer whose
	 * code is mapped there, and the displaced answer waits in outside until an unmapped answer or
	 * the end flushes it. For example, with answers A, B, C at sorts 1, 2, 3 and map {1=C, 2=A}: A
	 * yields C and holds A; B yields A and holds B; C is skipped as already placed. The result is
	 * C, A, B.
	 */
	public static MDAnswer[] orderAns(MDSetScreen setScreen, MDQuestion question) {
		ArrayList<MDAnswer> ret = new ArrayList<MDAnswer>();
		Hashtable<Integer, Integer> order = getOrderAns(setScreen, question, false);
		
		MDAnswer ret_val[];
		if(order!=null && order.size()!=0){
			DebugMessage.println(""+order,1);
			// Any exception is only logged, so the list built up to the failing answer is
			// returned.
			try{
				ArrayList<MDAnswer> outside = new ArrayList<MDAnswer>();
				for (int i = 0; i<question.getAnswersCount(); i++) {
					MDAnswer ans = question.getAnswer(i);
					DebugMessage.println("ans="+i+" "+ans.getSort()+" "+ans.getCode()+" ");
					
					if (order.containsKey(Integer.valueOf(ans.getSort()))) {
						int code = order.get(Integer.valueOf(ans.getSort())).intValue();
						MDAnswer ap = question.getAnswerForCode(code);
						if(!ret.contains(ap)){
							ret.add(ap);
						}
						outside.remove(ap);
						if(!ret.contains(ans)){
							outside.add(ans);
						}
					} else if(!ret.contains(ans)) {
						if(outside.size()>0){
							ret.addAll(outside);
							outside.clear();
						}
						ret.add(ans);
					}
				}
				if(outside.size()>0){
					ret.addAll(outside);
				}
			}catch(Exception e){
				DebugMessage.println(e);
			}
			
			ret_val= ret.toArray(new MDAnswer[0]);
		}else{
			ret_val=null;
		}
		return ret_val;
	}

	/**
	 * Uses the same merge as the answer version, but keys and values are sequences, and the mapped
	 * value is used as a 1-based index into getSubQuest.
	 */
	public static MDSubQuest[] orderSub(MDSetScreen setScreen, MDQuestion question) {
		ArrayList<MDSubQuest> ret=new ArrayList<MDSubQuest>();
		Hashtable<Integer, Integer> order = getOrderSub(setScreen, question, false);
		
		MDSubQuest ret_val[];
		if(order!=null && order.size()!=0){
			
			DebugMessage.println(""+order,1);
			try{
				ArrayList<MDSubQuest> outside = new ArrayList<MDSubQuest>();
				for (int i=0;i<question.getSubsCount();i++) {
					MDSubQuest match = question.getSubQuest(i);
					if (order.containsKey(Integer.valueOf(match.getSequence()))) {
						int sequence=order.get(Integer.valueOf(match.getSequence())).intValue();
						MDSubQuest mp = question.getSubQuest(sequence-1);
						if(!ret.contains(mp)){
							ret.add(mp);
						}
						outside.remove(mp);
						if(!ret.contains(match)){
							outside.add(match);
						}
					} else if(!ret.contains(match)){
						if(outside.size()>0){
							ret.addAll(outside);
							outside.clear();
						}
						ret.add(match);
					}
				}
				if(outside.size()>0){
					ret.addAll(outside);
				}
				
			}catch(Exception e){
				DebugMessage.println(e);
			}
			
			
			ret_val=ret.toArray(new MDSubQuest[0]);
		}else{
			ret_val=null;
		}
		return ret_val;
	}

}
