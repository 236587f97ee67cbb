/*
 * Sorts a question's selected answers or sub-questions by their text in the project locale and
 * hands the result to the ScriptJavaCall's orderImpl. setSort checks the selector form and the
 * question type. sortomizeAns or sortomizeSub then collect the chosen items into a TreeMap keyed
 * by lowercased text and pass the values on in key order.
 */
package ims.mobile.script;

import ims.mobile.common.NoEqualComparator;
import ims.mobile.common.RE;
import ims.mobile.common.RangeSet;
import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.res.RES;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class SortImpl {
  private ScriptJavaCall scriptJavaCall = null;
  
  public SortImpl(ScriptJavaCall scriptJavaCall) {
    this.scriptJavaCall = scriptJavaCall;
  }

  public void setSort(String what, AbstractQuest quest) throws ScriptRunException {

    // Answer selectors look like "i1,3-5" or just "2-4". A selector matching neither this nor the
    // sub-question pattern is ignored without error.
    if (new RE("^i?\\d+([,-]\\d+)*$", RE.MATCH_CASEINDEPENDENT).match(what)) {

      // These question types reject answer sorting with a ScriptRunException; every other type
      // proceeds.
      switch (quest.getQuestion().getQuestType()) {

        case 'N':
        case 'T':
        case 'P':
        case '2':
        case '3':
        case 'u':
        case 't':
        case 'n':
          throw new ScriptRunException(RES.get("ims.script.OrderImpl.WTF1", quest.getQuestion().getInnerId()));
        default:
          sortomizeAns(quest, what.startsWith("i") ? what.substring(1) : what  );
          break;
      }
    }
    else if (new RE("^s\\d+([,-]\\d+)*$", RE.MATCH_CASEINDEPENDENT).match(what)) {

      // Sub-question sorting is refused for a different set of types than answer sorting.
      switch (quest.getQuestion().getQuestType()) {

        case 'M':
        case 'N':
        case 'T':
        case 'P':
        case '2':
        case '3':
        case 'u':
        case 'G':
        case 'S':
        case 'U':
          throw new ScriptRunException(RES.get("ims.script.OrderImpl.WTF2", quest.getQuestion().getInnerId()));
        default:
          sortomizeSub(quest, what.startsWith("s") ? what.substring(1) : what  );
          break;
      }
    }
  }


  private void sortomizeSub(AbstractQuest question, String what) throws ScriptRunException {
    TreeMap<String, MDSubQuest> sortSub = new TreeMap<String, MDSubQuest>(new NoEqualComparator());
    RangeSet rs = RangeSet.fromString(what);

    for (Iterator<Integer> itr = rs.iterator(); itr.hasNext(); ) {
      Integer r = itr.next();

      // Selector numbers count sub-questions from 1. A number with no matching sub-question aborts
      // the sort before orderSub is called.
      MDSubQuest match = question.getQuestion().getSubQuest(r.intValue() - 1); // minus 1
      if(match == null){
        throw new ScriptRunException(RES.get("ims.script.SortImpl.WTF4", String.valueOf(r)));
      }

      // The text is lowercased before it becomes the key, so letter case does not affect the order
      // that NoEqualComparator gives the map.
      sortSub.put(clearText(match.getTxt(scriptJavaCall.getScreen().getProjectActivity().getProjectLocale())), match);
    }

    ArrayList<MDSubQuest> temp = new ArrayList<MDSubQuest>();

    for (Iterator<MDSubQuest> value_itr = sortSub.values().iterator(); value_itr.hasNext();) {
      temp.add( value_itr.next());
    }

    scriptJavaCall.orderImpl.orderSub(temp.toArray(new MDSubQuest[0]), true);
  }

  private void sortomizeAns(AbstractQuest question, String what) throws ScriptRunException {

    TreeMap<String, MDAnswer> sortAns = new TreeMap<String, MDAnswer>(new NoEqualComparator());

    RangeSet rs = RangeSet.fromString(what);
    for (Iterator<Integer> itr = rs.iterator(); itr.hasNext(); ) {
      Integer r = itr.next();

      // Unlike sub-questions, answers are looked up by answer code rather than by position. An
      // unknown code aborts the sort before anything is reordered.
      MDAnswer answer = question.getQuestion().getAnswerForCode(r);
      if(answer == null){
        throw new ScriptRunException(RES.get("ims.script.SortImpl.WTF4", String.valueOf(r)));
      }

      sortAns.put(clearText(answer.getTxt(scriptJavaCall.getScreen().getProjectActivity().getProjectLocale())), answer);
    }
    ArrayList<MDAnswer> temp = new ArrayList<MDAnswer>();

    for (Iterator<MDAnswer> value_itr = sortAns.values().iterator(); value_itr.hasNext(); ) {
      temp.add( value_itr.next());
    }
    // The array follows the map's key order, so orderAns receives the selected answers already
    // sorted by text.
    scriptJavaCall.orderImpl.orderAns(temp.toArray(new MDAnswer[0]), true);
  }


  private String clearText(String str){
    return str.toLowerCase();
  }


}
