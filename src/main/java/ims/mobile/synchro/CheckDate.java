/*
 * Compares the device clock with the server's time before synchronisation and blocks on a large
 * mismatch. checkDate calls readDate, which sends the device's clock and time-zone details to the
 * server's synchro_date.xml through the Synchro connection and returns the server's GMT date text.
 * If the gap exceeds TIME_DIFFERENCE, a dialog offering the system date settings is posted to the
 * activity. Meanwhile the calling thread polls the shared dateChange flag for up to a minute, then
 * measures again and throws if the gap remains. Server and network failures are turned into
 * RemoteConnectException or ClientMessageException with localized messages.
 */
package ims.mobile.synchro;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SystemClock;
import ims.mobile.lib.R;
import ims.mobile.main.CadasActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckDate {

	/**
	 * Set by the checking thread and cleared by the dialog's "no" button or the one-minute
	 * timeout; volatile so the polling loop sees the change made from the dialog.
	 */
	public static volatile boolean dateChange = false;
	
	// maximum allowed difference between server and device time (ms)
	public static long TIME_DIFFERENCE = 240000;

	private CadasActivity projectActivity;
	private Synchro synchro;

	public CheckDate(CadasActivity projectActivity, Synchro synchro) {
		this.projectActivity = projectActivity;
		this.synchro = synchro;
	}

	private CadasActivity getProjectActivity() {
		return projectActivity;
	}
	
	public void checkDate() throws IOException, RemoteConnectException, ClientMessageException, SynchroCancelException {

		try {
			String server = readDate();
			DebugMessage.println("serverGMTDate:" + server);
			// The server date has minute precision and is read as GMT, so up to a minute of
			// truncation enters the comparison.
			DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date serverDate = df.parse(server);
			long androidDate = System.currentTimeMillis();
			DebugMessage.println("serverDate:" + serverDate);
			DebugMessage.println("androidDate:" + new Date(androidDate));
			// Positive when the device is behind; e.g. server 12:00 and device 12:05 give -300000
			// ms, whose absolute value exceeds 240000 and opens the dialog.
			long timeDifference = serverDate.getTime() - androidDate;
			DebugMessage.println("time difference: " + timeDifference, 3);
			if (Math.abs(timeDifference) > TIME_DIFFERENCE) {
				dateChange = true;
				// Formatted without setting a zone, so the dialog shows the server time in the
				// device's default time zone.
				final String date = new SimpleDateFormat("yyyy.MM.dd HH:mm").format(serverDate);
				// The dialog is built in a Runnable handed to the activity, not on this thread,
				// which goes on to wait.
				projectActivity.post(new Runnable() {
					public void run() {
						AlertDialog.Builder adb = new AlertDialog.Builder(getProjectActivity()).setTitle(R.string.synchro_dateDiff)
								.setMessage(projectActivity.getString(R.string.synchro_dateDiffQuest, date))
								.setPositiveButton(R.string.main_yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Opens the system date settings; the flag stays true, so
										// waiting continues until something else clears it or the
										// minute runs out.
										projectActivity.startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), CadasActivity.DATE_CHANGE);
									}
								}).setNegativeButton(R.string.main_no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dateChange = false;
									}
								});
						adb.create();
						adb.show();
					}; //end: run()
				});
				try {
					long time = System.nanoTime();
					// wait for the user's answer, at most one minute
					while (dateChange) {
						Thread.sleep(1000);
						DebugMessage.println("wait date change, time:" + (System.nanoTime() - time) + " nano:" + System.nanoTime());
						if ((System.nanoTime() - time) > 1 * 60 * 1000000000l) {
							dateChange = false;
						}
					}
				} catch (InterruptedException e) {
					DebugMessage.println(e);
				}
				SystemClock.reload(); // recalculate date after the user may have changed it
				androidDate = System.currentTimeMillis();
				timeDifference = serverDate.getTime() - androidDate;
				DebugMessage.println("time difference: " + timeDifference, 3);
				// A gap that is still too large after the wait aborts synchronisation with the
				// date error message.
				if (Math.abs(timeDifference) > TIME_DIFFERENCE) {
					throw new RemoteConnectException(projectActivity.getString(R.string.menu_error_date));
				}
			}
		} catch (RemoteConnectException e) {
			DebugMessage.println(e.getMessage(), 2);
			throw e;
		} catch (ClientMessageException e) {
			DebugMessage.println(e.getMessage(), 2);
			throw e;
		} catch (ParseException e) {
			DebugMessage.println(e.getMessage(), 2);
			throw new RemoteConnectException(projectActivity.getString(R.string.synchro_dateCheckError));
		} catch (UnknownHostException e) {
			DebugMessage.println(e.getMessage(), 2);
			throw new RemoteConnectException(projectActivity.getString(R.string.synchro_unknownServer));
		} catch (IOException e) {
			DebugMessage.println(e.getMessage(), 2);
			throw e;
		}
	}

	@SuppressLint("InlinedApi")
	private int getAutoZoneTimeSetting(boolean isZone) throws Settings.SettingNotFoundException {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.System.getInt(projectActivity.getContentResolver(), isZone ? Settings.System.AUTO_TIME_ZONE : Settings.Global.AUTO_TIME);
		} else {
			return Settings.System.getInt(projectActivity.getContentResolver(), isZone ? Settings.System.AUTO_TIME_ZONE : Settings.System.AUTO_TIME);
		}
	}
	
	private String readDate() throws IOException, RemoteConnectException, ClientMessageException, SynchroCancelException {

            HttpURLConnection httpConn = null;
            InputStream inputStream = null;
            try {
    			String dateAndZone = "usr=" + URLEncoder.encode(String.valueOf(projectActivity.getUsername()), "UTF-8");
    
    			dateAndZone += "&dateStr=" + URLEncoder.encode(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(System.currentTimeMillis())), "UTF-8");
    	
    			dateAndZone += "&systemClock=" + URLEncoder.encode(new Date(SystemClock.currentTimeMillis()).toString(), "UTF-8");
    	
    			dateAndZone += "&dateLong=" + System.currentTimeMillis();
    			dateAndZone += "&zoneId=" + TimeZone.getDefault().getID();
    			dateAndZone += "&zoneName=" + URLEncoder.encode(TimeZone.getDefault().getDisplayName(Locale.ENGLISH), "UTF-8");
    			dateAndZone += "&zoneAuto=" + getAutoZoneTimeSetting(true);
    			dateAndZone += "&timeAuto=" + getAutoZoneTimeSetting(false);		
    			dateAndZone += "&localIpAddress=" + Info.getLocalIpAddress();
    			dateAndZone += "&androidId=" + Info.getAndroidId(projectActivity);
    
    			// The random nc parameter gives every request a distinct URL.
    			URL url = new URL("http" + (projectActivity.isSecureConn() ? "s" : "") + "://" 
    													+ projectActivity.getServer() + "/mobi/synchro_date.xml?" + dateAndZone
    													+ "&nc=" + Math.random());
    			DebugMessage.println(url+"", 1);
    	
    			// Cancellation is checked only once, before connecting.
    			if (synchro.sl.isCancel())
    				throw new SynchroCancelException();
    	
    			httpConn = synchro.prepareAndConnect(url);
    			inputStream = httpConn.getInputStream();
    
    			Document parser = synchro.parseResponse(inputStream, "synchro_date.xml");
    
    			XmlException error = synchro.getXmlException(parser);
    			if (error != null) {
    				DebugMessage.println((error.code + ":" + error.message));
    
    				// The checks run in order, so a SessionExpired code wins over any message
    				// text; failing all of them, the server message, or the code when there is no
    				// message, becomes a ClientMessageException.
    				if (error.code != null && error.code.equalsIgnoreCase("SessionExpired")) {
    					throw new RemoteConnectException(projectActivity.getString(R.string.login_dateCheckPermission));
    				} else if (error.message != null && error.message.toLowerCase().indexOf("directory not found in db cms_virtual/mobi/") != -1) {
    					throw new RemoteConnectException(projectActivity.getString(R.string.login_hostNameIncorrect));
    				} else if (error.code != null && error.code.equalsIgnoreCase("WebSecurityException")
    						&& error.message != null && error.message.toLowerCase().indexOf("has no read permission") != -1) {
    					throw new ClientMessageException(projectActivity.getString(R.string.synchro_noMobiInterviewAccess));
    				} else if (error.message != null) {
    					throw new ClientMessageException(error.message);
    				} else {
    					throw new ClientMessageException(error.code);
    				}
    			}
    	
    			Node node = synchro.getNode(parser, "system");
    			if (node == null) 
    				synchro.checkForPlainError(parser);
    			else {
    				NodeList system = node.getChildNodes();
    				// Logs each child of the system element, skipping text nodes.
    				for (int i = 0; i < system.getLength(); i++) {
    					Node item = system.item(i);
    					if (!item.getNodeName().equals("#text")) {
    						DebugMessage.println(item.getNodeName() + ":" + item.getTextContent());
    					}
    				}					
    			}
    
    			// The date element's text is the "yyyy.MM.dd HH:mm" GMT string that checkDate
    			// parses.
    			return synchro.getNode(parser, "date").getTextContent();
			} catch (Settings.SettingNotFoundException e) {
				throw new ClientMessageException(projectActivity.getString(R.string.synchro_timeZoneError));
			}finally {
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

	}

}
