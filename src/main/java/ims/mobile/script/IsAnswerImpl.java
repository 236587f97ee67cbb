/*
 * Answers script queries about questionnaire answers: it reads a question's answers as code/text
 * pairs and tests whether questions are answered or hold given codes. Answers come from the
 * question's control on the current screen when that control exists and its isInit() is false;
 * otherwise they come from the midlet storage, keyed by question id or by question plus
 * sub-question id. Question and answer expressions join items with o and a and allow ranges such
 * as q1o-q3 or 1a-4. The static range helpers expand these expressions into lists of [item,
 * operator-to-next] rows, which the public checks fold strictly left to right, with no precedence
 * between o and a.
 */
package ims.mobile.script;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.common.Utils;
import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.res.RES;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.store.MDStoreKey;

import java.util.ArrayList;
import java.util.Arrays;

public class IsAnswerImpl {

	/**
	 * Supplies question lookup by inner id, plus the current screen, its locale and storage; every
	 * instance method depends on it.
	 */
	private ScriptJavaCall scriptJavaCall=null;
	
	public IsAnswerImpl(ScriptJavaCall scriptJavaCall) {
		this.scriptJavaCall=scriptJavaCall;
	}
	/**
	 * Finds the position of code among the answer codes and returns the text at the same position;
	 * returns an empty string when the code is absent or the id names an unknown question.
	 */
	public String getTxtForAns(String intId,String code) throws ScriptRunException{
		String[] txt=f_getTxt(intId);
		String[] ans=f_getAns(intId);
		if(ans==null || txt==null)return "";
		for(int i=0;i<ans.length;i++){
			if(ans[i].equals(code)) return txt[i];
		}
		
		return "";
	}
	
	/**
	 * Each entry starts as the stored response. It is replaced by the question's localized answer
	 * text when the code is an integer naming a regular answer, so other-answers keep the typed
	 * response.
	 */
	public String[] f_getTxt(String intId) throws ScriptRunException{
		RE re=new RE("^((L\\d+)*q\\d+)(s\\d+)?",RE.MATCH_CASEINDEPENDENT);
		if(!re.match(intId)) throw new ScriptRunException("Invalid question '"+intId+"' !");
		String questId=re.getParen(1);
		String pairs[][]=f_getAnswers(intId);
		String ret[]=new String[pairs.length];
		MDQuestion mq = scriptJavaCall.getQuestForInnerId(questId);
		for (int i = 0; i < pairs.length; i++) {
			ret[i]=pairs[i][1];
			try {
				Integer code = Integer.valueOf(pairs[i][0]);
				MDAnswer ans = mq.getAnswerForCode(code);
				if (ans==null || ans instanceof MDOtherAnswer) continue;
				ret[i]=ans.getTxt(scriptJavaCall.getScreen().getProjectActivity().getProjectLocale());
			} catch (NumberFormatException e) {
			}
		}
		return ret;
	}
	public String[] f_getAns(String intId) throws ScriptRunException{
		String pairs[][]=f_getAnswers(intId);
		String ret[]=new String[pairs.length];
		for (int i = 0; i < pairs.length; i++) ret[i]=pairs[i][0];
		return ret;
	}
	/**
	 * Returns one [code, response] row per set answer, where code falls back to the response when
	 * the set answer has no code. An unknown question or a missing storage entry gives an empty
	 * array, and an id that fails the pattern, such as "x1", throws.
	 */
	private String[][] f_getAnswers(String intId) throws ScriptRunException{
		RE re=new RE("^((L\\d+)*q\\d+)(s\\d+)?",RE.MATCH_CASEINDEPENDENT);
		if(!re.match(intId)) throw new ScriptRunException("Invalid question '"+intId+"' !");
		String questId=re.getParen(1);
		String subId=re.getParen(3);
		MDQuestion quest = scriptJavaCall.getQuestForInnerId(questId);
		if(quest==null) return new String[0][0];
		MDSubQuest sq=null;
		// The sN suffix is 1-based, so "q4s2" selects sub-question index 1.
		if(subId!=null) sq = quest.getSubQuest(Integer.parseInt(subId.substring(1))-1);
		
		AbstractQuest item = scriptJavaCall.getScreen().getItemForInnerId(quest.getInnerId()); 
		DebugMessage.println("item on screen:"+(item!=null?item.getCtrlId():"false")+
				" sq:"+(sq!=null?sq.getSequence():"null")+
				" isInit:"+(item!=null?item.isInit():null));
		MDSetAnswer[] msa;
		// A control on the screen whose isInit() is false takes precedence over storage, so checks
		// see the answers held in the control.
		if(item!=null && !item.isInit()){ //take answers from the control on screen
			msa=item.getAnswersSetWithNull(sq);	
		}else if(sq==null){
			msa = scriptJavaCall.getScreen().getMidlet().getStorage().get(quest.getQuestId());//get saved MDSetAnswers for that quest 
		}else{
			msa = scriptJavaCall.getScreen().getMidlet().getStorage().get(new MDStoreKey(quest.getQuestId(),sq.getId()),false);
		}
		if(msa==null) return new String[0][0];
		String[][] ret = new String[msa.length][2];
		for (int i = 0; i < msa.length; i++){ 
			ret[i][0]=(msa[i].code==null?msa[i].response:msa[i].code.toString());
			ret[i][1]=msa[i].response;
		}
		return ret;
	}
	public boolean f_getAW(String intId) throws ScriptRunException{  return f_getAnswerWhat(intId,true); }
	public boolean f_getNW(String intId) throws ScriptRunException{ return f_getAnswerWhat(intId,false); }
	
