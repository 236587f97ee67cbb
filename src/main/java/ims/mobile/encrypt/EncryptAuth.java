/*
 * Builds an authentication query parameter by encrypting "user,password" with a key that is the
 * current GMT date as yyyyMMdd, so the ciphertext changes with each UTC day. Decrypting must use
 * the same day's key and splits the text at the first comma.
 */
package ims.mobile.encrypt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EncryptAuth {
    public static final String AUTH = "_authch";	//NOI18N
    public static final String ENCPREFIX = "enc:";	//NOI18N
    
    private String key = null;
    
    /**
     * The time zone is fixed to GMT so that devices in different zones derive the same eight-digit
     * key on the same UTC day.
     */
    public EncryptAuth() {
    	DateFormat df = new SimpleDateFormat("yyyyMMdd");
    	df.setTimeZone(TimeZone.getTimeZone("GMT"));
    	key = df.format(new Date(System.currentTimeMillis()));
	}

    private String encrypt(String u, String p) {
    	DesEncrypter des = new DesEncrypter(key);
    	// trim drops the trailing newline that Base64.DEFAULT appends.
    	return des.encrypt(u + "," + p).trim();
    }

    /**
     * Splits at the first comma, so "a,b,c" gives user "a" and password "b,c". Returns null when
     * decryption fails or no comma is found.
     */
    private String [] decrypt(String authch) {
    	DesEncrypter des = new DesEncrypter(key);
    	String auth = des.decrypt(authch);
    	if (auth != null) {
    		if (auth.indexOf(',') != -1) {
	    		int middle = auth.indexOf(',');
	            String un = auth.substring(0, middle);
	            String pd = auth.substring(middle + 1);
	            return new String [] {un, pd};
    		}
    	}
    	return null;
    }

    /**
     * Produces "_authch=" followed by the URL-encoded ciphertext; encoding is needed because
     * Base64 can contain '+', '/' and '='.
     */
    public static String urlEncodedAuth(String userName, String password){
    	String auth = EncryptAuth.AUTH + "=";
    	EncryptAuth encryptAuth = new EncryptAuth();
    	
    	String authch = encryptAuth.encrypt(userName, password);
		try {
			auth += URLEncoder.encode(authch, "UTF-8");		
		} catch (UnsupportedEncodingException e) {
			auth += URLEncoder.encode(authch);
		}
		return auth;    		
    }
}
