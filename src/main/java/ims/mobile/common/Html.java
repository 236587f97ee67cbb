/*
 * Converts HTML text to a styled Spanned, and loads each image source through ImageGetter from the
 * app's assets, with a bundled drawable passed as the fallback.
 */
package ims.mobile.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;

import ims.mobile.lib.R;

public class Html {

    public static Spanned fromHtml(Context context, String html) {
    	return android.text.Html.fromHtml(html, new ImageGetter(context), null);
    }

	private static class ImageGetter implements android.text.Html.ImageGetter {

		private Context context;

		public ImageGetter(Context context) {
			this.context = context;
		}

		public Drawable getDrawable(String source) {
			Drawable d = Utils.getDrawableFromAssets(context, source, R.drawable.image, -1, -1);
			// The drawable is sized to its own width and height so the image span takes up space
			// in the text.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	}
}
