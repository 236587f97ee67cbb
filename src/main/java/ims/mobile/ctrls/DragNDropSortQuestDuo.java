/*
 * Extends the sortable answer list into two side-by-side columns: backPlane holds the unranked
 * answer views, second holds the ranked ones, and a thin black line inside main separates them.
 * The ranking is read from second, where the subquestion with sequence k takes the answer whose
 * view is k-th; getAnswersSet reads it that way, and readAns rebuilds second from the store. The
 * view of an exclusive answer is kept in excludeView. While that view sits in second no other view
 * can be dropped, and dropping it into second sends every ranked view back to backPlane.
 * checkCanGo counts the children of second instead of using the answered flag.
 */
package ims.mobile.ctrls;

import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;

/**
 * Drags still start from the inherited onTouch, which hides the view and carries it as local
 * state.
 */
public class DragNDropSortQuestDuo extends DragNDropSortQuest {

    /**
     * Row holding backPlane, the separator line and second; onDrag accepts only views whose parent
     * is a direct child of main.
     */
    private LinearLayout main;
    private LinearLayout second;
    /**
     * Set in createCmpForAns to the view of an MDExclAnswer; when several exclusive answers get
     * views, the last one created is kept.
     */
    private TextView excludeView;
    private final int margin =10;//margin around the separator line

    public DragNDropSortQuestDuo(ScreenForm screen, MDQuestion question) {
        super(screen, question);
    }
    @Override
    public boolean checkCanGo() {
        boolean result = true;
        // 'N', or any value other than 'Y' and 'O', allows moving on. 'Y' needs either the
        // exclusive answer alone or every non-exclusive answer ranked, and 'O' needs at least one
        // ranked view. Example: under 'Y', three ordinary answers plus an exclusive one pass with
        // three views in second or with the exclusive view alone.
        if (getAnswerRequired() != 'N') {
            if (getAnswerRequired() == 'Y') {
                if(isExclSelected()) {
                    if (second.getChildCount() != 1) {
                        result = false;
                    }
                }
                else {
                    if(second.getChildCount() != getAnsCountWithoutExcl()) {
                        result = false;
                    }
                }
            }
            else if (getAnswerRequired() == 'O') {
                if (second.getChildCount() <= 0) {
                    result = false;
                }
            }
        }
        return result;
    }

    public boolean isExclSelected() {
        boolean activated = false;
        // True only when the exclusive view is currently among the children of second.
        for(int i = 0; i< second.getChildCount(); i++) {
            if(second.getChildAt(i).equals(excludeView)) {
                activated = true;
                break;
            }
        }
        return activated;
    }

