/*
 * A question control that shows one row per sub-question, each with a label and a single-line text
 * field, and turns each non-empty field into one stored answer. initGUI builds the rows through
 * addSubQuest and createCmp, keeping subquests and cmp as parallel lists so that index i in one
 * matches index i in the other; every lookup between field, row and sub-question goes through that
 * pairing. Field content is checked against a pattern taken from the "func" property on focus
 * loss, on editor actions and on the back key, and accepted edits record latency, mark the control
 * changed and call onAfter. Done/Next on the keyboard moves activeSq down the rows and can advance
 * the screen. With "responsive" set, onMeasure rebuilds the rows whenever the measured width
 * crosses a pixel border.
 */
package ims.mobile.ctrls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.DictAdapter;
import ims.mobile.common.Html;
import ims.mobile.common.RE;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.Vector;

public class TextTableQuest extends AbstractQuest implements TextView.OnEditorActionListener, View.OnFocusChangeListener, TextWatcher {
    /**
     * Sub-questions in display order; parallel to cmp, so an index into one must always be valid
     * for the other.
     */
    protected Vector<MDSubQuest> subquests = new Vector<MDSubQuest>();
    /**
     * Sub-question whose field gets focus on activation and from which nextSq and prevSq step; the
     * first added row becomes active if none is set.
     */
    protected MDSubQuest activeSq = null;
    /**
     * Row views holding a label at child 0 and the field at child 1; getSq4Edit finds a row
     * through the field's parent, so the stored view must be that exact parent.
     */
    protected ArrayList<ViewGroup> cmp = new ArrayList<>();
    private String dictionary = null;
    private int maxLength = 20;
    private String func = "";
    /**
     * Label share of the row width; the field gets 1 - questWeight, e.g. 0.3 gives the label 0.3
     * and the field 0.7.
     */
    protected float questWeight = 0.5f; /* 0.0 .. 1.0 */
    /**
     * Text restored by afterTextChanged when typed content is rejected; setActive refreshes it
     * from the newly active field.
     */
    private String lastProperValue = "";
    /**
     * Set after an editor action has already validated and run onAfter, so the focus loss that
     * follows only clears the flag instead of repeating that work.
     */
    boolean isEditorAction = false;
    private boolean searchBegin = true;
    private boolean hideSubQuest = false;

    public TextTableQuest(ScreenForm owner, MDQuestion question) {
        super(owner, question);
    }

    public void setProperty(String key, String val) {
        super.setProperty(key, val);
        if (key.equals("dictionary"))
            setDictionary(val);
        else if (key.equals("func"))
            setFunc(val);
        else if (key.equals("subwidth")) {
            // A weight of zero, or the literal "0", hides every label; the weight is put back to
            // 0.5 so the field's weight 1 - questWeight stays nonzero.
            questWeight = Utils.percentToFloat(val, questWeight);
            if (questWeight == 0 || val.equals("0")) {
                hideSubQuest = true;
                questWeight = 0.5f;
            }
        } else if (key.equals("responsive")) {
            responsive = val.equals("yes");
        } else if (key.equals("searchBegin")) {
            setSearchBegin(val);
        }
    }