	/**
	 * Each term is combined with the result so far using the operator that followed the previous
	 * term, and the first term is ANDed with true. Example: "q1oq2aq3" with presence true gives
	 * (answered(q1) or answered(q2)) and answered(q3). A question counts as answered when it has
	 * at least one answer row.
	 */
	private boolean f_getAnswerWhat(String intId,boolean presence) throws ScriptRunException{
		String[][] pQuest=f_parseQuest(intId);
		boolean ret=true;
		boolean and=true;
		for (int i = 0; i < pQuest.length; i++) {	
			if(and){
				ret&=(f_getAns(pQuest[i][0]).length>0)==presence;
			}else{
				ret|=(f_getAns(pQuest[i][0]).length>0)==presence;
			}
			if(pQuest[i][1].equals("a")) and=true;
			else and=false;
		}
		return ret;
	}
	
	/**
	 * Returns the localized text of an integer answer code of the question, or an empty string for
	 * a non-numeric code or one the question lacks.
	 */
	private String f_getAnsText(String code,String intId) throws ScriptRunException{
		RE re=new RE("^((L\\d+)*q\\d+)(s\\d+)?",RE.MATCH_CASEINDEPENDENT);
		if(!re.match(intId)) throw new ScriptRunException("Invalid question '"+intId+"' !");
		String questId=re.getParen(1);
		MDQuestion quest = scriptJavaCall.getQuestForInnerId(questId);
		try {
			Integer answerCode=Integer.valueOf(code);
			MDAnswer ans = quest.getAnswerForCode(answerCode);
			if(ans!=null) return ans.getTxt(scriptJavaCall.getScreen().getProjectActivity().getProjectLocale());
		} catch (NumberFormatException e) {}
		return "";
	}
	
	/**
	 * Applies f_isAnsOfQuest to each expanded question and folds the results with the same
	 * left-to-right rule as f_getAnswerWhat.
	 */
	public boolean f_isAnsForQuestions(String ans,String questId,String op) throws ScriptRunException{
		String[][] pQuest=f_parseQuest(questId);
		boolean ret=true;
		boolean and=true;
		for (int i2 = 0; i2 < pQuest.length; i2++) {
			if(and){
				ret&=f_isAnsOfQuest(ans,pQuest[i2][0],op);
			}else{
				ret|=f_isAnsOfQuest(ans,pQuest[i2][0],op);
			}
			if(pQuest[i2][1].equals("a")) and=true;
			else and=false;
		}
		DebugMessage.println(""+ret,1);
		return ret;	
	}
	
