/*
 * Describes a font either by face, style and size-class constants or by a font name, style and
 * point-size string, and turns it into Android drawing values. getTextSize yields a pixel size and
 * getTypeface a Typeface, while isUnderline exposes the one style bit that no Typeface carries.
 * Which constructor ran decides the path: the name-based one sets fontName and sizept, and both
 * getters check those before falling back to face and size.
 */
package ims.mobile.common;

import android.graphics.Typeface;

public class Font {
	
	public final static int FONT_STATIC_TEXT = 0;
	public final static int FONT_INPUT_TEXT = 1;
	
	public static final int FACE_SYSTEM= 0;
	public static final int FACE_PROPORTIONAL = 64;
	public static final int FACE_MONOSPACE = 32;
	
	public static final int STYLE_PLAIN = 0;
	/**
	 * Style values are bit flags that may be combined, so 5 means bold and underlined; each one is
	 * tested with its own mask below.
	 */
	public static final int STYLE_BOLD= 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_UNDERLINED= 4;
	
	public static final int SIZE_MEDIUM= 0;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_LARGE= 16;
	
	
	private int face = FACE_MONOSPACE;
	private int style = STYLE_PLAIN;
	private int size = SIZE_MEDIUM;
	/**
	 * -1 marks that no point size was given, so getTextSize uses the size class instead; only the
	 * name-based constructor sets it.
	 */
	private int sizept = -1;
	private String fontName;
	
	public Font(int face, int style, int size) {
		this.face = face;
		this.style = style;
		this.size = size;
	}

	/**
	 * Leaves face at FACE_MONOSPACE and size at SIZE_MEDIUM; face matters only if fontName is
	 * null, and size is unused because setSize always sets sizept.
	 */
	public Font(String fontName, int style, String size) {
		this.fontName = fontName;
		this.style = style;
		setSize(size);
	}
	
	public static Font getFont(int face, int style, int size) {
		return new Font(face, style, size);
	}

	public static Font getFont(String fontName, int style, String size) {
		return new Font(fontName, style, size);
	}

	public boolean isUnderline() {
		return (style & STYLE_UNDERLINED) != 0;
	}

	public boolean isBold() {
		return (style & STYLE_BOLD) != 0;
	}
	
	public boolean isItalic() {
		return (style & STYLE_ITALIC) != 0;
	}
	
	protected int getFace() {
		return face;
	}

	protected int getStyle() {
		return style;
	}

	protected int getSize() {
		return size;
	}
	
	private void setSize(String sizeStr) {
		if (Utils.isNotEmpty(sizeStr)) {
			// Any text from "pt" on is cut off, so "14pt" and " 14 " both parse as 14; null or
			// empty input gives 12.
			sizept = Utils.StrToInt(sizeStr.indexOf("pt") != -1 ? sizeStr.substring(0, sizeStr.indexOf("pt")).trim() : sizeStr.trim(), 12);
		} else {
			sizept = 12;
		}
	}
	
	public float getTextSize() {
		float ret = 20; 
		
		if (sizept != -1) {
			// Converts points to pixels at 96 pixels and 72 points per inch, so 12 points gives 12
			// / 72 * 96 = 16.
			ret = sizept / 72f * 96;
		} else {
			switch (getSize()) {
			case SIZE_MEDIUM:
				ret = 20;
				break;
			case SIZE_SMALL:
				ret = 16;
				break;
			case SIZE_LARGE:
				ret = 24;
				break;
			}
		}
		
		return ret;
	}
	
	public Typeface getTypeface() {
		int style = Typeface.NORMAL;  

		if (isBold()) {
			style |= Typeface.BOLD;  
		}
		
		if (isItalic()) {
			style |= Typeface.ITALIC;  
		}
		
		Typeface ret = null;
		if (fontName != null) {
    		if (fontName.equalsIgnoreCase("Times New Roman") || fontName.equalsIgnoreCase("Georgia")) {
    			ret = Typeface.create(Typeface.SERIF, style);
    		} else if (fontName.equalsIgnoreCase("Courier New")) {
    			ret = Typeface.create(Typeface.MONOSPACE, style);
    		} else {
    			ret = Typeface.create(Typeface.SANS_SERIF, style);
    		}
    		
		    // Typeface.create may not offer the requested bold or italic for a family, so the
		    // style it returns is compared, and a mismatch is only logged.
		    if (style != ret.getStyle()) {
		    	DebugMessage.println("Typeface style '" + style + "' not supported for font '" + fontName + "'", 3);
		    }
		} else {
			switch (getFace()) {
			case FACE_SYSTEM:
				ret = Typeface.create(Typeface.DEFAULT, style);
				break;
			case FACE_MONOSPACE:
				ret = Typeface.create(Typeface.MONOSPACE, style);
				break;
			case FACE_PROPORTIONAL:
				ret = Typeface.create(Typeface.SANS_SERIF, style);
				break;
			default:
				ret = Typeface.create(Typeface.DEFAULT, style);
				break;
			}
		}		
				
		return ret;
	}
}
