/*
 * A star-rating version of the single-choice question, where one RatingBar replaces the radio
 * buttons and N stars select the Nth shown answer. initGUI adds the bar and then lets
 * SingleQuest.initGUI call this class's addAnswer, which fills answers without creating per-answer
 * controls, so cmp stays empty. The selection lives only in the selected list. onRatingChanged
 * turns the rating into an answer, and readAns sets the bar back from the stored code.
 */
package ims.mobile.ctrls;

import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRatingBar;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import ims.mobile.common.OneOtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

public class SingleRatingQuestion extends SingleQuest implements RatingBar.OnRatingBarChangeListener {
	RatingBar ratingBar;

	public SingleRatingQuestion(ScreenForm sf, MDQuestion quest) {
		super(sf, quest);
	}

	@Override
	public void initGUI() {
		ratingBar = new AppCompatRatingBar(getContext());
		ratingBar.setNumStars(getQuestion().getAnswersCount());
		ratingBar.setOnRatingBarChangeListener(this);
		ratingBar.setStepSize(1f);
		ratingBar.setMax(getQuestion().getAnswersCount());
		ratingBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		addView(ratingBar);
		// The bar is added before the parent loop runs, so it sits above any text field for an
		// other answer that addAnswer adds.
		super.initGUI();
	}

	@Override
	protected void readAns() {
		MDSetAnswer[] msa = getStore(getStoreKey());
		if (msa == null)
			return;
		for (int i = 0; i < msa.length; i++) {
			// The stored code is looked up on the question and is accepted only if that answer was
			// kept as a shown answer.
			MDAnswer ans = getQuestion().getAnswerForCode(msa[i].code);
			if (ans != null && answers.contains(ans)) {
				readLatency(null, null, msa[i].latency);
				setSelected(ans);
				// Progress is the list position plus one: the third shown answer (index 2) gives
				// progress 3, which is three stars because max matches the star count and the step
				// is 1.
				ratingBar.setProgress(answers.indexOf(ans) + 1);
				if (ans instanceof MDOtherAnswer)
					getOtherCtrl((MDOtherAnswer) ans).setText(msa[i].response);
			}
		}
	}

	public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
		if (selected.size() == 0)
			return null;
		MDAnswer ans = selected.get(0);
		MDSetAnswer msa = new MDSetAnswer();
		msa.code = ans.getCode();
		// Unlike the parent, response holds the answer's text in the project locale, or the typed
		// text for an other answer.
		msa.response = (ans instanceof MDOtherAnswer) ? getOtherCtrl((MDOtherAnswer) ans).getText().toString() : String.valueOf(ans.getTxt(getProjectActivity().getProjectLocale()));
		msa.time = SystemClock.currentTimeMillis();
		msa.latency = getLatency(null, null);
		return new MDSetAnswer[] { msa };
	}

	/**
	 * Agrega una respuesta; solo se admite una respuesta otro.
	 */
	public void addAnswer(MDAnswer ans) {
		// A second other answer throws, because the bar can only map to one text field.
		if (ans instanceof MDOtherAnswer && listMDOther.size() > 0) {
			throw new OneOtherException(this);
		}
		answers.add(ans);
		if (ans instanceof MDOtherAnswer) {
			EditText et = new AppCompatEditText(getProjectActivity());
			et.setOnEditorActionListener(this);
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			et.setOnTouchListener(this);
			et.setOnFocusChangeListener(this);
			addView(et);
			listOther.add(et);
			listMDOther.add((MDOtherAnswer) ans);
		}
	}

	/**
	 * Establece como seleccionada la respuesta que recibe como parmetro.
	 * 
	 * @param ans
	 *            Respuesta a seleccionar.
	 */
	public void setSelected(MDAnswer ans) {
		// Selection is replaced even when the same answer is picked again. There are no radio
		// buttons to uncheck.
		clear();
		selected.add(ans);
		setLatency(null, null);
	}

	/*
	 * Devuelve la respuesta que corresponde a la cantidad de estrellas marcadas.
	 */
	protected MDAnswer ansForCmp(View view) {
		MDAnswer answer = null;
		if (view instanceof RatingBar) {
			ratingBar = (RatingBar) view;
			// Adding 0.5 rounds the rating: 2.0 stars gives index 2, which is answers.get(1). Zero
			// stars gives no answer.
			int index = (int) (ratingBar.getRating() + 0.5f);
			if (index - 1 != -1)
				answer = answers.get(index - 1);
		}
		return answer;
	}

	/**
	 * Realiza el clean de las respuestas seleccionadas
	 */
	public void clear() {
		selected.clear();
		for (EditText et : listOther) {
			et.setText("");
			et.clearFocus();
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		if (fromUser) {
			if (!isActive())
				getScreen().setActive(this);
			MDAnswer ans = ansForCmp(ratingBar);
			if (ratingBar.isFocusable()) {
				if (ans != null)
					setSelected(ans);
				else
					clear();
			}
			setChanged();
			// Auto-advance is skipped for an other answer so its text can still be typed.
			if (onAfter() && isGoNext() && ans != null && !(ans instanceof MDOtherAnswer) )
				next();
		}
	}
}
