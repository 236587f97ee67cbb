/*
 * Shows a question as a table in which each asked sub-question is a row and each asked answer is a
 * column of radio buttons, and records which answer is picked in each row. initGUI resets the
 * shared lists and calls createHeader. createHeader fills answers and cols from the header pass
 * and then builds one row per sub-question through addSubQuest, so cmp, subquests and answers stay
 * aligned by index. A click is mapped back to its answer by the button's position in its row and
 * recorded in selected, which getAnswersSet turns into stored records and readAns rebuilds from
 * the store. When responsive is on and the measured width drops below a pixel threshold, each row
 * is wrapped under its own title and the table is rebuilt.
 */
package ims.mobile.ctrls;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.Html;
import ims.mobile.common.OtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.ctrls.CheckBoxCenter;
import ims.mobile.common.ctrls.RadioButtonCenter;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDDynaAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Special case of Checkbox/Radiobutton Caption Question
 * This question is based of checkbox/radiobutton only
 * but the position is located inside a table
 *
 * The lines are the sub quests
 * The columns are the answers
 */
public class TableQuest extends AbstractQuest implements View.OnClickListener
{
	/**
	 * Width threshold before conversion: the constructor turns it into responsiveBorderPx with
	 * Utils.getPixels, and onMeasure compares the measured width against that result.
	 */
	protected static final int RESPONSIVE_BORDER_VALUE = 800;
	/**
	 * Keep a reference over the created rows of checkbox/radiobutton,
	 * in the same order as {@link #subquests}
	 */
	protected ArrayList<ViewGroup> cmp = new ArrayList<ViewGroup>();

    /**
     * Contains the reference over the sq of the table
     */
	protected Vector<MDSubQuest> subquests = new Vector<MDSubQuest>();
    /**
     * Contains the reference over the answers of the table
     */
	protected Vector<MDAnswer> answers = new Vector<MDAnswer>();

	/**
	 * Associate a subquest with one or many answers
	 */
	protected Hashtable<MDSubQuest, Vector<MDAnswer>> selected = new Hashtable<MDSubQuest, Vector<MDAnswer>>();

	/**
	 * Set to the first sub-question added; nextSq and prevSq move it, and null means the walk has
	 * gone before the first or past the last row.
	 */
	protected MDSubQuest activeSq = null;
	/**
	 * Internal counter for the number of columns of the table
	 */
	int cols = 0;

	/**
	 * Delimits the width of the question (from the first column)
	 * The answer columns share the remaining 1-questWeight width
	 */
	protected float questWeight = 0.5f;

	/**
	 * Set when subwidth resolves to 0: the label column is hidden (GONE), so the answer columns,
	 * which keep their weights, share the whole row width.
	 */
	private boolean hideSubQuest = false;
	/**
	 * Set from the "responsive" property; compact layout is used only when this is set and small
	 * is also true.
	 */
	private boolean responsive = false;
	/**
	 * True when the last measured width was under responsiveBorderPx; onMeasure rebuilds the table
	 * whenever this value flips.
	 */
	private boolean small = false;
	private int responsiveBorderPx = -1;

    /**
     * Default value into the first line (lines for answers)
     */
	protected int ansLabelGravity = Gravity.CENTER;

	/**
	 * Constructor for the Table Question (Checkbox or Radiobutton)
	 * 
	 * @param question The associated question
	 */
	public TableQuest(ScreenForm screen, MDQuestion question)
	{
		super(screen, question);
		responsiveBorderPx = Utils.getPixels(getProjectActivity(), RESPONSIVE_BORDER_VALUE);
		// For the one project whose id equals this constant, answer labels default to bottom
		// alignment instead of center; the style.vTextAlign property can still override this.
		if (getProjectActivity().getProjectId().equals("98bfb2b309bf1df773e181649ecbfd0c"))
			ansLabelGravity = Gravity.BOTTOM;
	}

