/*
 * Base for question controls that tie one MDQuestion to an item on a screen form, show its answers
 * and save what the respondent picks. Activation greys the border. Inactivation checks checkCanGo,
 * restores the border and, if the control changed, writes answers to storage (one key per
 * subquestion) and runs the screen's after-script. onAfter takes the same path and also wraps
 * storing in quota calls for the interview address. Answers can also be copied to and from an
 * address field, per-answer latency is summed in milliseconds, and subclasses supply clear,
 * readAns, getAnswersSet and checkCanGo.
 */
package ims.mobile.ctrls;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import ims.mobile.common.Color;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.OtherException;
import ims.mobile.common.RE;
import ims.mobile.common.SqAction;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.db.TargetStorage;
import ims.mobile.lib.R;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDDynaAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.quest.MDVirtItem;
import ims.mobile.quota.IneffectiveInterviewException;
import ims.mobile.quota.SetQuota;
import ims.mobile.script.CSVDbImpl;
import ims.mobile.script.GlobalsImpl;
import ims.mobile.script.OrderImpl;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.store.MDStoreKey;
import ims.mobile.target.IMSAddressField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Listens to focus changes of its own child views so that touching any of them activates this
 * control.
 */
public abstract class AbstractQuest extends AbstractItem implements View.OnFocusChangeListener {

    /**
     * Never null once the constructor returns; ids, store keys, labels and answer lists all come
     * from it.
     */
    private MDQuestion question;

    public AbstractQuest(ScreenForm screen, MDQuestion question) {
        super(screen);

        if (question == null) {
            throw new IllegalArgumentException("question is null");
        }

        // Must be assigned before needReloadAns runs below, because that method reads the
        // question's answers.
        this.question = question;

        setFocusable(true);

        // First call only seeds the set of shown answer codes; its result is ignored here.
        needReloadAns();
    }

    @Override
    public void initGUI() throws OtherException, ExcludeException {
        super.initGUI();
        setFocusableInTouchMode(true); // umożliwenie wpisywania tekstu
    }

    /**
     * key must not be null. goNext becomes true only for exactly "true" or "yes"; any other value
     * turns it off. A positive air is turned into pixels with Utils.getPixels, while zero or
     * negative values stay as they are, so setAir ignores them. Other keys are handled only by the
     * superclass.
     */
    @Override
    public void setProperty(String key, String val) {
        super.setProperty(key, val);

        if (key.equals("goNext")) {
            setGoNext(val.equals("true") || val.equals("yes"));
        } else if (key.equals("air")) {
            air = Utils.StrToInt(val);

            if (air > 0) {
                air = Utils.getPixels(getProjectActivity(), air);
            }
        }
    }

    /**
     * Saved by setActive before the border turns grey and put back by setInactive.
     */
    private Color defBorderColor;

    /**
     * When null, getActiveColor falls back to the foreground color.
     */
    private Color activeColor;
    /**
     * Starts true, so the first inactivation or onAfter stores answers even if nothing was picked.
     */
    private boolean changed = true;

    /**
     * Only 'Y' counts as required in isAnswerRequired; any other char means optional.
     */
    private char answerRequired = 'Y';

    /**
     * While true, setVisible(true) is ignored, so the control cannot be shown again until
     * setHidden(false).
     */
    private boolean hidden = false;

    /**
     * Keys are the string "all", an MDAnswer, or an SqAction for a subquestion and answer pair;
     * values are milliseconds.
     */
    private Hashtable<Object, Long> latency = new Hashtable<Object, Long>();

    private ProgressDialog loading;

    /**
     * Set when onAfterWithException has stored and run the after-script, and cleared on
     * activation, so a later setInactive does not store and run the script a second time.
     */
    private boolean isOnAfter = false;

    protected boolean goNext = true;

    /**
     * Margin in pixels applied by setAir; -1 or any value not above zero means no margin.
     */
    protected int air = -1; // odstęp

