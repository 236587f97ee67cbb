package ims.mobile.ctrls;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDDynaAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;

/**
 * Single-choice question. answers and cmp are parallel lists, so index i of one belongs to index i
 * of the other. listOther and listMDOther are parallel in the same way. selected holds at most one
 * answer.
 */
public class SingleQuest extends AbstractQuest implements View.OnClickListener, View.OnTouchListener, TextView.OnEditorActionListener {
	/**
	 * Lista de las respuestas
	 */
	protected ArrayList<MDAnswer> answers = new ArrayList<MDAnswer>();
	/**
	 * Lista de los controles que representan las respuestas
	 */
	protected ArrayList<View> cmp = new ArrayList<View>();
	/**
	 * Lista las respuestas seleccionadas
	 */
	protected ArrayList<MDAnswer> selected = new ArrayList<MDAnswer>();
	/**
	 * Lista de los controles otro
	 */
	protected ArrayList<EditText> listOther = new ArrayList<EditText>();
	/**
	 * Lista de las respuestas otro
	 */
	protected ArrayList<MDOtherAnswer> listMDOther = new ArrayList<MDOtherAnswer>();

	public SingleQuest(ScreenForm sf, MDQuestion quest) {
		super(sf, quest);
	}

	/**
	 * All lists are emptied first, so calling this again rebuilds the controls instead of
	 * duplicating them. Answers rejected by askAnswer get no control, so answers can be a subset
	 * of the question's answers.
	 */
	public void initGUI() {
		super.initGUI();
		answers.clear();
		selected.clear();
		cmp.clear();
		listOther.clear();
		listMDOther.clear();
		MDAnswer[] oa = getOrderAnswers();
		for (int a = 0; a < oa.length; a++) {
			MDAnswer ans = oa[a];
			// Si no se debe mostrar la respuesta se la saltea.
			if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans))
				addAnswer(ans);
		}
	}

	/**
	 * Se produce cuando se presiona un radioButton.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void onClick(View v) {
		if (!(v instanceof RadioButton))
			return;
		if (!isActive())
			getScreen().setActive(this);
		RadioButton rb = (RadioButton) v;
		MDAnswer ans = ansForCmp(rb);
		// A click that leaves the button unchecked does not change the selection.
		if (rb.isChecked())
			setSelected(ans);
		if (ans instanceof MDOtherAnswer) {
			EditText focused = getOtherCtrl((MDOtherAnswer) ans);
			if (rb.isChecked()) {
				focused.requestFocus();
				// SI el teclado no esta visible se muestra
				if (!getProjectActivity().isKeyboardVisible())
					getProjectActivity().showKeyboard(focused);
			}
		} else if (!(ans instanceof MDOtherAnswer) && getProjectActivity().isKeyboardVisible())
			getProjectActivity().hideKeyboard(null);
		setChanged();
		// An other answer never advances by itself, because its text still has to be typed.
		if (onAfter() && isGoNext() && !(ans instanceof MDOtherAnswer))
			next();
	}

	/**
	 * Devuelve la respuesta con el control que recibe como argumento.
	 * 
	 * @param view
	 *            Control asociado a la respuesta a buscar.
	 * @return La respuesta.
	 */
	protected MDAnswer ansForCmp(View view) {
		int index = cmp.indexOf(view);
		// Returns null for a view not in cmp. This relies on cmp and answers staying
		// index-aligned.
		return (index == -1) ? null : answers.get(index);
	}

	/**
	 * Devuelve el control de la respuesta que recibe como argumento.
	 * 
	 * @param ans
	 *            Respuesta a buscar.
	 * @return El control.
	 */
	protected View cmpForAns(MDAnswer ans) {
		int index = answers.indexOf(ans);
		return (index == -1) ? null : cmp.get(index);
	}

	@Override
	public boolean checkCanGo() {
		if (!isAnswerRequired())
			return true;
		// When an answer is required, there must be a selection. A selected other answer must also
		// have non-blank text.
		if (selected.size() == 0)
			return false;
		for (int i = 0; i < listOther.size(); i++) {
			DebugMessage.println(listMDOther.get(i).toString() + " selected.contains(listMDOther):" + selected.contains(listMDOther.get(i)) + " listOther:" + listOther.get(i).getText().toString() + "|");
			if (selected.contains(listMDOther.get(i)) && listOther.get(i).getText().toString().trim().equals(""))
				return false;
		}
		return true;
	}

	/**
	 * Agrega una respuesta.
	 * 
	 * @param ans
	 *            Respuesta a agregar.
	 */
	@SuppressLint("ClickableViewAccessibility")
	protected void addAnswer(MDAnswer ans) {
		// answers is appended first and cmp last, so both lists grow together. The other text
		// field is placed in the layout right after its button.
		answers.add(ans);
		View rb = createCmpForAns(ans);
		rb.setOnClickListener(this);
		if (ans instanceof MDSepAnswer)
			rb = switchToSeparator(rb);
		setAir(rb);
		addView(rb);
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
		cmp.add(rb);
	}

	@Override
	public boolean onEditorAction(TextView vew, int actionId, KeyEvent keyEvent) {
		// Both DONE and NEXT are consumed here, so the editor does not also move focus on its own.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
			setLatency(null, null);
			setChanged();
			if (onAfter() && isGoNext())
				next();
			// Se oculta el teclado
			getProjectActivity().hideKeyboard((EditText) vew);
			vew.clearFocus();
			return true;
		}
		return false;
	}

	/**
	 * Crea y retorna el control de la respuesta que recibe como argumento.
	 * 
	 * @param ans
	 *            Respuesta para la cual se crea el control.
	 * @return El control creado.
	 */
	protected View createCmpForAns(MDAnswer ans) {
		RadioButton rb = new AppCompatRadioButton(getProjectActivity());
		rb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		rb.setText(Html.fromHtml(getContext(), getScreen().replaceVars(getAnswerText(ans))));
		rb.setTextColor(getForegroundColor().getRGB());
		rb.setTypeface(getFont().getTypeface());
		rb.setTextSize(getFont().getTextSize());
		rb.getPaint().setUnderlineText(getFont().isUnderline());
		// Para poder hacer foco al control ////////
		rb.setFocusable(true);
		return rb;
	}

	/**
	 * Transforma el control de la respuesta que recibe como argumento en el control asociado a un separador.
	 * 
	 * @param v
	 *            Control que se convertir.
	 * @return El control convertido.
	 */
	@SuppressWarnings("deprecation")
	protected View switchToSeparator(View v) {
		if (v instanceof CompoundButton) {
			CompoundButton cb = (CompoundButton) v;
			// The padding is read before the button drawable is replaced. Separator text then
			// keeps the same indent as the answers that still show a button.
			int padding = cb.getCompoundPaddingLeft();
			cb.setEnabled(false);
			cb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
			cb.setPadding(padding, cb.getPaddingTop(), cb.getPaddingRight(), cb.getPaddingBottom());
			cb.setOnClickListener(null);
			cb.setOnFocusChangeListener(null);
		}
		return v;
	}

	/**
	 * Retorna array con las respuestas.
	 * 
	 * @return Array con las respuestas.
	 */
	public MDAnswer[] getAnswers() {
		return answers.toArray(new MDAnswer[0]);
	}

	/**
	 * Establece como seleccionada la respuesta que recibe como parmetro.
	 * 
	 * @param ans
	 *            Respuesta a seleccionar.
	 */
	public void setSelected(MDAnswer ans) {
		// Re-selecting the current answer only refreshes the latency. Otherwise clear() unchecks
		// everything and empties every other field. If the answer has no control here, the
		// selection stays empty.
		if (!isSelected(ans)) {
			clear();
			RadioButton rb = (RadioButton) cmpForAns(ans);
			if (rb != null) {
				rb.setChecked(true);
				if (ans instanceof MDOtherAnswer)
					getOtherCtrl((MDOtherAnswer) ans).requestFocus();
				selected.add(ans);
			}
		}
		setLatency(null, null);
	}

	@Override
	public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
		// Returns null when nothing is selected, otherwise a single entry.
		if (selected.size() == 0)
			return null;
		MDAnswer ans = selected.get(0);
		MDSetAnswer msa = new MDSetAnswer();
		msa.code = ans.getCode();
		msa.response = (ans instanceof MDOtherAnswer) ? getOtherCtrl((MDOtherAnswer) ans).getText().toString() : String.valueOf(ans.getCode());
		if (ans instanceof MDDynaAnswer) {
			msa.isDyna = true;
			msa.response = ans.getTxt(getProjectActivity().getProjectLocale());
			// For a dynamic answer, the code is parsed from its text, e.g. "12" gives 12.
			// Non-numeric text falls back to getOtherCode.
			msa.code = Utils.StrToInt(msa.response, getOtherCode(getQuestion().getAnswers()));
		}
		msa.time = SystemClock.currentTimeMillis();
		msa.latency = getLatency(null, null);
		return new MDSetAnswer[] { msa };
	}

	@Override
	protected void readAns() {
		MDSetAnswer[] msa = getStore(getStoreKey());
		if (msa == null)
			return;
		for (int i = 0; i < msa.length; i++) {
			MDAnswer ans = getDynaAnswerForMDSet(getAnswers(), msa[i]);
			if (ans != null) {
				readLatency(ans, msa[i].latency);
				// setSelected runs before setText because clear() inside it empties the other
				// fields.
				setSelected(ans);
				if (ans instanceof MDOtherAnswer)
					getOtherCtrl((MDOtherAnswer) ans).setText(msa[i].response);
			}
		}
	}

	private void readLatency(MDAnswer ans, int latency) {
		// Single questions keep one latency; the rest keep one per answer.
		if (getQuestion().isSingle())
			readLatency(null, null, latency);
		else
			readLatency(null, ans, latency);
	}

	/**
	 * Verifica si la respuesta que recibe como argumento est seleccionada.
	 * 
	 * @param ans
	 *            Respuesta a verificar.
	 * @return Si est seleccionada o no.
	 */
	public boolean isSelected(MDAnswer ans) {
		return selected.contains(ans);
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
		for (int i = 0; i < cmp.size(); i++) {
			View v = cmp.get(i);
			if (v instanceof RadioButton)
				((RadioButton) v).setChecked(false);
		}
	}

	@Override
	protected void set(MDSubQuest sq, String ans) {
		super.set(sq, ans);
		// During init, nothing is on screen, so the value goes straight to the store. An empty
		// string removes it. Each other answer overwrites the store, so the last one in order
		// wins.
		if (isInit()) { // uso de set desde Script init
			if (ans.equals("")) {
				setStore(getStoreKey(), null);
			} else {
				for (int a = 0; a < getQuestion().getAnswersCount(); a++) {
					MDAnswer mda = getOrderAnswers()[a];
					if (mda instanceof MDOtherAnswer) {
						MDSetAnswer msa = new MDSetAnswer();
						msa.code = mda.getCode();
						msa.response = ans;
						msa.time = SystemClock.currentTimeMillis();
						msa.latency = getLatency(null, null);
						if (mda instanceof MDDynaAnswer) {
							msa.isDyna = true;
						}
						setStore(getStoreKey(), new MDSetAnswer[] { msa });
					}
				}
			}
		} else { // uso de set desde Script run
			// An empty string clears the selection. Otherwise the value goes to the first other
			// answer whose text is blank. If there is none, the value is dropped but the store is
			// still refreshed.
			if (ans.equals("")) {
				setChanged();
				clear();
			} else {
				// busca una respuesta otro libre y le asigna el valor
				MDOtherAnswer oth = getFreeOther();
				if (oth != null) {
					setSelected(oth);
					EditText et = getOtherCtrl(oth);
					et.setText(ans);
					setChanged();
				}
			}
			storeAns();
			repaint();
		}
	}

	/**
	 * Retorna una respuesta otro libre
	 * 
	 * @return La primera respuesta otro con el texto vacío, o null si no hay.
	 */
	protected MDOtherAnswer getFreeOther() {
		for (int i = 0; i < answers.size(); i++) {
			if (answers.get(i) instanceof MDOtherAnswer) {
				MDOtherAnswer oth = (MDOtherAnswer) answers.get(i);
				if (getOtherCtrl(oth).getText().toString().trim().equals(""))
					return oth;
			}
		}
		return null;
	}

	@Override
	protected void set(MDSubQuest sq, MDAnswer ans) {
		super.set(sq, ans);
		if (isInit()) { // uso de set desde Interview init
			MDSetAnswer msa = new MDSetAnswer();
			msa.code = ans.getCode();
			msa.response = String.valueOf(ans.getCode());
			msa.time = SystemClock.currentTimeMillis();
			msa.latency = getLatency(null, null);
			setStore(getStoreKey(), new MDSetAnswer[] { msa });
		} else { // uso de set desde Script run
			setSelected(ans);
			setChanged();
			storeAns();
			repaint();
		}
	}

	/**
	 * Retorna el control que corresponde a la respuesta otro que recibe como argumento.
	 * 
	 * @param ansOther
	 *            Respuesta otro.
	 * @return Control que corresponde a la respuesta otro.
	 */
	protected EditText getOtherCtrl(MDOtherAnswer ansOther) {
		// The answer must be one added through addAnswer; otherwise indexOf gives -1 and get
		// throws.
		return listOther.get(listMDOther.indexOf(ansOther));
	}

	/**
	 * Retorna la respuesta otro correspondiente al control que recibe como argumento.
	 * 
	 * @param et
	 *            Control.
	 * @return Respuesta.
	 */
	protected MDOtherAnswer getOtherAns(EditText et) {
		return listMDOther.get(listOther.indexOf(et));
	}

	private float downPoint[] = new float[2];

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// DOWN and MOVE are consumed so the field does not react before the gesture ends. An UP
		// more than 10 px from the DOWN point, on either axis, is treated as a drag and ignored. A
		// tap selects this other answer and opens the keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downPoint[0] = event.getX();
			downPoint[1] = event.getY();
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (Math.abs(event.getX() - downPoint[0]) > 10 || Math.abs(event.getY() - downPoint[1]) > 10)
				return true;
			EditText et = (EditText) v;
			setSelected(getOtherAns(et));
			if (!getProjectActivity().isKeyboardVisible())
				getProjectActivity().showKeyboard(et);
			et.requestFocus();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return false;
	}

	/**
	 * Si hay una respuesta otro seleccionada cuyo texto difiere del guardado, registra el cambio.
	 */
	protected void otherChanged() {
		for (MDOtherAnswer mdo : listMDOther) {
			MDSetAnswer[] msa = getStore(getStoreKey());
			DebugMessage.println(mdo.toString() + " selected:" + selected + " resp:" + getOtherCtrl(mdo).getText().toString().trim() + " msa[0]:" + ((msa != null) ? msa[0].response : null));
			// A missing stored value counts as a change. Only the first stored response is
			// compared, using trimmed text.
			if (selected.contains(mdo) && (msa == null || !getOtherCtrl(mdo).getText().toString().trim().equals(msa[0].response))) {
				setLatency(null, null);
				setChanged();
				onAfter();
			}
		}
	}

	@Override
	protected void setInactive() throws ScriptGoException, ScriptBreakException {
		// Typed other text is recorded before leaving, since it is never committed on each
		// keystroke.
		otherChanged();
		if (getProjectActivity().isKeyboardVisible())
			getProjectActivity().hideKeyboard(null);
		super.setInactive();
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Checked before the keyboard consumes BACK, so text typed just before closing the
		// keyboard is still recorded.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				otherChanged();
		}
		return super.dispatchKeyEventPreIme(event);
	}

	public void close() {
		// Listeners are detached before the lists are nulled. After this the object cannot be used
		// again.
		if (cmp != null) {
			for (View v : cmp) {
				v.setOnClickListener(null);
				v.setOnTouchListener(null);
				if (ansForCmp(v) instanceof MDOtherAnswer) {
					EditText et = getOtherCtrl((MDOtherAnswer) ansForCmp(v));
					et.setOnEditorActionListener(null);
					et.setOnTouchListener(null);
					et.setOnFocusChangeListener(null);
				}
			}
		}
		if (answers != null) {
			answers.clear();
			answers = null;
		}
		if (cmp != null) {
			cmp.clear();
			cmp = null;
		}
		if (selected != null) {
			selected.clear();
			selected = null;
		}
		if (listOther != null) {
			listOther.clear();
			listOther = null;
		}
		if (listMDOther != null) {
			listMDOther.clear();
			listMDOther = null;
		}
	}
}