	@Override
	public void setProperty(String key, String val)
	{
		super.setProperty(key, val);

		// Only "top", "center" and "bottom" are recognised; any other value leaves the current
		// gravity as it is.
		if (key.equals("style.vTextAlign"))
		{
			if (val.equals("top"))
				ansLabelGravity = Gravity.TOP;
			else if (val.equals("center"))
				ansLabelGravity = Gravity.CENTER;
			else if (val.equals("bottom"))
				ansLabelGravity = Gravity.BOTTOM;
		}
		else if (key.equals("subwidth"))
		{
			// The current questWeight is passed as the fallback, so an unparsable value keeps the
			// previous weight.
			questWeight = Utils.percentToFloat(val, questWeight);
			// A zero width hides the sub-question column rather than giving it a weight of 0;
			// questWeight goes back to 0.5 so the weight arithmetic in the rows keeps a sane
			// value.
			if (questWeight == 0 || val.equals("0"))
			{
				hideSubQuest = true;
				questWeight = 0.5f;
			}
		}
		else if (key.equals("responsive"))
		{
			responsive = val.equals("yes");
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (responsive) // Test the width for responsive options
		{
			int specW = MeasureSpec.getSize(widthMeasureSpec);
			int specH = MeasureSpec.getSize(heightMeasureSpec);
			boolean oldSmall = small;
			// Example: with a 600 px wide spec and a threshold of 800 px, small becomes true and
			// the rows switch to the stacked layout.
			small = specW < responsiveBorderPx;
			DebugMessage.println("specW:"+specW +" specH:"+specH+" density:"+getResources().getDisplayMetrics().density+" responsiveBorderPx:"+responsiveBorderPx+" small:"+small);
			// A rebuild runs only when small flips, so repeated measure passes at the same size do
			// not recreate the views; readAns then restores the ticks from the store onto the new
			// buttons.
			if (oldSmall != small)
			{
				DebugMessage.println("rebuild - responsive changed");
				reloadAnswers();
				readAns();
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private boolean isResponsive()
	{
		return responsive && small;
	}

	public boolean checkCanGo()
	{
		boolean result = false;

		// 'Y' needs an answer in every row and 'O' needs one in at least one row; any other value
		// lets the user continue. Only asked sub-questions are in subquests, so skipped rows never
		// block.
		if (getAnswerRequired() == 'Y')
		{
			for (int i = 0; i < subquests.size(); i++)
			{
				MDSubQuest sq = subquests.elementAt(i);
				if (selected.get(sq) == null)
					return result;
			}

			return true;
		}
		else if (getAnswerRequired() == 'O')
		{
			for (int i = 0; i < subquests.size(); i++)
			{
				MDSubQuest sq = subquests.elementAt(i);
				if (selected.get(sq) != null)
					return true;
			}

			return result;
		}
		else
			return true;
	}

	@Override
	public void initGUI()
	{
		super.initGUI();

		setOrientation(VERTICAL);
		setGravity(Gravity.TOP);

		// The collections are emptied before createHeader because it appends to them, and repeated
		// initGUI calls would otherwise duplicate rows and columns.
		cmp.clear();
		subquests.removeAllElements();
		answers.removeAllElements();
		selected.clear();
		cols = 0;

		createHeader();
	}

	/**
	 * Called when a toggle button (checkbox/radiobutton) is clicked
	 */
	public void onClick(View v)
	{
		if (!(v instanceof CompoundButton))
			return;

		// In responsive mode cmp holds the inner horizontal row, which is the button's direct
		// parent, so this lookup works in both layouts.
		ViewGroup row = (ViewGroup) v.getParent();
		MDSubQuest sq = getSq4Cmp(row);

		// Child 0 is the sub-question label, so button i matches answers.get(i-1); for example,
		// the third child is the second answer.
		for(int i = 1; i < row.getChildCount(); i++)
		{
			CompoundButton rb = (CompoundButton) row.getChildAt(i);
			if (rb == v)
			{
				MDAnswer ans = answers.get(i-1);
				setSelected(sq, ans, ((CompoundButton)v).isChecked());
				setChanged();
				onAfter();
				return;
			}
		}
	}

	public ViewGroup getCmp4Sq(MDSubQuest sq)
	{
		int index = subquests.indexOf(sq);

		return index == -1 ? null : cmp.get(index);
	}
	public MDSubQuest getSq4Cmp(ViewGroup view)
	{
		int index = cmp.indexOf(view);

		return index == -1 ? null : subquests.get(index);
	}

	public void addSubQuest(MDSubQuest sq, boolean secondLine)
	{
		// The first row added becomes active, so navigation starts at the top of the table.
		if (activeSq == null) activeSq = sq;

		subquests.addElement(sq);
		ViewGroup view = createCmp(sq, secondLine);
		addView(view);
		// For a wrapped row, cmp stores child 1, the inner answer row under the title, so that
		// getCmp4Sq and setSelected always see a label followed by buttons.
		if (isResponsive() && view.getTag().equals("ResponsiveWrap"))
			cmp.add((ViewGroup) view.getChildAt(1)); // Add the inner layout
		else
			cmp.add(view); // Standard functioning
	}

	protected void createHeader()
	{
		LinearLayout header = new LinearLayout(getProjectActivity());
		header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		header.setOrientation(HORIZONTAL);
		header.setGravity(Gravity.TOP);

		TextView label = new AppCompatTextView(getProjectActivity());
		label.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		label.setText("");
		((LinearLayout.LayoutParams)label.getLayoutParams()).weight = questWeight;
		// The empty header cell takes the same weight as the row labels so that the answer headers
		// line up above their columns; it is hidden whenever the row labels are hidden.
		if (hideSubQuest || isResponsive())
			label.setVisibility(View.GONE);
		header.addView(label);

		MDAnswer[] oa = getOrderAnswers();
		cols = 0;
		int i;
		// The first pass only counts the asked answers, because cols must be known before any
		// column weight is set; both passes use the same askAnswer filter.
		for(i = 0; i < oa.length; i++)
		{
			MDAnswer ans = oa[i];

			if (!SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans))
				continue;

			cols++;
		}

		// Example: with questWeight 0.5 and 4 asked answers, each answer column gets a weight of
		// 0.125.
		float colWeight = (1-questWeight)/cols;
		for(i = 0; i < oa.length; i++)
		{
			MDAnswer ans = oa[i];

			if (!SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans))
				continue;

			TextView tv = new AppCompatTextView(getProjectActivity());
			tv.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT));
			tv.setText(Html.fromHtml(getContext(), getScreen().replaceVars(getAnswerText(ans))));
			((LinearLayout.LayoutParams)tv.getLayoutParams()).weight = colWeight;
			((LinearLayout.LayoutParams)tv.getLayoutParams()).gravity = Gravity.CENTER;
			tv.setTextColor(getForegroundColor().getRGB());
			tv.setTextSize(getFont().getTextSize());
			tv.setTypeface(getFont().getTypeface());
			tv.getPaint().setUnderlineText(getFont().isUnderline());
			tv.setGravity(ansLabelGravity|Gravity.CENTER_HORIZONTAL);

			header.addView(tv);
			setAir(tv);

			addAnswer(ans, false);
		}

		addView(header);

		// Rows alternate between the bgColor and the parity color; secondLine toggles only when a
		// parity color is set, giving false, true, false, and so on.
		boolean secondLine = false;
		MDSubQuest[] os = getOrderSubQuest();
		for (int s = 0; s < os.length; s++)
        {
            MDSubQuest sq = os[s];

            if (!SkipAskImpl.askSubQuest(getScreen().getScreen(), getQuestion(), sq))
                continue;

            addSubQuest(sq, secondLine);
            if (getParityColor() != null)
            {
            	if (secondLine)
            		secondLine = false;
            	else
            		secondLine = true;
            }
        }
	}

