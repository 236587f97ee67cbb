/*
 * A base vertical LinearLayout for screen items, bound to a ScreenForm whose activity is its view
 * context. setProperty maps string properties onto layout params, padding and the inline flag,
 * with textToTable parsing four-value box sizes. The item holds colors and a font for subclasses;
 * the border color is kept as a Paint that onDraw uses to outline the view. initGUI clears the
 * init flag and applies the background, and nextItem/prevItem run screen navigation on new
 * threads.
 */
package ims.mobile.ctrls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.LinearLayout;

import ims.mobile.common.Color;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.Font;
import ims.mobile.common.OtherException;
import ims.mobile.common.RE;
import ims.mobile.common.Utils;
import ims.mobile.main.ProjectActivity;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;

import java.util.StringTokenizer;
import java.util.Vector;

public abstract class AbstractItem extends LinearLayout {

	private ScreenForm screen;

    private Color bgColor;
    private Color borderColor;
    private Color fontColor;
    private Color parityColor;
    private boolean visible=true;
    private Font font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private boolean init=true;
    private boolean inline=true;
    private Paint borderPaint=new Paint();
    
	/**
	 * setWillNotDraw(false) is needed because a LinearLayout skips onDraw by default, and the
	 * border is drawn there.
	 */
	public AbstractItem(ScreenForm screen) {
		super(screen.getProjectActivity());
		this.screen=screen;
		
		setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT,
		        LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		setWillNotDraw(false);
		setPadding(2, 2, 2, 2);
	}


    /**
     * Unknown keys are ignored. The casts rely on the layout params still being the
     * LinearLayout.LayoutParams set in the constructor.
     */
    public void setProperty(String key,String val) {
    	// Only "1" or "false" turn inline off; any other value, including "0", turns it on.
    	if (key.equalsIgnoreCase("inline"))
    		inline=!(val.equals("1") || val.equals("false"));
    	else if (key.equalsIgnoreCase("style.width")) {
    		LayoutParams lp=(android.widget.LinearLayout.LayoutParams)getLayoutParams();
    		if (val.equals("100%") || val.equalsIgnoreCase(String.valueOf(LayoutParams.FILL_PARENT)))
    			lp.width=LayoutParams.FILL_PARENT;
    		else if (val.equals("") || val.equalsIgnoreCase(String.valueOf(LayoutParams.WRAP_CONTENT)))
    			lp.width=LayoutParams.WRAP_CONTENT;
    		else if (val.endsWith("%"))
    			try {
    				// "50%" becomes weight 0.5 with width 0, so the parent shares space by weight.
    				// val loses its "%" first, so a failure logs the bare number.
    				val=val.substring(0, val.length()-1);
    				lp.weight=Float.valueOf(val)/100.0f;
    				lp.width=0;
    			}
    			catch(NumberFormatException e) {
    				DebugMessage.println("Wrong width property value '"+val+"'", 3);
    			}
    		else
    			DebugMessage.println("Wrong width property value '"+val+"'", 3);
    	}
    	else if (key.equalsIgnoreCase("style.height")) {
    		// Height has no percentage form; anything but fill or wrap is only logged.
    		LayoutParams lp=(android.widget.LinearLayout.LayoutParams)getLayoutParams();
    		if (val.equals("100%") || val.equalsIgnoreCase(String.valueOf(LayoutParams.FILL_PARENT)))
    			lp.height=LayoutParams.FILL_PARENT;
    		else if (val.equals("") || val.equalsIgnoreCase(String.valueOf(LayoutParams.WRAP_CONTENT)))
    			lp.height=LayoutParams.WRAP_CONTENT;
    		else
    			DebugMessage.println("Wrong height property value '"+val+"'", 3);
    	}
    	else if (key.equalsIgnoreCase("style.margin")) {
    		
    		// textToTable returns left, top, right, bottom, the argument order of setMargins; null
    		// leaves the margins unchanged.
    		Integer[] margin=textToTable(val);
    		
    		if (margin!=null) {
    			LayoutParams lp=(android.widget.LinearLayout.LayoutParams)getLayoutParams();
    			lp.setMargins(Utils.getPixels(getProjectActivity(), margin[0]),
    					Utils.getPixels(getProjectActivity(), margin[1]),
    					Utils.getPixels(getProjectActivity(), margin[2]),
    					Utils.getPixels(getProjectActivity(), margin[3]));
    		}
    	}
    	else if (key.equalsIgnoreCase("style.padding")) {
    		
    		// Same order as setPadding's arguments; null keeps the current padding.
    		Integer[] padding=textToTable(val);
    		
    		if (padding!=null)
    			setPadding(Utils.getPixels(getProjectActivity(), padding[0]),
    					Utils.getPixels(getProjectActivity(), padding[1]),
    					Utils.getPixels(getProjectActivity(), padding[2]),
    					Utils.getPixels(getProjectActivity(), padding[3]));
    	}
    }
    
