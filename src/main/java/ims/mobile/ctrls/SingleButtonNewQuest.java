/*
 * Single-choice question control that shows each askable answer as a toggle button. The buttons
 * sit in a wrapping flow layout, or in a fixed-column grid when the button width is given as a
 * percentage. A click replaces the selection with that answer, records latency, notifies the
 * change and may advance the screen. The selection lives in selected, which setSelected keeps to
 * at most one answer. getAnswersSet turns it into stored answers, readAns rebuilds it from the
 * store, and the two set overloads apply values assigned from outside. Each button's view id
 * equals its index in answers, which links onClick and invalidateFlow back to the list.
 */
package ims.mobile.ctrls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import ims.mobile.common.Color;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.Html;
import ims.mobile.common.OtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.layouts.ExpandableHeightGridView;
import ims.mobile.common.layouts.FlowLayout;
import ims.mobile.lib.R;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;

public class SingleButtonNewQuest extends AbstractQuest implements View.OnClickListener
{
    /**
     * Bitmap drawn centred on checked buttons. It is loaded only when the checkImg property is
     * set; otherwise it stays null and no overlay is drawn.
     */
    private Bitmap check;

    /**
     * The askable answers in display order. Each index doubles as the view id of its button.
     */
    protected ArrayList<MDAnswer> answers = new ArrayList<MDAnswer>();
    protected ArrayList<MDAnswer> selected = new ArrayList<MDAnswer>();
    private FlowLayout flow;
    protected ExpandableHeightGridView grid;
    /**
     * Both default sizes come from Utils.getPixels with 100.
     */
    private int buttonWidth = Utils.getPixels(getProjectActivity(), 100);
    private int buttonHeight = Utils.getPixels(getProjectActivity(), 100);
    /**
     * Zero selects the flow layout. Only a percentage button width sets it positive, and it must
     * be set before initGUI because the layout is chosen there.
     */
    private int colCount = 0;
    /**
     * While null, buttons use the newtoggle drawable instead of a solid colour.
     */
    private Color buttonColor = null;
    private String checkImg = null;

    public SingleButtonNewQuest(ScreenForm screen, MDQuestion question)
    {
        super(screen, question);
    }

    public void setProperty(String key, String val)
    {
        super.setProperty(key, val);
        // Keys are matched exactly. Any other key is handled only by the superclass.
        if (key.equals("buttonWidth"))
            setButtonWidth(val);
        else if (key.equals("buttonHeight"))
            setButtonHeight(val);
        else if (key.equals("checkImg"))
            setCheckImg(val);
    }

