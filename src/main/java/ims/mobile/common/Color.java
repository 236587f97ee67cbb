package ims.mobile.common;

public class Color {

	private int rgb = 0;

	public Color(int RGB) {
		this.rgb = RGB;
	}

	/**
	 * Each component is masked to 8 bits and alpha is left at 0. For example, (255, 128, 0) gives
	 * 0xFF8000, and getAlpha() then returns 0.
	 */
	public Color(int R, int G, int B) {
		rgb = ((R & 0xFF) << 16) | ((G & 0xFF) << 8) | ((B & 0xFF) << 0);
	}

	/**
	 * @return RGB values.
	 *         <p>
	 *         Bits 16-23 contain the red component. Bits 8-15 contain the green
	 *         component. Bits 0-7 contain the blue component
	 */
	public int getRGB() {
		return rgb;
	}

	/**
	 * @return alpha component.
	 *         <p>
	 *         Bits 24-31 are alpha. Bits 16-23 are red.Bits 8-15 are green.
	 *         Bits 0-7 are blue.
	 */
	public int getAlpha() {
		return (getRGB() >> 24) & 0xff;
	}

	public int getRed() {
		return (getRGB() >> 16) & 0xFF;
	}

	public int getGreen() {
		return (getRGB() >> 8) & 0xFF;
	}

	public int getBlue() {
		return (getRGB() >> 0) & 0xFF;
	}

	public Color getOpposite() {
		// Each channel is inverted and alpha is dropped. For example, 0x102030 becomes 0xEFDFCF.
		return new Color(255 - getRed(), 255 - getGreen(),
				255 - getBlue());
	}

	/**
	 * @return the colour as an opaque int; the stored alpha is discarded
	 * */
	public int getColorInt() {
		// android.graphics.Color.rgb sets alpha to 0xFF.
		return android.graphics.Color.rgb(this.getRed(), this.getGreen(),
				this.getBlue());
	}

	/**
	 * Creates a new Color that is a darker version of this Color.
	 * 
	 * @return Returns new darker color
	 */
	public int darker() {
		int newColor;
		float[] HSV = new float[3];
		int alpha = android.graphics.Color.alpha(rgb);

		// A zero alpha includes any Color built from R, G, B components. Such colors become black
		// with alpha 50 instead of a scaled version of themselves.
		if (alpha == 0)
			newColor = android.graphics.Color.HSVToColor(50, new float[] { 0, 0, 0 });
		else {
			android.graphics.Color.colorToHSV(rgb, HSV);
			// Brightness is scaled by 0.8, so V = 0.5 becomes 0.4. The original alpha is kept.
			HSV[2] = HSV[2] * 0.8f;
			newColor = android.graphics.Color.HSVToColor(alpha, HSV);
		}
		
		return newColor;
	}

	/**
	 * Creates a new Color that is a lighter version of this Color.
	 * 
	 * @return Returns new lighter color
	 */
	public int lighter() {
		int newColor;
		float[] HSV = new float[3];
		int alpha = android.graphics.Color.alpha(rgb);
		
		if (alpha == 0)
			newColor = android.graphics.Color.HSVToColor(50, new float[] { 0, 0, 1 });
		else {
			android.graphics.Color.colorToHSV(rgb, HSV);
			HSV[2] = 1 - 0.8f * (1 - HSV[2]);
			// This overload returns a fully opaque color, so the original alpha is not carried
			// over.
			newColor = android.graphics.Color.HSVToColor(HSV);
		}
		return newColor;
	}

}