    private boolean responsive = false;
    private boolean small = false;
    /**
     * Width in pixels below which the control counts as small; the field initializer runs after
     * the super constructor, so getProjectActivity is available here.
     */
    private int responsiveBorderPx = Utils.getPixels(getProjectActivity(), TableQuest.RESPONSIVE_BORDER_VALUE);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (responsive) {
            int specW = MeasureSpec.getSize(widthMeasureSpec);
            int specH = MeasureSpec.getSize(heightMeasureSpec);
            boolean oldSmall = small;

            // The layout mode is decided from the width the parent offers in this measure pass.
            small = specW < responsiveBorderPx;

            DebugMessage.println("specW:" + specW
                    + " specH:" + specH
                    + " density:" + getResources().getDisplayMetrics().density
                    + " responsiveBorderPx:" + responsiveBorderPx
                    + " small:" + small);
            // Only a change of mode rebuilds: reloadAnswers is called and readAns then refills the
            // new fields from the store.
            if (oldSmall != small) {
                DebugMessage.println("rebuild - responsive changed");
                reloadAnswers();
                readAns();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected boolean isResponsive() {
        // The wrapped layout applies only when the property is on and the last measured width was
        // under the border.
        return responsive && small;
    }

    public void initGUI() {
        super.initGUI();
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.TOP);

        // Both lists are cleared together so a rebuild starts with them in step.
        subquests.removeAllElements();
        cmp.clear();
        // Striping alternates only when a parity color exists and only for rows actually shown, so
        // rows A, B, C that are all asked get false, true, false.
        boolean secondLine = false;
        MDSubQuest[] os = getOrderSubQuest();
        for (int s = 0; s < os.length; s++) {
            MDSubQuest sq = os[s];
            if (SkipAskImpl.askSubQuest(getScreen().getScreen(), getQuestion(), sq)) {
                addSubQuest(sq, secondLine);
                if (getParityColor() != null) {
                    if (secondLine)
                        secondLine = false;
                    else
                        secondLine = true;
                }
            }
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        super.onFocusChange(view, hasFocus);

        // cmp is null after close, which makes late focus events do nothing.
        if (cmp != null && view instanceof EditText) {
            EditText text = (EditText) view;
            if (!hasFocus) {
                // Leaving a field with content that fails the pattern empties the field and shows
                // the message; valid content is committed unless an editor action already
                // committed it.
                String msg = checkContent(text);
                if (msg != null) {
                    text.setText("");
                    Toast.makeText(getProjectActivity(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    if (!isEditorAction) {
                        setLatency(activeSq, null);
                        setChanged();
                        onAfter();
                    } else {
                        isEditorAction = false;
                    }
                }
            } else {
                // Gaining focus makes that row's sub-question active, which also snapshots its
                // text into lastProperValue.
                MDSubQuest sq = getSq4Edit(text);
                if (sq != null)
                    setActive(sq);
            }
        }
    }

    protected String checkContent(TextView tv) {
        return checkContent(tv.getText().toString().trim(), false);
    }

    /**
     * Returns null to accept or a message to reject; only non-empty text outside typing mode is
     * tested, and only a func shaped "return /pattern/.test(value);" yields a pattern, while
     * "return true;", an empty func, any other shape (logged) and any exception accept the value.
     */
    protected String checkContent(String ret, boolean isTyping) {
        String s = null;
        try {
            String reg = getFunc();
            if (!ret.equals("") && !isTyping) {
                if (reg != null && !reg.equals("")) {
                    reg = reg.trim();
                    if (!reg.equalsIgnoreCase("return true;")) {
                        if (reg.startsWith("return /") &&
                                reg.endsWith("/.test(value);")) {
                            // Takes the text between the leading "return /" and the first
                            // "/.test(value);", so "return /^[0-9]+$/.test(value);" gives
                            // ^[0-9]+$.
                            reg = reg.substring("return /".length(), reg.indexOf("/.test(value);"));
                            RE re = new RE(reg);
                            if (!re.match(ret)) {
                                s = getProjectActivity().getString(R.string.quest_func);
                            }
                        } else {
                            DebugMessage.println(String.format("Bad regExp format %s", getFunc()), 3);
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugMessage.println(e);
        }
        return s;
    }

    public void addSubQuest(MDSubQuest sq, boolean secondLine) {
        if (activeSq == null)
            activeSq = sq;
        subquests.addElement(sq);
        ViewGroup view = createCmp(sq, secondLine);
        addView(view);

        // In the wrapped layout the inner line (child 1 of the wrapper) is stored, so cmp entries
        // are always the view that directly holds the field.
        if (isResponsive() && view.getTag().equals("ResponsiveWrap")) {
            cmp.add((ViewGroup) view.getChildAt(1));
        } else {
            cmp.add(view);
        }
    }

    public EditText getEdit4Sq(MDSubQuest sq) {
        ViewGroup view = getCmp4Sq(sq);
        return view == null ? null : getEdit4Cmp(view);
    }

    public EditText getEdit4Cmp(ViewGroup view) {
        // A wrapper passed in is first stepped into via its child 1; a plain line already has the
        // field at child 1, behind the label at child 0.
        view = isResponsive() && view.getChildAt(1) instanceof ViewGroup ? ((ViewGroup) view.getChildAt(1)) : view;
        return (EditText) view.getChildAt(1);
    }

    public MDSubQuest getSq4Edit(EditText edit) {
        // Relies on the field's parent being the very object stored in cmp; otherwise this returns
        // null.
        ViewGroup view = (ViewGroup) edit.getParent();
        return getSq4Cmp(view);
    }

    public ViewGroup getCmp4Sq(MDSubQuest sq) {
        // Index lookup across the parallel lists; a sub-question that was not shown yields null.
        int index = subquests.indexOf(sq);
        return index == -1 ? null : cmp.get(index);
    }

    public MDSubQuest getSq4Cmp(ViewGroup view) {
        int index = cmp.indexOf(view);
        return index == -1 ? null : subquests.get(index);
    }

    protected ViewGroup createCmp(MDSubQuest sq, boolean secondLine) {
        // The wrapped layout keeps the standard line, whose label is hidden, and puts a centered
        // full-width label above it in a vertical container with extra top and bottom padding.
        LinearLayout view = createStandardLine(sq, secondLine);

        if (isResponsive()) {
            LinearLayout ansView = view;
            view = new LinearLayout(getProjectActivity());
            view.setTag("ResponsiveWrap");
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            view.setOrientation(LinearLayout.VERTICAL);
            final int extraP = Utils.getPixels(getProjectActivity(), 20);
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + extraP, view.getPaddingRight(), view.getPaddingBottom() + extraP);
            // Same background rule as the standard line, so striping looks the same in both
            // layouts.
            if (secondLine && getBgColor() != null) {
                view.setBackgroundColor(getBgColor().getRGB());
            } else {
                if (getParityColor() != null) {
                    view.setBackgroundColor(getParityColor().getRGB());
                }
            }

            TextView tv = new AppCompatTextView(getProjectActivity());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setGravity(Gravity.CENTER);
            tv.setText(Html.fromHtml(getContext(),
                    getScreen().replaceVars(sq.getTxt(getProjectActivity().getProjectLocale()))));

            tv.setTextColor(getForegroundColor().getRGB());
            tv.setTextSize(getFont().getTextSize());
            tv.setTypeface(getFont().getTypeface());
            tv.getPaint().setUnderlineText(getFont().isUnderline());
            view.addView(tv);
            view.addView(ansView);
        }
        return view;
    }

    protected LinearLayout createStandardLine(MDSubQuest sq, boolean secondLine) {
        LinearLayout view = new LinearLayout(getProjectActivity());

        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.TOP);

        // Rows flagged secondLine use the background color when one is set; all other rows use the
        // parity color when one exists.
        if (secondLine && getBgColor() != null) {
            view.setBackgroundColor(getBgColor().getRGB());
        } else {
            if (getParityColor() != null) {
                view.setBackgroundColor(getParityColor().getRGB());
            }
        }

        TextView tv = new AppCompatTextView(getProjectActivity());

        // Zero width with weights lets label and field split the row by questWeight.
        tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setText(Html.fromHtml(getContext(),
                getScreen().replaceVars(sq.getTxt(getProjectActivity().getProjectLocale()))));

        ((LinearLayout.LayoutParams) tv.getLayoutParams()).gravity = Gravity.CENTER;
        ((LinearLayout.LayoutParams) tv.getLayoutParams()).weight = questWeight;
        // Hidden with GONE so the field takes the whole row; in the wrapped layout the label shown
        // above replaces it.
        if (hideSubQuest || isResponsive())
            tv.setVisibility(View.GONE);
        tv.setTextColor(getForegroundColor().getRGB());
        tv.setTextSize(getFont().getTextSize());
        tv.setTypeface(getFont().getTypeface());
        tv.getPaint().setUnderlineText(getFont().isUnderline());
        setAir(tv);
        view.addView(tv);
        EditText text = new AppCompatEditText(getProjectActivity());
        // With a dictionary the field becomes an autocomplete field fed by DictAdapter, which
        // receives the searchBegin flag.
        if (getDictionary() != null) {
            text = new AppCompatAutoCompleteTextView(getProjectActivity());
            ((AutoCompleteTextView) text).setAdapter(new DictAdapter(this, getDictionary(), isSearchBegin()));
        }
        text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) text.getLayoutParams()).gravity = Gravity.CENTER;
        ((LinearLayout.LayoutParams) text.getLayoutParams()).weight = 1.0f - questWeight;

        text.setTextColor(getForegroundColor().getRGB());
        text.setTypeface(getFont().getTypeface());
        text.setTextSize(getFont().getTextSize());
        text.getPaint().setUnderlineText(getFont().isUnderline());
        text.setInputType(InputType.TYPE_CLASS_TEXT);

        // Caps input at maxLength characters, 20 unless setMaxLength changed it before the rows
        // were built.
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getMaxLength())});
        // This control handles editor actions, focus changes and text changes for every field.
        text.setOnEditorActionListener(this);
        text.setOnFocusChangeListener(this);
        text.addTextChangedListener(this);
        // The keyboard icon is placed only after layout, when the field height used for scaling is
        // known.
        addKeybordImg2Text(text);
        setAir(text);
        view.addView(text);
        return view;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Back is caught before the IME consumes it; invalid content of the active field is only
        // reported, the text stays and the event is still passed on.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                EditText edit = getEdit4Sq(activeSq);
                if (edit != null) {
                    String msg = checkContent(edit);
                    if (msg != null) {
                        Toast.makeText(getProjectActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = super.dispatchTouchEvent(ev);
        EditText edit = getEdit4Sq(activeSq);
        // Needs the cached icon, so no hit test happens until a layout with nonzero field height
        // has cached it.
        if (ev.getAction() == MotionEvent.ACTION_UP && edit != null && keyDraw != null && getProjectActivity().isKeyboardVisible()) {
            // a touch on the keyboard icon at the right edge hides the keyboard
            if ((edit.getRight() - edit.getPaddingRight() -
                    Math.max(keyDraw.getBounds().right, keyDraw.getBounds().left)) < ev.getRawX())
                getProjectActivity().hideKeyboard(edit);
        }
        return ret;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        if (visible) {

            // When shown again each field gets the icon re-applied on its next layout pass.
            for (int i = 0; i < cmp.size(); i++) {
                ViewGroup view = cmp.get(i);
                EditText edit = getEdit4Cmp(view);

                addKeybordImg2Text(edit);
            }
        }
    }

    private Drawable keyDraw;

    /**
     * Drawable resource for the icon placed at the end of each field.
     */
    protected int getIcon() {
        return R.drawable.keyboard;
    }

    /**
     * Scales the icon to the field's inner height and shares one drawable among all fields; e.g. a
     * 60 px field with 10 px top and bottom padding and an 80 px bitmap gives scale 0.5, a 40 px
     * icon.
     */
    private Drawable getKeyboardDrawable(TextView tv) {
        Drawable drawable;
        if (keyDraw != null) {
            drawable = keyDraw;
        } else {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), getIcon());
            float scaleFactor = (tv.getHeight() - tv.getPaddingTop() - tv.getPaddingBottom()) * 1f / bm.getHeight();
            Matrix matrix = new Matrix();
            matrix.preScale(scaleFactor, scaleFactor);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            drawable = new BitmapDrawable(getResources(), bm);
            // Only cached when the field had a height, so an icon scaled before layout is not
            // reused.
            if (tv.getHeight() != 0)
                keyDraw = drawable;
        }
        return drawable;
    }

    private void addKeybordImg2Text(final TextView tv) {
        ViewTreeObserver vto = tv.getViewTreeObserver();
        // One-shot listener: it removes itself after the first layout pass that follows.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getKeyboardDrawable(tv), null);
                // Gap in pixels between the text and the icon.
                tv.setCompoundDrawablePadding(7);
                ViewTreeObserver obs = tv.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public boolean checkCanGo() {
        // 'Y' needs every field non-empty after trimming and 'O' needs at least one; any other
        // value passes, and with no rows 'Y' passes while 'O' fails.
        if (getAnswerRequired() == 'Y') {
            for (int i = 0; i < cmp.size(); i++) {
                ViewGroup view = cmp.get(i);
                EditText edit = getEdit4Cmp(view);

                String s = edit.getText().toString().trim();
                if (s.equals(""))
                    return false;
            }
            return true;
        } else if (getAnswerRequired() == 'O') {
            for (int i = 0; i < cmp.size(); i++) {
                ViewGroup view = cmp.get(i);
                EditText edit = getEdit4Cmp(view);

                String s = edit.getText().toString().trim();
                if (!s.equals(""))
                    return true;
            }
            return false;
        } else
            return true;
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        DebugMessage.println("action " + actionId + " " + event, 1);
        // Only Done and Next are handled; other actions fall through to return false.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            // The field's row must still be in cmp; after close, cmp is null and the action is
            // logged and ignored.
            if (cmp != null && view.getParent() != null && cmp.contains(view.getParent())) {
                String msg = checkContent(view);
                if (msg != null) {
                    Toast.makeText(getProjectActivity(), msg, Toast.LENGTH_SHORT).show();
                    // Returning true consumes the action, so focus stays on the invalid field.
                    return true;
                } else {
                    setLatency(activeSq, null);
                    setChanged();
                    // Only when onAfter returns true is the flag set and activeSq moved on; with
                    // no row left the keyboard is hidden and the screen goes next if isGoNext
                    // allows it.
                    if (onAfter()) {
                        isEditorAction = true;
                        if (!nextSq()) {
                            getProjectActivity().hideKeyboard(getEdit4Sq(activeSq));
                            if (isGoNext())
                                next();
                        }
                    }
                }
            } else {
                DebugMessage.println("TextView " + view + " of question " + getCtrlId() + " already closed; cmp: " + cmp);
                return false;
            }
        }
        // Returning false lets the platform's default handling of the action run.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing mode skips the pattern test; a rejected value would be put back to
        // lastProperValue, and that replace fires this watcher again with the restored text.
        String msg = checkContent(s.toString(), true);
        if (msg != null) {
            Toast.makeText(getProjectActivity(), msg, Toast.LENGTH_SHORT).show();
            s.replace(0, s.length(), lastProperValue);
        } else {
            lastProperValue = s.toString();
        }
    }

    @Override
    protected void setActive() {
        // Activation focuses the active field and shows the keyboard for it.
        super.setActive();
        EditText edit = getEdit4Sq(activeSq);
        if (edit != null) {
            edit.requestFocus();
            getProjectActivity().showKeyboard(edit);
        }
    }

    @Override
    protected void setInactive() throws ScriptGoException, ScriptBreakException {
        // Clearing focus fires onFocusChange with hasFocus false, so pending validation and
        // onAfter run before the base class deactivates.
        EditText edit = getEdit4Sq(activeSq);
        if (edit != null) {
            getProjectActivity().hideKeyboard(edit);
            edit.clearFocus();
        }
        super.setInactive();
    }

    public void setActive(MDSubQuest sub) {
        activeSq = sub;

        if (sub != null) {
            // The snapshot lets afterTextChanged restore this field's own text; sub must be one of
            // the shown sub-questions.
            lastProperValue = getEdit4Sq(activeSq).getText().toString();
        }
    }

    /**
     * With none active it starts at the first row, past the last it becomes null; e.g. three rows
     * with index 2 active gives index 3, so null and false.
     */
    public boolean nextSq() {
        if (activeSq == null && subquests.size() > 0) {
            setActive(subquests.elementAt(0));
        } else if (activeSq != null) {
            int index = subquests.indexOf(activeSq);
            index++;
            if (index < subquests.size())
                setActive(subquests.elementAt(index));
            else
                setActive(null);
        }
        return activeSq != null;
    }

    /**
     * Mirror of nextSq: none active starts at the last row, and stepping before the first leaves
     * none active.
     */
    public boolean prevSq() {
        if (activeSq == null && subquests.size() > 0) {
            setActive(subquests.elementAt(subquests.size() - 1));
        } else if (activeSq != null) {
            int index = subquests.indexOf(activeSq);
            index--;
            if (index >= 0)
                setActive(subquests.elementAt(index));
            else
                setActive(null);
        }
        return activeSq != null;
    }

    public String getDictionary() {
        return dictionary;
    }

    public void setDictionary(String dictionary) {
        // Null or empty values are ignored, keeping any dictionary set earlier.
        if (dictionary != null && !dictionary.equals(""))
            this.dictionary = dictionary;
    }

    public String getFunc() {
        return func;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    public void setSearchBegin(String value) {
        // Only the exact value "yes" enables it.
        searchBegin = value.equals("yes");
    }

    public boolean isSearchBegin() {
        return searchBegin;
    }

    /**
     * Builds a single answer with no code, the trimmed text, current time and recorded latency; an
     * empty or missing field gives null.
     */
    public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
        if (cmp == null)
            return null;
        EditText edit = getEdit4Sq(sq);
        if (edit != null && !edit.getText().toString().trim().equals("")) {
            MDSetAnswer[] msa = new MDSetAnswer[1];
            msa[0] = new MDSetAnswer();
            msa[0].code = null;
            msa[0].response = edit.getText().toString().trim();
            msa[0].time = SystemClock.currentTimeMillis();
            msa[0].latency = getLatency(sq, null);
            return msa;
        }
        return null;
    }

    protected void readAns() {
        // Walks all sub-questions of the question; store entries that do not hold exactly one
        // answer, and sub-questions without a field, are skipped.
        for (int i = 0; i < getQuestion().getSubsCount(); i++) {
            MDSubQuest sq = getQuestion().getSubQuest(i);
            MDSetAnswer[] msa = getStore(getStoreKey(sq));
            if (msa == null || msa.length != 1)
                continue;
            EditText edit = getEdit4Sq(sq);
            if (edit != null) {
                readLatency(sq, null, msa[0].latency);
                edit.setText(msa[0].response);
            }
        }
    }

    @Override
    protected void set(MDSubQuest sq, String ans) {
        // During init the store is written directly, and an empty or null answer clears it;
        // afterwards the field text is set and stored through storeAns.
        super.set(sq, ans);

        if (sq == null) {
            DebugMessage.print("Incorrect script call: 'set' for sub-question " + getCtrlId(), 2);
            return;
        }
        if (isInit()) {
            if (ans == null || ans.equals("")) {
                setStore(getStoreKey(sq), null);
            } else {
                MDSetAnswer msa = new MDSetAnswer();
                msa.code = null;
                msa.response = ans;
                msa.time = SystemClock.currentTimeMillis();
                msa.latency = getLatency(sq, null);
                setStore(getStoreKey(sq), new MDSetAnswer[]{msa});
            }
        } else {
            EditText text = getEdit4Sq(sq);
            if (ans == null) {
                text.setText("");
            } else {
                text.setText(ans);
            }
            setChanged();
            storeAns();
            repaint();
        }
    }

    public void close() {
        // Detaches this control from every field and nulls the lists; the cmp null checks
        // elsewhere make later events and calls return early.
        if (subquests != null) {
            subquests.clear();
            subquests = null;
        }
        activeSq = null;

        if (cmp != null) {
            for (ViewGroup vg : cmp) {
                EditText et = getEdit4Cmp(vg);
                et.setOnEditorActionListener(null);
                et.setOnFocusChangeListener(null);
                et.removeTextChangedListener(this);
            }
            cmp.clear();
            cmp = null;
        }
        dictionary = null;
        func = null;
        lastProperValue = null;
    }
}
