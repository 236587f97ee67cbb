/*
 * Provides the runtime that a questionnaire script calls: array and number helpers, answer
 * queries, skip and ask flags, navigation, globals, ordering, data loading and dialogs, all acting
 * on the current ScreenForm and its running question control. Subclasses supply the three script
 * phases, and the public executeScript* wrappers run them. After the before phase,
 * executeScriptBefore finalizes any order collected by the order command. Navigation and
 * termination never return normally: they throw ScriptGoException with a target screen or
 * ScriptBreakException with a status character, and the caller handles it. Most question
 * references first have ids containing L0 rewritten for the current loop element, and answer reads
 * go to one shared IsAnswerImpl.
 */
package ims.mobile.script;

import android.os.RemoteException;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.common.Utils;
import ims.mobile.ctrls.AbstractItem;
import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.db.TargetStorage;
import ims.mobile.lib.R;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDFolder;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDLoop;
import ims.mobile.quest.MDLoopElem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDQuotaCell;
import ims.mobile.quest.MDVirtItem;
import ims.mobile.res.RES;
import ims.mobile.script.types.Date;
import ims.mobile.script.types.Interval;
import ims.mobile.script.types.Time;
import ims.mobile.script.types.Timestamp;
import ims.mobile.status.IMSIntStatus;
import ims.mobile.status.IMSXmlStatusDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

public abstract class ScriptJavaCall
{
	/**
	 * Form whose controls set, setText and getText walk, and through whose midlet and project
	 * activity most lookups go; it is fixed at construction.
	 */
	private ScreenForm screen;
	/**
	 * Control whose script is running. Null questId arguments default to its question inner id or
	 * control id, and rand and sort accept only this question.
	 */
	protected AbstractQuest quest;
	/**
	 * Answer-query helper bound to this instance. isAns, getQuestLen and the .aw, .nw, .val, .ans
	 * and .txt functions delegate to it.
	 */
	protected IsAnswerImpl isAnswerImpl;
	/**
	 * Collects requests from the order command; executeScriptBefore finalizes it once the before
	 * phase has run.
	 */
	protected OrderImpl orderImpl;
	
	protected boolean virtual = false;
		
	/**
	 * Row indexes of the seven-row table that quota returns, one row per cell statistic.
	 */
	protected static final int target = 0;
	protected static final int completed = 1;
	protected static final int interrupted = 2;
	protected static final int progress = 3;
	protected static final int appointment = 4;
	protected static final int remain = 5;
	protected static final int filter = 6;
	
	/**
	 * Mode flags visible to subclasses; only mobi starts true.
	 */
	protected boolean capi = false, cati = false, cawi = false, casi = false, papi = false, mobi = true;

	
	/**
	 * Both helpers receive this instance, so they are ready before any execute method runs.
	 */
	public ScriptJavaCall(ScreenForm screen, AbstractQuest quest)
	{
		this.screen = screen;
		this.quest = quest;
		isAnswerImpl = new IsAnswerImpl(this);
		orderImpl = new OrderImpl(this);
	}
	
	public ScreenForm getScreen()
	{
		return screen;
	}
	
	public AbstractQuest getQuest()
	{
		return quest;
	}
	
	/**
	 * Resolves an Android string resource through the project activity; the go commands use it for
	 * their status messages.
	 */
	public String getString(int strId)
	{
		return getScreen().getProjectActivity().getString(strId);
	}

	/**
	 * Any lookup failure is logged and rethrown as ScriptRunException with the original message,
	 * so script code sees one exception type.
	 */
	protected MDQuestion getQuestForInnerId(String innerId) throws ScriptRunException
	{
		try
		{
			return getScreen().getMidlet().getQuestForInnerId(innerId);
		}
		catch (Exception e)
		{
			DebugMessage.println(e);
			throw new ScriptRunException(e.getMessage());
		}
	}

	public ProjectActivity getProjectActivity()
	{
     	return getScreen().getProjectActivity();
     }

	/**
	 * A null projectId means the project of the current activity. Every call builds a new
	 * TargetStorage.
	 */
	public TargetStorage getTargetStorage(String projectId) throws RemoteException
	{
        if(projectId==null)
	    	 projectId = getProjectActivity().getProjectId();
        return new TargetStorage(getProjectActivity(), projectId, true);
     }

	public void executeScriptUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException
	{
		executeUncond();
  	}

	/**
	 * The order finalize step runs only if executeBefore returns normally, so a go, break or run
	 * exception skips it. Failures in the finalize step are logged and swallowed and do not abort
	 * the screen.
	 */
	public void executeScriptBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException
	{
		executeBefore();

		try
		{
			orderImpl.finalizeOrder();
		}  catch (Exception e) {DebugMessage.println(e);}
	}

	public void executeScriptAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException
	{
		executeAfter();
	}
    
	
    
    // ------------------------------ functions --------------------------------------------------------------------
    
	/** String --> int	*/
	public int ni(String v)
	{
		// Parses the text matched by -?\d+ and returns 0 when nothing matches. A number beyond int
		// range makes parseInt throw NumberFormatException, which is swallowed, so "42" gives 42
		// but "99999999999" gives 0.
		int i = 0;
		
		try {
			RE re = new RE("-?\\d+");
			if (re.match(v)) {
				i = Integer.parseInt(re.getParen(0));
			}
		} catch (NumberFormatException e){}
		
		return i;
	}
    
    /** String --> double */
	public double nd(String v)
	{
		double d = 0;
		
		try {
			// Commas become dots first so decimal commas parse: "3,75" becomes "3.75" and yields
			// 3.75. A null v throws NullPointerException from v.length(), because only
			// NumberFormatException is caught.
			String s = "";
			for(int i = 0; i<v.length(); i++)
				s = s + ((v.charAt(i)==',')? '.' : (v.charAt(i)));
			
			// The optional fraction group keeps plain integers valid; with no match the result
			// stays 0.
			RE re = new RE("-?\\d+(\\.\\d+)?");
			if (re.match(s)) {
				d = Double.parseDouble(re.getParen(0));
			}
		} catch (NumberFormatException e){}
		
		return d;
	}

	public String a1(String[] array, int index)
	{
		// Out-of-range indexes, negative ones included, give an empty string instead of an
		// exception.
		String s = "";
		
		try {
			s = array[index];
		} catch (ArrayIndexOutOfBoundsException e) {}
		
		return s;
	}

	public String[] seta1(String[] array, int index, String value)
	{
		// An in-range index writes into the given array and returns that same array; otherwise a
		// grown copy is returned, so callers must use the return value.
		try {
			array[index] = value;
		} catch (ArrayIndexOutOfBoundsException e) {
			// Grows the array to index+1 and pads the gap with empty strings. For example, length
			// 2 with index 4 gives length 5, with slots 2 and 3 set to "" and slot 4 set to the
			// value.
			String[] ea = new String[index+1];
			System.arraycopy(array,0,ea,0,array.length);
			for (int i = array.length; i < index; ++i)
				ea[i] = "";
			ea[index] = value;
			
			array = ea;
		}
		
		return array;
	}

	/**
	 * The numeric and boolean overloads store String.valueOf of the value, so 2.0 is kept as
	 * "2.0".
	 */
	public String[] seta1(String[] array, int index, int value)
	{
		return seta1(array, index, String.valueOf(value));
	}

	public String[] seta1(String[] array, int index, double value)
	{
		return seta1(array, index, String.valueOf(value));
	}

	public String[] seta1(String[] array, int index, boolean value)
	{
		return seta1(array, index, String.valueOf(value));
	}

	/** _ADDA (String-->[]) */
	public String[] _adda(String[] array, int value)
	{
		return _adda(array, String.valueOf(value));
	}
	public String[] _adda(String[] array, double value)
	{
		return _adda(array, String.valueOf(value));
	}
	public String[] _adda(String[] array, boolean value)
	{
		return _adda(array, String.valueOf(value));
	}
	
	/** _ADDA([], []) --> [] */
	public String[] _adda(String[] first, String[] second)
	{
		// Always returns a new array holding first's elements followed by second's; neither input
		// changes.
		String[] temp = new String[first.length + second.length];
		for(int i = 0; i<first.length; i++)
			temp[i] = first[i];
		for(int i = 0; i<second.length; i++)
			temp[first.length+i] = second[i];
		return temp;
	}

	/** _ADDA (String-->[]) */
	public String[] _adda(String[] array, String value)
	{
		// Appends one element to a copy that is one longer than array, leaving the original
		// unchanged.
		String[] temp = new String[array.length + 1];
		for(int i = 0; i<array.length; i++)
			temp[i] = array[i];
		temp[array.length] = value;
		return temp;
	}

	/** _ADDA ([][]-->[][], []) */
	public String[][] _adda(String[][] array, String[] value)
	{
		// Rows are copied by reference, so the result shares its inner arrays with array and
		// value.
		String[][] temp = new String[array.length + 1][];
		for(int i = 0; i<array.length; i++)
			temp[i] = array[i];
		temp[array.length] = value;
		return temp;
	}
	
