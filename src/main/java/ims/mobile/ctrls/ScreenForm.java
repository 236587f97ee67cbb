/*
 * Builds and runs one interview screen as a grid of question and label controls, and keeps that
 * screen's answer state in storage when it is left. init loads or creates the stored state, and
 * append adds the items in display order. show runs unconditional and before scripts when moving
 * forward, applies skip rules, builds the GUI, reads answers and picks the focused item. next and
 * prev move focus among visible questions and hand off to the activity at either end. beforeClose
 * runs hidden and after scripts, checks answers, re-adds quota progress that show removed, and
 * stores state; close then releases the items.
 */
package ims.mobile.ctrls;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Toast;

import ims.mobile.common.Color;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.OneOtherException;
import ims.mobile.common.OtherException;
import ims.mobile.common.RE;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.layouts.GridLayout;
import ims.mobile.lib.R;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDVirtItem;
import ims.mobile.quota.IneffectiveInterviewException;
import ims.mobile.quota.SetQuota;
import ims.mobile.script.GlobalsImpl;
import ims.mobile.script.NoAnswerException;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptRunException;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetScreen;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/** The class for displaying screen.
 * This class keep screen state on close temporary. */
public class ScreenForm extends GridLayout {
	/**
	 * Activity that supplies storage, strings, alerts and interview navigation; getMidlet and
	 * getProjectActivity both return it.
	 */
	private ProjectActivity pa;
	private MDItem screen;
	/**
	 * Insertion order is both the order views are added and the order focus moves through; each
	 * append grows it by one.
	 */
	private AbstractItem[] items = new AbstractItem[0];
	/**
	 * Stored state for this screen; written back in beforeClose unless navigating backward, and
	 * its content is cleared in close.
	 */
	private MDSetScreen setScreen;
	private Color bgColor;
	/**
	 * Focused item; setActive only accepts an element of items, so when non-null it is one of
	 * them.
	 */
	private AbstractItem active = null;
	/**
	 * Once true, beforeClose and close do nothing; nothing in this class sets it back to false.
	 */
	private boolean closed = false;
	/**
	 * Reset by initGUI through setLastStore; getLatency measures from it.
	 */
	private long lastStore = SystemClock.currentTimeMillis();;
	/**
	 * True from initGUI until close; beforeClose runs scripts and answer checks only while it is
	 * set.
	 */
	private boolean inited = false;
	
	public ScreenForm(ProjectActivity pa) {
		super(pa);
		this.pa = pa;
	}
	
	public ProjectActivity getProjectActivity() {
		return pa;
	}

	/** Initilise screen construction.
	 * {@link #initCMP()} is called later, on show screen. */
	public void init(ProjectActivity pa, MDItem screen) {
		this.screen = screen;
		this.pa = pa;
		// Storage has no record for a screen that has no stored state yet, so an empty one keyed
		// by the same id is made.
		setScreen = pa.getStorage().getSetScreen(screen.getId());
		if(setScreen==null) setScreen = new MDSetScreen(screen.getId());
		DebugMessage.println((screen.getId() +""), 1);
	}

	/** Log the screen being shown.
	 */
	public void initCMP() {
		DebugMessage.println(screen.getId() +"", 1);
	}
	
	public MDQuestion findQuest(String questId) {
		// An id of four characters, an underscore, any number of four-character segments each
		// followed by an underscore, then 32 characters is compared by its 32-character tail
		// (paren 4); any other id is compared whole.
		RE re = new RE("^([0-9a-z]{4})_(([0-9a-z]{4}_)*([0-9a-z]{32}))$", RE.MATCH_CASEINDEPENDENT);
		for (int q = 0; q < screen.getQuestionsLen(); q++) {
			MDQuestion mq = screen.getQuestion(q);
			String id = mq.getQuestId();
			if (re.match(mq.getQuestId()))
				id = re.getParen(4);
			if(id.equals(questId)) return mq;
		}
		// A missing question is an error here rather than a null result.
		throw new IllegalArgumentException("Question not found " + questId);
	}
	
	public MDSetScreen getSetScreen() {
		return setScreen;
	}
	
	public MDItem getScreen() {
		return screen;
	}

