/*
 * A number spinner question with an extra "step" property; when the step is above 1, initGUI
 * applies it to the picker and turns off wheel wrapping.
 */
package ims.mobile.ctrls;

import ims.mobile.common.Utils;
import ims.mobile.quest.MDQuestion;

public class ProgressSpinnQuest extends NumberSpinnQuest {

	private int step=1;
	
	public ProgressSpinnQuest(ScreenForm form, MDQuestion question) {
		super(form, question);
	}

	@Override
	public void initGUI() {
		super.initGUI();
		if (step>1) {
			pickerMain.setStep(step);
			pickerMain.setWrapSelectorWheel(false);
		}
	}

	/**
	 * "step" is handled here and not passed to the superclass; it has to be set before initGUI to
	 * take effect.
	 */
	public void setProperty(String name, String val) {
		
		if (name.equals("step")) {
			setStep(Utils.StrToInt(val));
		} else {
			super.setProperty(name, val);
		}
		
	}
	
	private void setStep(int step) {
		this.step=step;
	}

}
