/*
 * Shows a localized HTML text in a TextView on a screen form. The constructor keeps the raw text
 * and creates the view, and setProperty records alignment. initGUI applies the inherited colour
 * and font, resolves the text for the project locale, and prefixes the control id in preview mode.
 * It then substitutes screen variables, makes links tappable and adds the view.
 */
package ims.mobile.ctrls;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.TextView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.MLString;

public class Label extends AbstractItem{
	/**
	 * Set only by the style.textAlign property; initGUI combines it with vertical centring.
	 */
	private int gravity 	= Gravity.LEFT;
	private String ctrlId;
	
	//GUI
	private TextView textView;
	private MLString text;
	
	public Label(ScreenForm form, String text) {
		super(form);
		textView = new AppCompatTextView(form.getProjectActivity());
		this.text = new MLString(text);
	}
	
	@Override
	public void setProperty(String property, String value) {
		// Only "right" and "center" are recognised, and any other value resets to left. This key
		// is consumed here and not passed to the superclass.
		if (property.equals("style.textAlign"))
			if (value.equals("right"))
				gravity = Gravity.RIGHT;
			else if (value.equals("center"))
				gravity = Gravity.CENTER;
			else gravity = Gravity.LEFT;
		else super.setProperty(property,value);
	}

	@Override
	public void initGUI() {
		super.initGUI();
		textView.setTextColor(getForegroundColor().getRGB());
		textView.setTypeface(getFont().getTypeface());
		textView.setTextSize(getFont().getTextSize());
		textView.getPaint().setUnderlineText(getFont().isUnderline());
		String txt =  text.getText(getProjectActivity().getProjectLocale());
		//adding controlId for preview mode
		if (getProjectActivity().isPreviewMode())
			txt = addCtrlId(txt);
		// Variables are replaced only when the text contains '%'; other text is shown as is.
		if(txt.indexOf('%')!=-1)
			setText(getScreen().replaceVars(txt));
		else
			setText(txt);
		textView.setGravity(gravity|Gravity.CENTER_VERTICAL);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		addView(textView);
	}
	
	/** Sets break strategy and hyphenation frequency by control id (L1..L9). */
	@TargetApi(Build.VERSION_CODES.M)
	private void setBreakAndHyphenation(){
		DebugMessage.println(getCtrlId()+" break:"+textView.getBreakStrategy()+" hyphenation:"+textView.getHyphenationFrequency());
		// L1-L3 use high-quality breaking, L4-L6 simple and L7-L9 balanced. Within each triple
		// hyphenation is none, normal, full. Other ids leave the view unchanged.
		if(getCtrlId().equals("L1")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
		}else if(getCtrlId().equals("L2")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
		}else if(getCtrlId().equals("L3")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
		}else if(getCtrlId().equals("L4")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
		}else if(getCtrlId().equals("L5")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
		}else if(getCtrlId().equals("L6")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
		}else if(getCtrlId().equals("L7")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
		}else if(getCtrlId().equals("L8")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
		}else if(getCtrlId().equals("L9")){
			textView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
			textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
		}
		DebugMessage.println(getCtrlId()+" break:"+textView.getBreakStrategy()+" hyphenation:"+textView.getHyphenationFrequency());
	}
	
	private String addCtrlId(String txt) {
		if (getCtrlId() != null && !getCtrlId().equals("")) {
			String ctrlStr = "<font color=\"#999999\">" + getCtrlId() + ":</font> ";
			// The prefix goes just after the first "<p>" so it stays inside the paragraph:
			// "<p>Hi</p>" with id L1 becomes "<p>", the grey "L1:" prefix, then "Hi</p>". A null
			// or empty id leaves the text unchanged.
			if(txt.trim().startsWith("<p>")){
				int idx = txt.indexOf("<p>")+(""+"<p>").length();
				txt=txt.substring(0,idx)+ctrlStr+txt.substring(idx);
			}
			else
				txt=ctrlStr+txt;
		}
		return txt;
	}

	public String getCtrlId() {
		return ctrlId;
	}

	public void setCtrlId(String ctrlId) {
		this.ctrlId = ctrlId;
	}

	public String getText(){
		// Returns the displayed text after HTML parsing, not the source markup.
		return textView.getText().toString();
	}
	
	public void setText(String text){
		textView.setText(Html.fromHtml(getContext(),text));
	}

	@Override
	public void close() {
		// The text view and text are gone after this, so initGUI and setText must not be called
		// again.
		ctrlId=null;
		textView=null;
		text=null;
		this.removeAllViews();
	}
}