	public void setBgColor(Color bgColor) {
		this.bgColor = bgColor;
		super.setBackgroundColor(bgColor.getRGB());
	}
	
	public Color getBorderColor() {
		return bgColor;
	}
	
	/** Check all active questions - are they awnsered */
	public void checkCanGo() throws NoAnswerException {
		// Only questions that are visible or hidden are checked, so skipped ones never block; the
		// first failure stops the loop and reports that question's inner id.
		for(AbstractItem item : getItems()) {
			if(item instanceof AbstractQuest) {
				AbstractQuest aq = (AbstractQuest) item;
				if(aq.isVisible()||aq.isHidden()) {
					if(!aq.checkCanGo()) {
						throw new NoAnswerException(aq.getQuestion().getInnerId());
					}
				}
			}
		}
	}
	
	/** Build GUI - do not run item scripts. */
	public void initGUI() {
		DebugMessage.println(screen.getId() +"", 1);
		inited = true;
		// Any of these three exceptions stops initialising the remaining items and shows an alert,
		// yet the loop below still adds every item's view.
		try {
			for(int i=0; i< getItems().length; i++) {
				getItems()[i].initGUI();
			}
		} catch(OneOtherException e) {
			getMidlet().alert(getProjectActivity().getString(R.string.int_otherOne, e.getMessage()));
		} catch(OtherException e) {
			getMidlet().alert(getProjectActivity().getString(R.string.int_other, e.getMessage()));
		} catch(ExcludeException e) {
			getMidlet().alert(getProjectActivity().getString(R.string.int_exclude, e.getMessage()));
		}
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		for(int i=0; i< getItems().length; i++) {
			addView(getItems()[i]);
		}
		setLastStore();
	}

