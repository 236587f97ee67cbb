/*
 * Shows a single-choice question as a horizontal scale: a row of answer labels above a row of
 * centred radio buttons, with one equal-width column per shown answer. initGUI builds both rows
 * and counts the columns before handing over to SingleQuest, and addAnswer is overridden here to
 * fill the rows. labels, answers and cmp grow in the same order, which lets a tap on a label
 * become a click on the radio button in its column. An other answer also gets a text field, added
 * to the question view after the rows.
 */
package ims.mobile.ctrls;

import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import ims.mobile.common.Html;
import ims.mobile.common.OneOtherException;
import ims.mobile.common.ctrls.RadioButtonCenter;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.script.SkipAskImpl;

import java.util.ArrayList;

public class SingleProgressQuest extends SingleQuest {

	/**
	 * header holds the labels and ansrow holds the buttons; both are horizontal rows.
	 */
	private LinearLayout header, ansrow;
	private ArrayList<TextView> labels;

	/**
	 * Number of shown answers, used as the divisor for each column's weight.
	 */
	private int cols = 0;

	/**
	 * Vertical alignment of the header labels; their horizontal alignment is always centred.
	 */
	private int ansLabelGravity = Gravity.CENTER;

	public SingleProgressQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
		// For this one project id the labels default to bottom alignment; style.vTextAlign can
		// still override it.
		if (getProjectActivity().getProjectId().equals("98bfb2b309bf1df773e181649ecbfd0c")) {
			ansLabelGravity = Gravity.BOTTOM;
		}
	}

	@Override
	public void setProperty(String key, String val) {

		// "top" and "center" map directly, and any other value gives bottom.
		if (key.equals("style.vTextAlign")) {
			if (val.equals("top")) {
				ansLabelGravity = Gravity.TOP;
			} else if (val.equals("center")) {
				ansLabelGravity = Gravity.CENTER;
			} else {
				ansLabelGravity = Gravity.BOTTOM;
			}
		} else {
			super.setProperty(key, val);
		}
	}

	@Override
	public void initGUI() {

		header = new LinearLayout(getProjectActivity());
		header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.TOP);
		addView(header);

		labels = new ArrayList<>();

		ansrow = new LinearLayout(getProjectActivity());
		ansrow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ansrow.setOrientation(LinearLayout.HORIZONTAL);
		ansrow.setGravity(Gravity.TOP);
		addView(ansrow);

		// Counted with SkipAskImpl.askAnswer before super.initGUI, because addAnswer divides each
		// column's weight by cols; for example, 4 shown answers give every label and button a
		// weight of 25.
		cols = 0;
		MDAnswer oa[] = getOrderAnswers();
		for (int a = 0; a < oa.length; a++) {
			MDAnswer ans = oa[a];
			if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans)) {
				cols++;
			}
		}

		super.initGUI();
	}


	@Override
	public void addAnswer(MDAnswer ans) {
		//protection only one other
		if (ans instanceof MDOtherAnswer && listMDOther.size() > 0) {
			throw new OneOtherException(this);
		}

		TextView label = new AppCompatTextView(getProjectActivity());
		label.setText(Html.fromHtml(getContext(), getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));

		label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
		((LinearLayout.LayoutParams) label.getLayoutParams()).weight = 100F / cols;
		((LinearLayout.LayoutParams) label.getLayoutParams()).gravity = Gravity.CENTER;

		// Combines the configured vertical alignment with horizontal centring.
		label.setGravity(ansLabelGravity | Gravity.CENTER_HORIZONTAL);

		label.setTextColor(getForegroundColor().getRGB());
		label.setTypeface(getFont().getTypeface());
		label.setTextSize(getFont().getTextSize());
		label.getPaint().setUnderlineText(getFont().isUnderline());

		// Label touches go to onTouch, which clicks the button in the same column.
		label.setOnTouchListener(this);

		setAir(label);

		header.addView(label);

		labels.add(label);
		// labels, answers and cmp are appended in step, so index i in each belongs to the same
		// column; cmpForLabel depends on this.
		answers.add(ans);

		View rb = createCmpForAns(ans);
		rb.setOnClickListener(this);
		rb.setOnFocusChangeListener(this);
		if (ans instanceof MDSepAnswer) {
			// For separator answers, switchToSeparator replaces the button before it is laid out.
			rb = switchToSeparator(rb);
		}

		rb.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
		((LinearLayout.LayoutParams) rb.getLayoutParams()).weight = 100F / cols;
		((LinearLayout.LayoutParams) rb.getLayoutParams()).gravity = Gravity.CENTER;

		setAir(rb);

		ansrow.addView(rb);

		if (ans instanceof MDOtherAnswer) {
			EditText et = new AppCompatEditText(getProjectActivity());
			et.setOnEditorActionListener(this);
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			et.setOnTouchListener(this);
			et.setOnFocusChangeListener(this);
                        
			// The other text field goes into the question view itself rather than into either row;
			// it is tracked in listOther, and its answer in listMDOther.
			addView(et);
			listOther.add(et);
			listMDOther.add((MDOtherAnswer) ans);
		}

		cmp.add(rb);
	}

	@Override
	protected View createCmpForAns(MDAnswer ans) {
		// Every answer, the other one included, gets a centred radio button.
		RadioButton rb = new RadioButtonCenter(getProjectActivity());
		rb.setOnFocusChangeListener(this);

		return rb;
	}


	protected View cmpForLabel(TextView label) {
		// Returns the button in the label's column, or null when the view is not one of the
		// labels.
		int ind = labels.indexOf(label);
		return (ind == -1) ? null : cmp.get(ind);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// When a finger is released over a label, the matching radio button is clicked and the
		// event consumed; every other touch goes to SingleQuest.
		if (event.getAction() == MotionEvent.ACTION_UP && labels.contains(v)) {
			RadioButton rb = (RadioButton) cmpForLabel((TextView) v);
			rb.performClick();

			return true;
		} else {
			return super.onTouch(v, event);
		}
	}

}