    /**
     * Codes of the answers currently allowed by SkipAskImpl; stays null until needReloadAns runs
     * for the first time.
     */
    private ArrayList<Integer> asked = null;

    public boolean isChanged() {
        return changed;
    }

    public void setChanged() {
        changed = true;
    }

    public void setUnchanged() {
        changed = false;
    }

    public boolean isGoNext() {
        return goNext;
    }

    public void setGoNext(boolean goNext) {
        this.goNext = goNext;
    }

    private String addressFieldName = null;

    public String getAddressFieldName() {
        return addressFieldName;
    }

    public void setAddressFieldName(String addressFieldName) {
        // A blank name is stored as null, so storeAddressField and readAddressField skip it.
        if (addressFieldName != null && addressFieldName.trim().equals("")) {
            this.addressFieldName = null; // aby nie wypełniać pola wartością pustą
        } else {
            this.addressFieldName = addressFieldName;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding always passes, but showing is skipped while hidden. Labels whose ctrlId matches
        // the inner id, ignoring case, follow the same visibility.
        if (!(isHidden() && visible == true)) {
            String innerId = getQuestion().getInnerId();

            // On a virtual screen the inner id carries a prefix, so labels are matched by the base
            // id. If no base id is found, the id is null and no label matches.
            if (getScreen().getScreen() instanceof MDVirtItem) {
                innerId = getBaseInnerId(innerId);
            }

            DebugMessage.println("setVisible " + getQuestion().getInnerId() + "(" + innerId + ") " + visible);

            super.setVisible(visible);

            for (int i = 0; i < getScreen().getItems().length; i++) {
                if (getScreen().getItems()[i] instanceof Label) {
                    Label label = (Label) getScreen().getItems()[i];

                    if (label.getCtrlId() != null && label.getCtrlId().equalsIgnoreCase(innerId)) {
                        label.setVisible(visible);
                    }
                }
            }
        }
    }

    /**
     * Uses the same id rules as setVisible and returns the first matching label, or null.
     */
    public Label getLabel() {
        String innerId = getQuestion().getInnerId();

        if (getScreen().getScreen() instanceof MDVirtItem) {
            innerId = getBaseInnerId(innerId);
        }

        for (int i = 0; i < getScreen().getItems().length; i++) {
            if (getScreen().getItems()[i] instanceof Label) {
                Label label = (Label) getScreen().getItems()[i];

                if (label.getCtrlId() != null && label.getCtrlId().equalsIgnoreCase(innerId)) {
                    return label;
                }
            }
        }

        return null;
    }

    /*
     * Uzyskanie bazowego innerId z elementu wirtualnego
     * 
     * @param String Inner identyfikator
     * 
     * @return Bazowy innerId (w formacie q123) lub null
     */
    private String getBaseInnerId(String id) {
        // Matches any number of "L<digits>" prefixes followed by "q<digits>", ignoring case; group
        // 2 is the q part, so "L2L5q12" gives "q12" and "x12" gives null.
        RE re = new RE("^(L\\d+)*(q\\d+)$", RE.MATCH_CASEINDEPENDENT);

        return re.match(id) ? re.getParen(2) : null;
    }

    public String getQuestId() {
        return question.getQuestId();
    }

    public String getCtrlId() {
        return question.getInnerId();
    }

    public MDQuestion getQuestion() {
        return question;
    }

    protected void rpt() {
        repaint();
    }

    public char getAnswerRequired() {
        return answerRequired;
    }

    public void setAnswerRequired(char answerRequired) {
        this.answerRequired = answerRequired;
    }

    public boolean isAnswerRequired() {
        return answerRequired == 'Y';
    }

    public Color getActiveColor() {
        return (activeColor == null) ? getForegroundColor() : activeColor;
    }

    public void setActiveColor(Color activeColor) {
        this.activeColor = activeColor;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Clears or sets the flag before calling setVisible, so setHidden(false) is able to show the
     * control again.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;

        setVisible(!hidden);
    }

    private ScriptJavaCall script;

    protected ScriptJavaCall getScript() {
        return script;
    }

    protected void setScript(ScriptJavaCall script) {
        this.script = script;
    }

    /**
     * Answers come in the order set by script, or in the question's own order when OrderImpl
     * returns null. Dynamic answers from the CSV source are appended after them in a new array.
     */
    public MDAnswer[] getOrderAnswers() {
        MDAnswer[] oa = OrderImpl.orderAns(getScreen().getSetScreen(), getQuestion());

        if (oa == null) {
            oa = getQuestion().getAnswers();
        }

        MDAnswer[] da = CSVDbImpl.dynaAns(getScreen().getSetScreen(), getQuestion());

        if (da != null) {
            ArrayList<MDAnswer> ret = new ArrayList<MDAnswer>(Arrays.asList(oa));
            ret.addAll(Arrays.asList(da));

            oa = ret.toArray(new MDAnswer[0]);
        }

        return oa;
    }

    /**
     * Same as getOrderAnswers for subquestions, but without any dynamic additions.
     */
    public MDSubQuest[] getOrderSubQuest() {
        MDSubQuest[] os = OrderImpl.orderSub(getScreen().getSetScreen(), getQuestion());

        if (os == null) {
            os = getQuestion().getSubQuest();
        }

        return os;
    }

    public abstract void clear();

    /**
     * Each of the three script runners does nothing while no script is set.
     */
    public void executeScriptUncond() throws ScriptRunException, ScriptGoException, ScriptBreakException {
        if (getScript() != null) {
            getScript().executeScriptUncond();
        }
    }

    public void executeScriptBefore() throws ScriptRunException, ScriptGoException, ScriptBreakException {
        if (getScript() != null) {
            getScript().executeScriptBefore();
        }
    }

    public void executeScriptAfter() throws ScriptRunException, ScriptGoException, ScriptBreakException {
        if (getScript() != null) {
            getScript().executeScriptAfter();
        }
    }

    protected MDStoreKey getStoreKey() {
        return getStoreKey(null);
    }

    /**
     * The key pairs the question id with the subquestion id, or with null when the question has no
     * subquestion.
     */
    protected MDStoreKey getStoreKey(MDSubQuest sq) {
        return (sq == null) ? new MDStoreKey(getQuestion().getQuestId(), null) : new MDStoreKey(getQuestion().getQuestId(), sq.getId());
    }

    /**
     * Writes to the midlet storage, marks the screen's last store, and then exports the answers to
     * the address field if one is configured.
     */
    public void setStore(MDStoreKey sk, MDSetAnswer[] isa) {
        getScreen().getMidlet().getStorage().set(sk, isa);
        getScreen().setLastStore();

        storeAddressField(isa);
    }

    public MDSetAnswer[] getStore(MDStoreKey sk) {
        return getStore(sk, true);
    }

    public MDSetAnswer[] getStore(MDStoreKey sk, boolean fromTemp) {
        return getScreen().getMidlet().getStorage().get(sk, fromTemp);
    }

    /**
     * sqId is a 1-based subquestion number; a null sqId, or one that StrToInt maps to -1, means no
     * subquestion. Each entry that is a known answer code is set as that answer, and any other
     * entry is set as text. For example, set("2", {"3","abc"}) uses subquestion index 1, answer
     * code 3 if it exists, and the text "abc".
     */
    public void set(String sqId, String[] ans) {
        MDSubQuest sq = null;

        if (sqId != null && Utils.StrToInt(sqId) != -1) {
            sq = getQuestion().getSubQuest(Utils.StrToInt(sqId) - 1);
        }

        for (int i = 0; i < ans.length; i++) {
            MDAnswer a = null;

            if (Utils.StrToInt(ans[i]) != -1) {
                a = getQuestion().getAnswerForCode(Utils.StrToInt(ans[i]));
            }

            if (a == null) {
                set(sq, ans[i]);
            } else {
                set(sq, a);
            }
        }
    }

    /**
     * Here it only logs the call as "(innerId,s<sequence>,text);".
     */
    protected void set(MDSubQuest sq, String ans) {
        if (sq == null) {
            DebugMessage.println("(" + getQuestion().getInnerId() + "," + ans + ");", 1);
        } else {
            DebugMessage.println("(" + getQuestion().getInnerId() + ",s" + sq.getSequence() + "," + ans + ");", 1);
        }
    }

    /**
     * Here it only logs the call with the answer code in the same form as the text overload.
     */
    protected void set(MDSubQuest sq, MDAnswer ans) {
        if (sq == null) {
            DebugMessage.println("(" + getQuestion().getInnerId() + "," + ans.getCode() + ");", 1);
        } else {
            DebugMessage.println("(" + getQuestion().getInnerId() + ",s" + sq.getSequence() + "," + ans.getCode() + ");", 1);
        }
    }

    /**
     * Takes focus, saves the current border and draws a grey one. It also clears isOnAfter so a
     * later inactivation can store again.
     */
    protected void setActive() {
        super.setActive();

        requestFocus();

        defBorderColor = getBorderColor();
        setBorderColor(new Color(android.graphics.Color.GRAY));

        DebugMessage.println(getQuestion().getInnerId(), 1);

        isOnAfter = false;
    }

    /**
     * isNaviNext can return null. When checkCanGo fails and the direction is null, the method
     * returns early: the control keeps its grey border and nothing is stored. When moving forward
     * on a visible control, it shows a one-second alert and throws ScriptGoException back to this
     * screen and control. Moving back, or a hidden control, goes on as if the answer were valid.
     */
    protected void setInactive() throws ScriptGoException, ScriptBreakException {
        DebugMessage.println(getCtrlId() + " isNaviNext:" + getScreen().getMidlet().isNaviNext() + " canGo:" + checkCanGo());

        if (!checkCanGo()) {
            if (getScreen().getMidlet().isNaviNext() == null) {

                return;
            } else if (getScreen().getMidlet().isNaviNext() && isVisible() == true) {
                getScreen().getMidlet().alert(getContext().getString(R.string.int_ansRequired), 1000L);

                throw new ScriptGoException(getScreen().getScreen().getInnerId(), getCtrlId());
            }
        }

        setBorderColor(defBorderColor);

        super.setInactive();

        // Skipped when onAfter has already stored and run the script since the last activation.
        if (isChanged() && !isOnAfter) {
            storeAns();

            after();
        }
    }

    public abstract MDSetAnswer[] getAnswersSet(MDSubQuest sq);

    /**
     * With a null subquestion on a question that has subquestions, joins every subquestion's
     * answer set into one array, or returns null when all are empty. In any other case it returns
     * getAnswersSet(sq) unchanged.
     */
    public MDSetAnswer[] getAnswersSetWithNull(MDSubQuest sq) {
        if (sq == null && getQuestion().getSubsCount() > 0) {
            ArrayList<MDSetAnswer> msa = new ArrayList<MDSetAnswer>();

            for (int i = 0; i < getQuestion().getSubsCount(); i++) {
                MDSubQuest sub = getQuestion().getSubQuest(i);

                MDSetAnswer[] ans = getAnswersSet(sub);

                if (ans != null && ans.length > 0) {
                    msa.addAll(Arrays.asList(ans));
                }
            }

            return (msa.size() == 0) ? null : msa.toArray(new MDSetAnswer[0]);
        } else {
            return getAnswersSet(sq);
        }
    }

    protected abstract void readAns();

    /**
     * Stores one key for a plain question, otherwise one key per subquestion; null answer sets are
     * stored too.
     */
    public void storeAns() {
        if (getQuestion().getSubsCount() == 0) {
            setStore(getStoreKey(), getAnswersSet(null));
        } else {
            for (int i = 0; i < getQuestion().getSubsCount(); i++) {
                MDSubQuest sq = getQuestion().getSubQuest(i);

                setStore(getStoreKey(sq), getAnswersSet(sq));
            }
        }
    }

    /**
     * Moves to the next item on the same screen, or asks the activity to go on when this is the
     * last one.
     */
    protected void next() {
        AbstractItem n = getScreen().nextf(this);

        if (n != null) {
            getScreen().setActive(n);
        } else {
            getScreen().getProjectActivity().next();
        }
    }

    /**
     * Returns false whenever an exception is caught. A quota IneffectiveInterviewException opens a
     * non-cancellable dialog: one button ends the interview with code 'Q' and the other just
     * closes it. Script go and break exceptions are swallowed, and a NullPointerException is only
     * logged.
     */
    protected boolean onAfter() {
        DebugMessage.println(getQuestion().getInnerId(), 1);
        boolean stored = false;

        try {
            stored = onAfterWithException();
        } catch (IneffectiveInterviewException ei) {
            AlertDialog.Builder adb = new AlertDialog.Builder(getProjectActivity()).setTitle(R.string.int_quotaInfo)
                    .setPositiveButton(R.string.int_quotaBreak, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AbstractQuest.this.getProjectActivity().endInterview('Q');
                        }
                    }).setNegativeButton(R.string.int_quotaChange, null).setCancelable(false)
                    .setIcon(R.drawable.quota);
            adb.create();
            adb.show();
        } catch (ScriptGoException eg) {
        } catch (ScriptBreakException eb) {
        } catch (NullPointerException en) {
            DebugMessage.println(en);
        }

