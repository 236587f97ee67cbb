package ims.mobile.common;

import android.app.Activity;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * A new id on each construction: the MD5 of the device id, the time and a random number, as 32
 * lower-case hex digits.
 */
public class RandomGUID {
	private static final SecureRandom random = new SecureRandom();
	public String valueAfterMD5;

	public RandomGUID(Activity act) {
		String valueBeforeMD5 = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID)
			+ ":" + System.currentTimeMillis() + ":" + random.nextLong();
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(valueBeforeMD5.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : md5)
				sb.append(String.format("%02x", b & 0xff));
			valueAfterMD5 = sb.toString();
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}
}
