/*
 * Static helpers that report device, display, network, telephony and permission facts as strings,
 * numbers or flags. Most of them wrap the platform call in a try block that logs the error and
 * returns a placeholder such as "-", -1, false or "UNKNOWN". The methods share no state and need
 * no call order. getRevInfo strings many of them into one comma-separated summary, and it uses a
 * second context, when one is given, for the capability and permission checks.
 */
package ims.mobile.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;

import ims.mobile.files.FileContent;
import ims.mobile.lib.R;
import ims.mobile.main.CadasActivity;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class Info {

	/**
	 * With forLogging a short fixed tag is returned, otherwise a localized resource string
	 * formatted with the dpi number. A density that has no case, such as 560, becomes "560dpi",
	 * and any exception gives "-".
	 */
	public static String getDensity(Activity pa, boolean forLogging) {
		String ret = null;
		try {
			DisplayMetrics dm = new DisplayMetrics();
			pa.getWindowManager().getDefaultDisplay().getMetrics(dm);
			switch (dm.densityDpi) {
			case DisplayMetrics.DENSITY_TV:
				ret = forLogging ? "tv" : pa.getString(R.string.info_density_tv, DisplayMetrics.DENSITY_TV);
				break;
			case DisplayMetrics.DENSITY_LOW:
				ret = forLogging ? "low" : pa.getString(R.string.info_density_low, DisplayMetrics.DENSITY_LOW);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				ret = forLogging ? "medium" : pa.getString(R.string.info_density_medium, DisplayMetrics.DENSITY_MEDIUM);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				ret = forLogging ? "high" : pa.getString(R.string.info_density_high, DisplayMetrics.DENSITY_HIGH);
				break;
			// This density has no string resource, so the same literal text is used in both modes.
			case DisplayMetrics.DENSITY_400:
				ret = forLogging ? "400" : "400dpi";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				ret = forLogging ? "x.high" : pa.getString(R.string.info_density_xhigh, DisplayMetrics.DENSITY_XHIGH);
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				ret = forLogging ? "xx.high" : pa.getString(R.string.info_density_xxhigh, DisplayMetrics.DENSITY_XXHIGH);
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				ret = forLogging ? "xxx.high" : pa.getString(R.string.info_density_xxxhigh, DisplayMetrics.DENSITY_XXXHIGH);
				break;

			default:
				ret = dm.densityDpi + "dpi";
				break;
			}
		} catch (Exception e) {
			DebugMessage.println(e);
			ret = "-";
		}

		return ret;
	}

	public static String getScreenSize(Activity pa, boolean forLogging) {
		String ret = null;
		// Only the size bits of screenLayout are compared; a value that matches none of the four
		// sizes, such as the undefined size, is logged and gives "-".
		if ((pa.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			ret = forLogging ? "xlarge" : pa.getString(R.string.info_screen_xlarge);
		} else if ((pa.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			ret = forLogging ? "large" : pa.getString(R.string.info_screen_large);
		} else if ((pa.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			ret = forLogging ? "normal" : pa.getString(R.string.info_screen_normal);
		} else if ((pa.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			ret = forLogging ? "small" : pa.getString(R.string.info_screen_small);
		} else {
			DebugMessage.println("screen:" + (pa.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK), 3);
			ret = "-";
		}

		return ret;
	}

	public static String getModel() {
		String ret = Build.MODEL;
		// Falls back from model to device to product name when the earlier one is null or empty;
		// the product name is returned as it is.
		if (ret == null || ret.equals("")) {
			ret = Build.DEVICE;
		}

		if (ret == null || ret.equals("")) {
			ret = Build.PRODUCT;
		}

		return ret;
	}

	public static String currentTimeString() {
		String ret;
		try {
			// Formats as year-month-day hours:minutes; if formatting throws, Date.toString of the
			// same clock reading is used instead.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			ret = df.format(new Date(SystemClock.currentTimeMillis()));
		} catch (Exception e) {
			DebugMessage.println(e);
			ret = new Date(SystemClock.currentTimeMillis()).toString();
		}
		return ret;
	}

	public static boolean isCamera(Context ctx) {
		// True only if the hardware reports a camera and some installed activity can handle an
		// image-capture request.
		return isCameraAvailable(ctx) && isCameraIntentAvailable(ctx);
	}

	public static boolean isCameraAvailable(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) 
    		&& Camera.getNumberOfCameras() > 0;
	}
	
	/** Check if an activity can handle the image capture intent */
	private static boolean isCameraIntentAvailable(Context ctx) {
		final PackageManager packageManager = ctx.getPackageManager();
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);  
		// MATCH_DEFAULT_ONLY counts only activities that accept implicit launches, which is how
		// startActivity would resolve this intent.
		return list.size() > 0;
	}

	public static boolean isLocation(Context ctx) {
		// Requires the location feature and also an active network; GPS is not consulted here.
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION) && isNetworkAvailable(ctx);
	}

	public static boolean isNetworkAvailable(Context ctx) {
		boolean ret = false;
		try {
	        ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        // A network that is still connecting counts as available, and no active network gives
	        // false.
	        ret = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		} catch (Throwable t) {
			DebugMessage.println(t);
		}
		return ret;
	}

	public static boolean isGpsEnabled(Context ctx) {
		boolean ret = false;
		try {
			LocationManager locationManager = (LocationManager)ctx
					.getSystemService(Context.LOCATION_SERVICE);

			// The GPS provider is queried only when the device reports the location feature;
			// otherwise the result stays false.
			ret = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)
					&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			DebugMessage.println(e);
		}
		return ret;
	}

	public static boolean isRecordGranted(Context ctx) {
		return ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}
	
	public static String getActiveConnetionType(Activity pa) {
		String ret = null;
		try {
			ConnectivityManager cm = (ConnectivityManager)pa.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// With no active network getActiveNetworkInfo returns null, this call throws, and the
			// catch returns "-".
			ret = activeNetwork.getTypeName();
		} catch (Exception e) {
			DebugMessage.println("No active connection: " + e.getMessage(), 2);
			ret = "-";
		}
		return ret;
	}

	public static String getLocalIpAddress() {
		// IPv4 is preferred, IPv6 is tried only when no non-loopback IPv4 address exists, and "-"
		// replaces null.
		String ret = getLocalIpAddress(true);
		if (ret == null) {
			ret = getLocalIpAddress(false);
		}
		return ret == null ? "-" : ret; 
	}
	
	public static String getLocalIpAddress(boolean ipv4) {
		try {
			// Returns the first non-loopback address of the requested family in interface
			// enumeration order, or null when none exists or enumeration fails.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
						enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (ipv4 && inetAddress instanceof Inet4Address) {
							return inetAddress.getHostAddress();
						} else if (!ipv4 && inetAddress instanceof Inet6Address) {
							String ret = inetAddress.getHostAddress();
							int delim = ret.indexOf('%'); // drop ipv6 scope id suffix
							// For "fe80::1%wlan0" this leaves "fe80::1".
							if (delim > 0) {
								ret = ret.substring(0, delim);
							}
							return ret;
						}
					}
				}
			}
		} catch (Exception ex) {
			DebugMessage.println(ex);
		}
		return null;
	}

	@Deprecated
	public static String getImei(Activity pa) {
		String ret = null;
		try {
			TelephonyManager tm = (TelephonyManager) pa.getSystemService(Context.TELEPHONY_SERVICE);

			ret = tm.getDeviceId();
		} catch (Exception e) {
			DebugMessage.println(e);
			ret = "-";
		}

		return ret;
	}

	public static String getAndroidId(ContextWrapper cw) {
		String ret = null;
		try {
			ret = android.provider.Settings.Secure.getString(cw.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			DebugMessage.println(e);
			ret = "-";
		}

		return ret;
	}

	public static String getOperatorName(Activity pa) {
		String ret = null;
		try {
			TelephonyManager tm = (TelephonyManager) pa.getSystemService(Context.TELEPHONY_SERVICE);

			ret = tm.getNetworkOperatorName();
		} catch (Exception e) {
			DebugMessage.println(e);
			ret = "-";
		}

		return ret;
	}

	public static String getNetworkType(Activity pa) {
		String ret = null;
		try {
			TelephonyManager tm = (TelephonyManager) pa.getSystemService(Context.TELEPHONY_SERVICE);

			// Only older radio types have names here; any other value, LTE included, falls to the
			// default and gives "UNKNOWN".
			switch(tm.getNetworkType()){
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				ret = "UNKNOWN";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				ret = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				ret = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				ret = "UMTS";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				ret = "CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				ret = "EVDO_0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				ret = "EVDO_A";
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				ret = "1xRTT";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				ret = "HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				ret = "HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				ret = "HSPA";
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				ret = "IDEN";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				ret = "EVDO_B";
				break;
			default:
				ret = "UNKNOWN";
				break;
			}
		} catch (Exception e) {
			DebugMessage.println(e);
			ret = "UNKNOWN";
		}

		return ret;
	}

	public static int getLac(Activity pa) {
		int ret = -1;
		try {
			TelephonyManager tm = (TelephonyManager) pa.getSystemService(Context.TELEPHONY_SERVICE);

			// The cast holds only for GSM cell locations; a CDMA location or a null result throws,
			// and ret stays -1.
			GsmCellLocation l = (GsmCellLocation) tm.getCellLocation();
			ret = l.getLac();
		} catch (Exception e) {
			DebugMessage.println(e);
		}

		return ret;
	}

	public static int getCid(Activity pa) {
		int ret = -1;
		try {
			TelephonyManager tm = (TelephonyManager) pa.getSystemService(Context.TELEPHONY_SERVICE);

			// Uses the same cast and the same -1 fallback as getLac.
			GsmCellLocation l = (GsmCellLocation) tm.getCellLocation();
			ret = l.getCid();
		} catch (Exception e) {
			DebugMessage.println(e);
		}

		return ret;
	}

	public static String getFreeSpaceHumanReadable(CadasActivity ca) {
		return Utils.getBytesHumanReadable(ca.freeSpace());
	}

	 public static String getMACAddress() {
		// Tries the Wi-Fi interface wlan0, then eth0, and returns "-" if neither one has a
		// hardware address.
		String ret = getMACAddress("wlan0");
		if (ret == null) {
			ret = getMACAddress("eth0");
			if (ret == null) {
				ret = "-";
			}
		}
		
    	return ret;
    }

	 public static String getMACAddress(String interfaceName) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				// A null name accepts every interface, so the first one with a hardware address
				// wins.
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName))
						continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					continue;
				StringBuilder buf = new StringBuilder();
				for (int idx=0; idx<mac.length; idx++) {
					// Each byte becomes two upper-case hex digits and a colon, with a negative
					// byte printed as its unsigned value; bytes 0x00 and 0xAB give "00:AB:", and
					// the trailing colon is removed below.
					buf.append(String.format("%02X:", mac[idx]));
				}
				if (buf.length()>0) {
					buf.deleteCharAt(buf.length() - 1);
				}
				return buf.toString();
			}
		} catch (Exception ex) {
			DebugMessage.println(ex);
		}
		return null;
	}

	public static String getRevInfo(CadasActivity pa, Context capiCtx, boolean isAutoSynchro) {
		// The prefix names the run mode: auto synchro wins over a CAPI context, and having neither
		// gives standalone.
		String revInfo = "Standalone ";
		if (isAutoSynchro) {
			revInfo = "Auto Synchro ";
		} else if (capiCtx != null) {
			revInfo = "CADAS CAPI ";
		}

		// Camera, location, GPS and permission checks use the CAPI context when one is given;
		// display, id, connection and storage details come from pa.
		Context ctx = pa;
		if (capiCtx != null) {
			ctx = capiCtx;
		}
		
		// One try block covers every part, so a throw midway returns the string built up to that
		// point.
		try {
			revInfo += "release: " + Build.VERSION.RELEASE;
			revInfo += ", manufacturer: " + Build.MANUFACTURER;
			revInfo += ", model: " + Info.getModel();
			revInfo += ", density: " + Info.getDensity(pa, true);
			revInfo += ", screen: " + Info.getScreenSize(pa, true);
			revInfo += ", camera: " + Info.isCamera(ctx) + isGranted(ctx, capiCtx, Manifest.permission.CAMERA);
			revInfo += ", location: " + Info.isLocation(ctx) + isGranted(ctx, capiCtx, Manifest.permission.ACCESS_FINE_LOCATION);
			revInfo += ", gps: " + Info.isGpsEnabled(ctx) + isGranted(ctx, capiCtx, Manifest.permission.ACCESS_FINE_LOCATION);
			revInfo += ", record: " + isGranted(ctx, capiCtx, Manifest.permission.RECORD_AUDIO);
			revInfo += ", androidId: " + Info.getAndroidId(pa);
			revInfo += ", mac: " + Info.getMACAddress();
			revInfo += ", conn_type: " + Info.getActiveConnetionType(pa);
			revInfo += ", freeSpace: " + Info.getFreeSpaceHumanReadable(pa);
			
			FileContent fc = new FileContent(pa, null);
			revInfo += ", storage: " + fc.getRootInfo();
		} catch (Throwable e) {
			DebugMessage.println(e);
		}

		return revInfo;
	}

	/**
	 * With a CAPI context this reads that package's requested-permission flags instead of calling
	 * checkSelfPermission, and a permission the package never requested stays denied.
	 */
	private static String isGranted(Context ctx, Context capiCtx, String permission) {
		boolean granted = false;
		try {
			if (capiCtx != null) {
				PackageInfo pi = capiCtx.getPackageManager().getPackageInfo(capiCtx.getPackageName(), PackageManager.GET_PERMISSIONS);
				// requestedPermissions is null when the package requests nothing; the exception
				// that follows is caught and the answer is denied.
				for(int i=0;i<pi.requestedPermissions.length;i++) {
					if (permission.equals(pi.requestedPermissions[i])) {
						if ((pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
							granted = true;
							break;
						} else {
							granted = false;
							break;
						}
					}
				}
			} else {
				granted = ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
			}
		} catch (Exception e) {
			DebugMessage.println(e);
		}
		
		// Returned as a suffix to append after a capability flag, as in "true(granted)".
		return granted ? "(granted)" : "(denied)";
	}
	
}