	/** _ADDA ([][]-->[][], [][]) */
	public String[][] _adda(String[][] array, String[][] value)
	{
		// Concatenates the two row lists; as above, the rows themselves are shared rather than
		// copied.
		String[][] temp = new String[array.length + value.length][];
		for(int i = 0; i<array.length; i++)
			temp[i] = array[i];
		for(int i = 0; i<value.length; i++)
			temp[array.length+i] = value[i];
		return temp;
	}
	
	/** _REMA (String-->[]) */
	public String[] _rema(String[] array, int value)
	{
		return _rema(array, String.valueOf(value));
	}
	
	/** _REMA (String-->[]) */
	public String[] _rema(String[] array, double value)
	{
		return _rema(array, String.valueOf(value));
	}
	
	/** _REMA (String-->[]) */
	public String[] _rema(String[] array, boolean value)
	{
		return _rema(array, String.valueOf(value));
	}
	
	/** _REMA([], []) --> [] */
	public String[] _rema(String[] first, String[] second)
	{
		// removeAll drops every occurrence of any string in second, using case-sensitive equals:
		// {a,b,a,c} minus {a} gives {b,c}.
		ArrayList<String> temp1 = new ArrayList<String>(Arrays.asList(first));
		ArrayList<String> temp2 = new ArrayList<String>(Arrays.asList(second));
		temp1.removeAll(temp2);
		return temp1.toArray(new String[temp1.size()]);
	}

	/** _REMA (String-->[]) */
	public String[] _rema(String[] array, String value)
	{
		// List.remove removes only the first equal element: {a,b,a} minus a gives {b,a}.
		ArrayList<String> temp = new ArrayList<String>(Arrays.asList(array));
		temp.remove(value);
		return temp.toArray(new String[temp.size()]);
	}

	/** _REMA ([][]-->[][], []) */
	public String[][] _rema(String[][] first, String[] second)
	{
		// remove compares arrays with equals, which for Java arrays is identity. Only the very row
		// instance passed in is removed, never a row with the same contents.
		ArrayList<String[]> temp1 = new ArrayList<String[]>(Arrays.asList(first));
		temp1.remove(second);
		return temp1.toArray(new String[][]{});
	}
	

	/**
	 * Returns index of first occurrence of er in value,
	 * or -1 if not found
	 */
	/** ARRFIND (String-->[]) */
	public int arrFind(Object value,double er) throws ScriptRunException
	{
		// String.valueOf(double) always includes a fraction part, so 2.0 searches for "2.0" and
		// does not match an element "2".
		return arrFind(value, String.valueOf(er));
	}
		
	public int arrFind(Object value,int er) throws ScriptRunException
	{
		return arrFind(value, String.valueOf(er));
	}
		
	/**
	 * Accepts only a one-dimensional array; non-arrays and String[][] raise ScriptRunException.
	 * Matching ignores case, so "Ab" finds "aB". Returns the first matching index, or -1 when none
	 * matches.
	 */
	public int arrFind(Object value,String er) throws ScriptRunException
	{
		if(!(value.getClass().isArray()))
		{
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrFind1"));
		}

		if(value instanceof String[][])
		{
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrFind2"));
		}
		
		String[] a = (String[])value;
		
		for (int i = 0; i < a.length; ++i)
			if (a[i].equalsIgnoreCase(er))
					return i;
		return -1;
	}
	
	/**
	 * Sorts only a String[][]. A String[] and any other array type are each rejected with their
	 * own message. The flag passed to ArrSortImpl is true only when direction equals 1.
	 */
	public String[][] arrSort2(Object value,int direction) throws ScriptRunException
	{
		if(!(value.getClass().isArray()))
		{
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrSort1"));
		}

		if(value instanceof String[])
		{
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrSort2"));
		}
		else if(value instanceof String[][])
		{
			String[][] a = (String[][]) value;
			return (String[][]) new ArrSortImpl().sort(a, (direction == 1));
		}
		else
		{
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrSort3"));
		}
	}
	
	/**
	 * Non-arrays and String[][] are rejected, and any other array is cast to String[] and sorted.
	 * The flag passed to ArrSortImpl is true only when direction is 1.
	 */
	public String[] arrSort(Object value,int direction) throws ScriptRunException
	{
		if(!(value.getClass().isArray()))
		{
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrSort1"));
		}

		if(value instanceof String[][])
		{
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.arrSort4"));
		}
		else 
		{
			String[] a = (String[]) value;
			return (String[]) new ArrSortImpl().sort(a, (direction == 1));
		}
	}
	
	/**
	 * Typed overload for a two-dimensional argument that skips the runtime type checks made by
	 * arrSort2.
	 */
	public String[][] arrSort(String[][] value,int direction) throws ScriptRunException
	{
		return (String[][]) new ArrSortImpl().sort(value, (direction == 1));
	}
	
	public String[] a2(String[][] array, int index)
	{
		// A missing row, at any index, comes back as an empty array rather than an exception.
		String[] a;
		
		try {
			a = array[index];
		} catch (ArrayIndexOutOfBoundsException e) {
			a = new String[0];
		}
		
		return a;
	}

	public String[][] seta2(String[][] array, int row, int column, String[] value) throws ScriptRunException
	{
		// Grows the row list to row+1 when needed, filling skipped rows with empty arrays and
		// leaving the new last row null. Example: length 1 and row 3 give length 4, with rows 1
		// and 2 empty and row 3 open for value.
		String[][] ea;
		if (row < array.length)
			ea = array;
		else
		{
			ea = new String[row+1][];
			System.arraycopy(array,0,ea,0,array.length);
			for (int k = array.length; k < row; ++k)
				ea[k] = new String[0];
		}
			
		// A whole row may replace an existing non-null row only with column -1; a null row accepts
		// value for any column.
		if (column!=-1 && ea[row] != null)
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.set"));
		else 
			ea[row] = value;
		
		return ea;
	}
	
	public String[][] seta2(String[][] array, int row, int column, String value)
	{
		// Grows the rows exactly as the row overload does. A non-null row with a column other than
		// -1 then gets one cell set through seta1, which may lengthen that row.
		String[][] ea;
		if (row < array.length)
				ea = array;
		else
		{
			ea = new String[row+1][];
			System.arraycopy(array,0,ea,0,array.length);
			for (int k = array.length; k < row; ++k)
				ea[k] = new String[0];
		}
			
		// A null row, including a freshly grown one, or column -1 turns the row into the
		// single-element array {value}, so the column is not applied there: seta2(empty, 0, 2,
		// "x") gives {{"x"}}.
		if (column!=-1 && ea[row] != null)
			ea[row] = seta1(ea[row], column, value);
		else 
			ea[row] = new String[]{value};
		
		return ea;
	}

	/**
	 * The numeric overloads convert with String.valueOf before delegating.
	 */
	public String[][] seta2(String[][] array, int row, int column, int value)
	{
		return seta2(array, row, column, String.valueOf(value));
	}

	public String[][] seta2(String[][] array, int row, int column, double value)
	{
		return seta2(array, row, column, String.valueOf(value));
	}


//Command
	// COMMAND sendmail --------------------------------------------------
	public void sendMail(String profile,String to) throws ScriptRunException
	{
	     throw new NotImplementedException("sendMail");
	}

	// COMMAND ran ------------------------------------------------------- (String-->Int)
	public int ran(String max)
	{
	     // The bound is parsed with ni, so non-numeric text gives a bound of 0.
	     return ran(ni(max));
	}

	public int ran(int max)
	{
	     return Utils.random(max);
	}
	
	// COMMAND ran ------------------------------------------------------- ([]-->[])
	public String[] ran(String[] array)
	{
		// Builds a shuffled copy by repeatedly removing the element at a position from
		// Utils.random out of a shrinking working list. Each element is moved once, so the result
		// is a reordering of the input, and the input array is untouched.
		ArrayList<String> ret = new ArrayList<String>();
		ArrayList<String> f = new ArrayList<String>(Arrays.asList(array));
		while (f.size() > 0)
		{
			int pos = Utils.random(f.size() - 1);
			ret.add(f.remove(pos));
		}
	     return ret.toArray(new String[ret.size()]);
	}

	// COMMAND ran ------------------------------------------------------- ([][]-->[][])
	public String[][] ran2(String[][] array)
	{
		// Applies the same shuffle to rows, which are moved by reference rather than copied.
		ArrayList<String[]> ret = new ArrayList<String[]>();
		ArrayList<String[]> f = new ArrayList<String[]>(Arrays.asList(array));
		while (f.size() > 0)
		{
			int pos = Utils.random(f.size() - 1);
			ret.add(f.remove(pos));
		}
	     return ret.toArray(new String[ret.size()][]);
	}

