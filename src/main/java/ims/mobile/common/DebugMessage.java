/*
 * A static logger that formats each message with an optional timestamp and the calling class,
 * method and line. It sends the message to logcat at a level chosen by its type and, once
 * setLogFile has opened a file, appends it there through an in-memory cache. The DEBUG array,
 * indexed by the type constants, controls which types print and which parts appear in the prefix.
 * log fills the shared cache, writeCache empties it to the shared stream, and setLogFile flushes
 * and closes the old stream before opening a new one.
 */
package ims.mobile.common;

import android.support.v4.provider.DocumentFile;
import android.util.Log;

import ims.mobile.files.FileContent;
import ims.mobile.main.CadasActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugMessage {
	public static final int NOTYPE = 0;
	public static final int MESSAGE = 1;
	public static final int ERROR = 2;
	public static final int WARNING = 3;
	public static final int EXCEPTION = 4;
	public static final int TIMESTAMP = 5;
	public static final int PACKAGE = 6;
	public static final int METHOD = 7;
	public static final int CLASS = 8;
	public static final int INFO = 9;
	public static final int LINE = 10;
	private static final int NUM_TYPES = 11;
	public static final String TAG = "ims.mobile";
	public static final String LOGFILE = "debug.log";
	/**
	 * Holds one flag per type constant, in the same order; NUM_TYPES must match its length because
	 * print and println index it after a range check.
	 */
	private static boolean DEBUG[] = {/*NoType:*/true, /*Message:*/true, /*Error:*/true, /*Warning:*/true,
		/*Exception:*/true, /*Timestamp:*/true, /*Package:*/true, /*Method:*/true, /*Class:*/true, /*Info:*/true, /*Line:*/true};
	
	private static OutputStream out = null;
	/**
	 * Text waiting to be written; it only grows while a file is open, because log skips file
	 * output otherwise.
	 */
	private static String cache = "";

	public static boolean isLogFile()
	{
		return out != null;
	}
	public static void setLogFile(CadasActivity ca){
		Log.d(TAG, "setLogFile ca:"+(ca!=null?ca.getClass().getName():null)+" out:"+(out!=null));
		// The cache is written before the old stream is closed so pending lines land in the old
		// file; passing null only ends file logging.
		if(out != null)
			try {
				writeCache();
			} finally {
				if(out != null)
					try {
						out.close();
						out=null;
					} catch(IOException e){
					}
			}
		if(ca != null)
			try{
				FileContent fc = new FileContent(ca, null);
				DocumentFile file = fc.getDocumentFile(ca.getLogDir(), LOGFILE);
				// A log file over 5*1024*1024 = 5,242,880 bytes is renamed with a yyyyMMddHHmmss
				// suffix, so the stream opened next starts a fresh file; otherwise append mode
				// continues the existing one.
				if(file != null && file.length() > 5*1024*1024)
				{
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					String dateAsStr = df.format(new Date(SystemClock.currentTimeMillis()));
					fc.renameTo(ca.getLogDir(), LOGFILE, LOGFILE + dateAsStr);
				}
				out = fc.getFileOutputStream(ca.getLogDir(), LOGFILE, true);
				out.write(("################## CADAS MOBI log started "+Utils.timestampToString(SystemClock.currentTimeMillis())+" ####################\n").getBytes());
			} catch(Exception e){
				e.printStackTrace();
			}
	}
    public static void print(String message, int type) {
    	if ((type >= 0 && type < NUM_TYPES) && (DEBUG[type])) {
            String log_message = FormatMessage(type, message);
            logToFile(log_message, type);
    	}
    }

    public static void print( String message) {
    	if (DEBUG[NOTYPE]) {
            String log_message = FormatMessage(NOTYPE, message);
            logToFile(log_message,NOTYPE );
    	}
    }

    public static void println(String message) {
        String log_message = FormatMessage(MESSAGE, message);
        logToFileln(log_message, MESSAGE);
    }

    public static void println(String message, int type) {
    	if ((type >= 0 && type < NUM_TYPES) && (DEBUG[type])) {
            String log_message = FormatMessage(type, message);
            logToFileln(log_message, type);
    	}
    }

    public static void println(Throwable e)
    {

    	if (DEBUG[EXCEPTION]) {
            String message = FormatMessage(EXCEPTION, e.getMessage());
            logToFile(message, EXCEPTION);
            logExceptionStackTrace(e);
    	}
    }

    private static String FormatMessage(int type, String message)
    {
    	String messagetype =  "";
        switch (type) {
            case MESSAGE:
                messagetype = "MESSAGE: ";
                break;
            case ERROR:
                messagetype = "ERROR: ";
                break;
            case WARNING:
                messagetype = "WARNING: ";
                break;
            case INFO:
                messagetype = "INFO: ";
                break;
            case EXCEPTION:
                messagetype = "EXCEPTION: ";
                break;
        }
        String tsString = "";
        if (DEBUG[TIMESTAMP] == true)
        	tsString = "["+Utils.timeMilisCurrToString(SystemClock.currentTimeMillis())+"] ";

        // Created only to read the current call stack and never thrown. Frame 2 stays correct only
        // while FormatMessage is called directly from a public print method.
        Exception e= new Exception();

        // Frame 2 is the caller of the public logging method
        StackTraceElement elem=e.getStackTrace()[2];
        String className=elem.getClassName();
        String methodName=elem.getMethodName();
        int lineNumber=elem.getLineNumber();
        // With all flags on, a message reads like "[time] pkg.Foo.bar (42) MESSAGE: text". With
        // LINE off, a single space replaces the line part, and types outside the switch get no
        // label.
        String log_message = tsString
                + ((DEBUG[CLASS]) ? className + "." : "")
                + ((DEBUG[METHOD]) ? methodName + " " : "")
                + ((DEBUG[LINE]) ? "(" + lineNumber + ") " : " ")
                + messagetype
                + message;

        return log_message;
    }
	private static void logToFile(String message, int type)
	{
		if(message != null)
		{
			logCat(message, type);
			log(message);
		}
	}

	private static void logToFileln(String message, int type)
	{
		if(message != null)
		{
			logCat(message, type);
			log(message+"\n");
		}
	}
    private static void logCat(String message, int type)
    {
		if(message != null)
		{
			// Types without their own level, including NOTYPE and the prefix-part constants, go to
			// the info level.
			switch(type)
			{
			case MESSAGE: Log.d(TAG, message); break;
			case ERROR : Log.e(TAG, message); break;
			case WARNING: Log.w(TAG, message); break;
			case EXCEPTION: Log.e(TAG, message); break;
			case INFO: Log.i(TAG, message); break;
			case NOTYPE: Log.i(TAG, message); break;
			default : Log.i(TAG, message); break;
			}
        }
    }

    private static void logExceptionStackTrace(Throwable e)
        {
		Log.e(TAG, e.getMessage(), e);
            log("\n" + android.util.Log.getStackTraceString(e));
        }

    private static void log(String message)
    {
    	if(isLogFile())
        {
    		// The cache is written out only once it exceeds 1024 characters, so up to that much
    		// recent output stays in memory until the next flush or setLogFile call.
    		cache += message;
    		if(cache.length() > 1024)
    			writeCache();
        }
    }
    private static void writeCache()
    {
		try {
			out.write(cache.getBytes());
			out.flush();
			cache = "";
		} catch (Exception e) {
    		Log.e(TAG, e.getMessage(), e);
    		if(out != null)
    			try {
    				out.close();
					out = null;
    			} catch (Exception e1) {
    				e1.printStackTrace();
    			}
		}
    }
}
