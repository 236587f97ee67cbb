package ims.mobile.ctrls;

import android.view.View;
import android.widget.CompoundButton;

import ims.mobile.common.Html;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

/**
 * Pregunta de ordenamiento: numera las respuestas en el orden en que se seleccionan.
 */
public class SortQuest extends MultiQuest {
	public SortQuest(ScreenForm sf, MDQuestion quest) {
		super(sf, quest);
	}


	@Override
	public boolean checkCanGo() {
		// 'N' always passes, and codes other than 'Y' and 'O' also pass. 'Y' needs either one
		// exclusive answer alone or every non-exclusive answer ranked, e.g. 4 of 5 when one is
		// exclusive. 'O' needs at least one.
		if (getAnswerRequired() == 'N')
			return true;
		boolean ret = true;
		if(getAnswerRequired() == 'Y'){
			if(isExclSelected())
				ret = selected.size() == 1;
			else
    	    	ret = selected.size() == getAnsCountWithoutExcl();		
		}else if (getAnswerRequired() == 'O'){
			ret = selected.size() > 0;	
		}
		return ret;
	}

	/*
	 * Indica si una respuesta exclusiva ha sido seleccionada.
	 * 
	 * @return true si una respuesta exclusiva fue seleccionada o false en caso contrario
	 */
	public boolean isExclSelected() {
		for (int i = 0; i < selected.size(); i++)
			if (selected.get(i)instanceof MDExclAnswer)
				return true;
		return false;
	}
	
	/*
	 * La cantidad de repuestas sin considerar las respuestas exclusivas
	 */
	public int getAnsCountWithoutExcl(){
		int ret = 0;
	    for (int i = 0; i < answers.size(); i++)
		    if(!(answers.get(i) instanceof MDExclAnswer))
			    ret++;
	    return ret;
	}

	/*
	 * El índice de la respuesta seleccionada.
	 * 
	 * @param ans la respuesta seleccionada
	 * 
	 * @return el numero que corresponde al orden de selección
	 */
	public int getSelectedIndex(MDAnswer ans) {
		// Zero-based rank, or -1 when not selected.
		return selected.indexOf(ans);
	}

	// Vuelve a numerar en caso de que se haya elimnado una
	public void setUnselected(MDAnswer ans) {
		// The removed answer gets its unnumbered text back, then the rest are renumbered so ranks
		// stay consecutive.
		super.setUnselected(ans);
		View view = cmpForAns(ans);
		if (view instanceof CompoundButton)
			((CompoundButton) view).setText(Html.fromHtml(getContext(), "  " + getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
		updateCheckIndex(ans instanceof MDExclAnswer);
	}

	// Vuelve a numerar cuando se agrega una
	public void setSelected(MDAnswer ans) {
		super.setSelected(ans);
		updateCheckIndex(ans instanceof MDExclAnswer);
	}

	private void updateCheckIndex(boolean cleanFirst) {
		// All labels are reset first, then the selected ones are numbered in selection order, e.g.
		// the second pick shows "2 text".
		for (MDAnswer sa : getAnswers()) {
			View view = cmpForAns(sa);
			if (view instanceof CompoundButton)
				((CompoundButton) view).setText(Html.fromHtml(getContext(), " " + getScreen().replaceVars(sa.getTxt(getProjectActivity().getProjectLocale()))));
		}
		for (int i = 0; i < selected.size(); i++) {
			MDAnswer sa = selected.get(i);
			View view = cmpForAns(sa);
			if (view instanceof CompoundButton)
				((CompoundButton) view).setText(Html.fromHtml(getContext(), String.valueOf(i + 1) + " " + getScreen().replaceVars(sa.getTxt(getProjectActivity().getProjectLocale()))));
		}
	}

	// Crea el control con el texto sin numerar
	protected View createCmpForAns(MDAnswer ans) {
		View ret = super.createCmpForAns(ans);
		if (ret instanceof CompoundButton)
			((CompoundButton) ret).setText(Html.fromHtml(getContext(), "  " + getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
		return ret;
	}

	@Override
	public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
		MDSetAnswer[] answers = null;
		// Sub-question with sequence n (starting at 1) stores the n-th pick. It returns null when
		// sq is null or fewer answers are ranked.
		if (sq != null && selected.size() >= sq.getSequence()) {
			MDAnswer ans = selected.get(sq.getSequence() - 1);
			MDSetAnswer msa = new MDSetAnswer();
			msa.code = ans.getCode();
			msa.response = String.valueOf(ans.getCode());
			msa.time = SystemClock.currentTimeMillis();
			msa.latency = getLatency(null, ans);
			answers = new MDSetAnswer[] { msa };
		}
		return answers;
	}

	@Override
	protected void readAns() {
		// Sub-questions are read in order, so repeated setSelected calls rebuild the original
		// ranking. Entries without exactly one value are skipped.
		for (int i = 0; i < getQuestion().getSubsCount(); i++) {
			MDSubQuest sq = getQuestion().getSubQuest(i);
			MDSetAnswer[] msa = getStore(getStoreKey(sq));
			if (msa != null && msa.length == 1) {
				MDAnswer ans = getQuestion().getAnswerForCode(msa[0].code);
				if (ans != null) {
					readLatency(null, ans, msa[0].latency);
					setSelected(ans);
				}
			}
		}
	}
}