	// FUNCTION round ------------------------------------------------------- (double-->int)
	public int round(double val)
	{
	     // Math.round rounds halves toward positive infinity and returns a long, narrowed here to
	     // int: 2.5 gives 3 and -2.5 gives -2.
	     return (int) Math.round(val);
	}

	// FUNCTION round ------------------------------------------------------- (double,int-->double)
	public double round(double val, int prec)
	{
		// Scales by 10^prec, rounds, then scales back. For example, 1.236 with prec 2 becomes
		// 123.6, rounds to 124 and returns 1.24.
		int p = (int) Math.pow(10., prec);
		long ret = Math.round(p*val);
		return (double) ret / p;
	}

//Function
	// FUNCTION quota --------------------------------------------------
	public String[][] quota(String questIds, String filterId) throws ScriptRunException
	{
		// A null questIds means the current question. Every q-number token is mapped to its
		// question id, and the quota for exactly that set of questions is looked up. An
		// IllegalArgumentException from the lookup becomes a ScriptRunException naming the inner
		// ids.
		ArrayList<String> innerIds = questIdsToList(questIds == null ? quest.getQuestion().getInnerId() : questIds);
				ArrayList<String> quests = new ArrayList<String>();
				for (String innerId : innerIds)
					quests.add(getQuestForInnerId(innerId).getQuestId());
				
				MDQuota quota;
				try
				{
					quota = getScreen().getMidlet().getQuota(quests.toArray(new String[] {}));
				}
				catch (IllegalArgumentException e)
				{
					throw new ScriptRunException("Quota not found for questions "+innerIds);
				}

				// The result is [7][cells]: each row holds one statistic for every cell as a
				// string, so ret[completed][2] is the completed count of cell 2.
				String[][] ret = new String[7][quota.getCellsCount()];
				    	
				for (int i = 0; i < quota.getCellsCount(); ++i)
				{
					MDQuotaCell cell = quota.getCell(i);
					ret[target][i] = String.valueOf(cell.getTarget());
					ret[completed][i] = String.valueOf(cell.getCompleted());
					ret[progress][i] = String.valueOf(cell.getProgress());
					ret[interrupted][i] = String.valueOf(cell.getInterrupted());
					ret[appointment][i] = String.valueOf(cell.getAppointment());
					ret[remain][i] = String.valueOf(cell.getRemain());
					ret[filter][i] = String.valueOf(cell.getFilter());
				}

		return ret;
	}

     private ArrayList<String> questIdsToList(String questIds)
     {
     	// Collects every q followed by digits, each search restarting at the end of the previous
     	// match, so "q1,q12" gives [q1, q12]. A null input yields an empty list.
     	RE re = new RE("q\\d+");
    	ArrayList<String> qi = new ArrayList<String>();
    	
    	if (questIds != null)
    	{
     		for (int pos = 0; re.match(questIds,pos); pos = re.getParenEnd(0))
     			qi.add(re.getParen(0));
     	}
     	
    	return qi;
     }

	// COMMAND excl ------------------------------------------------------- (int)
    public void excl(int code, String questId) throws ScriptRunException {
        // Integer codes are passed on as their decimal text.
        excl(String.valueOf(code), questId);
    }
    
	// COMMAND excl -------------------------------------------------------
    public void excl(String what, String questId) throws ScriptRunException {
    }

	// FUNCTION skipped
    public boolean skipped(String[] what, String questId) throws ScriptRunException {
    	// Returns true when the question itself is not asked. If it is asked, a lone Ln argument
    	// tests that label. Otherwise the result is true only if no listed i (answer) or s
    	// (sub-question) code is asked, so {i1,i2} is true only when neither answer 1 nor answer 2
    	// is asked.
    	boolean ret = false;
        DebugMessage.println("("+arrToStr(what)+", "+questId+");",1);
        
        // A null questId means the running question, and an id containing L0 is rewritten for the
        // current loop element before lookup.
        if (questId == null)
        	questId = quest.getQuestion().getInnerId();
        
       	questId = innerIdLoopFix(questId);
       	
       	MDQuestion question = getScreen().getMidlet().getQuestForInnerId(questId);
       	MDItem item = getScreen().getMidlet().getScreenForInnerId(questId);
       	
       	if(what.length == 0)
       	{
       		if(! SkipAskImpl.askQuestion(item, question))
       		{
       			ret = true;
       		}
       	}
       	else if(! SkipAskImpl.askQuestion(item, question))
       	{
       		ret = true;
       	}
       	else
       	{
       		// The label test applies only to a single argument matching Ln, with the letter in
       		// either case.
       		if(what.length == 1 && new RE("^L(\\d+)$",RE.MATCH_CASEINDEPENDENT).match(what[0]))
       		{
       			if(!SkipAskImpl.askLabel(item, what[0]))
               		ret = true;
       		}
       		else
       		{
           		ret = true;
           		for(int i = 0; i < what.length; i++)
           		{
	           		try
					{
						// Each entry is a letter plus a number. Entries whose tail is not a number
						// are logged and skipped, and entries starting with any other letter leave
						// the result unchanged.
						Integer code = Integer.valueOf(what[i].substring(1));
						
						if(what[i].startsWith("i"))
							ret &= ! SkipAskImpl.askAnswer(item, question, code.intValue());
						if(what[i].startsWith("s"))
							ret &= ! SkipAskImpl.askSubQuest(item, question, code.intValue());
					} catch (Exception e) {DebugMessage.println(e);}
           		}
       		}
       	}

        return ret;
    }
	
	// FUNCTION asked
    public boolean asked(String[] what, String questId) throws ScriptRunException {
    	// Mirror of skipped: false when the question is not asked. With arguments, a lone Ln tests
    	// the label; otherwise the result is true if any listed i or s code is asked.
    	boolean ret = false;
        DebugMessage.println("("+arrToStr(what)+", "+questId+");",1);
        
        if (questId == null)
        	questId = quest.getQuestion().getInnerId();
        
       	questId = innerIdLoopFix(questId);
       	
       	MDQuestion question = screen.getMidlet().getQuestForInnerId(questId);
       	MDItem item = screen.getMidlet().getScreenForInnerId(questId);
       	
       	if(what.length == 0)
       	{
       		ret = SkipAskImpl.askQuestion(item, question);
       	}
       	else if(SkipAskImpl.askQuestion(item, question))
      	{
	       	if(what.length == 1 && new RE("^L(\\d+)$",RE.MATCH_CASEINDEPENDENT).match(what[0]))
	       	{
	       		ret = SkipAskImpl.askLabel(item, what[0]);
	       	}
	       	else
	       	{
	       		ret = false;
	       		for(int i = 0; i < what.length; i++)
	       		{
		       		try
					{
						Integer code = Integer.valueOf(what[i].substring(1));
						
						if(what[i].startsWith("i"))
							ret |= SkipAskImpl.askAnswer(item, question, code.intValue());
						if(what[i].startsWith("s"))
							ret |= SkipAskImpl.askSubQuest(item, question, code.intValue());
					} catch (Exception e) {DebugMessage.println(e);}
	       		}
	       	}
      	}
       	
        return ret;
    }
    
	// COMMAND skip -------------------------------------------------------
    public void skip(String[] what, String questId) throws ScriptRunException {
    	// A null questId defaults to the control id here, not the question inner id that skipped
    	// uses. The locals quest and screen shadow the fields of the same names for the rest of
    	// the method.
    	if (questId == null)
    		questId = getQuest().getCtrlId();

       	questId = innerIdLoopFix(questId);
       	
       	MDQuestion quest = getQuestForInnerId(questId);
        MDItem screen = getScreen().getProjectActivity().getScreenForQuestId(quest.getQuestId());
        
        // Records negated ask entries on the question's screen. A lone Ln becomes "!" plus the
        // lowercased label, and no arguments give "!" plus the question id. Every other entry
        // becomes "!" plus question id plus entry, so question id Q with i2 gives "!Qi2".
        if(what.length == 1 && new RE("^L(\\d+)$",RE.MATCH_CASEINDEPENDENT).match(what[0]))
        {
        	SkipAskImpl.setAsk(screen, "ask", "!" + what[0].toLowerCase());
        }
        else if(what.length == 0)
        {
        	SkipAskImpl.setAsk(screen, "ask", "!" + quest.getQuestId());
        }
        else
        {
            for(int i = 0; i < what.length; i++)
            {
            	SkipAskImpl.setAsk(screen, "ask", "!" + quest.getQuestId() + what[i]);
            }
        }
    }    
	
