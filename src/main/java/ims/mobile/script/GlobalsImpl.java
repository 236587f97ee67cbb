/*
 * Holds script variables in static tables shared across the process: lazily built defaults,
 * per-screen variables and per-questionnaire globals. Writers store names lower-cased and, when a
 * ScreenForm is given, mirror the value into its set screen's content under a prefixed key.
 * Readers merge tables so that later sources override earlier ones. clear and remVars reset all of
 * them.
 */
package ims.mobile.script;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

public class GlobalsImpl {
	/*
	 * Vars: var_ID_Name
	 * Pub: pub_QuestId_Name
	 */
	private static Hashtable<String, Object> initGlobals = null;
	private static class Vars4Screen {
		public Hashtable<String, Object> vars = new Hashtable<String, Object>();
	}
	/**
	 * Keyed by screen id; entries are created on first access, including reads.
	 */
	private static LinkedHashMap<String, Vars4Screen> screenVars = new LinkedHashMap<String, Vars4Screen>(); 
	private static class Globals4Quest {
		public Hashtable<String, Object> vars = new Hashtable<String, Object>();
	}
	/**
	 * Insertion order matters: getQuestGlobals(String) moves each touched entry to the end, and
	 * the merging reader copies in that order, so the most recently touched questionnaire wins a
	 * name clash.
	 */
	private static LinkedHashMap<String, Globals4Quest> questGlobals = new LinkedHashMap<String, Globals4Quest>(); 
	
	public static void putGlobal(ScreenForm sf, String questId, String name, Object val) {
    	// For the name language only: an empty value returns before anything is stored, and a
    	// value re does not match throws. Otherwise the project locale is set from paren 1 and 2,
    	// and the value is stored like any other global.
    	if (name.equalsIgnoreCase("language")) {
    		RE re = new RE("([a-z]+)_([A-Z]+)");
    		if(val.equals("")) return;
    		if(!re.match(String.valueOf(val))) {
    			throw new IllegalStateException("Invalid language "+val);
    		}
    		ProjectActivity.This.setProjectLocale(new Locale(re.getParen(1), re.getParen(2)));
    	}
		Globals4Quest globals = getQuestGlobals(questId);
		// Hashtable rejects null values, so val must not be null here or in putVar.
		globals.vars.put(name.toLowerCase(), val);
		// The content key is lower-cased whole, so quest Q1 and name Score give pub_q1_score.
		putGlobal2Content(sf, "pub_"+questId+"_"+name, val);
	}
	private static void putGlobal2Content(ScreenForm sf, String name, Object val) {
		if(sf != null) {
			sf.getSetScreen().content.put(name.toLowerCase(), val);
		}
	}
	/**
	 * Unlike the ScreenForm overload, this one does not mirror the value into screen content.
	 */
	public static void putVar(String screenId, String name, Object val) {
        Vars4Screen vars = getScreenVars(screenId);
        vars.vars.put(name.toLowerCase(), val);
	}
	public static void putVar(ScreenForm sf, String name, Object val) {
        Vars4Screen vars = getScreenVars(sf.getScreenId());
        vars.vars.put(name.toLowerCase(), val);
        putGlobal2Content(sf, "var_"+sf.getScreenId()+"_"+name, val);
	}
	public static Object getVar(String screenId, String name) {
        Vars4Screen vars = getScreenVars(screenId);
		return vars.vars.get(name.toLowerCase());
	}
	public static Object getPub(String name) {
		Hashtable<String, Object> globals = getAllGlobals();
		DebugMessage.println("globals "+globals, 1);
		return globals.get(name.toLowerCase());
	}
	
