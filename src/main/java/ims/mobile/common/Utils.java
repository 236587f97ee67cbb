/*
 * Collects static helpers used across the app. They cover lenient string-to-number parsing that
 * returns a default instead of throwing, string escaping and semicolon CSV splitting, and time
 * formatting relative to a local-midnight Time value. Also included are stream copying, view
 * measuring and id generation, and image loading from assets. Both asset loaders follow one path:
 * strip a leading "./" or ".\", open the asset, optionally do a bounds-only decode, reset the
 * stream, choose a power-of-two sample size with calculateInSampleSize, then decode for real. The
 * only shared state is the static counter used by generateViewId below API 17.
 */
package ims.mobile.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;

import ims.mobile.common.archive.ArchiveCryptInputStream;
import ims.mobile.files.FileContent;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {
	/**
	 * Counter for the pre-17 branch of generateViewId; it starts at 1 and wraps back to 1, so 0 is
	 * never handed out.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	
	/**
	 * On API 17 and above this delegates to the platform. Below that, the compareAndSet loop gives
	 * each concurrent caller a distinct value, retrying whenever another thread advanced the
	 * counter first. Values stay in 1..0x00FFFFFF: after 0x00FFFFFF is returned, the counter
	 * returns to 1.
	 */
	public static int generateViewId() {
	    if (Build.VERSION.SDK_INT < 17) {
	        for (;;) {
	            final int result = sNextGeneratedId.get();
	            int newValue = result + 1;
	            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
	            if (sNextGeneratedId.compareAndSet(result, newValue)) {
	                return result;
	            }
	        }
		} else {
			return generateViewIdWrap();
		}
	}

	/**
	 * Kept in its own method annotated for API 17, so View.generateViewId is reached only from the
	 * version-checked branch.
	 */
	@TargetApi(17)
	private static int generateViewIdWrap() {
		return View.generateViewId();
	}

	/**
	 * Whitespace-only strings count as empty, so "  " gives true.
	 */
	public static boolean isEmpty(String str) {
		return (str == null || (str.trim().length() == 0));
	}
	
	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
	
	/**
	 * Two nulls are equal and a single null is unequal; otherwise the result is obj1.equals(obj2).
	 */
	public static boolean equalsWithNull(Object obj1, Object obj2) {
		boolean ret = false;
		if(obj1 == null && obj2 == null) ret = true;
		else if(obj1 == null && obj2 != null) ret = false;
		else if(obj1 != null && obj2 == null) ret = false;
		else
			ret = obj1.equals(obj2);
		return ret;
	}
	
	/**
	 * The thresholds are strict, so exactly 1024 prints "1024 bytes" while 1536 prints "1.5 KB",
	 * using at most one decimal from the pattern.
	 */
	public static String getBytesHumanReadable(long val) {
		if(val > 1024 * 1024 * 1024) return new DecimalFormat("#,###,###,####.#").format(((double)val) / (1024 * 1024 * 1024)) + " GB";
		else if(val > 1024 * 1024) return new DecimalFormat("#,###,###,####.#").format(((double)val) / (1024 * 1024)) + " MB";
		else if(val > 1024) return new DecimalFormat("#,###,###,####.#").format(((double)val) / (1024)) + " KB";
		else return String.valueOf(val) + " bytes";
	}
	
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10 dip at density 1.5 gives
	 * 15. If the display metrics can't be read, the dip value is returned unchanged.
	 */
	public static int getPixels(Context ctx, int dip) {
		try {
			float scale = ctx.getResources().getDisplayMetrics().density;
			return (int) (dip*scale + 0.5f);
		} catch(Exception e) {
			DebugMessage.println(e);
			return dip;
		}
	}
	
	public static String genUID(Activity act) {
		RandomGUID myGUID = new RandomGUID(act);
		return myGUID.valueAfterMD5;
	}
	
	/**
	 * A string longer than len is cut to len-3 characters plus "...", so the result is exactly len
	 * long; e.g. cut("abcdefgh", 6) gives "abc...". Truncation therefore needs len of at least 3.
	 */
	public static String cut(String str, int len) {
		if(str.length() > len) {
			str = str.substring(0, len - 3) + "...";
		}
		return str;
	}
	
	/**
	 * Packs the low 8 bits of each channel as 0xRRGGBB with alpha 0, e.g. (255, 128, 0) gives
	 * 0xFF8000.
	 */
	public static int rgb2int(int r, int g, int b) {
		return ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff) << 0);
	}
	
	/**
	 * Result lies in 0..max inclusive, because floor(random()*(max+1)) can reach max but not
	 * max+1.
	 */
	public static int random(int max) {
		return (int) Math.floor(Math.random() * (max + 1));
	}
	
	/**
	 * Scans left to right and resumes after each match, so occurrences never overlap, e.g.
	 * replace("aaa", "aa", "b") gives "ba".
	 */
	public static String replace(String in, String from, String to) {
		if(in == null || from == null || to == null) throw new NullPointerException();
		
		int pos = in.indexOf(from);
		String ret = "";
		int beg = 0;
		while(pos != -1) {
			ret += in.substring(beg, pos);
			ret += to;
			beg = pos + from.length();
			pos = in.indexOf(from, pos + from.length());
		}
		ret += in.substring(beg, in.length());
		return ret;
	}
	
	public static String killNull(String obj) {
		return killNull(obj, "");
	}
	
	public static String killNull(String obj, String def) {
		if(obj != null) return obj;
		else return def;
	}
	
	/**
	 * Any parse failure (null, blank, non-numeric or outside int range) yields -1; percentToFloat
	 * relies on this, treating negatives as invalid.
	 */
	public static int StrToInt(String value) {
		return StrToInt(value, -1);
	}
	
	public static int StrToInt(String value, int def) {
		int ret = def;
		try {
			ret = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * Returns null on failure instead of a default, so a failed parse can be told apart from a
	 * parsed -1.
	 */
	public static Integer StrToIntObj(String value) {
		Integer ret = null;
		try {
			ret = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return ret;
	}

	public static long StrToLong(String value) {
		long ret = -1;
		try {
			ret = Long.parseLong(value);
		} catch (Exception e) {
		}
		return ret;
	}
	
	public static Long StrToLongObj(String value) {
		Long ret = null;
		try {
			ret = Long.parseLong(value);
		} catch (Exception e) {
		}
		return ret;
	}
	
	public static double StrToDouble(String value) {
		return StrToDouble(value, -1);
	}
	
	public static double StrToDouble(String value, double def) {
		double ret = def;
		try {
			ret = Double.parseDouble(value);
		} catch (Exception e) {
		}
		return ret;
	}
	
	public static Double StrToDoubleObj(String value) {
		Double ret = null;
		try {
			ret = Double.parseDouble(value);
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * Subtracts the instant of a Time built for 00:00:00 in the same default zone, which gives
	 * milliseconds since midnight, e.g. "01:30:00" gives 5400000; unparseable text gives 0.
	 */
	public static long stringToTime(String txt) {
		try {
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			Time tm0 = new Time(0, 0, 0);
			return df.parse(txt).getTime() - tm0.getTime();
		} catch (ParseException e) {
			DebugMessage.println(e);
			return 0;
		}
	}
	
	public static String timeCurrToString(long date) {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		return df.format(new Date(date));
	}
	
	public static String timeMilisCurrToString(long date) {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
		return df.format(new Date(date));
	}
	
	/**
	 * Inverse of stringToTime: it adds the offset to local midnight and formats the result, so
	 * 5400000 gives "01:30:00"; offsets of a day or more wrap past 23:59:59.
	 */
	public static String timeToString(long time) {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
    	Time st = new Time(new Time(0, 0, 0).getTime() + time);
		return df.format(st);
	}
	
	public static String timestampToString(long date) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date(date));
	}
	
	/**
	 * Allocates a 1 MiB buffer on every call; the three-argument overload lets callers reuse a
	 * buffer.
	 */
	public static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024 * 1024];
		
		copy(is, os, buffer);
	}
	
	/**
	 * Stops when read returns -1 or 0; neither stream is flushed or closed here.
	 */
	public static void copy(InputStream is, OutputStream os, byte[] buffer) throws IOException {
		int read;
		
		while((read = is.read(buffer)) > 0) {
			os.write(buffer, 0, read);
		}
	}
	
	/**
	 * Splits one semicolon-separated line while honouring double quotes. A quote opens quoted
	 * mode, a doubled quote inside it adds one literal quote, and semicolons inside quotes stay in
	 * the cell. Empty middle cells are kept, but a trailing empty cell is dropped, so "a;;b;"
	 * gives [a, "", b]. The line "x;""y""";z, starting with a quote, gives [x;"y", z].
	 */
	public static ArrayList<String> getCSVColumnsForLine(String line) {
		ArrayList<String> ret = new ArrayList<String>();
		String cell = "";
		boolean inQuotes = false;
		
		for(int i = 0; i < line.length(); i++) {
			if(!inQuotes && line.charAt(i) == '"') {
				inQuotes = true;
				continue;
			}

			if(inQuotes && line.charAt(i) == '"' && i < line.length() - 1 && line.charAt(i + 1) == '"') {
				cell += '"';
				i++;
				continue;
			}
			
			if(inQuotes && line.charAt(i) == '"') {
				inQuotes = false;
				continue;
			}
			
			if(inQuotes && line.charAt(i) == ';') {
				cell += ";";
				continue;
			}
			
			if(!inQuotes && line.charAt(i) == ';') {
				ret.add(cell);
				cell = "";
				continue;
			}
			
			cell += line.charAt(i);
		}
		
		if(!cell.equals("")) ret.add(cell);
		
		return ret;
	}
	
	/**
	 * Measures with UNSPECIFIED in both directions to get the view's natural width; this
	 * overwrites the view's current measured size.
	 */
	public static int measureWidth(View v) {
	    v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
	              View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    return v.getMeasuredWidth();
	}
	
	/**
	 * Same unconstrained measure as measureWidth, returning the natural height.
	 */
	public static int measureHeight(View v) {
	    v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
	              View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    return v.getMeasuredHeight();
	}
	
	/**
	 * StringTokenizer treats delim as a set of characters and skips runs of them, so no empty
	 * tokens are returned.
	 */
	public static ArrayList<String> extractValues(String values, String delim) {
		StringTokenizer st = new StringTokenizer(values, delim);
		ArrayList<String> ret = new ArrayList<String>();
		while(st.hasMoreTokens()) {
			ret.add(st.nextToken());
		}
		return ret;
	}
	
	/**
	 * Every element is followed by delim, including the last, so {"a","b"} with "," gives "a,b,".
	 */
	public static String arrayToStr(String[] values, String delim) {
		String ret = "";
		for(int i = 0; i < values.length; i++) {
			ret += values[i] + delim;
		}
		return ret;
	}
	
	/**
	 * Drops one trailing percent sign and divides by 100, so "50%" gives 0.5; negative or
	 * unparseable values return def.
	 */
	public static float percentToFloat(String val, float def) {
		if(val.endsWith("%")) val = val.substring(0, val.length() - 1);
		int ret = Utils.StrToInt(val);
		if(ret >= 0) return ((float)Utils.StrToInt(val)) * 1.f / 100;
		else return def;
	}
	
	/**
	 * Projects whose implementation version is below 1.1 use the plain BitmapDrawable constructor.
	 * Otherwise, when a positive target size is given, a bounds-only pass fills outWidth and
	 * outHeight so calculateInSampleSize can downsample. Any Throwable falls back to the defImg
	 * resource unless defImg is -1; an OutOfMemoryError also alerts the user. The result may be
	 * null.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable getDrawableFromAssets(Context ctx, String src, int defImg, int destWidth, int destHeight) {
		boolean oldStyle = ProjectActivity.This != null && ProjectActivity.This.getImplVersion() < 1.1;

		InputStream is = null;
		Drawable ret = null;
		try {
			if(src.startsWith("./") || src.startsWith(".\\")) src = src.substring(2);
			is = ctx.getAssets().open(src);
			if(oldStyle) {
				ret = new BitmapDrawable(ctx.getResources(), is);
			} else {
				BitmapFactory.Options opts = null;
				TypedValue	tv = new TypedValue();
				
				tv.density = TypedValue.DENSITY_DEFAULT;
				
				if(destWidth > 0 || destHeight > 0) {
					opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					
					Drawable.createFromResourceStream(
							ctx.getResources(),
							tv,
							is,
							null,
							opts);
				    
			    	// The bounds pass consumed the stream, so it is rewound before the second
			    	// decode; a failed reset is only logged.
			    	try {
						is.reset();
					} catch (IOException e) {
						DebugMessage.println(e);
					}
			    	// Must be cleared, or the second decode would again produce bounds only.
			    	opts.inJustDecodeBounds = false;
			    	opts.inSampleSize = calculateInSampleSize(opts, destWidth, destHeight);
				}
				
				ret = Drawable.createFromResourceStream(
						ctx.getResources(),
						tv,
						is,
						null,
						opts);
			}
		} catch(Throwable e) {
			DebugMessage.println("Image " + src + " load failed: " + e.getMessage(), 3);
			if(e instanceof OutOfMemoryError && ProjectActivity.This != null) ProjectActivity.This.alert("Image " + src + " too big to display on this device");
			if(defImg != -1) {
				try {
					ret = ContextCompat.getDrawable(ctx, defImg);
				} catch(Exception e1) {}
			}
		} finally {
			if(is != null) try { is.close(); } catch(IOException e) {}
		}
		
		return ret;
	}

	/**
	 * Same path as getDrawableFromAssets but returns a Bitmap, and the fallback decodes defImg
	 * directly.
	 */
	public static Bitmap getBitmapFromAssets(Context ctx, String src, int defImg, int destWidth, int destHeight) {
		boolean oldStyle = ProjectActivity.This != null && ProjectActivity.This.getImplVersion() < 1.1;
		
		InputStream is = null;
		Bitmap ret = null;
		try {
			if(src.startsWith("./") || src.startsWith(".\\")) src = src.substring(2);
			is = ctx.getAssets().open(src);
			if(oldStyle) {
				ret = new BitmapDrawable(ctx.getResources(), is).getBitmap();
			} else {
				BitmapFactory.Options opts = null;
				TypedValue	tv = new TypedValue();
				
				tv.density = TypedValue.DENSITY_DEFAULT;
				
				if(destWidth > 0 || destHeight > 0) {
					opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					
					BitmapFactory.decodeResourceStream(
							ctx.getResources(),
							tv,
							is,
							null,
							opts);
				    
			    	try {
						is.reset();
					} catch (IOException e) {
						DebugMessage.println(e);
					}
			    	opts.inJustDecodeBounds = false;
			    	opts.inSampleSize = calculateInSampleSize(opts, destWidth, destHeight);
				}
				
				ret = BitmapFactory.decodeResourceStream(
						ctx.getResources(),
						tv,
						is,
						null,
						opts);
			}
		} catch(Throwable e) {
			DebugMessage.println("Image " + src + " load failed: " + e.getMessage(), 3);
			if(e instanceof OutOfMemoryError && ProjectActivity.This != null) ProjectActivity.This.alert("Image " + src + " too big to display on this device");
			if(defImg != -1) {
				try {
					ret = BitmapFactory.decodeResource(ctx.getResources(), defImg);
				} catch(Exception e1) {}
			}
		} finally {
			if(is != null) try { is.close(); } catch(IOException e) {}
		}
		
		return ret;
	}

	/**
	 * Starts at 1 and doubles while half of each dimension, divided by the factor, still exceeds
	 * the request. For example, 4000x3000 with a 1000x750 request gives halves of 2000x1500; the
	 * factor reaches 2 and stops there because 1000 > 1000 fails. A target of 0 in one direction
	 * leaves the loop governed by the other dimension.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    if (reqHeight >= 0 && height > reqHeight || width > reqWidth) {
	
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	
	    if(inSampleSize > 1) {
	    	DebugMessage.println("req:" + reqWidth + "x" + reqHeight + " img:" + width + "x" + height + " inSampleSize:" + inSampleSize);
	    }
    	return inSampleSize;
	}
	
	/**
	 * Backslashes are escaped first so the backslashes added for newlines, carriage returns and
	 * quotes are not doubled again. The result fits inside a double-quoted JavaScript string; e.g.
	 * a"b becomes a\"b.
	 */
	public static String prepareStringToJS(String f) {
		String ret = f;

		ret = replace(ret, "\\", "\\\\");
		ret = replace(ret, "\n", "\\n");
		ret = replace(ret, "\r", "\\r");
		ret = replace(ret, "\"", "\\\"");
		
		return ret;
	}
	
	/**
	 * Uses the same offset-from-local-midnight reading as timeToString.
	 */
	public static Time getTime(long milis) {
		return new Time(new Time(0,0,0).getTime() + milis);
	}

	/**
	 * Logs every line of a project file at debug level 9. Files ending in .xmls or .dats are first
	 * wrapped in ArchiveCryptInputStream so the text is readable; errors are logged, and both
	 * streams are closed in finally.
	 */
	public static void writeFileToLog(CadasActivity activity, String prjDir, String dirs, String fileName) {
		InputStream is = null;
		BufferedReader reader = null;
		try {
			is = new FileContent(activity, prjDir).getFileInputStream(dirs, fileName);
			
			if(fileName.endsWith(".xmls") || fileName.endsWith(".dats")) {
				is = new ArchiveCryptInputStream("P@ss4M0BId@tFILE", is);
			}

			reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while((line = reader.readLine()) != null) {
				DebugMessage.println(line, 9);
			}
		} catch (Exception e) {
			DebugMessage.println(e);
		} finally {
			if(is != null) try { is.close(); } catch(Exception e) {}
			if(reader != null) try { reader.close(); } catch(Exception e) {}
		}
	}
}