	// COMMAND ask -------------------------------------------------------
    public void ask(String[] what, String questId) throws ScriptRunException {
    	if (questId == null)
    		questId = getQuest().getCtrlId();

       	questId = innerIdLoopFix(questId);
       	
       	MDQuestion quest = getQuestForInnerId(questId);
        MDItem screen = getScreen().getProjectActivity().getScreenForQuestId(quest.getQuestId());
        
        // Writes the same entry forms as skip but without the leading "!". The locals quest and
        // screen again shadow the fields.
        if(what.length == 1 && new RE("^L(\\d+)$",RE.MATCH_CASEINDEPENDENT).match(what[0]))
        {
        	SkipAskImpl.setAsk(screen, "ask", what[0].toLowerCase());
        }
        else if(what.length == 0)
        {
        	SkipAskImpl.setAsk(screen, "ask", quest.getQuestId());
        }
        else
        {
            for(int i = 0; i < what.length; i++)
            {
            	SkipAskImpl.setAsk(screen, "ask", quest.getQuestId() + what[i]);
            }
        }
    }    
    
	// COMMAND goto ------------------------------------------------------- (there is no function goto)
    public void goToTest(String questId) throws ScriptRunException, ScriptGoException {
    	// Never returns normally: the jump is signalled by ScriptGoException carrying the resolved
    	// screen's inner id and the requested id. A folder target becomes the folder's next screen
    	// from its start under the current order, or the screen after the folder when that yields
    	// nothing. An unresolvable target raises ScriptRunException.
    	DebugMessage.println("("+questId+");",1);
       	String s = innerIdLoopFix(questId);
       	
       	MDItem item = getScreen().getMidlet().getScreenForInnerId(s);
       	
       	if (item == null)
       		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.notfound",s));
       	
       	if (item instanceof MDFolder)
       	{
       		MDFolder folder = (MDFolder)item;
       		Hashtable<String,String> order = getScreen().getMidlet().getOrder();
       		item = folder.getNextPrevScreen(null,true,order);
       		if (item == null)
       			item = getScreen().getMidlet().getNextPrevScreen(folder, true);
       	}

       	if (item == null)
       		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.notfound",s));
       	
       	throw new ScriptGoException(item.getInnerId(),s);
    }    
	
	// COMMAND goToApp -------------------------------------------------------
    public void goToApp() throws ScriptBreakException, NotImplementedException {
    	goToApp(null);
    }    
	
	// COMMAND goToApp (String) -------------------------------------------------------
    public void goToApp(String start) throws ScriptBreakException, NotImplementedException {
        throw new NotImplementedException("goToApp");
    }    
	
    // COMMAND goToNSW --------------------------------------------------
	public void goToNSW() throws ScriptBreakException, NotImplementedException
	{
	     throw new NotImplementedException("goToNSW");
	}
	
	// COMMAND goBreak ----------------------------------------------------
	public void goBreak() throws ScriptBreakException, NotImplementedException
	{
	     // Break exceptions carry a status character, here 'M', with a localized message; goQuota,
	     // goRefuse and goToEnd differ only in character and text.
	     throw new ScriptBreakException(getString(R.string.int_break), 'M');
	}

	// COMMAND goStop
	public void goStop() throws ScriptBreakException
	{
	     goStop(null);
	}

	// COMMAND goStop (String)
	public void goStop(String intCode) throws ScriptBreakException
	{
	     // Defaults to 'I' with the ineffective text. A non-empty intCode contributes only its
	     // first character, so "Xyz" gives 'X'. The message comes from the matching defined status
	     // when one exists; otherwise the default text remains.
	     String msg = getString(R.string.int_ineffective);
	     char intChar = 'I';
	     if (intCode != null && intCode.length() > 0)
	     {
	          intChar = intCode.charAt(0);
	          final IMSIntStatus[] iss = IMSXmlStatusDef.getStatuses(getScreen().getProjectActivity());
	          IMSIntStatus status = IMSIntStatus.findStatus(iss, intChar);
	          if (status != null)
	               msg = status.getDesc(getScreen().getProjectActivity());
	     }
	     throw new ScriptBreakException(msg, intChar);
	}
	
	// COMMAND goQuota ----------------------------------------------------
	public void goQuota() throws ScriptBreakException
	{
	     throw new ScriptBreakException(getString(R.string.int_quota), 'Q');
	}

	
	// COMMAND goRefuse ----------------------------------------------------
	public void goRefuse() throws ScriptBreakException
	{
	     throw new ScriptBreakException(getString(R.string.int_refuse), 'R');
	}
	
	// COMMAND goToEnd ----------------------------------------------------
	public void goToEnd() throws ScriptBreakException
	{
	     throw new ScriptBreakException(getString(R.string.int_effective), 'E');
	}
	
	// COMMAND goBusy ----------------------------------------------------
	public void goBusy() throws ScriptBreakException, NotImplementedException
	{
	     throw new NotImplementedException("goBusy");
	}
	
	// COMMAND goNoAns ----------------------------------------------------
	public void goNoAns() throws ScriptBreakException, NotImplementedException
	{
	     throw new NotImplementedException("goNoAns");
	}

	// FUNCTION ISANS --------------------------------------------------- (String--->Boolean)
	public boolean isAns(String cond, String questIds) throws ScriptRunException
	{
		// The two-argument form compares with the "=" operator.
		return isAns(cond, questIds, "=");
	}

	// FUNCTION ISANS --------------------------------------------------- (String--->Boolean)
	public boolean isAns(String cond, String questIds, String op) throws ScriptRunException
	{
		DebugMessage.println("("+cond+", "+questIds+");",1);
		// Ids containing L0 in questIds are rewritten for the current loop before IsAnswerImpl
		// evaluates cond against them.
		String s = innerIdLoopFix(questIds);
		return isAnswerImpl.f_isAnsForQuestions(cond, s, op);
	}

	// FUNCTION ISANS --------------------------------------------------- (int--->Boolean)
	public boolean isAns(int code, String questIds, String op) throws ScriptRunException
	{
		return isAns(String.valueOf(code), questIds, op);
	}
	
	// COMMAND SET -------------------------------------------------------
	
	public void set(String[] s, String questId) throws ScriptRunException
	{
		DebugMessage.println("("+arrToStr(s)+", "+quest+");",1);
		
		if (questId == null)
			questId = quest.getCtrlId();
		
		questId = innerIdLoopFix(questId);
		// Accepts optional Ln prefixes, a q-number and an optional sN suffix: "L1q5s2" splits into
		// question "L1q5" and sub id "2", and without a suffix subId is null.
		RE re = new RE("^((L\\d+)*q\\d+)(s(\\d+))?",RE.MATCH_CASEINDEPENDENT);
		if (!re.match(questId))
			throw new ScriptRunException("Invalid question '"+questId+"' !");
			
		questId = re.getParen(1);
		String subId = re.getParen(4);
		
		// The values go to every AbstractQuest on this screen whose inner id matches, ignoring
		// case. A question that is not on the screen is silently left alone.
		for (int i = 0; i<screen.getItems().length; i++)
		{
			AbstractItem item = screen.getItems()[i];
			if (item instanceof AbstractQuest)
			{
				AbstractQuest qc = (AbstractQuest)item;
				if (qc.getQuestion().getInnerId().equalsIgnoreCase(questId))
					qc.set(subId, s);
			}
		}
    }

	// FUNCTION question size ----------------------------------------------------
	public int getQuestSize(String param) throws ScriptRunException
	{
		// Counts the answers defined for the question, not those given; a null question gives 0.
		DebugMessage.println("("+param+");",1);
		MDQuestion mq = getQuestForInnerId(innerIdLoopFix(param));
		return (mq != null)? mq.getAnswersCount() : 0;
	}
	
	// FUNCTION number of answers ----------------------------------------------------
	public int getQuestLen(String param) throws ScriptRunException
	{
		// Counts the answers currently given, as returned by IsAnswerImpl.
		DebugMessage.println("("+param+");",1);
		String s = innerIdLoopFix(param);
		return isAnswerImpl.f_getAns(s).length;
	}

	// FUNCTION .AW ----------------------------------------------------
	public boolean getAW(String param) throws ScriptRunException
	{
		DebugMessage.println("("+param+");",1);
		// The argument must be exactly name.aw, where name starts with a letter or underscore;
		// only name is passed on, after the L0 rewrite.
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.aw$",RE.MATCH_CASEINDEPENDENT);
		if (!re.match(param))
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam",param));

		String s = innerIdLoopFix(re.getParen(1));
		return isAnswerImpl.f_getAW(s);
	}
	
	// FUNCTION .NW ----------------------------------------------------
	public boolean getNW(String param) throws ScriptRunException
	{
		DebugMessage.println("("+param+");",1);
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.nw$",RE.MATCH_CASEINDEPENDENT);
		if (!re.match(param))
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam",param));

		String s = innerIdLoopFix(re.getParen(1));
		return isAnswerImpl.f_getNW(s);
	}
	
	// FUNCTION .NK ----------------------------------------------------
	public boolean getNK(String param) throws ScriptRunException
	{
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.nk$",RE.MATCH_CASEINDEPENDENT);
		if (!re.match(param))
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam",param));

		innerIdLoopFix(re.getParen(1));
		throw new NotImplementedException("getNK");
	}