        return stored;
    }

    /**
     * Does nothing on a closed screen or an unchanged control. Returns true only after the answers
     * are stored and after() completes without throwing.
     */
    protected boolean onAfterWithException() throws IneffectiveInterviewException, ScriptGoException, ScriptBreakException {
        boolean stored = false;

        if (getScreen().isClosed()) {
            DebugMessage.println("Screen already closed", 2);
        } else if (isChanged()) {
            isOnAfter = true;

            try {
                // PROGRESS_REMOVE is called before storing, and PROGRESS_ADD sits in the finally
                // block, so it runs for this address and question even if storeAns throws.
                new SetQuota(getProjectActivity()).addQuotaForQuest(getProjectActivity().getInterviewView().getAddress().addressId, getQuestId(), SetQuota.PROGRESS_REMOVE);

                storeAns();
            } finally {
                new SetQuota(getProjectActivity()).addQuotaForQuest(getProjectActivity().getInterviewView().getAddress().addressId, getQuestId(), SetQuota.PROGRESS_ADD);
            }

            after();

            stored = true;
        }

        return stored;
    }

    /*
     * Gdy podpięty skrypt po wyjściu z ekranu, to go uruchamiamy. Następnie ustawiamy ekran jako niezmieniony lub blokujemy wywołanie skryptu.
     */
    private void after() throws ScriptGoException, ScriptBreakException {
        // setUnchanged runs only if the 'a' script ends normally, so a go or break exception
        // leaves the control marked changed. skipAfter(true) is set in every case.
        try {
            getScreen().executeScript(this, 'a');

            setUnchanged();
        } finally {
            getScreen().skipAfter(true);
        }
    }

    public abstract boolean checkCanGo();

    /**
     * The key is chosen as in setLatency; with no entry, it falls back to the screen's current
     * latency. Milliseconds are rounded to seconds, so 2499 gives 2 and 2500 gives 3.
     */
    protected int getLatency(MDSubQuest sq, MDAnswer ans) {
        Long ret;

        if (sq == null && ans == null) {
            ret = latency.get("all");
        } else if (sq == null) {
            ret = latency.get(ans);
        } else {
            ret = latency.get(new SqAction(sq, ans));
        }

        if (ret == null) {
            ret = getScreen().getLatency();
        }

        return (int) Math.round(ret.longValue() / 1000.0);
    }

    protected void setLatency(MDSubQuest sq, MDAnswer ans) {
        Object o = ans;

        // Key choice: no subquestion and no answer gives "all", a subquestion gives an SqAction,
        // and otherwise the answer itself is the key.
        if (sq == null && ans == null) {
            o = "all";
        } else if (sq != null) {
            o = new SqAction(sq, ans);
        }

        long l = latency.containsKey(o) ? latency.get(o).longValue() : 0;

        // Adds the screen's current latency to any earlier total, so repeated picks of the same
        // answer add up.
        latency.put(o, (Long) (getScreen().getLatency() + l));

        getScreen().setLastStore();
    }

    /**
     * Seeds a key from saved seconds only when it is absent, so 3 becomes 3000 ms, while an
     * existing value is kept and only logged.
     */
    protected void readLatency(MDSubQuest sq, MDAnswer ans, int oldLatency) {
        Object o = ans;

        if (sq == null && ans == null) {
            o = "all";
        } else if (sq != null) {
            o = new SqAction(sq, ans);
        }

        DebugMessage.println(getCtrlId() + " - " + o + " found: " + latency.containsKey(o) + " lat size:" + latency.size() + " oldLatency:" + oldLatency);

        if (!latency.containsKey(o)) {
            latency.put(o, (Long) (oldLatency * 1000L));
        } else {
            DebugMessage.println("latency:" + String.valueOf(latency.get(o)));
        }
    }

    /**
     * Joins all responses with commas, so "a" and "b" give "a,b"; null or empty input gives an
     * empty string. The result is published as a global under the lower-cased field name. If the
     * activity knows the field, it is also written to storage key "f"+index and to the address
     * record, which TargetStorage saves. Failures there are only logged.
     */
    private void storeAddressField(MDSetAnswer[] isa) {
        if (getAddressFieldName() != null) {
            String response = "";

            if (isa != null && isa.length > 0) {
                for (int i = 0; i < isa.length; i++) {
                    response += (i == 0 ? "" : ",") + isa[i].response;
                }
            }

            GlobalsImpl.putGlobal(getScreen(), getQuestId(), getAddressFieldName().toLowerCase(), response);

            IMSAddressField field = getProjectActivity().getIMSAddressField(getAddressFieldName());

            if (field != null) {
                getProjectActivity().getStorage().set(new MDStoreKey("f" + field.index, null), new MDSetAnswer[] { new MDSetAnswer(null, response) });

                // Oprócz zmiany w projectActivity to zmieniamy wartość w bazie danych (target)
                try {
                    getProjectActivity().getInterviewView().getAddress().setFieldAsStr(field.index, response);

                    TargetStorage ts = new TargetStorage(getProjectActivity());
                    ts.putAddress(getProjectActivity().getInterviewView().getAddress());
                    ts.close();
                } catch (Exception e) {
                    DebugMessage.println(e);
                }
            }
        }
    }

    /**
     * Copies a String value from the named global into this question's storage. Single questions
     * take one matching answer, multi questions take each trimmed comma-separated part that
     * matches, and text questions take the value as is. It writes directly to storage, so the
     * value is not exported back and the last store is not marked.
     */
    protected void readAddressField() {
        if (getAddressFieldName() != null) {
            Object dbValue = GlobalsImpl.getPub(getAddressFieldName());

            if (dbValue != null) {
                DebugMessage.println("field:" + getAddressFieldName() + " questId:" + getQuestId() + " innerId:" + getCtrlId() + " dbValue:" + dbValue);

                if (dbValue instanceof String) {
                    ArrayList<MDSetAnswer> ret = new ArrayList<MDSetAnswer>();

                    if (getQuestion().isSingle()) {
                        MDAnswer ans = getDynaAnswerForText((String) dbValue);

                        if (ans != null) {
                            ret.add(getSetAnswer(Integer.valueOf(ans.getCode()), (String) dbValue));
                        }
                    } else if (getQuestion().isMulti()) {
                        ArrayList<String> vals = Utils.extractValues((String) dbValue, ",");

                        for (String resp : vals) {
                            if (resp != null) {
                                resp = resp.trim();

                                MDAnswer ans = getDynaAnswerForText(resp);

                                if (ans != null) {
                                    ret.add(getSetAnswer(Integer.valueOf(ans.getCode()), resp));
                                }
                            }
                        }
                    } else if (getQuestion().isText()) {
                        // A numeric question ('N') skips a value that StrToInt maps to -1, such as
                        // "abc" or "-1", and stores nothing.
                        if (getQuestion().getQuestType() == 'N' && Utils.StrToInt((String) dbValue) == -1) {
                            return;
                        }

                        ret.add(getSetAnswer(null, (String) dbValue));
                    }

                    // Storage is written only when at least one answer matched.
                    if (ret.size() > 0) {
                        MDSetAnswer[] isa = ret.toArray(new MDSetAnswer[0]);

                        getScreen().getMidlet().getStorage().set(getStoreKey(), isa);
                    }
                } else {
                    DebugMessage.println(new IllegalStateException("Address field value have to be String"));
                }
            }
        }
    }

    private MDSetAnswer getSetAnswer(Integer code, String resp) {
        MDSetAnswer msa = new MDSetAnswer(code, resp);

        // Stamps the answer with the current clock time, like an answer given in the interview.
        msa.time = SystemClock.currentTimeMillis();

        return msa;
    }

    /**
     * First looks for a shown answer whose code equals the numeric value, then for a shown dynamic
     * answer whose text in the project locale equals the response exactly. A number with no shown
     * code, such as "7", falls through to the text search.
     */
    private MDAnswer getDynaAnswerForText(String response) {
        MDAnswer[] answers = getOrderAnswers();

        MDAnswer ans = null;

        int code = Utils.StrToInt(response);

        if (code != -1) {
            for (MDAnswer a : answers) {
                if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), a)) {
                    if (a.getCode() == code) {
                        return a;
                    }
                }
            }
        }

        for (MDAnswer a : answers) {
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), a)) {
                if (a instanceof MDDynaAnswer) {
                    if (((MDDynaAnswer) a).getTxt(getProjectActivity().getProjectLocale()).equals(response)) {
                        ans = a;

                        break;
                    }
                }
            }
        }

        return ans;
    }

    /**
     * Pokazuje indykator ładowania
     * 
     * @param message Id wiadomości
     */
    public void loading(int message) {
        // The dialog cannot be cancelled by the user; reloadAnswers closes it once the GUI is
        // rebuilt.
        this.loading = new ProgressDialog(getProjectActivity());
        loading.setMessage(getProjectActivity().getString(message));
        loading.setIndeterminate(false);
        loading.setCancelable(false);
        loading.show();

        DebugMessage.println("start");
    }

    /**
     * Ponowne wczytanie odpowiedzi.
     */
    public void reloadAnswers() {
        // Empties the control before initGUI so the rebuilt views replace the old ones rather than
        // being added to them.
        removeAllViews();

        initGUI();

        if (this.loading != null) {
            this.loading.cancel();
        }

        DebugMessage.println("stop");
    }

    /**
     * Returns the code of the first Other answer. Otherwise it returns one above the highest code:
     * codes 1, 2 and 7 give 8, and an empty array gives 1 because the maximum starts at 0.
     */
    protected int getOtherCode(MDAnswer[] answers) {
        int maxCode = 0;

        for (MDAnswer ans : answers) {
            if (ans instanceof MDOtherAnswer) {
                return ans.getCode();
            }

            maxCode = Math.max(maxCode, ans.getCode());
        }

        return maxCode + 1;
    }

    /**
     * msa.code must be non-null. A dynamic answer whose text equals the response wins at once.
     * Otherwise the first answer with an equal code wins, but only until an Other answer with that
     * code is met; after that, the Other answer is returned unless a text match follows. For
     * answers [1, Other 9, dyna "x"], code 9 with "x" gives the dynamic answer, and code 9 with
     * "y" gives Other 9.
     */
    protected MDAnswer getDynaAnswerForMDSet(MDAnswer[] answers, MDSetAnswer msa) {
        MDAnswer other = null;

        for (MDAnswer ans : answers) {
            if (ans instanceof MDOtherAnswer && ans.getCode() == msa.code.intValue()) {
                other = ans;
            }

            if ((ans instanceof MDDynaAnswer && ((MDDynaAnswer) ans).getTxt(getProjectActivity().getProjectLocale()).equals(msa.response))
                    || (other == null && ans.getCode() == msa.code.intValue())) {
                return ans;
            }
        }

        return other;
    }

    protected String getAnswerText(MDAnswer ans) {
        String txt = ans.getTxt(getProjectActivity().getProjectLocale());

        // Dynamic answers show their stored response in place of the localized text.
        if (ans instanceof MDDynaAnswer) {
            txt = ((MDDynaAnswer) ans).getResp();
        }

        return txt;
    }

    @Override
    public void addView(View child) {
        // Set on every child so a focused child activates this control through onFocusChange.
        child.setOnFocusChangeListener(this);

        super.addView(child);
    }

    public void onFocusChange(View view, boolean hasFocus) {
        // Only gaining focus on an inactive control triggers activation, which avoids activating
        // it again.
        if (hasFocus && !isActive()) {
            getScreen().setActive(this);
        }
    }

    /*
     * Sprawdza, czy konieczne jest ponowne wczytanie odpowiedzi.
     * 
     * @return true, jeżeli wymagane
     */
    public boolean needReloadAns() {
        // Syncs asked with the answers SkipAskImpl now allows: newly shown codes are added and no
        // longer shown codes are removed. It returns true if anything changed; the first call only
        // seeds the set and does not log. With asked {1,2} and answers 2 and 3 now shown, code 3
        // is added, code 1 is removed and the result is true.
        boolean ret = false;

        boolean isFirst = false;

        if (asked == null) {
            isFirst = true;
            asked = new ArrayList<Integer>();
        }

        for (MDAnswer ans : getQuestion().getAnswers()) {
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans)) {
                if (!asked.contains(ans.getCode())) {
                    ret = true;

                    asked.add(ans.getCode());
                }
            } else {
                if (asked.contains(ans.getCode())) {
                    ret = true;

                    // Integer.valueOf makes this remove the code as an object, not the element at
                    // that index.
                    asked.remove(Integer.valueOf(ans.getCode()));
                }
            }
        }

        if (!isFirst) {
            DebugMessage.println(getCtrlId() + " needReloadAns:" + ret + " toAsk:" + asked);
        }

        return ret;
    }

    /*
     * Ustawia odstęp
     * 
     * @param View object do którego trzeba ustawić odstęp
     * 
     */
    protected void setAir(View view) {
        // Every Throwable is logged and none reaches the caller. Views whose layout params are not
        // margin params get no margin, and only a log entry records it.
        try {
            if (air > 0) {
                if (view.getLayoutParams() != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    // All four margins get the same air value in pixels.
                    params.setMargins(air, air, air, air);
                } else {
                    throw new Exception("Can't set air to question. InnerId:" + getCtrlId() + " type:" + getQuestion().getQuestType());
                }

            }
        } catch (Throwable e) {
            DebugMessage.println(e);
        }
    }
}