	/**
	 * For "!=", f_isAns still reports presence, so the loop swaps o and a after each term and
	 * negates the result at the end. Example: "1o2" with "!=" computes not(has 1 and has 2), which
	 * is (not 1) or (not 2). An empty answer expression yields true, or false for "!=".
	 */
	public boolean f_isAnsOfQuest(String ans,String intId,String op) throws ScriptRunException{
		String[][] pAns=f_parseAns(ans);
		boolean ret=true;
		boolean and=true;
		for (int i2 = 0; i2 < pAns.length; i2++) {
			if(and) ret&=f_isAns(intId,pAns[i2][0],op);
			else ret|=f_isAns(intId,pAns[i2][0],op);
			if(pAns[i2][1].equals("a")) and=true; else and=false;
			if(op.equals("!=")){
				if(and)
					and=false;
				else
					and=true;
			}
		}
		if(op.equals("!="))
			ret=!ret;
		return ret;
	}
	
	/**
	 * Returns true as soon as one answer matches. "!=" tests equality like "=", and f_isAnsOfQuest
	 * negates the combined result. The ordering operators apply only when both the value and the
	 * answer are all digits, so text answers never satisfy them; an unknown op returns false.
	 */
	public boolean f_isAns(String intId,String value,String op) throws ScriptRunException {
		String[] answers=f_getAns(intId);
		for (int i = 0; i < answers.length; i++) {
			if( (op.equals("=") && answers[i].equals(value)) ||
				(op.equals("!=") && answers[i].equals(value)) ||
				( (new RE("^\\d+$")).match(value) && (new RE("^\\d+$")).match(answers[i]) &&
				  ( (op.equals(">=") && compCode(answers[i],value)>=0) ||
					(op.equals(">") && compCode(answers[i],value)>0) ||	(op.equals("<=") && compCode(answers[i],value)<=0) ||
					(op.equals("<") && compCode(answers[i],value)<0) 
				  )
				)
			) return true;
		}
		return false;
	}
	/**
	 * Returns -1, 0 or 1. Digit strings too long for int, such as "99999999999", fail to parse and
	 * compare as 0.
	 */
	private int compCode(String c1,String c2){
		int i=0;
		try {
			int ic1=Integer.parseInt(c1);
			int ic2=Integer.parseInt(c2);
			if(ic1!=ic2) i=(ic1>ic2?1:-1);
		} catch (NumberFormatException e) {}
		return i;
	}
	/**
	 * Parses an answer expression into [code, operator-to-next] rows. Each match is an optional
	 * "Ns" prefix, a code and an optional "o-" or "a-" range end; a range is swapped if reversed
	 * and expands to every code in between. Example: "1o-3a5" gives [1,o],[2,o],[3,a],[5,""]. Text
	 * before the first match or after the last, or a character other than o or a after a match,
	 * throws.
	 */
	private String[][] f_parseAns(String ans) throws ScriptRunException{
		RE re=new RE("(\\d+s)?(\\d+)(((o|a)-)(\\d+))?",RE.MATCH_CASEINDEPENDENT);
		RE op=new RE("[oa]");
		int pos=0;
		ArrayList<String[]> ret=new ArrayList<String[]>();
		while(re.match(ans,pos)){
			if(pos==0 && !ans.substring(0,re.getParenStart(0)).equals("")) 
				throw new ScriptRunException(RES.get("ims.script.IsAnswerImpl.WTF5",String.valueOf(ans.substring(0,re.getParenStart(0))),String.valueOf(ans)));
			String oper=ans.substring(re.getParenEnd(0));
			if(oper.length()>0){
				oper=String.valueOf(oper.charAt(0));
				if(!op.match(oper)) throw new ScriptRunException(RES.get("ims.script.IsAnswerImpl.WTF5",String.valueOf(oper),String.valueOf(ans)));
			}
			String prefix=re.getParen(1)==null?"":re.getParen(1);
			int from=Utils.StrToInt(re.getParen(2));
			int to=Utils.StrToInt(re.getParen(6));
			if(to==-1){
				String[] add={prefix+from,oper};
				ret.add(add);
			}else{
				if(to<from){
					int t=to;
					to=from;
					from=t;
				}
				for (int i = from; i <= to; i++) {
					String[] add={prefix+i,re.getParen(5)};
					ret.add(add);
				}
			}
			// The last row gets the character following the match, overriding the range's own
			// operator.
			ret.get(ret.size()-1)[1]=oper;
			pos=re.getParenEnd(0);
		}
		if(!ans.substring(pos).equals("")) 
			throw new ScriptRunException(RES.get("ims.script.IsAnswerImpl.WTF5",String.valueOf(ans.substring(pos)),String.valueOf(ans)));
		return ret.toArray(new String[ret.size()][]);
	}
	/**
	 * Expands an expression and joins it back without ranges, dropping the final operator, so
	 * "q1o-q3" becomes "q1oq2oq3".
	 */
	public static String questRangeSetVariations(String in){
		String[][] rsv = rangeSetVariations(in.toLowerCase(), new String[]{"l","q",""});
		String ret="";
		for (int i = 0; i < rsv.length; i++) {
			ret+=rsv[i][0]+(i==rsv.length-1?"":rsv[i][1]);
		}
		return ret;
	}
	/**
	Returns array of String[], first string is variation set other is operation to next variation set
	*/
	public static String[][] rangeSetVariations(String input,String[] tokens){
		// Expands loop prefixes first, then question prefixes, then bare numbers. Each pass
		// re-expands every current row, and the last row produced from a row inherits that row's
		// operator.
		ArrayList<String[]> ret=new ArrayList<String[]>(Arrays.asList(new String[][]{{input,""}}));
		for (int i = 0; i < tokens.length; i++) {
			ArrayList<String[]> temp=new ArrayList<String[]>();
			for (int r=0;r<ret.size();r++) {
				String[] cur=ret.get(r);
				String[][] rst=rangeSetComplexVariations(cur[0], tokens[i]);
				//carry forward operation for sub variation
				if(rst.length>0) rst[rst.length-1][1]=cur[1];
				temp.addAll(Arrays.asList(rst));
			}
			ret = temp;
		}
		return ret.toArray(new String[ret.size()][]);
	}
	/**
	 * Splits a run into rows: a lone item takes the operator character that follows it, while a
	 * range expands to each item with the range's operator and its last item takes the following
	 * character. Example: "q1o-q3aq5" gives [q1,o],[q2,o],[q3,a],[q5,null], because a lone item at
	 * the end of input gets a null operator.
	 */
	public static String[][] rangeSetSimpleVariations(String input,String prefix){
		ArrayList<String[]> ret=new ArrayList<String[]>();
		RE re=new RE(prefix+"(\\d+)((a|o)-"+prefix+"(\\d+))?",RE.MATCH_CASEINDEPENDENT);
		int pos=0;
		while(re.match(input,pos)){
			int fr=Integer.parseInt(re.getParen(1));
			int[] val;
			String op=re.getParen(3);
			int to;
			if(re.getParen(4)==null) to=-1;
			else to =Integer.parseInt(re.getParen(4));
			String ex=re.getParen(0);
			if(re.getParen(4)==null){
				if(re.getParenEnd(0)<input.length()) 
					op=input.substring(re.getParenEnd(0),re.getParenEnd(0)+1);
				val=new int[]{fr};
			}
			else if(ex.indexOf('-')==-1) 
				val=new int[]{fr,to};
			else{ 
				if(to<fr){
					int t=to;
					to=fr;
					fr=t;
				}
				val=new int[to-fr+1];
				for (int i = fr; i <= to; i++) val[i-fr]=i;
			}
			for (int i = 0; i < val.length; i++) {
				String[] add={prefix+val[i],op};
				ret.add(add);
			}
			if(re.getParen(4)!=null && re.getParenEnd(0)<input.length())
				ret.get(ret.size()-1)[1]=input.substring(re.getParenEnd(0),re.getParenEnd(0)+1);
			pos=re.getParenEnd(0);
		}
		return ret.toArray(new String[ret.size()][]);
	}
	/**
	 * Finds the first chain of prefixed items joined by o or a, expands it with
	 * rangeSetSimpleVariations, substitutes the expansions into the input and recurses to handle
	 * further chains. Input without such a chain comes back as one row with an empty operator.
	 */
	public static String[][] rangeSetComplexVariations(String input,String prefix){
		RE re=new RE(prefix+"(\\d+)((a|o)-?"+prefix+"(\\d+))+",RE.MATCH_CASEINDEPENDENT);
		ArrayList<String[]> ret;
		String ex;
		String[][] sv;
		if(re.match(input)){
			ex=re.getParen(0);
			sv=rangeSetSimpleVariations(ex,prefix);
			ret=new ArrayList<String[]>();
			// A question chain at the start or right after o/a stands alone, so its rows are kept
			// and only the last is substituted back. Otherwise the chain sits inside a larger id
			// and each expansion is substituted, so "l1ol2q3" yields l1q3 and l2q3 joined by o.
			if(prefix.equals("q") && (re.getParenStart(0)==0 || 
					(new RE("[oa]",RE.MATCH_CASEINDEPENDENT)).match(input.substring(re.getParenStart(0)-1, re.getParenStart(0))))){ //is quest prefix and begins after separator
				//first store all but last sub variations to return
				for (int i = 0; i < sv.length-1; i++) ret.add(new String[]{sv[i][0],sv[i][1]});
				//for last sub variation make recursive calls with rest of polymorph expression 
				String q=Utils.replace(input, ex,sv[sv.length-1][0]);
				String[][] r=rangeSetComplexVariations(q, prefix);
				//deliver operation for last sub variation 
				for (int i2 = 0; i2 < r.length; i2++)
					ret.add(new String[]{r[i2][0],sv[sv.length-1][1]});
			}else{//not quest prefix or not after separator
				for (int i = 0; i < sv.length; i++) {
					String q=Utils.replace(input, ex,sv[i][0]);
					String[][] r=rangeSetComplexVariations(q, prefix);
					for (int i2 = 0; i2 < r.length; i2++)
						ret.add(new String[]{r[i2][0],sv[i][1]});
				}
			}
			return ret.toArray(new String[ret.size()][]);
		}else
			return new String[][]{{input,""}};
	}
	/**
	 * Lowercases before expanding, so "Q1OQ2" and "q1oq2" parse alike.
	 */
	private String[][] f_parseQuest(String quest) throws ScriptRunException{
		return rangeSetVariations(quest.toLowerCase(), new String[]{"l","q",""});
	}
	/**
	 * Replaces L0 loop indexes in questId with the loop indexes of currQuestId.
	 */
	public static String currentLoopFix(String currQuestId,String questId){
		// L0 groups are matched by position among all L groups. With currQuestId "L2L5q3",
		// "L0L0q7" becomes "L2L5q7" and "L1L0q7" becomes "L1L5q7"; an L0 beyond currQuestId's loop
		// count throws IllegalArgumentException.
		RE re=new RE("L\\d+",RE.MATCH_CASEINDEPENDENT);
		int pos=0;
		int index=0;
		ArrayList<String> loops=new ArrayList<String>();
		while(re.match(currQuestId,pos)){
			loops.add(re.getParen(0).substring(1));
			pos=re.getParenEnd(0);
		}
		String ret="";
		pos=0;
		while(re.match(questId,pos)){
			ret+=questId.substring(pos, re.getParenStart(0));
			if(re.getParen(0).equalsIgnoreCase("L0")){
				if(index>=loops.size())
					throw new IllegalArgumentException("Invalid questId "+questId);
				ret+="L"+loops.get(index);
			}else
				ret+=re.getParen(0);
			pos=re.getParenEnd(0);
			index++;
		}
		ret+=questId.substring(pos);
		return ret;
	}
}