    /**
     * Unlike remVars, this also empties the old defaults table, which affects any caller still
     * holding it from getInitGlobals.
     */
    public static void clear() {
    	if(initGlobals!=null) initGlobals.clear();
    	if(screenVars!=null) screenVars.clear();
    	if (questGlobals!=null) questGlobals.clear();
    	initGlobals = null;
    }
    public static Hashtable<String, Object> getInitGlobals() {
    	Hashtable<String, Object> ret;
    	// The defaults are built once and returned live, so edits by callers persist until clear
    	// or remVars.
    	if(initGlobals != null) {
    		ret = initGlobals;
    	} else {
    		ret = new Hashtable<String, Object>();
    		initGlobals = ret;
    		ret.put("user_name", "");
    		ret.put("user_id", "");
    		ret.put("host", "");
    		ret.put("user_street", "?");
    		ret.put("user_house", "?");
    		ret.put("user_local", "?");
    		ret.put("user_post", "?");
    		ret.put("user_city", "?");
    		ret.put("user_province", "?");

    		ret.put("user_firstname", "?");
    		ret.put("user_lastname", "?");
    		ret.put("user_nip", "?");
    		ret.put("user_bank", "?");
    		ret.put("user_email", "?");
    		ret.put("user_comment", "?");
    		ret.put("user_phone", "?");
    		ret.put("user_mobile", "?");

    		ret.put("language", "en_EN");

    		ret.put("interview_progress", 0);
    	}
    	return ret;
    }
    public static Vars4Screen getScreenVars(String screenId) {
    	Vars4Screen ret = screenVars.get(screenId);
    	if(ret == null) {
    		ret = new Vars4Screen();
    		screenVars.put(screenId, ret);
    	}
    	return ret;
    }
    public static Globals4Quest getQuestGlobals(String questId) {
    	// Remove then put moves the entry to the end of insertion order even when it already
    	// exists.
    	Globals4Quest ret = questGlobals.remove(questId);
    	if(ret == null) {
    		ret = new Globals4Quest();
    	}
    	questGlobals.put(questId, ret);
    	return ret;
    }
	public static Hashtable<String, Object> getQuestGlobals() {
    	Hashtable<String, Object> ret = new Hashtable<String, Object>();
        Iterator<String> en = questGlobals.keySet().iterator();
        while(en.hasNext()) {
        	String key = en.next();
        	Globals4Quest g4q = questGlobals.get(key);
    		DebugMessage.println(key+" globals "+g4q.vars, 1);
    		putAll(ret, g4q.vars);
        }
        return ret;
	}
	public static Hashtable<String, Object> getAllGlobals() {
		Hashtable<String, Object> ret = new Hashtable<String, Object>();
		// Quest globals are copied after the defaults, so a stored language replaces en_EN.
		putAll(ret, getInitGlobals());
		putAll(ret, getQuestGlobals());
		return ret;
	}
	private static void putAll(Hashtable<String, Object> to, Hashtable<String, Object> from) {
        Enumeration<String> en = from.keys();
        while(en.hasMoreElements()) {
        	String key = en.nextElement();
        	to.put(key, from.get(key));
        }
	}

    /**
     * Built fresh on each call; status names map to the strings 0 to 5, and only the mobi flag is
     * true.
     */
    public static Hashtable<String, Object> getConst() {
    	Hashtable<String, Object> ret = new Hashtable<String, Object>();
		ret.put("target", String.valueOf(0));
		ret.put("completed", String.valueOf(1));
		ret.put("interrupted", String.valueOf(2));

		ret.put("progress", String.valueOf(3));
		ret.put("appointment", String.valueOf(4));
		ret.put("remain", String.valueOf(5));

		ret.put("language", "en_EN");

		ret.put("virtual", false);
		ret.put("papi", false);
		ret.put("cati", false);
		ret.put("capi", false);
		ret.put("cawi", false);
		ret.put("mobi", true);
		ret.put("casi", false);
		ret.put("ivr", false);
		ret.put("sms", false);
		ret.put("mode", "MOBI");
		return ret;
    }      
    public static Hashtable<String, Object> getVars(String screenId) {
    	Hashtable<String, Object> vars = new Hashtable<String, Object>();
		putAll(vars, getScreenVars(screenId).vars);
		// Constants go in last, so a screen variable named mode or language is hidden by the
		// constant value.
		putAll(vars, getConst());
		return vars;
    }		
    
    public static void remVars(){

    	initGlobals =null;
    	screenVars.clear();
    	questGlobals.clear();
    }


}