	/** Show screen.
	 * Read answers - so run all script before.
	 * @throws ScriptBreakException 
	 * @throws ScriptGoException */
	public void show(String questId, boolean next) throws ScriptGoException, ScriptBreakException {
		initCMP();
		if(next) for(int i=0; i<getItems().length; i++) {
			if(getItems()[i] instanceof AbstractQuest) {
				AbstractQuest item = (AbstractQuest)getItems()[i];
				item.readAddressField();
			}
		}
		// Quota progress for the current address is removed for each question on show, paired with
		// PROGRESS_ADD in beforeClose; an ineffective interview is only logged.
		for (int i = 0; i < getItems().length; i++) {
			if(getItems()[i] instanceof AbstractQuest) {
				AbstractQuest item = (AbstractQuest) getItems()[i];
				try {
					(new SetQuota(getProjectActivity())).addQuotaForQuest(getProjectActivity().getInterviewView().getAddress().addressId, item.getQuestId(), SetQuota.PROGRESS_REMOVE);
				} catch (IneffectiveInterviewException e) {
					DebugMessage.println(e);
				}
			}
		}
		if(next) {
			// Loop variables of a virtual screen are put as script variables before any script
			// runs, so the scripts below can read them.
			if(screen instanceof MDVirtItem) {
				MDVirtItem vi = (MDVirtItem) screen;
				HashMap<String, String> lv = vi.getLoopVars(getProjectActivity().getProjectLocale());
				Iterator<String> itr = lv.keySet().iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					String val = lv.get(key);
					GlobalsImpl.putVar(this, key, val);
				}
			}
			// Every unconditional script runs before any before-script, and before-scripts run
			// only for questions the skip rules ask; a go or break exception has already been
			// handled in executeScript and is rethrown here, ending show.
			for(int i=0; i<getItems().length; i++) {
				if(getItems()[i] instanceof AbstractQuest) {
					try {
						executeScript((AbstractQuest) getItems()[i], 'u');
					} catch (ScriptGoException sge) {
						throw sge;
					} catch (ScriptBreakException e) {
						throw e;
					}
				}
			}
			for (int i = 0; i < getItems().length; i++) {
				if (getItems()[i] instanceof AbstractQuest) {
					AbstractQuest aq = (AbstractQuest) getItems()[i];
					if (SkipAskImpl.askQuestion(getScreen(), aq.getQuestion())) {
						try {
							executeScript((AbstractQuest) getItems()[i], 'b');
						} catch (ScriptGoException sge) {
							throw sge;
						} catch (ScriptBreakException e) {
							throw e;
						}
					}
				}
			}
		}
		// Visibility is set from the skip rules without reloading answers; if the screen itself is
		// not asked, no GUI is built and it is only logged.
		skipAfter(false);
		if(SkipAskImpl.askItem(getScreen())) {
			initGUI();
			for(int i=0; i< getItems().length; i++) if(getItems()[i] instanceof AbstractQuest) {
				((AbstractQuest)getItems()[i]).readAns();
			}
			// A visible question whose control id equals questId wins and stops the search; until
			// then the first visible question or focusable non-question fills active while it is
			// null. Example: a focusable label, then visible Q1, then visible Q2 matching questId
			// gives the label first, then Q2.
			for(int i=0; i< getItems().length; i++) {
				if(getItems()[i] instanceof AbstractQuest) {
					AbstractQuest aq = (AbstractQuest)getItems()[i];
					if(questId!=null&&aq.getCtrlId().equals(questId)&&aq.isVisible()) {
						this.active = getItems()[i];
						break;
					} else if(active == null&&aq.isVisible()) {
						this.active = getItems()[i];
					}
				} else if(active == null&&getItems()[i].isFocusable()) active = getItems()[i];
			}
			// Focus is handed to the activity's post rather than set inside show; active is read
			// when the runnable runs.
			getProjectActivity().post(new Runnable() {
				public void run() {
					if(active != null) active.setActive();
				}
			});
		} else {
			DebugMessage.println("skipped " + getScreen().getInnerId(), 1);
		}
	}
	
	/**
	 * With withReload, questions that need it reload and reread answers before being shown; labels
	 * follow askLabel and other items are left unchanged.
	 */
	protected void skipAfter(boolean withReload) {
		for(int i=0; i<getItems().length; i++) {
			if(getItems()[i] instanceof AbstractQuest) {
				AbstractQuest aq = (AbstractQuest)getItems()[i];
				if(SkipAskImpl.askQuestion(getScreen(), aq.getQuestion())) {
					if(withReload&&aq.needReloadAns()) {
						aq.reloadAnswers();
						aq.readAns();
					}
					aq.setVisible(true);
				} else {
					aq.setVisible(false);
				}
			} else if (getItems()[i] instanceof Label) {
				Label label = (Label) getItems()[i];
				label.setVisible(SkipAskImpl.askLabel(screen, label.getCtrlId()));
			}
		}
	}

	/**
	 * Case-insensitive match on the question's inner id; null when no question matches.
	 */
	public AbstractQuest getItemForInnerId(String innerId) {
		for (int i = 0; i < getItems().length; i++) {
			AbstractItem item = getItems()[i];
			if(item instanceof AbstractQuest && ((AbstractQuest)item).getQuestion().getInnerId().equalsIgnoreCase(innerId))
				return (AbstractQuest) item;
		}
		return null;
	}
	
	/**
	 * 'a', 'b' and 'u' select the after, before and unconditional script; any other character is
	 * an IllegalArgumentException.
	 */
	protected void executeScript(AbstractQuest q, char method) throws ScriptGoException, ScriptBreakException {
		DebugMessage.println(q.getQuestion().getInnerId() + " " + method, 1);
		try {
			switch(method) {
			case 'a' : q.executeScriptAfter(); break;
			case 'b' : q.executeScriptBefore(); break;
			case 'u' : q.executeScriptUncond(); break;
			default : throw new IllegalArgumentException();
			}
		} catch(ScriptGoException sge) {
			// A jump target on this screen becomes active; otherwise, if a screen exists for the
			// exception's inner id, the interview view goes there. Both cases rethrow; if neither
			// applies the jump is only logged and swallowed.
			String innerId = sge.getInnerId();
			String goQuestId = sge.getGoQuestId();
			AbstractItem item = getItemForInnerId(goQuestId);
			if(item!=null) {
				setActive(item);
				throw sge;
			} else {
				MDItem screen = getMidlet().getScreenForInnerId(innerId);
				if(screen!=null) {
					getMidlet().getInterviewView().goTo(screen, goQuestId, false, true);
					throw sge;
				}
			}
			DebugMessage.println(sge);
		} catch(ScriptRunException sre) {
			// Script run errors are logged and shown as an alert, then swallowed.
			DebugMessage.println(sre);
			getMidlet().alert(sre.getMessage());
		} catch(ScriptBreakException sbe) {
			// A break from an after-script whose status is not 'E' asks the user first: yes ends
			// the interview with that status, no just closes the dialog. Other breaks show a toast
			// and end at once; in both cases the exception is rethrown.
			if(method=='a' && sbe.getStatus()!='E') {
				String title = getProjectActivity().getString(R.string.int_breakQuestion, sbe.getMessage().replace('\n', ' '));
				AlertDialog.Builder adb = new AlertDialog.Builder(getProjectActivity())
	        	.setTitle(title).setCancelable(false).setPositiveButton(R.string.main_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getMidlet().endInterview(sbe.getStatus());
					}
				}).setNegativeButton(R.string.main_no, null);
	        	adb.show();
			} else {
				getProjectActivity().showToastInUiThread(sbe.getMessage(), Toast.LENGTH_LONG);
				getMidlet().endInterview(sbe.getStatus());
			}
			throw sbe; // throw again
		}
	}

	public String getScreenId() {
		return screen.getId();
	}

	public ProjectActivity getMidlet() {
		return pa;
	}

	/**
	 * Copies into an array one slot longer, so each append costs time proportional to the current
	 * count.
	 */
	public void append(AbstractItem item) {
		AbstractItem[] temp = new AbstractItem[items.length + 1];
		for(int i=0; i<items.length; i++) {
			temp[i] = items[i];
		}
		temp[temp.length - 1] = item;
		items = temp;
	}

	public AbstractItem[] getItems() {
		return items;
	}

	public void setActive(AbstractItem active) {
		// Null clears focus without calling setInactive on the old item; setting the current item
		// again does nothing.
		if(active==null) {
			this.active = null;
		} else if(getActive()!=active) {
			boolean found = false;
			for(int i=0; i<items.length; i++) if(items[i]==active) found = true;
			// An item not in items is rejected; script exceptions from setInactive or setActive
			// are not passed on.
			if(!found) throw new IllegalArgumentException();
			try {
				if(this.active!=null) this.active.setInactive();
				this.active = active;
				this.active.setActive();
			} catch (ScriptGoException e) {
			} catch (ScriptBreakException e) {
			}
		}
	}
	
	public AbstractItem getActive() {
		return active;
	}

	/**Set next active item */
	public void next() {
		// With no focus, goes to the first focusable item; past the last visible question, the
		// activity moves on from this screen.
		if(getActive()==null) {
			setActive(firstf());
		} else {
			AbstractItem n = nextf(getActive());
			if(n!=null) setActive(n);
			else getMidlet().next();
		}
	}

	/**Set prev active item */
	public void prev() {
		if(getActive()==null) {
			setActive(lastf());
		} else {
			AbstractItem p = prevf(getActive());
			if(p!=null) setActive(p);
			else getMidlet().prev();
		}
	}

	/**
	 * Accepts any focusable item, visible or not, unlike nextf and prevf.
	 */
	private AbstractItem firstf() {
		for(int i=0; i<items.length; i++) if(items[i].isFocusable()) return items[i];
		return null;
	}

	private AbstractItem lastf() {
		for(int i=items.length-1; i>=0; i--)if(items[i].isFocusable()) return items[i];
		return null;
	}
	
	/**
	 * Walks backward one item at a time, skipping labels and invisible questions, until a visible
	 * question or the start is reached.
	 */
	protected AbstractItem prevf(AbstractItem item) {
		item = prev(item);
		if(item==null) return null;
		else if(item instanceof AbstractQuest && ((AbstractQuest)item).isVisible()) return item;
		else return prevf(item);
	}

	/**
	 * Same walk as prevf, forward.
	 */
	protected AbstractItem nextf(AbstractItem item) {
		item = next(item);
		if(item==null) return null;
		else if(item instanceof AbstractQuest && ((AbstractQuest)item).isVisible()) return item;
		else return nextf(item);
	}
	
	private AbstractItem prev(AbstractItem item) {
		// Matches by identity; stopping at index 1 means the first item, like an unknown item, has
		// no predecessor.
		for(int i=items.length-1; i>0; i--) if(items[i]==item) return items[i-1];
		return null;
	}

	private AbstractItem next(AbstractItem item) {
		// Matches by identity; the last item and unknown items have no successor.
		for(int i=0; i<items.length-1; i++) if(items[i]==item) return items[i+1];
		return null;
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * Prepare screen for leaving: run scripts, check answers and store state.
	 * 
	 * @throws ScriptBreakException
	 *             , ScriptGoException, NoAnswerException,
	 *             IneffectiveInterviewException
	 */
	public void beforeClose(boolean check) throws ScriptGoException, ScriptBreakException, NoAnswerException, IneffectiveInterviewException {
		if(!isClosed()) {
			// isNaviNext is a Boolean: false means moving back, so answers go to temporary storage
			// with no scripts or checks. Null or true runs hidden and after scripts and checks
			// answers, and an exception there leaves quota and storage untouched.
			if(getMidlet().isNaviNext()!=null && !getMidlet().isNaviNext())  {
				pa.getStorage().move2Temp(setScreen, items);
			} else if(inited) {
				if(getActive()!=null) {
					getActive().setInactive();
				}
				runHidden();
				if(check) checkAfter();
				checkCanGo();
			}
			for (int i = 0; i < getItems().length; i++) {
				if(getItems()[i] instanceof AbstractQuest) {
					AbstractQuest item = (AbstractQuest) getItems()[i];
					(new SetQuota(getProjectActivity())).addQuotaForQuest(getProjectActivity().getInterviewView().getAddress().addressId, item.getQuestId(), SetQuota.PROGRESS_ADD);
				}
			}
			// Stored state is written only when not moving backward.
			if(getMidlet().isNaviNext()==null || getMidlet().isNaviNext()) pa.getStorage().set(setScreen);
			try {
				// Failure to stop recording is only logged, so it cannot block leaving the screen.
				pa.stopRec(null, false);
			} catch (Exception e) {
				DebugMessage.println(e);
			}
		}
	}

	/**
	 * Run hidden items scripts (because where not active) 
	 * @throws ScriptBreakException 
	 * @throws ScriptGoException */
	private void runHidden() throws IneffectiveInterviewException, ScriptGoException, ScriptBreakException {
		// Hidden questions are never focused, so they are marked changed (and selected, for
		// buttons) and their after-scripts run here.
		for(AbstractItem item : getItems()) {
			if(item instanceof AbstractQuest) {
				AbstractQuest aq = (AbstractQuest) item;
				if(aq.isHidden()) {
					if(aq instanceof ButtonQuest) {
						((ButtonQuest)aq).setSelected(true);
					}
					aq.setChanged();
					aq.onAfterWithException();
				}
			}
		}
	}

	/**
	 * Run after scripts on changed items.
	 * @throws ScriptBreakException 
	 * @throws ScriptGoException 
	 */
	private void checkAfter() throws IneffectiveInterviewException, ScriptGoException, ScriptBreakException {
		// Only visible questions changed by the user run their after-scripts.
		for(AbstractItem item : getItems()) {
			if(item instanceof AbstractQuest) {
				AbstractQuest aq = (AbstractQuest) item;
				if(aq.isChanged()&&aq.isVisible()) {
					aq.onAfterWithException();
				}
			}
		}
	}

	/** Close items and clear the screen content. */
	public void close() {
		// Items are closed, stored content cleared and the drawing cache destroyed; close is a
		// no-op once it has run.
		if(!isClosed()) {
			for(int i=0; i<getItems().length; i++) {
				if(getItems()[i] instanceof AbstractItem) {
					AbstractItem aq = getItems()[i];
					aq.close();
				}
			}
			setScreen.content.clear();
			pa.getContentView().destroyDrawingCache();
			closed = true;
			inited = false;
		}
	}

	/**
	 * Replaces each %name% or %name[i][j]% token, lowercasing the name and looking in screen
	 * variables before globals; unknown tokens stay as written. Example: "Hi %name%!" with screen
	 * var name = "Ann" gives "Hi Ann!". A value that itself contains %word% is expanded again, and
	 * on any exception the text is returned unchanged.
	 */
	protected String replaceVars(String txt) {
		try {
			Hashtable<String, Object> vars = GlobalsImpl.getVars(getScreenId());
			Hashtable<String, Object> globals = GlobalsImpl.getAllGlobals();
			DebugMessage.println("vars " + vars + " screen:" + getScreenId(), 1);
			DebugMessage.println("globals " + globals, 1);
			String ret = ""; 
			int pos = 0;
			RE re = new RE("%(\\^?[\\w]+)((\\[\\w+\\])*)%");
			while (re.match(txt, pos)) {
				ret = ret + txt.substring(pos, re.getParenStart(0));
				String var = re.getParen(1).toLowerCase();
				Integer[] arrPos = getArrPos(re.getParen(2), vars, globals);
				if (vars.containsKey(var)) {
					Object obj = vars.get(var);
					String value = objToJS(obj, arrPos);
					if(new RE("%([\\w]+)%").match(value)) {
						value = replaceVars(value);
					}
					ret = ret + value;
				} else if(globals.containsKey(var)) {
					String value = objToJS(globals.get(var), arrPos);
					if(new RE("%([\\w]+)%").match(value)) {
						value = replaceVars(value);
					}
					ret = ret + value;
				} else {
					ret = ret + re.getParen(0);
				}
				pos = re.getParenEnd(0);
			}
			return ret + txt.substring(pos);
		} catch (Exception e) {
			DebugMessage.println(e);
			return txt;
		}
	}

	/**
	 * Each bracketed index is a number or the name of a variable whose string value is a number;
	 * if any one resolves to -1 the whole result is null. Example: "[2][i]" with i = "0" gives {2,
	 * 0}, and an empty string gives null.
	 */
	private Integer[] getArrPos(String arr, Hashtable<String, Object> vars, Hashtable<String, Object> globals) {
		Integer[] ra = null;
		RE re = new RE("\\[(\\w+)\\]");
		Vector<Integer> ret = new Vector<Integer>();
		int pos = 0;
		while (re.match(arr, pos)) {
			String var = re.getParen(1);
			int val = Utils.StrToInt(var);
			if (val == -1 && vars.containsKey(var))
				val = Utils.StrToInt((String) vars.get(var));
			if (val == -1 && globals.containsKey(var))
				val = Utils.StrToInt((String) globals.get(var));
			if (val == -1)
				return ra;
			ret.addElement(val);
			pos = re.getParenEnd(0);
		}
		if (ret.size() != 0) {
			ra = new Integer[ret.size()];
			ret.copyInto(ra);
		}
		return ra;
	}

	/**
	 * Numbers and booleans become their text and arrays without positions are joined with ", ".
	 * With positions, the first picks an element and the second indexes into it, so
	 * {{"a","b"},{"c"}} with {0, 1} gives "b". More than two positions or a bad index give "".
	 */
	private String objToJS(Object val, Integer[] arrPos) {
		String s = null;
		if (val instanceof Integer) {
			s = ((Integer) val).intValue() + "";
		} else if (val instanceof Boolean) {
			s = ((Boolean) val).booleanValue() + "";
		} else if (val instanceof Double) {
			s = ((Double) val).doubleValue() + "";
		} else if (val.getClass().isArray() && arrPos == null) {
			s = "";
			Object[] arr = (Object[]) val;
			for (int i = 0; i < arr.length; i++) {
				Object obj = arr[i];
				s += objToJS(obj, arrPos) + (i==arr.length-1?"":", ");
			}
		} else if (val.getClass().isArray() && arrPos != null) {
			s = "";
			try {
				Object[] arr = (Object[]) val;
				Object obj = arr[arrPos[0].intValue()];
				
				if(arrPos.length==1)
					s = objToJS(obj, null);
				else if(arrPos.length==2)
					s = objToJS(obj, new Integer[]{arrPos[1]});
				else s = "";
			} catch (Exception e) {
				s = "";
			}
		} else
			s = val.toString();
		return s;
	}

	protected void setLastStore() {
		lastStore = SystemClock.currentTimeMillis();
	}
	
	/**
	 * Milliseconds since the last setLastStore call.
	 */
	protected long getLatency() {
		return SystemClock.currentTimeMillis()-lastStore;
	}
}