    public void initGUI()
    {
        DebugMessage.println("sq", 1);
        super.initGUI();

        answers.clear();
        selected.clear();

        // Answers are filtered through SkipAskImpl.askAnswer. addAnswer throws for other and
        // exclusive answers, which aborts initGUI.
        MDAnswer[] oa = getOrderAnswers();
        for (int i = 0; i < oa.length; i++)
        {
            MDAnswer ans = oa[i];

            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans))
                addAnswer(ans);
        }

        int margin = Utils.getPixels(getProjectActivity(), 4);
        // A positive air value widens the base margin.
        if (air > 0)
            margin += air;

        ImgAdapter adapter = new ImgAdapter();
        if (colCount <= 0)
        {
            flow = new FlowLayout(getProjectActivity());
            flow.setOrientation(LinearLayout.HORIZONTAL);
            flow.setGravity(Gravity.TOP | Gravity.LEFT);

            boolean newLine = false;
            for (int i = 0; i < adapter.getCount(); i++)
            {
                // Separator answers get no view in the flow. They only force the next button onto
                // a new row, and consecutive separators act as one. For example, with A,
                // separator, B, C: A is on the first row, B starts a new row, and C follows B.
                if (answers.get(i) instanceof MDSepAnswer)
                    newLine = true;
                else
                {
                    FlowLayout.LayoutParams flowParams = new FlowLayout.LayoutParams(getButtonWidth(), getButtonHeight());
                    flowParams.setMargins(margin, margin, margin, margin);
                    flowParams.newLine = newLine;
                    if (newLine)
                        newLine = false;
                    // Buttons come from the adapter with id i, so ids still match answer indexes
                    // when separators are skipped.
                    flow.addView(adapter.getView(i, null, null), flowParams);
                }
            }
            addView(flow);
        }
        else
        {
            grid = new ExpandableHeightGridView(getProjectActivity());
            grid.setExpanded(true);
            grid.setAdapter(adapter);
            grid.setNumColumns(colCount);
            grid.setStretchMode(ExpandableHeightGridView.STRETCH_COLUMN_WIDTH);
            // Grid spacing is twice the margin, matching the gap between two adjacent margined
            // buttons in the flow.
            grid.setVerticalSpacing(margin * 2);
            grid.setHorizontalSpacing(margin * 2);

            addView(grid);
        }

        if (checkImg != null)
            loadCheckImg();
    }

    public void onClick(View v)
    {
        // The view id is the answer's index in answers.
        MDAnswer ans = answers.get(v.getId());
        DebugMessage.println("id " + v.getId() + " " + ans, 1);
        setSelected(ans);
        setChanged();
        // Advances only if onAfter accepts the change and isGoNext is set.
        if (onAfter())
            if (isGoNext())
                next();
    }

    public boolean checkCanGo()
    {
        return !isAnswerRequired() || selected.size() != 0;
    }

    public void addAnswer(MDAnswer ans)
    {
        // The button control cannot hold these answer types, so it throws; initGUI propagates the
        // exception.
        if (ans instanceof MDOtherAnswer)
            throw new OtherException(this);
        if (ans instanceof MDExclAnswer)
            throw new ExcludeException(this);
        answers.add(ans);
    }

    public MDAnswer[] getAnswers()
    {
        return answers.toArray(new MDAnswer[0]);
    }

    public void setSelected(MDAnswer ans)
    {
        // Choosing the already selected answer keeps its latency and only refreshes the buttons.
        if (!isSelected(ans))
        {
            clear();
            selected.add(ans);
            setLatency(null, null);
        }
        // Refreshes whichever layout is in use.
        if (grid != null)
            grid.invalidateViews();
        else
            invalidateFlow();
    }

    protected void invalidateFlow()
    {
        for (int i = 0; i < answers.size(); i++)
        {
            // Relies on view id being equal to answer index. Separator indexes have no view in the
            // flow and are skipped.
            View view = flow.findViewById(i);
            if (view != null && view instanceof ToggleButton)
            {
                ToggleButton btn = (ToggleButton)view;
                btn.setChecked(isSelected(answers.get(i)));
                if (getButtonColor() != null)
                    btn.setBackgroundColor(getButtonColor(btn.isChecked()));
            }
        }
    }

    public MDSetAnswer[] getAnswersSet(MDSubQuest sq)
    {
        // Returns null when nothing is selected, so no answer is reported.
        if (selected.size() == 0)
            return null;

        ArrayList<MDSetAnswer> ret = new ArrayList<MDSetAnswer>();

        for (int i = 0; i < selected.size(); i++)
        {
            MDAnswer ans = selected.get(i);

            MDSetAnswer msa = new MDSetAnswer();
            msa.code = ans.getCode();
            msa.response = String.valueOf(ans.getCode());
            msa.time = SystemClock.currentTimeMillis();
            // Response is the answer code as a string, and latency comes from the getLatencyEx
            // hook.
            msa.latency = getLatencyEx(ans);
            ret.add(msa);
        }

        return ret.toArray(new MDSetAnswer[0]);
    }

    protected int getLatencyEx(MDAnswer ans)
    {
        // The answer argument is ignored here. Subclasses can override this method to give a
        // per-answer latency.
        return super.getLatency(null, null);
    }

    protected void readAns()
    {
        MDSetAnswer[] msa = getStore(getStoreKey());

        if (msa == null)
            return;
        for (int i = 0; i < msa.length; i++)
        {
            MDAnswer ans = getQuestion().getAnswerForCode(msa[i].code);
            if (ans != null)
            {
                // A stored other answer is rejected with IllegalArgumentException.
                if (ans instanceof MDOtherAnswer)
                    throw new IllegalArgumentException();
                readLatency(ans, msa[i].latency);
                // setSelected clears the selection first, so when several codes are stored, the
                // last one that matches wins.
                setSelected(ans);
            }
        }
    }

    private void readLatency(MDAnswer ans, int latency)
    {
        // Single questions restore one shared latency; others restore a latency for each answer.
        if (getQuestion().isSingle())
            readLatency(null, null, latency);
        else
            readLatency(null, ans, latency);
    }

    public boolean isSelected(MDAnswer ans)
    {
        return selected.contains(ans);
    }

    public void clear()
    {
        selected.clear();
        if (grid != null)
            grid.invalidateViews();
        else
            invalidateFlow();
    }

    protected void set(MDSubQuest sq, String ans)
    {
        super.set(sq, ans);
        // When isInit() is true, an empty string only clears the store. Otherwise an empty string
        // clears the selection and marks the control changed. In both cases the answer is then
        // stored and the control repainted.
        if (isInit())
        {
            if (ans.equals(""))
                setStore(getStoreKey(), null);
        }
        else
        {
            if (ans.equals(""))
            {
                setChanged();
                clear();
            }
            storeAns();
            repaint();
        }
    }

    protected void set(MDSubQuest sq, MDAnswer ans)
    {
        super.set(sq, ans);
        if (isInit())
        {
            // Writes a one-element record straight to the store, in the same shape getAnswersSet
            // produces.
            MDSetAnswer msa = new MDSetAnswer();
            msa.code = ans.getCode();
            msa.response = String.valueOf(ans.getCode());
            msa.time = SystemClock.currentTimeMillis();
            msa.latency = getLatency(null, null);
            setStore(getStoreKey(), new MDSetAnswer[] {msa});
        }
        else
        {
            setChanged();
            setSelected(ans);

            storeAns();
            repaint();
        }
    }

    public int getButtonWidth()
    {
        return buttonWidth;
    }

    public void setButtonWidth(String width)
    {
        // Examples: "" gives WRAP_CONTENT. "25%" gives colCount (int)(100/25.0 + 0.5) = 4. "30%"
        // gives 3.83, truncated to 3 columns. "120px" gives Utils.getPixels(120). A percentage
        // leaves buttonWidth unchanged.
        if (width.equals(""))
            buttonWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        else if (width.contains("%") && Utils.StrToInt(width.replace("%", "")) <= 100)
            colCount = (int)(100 / ((double)Utils.StrToInt(width.replace("%", ""))) + 0.5);
        else
        {
            int w = Utils.StrToInt(width.contains("px") ? width.replace("px", "") : width);
            // A result of -1 from StrToInt leaves the current width in place.
            if (w != -1)
                buttonWidth = Utils.getPixels(getProjectActivity(), w);
        }
    }

    public int getButtonHeight()
    {
        return buttonHeight;
    }

    public void setButtonHeight(String height)
    {
        // Parsed the same way as the width, without the percentage form.
        int h = Utils.StrToInt(height.contains("px") ? height.replace("px", "") : height);
        if (h != -1)
            buttonHeight = Utils.getPixels(getProjectActivity(), h);
    }

    public void loadCheckImg()
    {
        // Loads the named asset, falling back to the bundled check drawable.
        check = Utils.getBitmapFromAssets(getProjectActivity(), checkImg, ims.mobile.lib.R.drawable.check, -1, -1);
    }

    public void setCheckImg(String checkImg)
    {
        // A null or blank value is ignored, so checkImg stays null and loadCheckImg is skipped.
        if (checkImg != null && !checkImg.trim().equals(""))
            this.checkImg = checkImg;
    }

    private int getButtonColor(boolean selected)
    {
        // Called only when buttonColor is non-null.
        return selected ? getButtonColor().darker() : getButtonColor().getRGB();
    }

    public Color getButtonColor()
    {
        return buttonColor;
    }

    public void setButtonColor(Color color)
    {
        buttonColor = color;
    }

    public void close()
    {
        // Detaches the click listeners from every button before the layouts are dropped.
        if (grid != null)
        {
            for (int i = 0; i < grid.getChildCount(); i++)
                grid.getChildAt(i).setOnClickListener(null);
            grid = null;
        }
        if (flow != null)
        {
            for (int i = 0; i < flow.getChildCount(); i++)
                flow.getChildAt(i).setOnClickListener(null);
            flow = null;
        }
        checkImg = null;
        if (answers != null)
        {
            answers.clear();
            answers = null;
        }
        if (selected != null)
        {
            selected.clear();
            selected = null;
        }
    }

    public class ImgAdapter extends BaseAdapter
    {
        public View getView(int position, View convertView, ViewGroup parent)
        {
            MDAnswer ans = answers.get(position);

            // A new button is created on every call and convertView is ignored, so grid recycling
            // always yields fresh buttons.
            ToggleButton btn = new MDToggleButton(getProjectActivity());
            btn.setPadding(8, 8, 8, 8);
            // A full-width cell for the grid. In the flow, addView's FlowLayout parameters replace
            // these.
            btn.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getButtonHeight()));

            // A separator becomes a disabled, transparent button. In the grid it still occupies a
            // cell.
            if (ans instanceof MDSepAnswer)
            {
                btn.setEnabled(false);
                btn.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
            else
            {
                btn.setOnClickListener(SingleButtonNewQuest.this);
                if (getButtonColor() == null)
                    btn.setBackgroundResource(ims.mobile.lib.R.drawable.newtoggle);
            }
            btn.setId(position);
            // Variables are replaced, then the HTML is parsed. The same text is used for on, off
            // and current states, so the label stays fixed when the button is toggled.
            Spanned spanned = Html.fromHtml(getContext(), getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale())));
            btn.setTextOn(spanned);
            btn.setTextOff(spanned);
            btn.setText(spanned);
            btn.setTextColor(getForegroundColor().getRGB());
            btn.setTypeface(getFont().getTypeface());
            btn.setTextSize(getFont().getTextSize());
            btn.getPaint().setUnderlineText(getFont().isUnderline());
            if (isSelected(ans))
                btn.setChecked(true);
            if (getButtonColor() != null)
                btn.setBackgroundColor(getButtonColor(btn.isChecked()));

            return btn;
        }

        public final int getCount() { return answers.size(); }
        public final Object getItem(int position) { return answers.get(position); }
        public final long getItemId(int position) { return position; }
    }

    class MDToggleButton extends ToggleButton
    {
        public MDToggleButton(Context context)
        {
            super(context);
            // Ensures onDraw runs so the check overlay can be painted.
            setWillNotDraw(false);
        }

        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            if (isChecked() && check != null)
                canvas.drawBitmap(check, (canvas.getWidth() - check.getWidth()) / 2, (canvas.getHeight() - check.getHeight()) / 2, null);
        }
    }
}