	// FUNCTION .VAL ----------------------------------------------------
	public double getQuestVal(String param) throws ScriptRunException
	{
		DebugMessage.println("("+param+");",1);
		// Uses only the first given answer, parsed with nd, so "2,5" yields 2.5; no answer yields
		// 0.
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.val$",RE.MATCH_CASEINDEPENDENT);
		if (!re.match(param))
				throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam",param));

		String s = innerIdLoopFix(re.getParen(1));
		String[] ret = isAnswerImpl.f_getAns(s);
		return ret.length>0 ? nd(ret[0]) : 0.;
	}
	
	// FUNCTION .ANS ----------------------------------------------------
	public String[] getQuestAns(String param,boolean sort) throws ScriptRunException
	{
		DebugMessage.println("("+param+");",1);
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.ans$",RE.MATCH_CASEINDEPENDENT);
		if (!re.match(param))
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam",param));

		String s = innerIdLoopFix(re.getParen(1));
		return isAnswerImpl.f_getAns(s);
	}
	
	// FUNCTION .TXT ----------------------------------------------------
	public String[] getQuestTxt(String param,boolean sort) throws ScriptRunException
	{
		DebugMessage.println("("+param+");",1);
		// Same parsing as .ans, but returns the answer texts instead of the codes.
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.txt$",RE.MATCH_CASEINDEPENDENT);
		if (!re.match(param))
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam",param));

		String s = innerIdLoopFix(re.getParen(1));
		return isAnswerImpl.f_getTxt(s);
	}

	// FUNCTION .TYPE ----------------------------------------------------
	public String getQuestType(String param) throws ScriptRunException
	{
		DebugMessage.println("("+param+");",1);
		RE re = new RE("^([a-z_][a-z0-9_]*)\\.type$",RE.MATCH_CASEINDEPENDENT);
		if (!re.match(param))
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam",param));
		
		// Returns the question's type character as a one-character string, or an empty string when
		// the lookup returns null.
		MDQuestion mq = getQuestForInnerId(innerIdLoopFix(re.getParen(1)));
		return (mq != null)? String.valueOf(mq.getQuestType()) : "";
	}

	// FUNCTION .TITLE ----------------------------------------------------
	public String getQuestTitle(String param) throws ScriptRunException
	{
		throw new NotImplementedException("getQuestTitle");
	}

	// FUNCTION text for answer code --------------------------------------------------
    public String getTextForCode(String param) throws ScriptRunException
    {
        // Parses the question, an optional sub id and an answer code: "L1q4s2.3" gives "L1q4",
        // "s2" and "3". The sub id is null when absent, goes through Utils.killNull and is
        // appended to the rewritten question id for the text lookup.
        RE re = new RE("^((L\\d+)?q\\d+)(s\\d+)?\\.(\\d+)",RE.MATCH_CASEINDEPENDENT);
        
        if (!re.match(param))
                throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam",param));

        String questId = re.getParen(1);
        String subId = re.getParen(3);
        String codeId = re.getParen(4);
        
        questId = innerIdLoopFix(questId);
        return isAnswerImpl.getTxtForAns(questId+Utils.killNull(subId), codeId);
    }

	// COMMAND GLOBAL -----------------------------------------------------
	public void global(String name, double val) throws ScriptRunException {global(name, Double.valueOf(val));}
	public void global(String name, boolean val) throws ScriptRunException {global(name, Boolean.valueOf(val));}
	public void global(String name, int val) throws ScriptRunException {global(name, Integer.valueOf(val));}
	
	/**
	 * Only interview_progress is matched case-insensitively. It goes into the screen variables
	 * and, for Integer values, also into the initial globals. Any other name updates the initial
	 * globals only if already present there, and is always stored under the current question's id.
	 * A null name or value, or an IllegalStateException from storage, becomes ScriptRunException.
	 */
	public void global(String name, Object val) throws ScriptRunException
	{
		if (name==null || val==null)
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.global"));
		
		DebugMessage.println("("+name+", "+val+");", 1);
		try {
			if (name.equalsIgnoreCase("interview_progress"))
			{
				GlobalsImpl.putVar(getScreen(), "interview_progress", val);
				if (val instanceof Integer)
					GlobalsImpl.getInitGlobals().put("interview_progress", val);
			}
			else
			{
				if (GlobalsImpl.getInitGlobals().containsKey(name))
					GlobalsImpl.getInitGlobals().put(name,val);
				GlobalsImpl.putGlobal(getScreen(), quest.getQuestion().getQuestId(), name, val);
			}
		} catch (IllegalStateException e) {throw new ScriptRunException(e.getMessage());};
	}
	
	/**
	 * Percentage of screens reached: the current position over maxSequence times 100, so 15 of 60
	 * gives 25.0. The position comes from the current order and falls back to the screen's own
	 * sequence if that lookup fails. Any other failure yields 0.
	 */
	private double calcIntProgress()
	{
		double d = 0;
		try
		{
			int max_screens = getScreen().getProjectActivity().maxSequence;
			int current = getScreen().getScreen().sequence;
			try
			{
				Hashtable<String,String> order = getScreen().getProjectActivity().getOrder();
				current = getScreen().getProjectActivity().getSequence(getScreen().getScreen(), order);
			}
			catch(Exception e) {DebugMessage.println(e);}
			
			d = 100.* (double)current / (double)max_screens;
		}
		catch (Exception e) {DebugMessage.println(e);}
		return d;
	}

	// FUNCTION PRIV BOOLEAN ----------------------------------------------------
    public boolean privBoolean(String name) throws ScriptRunException
    {
        // Reads a variable scoped to the current screen id. The stored object must already be a
        // Boolean, with no conversion, or ScriptRunException is thrown. The other typed priv
        // functions follow this pattern, so an Integer 1 is rejected by privDouble.
        Object ret = GlobalsImpl.getVar(getScreen().getScreenId(),name);
        if (!(ret instanceof Boolean))
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Boolean", name));
        return ((Boolean) ret).booleanValue();
    }
	
	// FUNCTION PRIV INT ----------------------------------------------------
    public int privInt(String name) throws ScriptRunException
    {
        Object ret = GlobalsImpl.getVar(getScreen().getScreenId(),name);
        if (!(ret instanceof Integer))
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Integer", name));
        return ((Integer) ret).intValue();
    }
	
	// FUNCTION PRIV DOUBLE ----------------------------------------------------
    public double privDouble(String name) throws ScriptRunException
    {
        Object ret = GlobalsImpl.getVar(getScreen().getScreenId(),name);
        if (!(ret instanceof Double))
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Double", name));
        return ((Double) ret).doubleValue();
    }
	
	// FUNCTION PRIV DATE ----------------------------------------------------
    public Date privDate(String name) throws ScriptRunException
    {
        Object ret = GlobalsImpl.getVar(getScreen().getScreenId(),name);
        if (!(ret instanceof Date))
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Date", name));
        return (Date) ret;
    }
	
	// FUNCTION PRIV TIME ----------------------------------------------------
    public Time privTime(String name) throws ScriptRunException
    {
        Object ret = GlobalsImpl.getVar(getScreen().getScreenId(),name);
        if (!(ret instanceof Time))
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Time", name));
        return (Time) ret;
    }
	
	// FUNCTION PRIV TIMESTAMP ----------------------------------------------------
    public Timestamp privTimestamp(String name) throws ScriptRunException
    {
        Object ret = GlobalsImpl.getVar(getScreen().getScreenId(),name);
        if (!(ret instanceof Timestamp))
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Timestamp", name));
        return (Timestamp) ret;
    }
	
