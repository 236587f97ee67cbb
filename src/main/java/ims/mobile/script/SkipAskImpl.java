/*
 * Keeps per-screen ask/skip rules for questions, answers, sub-questions and labels, and answers
 * whether each should be shown. setAsk parses a script argument such as "q5i1,3-5" or "!q5" and
 * records "true"/"false" entries in the static skipMap, keyed by screen id, then question or label
 * id, then a key that is "all", "i<code>" or "s<sequence>". The ask* methods read these entries
 * back. Most of them go through getContent, which creates empty entries on first access and adds
 * "i"/"s" markers once any answer or sub-question is explicitly asked. Rules stay in the shared
 * static map until clear or clearContent drops them.
 */
package ims.mobile.script;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SkipAskImpl {
  /**
   * Nesting is screen id, then question or label id, then key, then the string "true" or "false".
   */
  private static Hashtable<String, Hashtable<String, Hashtable<String, String>>> skipMap
    = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();

  public static void clear() {
    skipMap.clear();
  }

  public static Hashtable<String, Hashtable<String, Hashtable<String, String>>> getMap() {
    return skipMap;
  }

  public static void setAsk(MDItem screen, String suffix, String add) {
    DebugMessage.println("(" + suffix + ", " + add + ");", 1);
    // Group 1 is the target id: a 32-hex id with optional 4-character prefixes, q<n> or l<n>.
    // Group 5 is the optional selector, such as i2, s1,4 or m3-5. Example: "q7i1,3-5" gives target
    // "q7" and selector "i1,3-5".
    RE re = new RE("^((([0-9a-z]{4,4}_)*[0-9a-f]{32,32})|q\\d+|l(\\d+))([ims]\\d+([,-]\\d+)*)?$");
    if (re.match(add)) {
      String ask_quest = re.getParen(1);
      String what = null;
      // With no selector, the rule applies to the whole question or label.
      if (re.getParen(5) == null) {
        what = "all";
      }
      else {
        what = re.getParen(5);
      }
      // An "m" selector is stored like a sub-question selector, so "m2" becomes "s2".
      if (what.startsWith("m")) {
        what = "s" + what.substring(1);
      }

      //screen + quest + what

      addAskToSession(screen, ask_quest, what, true);
    }
    else {
      // A leading "!" turns the same syntax into a skip rule, stored with the value false.
      RE re_negated = new RE("^!((([0-9a-z]{4,4}_)*[0-9a-f]{32,32})|q\\d+|l(\\d+))([ims]\\d+([,-]\\d+)*)?$");
      if (re_negated.match(add)) {

        String ask_quest = re_negated.getParen(1);
        String skipWhat = null;
        if (re_negated.getParen(5) == null) {
          skipWhat = "all";
        }
        else {
          skipWhat = re_negated.getParen(5);
        }
        if (skipWhat.startsWith("m")) {
          skipWhat = "s" + skipWhat.substring(1);
        }

        addAskToSession(screen, ask_quest, skipWhat, false);
      }
      else {
        // Any other argument is only logged, and no rule is recorded.
        DebugMessage.println("Unknown skip para " + add, 1);
      }
    }
  }

  private static Hashtable<String, Hashtable<String, String>> getContent(MDItem screen) {
    Hashtable<String, Hashtable<String, String>> ret = skipMap.get(screen.getId());
    if (ret == null) {
      ret = new Hashtable<String, Hashtable<String, String>>();
      skipMap.put(screen.getId(), ret);
    }
    return ret;
  }

  /**
   * Creates the question entry on first access, so even a read leaves an empty table behind.
   * askQuestion and askLabel treat an empty table as "no rules, ask".
   */
  private static Hashtable<String, String> getContent(MDItem screen, String questId) {
    Hashtable<String, Hashtable<String, String>> sh = getContent(screen);

    Hashtable<String, String> ret = sh.get(questId);
    if (ret == null) {
      ret = new Hashtable<String, String>();
      sh.put(questId, ret);
    }

    // mark with "i" / "s" whether any answer / sub-question is explicitly asked
    Enumeration<String> en = ret.keys();
    for (; en.hasMoreElements();) {
      String key = en.nextElement();
      if (key.startsWith("i")) {
        // A marker is only ever set to "true" here. It stays until the whole question entry is
        // cleared, even if the key that caused it changes later.
        if (ret.get(key).equals("true")) {
          ret.put("i", "true");
        }
      }
      else if (key.startsWith("s")) {
        if (ret.get(key).equals("true")) {
          ret.put("s", "true");
        }
      }
    }

    return ret;
  }

  /**
   * A plain lookup: unlike the two-argument overload, it creates no question entry (the screen
   * entry is still created) and adds no markers.
   */
  private static String getContent(MDItem screen, String questId, String key) {
    Hashtable<String, Hashtable<String, String>> sh = getContent(screen);

    Hashtable<String, String> ret = sh.get(questId);
    return ( (ret == null) ? null : ret.get(key));
  }

  private static void addContent(MDItem screen, String questId, String key, String value) {
    Hashtable<String, String> ret = getContent(screen, questId);

    ret.put(key, value);
  }

  public static void clearContent(MDItem screen) {
    DebugMessage.println("screen=" + screen.getId(), 1);
    Hashtable<String, Hashtable<String, String>> sh = getContent(screen);
    sh.clear();
  }

  private static void clearContent(MDItem screen, String questId) {
    Hashtable<String, Hashtable<String, String>> sh = getContent(screen);

    Hashtable<String, String> ret = sh.get(questId);
    if (ret != null) {
      ret.clear();
    }
  }

  /**
   * For "all", the question's earlier keys are dropped first, so "!q5" after "q5i2" leaves only
   * all=false.
   */
  private static void addAskToSession(MDItem screen, String questId, String what, boolean val) {
    DebugMessage.println("what=" + what + ", val=" + val, 1);

    if (what.equals("all")) {
      clearContent(screen, questId);
      addContent(screen, questId, what, new String (val ? "true" : "false"));
    }
    else {
      char firstChar = what.charAt(0);
      String s = what.substring(1);
      // Asking specific items under a question whose "all" is "false" flips "all" to "true";
      // otherwise askQuestion would still skip the whole question.
      if (val) {
        String skip = getContent(screen, questId, "all");
        if ( (skip != null) && (skip.equals("false"))) {
          addContent(screen, questId, "all", String.valueOf(true));
        }
      }
      RE re = new RE("(\\d+)(-(\\d+))?");
      // Each search starts at the end of the previous match, so the separators between numbers are
      // skipped. Example: s = "1,3-5" with firstChar 'i' stores i1, i3, i4 and i5.
      for (int pos = 0; re.match(s, pos); pos = re.getParenEnd(0)) {
        int val1 = Utils.StrToInt(re.getParen(1));
        int val2 = Utils.StrToInt(re.getParen(3));
        if (re.getParen(3) != null) {
          // A reversed range such as 5-3 stores nothing.
          for (int i = val1; i <= val2; i++) {
            addContent(screen, questId, "" + firstChar + i, String.valueOf(val));
          }
        }
        else {
          addContent(screen, questId, "" + firstChar + val1, String.valueOf(val));
        }
      }
    }
  }

  /**
   * Returns true when the screen has no questions or when at least one askQuestion call is true.
   * ret stays false until that first true, where the loop returns.
   */
  public static boolean askItem(MDItem screen) {
    boolean result=true;
    boolean ret = false;
    if (screen.getQuestionsLen()!=0) {
      for (int q = 0; q < screen.getQuestionsLen(); q++) {
       MDQuestion question = screen.getQuestion(q);
       ret |= askQuestion(screen, question);
       if(ret){
         return result;
       }
      }
      return ret;
    }
    return result;
  }

  public static boolean askAnswer(MDItem screen, MDQuestion question, MDAnswer ans) {
    return askAnswer(screen, question, ans.getCode());
  }

  /**
   * An explicit "true" asks. Otherwise, the "i" marker means some other answer was explicitly
   * asked, so this one is skipped. Without the marker, only an explicit "false" skips.
   */
  public static boolean askAnswer(MDItem screen, MDQuestion question, int code) {
    boolean result=true;
    Hashtable<String, String> sa = getContent(screen, question.getQuestId());
    String value=sa.get ("i" + code);
    if (!Utils.killNull(value).equals("true")) {
      if (sa.containsKey("i")) {
       result = false;
      }
      else {
       if (Utils.killNull(value,"true").equals("false")) {
         result = false;
       }
      }
    }
    return result;
  }

  public static boolean askSubQuest(MDItem screen, MDQuestion question, MDSubQuest sq) {
    return askSubQuest(screen, question, sq.getSequence());
  }

  /**
   * Same rule as askAnswer, applied to sub-question keys and the "s" marker.
   */
  public static boolean askSubQuest(MDItem screen, MDQuestion question, int sequence) {
    boolean result=true;
    Hashtable<String, String> sa = getContent(screen, question.getQuestId());
    String value= sa.get ("s" + sequence);
    if (!Utils.killNull(value).equals("true")) {
      if (sa.containsKey("s")) {
       result = false;
      }
      else {
       if (Utils.killNull(value,"true").equals("false")) {
         result = false;
       }
      }
    }
    return result;
  }

  private static boolean atLeastOneAsk(Hashtable<String, String> wh, String prefix){
    Enumeration<String> en = wh.keys();
    for (; en.hasMoreElements(); ) {
      String key = en.nextElement();
      if (key.startsWith(prefix)) {
        if (wh.get(key).equals("true")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Same decision as askAnswer, but on a table supplied by the caller. The "i"/"s" marker is
   * replaced by a fresh scan for any "true" key with the prefix.
   */
  private static boolean askAS(Hashtable<String, String> wh, String type, int sequence) {
    boolean result=true;
    boolean anyAsk = atLeastOneAsk(wh, type);
    String value=wh.get (type + sequence);
    if (!Utils.killNull(value).equals("true")) {
      if (anyAsk) {
       result=false;
      }
      else {
       if (Utils.killNull(value,"true").equals("false")) {
         result=false;
       }
      }
    }
    return result;
  }

  public static boolean askAns(Hashtable<String, String> wh, int code) {
    return askAS(wh, "i", code);
  }

  public static boolean askSub(Hashtable<String, String> wh, int sequence) {
    return askAS(wh, "s", sequence);
  }

  /**
   * No rules asks the question, and all=false skips it. When every answer has an explicit "false",
   * only all="true" keeps the question; for example, answers 1 and 2 both false with no "all" key
   * gives false. Otherwise the question is skipped only if it has sub-questions and every one of
   * them is explicitly false.
   */
  public static boolean askQuestion(MDItem screen, MDQuestion question) {
    boolean result;
    Hashtable<String, String> sa = getContent(screen, question.getQuestId());
    if (sa.size() == 0) {
      result=true;
    }else{
      if (Utils.killNull(sa.get("all"),"true").equals("false")) {
       result=false;
      }
      else{
        int i;
        Vector<String> skip = new Vector<String>();
        Vector<String> ask = new Vector<String>();
        String key;
        if(question.getAnswersCount()>0){
          for (i = 0; i < question.getAnswersCount(); i++) {
            key = "i" + question.getAnswer(i).getCode();
            if ( (sa.containsKey(key)) && (sa.get(key).equals("true"))) {
              ask.addElement(key);
            }
            else if ( (sa.containsKey(key)) && (sa.get(key).equals("false"))) {
              skip.addElement(key);
            }
          }
        }
        Vector<String> skip_s = new Vector<String>();
        Vector<String> ask_s = new Vector<String>();
        if(question.getSubsCount()>0){
          for (i = 0; i < question.getSubsCount(); i++) {
            key = "s" + question.getSubQuest(i).getSequence();
            if ( (sa.containsKey(key)) && (sa.get(key).equals("true"))) {
              ask_s.addElement(key);
            }
            else if ( (sa.containsKey(key)) && (sa.get(key).equals("false"))) {
              skip_s.addElement(key);
            }
          }
        }
        DebugMessage.println("answers:" + question.getAnswersCount() + " skip:" + skip.size() +
                             " all:" + sa.get("all"));
        if ( (question.getAnswersCount() > 0) && (skip.size() == question.getAnswersCount())) {
          return Utils.killNull(sa.get("all"), "false").equals("true");
        }
        else {
          if (question.getSubsCount() > 0) {
             return skip_s.size() != (question.getSubsCount());
          }else{
             return true;
          }
        }
      }
    }
    return result;
  }

  /**
   * Variant for a caller-supplied table. Besides all=false, it skips when the question has
   * sub-questions and askSub rejects each one, or has answers and askAns rejects each one.
   */
  public static boolean askQuestion(Hashtable<String, String> sa, MDQuestion question) {
    boolean result;
    if (sa.size() == 0) {
      result=true;
    }else {
      if (Utils.killNull(sa.get("all"),"true").equals("false")) {
       result=false;
      }
      else{
        MDSubQuest[] sq = question.getSubQuest();
        boolean ask;
        if (sq.length>0){
          ask = false;
          for (int sIdx=0; sIdx<sq.length; sIdx++){
            if(askSub(sa, sq[sIdx].getSequence())){
              ask=true;
              break;
            }
          }
          if(!ask){
            return false;
          }
        }
        MDAnswer[] xa = question.getAnswers();
        if (xa.length>0){
          ask = false;
          for (int aIdx=0; aIdx<xa.length; aIdx++){
            if(askAns(sa, xa[aIdx].getCode())){
              ask=true;
              break;
            }
          }
          if(!ask){  
            return false;
          }
        }
        return true;
      }
    }
    return result;
  }

  /**
   * The id is lowercased before lookup, matching the lowercase l<n> form that setAsk accepts. Only
   * all=false hides a label.
   */
  public static boolean askLabel(MDItem screen, String labelId) {
    boolean result;
    Hashtable<String, String> sa = getContent(screen, labelId.toLowerCase());
    if (sa.size() == 0) {
      result=true;
    }else {
      result= !Utils.killNull(sa.get("all"),"true").equals("false");
    }
    return result;
  }

}
