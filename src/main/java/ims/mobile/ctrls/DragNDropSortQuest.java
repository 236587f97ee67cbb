/*
 * Shows a question's asked answers as text views in one LinearLayout that the respondent reorders
 * by dragging, and maps that order onto the subquestions: the subquestion with sequence k takes
 * the answer whose view is k-th in the layout. initGUI fills the lists answers and cmp, where
 * index i of each refers to the same answer, while display order lives only in backPlane's
 * children. A touch starts a drag that carries the view itself, and onDrag reinserts the view at
 * the drop point. getAnswersSet, readAns and setAction translate between layout positions and
 * stored MDSetAnswer records.
 */
package ims.mobile.ctrls;

import android.content.ClipData;
import android.support.v7.widget.AppCompatTextView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;

/**
 * One instance listens for touches on every answer view and for drags on the container, so it
 * handles both ends of each drag.
 */
public class DragNDropSortQuest extends AbstractQuest implements View.OnTouchListener, View.OnDragListener {
    /** List of answers */
    protected ArrayList<MDAnswer> answers = new ArrayList<MDAnswer>();
    /** List of components */
    protected ArrayList<View> cmp = new ArrayList<View>();
    /** Container for components */
    protected LinearLayout backPlane = new LinearLayout(getProjectActivity());
    /** Orientation of layout */
    protected int orientation = LinearLayout.HORIZONTAL;
    /** Answer completed flag */
    private boolean answered = false;
    /** Constructor */
    public DragNDropSortQuest(ScreenForm screen, MDQuestion question) {super(screen, question);}
    /** Set property available*/
    public void setProperty(String key, String val) {
        super.setProperty(key, val);

        // Only the orientation key is handled here. backPlane takes the value only when initGUI
        // builds it, while onDrag reads it again on each drop.
        if(key.equals("orientation")) {
            setOrientation(val);
        }
    }
    /** Set orientation */
    private void setOrientation(String val) {
        // Any value other than exactly "vertical", including other letter cases, yields
        // HORIZONTAL.
        if(val.equals("vertical")) {
            orientation = LinearLayout.VERTICAL;
        }
        else {
            orientation = LinearLayout.HORIZONTAL;
        }
    }
    /** Initializing of graphic components */
    public void initGUI() {
        DebugMessage.println("D&D", 1);
        super.initGUI();
        // Clearing both lists and building a fresh container lets initGUI run again without
        // duplicating answer views.
        answers.clear();
        cmp.clear();
        backPlane = new LinearLayout(getProjectActivity());
        backPlane.setOrientation(getOrientationLayout());

        // The container is the drop target; onDrag casts the target it receives to LinearLayout.
        backPlane.setOnDragListener(this);

        //add the answers that are asked
        MDAnswer ord[] = getOrderAnswers();
        // Answers that SkipAskImpl rejects get no view, so later lookups for them return null.
        for (int i = 0; i < ord.length; i++) {
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ord[i])) {
                addAnswer(ord[i]);
            }
        }
        addView(backPlane);
    }
    /** Get orientation for backPlane */
    protected int getOrientationLayout() {
        return orientation;
    }
    /** Adding new answer to list
     * and set listeners for components */
    protected void addAnswer(MDAnswer ans) {
        // The answer and its view are appended at the same index, keeping the two lists aligned,
        // and the view joins backPlane at the end, so the first display order is the order from
        // getOrderAnswers.
        answers.add(ans);
        View cmp = createCmpForAns(ans);
        cmp.setOnTouchListener(this);
        backPlane.addView(cmp);
        this.cmp.add(cmp);
    }

    protected View createCmpForAns(MDAnswer ans) {
        // Builds a wrap-content TextView from the answer's localized text, with variables replaced
        // and HTML converted, styled with the control's colour and font.
        TextView tv = new AppCompatTextView(getProjectActivity());
        tv.setText(Html.fromHtml(getContext(), getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setTextColor(getForegroundColor().getRGB());
        tv.setTypeface(getFont().getTypeface());
        tv.setTextSize(getFont().getTextSize());
        tv.getPaint().setUnderlineText(getFont().isUnderline());

        return tv;
    }

    /** Check answer.
     * Return true possible go next question if answer manual or if answer is ready */
    public boolean checkCanGo() {
        // 'N' means not required, so moving on is always allowed; any other setting needs answered
        // to be true.
        return (getAnswerRequired() == 'N' ? true :  answered);
    }
    /** Returns an answer for a given component */
    protected MDAnswer ansForCmp(View cmp) {
        // Matching is by identity. The index found in cmp selects the answer at the same index,
        // and a view not in the list gives null.
        if(cmp != null && this.cmp != null) {
            for (int i = 0; i < this.cmp.size(); i++) {
                if (this.cmp.get(i) == cmp) {
                    return answers.get(i);
                }
            }
        }
        return null;
    }
    /** Returns component of given answer */
    protected View cmpForAns(MDAnswer ans) {
        // Identity match; an answer that never got a view, such as one skipped in initGUI, gives
        // null.
        for (int i = 0; i < answers.size(); i++) {
            if (answers.get(i) == ans) {
                return cmp.get(i);
            }
        }
        return null;
    }
    /** Returns answers from a given subquestion */
    public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
        MDSetAnswer[] res = null;
        if(cmp != null && backPlane != null) {
            // Sequence is 1-based, so sequence 1 reads the first child. A sequence beyond the
            // child count makes getChildAt return null, ansForCmp then returns null, and the
            // result stays null.
            MDAnswer ans = ansForCmp(backPlane.getChildAt(sq.getSequence()-1));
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
    /** Read answer and set questioner event
     * Read store and set answers to fields */
    protected void readAns() {
        // Subquestions are processed in order, and only a store entry with exactly one record is
        // used, so a later move can shift views placed by an earlier one.
        for (int i = 0; i < getQuestion().getSubsCount(); i++) {
            MDSubQuest sq = getQuestion().getSubQuest(i);
            MDSetAnswer[] stans = getStore(getStoreKey(sq));
            if(stans != null && stans.length == 1) {
                MDAnswer ans = getQuestion().getAnswerForCode(stans[0].code);
                if(ans != null) {
                    readLatency(null, ans, stans[0].latency);
                    View c = cmpForAns(ans);
                    // An answer filtered out by SkipAskImpl has no view and keeps no position.
                    if(c == null) continue;
                    // Sequence is 1-based and c is removed first, so the target is sequence - 1 among
                    // the other children. Example: sequence 3 gives to = 2, the child getAnswersSet
                    // reads for sequence 3.
                    int to = sq.getSequence() - 1;
                    backPlane.removeView(c);
                    if(to >= backPlane.getChildCount()) {
                        backPlane.addView(c);
                    }
                    else {
                        backPlane.addView(c, to);
                    }
                    // A restored order counts as answered for checkCanGo.
                    answered = true;
                }
            }
        }
    }
    /** Listen event */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN starts a drag and is consumed; other touch actions return false.
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // The clip data is empty; the dragged view travels as local state, which onDrag reads
            // back.
            ClipData clip = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);
            if (view.startDrag(clip, shadow, view, 0)) {
                // The original stays hidden while its shadow moves; ACTION_DRAG_ENDED makes it
                // visible again.
                view.setVisibility(View.INVISIBLE);
            }
            return true;
        }
        return false;
    }
    /** Listen drag event*/
    @Override
    public boolean onDrag(View v, DragEvent event) {
        // For drags started in onTouch this is the dragged answer view.
        final View view = (View)  event.getLocalState();
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP: {
                LinearLayout layout = (LinearLayout) v;
                // pos stays 0 unless the view is dropped into its own parent.
                int pos = 0;
                if(view == null) {
                    DebugMessage.println("view is null", 2);
                    return false;
                }

                ViewGroup owner = (ViewGroup)  view.getParent();

                if (layout == owner) {
                    // Each child whose top (or left, when horizontal) is at or before the drop
                    // point moves pos to its index, and the first child past it stops the scan at
                    // the previous index. Example: tops 0, 50, 100 and y 70 set pos to 0, then 1,
                    // then stop at 1.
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


                // A view from any other parent is left in place and shown again, and false reports
                // the drop as not handled.
                if (owner != backPlane) {
                    //cancel the drop
                    view.setVisibility(View.VISIBLE);
                    return false;
                }
                else {
                    // The view is removed before it is added because a view can have only one
                    // parent; pos was measured while the view was still among the children.
                    owner.removeView(view);
                    layout.addView(view, pos);

                    view.setVisibility(View.VISIBLE);

                    // Each accepted drop marks the control answered and changed and records the
                    // moved answer's latency before onAfter runs.
                    answered = true;

                    setChanged();
                    setLatency(null, ansForCmp(view));

                    onAfter();
                }

                return true;
            }
            case DragEvent.ACTION_DRAG_ENDED: {
                if (view != null) {
                    // Runs on every drag end, whether or not the drop was accepted: a 50 ms slide
                    // from -10 to 10 on x and 0 to 10 on y gives a brief shake, the animation is
                    // then cleared, and the view is shown again even after a refused drop.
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
        // Returning true for other actions, including ACTION_DRAG_STARTED, keeps this listener
        // receiving the later events of the drag.
        return true;
    }
    /** Set answers */
    protected void set(MDSubQuest sq, MDAnswer ans) {
        // The base set runs first, then the placement specific to this control.
        super.set(sq, ans);

        setAction(sq, ans);
    }
    /** Установить ответ
     * Set answers by subquestion and answer */
    protected void setAction(MDSubQuest sq, MDAnswer ans) {
        // A null subquestion is only logged.
        if(sq == null) {
            DebugMessage.print("Incorrect script call: 'set' for drag&drop " + getCtrlId(), 2);
        }
        else if(isInit()) {
            // While isInit() is true, the choice is written straight to the store under the
            // subquestion's key, replacing what was there, and no view is moved.
            MDSetAnswer mas = new MDSetAnswer();
            mas.code = ans.getCode();
            mas.response = String.valueOf(ans.getCode());
            mas.time = SystemClock.currentTimeMillis();
            mas.latency = getLatency(null, ans);

            setStore(getStoreKey(sq), new MDSetAnswer[]{mas});
        }
        else {
            // Otherwise the answer's view, if it is in backPlane, moves to index sequence - 1
            // among the other children, or to the end when that index is past them; the change is
            // then marked, stored and redrawn.
            View c = cmpForAns(ans);
            if(c != null && backPlane.indexOfChild(c) != -1) {
                int to = sq.getSequence() - 1;
                backPlane.removeView(c);
                if(to >= backPlane.getChildCount()) {
                    backPlane.addView(c);
                }
                else {
                    backPlane.addView(c, to);
                }

                answered = true;
                setChanged();
                storeAns();
                repaint();
            }
        }
    }
    /** Clear all */
    public void clear() {
        // Removes every answer view and empties both lists together so they stay aligned;
        // backPlane itself and its listener remain.
        backPlane.removeAllViews();
        cmp.clear();
        answers.clear();
    }
    /** close component */
    public void close() {
        // Listeners are detached from every answer view and from the container, and all three
        // references are set to null.
        if(answers != null) {
            answers.clear();
            answers = null;
        }
        if(cmp != null) {
            for(View c : cmp) {
                c.setOnTouchListener(null);
                c.setOnDragListener(null);
            }
            cmp.clear();
            cmp = null;
        }
        if(backPlane != null) {
            backPlane.setOnDragListener(null);
            backPlane = null;
        }
    }

}
