/*
 * Shows a grid question where each row's subquestion text is split at a "<vs>" tag into a left and
 * a right label, with one radio button per asked answer between them. createHeader counts the
 * asked answers into cols and builds a header row of answer labels flanked by empty cells before
 * adding the rows; createCmp's column widths depend on that count. Every row keeps the same child
 * layout (left label, one view per answer, right label), which onClick and setSelected rely on to
 * map child index i to answers entry i-1. Each row holds at most one selected answer.
 */
package ims.mobile.ctrls;

import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import ims.mobile.common.Html;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;

import java.util.Vector;

public class VersusQuest extends TableQuest implements View.OnClickListener {

	public VersusQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
		// Label columns share 0.4 of the row width, 0.2 on each side; answer columns split the
		// remaining 0.6 equally, e.g. 4 answers get 0.15 each.
		this.questWeight = 0.4f;
	}

	@Override
	public void setProperty(String key, String val) {
		// "responsive" is swallowed here rather than passed to TableQuest.
		if (key.equals("responsive")) {
			// ignored for this control
		} else {
			super.setProperty(key, val);
		}
	}

	public void onClick(View v) {
		int i;
		if (v instanceof CompoundButton) {
			ViewGroup parent = (ViewGroup) v.getParent();
			MDSubQuest sq = getSq4Cmp(parent);
			// Child 0 and the last child are the row's labels, so buttons sit at 1..count-2 and
			// child i maps to answers entry i-1.
			for (i=1; i<parent.getChildCount()-1; i++) {
				CompoundButton rb = (CompoundButton) parent.getChildAt(i);
				if (rb == v) {
					MDAnswer ans = this.answers.get(i-1);
					// Passes the button's checked state, then marks the question changed and runs
					// the after-answer step.
					setSelected(sq, ans, ((CompoundButton)v).isChecked());
					setChanged();
					onAfter();
					break;
				}
			}
		}
	}

	@Override
	public void setSelected(MDSubQuest sq, MDAnswer ans, boolean select) {
		// Acts only on a pair not yet selected, whether select is true or false, making ans the
		// row's only answer; an already selected pair, or a row with no view, is left unchanged.
		if (!isSelected(sq,ans)) {
			ViewGroup view = getCmp4Sq(sq);
			if (view != null) {
				Vector<MDAnswer> sqsel = new Vector<MDAnswer>();
				sqsel.addElement(ans);
				this.selected.put(sq, sqsel);
				setLatency(sq,null);
				// Refresh selected status
				for (int i=1; i<view.getChildCount()-1; i++) {
					RadioButton rb = (RadioButton) view.getChildAt(i);
					MDAnswer answer = this.answers.get(i-1);
					if (answer == ans) {
						rb.setChecked(true);
					} else {
						rb.setChecked(false);
					}
				}
			}
		}
	}

	@Override
	protected void createHeader() {
		LinearLayout header = new LinearLayout(getProjectActivity());
		header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.TOP);

		TextView label = new AppCompatTextView(getProjectActivity());
		label.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT));
		label.setText("");
		((LinearLayout.LayoutParams)label.getLayoutParams()).weight = (this.questWeight/2);
		setAir(label);
		header.addView(label);

		// Counts only answers SkipAskImpl lets through; createCmp divides by this count, so it
		// must be set before rows are built.
		this.cols = 0;
		for (int i=0; i<getQuestion().getAnswersCount(); i++) {
			MDAnswer ans = getQuestion().getAnswer(i);
			if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans)) {
				this.cols++;
			}
		}
		float colWeight = (1f - this.questWeight)/this.cols;
		// Labels follow getOrderAnswers, and addAnswer is called for each shown answer in that
		// same order, keeping header columns aligned with row buttons.
		MDAnswer[] orderedAnswers = getOrderAnswers();
		for (int i=0; i<orderedAnswers.length; i++) {
			MDAnswer ans = orderedAnswers[i];
			if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans)) {
				TextView tv = new AppCompatTextView(getProjectActivity());
				tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
				tv.setText(Html.fromHtml(getContext(), getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
				((LinearLayout.LayoutParams) tv.getLayoutParams()).weight = colWeight;
				tv.setTextColor(getForegroundColor().getRGB());
				tv.setTextSize(getFont().getTextSize());
				tv.setTypeface(getFont().getTypeface());
				tv.getPaint().setUnderlineText(getFont().isUnderline());
				tv.setGravity(this.ansLabelGravity | Gravity.CENTER_HORIZONTAL);
				setAir(tv);
				header.addView(tv);
				addAnswer(ans, false);
			}
		}

		label = new AppCompatTextView(getProjectActivity());
		label.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT));
		label.setText("");
		((LinearLayout.LayoutParams)label.getLayoutParams()).weight = (this.questWeight/2);
		setAir(label);
		header.addView(label);
		addView(header);

		// The stripe flag flips after each asked subquestion only when a parity color exists, so
		// without one every row is built with secondLine false.
		boolean secondLine = false;
		MDSubQuest[] orderedSubQuests = getOrderSubQuest();
		for (int s=0; s<orderedSubQuests.length; s++) {
			MDSubQuest sq = orderedSubQuests[s];
			if (SkipAskImpl.askSubQuest(getScreen().getScreen(), getQuestion(), sq)) {
				addSubQuest(sq, secondLine);
				if (getParityColor() != null) {
					if (secondLine) {
						secondLine = false;
					} else {
						secondLine = true;
					}
				}
			}
		}
	}

	private String[] parseVS(String txt) {
		String tokens[] = new String[2];
		// Only an all-lowercase or all-uppercase tag is found; e.g. "Cheap<vs>Expensive" gives
		// "Cheap" and "Expensive", the 4 skipped characters being the tag.
		int idx = txt.indexOf("<vs>");
		if (idx == -1) idx = txt.indexOf("<VS>");
		if (idx == -1) throw new IllegalArgumentException("<vs> clause not found in VERSUS");
		tokens[0] = txt.substring(0,idx);
		tokens[1] = txt.substring(idx+4);
		return(tokens);
	}

	@Override
	protected ViewGroup createCmp(MDSubQuest sq, boolean secondLine) {
		LinearLayout view = new LinearLayout(getProjectActivity());
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setGravity(Gravity.TOP);
		// With a parity color, rows alternate between it and the background color; a second-line
		// row without a background color falls back to the parity color.
		if (secondLine && getBgColor() != null) {
			view.setBackgroundColor(getBgColor().getRGB());
		} else if (getParityColor() != null) {
			view.setBackgroundColor(getParityColor().getRGB());
		}

		float colWeight = (1f - this.questWeight)/this.cols;
		// Variables are replaced before splitting, and a row text without the tag makes parseVS
		// throw.
		String[] vs = parseVS(getScreen().replaceVars(sq.getTxt(getProjectActivity().getProjectLocale())));
		TextView tv = new AppCompatTextView(getProjectActivity());
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
		tv.setText(Html.fromHtml(getContext(),vs[0]));
		((LinearLayout.LayoutParams)tv.getLayoutParams()).weight = (this.questWeight/2);
		tv.setTextColor(getForegroundColor().getRGB());
		tv.setTextSize(getFont().getTextSize());
		tv.setTypeface(getFont().getTypeface());
		tv.getPaint().setUnderlineText(getFont().isUnderline());
		setAir(tv);
		view.addView(tv);

		for (int i=0; i<this.answers.size(); i++) {
			MDAnswer ans = this.answers.get(i);
			View rb = createCmp(sq, ans);
			rb.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
			((LinearLayout.LayoutParams)rb.getLayoutParams()).weight = colWeight;
			((LinearLayout.LayoutParams)rb.getLayoutParams()).gravity = Gravity.CENTER;
			View view1;
			// Separator answers are not given this class's click or focus listeners, though they
			// still take a column slot and a child index.
			if (ans instanceof MDSepAnswer) { // Create and add GUI Element for separator instead of button
				view1 = switchToSeparator(rb);
			} else {
				rb.setOnClickListener(this);
				rb.setOnFocusChangeListener(this);
				view1 = rb;
			}
			setAir(view1);
			view.addView(view1);
		}

		// The right label mirrors the left one with the text after the tag, so the last child of a
		// row is never a button.
		tv = new AppCompatTextView(getProjectActivity());
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
		tv.setText(Html.fromHtml(getContext(),vs[1]));
		((LinearLayout.LayoutParams)tv.getLayoutParams()).weight = (this.questWeight/2);
		tv.setTextColor(getForegroundColor().getRGB());
		tv.setTextSize(getFont().getTextSize());
		tv.setTypeface(getFont().getTypeface());
		tv.getPaint().setUnderlineText(getFont().isUnderline());
		setAir(tv);
		view.addView(tv);

		return(view);
	}

}