    // Converts "top right bottom left" values into left, top, right, bottom order
    private Integer[] textToTable(String text) {
    	
    	// CSS form example: "5px 10px 15px 20px" (top right bottom left) gives {20, 5, 10, 15}.
    	try {
    	
    		RE re=new RE("^(\\d+)px (\\d+)px (\\d+)px (\\d+)px$");
    		
    		if (re.match(text))
    			return new Integer[]{
    				Integer.valueOf(re.getParen(4)),
    				Integer.valueOf(re.getParen(1)),
    				Integer.valueOf(re.getParen(2)),
    				Integer.valueOf(re.getParen(3))
    		};
    		
    		// List form, brackets optional. Tokens are not trimmed, so "1, 2" fails in
    		// Integer.valueOf and ends in the catch.
    		if (text.startsWith("["))
    			text=text.substring(1);
    		
    		if (text.endsWith("]"))
    			text=text.substring(0, text.length()-1);
    		
    		StringTokenizer st=new StringTokenizer(text, ",");
    		Vector<Integer> ret=new Vector<Integer>();
    		
    		while (st.hasMoreTokens()) {
    			String s=st.nextToken();
    			ret.add(Integer.valueOf(s));
    		}
			
    		if (ret.size()!=4)
    			return null;
    		
    		// Moves the last value to the front: [1,2,3,4] becomes [4,1,2,3], the same reorder as
    		// the CSS form.
    		ret.add(0, ret.remove(3));
    		
    		return ret.toArray(new Integer[]{});
    	}
    	catch(Exception e) {
    		DebugMessage.println(e);
    	}
    	return null;
    }
    public boolean isInline() {
    	return inline;
    }
    
	/**
	 * isInit is true only until this first runs. The background is applied only here, so a later
	 * setBgColor does not change it.
	 */
	public void initGUI() throws OtherException, ExcludeException {
		init=false;
		
		if (getBgColor()!=null)
			setBackgroundColor(getBgColor().getRGB());
	}

	public boolean isInit() {
		return init;
	}
	
	public ProjectActivity getProjectActivity() {
		return screen.getProjectActivity();
	}

	public ScreenForm getScreen() {
		return screen;
	}
	
	public boolean isActive() {
		return getScreen().getActive()==this;
	}

	protected void setActive() {
  }

	/**
	 * Clears the screen's active item even when this item is not the active one.
	 */
	protected void setInactive() throws ScriptGoException,
			ScriptBreakException {
		getScreen().setActive(null);
	}

    public boolean isVisible() {
    	return visible;
    }

	/**
	 * GONE rather than INVISIBLE, so a hidden item takes no layout space.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (visible)
			super.setVisibility(VISIBLE);
		else
			super.setVisibility(GONE);
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Color getBgColor() {
		return bgColor;
	}

	public void setBgColor(Color bgColor) {
		this.bgColor = bgColor;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	/**
	 * A null color drops the paint, and onDraw then skips the border.
	 */
	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
		if (borderColor!=null) {
			borderPaint=new Paint();
			borderPaint.setColor(borderColor.getRGB());
		}
		else
			borderPaint=null;
	}

	public Color getFontColor() {
		return fontColor;
	}

	/**
	 * Falls back to black when no font color is set.
	 */
	public Color getForegroundColor() {
		return getFontColor()==null?new Color(android.graphics.Color.BLACK):getFontColor();
	}

	public void setFontColor(Color fontColor) {
		this.fontColor = fontColor;
	}

	public Color getParityColor() {
		return parityColor;
	}

	public void setParityColor(Color parityColor) {
		this.parityColor = parityColor;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (borderPaint!=null) {
			// Edges use width-1 and height-1 so the right and bottom lines fall inside the view's
			// bounds.
			canvas.drawLine(0, 0, getWidth()-1, 0, borderPaint);
			canvas.drawLine(0, 0, 0,getHeight()-1, borderPaint);
			canvas.drawLine(0, getHeight()-1, getWidth()-1,getHeight()-1, borderPaint);
			canvas.drawLine(getWidth()-1, 0, getWidth()-1,getHeight()-1, borderPaint);
		}
	}
	
	/**
	 * Each call starts its own thread, so the caller is not blocked, and rapid calls have no fixed
	 * order.
	 */
	protected void nextItem() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getScreen().next();
			}
		}).start();
	}
	
	protected void prevItem() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getScreen().prev();
			}
		}).start();
	}

	abstract public void close();
	/**
	 * Does nothing here.
	 */
	public void repaint() {
	}



}
