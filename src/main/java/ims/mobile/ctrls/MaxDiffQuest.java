/*
 * Shows a two-column best/worst choice table: a header row with the titles of the question's first
 * two subquests, then one row per answer holding a radio button, the answer text and a second
 * radio button. Clicking a left button selects that answer for the first subquest and a right
 * button for the second, through setSelected, which keeps one answer per column. The same answer
 * is also disabled in the other column. Answers and their row views sit in two parallel lists
 * filled together by addAnswer, and getAns4Cmp and getCmp4Ans map between them by index.
 * addSubQuest accepts at most two subquests, and other and exclusive answers are rejected with an
 * exception.
 */
package ims.mobile.ctrls;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import ims.mobile.common.ExcludeException;
import ims.mobile.common.Html;
import ims.mobile.common.OtherException;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;

import java.util.Vector;

public class MaxDiffQuest extends TableQuest {

	public MaxDiffQuest(ScreenForm screen, MDQuestion quest) {
		super(screen, quest);
	}

	@Override
	public void setProperty(String key, String val) {
		// The "responsive" key is swallowed here; every other key goes to the superclass.
		if (key.equals("responsive")) {
		}
		else {
			super.setProperty(key, val);
		}
	}
	
	/**
	 * Each row is laid out as button, label, button, so child 0 belongs to the first subquest and
	 * child 2 to the second. The row itself is looked up in cmp to find its answer.
	 */
	public void onClick(View v) {
		if (v instanceof CompoundButton) {
			ViewGroup parent = (ViewGroup) v.getParent();
			MDAnswer ans = getAns4Cmp(parent);
			if (v == parent.getChildAt(0)) {
				MDSubQuest sq = subquests.get(0);
				setSelected(sq, ans, true);
			}
			else if (v == parent.getChildAt(2)) {
				MDSubQuest sq = subquests.get(1);
				setSelected(sq, ans, true);
			}
			
			// The change and after hooks run for any button click, even when the answer was
			// already selected and setSelected changed nothing.
			setChanged();
			onAfter();
		}
	}
	
