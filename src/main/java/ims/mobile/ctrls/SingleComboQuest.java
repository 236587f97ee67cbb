/*
 * Shows a single-choice question as a drop-down spinner and keeps the chosen answer in step with
 * the store. initGUI builds a display list whose position 0 is a blank placeholder and whose
 * positions 1..n mirror the answers list, so spinner position p maps to answers index p-1. User
 * picks arrive in onItemSelected, and an "other" answer goes through a text dialog before it is
 * accepted. The selection lives in selected (zero or one entry) plus otherTxt, and getAnswersSet
 * and readAns convert it to and from MDSetAnswer records. The isSet flag makes onItemSelected
 * ignore picks while the code moves the spinner itself.
 */
package ims.mobile.ctrls;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.OneOtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDDynaAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;

public class SingleComboQuest extends AbstractQuest implements AdapterView.OnItemSelectedListener {

	/**
	 * Visible answers in display order; index i is shown at spinner position i + 1.
	 */
	protected ArrayList<MDAnswer> answers = new ArrayList<>();
	/**
	 * Holds zero or one answer, because setSelected empties it before adding.
	 */
	protected ArrayList<MDAnswer> selected = new ArrayList<>();
	/**
	 * Typed text of the "other" answer. After initGUI it is "" when an other answer is shown and
	 * null otherwise; clear sets it back to null when the selected answer was the other one.
	 */
	protected String otherTxt = null;
	private Spinner spinner;
	/**
	 * While true, onItemSelected ignores every position except the placeholder. It is raised
	 * before programmatic spinner moves and before the other dialog, and lowered when the
	 * drop-down list is drawn or the other text is accepted.
	 */
	private boolean isSet = false;
	/**
	 * Display labels for the adapter, always one longer than answers because of the leading
	 * placeholder.
	 */
	private ArrayList<Spanned> ansList = new ArrayList<>();