	protected ViewGroup createCmp(MDSubQuest sq, boolean secondLine)
	{
		LinearLayout view = createStandardLine(sq, secondLine);

		if (isResponsive())
		{
			// RESPONSIVE mode
			LinearLayout ansView = view;
			// The row built above becomes the inner child of a vertical wrapper tagged
			// "ResponsiveWrap", which addSubQuest checks to find the inner row.
			view = new LinearLayout(getProjectActivity());
			view.setTag("ResponsiveWrap");
			view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			view.setOrientation(VERTICAL);

			// Adds 20 converted pixels above and below each stacked row to separate the blocks.
			int extraP = Utils.getPixels(getProjectActivity(), 20);
			view.setPadding(view.getPaddingLeft(), view.getPaddingTop()+extraP,view.getPaddingRight(), view.getPaddingBottom()+extraP);

			// The wrapper repeats the background choice of the inner row so that the title area is
			// painted the same color.
			if (secondLine && getBgColor() != null)
				view.setBackgroundColor(getBgColor().getRGB());
			else if (getParityColor() != null)
				view.setBackgroundColor(getParityColor().getRGB());

			TextView tv = new AppCompatTextView(getProjectActivity());
			tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			tv.setGravity(Gravity.CENTER);
			tv.setText(Html.fromHtml(getContext(), getScreen().replaceVars(sq.getTxt(getProjectActivity().getProjectLocale()))));
			tv.setTextColor(getForegroundColor().getRGB());
			tv.setTextSize(getFont().getTextSize());
			tv.setTypeface(getFont().getTypeface());
			tv.getPaint().setUnderlineText(getFont().isUnderline());
			view.addView(tv);
			view.addView(ansView);
		}

		return view;
	}
	private LinearLayout createStandardLine(MDSubQuest sq, boolean secondLine)
	{
		LinearLayout view = new LinearLayout(getProjectActivity());
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		view.setOrientation(HORIZONTAL);
		view.setGravity(Gravity.TOP);
		if (secondLine && getBgColor() != null)
			view.setBackgroundColor(getBgColor().getRGB());
		else if (getParityColor() != null)
			view.setBackgroundColor(getParityColor().getRGB());

		// Uses cols from createHeader, so the rows must be built after the header pass, as
		// createHeader does.
		float colWeight = (1-questWeight)/cols;

		TextView tv = new AppCompatTextView(getProjectActivity());
		tv.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT));
		tv.setText(Html.fromHtml(getContext(), getScreen().replaceVars(sq.getTxt(getProjectActivity().getProjectLocale()))));
		((LinearLayout.LayoutParams)tv.getLayoutParams()).weight = questWeight;
		if (hideSubQuest || isResponsive())
			tv.setVisibility(View.GONE);
		((LinearLayout.LayoutParams)tv.getLayoutParams()).gravity = Gravity.CENTER;
		tv.setTextColor(getForegroundColor().getRGB());
		tv.setTextSize(getFont().getTextSize());
		tv.setTypeface(getFont().getTypeface());
		tv.getPaint().setUnderlineText(getFont().isUnderline());
		view.addView(tv);

		// One cell per entry in answers, in header order, which keeps the i-1 index mapping valid
		// in onClick and setSelected.
		for(int i = 0; i < answers.size(); i++)
		{
			MDAnswer ans = answers.get(i);

			View rb = createCmp(sq, ans);
			rb.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams)rb.getLayoutParams()).weight = colWeight;
			((LinearLayout.LayoutParams)rb.getLayoutParams()).gravity = Gravity.CENTER;
			setAir(rb);

			// Separator cells get no click or focus listener, so onClick is never reached for
			// them.
			if (ans instanceof MDSepAnswer)
			{
				rb = switchToSeparator(rb);
			}
			else
			{
				rb.setOnClickListener(this);
				rb.setOnFocusChangeListener(this);
			}
			view.addView(rb);
		}

		return view;
	}
	protected View createCmp(MDSubQuest sq, MDAnswer ans)
	{
		// Radio buttons by default; this protected factory is where a subclass can supply another
		// kind of cell.
		return new RadioButtonCenter(getProjectActivity());
	}
	protected View switchToSeparator(View view)
	{
		DebugMessage.println("class:"+view.getClass()+" isCompoundBtn:"+(view instanceof CompoundButton));

		// A separator keeps its cell for column alignment, but its button drawable is made
		// transparent and it is disabled, so nothing is shown or clickable.
		if (view instanceof RadioButtonCenter)
		{
			RadioButtonCenter rb = (RadioButtonCenter) view;
			rb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
			rb.setEnabled(false);

			return rb;
		}

		else if (view instanceof CheckBoxCenter)
		{
			CheckBoxCenter cb = (CheckBoxCenter) view;
			cb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
			cb.setEnabled(false);

			return cb;
		}

		else
			return view;
	}

	/**
	 * Add an answer to the table question
     * 
     * @param ans The answer
     * @param secondLine true if the row is dedicated to the second line
	 */
	public void addAnswer(MDAnswer ans, boolean secondLine)
	{
		// Other and exclusive answers are rejected by throwing, which propagates out of
		// createHeader and initGUI.
		if (ans instanceof MDOtherAnswer)
			throw new OtherException(this);
		if (ans instanceof MDExclAnswer)
			throw new ExcludeException(this);
		
		answers.addElement(ans);
	}

	@Override
	public void clear()
	{
		selected.clear();
	}

	public void setSelected(MDSubQuest sq, MDAnswer ans, boolean select)
	{
		// Returns early if the answer is already recorded for the row, or if the sub-question has
		// no row because it was not asked.
		if (isSelected(sq, ans))
			return;

		ViewGroup view = getCmp4Sq(sq);
		if (view == null)
			return;

		// A new single-element vector replaces any earlier choice, so each row holds at most one
		// answer.
		Vector<MDAnswer> sqsel = new Vector<MDAnswer>();
		sqsel.addElement(ans);
		selected.put(sq, sqsel);

		// Reset the latency
		setLatency(sq, null);

		// Checks only the button that matches ans and clears every other button in the row,
		// starting after the label at index 0.
		for(int i = 1; i < view.getChildCount(); i++)
		{
			RadioButton rb = (RadioButton) view.getChildAt(i);
			MDAnswer answer = answers.get(i-1);
			if (answer == ans)
				rb.setChecked(true);
			else
				rb.setChecked(false);
		}
	}
	public boolean isSelected(MDSubQuest sq, MDAnswer ans)
	{
		Vector<MDAnswer> sqsel = selected.get(sq);
		return sqsel == null ? false
			                 : sqsel.contains(ans);
	}

	public void setActive(MDSubQuest sub)
	{
		activeSq = sub;
	}
	public boolean nextSq()
	{
		// With no active row, nextSq starts at the first row and prevSq at the last. Example with
		// 3 rows: from index 2, nextSq sets null and returns false, and the next call goes back to
		// index 0.
		if (activeSq == null && subquests.size() > 0)
			setActive(subquests.elementAt(0));
		else if (activeSq != null)
		{
			int index = subquests.indexOf(activeSq);
			index++;
			if (index < subquests.size())
				setActive(subquests.elementAt(index));
			else
				setActive(null);
		}

		return activeSq != null;
	}
	public boolean prevSq()
	{
		if (activeSq == null && subquests.size() > 0)
			setActive(subquests.elementAt(subquests.size() - 1));
		else if (activeSq != null)
		{
			int index = subquests.indexOf(activeSq);
			index--;
			if (index >= 0)
				setActive(subquests.elementAt(index));
			else
				setActive(null);
		}

		return activeSq != null;
	}

    /**
     * Fill an array of {@link MDSetAnswer} for a sub quest
     * 
     * @param sq a MDSubQuest object
     * @return an array of {@link MDSetAnswer}
     */
	public MDSetAnswer[] getAnswersSet(MDSubQuest sq)
	{
		Vector<MDAnswer> sqsel = selected.get(sq);
		if (sqsel == null)
			return null;

		MDSetAnswer[] msa = new MDSetAnswer[sqsel.size()];

		// The other-code counter is read once per call, and each dynamic answer post-increments it
		// when passed to StrToInt.
		int otherCode = getOtherCode(getQuestion().getAnswers());
		for(int s = 0; s < msa.length; s++)
		{
			MDAnswer ans = sqsel.elementAt(s);
			msa[s] = new MDSetAnswer();
			msa[s].code = ans.getCode();
			msa[s].response = String.valueOf(ans.getCode());
			if (ans instanceof MDDynaAnswer)
			{
				msa[s].isDyna = true;
				msa[s].response = ((MDDynaAnswer)ans).getTxt(getProjectActivity().getProjectLocale());
				// For dynamic answers the stored response is the answer text, and the code comes
				// from Utils.StrToInt on that text with the current counter as the second
				// argument.
				msa[s].code = Utils.StrToInt(msa[s].response, otherCode++);
			}
			msa[s].time = SystemClock.currentTimeMillis();
			msa[s].latency = getLatencyEx(sq, ans);
		}

		return msa;
	}

	protected int getLatencyEx(MDSubQuest sq, MDAnswer ans)
	{
		// Latency is tracked per row, not per answer, matching setSelected, which resets it with a
		// null answer.
		return super.getLatency(sq, null);
	}

	protected void readAns()
	{
		for(int i = 0; i < getQuestion().getSubsCount(); i++)
		{
			MDSubQuest sq = getQuestion().getSubQuest(i);
			// Walks every sub-question of the question, not just the shown rows; setSelected skips
			// those without a row.
			MDSetAnswer[] msa = getStore(getStoreKey(sq));
			if (msa != null)
				for(int s = 0; s < msa.length; s++)
				{
					// Stored records are matched only against the answers shown as columns, and
					// records with no match are ignored.
					MDAnswer ans = getDynaAnswerForMDSet(answers.toArray(new MDAnswer[0]), msa[s]);
					if (ans != null)
					{
						readLatency(sq, ans, msa[s].latency);
						setSelected(sq, ans, true);
					}
				}
		}
	}
	protected void readLatency(MDSubQuest sq, MDAnswer ans, int latency)
	{
		// Single-choice questions keep one latency per row, so the answer key is dropped; other
		// question types keep it per answer.
		if (getQuestion().isSingle())
			super.readLatency(sq, null, latency);
		else
			super.readLatency(sq, ans, latency);
	}

	protected void setExt(MDSubQuest sq, MDAnswer ans)
	{
		// Calls the base behaviour directly, with no table update or storing.
		super.set(sq, ans);
	}
    
    protected void set(MDSubQuest sq, MDAnswer ans)
    {
        super.set(sq, ans);

		// super.set runs before this check, so even a call without a sub-question reaches the base
		// class before it is logged and dropped.
		if (sq == null)
		{
			DebugMessage.print("Incorrect script call: 'set' for sub-question " + getCtrlId(), 2);
			return;
		}

		// When isInit() is true, the choice is written straight to the store as one record without
		// touching the buttons; otherwise the row is updated, marked changed and stored through
		// storeAns.
		if (isInit())
		{
			MDSetAnswer[] msa = new MDSetAnswer[1];
			msa[0] = new MDSetAnswer();
			msa[0].code = ans.getCode();
			msa[0].response = String.valueOf(ans.getCode());
			msa[0].time = SystemClock.currentTimeMillis();
			msa[0].latency = getLatency(sq, null);
			setStore(getStoreKey(sq), msa);
		}
		else
		{
			setSelected(sq, ans, true);
			setChanged();
			storeAns();
			repaint();
		}
    }

    /**
     * Closing the question by removing all references of instantiated objects
     */
	public void close()
	{
		// Click listeners are removed from every cell in the rows, and then every collection is
		// set to null, so no other method of this object should be called after close.
		if (cmp != null)
		{
			for (ViewGroup view : cmp)
			{
				for (int i = 0; i < view.getChildCount(); i++)
				{
					if (view.getChildAt(i).hasOnClickListeners())
						view.getChildAt(i).setOnClickListener(null);
				}
			}

			cmp.clear();
			cmp = null;
		}
		if (subquests != null)
		{
			subquests.clear();
			subquests = null;
		}
		if (answers != null)
		{
			answers.clear();
			answers = null;
		}
        if (selected != null) {
            selected.clear();
            selected = null;
        }
		activeSq = null;
	}
}