	/**
	 * Selecting replaces the subquest's whole selection with this one answer. In the other
	 * subquest the same answer is disabled and every other non-separator answer is re-enabled, so one item can't
	 * be chosen in both columns. If the answer is already selected, nothing changes. This needs
	 * exactly two subquests.
	 */
	public void setSelected(MDSubQuest sq, MDAnswer ans, boolean select) {
		if (!isSelected(sq, ans)) {
			Vector<MDAnswer> sqsel = new Vector<MDAnswer>();
			sqsel.addElement(ans);
			selected.put(sq, sqsel);
			
			setLatency(sq, null);
			
			int i;
			// Every row is visited, separators included, because createCmp gave each of them two
			// buttons, so getCmp finds a button for every answer.
			for (i = 0; i < answers.size(); i++) {
				MDAnswer a = answers.get(i);
				if (a == ans) {
					CompoundButton cb = getCmp(sq, ans);
					cb.setChecked(true);
				}
				else {
					CompoundButton cb = getCmp(sq, a);
					cb.setChecked(false);
				}
			}
		
			// Whichever of the two subquests sq is not becomes the other column. A sq that is not
			// the first always yields the first.
			MDSubQuest osq;
			if (sq == subquests.get(0))
				osq = subquests.get(1);
			else
				osq = subquests.get(0);
			
			for (i = 0; i < answers.size(); i++) {
				MDAnswer a = answers.get(i);
				if (a == ans) {
					CompoundButton cb = getCmp(osq, ans);
					cb.setEnabled(false);
				}
				else if (!(a instanceof MDSepAnswer)) {
					CompoundButton cb = getCmp(osq, a);
					cb.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Maps the first subquest to child 0 and the second to child 2 of the answer's row, and any
	 * other subquest to null. The answer must be in answers, or the row lookup yields null.
	 */
	private CompoundButton getCmp(MDSubQuest sq, MDAnswer ans) {
		ViewGroup view = getCmp4Ans(ans);

		if (sq == subquests.get(0)) 
			return (CompoundButton) view.getChildAt(0);
		else if (sq == subquests.get(1)) 
			return (CompoundButton) view.getChildAt(2);
		else return null;
	}

	/**
	 * The lists line up because addAnswer appends to answers and cmp in the same call. The third
	 * answer added is at index 2 in both, so its row is cmp index 2.
	 */
	public MDAnswer getAns4Cmp(View view) {
		int index = cmp.indexOf(view);
		return index == -1 ? null : answers.get(index);
	}

	public ViewGroup getCmp4Ans(MDAnswer ans) {
		int index = answers.indexOf(ans);
		return index == -1 ? null : cmp.get(index);
	}

	/**
	 * Both titles come from the question's subquests 0 and 1 directly, not from the ordered list.
	 * Each title takes half the width, one aligned left and one right.
	 */
	@Override
	protected void createHeader() {
		LinearLayout header = new LinearLayout(getProjectActivity());
		header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.TOP);
		
		MDSubQuest sq = getQuestion().getSubQuest(0);
		TextView tv = new AppCompatTextView(getProjectActivity());
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		tv.setText(Html.fromHtml(getContext(), getScreen().replaceVars(sq.getTxt(getProjectActivity().getProjectLocale()))));
		((LinearLayout.LayoutParams) tv.getLayoutParams()).weight = 0.5f;
		tv.setGravity(ansLabelGravity | Gravity.LEFT);
		tv.setTextColor(getForegroundColor().getRGB());
		tv.setTextSize(getFont().getTextSize());
		tv.setTypeface(getFont().getTypeface());
		tv.getPaint().setUnderlineText(getFont().isUnderline());
		setAir(tv);
		header.addView(tv);
		
		sq = getQuestion().getSubQuest(1);
		tv = new AppCompatTextView(getProjectActivity());
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		tv.setText(Html.fromHtml(getContext(), getScreen().replaceVars(sq.getTxt(getProjectActivity().getProjectLocale()))));
		((LinearLayout.LayoutParams) tv.getLayoutParams()).weight = 0.5f;
		tv.setGravity(ansLabelGravity | Gravity.RIGHT);
		tv.setTextColor(getForegroundColor().getRGB());
		tv.setTextSize(getFont().getTextSize());
		tv.setTypeface(getFont().getTypeface());
		tv.getPaint().setUnderlineText(getFont().isUnderline());
		setAir(tv);
		header.addView(tv);
				
		addView(header);
		
		// Only subquests that pass the ask check are added. addSubQuest throws if more than two
		// pass.
		MDSubQuest os[];
		os = getOrderSubQuest();
		for (int s = 0; s < os.length; s++) {
			sq = os[s];
			if (SkipAskImpl.askSubQuest(getScreen().getScreen(), getQuestion(), sq)) {
				addSubQuest(sq, false);
			}
		}

		// With a parity color set, asked answers alternate false, true, false and so on, and
		// skipped answers don't flip the stripe. Without a parity color every row gets false.
		boolean secondLine = false;
		MDAnswer ans, oa[];
		oa = getOrderAnswers();
		for (int a = 0; a < oa.length; a++) {
			ans = oa[a];
			if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans)) {
				addAnswer(ans, secondLine);
				if (getParityColor() != null) {
					if (secondLine)
						secondLine = false;
					else
						secondLine = true;
				}
			}
		}
	}

	/**
	 * A secondLine row uses the background color if one is set, and otherwise the parity color.
	 * For example, secondLine true with no background color but a parity color gives the parity
	 * color.
	 */
	protected ViewGroup createCmp(MDAnswer ans, boolean secondLine) {
		LinearLayout view = new LinearLayout(getProjectActivity());
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setGravity(Gravity.TOP);
		if (secondLine && getBgColor() != null)
			view.setBackgroundColor(getBgColor().getRGB());
		else if (getParityColor() != null)
			view.setBackgroundColor(getParityColor().getRGB());
		
		// Two separate buttons are made for the same answer, at children 0 and 2, which is what
		// onClick and getCmp rely on.
		view.addView(createButton(ans));
		
		TextView tv = new AppCompatTextView(getProjectActivity());
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT));
		tv.setText(Html.fromHtml(getContext(), getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
		((LinearLayout.LayoutParams) tv.getLayoutParams()).weight = 0.5f;
		tv.setTextColor(getForegroundColor().getRGB());
		tv.setTextSize(getFont().getTextSize());
		tv.setTypeface(getFont().getTypeface());
		tv.getPaint().setUnderlineText(getFont().isUnderline());
		tv.setGravity(Gravity.CENTER);
		setAir(tv);
		view.addView(tv);

		view.addView(createButton(ans));
		
		return view;
	}

	/**
	 * Separator buttons are disabled, drawn with a transparent drawable and given no listeners, so
	 * a separator row shows only its text.
	 */
	private View createButton(MDAnswer ans) {
		RadioButton rb = new AppCompatRadioButton(getProjectActivity());
		rb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.FILL_PARENT));
		rb.setGravity(Gravity.CENTER_VERTICAL);
		if (ans instanceof MDSepAnswer) {
			rb.setEnabled(false);
			rb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		else {
			rb.setOnClickListener(this);
			rb.setOnFocusChangeListener(this);
		}
		setAir(rb);
		return rb;
	}
	
	@Override
	public void addSubQuest(MDSubQuest sq, boolean secondLine) {
		// A third subquest throws. The first subquest added becomes the active one.
		if (subquests.size() == 2) 
			throw new IllegalArgumentException();
		if (activeSq == null)
			activeSq = sq;
		subquests.addElement(sq);
	}

	/**
	 * Other and exclusive answers throw before anything is appended, so answers and cmp stay the
	 * same length.
	 */
	public void addAnswer(MDAnswer ans, boolean secondLine) {
		if (ans instanceof MDOtherAnswer)
			throw new OtherException(this);
		else if (ans instanceof MDExclAnswer) {
			throw new ExcludeException(this);
		}
		
		answers.addElement(ans);
		
		ViewGroup view = createCmp(ans, secondLine);
		addView(view);
		cmp.add(view);
	}

	/**
	 * With two subquests: null moves to the first (true), the first to the second (true), and the
	 * second to null (false). With none, activeSq stays null and false is returned.
	 */
	@Override
	public boolean nextSq() {
		if (activeSq == null && subquests.size() > 0)
			setActive(subquests.elementAt(0));
		else if (activeSq != null) {
			int index = subquests.indexOf(activeSq);
			if (++index < subquests.size()) 
				setActive(subquests.elementAt(index));
			else
				setActive(null);
		}
		return activeSq != null;
	}

	/**
	 * Mirrors nextSq backwards: null goes to the last subquest, and stepping before the first
	 * leaves no active subquest and returns false.
	 */
	@Override
	public boolean prevSq() {
		if (activeSq == null && subquests.size() > 0) 
			setActive(subquests.elementAt(subquests.size() - 1));
		else if (activeSq != null) {
			int index = subquests.indexOf(activeSq);
			if (--index >= 0)
				setActive(subquests.elementAt(index));
			else
				setActive(null);
		}
		return activeSq != null;
	}
}