    public int getAnsCountWithoutExcl() {
        int ret = 0;
        // Counts only answers that got a view in initGUI and skips MDExclAnswer entries;
        // checkCanGo uses the count as the target for a full ranking.
        for(int i=0; i < answers.size(); i++) {
            if(!(answers.get(i) instanceof MDExclAnswer)) ret++;
        }
        return ret;
    }
    @Override
    public void initGUI() {
        // The base initGUI builds a one-column backPlane and fills the lists; that work is
        // discarded here and redone with a backPlane sized for the two-column row.
        super.initGUI();
        backPlane.removeAllViews();
        answers.clear();
        cmp.clear();
        backPlane = new LinearLayout(getProjectActivity());
        backPlane.setOrientation(getOrientationLayout());
        backPlane.setOnDragListener(this);
        // Zero width plus weight 1, in a row whose weight sum is 2, gives backPlane and second
        // equal halves of the width left after the line and its margins.
        LinearLayout.LayoutParams lpb =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lpb.weight = 1;
        backPlane.setLayoutParams(lpb);

        MDAnswer ord[] = getOrderAnswers();
        for (int i = 0; i < ord.length; i++) {
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ord[i])) {
                addAnswer(ord[i]);
            }
        }
        main = new LinearLayout(getProjectActivity());
        main.setOrientation(LinearLayout.HORIZONTAL);
        main.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        main.setWeightSum(2);
        second = new LinearLayout(getProjectActivity());
        // Both columns share this listener, so v in onDrag is whichever column received the drop.
        second.setOnDragListener(this);
        second.setOrientation(getOrientationLayout());
        // A faint translucent grey marks the ranking column.
        second.setBackgroundColor(Color.argb(10,120,120,120));
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lps.weight = 1;
        second.setLayoutParams(lps);
        LinearLayout line = new LinearLayout(getProjectActivity());
        // A 1-pixel-wide, full-height black view serves as the separator, with left and right
        // margins taken from margin through Utils.getPixels.
        line.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
        line.setBackgroundColor(Color.BLACK);
        ((LinearLayout.LayoutParams)line.getLayoutParams()).rightMargin =
                Utils.getPixels(getProjectActivity(), margin);
        ((LinearLayout.LayoutParams)line.getLayoutParams()).leftMargin =
                Utils.getPixels(getProjectActivity(), margin);


        // Child order fixes the layout: unranked on the left, then the separator, then ranked on
        // the right.
        main.addView(backPlane);
        main.addView(line);
        main.addView(second);
        addView(main);
    }

    @Override
    public void clear() {
        super.clear();
        // Besides the base clearing, the ranked views in second are removed too.
        second.removeAllViews();
    }

    @Override
    protected View createCmpForAns(MDAnswer ans) {
        // Builds the same text view as the base class; the only addition is recording the
        // exclusive answer's view.
        TextView tv = new AppCompatTextView(getProjectActivity());
        tv.setText(Html.fromHtml(getContext(), getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setTextColor(getForegroundColor().getRGB());
        tv.setTypeface(getFont().getTypeface());
        tv.setTextSize(getFont().getTextSize());
        tv.getPaint().setUnderlineText(getFont().isUnderline());
        if(ans instanceof MDExclAnswer) {
            excludeView = tv;
        }
        return tv;
    }

    @Override
    public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
        MDSetAnswer[] res = null;
        if(cmp != null && second != null) {
            // Sequence k reads the k-th child of second. A position with no child, or a view with
            // no matching answer, leaves the result null, so only ranked answers are reported.
            MDAnswer ans = ansForCmp(second.getChildAt(sq.getSequence()-1));
            if(ans != null) {
                MDSetAnswer mas = new MDSetAnswer();
                mas.code = ans.getCode();
                mas.response = String.valueOf(ans.getCode());
                mas.time = SystemClock.currentTimeMillis();
                mas.latency = getLatency(null, ans);

                res = new MDSetAnswer[] {mas};
            }
        }
        return res;
    }

    @Override
    protected void readAns() {
        // second is emptied and then refilled in subquestion order from the store. Each stored
        // answer's view leaves backPlane and is appended, so store order becomes ranking order.
        second.removeAllViews();
        for (int i = 0; i < getQuestion().getSubsCount(); i++) {
            MDSubQuest sq = getQuestion().getSubQuest(i);
            MDSetAnswer[] stans = getStore(getStoreKey(sq));
            if(stans != null && stans.length == 1) {
                MDAnswer ans = getQuestion().getAnswerForCode(stans[0].code);
                if(ans != null) {
                    readLatency(null, ans, stans[0].latency);
                    View c = cmpForAns(ans);
                    // An answer filtered out by SkipAskImpl has no view.
                    if(c == null) continue;
                    backPlane.removeView(c);
                    second.addView(c);
                }
            }
        }
    }

    @Override
    protected void setAction(MDSubQuest sq, MDAnswer ans) {
        if(sq == null) {
            DebugMessage.print("Incorrect script call: 'set' for drag&drop2 " + getCtrlId(), 2);
        }
        else if(isInit()) {
            // While isInit() is true, the stored ranking is rebuilt. Single stored answers are
            // collected in subquestion order, any with the code of ans is dropped so it is not
            // ranked twice, and idx records the subquestion whose sequence matches sq.
            int idx = -1;
            ArrayList<MDSetAnswer[]> tmpAns = new ArrayList<MDSetAnswer[]>();
            for (int i = 0; i < getQuestion().getSubsCount(); i++) {
                MDSubQuest sub = getQuestion().getSubQuest(i);
                MDSetAnswer[] answers = getStore(getStoreKey(sub), false);

                if(sub.getSequence() == sq.getSequence()) {
                    idx = i;
                }

                if (answers != null && answers.length == 1 && answers[0].code.intValue() != ans.getCode()) {
                    tmpAns.add(answers);
                }
            }
            MDSetAnswer mas = new MDSetAnswer();
            mas.code = ans.getCode();
            mas.response = String.valueOf(ans.getCode());
            mas.time = SystemClock.currentTimeMillis();
            mas.latency = getLatency(null, ans);

            // The new answer is inserted at idx, shifting later entries down, or appended when idx
            // is past the list. Example: stored A, B, C and a set of C at index 1 collect [A, B],
            // then give [A, C, B].
            if(idx < tmpAns.size()) {
                tmpAns.add(idx, new MDSetAnswer[]{mas});

            }
            else {
                tmpAns.add(new MDSetAnswer[]{mas});
            }
            // The rebuilt list is written back one entry per subquestion, and subquestions past
            // its end get null, so gaps in the earlier store close up.
            for (int i = 0; i < getQuestion().getSubsCount(); i++) {
                MDSubQuest sub = getQuestion().getSubQuest(i);
                MDSetAnswer[] answers = i <tmpAns.size() ? tmpAns.get(i) : null;
                setStore(getStoreKey(sub), answers);
            }
        }
        else {
            View c = cmpForAns(ans);
            if (c != null) {
                // A view coming from backPlane is inserted at index sequence - 1; an index past
                // the end appends.
                if (backPlane.indexOfChild(c) != -1) {
                    backPlane.removeView(c);
                    int to = sq.getSequence() - 1;
                    if (to >= second.getChildCount()) {
                        second.addView(c);
                    } else {
                        second.addView(c, to);
                    }
                } else if (second.indexOfChild(c) != -1) {
                    int to = sq.getSequence() - 1;
                    second.removeView(c);
                    if (to >= second.getChildCount()) {
                        second.addView(c);
                    } else {
                        second.addView(c, to);
                    }
                }

                // No answered flag is set here, since checkCanGo in this class reads the children
                // of second.
                setChanged();
                storeAns();
                repaint();
            }
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        final View view = (View)  event.getLocalState();
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP: {
                LinearLayout layout = (LinearLayout) v;
                if(view == null) {
                    DebugMessage.println("view is null");
                    return false;
                }
                // While the exclusive view is ranked, a drop of any other view is refused with a
                // toast. Returning true still ends the drag, and ACTION_DRAG_ENDED shows the view
                // again in its old place.
                if(isExclSelected() && !view.equals(excludeView)) {
                    Toast.makeText(getProjectActivity(), "Exclude already selected", Toast.LENGTH_SHORT ).show();
                    return true;
                }
                else if(view.equals(excludeView) && (layout.equals(second))){
                    //dropping the exclusive answer moves all selected answers back
                    ArrayList<View> subviews = new ArrayList<View>();
                    // Children are copied to a list before removal because removing while indexing
                    // second would shift the later children. Each is appended to backPlane in its
                    // ranked order.
                    for(int k=0; k < second.getChildCount(); k++) {
                        subviews.add(second.getChildAt(k));
                    }
                    for(View v1: subviews) {
                        second.removeView(v1);
                        backPlane.addView(v1);
                    }
                }
                int pos = 0;
                // owner is read after that sweep, so an exclusive view that was already in second
                // now counts as coming from backPlane.
                ViewGroup owner = (ViewGroup)  view.getParent();

                // Within one column the position follows the base rule: the last child whose top
                // or left is at or before the drop point.
                if (layout == owner) {
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        if(getOrientationLayout() == LinearLayout.VERTICAL) {
                            if (layout.getChildCount() > 0) {
                                if (layout.getChildAt(i).getTop() > event.getY()) {
                                    pos = i - 1;
                                    break;
                                } else {
                                    pos = i;
                                }
                            }
                        }
                        else {
                            if (layout.getChildCount() > 0) {
                                if (layout.getChildAt(i).getLeft() > event.getX()) {
                                    pos = i - 1;
                                    break;
                                } else {
                                    pos = i;
                                }
                            }
                        }
                    }
                }
                else {
                    // Across columns, pos is the index of the first child whose bottom (or right)
                    // reaches the drop point, or the child count when none does, so the view goes
                    // before that child. Example: bottoms 40 and 80 with y 60 give pos 1; an empty
                    // column gives 0.
                    for(int i = 0; i<layout.getChildCount(); i++) {
                        if (getOrientationLayout() == LinearLayout.VERTICAL) {
                            if(layout.getChildCount()>0) {
                                if (layout.getChildAt(i).getBottom() >= event.getY()) {
                                    pos = i;
                                    break;
                                } else {
                                    pos = i + 1;
                                }
                            }
                        }
                        else {
                            if(layout.getChildCount()>0) {
                                if (layout.getChildAt(i).getRight() >= event.getX()) {
                                    pos = i;
                                    break;
                                } else {
                                    pos = i + 1;
                                }
                            }
                        }
                    }
                }

                // Only views whose parent sits directly in main, which means the two columns, are
                // moved; any other view is shown again and the drop is reported as not handled.
                if (owner.getParent() != main) {
                    //cancel the drop
                    view.setVisibility(View.VISIBLE);
                    return false;
                }
                else {
                    owner.removeView(view);
                    layout.addView(view, pos);

                    view.setVisibility(View.VISIBLE);

                    // The moved answer's latency is updated, and onAfter runs after every accepted
                    // move.
                    setChanged();
                    setLatency(null, ansForCmp(view));

                    onAfter();
                }

                return true;
            }
            case DragEvent.ACTION_DRAG_ENDED: {
                if (view != null) {
                    // The same 50 ms shake as in the base class, followed by showing the view
                    // again.
                    TranslateAnimation transAnimation = new TranslateAnimation(-10, 10, 0, 10);
                    transAnimation.setDuration(50);
                    transAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            view.clearAnimation();
                        }
                    });
                    view.startAnimation(transAnimation);
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
        // Returning true for other actions keeps both columns receiving the later events of the
        // drag.
        return true;
    }

    @Override
    public void close() {
        // The base close releases the answer lists and backPlane; the two extra containers and
        // excludeView are released here.
        super.close();
        if(second != null) {
            second.setOnDragListener(null);
            second = null;
        }
        if(main != null) {
            main.setOnDragListener(null);
            main = null;
        }
        excludeView = null;
    }
}