	// FUNCTION PRIV INTERVAL ----------------------------------------------------
    public Interval privInterval(String name) throws ScriptRunException
    {
        Object ret = GlobalsImpl.getVar(getScreen().getScreenId(),name);
        if (!(ret instanceof Interval))
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "Interval", name));
        return (Interval) ret;
    }

	// COMMAND priv (String)----------------------------------------------------
    public Object priv(String name) throws ScriptRunException
    {
        // Accepts a value of any type; only a missing one is an error.
        Object ret = GlobalsImpl.getVar(getScreen().getScreenId(),name);
        if (ret == null)
    			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.priv", "String", name));
        return ret;
    }

	// COMMAND pub ----------------------------------------------------
    private Object getPub(String name) throws NotImplementedException
	{
    	// Two names are computed on each call instead of being read. interview_progress is the
    	// rounded calcIntProgress percentage, so 24.6 gives 25. contact_length is an Interval from
    	// the interview view, or an empty Interval if that fails. Other names come from
    	// GlobalsImpl as stored, possibly null.
    	Object pub = GlobalsImpl.getPub(name);
        if (name.equalsIgnoreCase("interview_progress"))
           	pub = Integer.valueOf((int) Math.round(calcIntProgress()));
        else if (name.equalsIgnoreCase("contact_length"))
        	try
        	{
        		pub = new Interval(getScreen().getMidlet().getInterviewView().getContactLength());
        	} catch (Exception e) {DebugMessage.println(e);pub = new Interval();}
        return pub;
	}
	
	// COMMAND pub (String)BOOLEAN----------------------------------------------------
    public boolean pubBoolean(String name) throws ScriptRunException
	{
    	// The Boolean, Integer and Double reads reject a missing value, while the date and time
    	// kinds below substitute a new default object.
    	Object ret = getPub(name);
        if (!(ret instanceof Boolean))
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Boolean", name));
        return ((Boolean) ret).booleanValue();
	}
	
	// COMMAND pub (String) INT----------------------------------------------------
    public int pubInt(String name) throws ScriptRunException
	{
    	Object ret = getPub(name);
        if (!(ret instanceof Integer))
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Integer", name));
        return ((Integer) ret).intValue();
	}
	
	// COMMAND pub (String) DOUBLE----------------------------------------------------
    public double pubDouble(String name) throws ScriptRunException
	{
    	Object ret = getPub(name);
        if (!(ret instanceof Double))
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Double", name));
        return ((Double) ret).doubleValue();
	}
	
	// COMMAND pub (String) DATE----------------------------------------------------
    public Date pubDate(String name) throws ScriptRunException
	{
    	// A missing public value yields a fresh Date rather than an error; any other non-Date type
    	// is rejected. Time, Timestamp and Interval follow the same rule.
    	Object ret = getPub(name);
        if (ret instanceof Date)
        	ret = (Date) ret;
        else if (ret == null)
        	ret = new Date();
        else
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Date", name));
        return (Date) ret;
	}
	
	// COMMAND pub (String) TIME----------------------------------------------------
    public Time pubTime(String name) throws ScriptRunException
	{
    	Object ret = getPub(name);
        if (ret instanceof Time)
        	ret = (Time) ret;
        else if (ret == null)
        	ret = new Time();
        else
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Time", name));
        return (Time) ret;
	}
	
	// COMMAND pub (String) TIMESTAMP----------------------------------------------------
    public Timestamp pubTimestamp(String name) throws ScriptRunException
	{
    	Object ret = getPub(name);
        if (ret instanceof Timestamp)
        	ret = (Timestamp) ret;
        else if (ret == null)
        	ret = new Timestamp();
        else
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Timestamp", name));
        return (Timestamp) ret;
	}
	
	// COMMAND pub (String) INTERVAL----------------------------------------------------
    public Interval pubInterval(String name) throws ScriptRunException
	{
    	Object ret = getPub(name);
        if (ret instanceof Interval)
        	ret = (Interval) ret;
        else if (ret == null)
        	ret = new Interval();
        else
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Interval", name));
        return (Interval) ret;
	}

	// COMMAND pubArr (String) Array----------------------------------------------------
    public Object pubArr(String name) throws ScriptRunException
	{
    	// Requires a non-null array of any element type.
    	Object ret = getPub(name);
    	if (ret == null || !ret.getClass().isArray())
    		throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.pub", "Array", name));
        return ret;
	}
	
	// COMMAND pub (String)
    public String pub(String name) throws ScriptRunException
	{
        // Returns the value's toString form; a missing value becomes the empty string rather than
        // an error.
        DebugMessage.println("("+name+");",1);

    	Object pub = getPub(name);
        
        return (pub==null)? "" : pub.toString();
	}

	// COMMAND EXPVAR ----------------------------------------------------
	public void expvar(String name, double val) throws ScriptRunException {expvar(name, Double.valueOf(val));}
	public void expvar(String name, boolean val) throws ScriptRunException {expvar(name, Boolean.valueOf(val));}
	public void expvar(String name, int val) throws ScriptRunException {expvar(name, Integer.valueOf(val));}
	
	public void expvar(String name, Object val) throws ScriptRunException
	{
		// Stores into the current screen's variables without the null checks or the initial-global
		// updates that global performs.
		GlobalsImpl.putVar(getScreen(), name, val);
	}

	// COMMAND ORDER ----------------------------------------------------
	public void order(String[] what, String type) throws ScriptRunException
	{
		// Order requests are bound to the running control and only take effect when
		// executeScriptBefore finalizes them.
		orderImpl.setOrder(what, type, this.quest);
	}
	
	// COMMAND RAND ----------------------------------------------------
	public void rand(String[] what, String questId) throws ScriptRunException
	{
		// Applies each entry separately, in array order.
		for(int i = 0; i < what.length; i++)
			rand(what[i], questId);
	}

	// COMMAND RAND ----------------------------------------------------
	public void rand(String what, String questId) throws ScriptRunException
	{
		DebugMessage.println("("+what+", "+questId+");",1);

		// Only the running question may be randomized: after defaulting and the L0 rewrite, any
		// other id raises ScriptRunException. A new RandomImpl then applies what to the quest
		// field.
		if (questId == null)
			questId = quest.getQuestion().getInnerId();
		questId = innerIdLoopFix(questId);

		if (!questId.equalsIgnoreCase(quest.getQuestion().getInnerId()))
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.rand", quest.getQuestion().getInnerId()));
				
		RandomImpl r = new RandomImpl(this);
		
		r.setRand(what, quest);
	}
		
	// COMMAND ROTATE ----------------------------------------------------
	public void rotate(String[] what, String questId) throws ScriptRunException
	{
		for(int i = 0; i < what.length; i++)
			rotate(what[i], questId);
	}
	
	// COMMAND ROTATE ----------------------------------------------------
	public void rotate(String what, String questId) throws ScriptRunException
	{
	     throw new NotImplementedException("rotate");
	}
	
	// COMMAND SORT ----------------------------------------------------
	public void sort(String[] what, String questId) throws ScriptRunException
	{
		for(int i = 0; i < what.length; i++)
			sort(what[i], questId);
	}
	
	// COMMAND SORT ----------------------------------------------------
	public void sort(String what, String questId) throws ScriptRunException
	{
		DebugMessage.println("("+what+", "+questId+");",1);
		
		if (questId == null)
			questId = quest.getQuestion().getInnerId();
		questId = innerIdLoopFix(questId);

		// Same restriction as rand, reported with the same message key.
		if (!questId.equalsIgnoreCase(quest.getQuestion().getInnerId()))
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.rand", quest.getQuestion().getInnerId()));
		
		SortImpl r = new SortImpl(this);
		
		r.setSort(what, quest);
	}
	
	// COMMAND ALERT ----------------------------------------------------
	public void alert(boolean value) { alert(String.valueOf(value)); }
	public void alert(double value) { alert(String.valueOf(value)); }
	public void alert(int value) { alert(String.valueOf(value)); }
	public void alert(Object message)
	{
		// Shows arrays as comma-separated text with nested arrays in braces, and other values
		// through String.valueOf.
		if (message.getClass().isArray())
			screen.getMidlet().alert(arrToStr(message));
		else 
			screen.getMidlet().alert(String.valueOf(message));
	}
	
	public boolean confirm(String str)
	{
		return screen.getMidlet().confirm(str);
	}
	
	public String prompt(String text, String value)
	{
		return screen.getMidlet().prompt(text, value);
	}
	
	private String arrToStr(Object arr)
	{
		String str = "";
		
		Object[] a = (Object[])arr;
		for (int i = 0; i<a.length; i++)
		{
			Object obj = a[i];
			if (obj.getClass().isArray())
				str += "{"+arrToStr(obj)+"}";
			else 
				str += obj.toString();
			if (i<a.length-1)
				str += ", ";
		}

		return str;
	}

	// COMMAND LOADANS ----------------------------------------------------
	public void loadAns(String db, String query, String questId) throws ScriptRunException
	{
		// The target must be a question control on this screen with type s, S, m or M. Loading
		// into the running question is synchronous, and its ScriptRunException propagates. Any
		// other question is marked as loading and then filled on a background thread named
		// loadAns.
		DebugMessage.println("("+db+", "+query+", "+questId+");",1);

		if (questId == null)
			questId = quest.getQuestion().getInnerId();
		questId = innerIdLoopFix(questId);
		
		AbstractItem item = getScreen().getItemForInnerId(questId);
		
		if (item == null || !(item instanceof AbstractQuest))
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.loadans1", questId));
		
		final AbstractQuest aq = (AbstractQuest)item;
		
		if ("sSmM".indexOf(aq.getQuestion().getQuestType()) == -1)
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.loadans2", aq.getQuestion().getInnerId()));
		
		if (questId.equalsIgnoreCase(quest.getQuestion().getInnerId()))
			new CSVDbImpl(db).loadans(query, this, aq.getQuestId());
		else
		{
			// Background errors cannot reach the script, so they are logged and shown as an alert
			// posted to the UI thread. The finally block always posts reloadAnswers, so the
			// control refreshes whether or not loading failed.
			aq.loading(R.string.quest_loadingAns);
			
			// answers of another question are loaded in the background
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					try {
						new CSVDbImpl(db).loadans(query, ScriptJavaCall.this, aq.getQuestId());
					} catch (final ScriptRunException sre) {
						DebugMessage.println(sre.getMessage(), 2);
						getScreen().getProjectActivity().post(new Runnable() {
							@Override
							public void run()
							{
								getScreen().getProjectActivity().alert(sre.getMessage());								
							}
						});
					} finally {
						getScreen().getProjectActivity().post(new Runnable() {
							@Override
							public void run()
							{
								aq.reloadAnswers();
							}
						});
					}
				}
			},"loadAns").start();
		}
	}

	// COMMAND LOADDB ----------------------------------------------------
	public String[][] loadDb(String db, String query) throws ScriptRunException
	{
		DebugMessage.println("("+db+", "+query+");",1);
		// Returns the query result from CSVDbImpl as a two-dimensional string array.
		return new CSVDbImpl(db).loaddb(query, this);
	}
		
	// COMMAND PLAY ----------------------------------------------------
	public void play(String fileName) throws ScriptRunException
	{
		throw new NotImplementedException("play");
	}
	
	// COMMAND REC ----------------------------------------------------
	public void rec(String questionInnerId) throws ScriptBreakException
	{
		try
		{
			// Any failure to start recording ends the script with a break exception, status 'M',
			// carrying the failure message.
			getScreen().getProjectActivity().startRec(questionInnerId, quest.getQuestId());
		} catch(Exception e) { throw new ScriptBreakException(e.getMessage(),'M');}
	}	
	
	// COMMAND STOP ----------------------------------------------------
	public void stop(String questionInnerId) throws ScriptRunException
	{
		try {
			// Failures to stop recording become ScriptRunException instead.
			getScreen().getProjectActivity().stopRec(questionInnerId, false);
		} catch (Exception e) {throw new ScriptRunException(e.getMessage());}
	}
	
	/**
	 * Only ids containing L0, in either case, are rewritten, relative to the running control's id,
	 * by the IsAnswerImpl loop helper; "q5" stays "q5". Any failure is logged and the input
	 * returned, so a null id comes back as null.
	 */
	private String innerIdLoopFix(String questInnerId)
	{
		try
		{
			if (questInnerId.toUpperCase().indexOf("L0") != -1)
				questInnerId = IsAnswerImpl.currentLoopFix(quest.getCtrlId(), questInnerId);
	  	}  catch (Exception e) {DebugMessage.println(e);}
		
	  	return questInnerId;
	}

	// COMMAND BREAK ------------------------------------------------------
	public void breakTo(String folderId) throws ScriptRunException, ScriptGoException, ScriptBreakException
	{
		// Leaves a folder or loop by throwing ScriptGoException to the next screen, or ends the
		// interview through goToEnd when no screen follows. With folderId, the named ancestor is
		// left. Without it, the immediate parent is used, and for a loop only the rest of the
		// current iteration is skipped.
		DebugMessage.println("("+folderId+");", 1); 
		
		if (folderId!=null)
				folderId = innerIdLoopFix(folderId);
		// Go and break exceptions are rethrown as they are. Every other exception, including a
		// ScriptRunException thrown inside this try, is logged and rewrapped with the
		// notfoundreason message naming folderId.
		try
		{
			if (folderId!=null)
			{
				// Searches the current screen's ancestors for an exact, case-sensitive inner id
				// match, so a folder that does not enclose the current screen is an error.
				MDItem fi = null;
				MDItem check = getScreen().getScreen();
				while (check.getParentId() != null)
				{
					check = getScreen().getMidlet().getScreen(check.getParentId());
					if (check.getInnerId().equals(folderId))
					{
						fi = check;
						break;
					}
				}
				if (fi == null)
					throw new ScriptRunException(RES.get("ims.script.FunCallSyntaxChecker.WTF1", folderId, "break"));
				if (fi instanceof MDLoop)
				{
					// Leaving a whole loop steps forward screen by screen. The jump goes to the
					// first screen outside the loop, or to the first non-virtual screen reached.
					// The go target's question is its first question, or null when it has none.
					MDLoop xl = (MDLoop)fi;
					DebugMessage.println("break for loop "+xl.getInnerId(), 1);
					// The cast requires the current screen to be a virtual loop screen; otherwise
					// the ClassCastException ends in the generic catch below.
					MDVirtItem vi = (MDVirtItem)getScreen().getScreen();
					int level = vi.getLoopLevel();
					MDLoopElem le = vi.getLastLoop();
					DebugMessage.println("break for loop elem "+le.getId()+" "+le.sequence+" "+level+" "+vi.getLoopElem(level), 1);
					while (vi != null)
					{
						MDItem next = getScreen().getMidlet().getNextPrevScreen(vi, true);
						if (!xl.isChildOf(next))
							throw new ScriptGoException(next.getInnerId(), next.getQuestions().length==0? null : next.getQuestion(0).getInnerId());
						if (next instanceof MDVirtItem)
							vi = (MDVirtItem)next;
       					else
       					{
       						DebugMessage.println("This is the last loop elem in "+xl.getInnerId(), 1);
							throw new ScriptGoException(next.getInnerId(), next.getQuestions().length==0? null : next.getQuestion(0).getInnerId());
       					}
					}
					goToEnd();
				}
				else
				{
					MDFolder xf = (MDFolder)fi;
					DebugMessage.println("break for folder "+xf.getInnerId(), 1);
					// For a folder, the target is the screen after the whole folder.
					MDItem next = getScreen().getMidlet().getNextPrevScreen(fi, true);
					DebugMessage.println("next after "+xf.getInnerId()+" "+(next==null? "null" : next.getInnerId()), 1);
					if (next != null)
						throw new ScriptGoException(next.getInnerId(), null);
					else
    					goToEnd();
				}
			}
			else
			{
				// Without an id the immediate parent is the scope; a top-level screen has no
				// parent and is an error.
				MDItem xi = getScreen().getScreen();
				if (xi.getParentId()==null)
					throw new ScriptRunException(RES.get("ims.script.FunCallSyntaxChecker.WTF1", folderId, "break"));
				MDItem fi = getScreen().getMidlet().getItem(xi.getParentId());
				DebugMessage.println("fi:"+fi.getClass().getCanonicalName()+" parent:"+xi.getParentId());
				if (fi instanceof MDLoop)
				{
					MDLoop xl = (MDLoop)fi;
					DebugMessage.println("break for loop "+xl.getId()+" "+xl.getInnerId(), 1);
					MDVirtItem vi = (MDVirtItem)getScreen().getScreen();
					String baseId = vi.getBase().getId();
					String parentId = vi.getParentBaseId();
					int level = vi.getLoopLevel();
					MDLoopElem le = vi.getLastLoop();
					DebugMessage.println("break for loop elem "+le.getId()+" "+le.sequence+" "+level+" "+vi.getLoopElem(level), 1);
					// Advances while the element at the starting level is absent or is still the
					// same iteration, compared by sequence, so the jump lands on the first screen
					// of the next iteration. It stops early when the loop level drops below the
					// start, and jumps straight to a non-virtual screen.
					while (vi.getLoopElem(level) == null || (vi.getLoopElem(level) != null && vi.getLoopElem(level).sequence == le.sequence))
					{
						MDItem next = getScreen().getMidlet().getNextPrevScreen(vi, true);
						if (next instanceof MDVirtItem)
						{
							vi = (MDVirtItem)next;
							DebugMessage.println("baseId "+baseId+"<>"+vi.getBase().getId()+", level "+level+"<>"+vi.getLoopLevel()+", parent "+parentId+"<>"+vi.getParentBaseId());
       						if (vi.getLoopLevel()<level) break;
       					}
       					else
       					{
       						DebugMessage.println("This is the last loop elem in "+xl.getInnerId(), 1);
							throw new ScriptGoException(next.getInnerId(), next.getQuestions().length==0? null : next.getQuestion(0).getInnerId());
       					}
					}
					DebugMessage.println("next loop screen "+vi.getInnerId(), 1);
					throw new ScriptGoException(vi.getInnerId(), (vi.getQuestions().length==0? null : vi.getQuestion(0).getInnerId()));
				}
				else
				{
					MDFolder xf = (MDFolder)fi;
					DebugMessage.println("break for folder "+xf.getInnerId(), 1);
					MDItem next = getScreen().getMidlet().getNextPrevScreen(fi, true);
					DebugMessage.println("next after "+xf.getInnerId()+" "+(next==null? "null" : next.getInnerId()), 1);
					if (next != null)
						throw new ScriptGoException(next.getInnerId(), null);
					else
    					goToEnd();
				}
			}
		} catch (ScriptGoException | ScriptBreakException e) {throw e;}
		  catch (Exception e) {DebugMessage.println(e);throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.notfoundreason", folderId, e.getMessage()));}
	}
     
	// ;-)     variable.METADATA.i = VALUE
	public int variableMetadataI(Object value, String prop) throws ScriptRunException
	{     
		// Only the size property of an array is supported. It is the outer length, so a table of 3
		// rows with 5 cells each reports 3.
		if (!prop.equals("size") || !value.getClass().isArray())
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.mdi", prop));
		return vmdSizeDelegate(value);
	}
     
	// ]-:-)     variable.METADATA.d = VALUE
	public double variableMetadataD(Object value, String prop) throws ScriptRunException
	{     
		// Only the min and max properties of an array are supported.
		if (!(prop.equals("min") || prop.equals("max")) || !value.getClass().isArray())
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.mdi", prop));
		return vmdBoundsDelegate(value, prop);
	}
     
	private double vmdBoundsDelegate(Object value, String prop)
	{     
		// Scans one level of nested rows and skips entries that do not parse as numbers, so
		// {"3","x","7"} gives max 7 and min 3. With no numeric entry, max stays -Double.MAX_VALUE
		// and min stays Double.MAX_VALUE.
		Object[] a = (Object[])value;
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		for (int i = 0; i<a.length; i++)
			if (a[i].getClass().isArray())
			{
				String[] s = (String[])a[i];
				for (int j = 0; j<s.length; j++)
					try {
						double d = Double.parseDouble(s[j]);
						max = Math.max(d, max);
						min = Math.min(d, min);
					} catch (NumberFormatException e){}
			}
			else
				try {
					double d = Double.parseDouble((String)a[i]);
					max = Math.max(d, max);
					min = Math.min(d, min);
				} catch (NumberFormatException e){}
		
		return prop.equals("max")? max : min;
	}
     
	private int vmdSizeDelegate(Object value)
	{     
		// Returns the outer length only; elements of nested rows are not counted.
		return ((Object[])value).length;
	}

	// COMMAND include -------------------------------------------------------
    public void _addInclude(String file)
    {
		DebugMessage.println("Include not implemented file="+file,1);
    	if (!file.toLowerCase().endsWith(".js") && !file.toLowerCase().endsWith(".css")) {}
	}

	// COMMAND setText -------------------------------------------------------
    /** (int) */
	public void setText(String lblId, int txt) {setText(lblId, String.valueOf(txt));}
	public void setText(String lId, String text)
    {
		// Updates every Label on this screen whose control id equals lId, ignoring case. Labels
		// without an id are skipped, and no match changes nothing.
		DebugMessage.println("("+lId+","+text+");",1);
    
		for(int i = 0; i < getScreen().getItems().length; i++)
		{
			if(getScreen().getItems()[i] instanceof Label)
			{
				Label label = (Label)getScreen().getItems()[i];
				if(label.getCtrlId() != null && label.getCtrlId().equalsIgnoreCase(lId))
				{
    				label.setText(text);
				}
			}
		}
	}

    /** String function getText(String lblId) */
	public String getText(String lblId)
    {
		// Returns the text of the first matching label, or the empty string when none matches.
		DebugMessage.println("("+lblId+");",1);
    
		for(int i = 0; i < getScreen().getItems().length; i++)
		{
			if(getScreen().getItems()[i] instanceof Label)
			{
				Label label = (Label)getScreen().getItems()[i];
				if(label.getCtrlId() != null && label.getCtrlId().equalsIgnoreCase(lblId))
				{
    				return label.getText();
				}
			}
		}
    	return "";
	}
	
	// PROCEDURE SETORDER
	public void setOrder(String[] param, String questId) throws ScriptRunException
	{
		// Stores a custom order for the children of a folder or loop that does not enclose the
		// current screen. Each parameter is either a child's inner id or, for a loop, an element
		// sequence number. The resulting ids go into SCREEN_ and ELEM_ entries keyed by the
		// folder's id and joined by semicolons.
		DebugMessage.println("("+questId+");",1);
		try {
			MDItem item = getScreen().getProjectActivity().getScreenForInnerId(questId);
			if(!(item instanceof MDFolder))
				throw new ScriptRunException(RES.get("ims.script.FunCallSyntaxChecker.WTF4",questId,"order"));
			MDFolder folder = (MDFolder)item;
			HashMap<String, MDItem> screensIn = new HashMap<String, MDItem>();
			for(int i = 0; i < folder.getItemsLen(); i++)
			{
				MDItem xi = folder.getItem(i);
				screensIn.put(xi.getInnerId(), xi);
			}
			
			// Walks the ancestors of the current screen, rejecting a folder that the interview is
			// currently inside.
			MDItem check = getScreen().getScreen();
			while (check.getParentId() != null)
			{
				if (check.getParentId().equals(item.getId()))
					throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.notinfolder", questId));
				check = getScreen().getProjectActivity().getScreenForQuestId(check.getParentId());
			}

			ArrayList<String> screens = new ArrayList<String>();
			ArrayList<String> loops = new ArrayList<String>();
			for (int i = 0; i<param.length; i++)
			{
				// Params {"q3","q1"} store the screen ids of q3 and then q1. For a loop, "2"
				// selects the element whose sequence is 2. An unknown sequence or id is an error.
				MDItem ri = screensIn.get(param[i]);
				if (ri == null)
				{
					if (Utils.StrToIntObj(param[i]) != null && folder instanceof MDLoop)
					{
						MDLoop loop = (MDLoop)item;
        				int sequence = Utils.StrToIntObj(param[i]).intValue();
        				MDLoopElem xle = null;
        				for (int s = 0; s<loop.getLoopCount(); s++)
        					if (loop.getLoopElements()[s].sequence == sequence)
        					{
        						xle = loop.getLoopElements()[s];
        						break;
        					}
        				if (xle == null)
        					throw new ScriptRunException(RES.get("ims.script.FunCallSyntaxChecker.WTF4",param[i],"order"));
        				loops.add(xle.getId());
					}
					else
        				throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.notinfolder", param[i]));
				}
     			else
    				screens.add(ri.getId());
			}
			
			Hashtable<String, String> wh = new Hashtable<String, String>();
			if (screens.size() > 0)
   				wh.put("SCREEN_"+item.getId()	, Utils.arrayToStr(screens.toArray(new String[] {}), ";"));
			if (folder instanceof MDLoop && loops.size() > 0)
   				wh.put("ELEM_"+item.getId()	, Utils.arrayToStr(loops.toArray(new String[] {}), ";"));
			// Only non-empty lists are written. ScriptRunException propagates, while any other
			// exception is logged and swallowed.
			getScreen().getProjectActivity().setOrder(wh);
		} catch (ScriptRunException sre) {
			throw sre;
		} catch (Exception e) {DebugMessage.println(e);};
	}
	
	// FUNCTION GETORDER
	public String[] getOrder(String param) throws ScriptRunException
	{
		DebugMessage.println("("+param+");",1);
		
		// Returns the stored custom order. For a loop, its element sequence numbers come first
		// when an ELEM_ entry exists, followed by screen inner ids when a SCREEN_ entry exists.
		// With no stored order the result is empty; a non-folder id raises ScriptRunException, and
		// any other failure yields an empty array.
		RE re = new RE("^((L\\d+)?q\\d+)(s(\\d+))?",RE.MATCH_CASEINDEPENDENT);
		if (!re.match(param))
			throw new ScriptRunException(RES.get("ims.script.ScriptJavaCall.invalidparam",param));

		String s = innerIdLoopFix(re.getParen(1));
		
		try {
			ArrayList<String> ret = new ArrayList<String>();
			MDItem item = getScreen().getProjectActivity().getScreenForInnerId(s);
			if(item instanceof MDLoop)
			{
				MDLoop loop = (MDLoop)item;
				Hashtable<String, String> order = getScreen().getProjectActivity().getOrder(item.getId());
				if(order.containsKey("ELEM_"+item.getId()))
				{
					MDLoopElem[] elem = loop.getElemsInOrder(order);
					for (MDLoopElem le : elem)
						ret.add(String.valueOf(le.sequence));
				}
			}
			if(!(item instanceof MDFolder))
				throw new ScriptRunException(RES.get("ims.script.FunCallSyntaxChecker.WTF4",s,"order"));
			MDFolder folder = (MDFolder)item;
			Hashtable<String, String> order = getScreen().getProjectActivity().getOrder(item.getId());
			if(order.containsKey("SCREEN_"+item.getId()))
			{
				ArrayList<MDItem> screens = folder.getScreensInOrder(order);
				for (MDItem mi : screens)
					ret.add(mi.getInnerId());
			}
			return ret.toArray(new String[] {});
		} catch (ScriptRunException sre) {
			throw sre;
		} catch (Exception e) {DebugMessage.println(e);}

		return new String[] {};
	}

	// -------------------------------------------------------------------------------------------------------------

	protected abstract void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException;
	/**
	 * Subclass script bodies for the three phases, each of which may end early by throwing a go,
	 * break or run exception.
	 */
	protected abstract void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException;
	protected abstract void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException;
}