	public SingleComboQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
	}

	@Override
	public void initGUI() {
		DebugMessage.println("sq", 1);

		super.initGUI();

		// Everything is reset so initGUI can run again without duplicate items; addAnswer also
		// needs otherTxt to start as null to detect a second other answer.
		answers.clear();
		selected.clear();
		ansList.clear();
		otherTxt = null;

		// добавим первый invisible
                
                ansList.add(Html.fromHtml(getContext(),""));
                
		MDAnswer oa[] = getOrderAnswers();
		for (int a = 0; a < oa.length; a++) {
			MDAnswer ans = oa[a];
			// Only answers that pass the script's ask filter are added, so answers can be shorter
			// than the question's full answer list.
			if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans)) {

				addAnswer(ans);
			}
		}

		spinner = new AppCompatSpinner(getProjectActivity());
		spinner.setOnItemSelectedListener(this);

		//createing custom ArrayAdapter& setting adapter
		spinner.setAdapter(new MyCustomAdapter(ansList));

		Label label = getLabel();
		if (label != null) {
			spinner.setPrompt(label.getText());
		}

		addView(spinner);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Position 0 is the blank placeholder, so picking it deselects.
		if (pos == 0) {
			//hide ans
			clear();
		} else {
			if (isSet == false) {
				MDAnswer ans = getAnsAtPosition(pos);
				DebugMessage.println("pos " + (pos - 1) + " " + ans, 1);

				// Separators and out-of-range positions select nothing; the adapter also disables
				// them.
				if (ans != null && !(ans instanceof MDSepAnswer)) {
					if (ans instanceof MDOtherAnswer) {
						// isSet stays raised until the dialog text is accepted, so other spinner
						// callbacks are ignored meanwhile.
						isSet = true;
						openInputDialog(ans);
					} else {
						setSelected(ans);
						setChanged();
						// Moving to the next question needs both onAfter and isGoNext to agree;
						// the other answer's path through setOther never advances.
						if (onAfter()) {
							if (isGoNext()) {
								next();
							}
						}
					}
				}
			}
		}
	}

	private void openInputDialog(final MDAnswer ans) {
		final EditText et = new AppCompatEditText(getProjectActivity());
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		// Prefilled with the current text so that reopening edits the earlier entry.
		et.setText(otherTxt);
		AlertDialog.Builder adb = new AlertDialog.Builder(getProjectActivity())
				.setTitle(R.string.int_inputAns)
				.setView(et)
				.setPositiveButton(R.string.main_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setOther(et, ans);
					}
				})
				.setNegativeButton(R.string.main_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling puts the spinner back on the previous selection, or on the
						// placeholder when nothing was selected.
						setSelectedItem((selected.size() == 0) ? null : selected.get(0));
					}
				});
		adb.create();
		adb.show();
	}

	private void setOther(EditText et, MDAnswer ans) {
		otherTxt = et.getText().toString();
		// Blank or whitespace-only text is refused with a toast and the dialog reopens, so the
		// other answer is only accepted with text.
		if (!otherTxt.trim().equals("")) {
			// Relabels the spinner item as "label - text" and moves the spinner to it, then
			// records the selection.
			setSelectedItem(ans);
			setSelected(ans);
			setChanged();
			onAfter();
			// Lowered so the next user pick is handled again.
			isSet = false;
		} else {
			Toast.makeText(getProjectActivity(), R.string.int_inputAns, Toast.LENGTH_SHORT).show();
			openInputDialog(ans);
		}
	}

	@Override
	public boolean checkCanGo() {
		// был ли ответ обязательным
		if (isAnswerRequired() && selected.size() == 0) {
			return false;
		}

		return true;
	}

	public boolean isOther() {
		// True whenever otherTxt is non-null, which after initGUI includes the empty string set
		// when an other answer is shown, not only when it is chosen.
		return (otherTxt != null);
	}

	public void addAnswer(MDAnswer ans) {

		// otherTxt doubles as a marker while building: the first other answer sets it to "", and a
		// second one finds it non-null and throws OneOtherException.
		if (ans instanceof MDOtherAnswer && otherTxt != null) {
			throw new OneOtherException(this);
		}
		if (ans instanceof MDOtherAnswer) {
			otherTxt = "";
		}

		answers.add(ans);
		// The label is the answer text with screen variables replaced, parsed as HTML; it lands
		// one slot after its answers index because of the placeholder.
		ansList.add(Html.fromHtml(getContext(), getScreen().replaceVars(getAnswerText(ans))));
	}

	public MDAnswer[] getAnswers() {
		return answers.toArray(new MDAnswer[0]);
	}


	/**
	 * Choosing a different answer first calls clear, which also restores the other answer's plain
	 * label; reselecting the same answer leaves the list unchanged. setLatency runs in both cases.
	 */
	public void setSelected(MDAnswer ans) {
		if (!isSelected(ans)) {
			clear();
			selected.add(ans);
		}
		setLatency(null, null);
	}

	@Override
	public MDSetAnswer[] getAnswersSet(final MDSubQuest sq) {
		// null means there is nothing to store.
		if (selected.size() == 0) {
			return null;
		} else {
			MDAnswer ans = selected.get(0);

			MDSetAnswer msa = new MDSetAnswer();
			msa.code = ans.getCode();
			// Other answers store the typed text as response and ordinary answers store their code
			// as text, e.g. code 3 gives "3".
			msa.response = (ans instanceof MDOtherAnswer) ? otherTxt : String.valueOf(ans.getCode());
			// Dynamic answers override both: the response becomes the answer's text in the project
			// locale, and the code is converted from that text by Utils.StrToInt, with the
			// question's other code passed as the second argument.
			if (ans instanceof MDDynaAnswer) {
				msa.isDyna = true;
				msa.response = ans.getTxt(getProjectActivity().getProjectLocale());
				msa.code = Utils.StrToInt(msa.response, getOtherCode(getQuestion().getAnswers()));
			}
			msa.time = SystemClock.currentTimeMillis();
			msa.latency = getLatency(null, null);

			return new MDSetAnswer[]{msa};
		}
	}

	@Override
	protected void readAns() {
		MDSetAnswer msa[] = getStore(getStoreKey());
		if (msa != null) {
			for (int a = 0; a < msa.length; a++) {
				// Each stored record is matched to a visible answer and unmatched records are
				// skipped. With several records the last match wins, because setSelected empties
				// the selection before adding a different answer.
				MDAnswer ans = getDynaAnswerForMDSet(getAnswers(), msa[a]);
				if (ans != null) {
					if (ans instanceof MDOtherAnswer) {
						// otherTxt is restored before setSelectedItem so the spinner label shows
						// the stored text.
						otherTxt = msa[a].response;
					}
					readLatency(null, null, msa[a].latency);

					setSelected(ans);
					setSelectedItem(ans);
				}
			}
		}
	}

	/**
	 * Maps an answer to spinner position index + 1. For example, with answers A, B, Other,
	 * choosing Other gives position 3; null goes to the placeholder.
	 */
	private void setSelectedItem(MDAnswer ans) {
		if (ans == null) {
			spinner.setSelection(0);
		} else {
			int pos = answers.indexOf(ans);
			if (pos != -1) {
				pos++;
				if (ans instanceof MDOtherAnswer) {
					// For the other answer the adapter item is removed and reinserted at the same
					// position as "label - otherTxt", so the collapsed spinner shows the typed
					// text.
					ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
					Spanned a = (Spanned) adapter.getItem(pos);
					adapter.remove(a);

					a = Html.fromHtml(getContext(), getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale())) + " - " + otherTxt);
					adapter.insert(a, pos);

				}
				// Raised so the onItemSelected callback caused by this setSelection does not run
				// the selection logic again.
				isSet = true;
				spinner.setSelection(pos);
			} else {
				// The answer is not among the visible ones, so the spinner is left as it is and
				// the miss is only logged.
				DebugMessage.println("Answer not found " + ans.toString(), 2);
			}
		}
	}

	public boolean isSelected(MDAnswer ans) {
		return selected.contains(ans);
	}

	@Override
	public void clear() {
		// When the other answer was selected, its adapter item (answers index + 1) is swapped back
		// to the plain label from getOtherText and otherTxt is dropped.
		if (selected.size() > 0 && selected.get(0) instanceof MDOtherAnswer) {
			int pos = answers.indexOf(selected.get(0));

			ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
			Spanned a = (Spanned) adapter.getItem(pos + 1);
			adapter.remove(a);
			a = Html.fromHtml(getContext(), getOtherText());
			adapter.insert(a, pos + 1);
			otherTxt = null;
		}

		selected.clear();
	}

	private String getOtherText() {
		// Returns the label of the first other answer with variables replaced, or "" when there is
		// none; addAnswer allows at most one.
		for (int i = 0; i < answers.size(); i++) {
			if (answers.get(i) instanceof MDOtherAnswer) {
				return getScreen().replaceVars(answers.get(i).getTxt(getProjectActivity().getProjectLocale()));
			}
		}
		return "";
	}


	@Override
	protected void set(MDSubQuest sq, String ans) {
		super.set(sq, ans);

		// In the isInit branch the store is written directly: an empty string stores null, and
		// otherwise one record is built for each MDOtherAnswer in the question's full answer list,
		// with the text as response. All of them use the same key, so the last record remains.
		if (isInit()) {
			if (ans.equals("")) {
				setStore(getStoreKey(), null);
			} else {
				for (int a = 0; a < getQuestion().getAnswersCount(); a++) {
					MDAnswer mda = getQuestion().getAnswers()[a];
					if (mda instanceof MDOtherAnswer) {
						MDSetAnswer msa = new MDSetAnswer();
						msa.code = mda.getCode();
						msa.response = ans;
						msa.time = SystemClock.currentTimeMillis();
						msa.latency = getLatency(null, null);

						setStore(getStoreKey(), new MDSetAnswer[]{msa});
					}
				}
			}
		} else {
			// Otherwise, empty text deselects, and non-empty text replaces otherTxt only while
			// otherTxt is non-null; in both cases the answer is stored and the view repainted.
			if (ans.equals("")) {
				setChanged();
				clear();
			} else if (otherTxt != null) {
				otherTxt = ans;
				setChanged();
			}
			storeAns();
			repaint();
		}
	}

	@Override
	protected void set(MDSubQuest sq, MDAnswer ans) {
		super.set(sq, ans);

		// In the isInit branch the store gets the answer's code directly, e.g. code 5 with
		// response "5"; otherwise the answer is selected in memory, then stored and repainted.
		if (isInit()) {
			MDSetAnswer msa = new MDSetAnswer();
			msa.code = ans.getCode();
			msa.response = String.valueOf(ans.getCode());
			msa.time = SystemClock.currentTimeMillis();
			msa.latency = getLatency(null, null);

			setStore(getStoreKey(), new MDSetAnswer[]{msa});
		} else {
			setChanged();
			setSelected(ans);
			storeAns();
			repaint();
		}
	}

	private MDAnswer getAnsAtPosition(int position) {
		// This is the inverse of setSelectedItem's mapping: position 0 and positions past the last
		// answer give null, and position 2, for example, gives answers index 1.
		return (position == 0 || position - 1 >= answers.size()) ? null : answers.get(position - 1);

	}

	@Override
	public void close() {
		if (answers != null) {
			answers.clear();
			answers = null;
		}

		if (selected != null) {
			selected.clear();
			selected = null;
		}

		otherTxt = null;

		// The listener is detached so the spinner no longer calls back into this question.
		if (spinner != null) {
			spinner.setOnItemSelectedListener(null);
			spinner = null;
		}
		if (ansList != null) {
			ansList.clear();
			ansList = null;
		}
	}

	/**
	 * Adapter over ansList that uses simple_spinner_item for the collapsed view and combo_item for
	 * drop-down rows, styling each row with the question's colour and font.
	 */
	public class MyCustomAdapter extends ArrayAdapter<Spanned> {
		/**
		 * Padding (left, top, right, bottom) is computed once from the first drop-down row's own
		 * padding plus air and then reused, so recycled rows do not get air added twice.
		 */
		private int[] padding;

		public MyCustomAdapter(ArrayList<Spanned> ansList) {
			super(getProjectActivity(), android.R.layout.simple_spinner_item, ansList);
			setDropDownViewResource(R.layout.combo_item);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Drawing the drop-down means the list is being shown to the user, so isSet is lowered
			// and the next pick is handled.
			if (isSet) {
				isSet = false;
			}
			View view = getCustomView(super.getDropDownView(position, convertView, parent), position);
			// The placeholder row is hidden and given height 1 so the list never offers it.
			view.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = position == 0 ? 1 : ViewGroup.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(params);

			if (air > 0) {
				if (padding == null) {
					padding = new int[] {view.getPaddingLeft() + air,
							view.getPaddingTop() + air,
							view.getPaddingRight() + air,
							view.getPaddingBottom() + air};
				}

				view.setPadding(padding[0], padding[1], padding[2], padding[3]);
			}

			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(super.getView(position, convertView, parent), position);
		}

		public View getCustomView(View view, int position) {
			if (view instanceof TextView) {
				((TextView) view).setTextColor(getForegroundColor().getRGB());
				((TextView) view).setTypeface(getFont().getTypeface());
				((TextView) view).setTextSize(getFont().getTextSize());
				((TextView) view).getPaint().setUnderlineText(getFont().isUnderline());
			}

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// The placeholder, separators and out-of-range positions cannot be chosen.
			return getAnsAtPosition(position) != null && !(getAnsAtPosition(position) instanceof MDSepAnswer);
		}
	}

}
