/*
 * Runs one synchronization session between the mobile client and the project server over HTTP.
 * startSynchronization asks the server for a session id, sendFile uploads project files as
 * multipart POST bodies tagged with that id, and stopSynchronization reports the outcome.
 * checkAuth verifies credentials separately. The GET requests share one path: prepareAndConnect
 * opens the connection and keeps cookies, parseResponseAndErrors turns an XML error reply into a
 * ClientMessageException, and getNode reads values from the reply. State shared across calls is
 * synchroId, the Android CookieManager session and one reusable byte buffer, so
 * startSynchronization must run before uploads for them to carry the id.
 */
package ims.mobile.synchro;

import android.support.v4.provider.DocumentFile;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SynchroListener;

import ims.mobile.common.Utils;
import ims.mobile.common.XMLDocument;
import ims.mobile.encrypt.EncryptAuth;
import ims.mobile.files.FileContent;
import ims.mobile.lib.R;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;


import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Synchro
{
	public static final int STATUS_NO_CHANGES = -1;
	public static final int STATUS_INPROGRESS = 0;
	public static final int STATUS_INTERRUPTED = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_FINISHED = 3;

	private CadasActivity activity;
	/**
	 * 1 MiB copy buffer reused by sendFile and move2trash instead of allocating one per file.
	 */
	private byte[] buffer = new byte[1048576];
	private String projectId;
	private String mobiVersion;
	private String revInfo;
	private String androidId;
	private String localIpAddress;
	private String projectVersion;
	/**
	 * Stays null until startSynchronization receives a valid id. While null, sendFile omits the
	 * synchroId field and stopSynchronization sends nothing.
	 */
	private String synchroId = null;
	
	/**
	 * Polled for cancellation before and during requests, and given upload progress.
	 */
	public SynchroListener sl;
	
	public Synchro(CadasActivity activity, String projectId, String mobiVersion, String revInfo, String projectVersion, SynchroListener listener)
	{
		this.activity = activity;
		this.projectId = projectId;
		this.mobiVersion = mobiVersion;
		this.revInfo = revInfo;
		// Device id and local IP are read once here and later sent as "androidId/ip" in the
		// station parameter and form field.
		this.androidId = Info.getAndroidId(activity);
		this.localIpAddress = Info.getLocalIpAddress();
		this.projectVersion = projectVersion;
		this.sl = listener;
	}
	
	/**
	 * Cancellation is checked only before the request. Network, parse and server errors are logged
	 * and swallowed, so a failed start just leaves synchroId null rather than aborting the
	 * session.
	 */
	public void startSynchronization() throws SynchroCancelException
	{
		if(sl.isCancel())
		{
			throw new SynchroCancelException();
		}
		String method = "synchro_start.xml";
		HttpURLConnection httpConn = null;		
		try
		{
			// The scheme is https when the activity reports a secure connection, otherwise http.
			// Every request in this class builds its URL the same way.
			String url = "http" + ((activity.isSecureConn()) ? "s" : "") + "://" + activity.getServer() + "/mobi/" + method + "?";
			url += "projectId=" + projectId;
			url += "&version=" + URLEncoder.encode(mobiVersion, "UTF-8");
			url += "&revision=" + URLEncoder.encode(revInfo, "UTF-8");
			url += "&station=" + URLEncoder.encode(androidId + "/" + localIpAddress, "UTF-8");
			url += "&projectVersion=" + URLEncoder.encode(projectVersion, "UTF-8");
			url += "&" + EncryptAuth.urlEncodedAuth(activity.getUsername(), activity.getPassword());
			// A random number makes each request URL distinct, so no cached reply is reused.
			url += "&nc=" + Math.random();
			httpConn = prepareAndConnect(new URL(url));
			InputStream is = httpConn.getInputStream();
			Document parser = parseResponseAndErrors(is, method);
			Node node = getNode(parser, "synchroId");
			// Only 32 lowercase hex characters are accepted; any other content, or a missing node,
			// leaves synchroId unchanged.
			if(node != null && node.getTextContent() != null && node.getTextContent().trim().matches("[0-9a-f]{32}"))
			{//if synchroId is correct 32 character long
				synchroId = node.getTextContent().trim();
			}
			DebugMessage.println("node:" + ((node == null) ? null : "nodeText:" + node.getTextContent()) + " synchroId:" + synchroId);
		}
		catch (Exception e)
		{
			DebugMessage.println(e);
		}
		finally
		{
			if (httpConn != null)
			{
				httpConn.disconnect();
			}
		}
	}

	/**
	 * Does nothing when no session id was obtained. status is sent as the literal "true" or
	 * "false", and uploadSize as a decimal string.
	 */
	public void stopSynchronization(boolean status, String message, String extendedMessage, long uploadSize)
	{
		if(synchroId != null)
		{
			String method = "synchro_stop.xml";
			HttpURLConnection httpConn = null;
			try
			{
				String url = "http" + ((activity.isSecureConn()) ? "s" : "") + "://" + activity.getServer() + "/mobi/" + method + "?";
				url += "synchroId=" + synchroId;
				url += "&status=" + status;
				url += "&message=" + URLEncoder.encode(message, "UTF-8");
				url += "&extendedMessage=" + URLEncoder.encode(extendedMessage, "UTF-8");
				url += "&version=" + URLEncoder.encode(mobiVersion, "UTF-8");
				url += "&revision=" + URLEncoder.encode(revInfo, "UTF-8");
				url += "&uploadSize=" + String.valueOf(uploadSize);
				url += "&" + EncryptAuth.urlEncodedAuth(activity.getUsername(), activity.getPassword());
				url += "&nc=" + Math.random();
				DebugMessage.println(url);
				httpConn = prepareAndConnect(new URL(url));
				InputStream is = httpConn.getInputStream();
				Document parser = parseResponseAndErrors(is, method);
				Node node = getNode(parser, "status");
				DebugMessage.println("node:" + ((node == null) ? null : "nodeText:" + node.getTextContent()));
				// A missing status node or "FAILED" raises an exception that the catch below only
				// logs, so callers never learn the stop failed.
				if(node == null || node.getTextContent() == null || node.getTextContent().equalsIgnoreCase("FAILED"))
				{
					throw new Exception("stop synchronization error");
				}
			}
			catch (Exception e)
			{
				DebugMessage.println(e);
			}
			finally
			{
				if (httpConn != null)
				{
					httpConn.disconnect();
				}
			}
		}
	}
	
	public String getProjectId()
	{
		return projectId;
	}
	
	public void setProjectId(String projectId)
	{
		this.projectId = projectId;
	}

	/**
	 * Directories are rejected with "FAILED" without contacting the server. For a regular file,
	 * the stream is closed in finally even when sendFile throws, and sendFile's result string is
	 * returned unchanged.
	 */
	public String openFile(String dirs, DocumentFile file) throws Exception
	{
		if (file.isDirectory())
		{
			return "FAILED";
		}
		else
		{
			FileContent fc;
			InputStream fis = null;
			try
			{
				fc = new FileContent(activity, projectId);
				fis = fc.getFileInputStream(dirs, file.getName());

				return sendFile(fis, file.getName(), file.length());
			}
			finally
			{
				if (fis != null)
				{
					fis.close();
				}
			}
		}
	}

	/**
	 * Concatenates 13 decimal numbers into one digit string used as the multipart boundary.
	 */
	private String randomBoundary()
	{
		String ret = "";
		for(int i = 0; i < 13; i++)
		{
			// For example, if Utils.random(9) returned 3, the piece appended would be 29.
			ret += Utils.random(9) * 10 - 1;
		}
		return ret;
	}
	
	/**
	 * Result: null when the server reply ends with "OK", "CANCELED" when cancelled, "OUT OF MEMORY
	 * ERROR", "SERVER LIMIT OF FILE SIZE EXCEEDED", or the server's reply text. If the reply
	 * starts with fileName, that prefix and one separator character are removed. Any other
	 * Throwable is rethrown wrapped in Exception.
	 */
	private String sendFile(InputStream fis, String fileName, long size) throws Exception
	{
		if(sl.isCancel())
		{
			return "CANCELED";
		}
		else
		{
			OutputStream os = null;
			HttpURLConnection httpConn = null;
			InputStream is = null;
			String ret = null;
			String method = "/_execute/ims.execute.MobiSynchro";
			// Credentials ride in the query string as well as in the form fields below.
			URL url = new URL("http" + ((activity.isSecureConn()) ? "s" : "") + "://" + activity.getServer() + method + "?" + EncryptAuth.urlEncodedAuth(activity.getUsername(), activity.getPassword()) + "&nc=" + Math.random());
			boolean serverExceededError = false;
			
			DebugMessage.println("fileName=" + fileName + ", size=" + size + ", url=" + url, 1);
			try
			{
				// This is a JVM-wide system property, so it turns off connection reuse for every
				// HttpURLConnection in the process, not just this one.
				System.setProperty("http.keepAlive", "false");				
				httpConn = (HttpURLConnection) url.openConnection();

				String begDisp = "";
				String endDisp;
				String boundary = randomBoundary();

				// Each part delimiter is "--" plus the boundary declared in Content-Type: 29
				// dashes here equal the required two dashes plus the 27 in the header.
				begDisp += "-----------------------------" + boundary + "\r\n";
				begDisp += "Content-Disposition: form-data; name=\"username\"\r\n";
				begDisp += "\r\n";
				begDisp += activity.getUsername() + "\r\n";

				begDisp += "-----------------------------" + boundary + "\r\n";
				begDisp += "Content-Disposition: form-data; name=\"password\"\r\n";
				begDisp += "\r\n";
				begDisp += activity.getPassword() + "\r\n";

				begDisp += "-----------------------------" + boundary + "\r\n";
				begDisp += "Content-Disposition: form-data; name=\"projectId\"\r\n";
				begDisp += "\r\n";
				begDisp += projectId + "\r\n";

				begDisp += "-----------------------------" + boundary + "\r\n";
				begDisp += "Content-Disposition: form-data; name=\"container\"\r\n";
				begDisp += "\r\n";
				begDisp += "ims_virtual\\system\\synchro data temp\\" + projectId + "\r\n";

				begDisp += "-----------------------------" + boundary + "\r\n";
				begDisp += "Content-Disposition: form-data; name=\"version\"\r\n";
				begDisp += "\r\n";
				begDisp += mobiVersion + "\r\n";

				begDisp += "-----------------------------" + boundary + "\r\n";
				begDisp += "Content-Disposition: form-data; name=\"revision\"\r\n";
				begDisp += "\r\n";
				begDisp += revInfo + "\r\n";

				begDisp += "-----------------------------" + boundary + "\r\n";
				begDisp += "Content-Disposition: form-data; name=\"station\"\r\n";
				begDisp += "\r\n";
				begDisp += androidId + "/" + localIpAddress + "\r\n";
				
				begDisp += "-----------------------------" + boundary + "\r\n";
				begDisp += "Content-Disposition: form-data; name=\"projectVersion\"\r\n";
				begDisp += "\r\n";
				begDisp += projectVersion + "\r\n";

				begDisp += "-----------------------------" + boundary + "\r\n";
				begDisp += "Content-Disposition: form-data; name=\"isNewUpload\"\r\n";
				begDisp += "\r\n";
				begDisp += "true\r\n";

				// The synchroId part appears only if startSynchronization stored an id.
				if(synchroId != null)
				{
					begDisp += "-----------------------------" + boundary + "\r\n";
					begDisp += "Content-Disposition: form-data; name=\"synchroId\"\r\n";
					begDisp += "\r\n";
					begDisp += synchroId + "\r\n";
				}

				// The file part must come last, because the raw file bytes are streamed directly
				// after this header.
				begDisp += "-----------------------------" + boundary + "\r\n";
				begDisp += "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n";
				begDisp += "Content-Type: text/plain\r\n";
				begDisp += "\r\n";

				// The closing delimiter adds a trailing "--" to end the multipart body.
				endDisp = "";
				endDisp += "\r\n";
				endDisp += "-----------------------------" + boundary + "--\r\n";
				
				// length() counts characters and getBytes() counts encoded bytes; they differ when
				// a field such as the username holds non-ASCII text.
				if(begDisp.length() != begDisp.getBytes().length)
				{
					// the body itself is not logged, it carries the password
					DebugMessage.println("begDisp size:" + begDisp.length() + " byte:" + begDisp.getBytes().length, 2);
				}
				if(endDisp.length() != endDisp.getBytes().length)
				{
					DebugMessage.println("endDisp size:" + endDisp.length() + " byte:" + endDisp.getBytes().length, 2);
					DebugMessage.println(endDisp);
				}
				
				httpConn.setRequestMethod("POST");
				httpConn.setRequestProperty("User-Agent", "CADAS Android Mobi ver:" + mobiVersion);
				httpConn.setRequestProperty("Accept-Language", activity.getResources().getConfiguration().locale.getLanguage());
				httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------" + boundary);
				// The length is summed in bytes: header bytes, plus the file size supplied by the
				// caller, plus trailer bytes.
				httpConn.setRequestProperty("Content-Length", "" + (begDisp.getBytes().length + size + endDisp.getBytes().length));
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				httpConn.setUseCaches(false);
				// Chunked streaming sends the body in 1024-byte chunks as it is written, instead
				// of buffering the whole upload in memory.
				httpConn.setChunkedStreamingMode(1024);
				DebugMessage.println("Request Method for this connection is " + httpConn.getRequestMethod(), 1);
				DebugMessage.println("URL in this connection is " + httpConn.getURL(), 1);
				
				// Reuses the session cookies that prepareAndConnect stored for this URL.
				CookieManager cookieManager = CookieManager.getInstance(); 
				String cookie = cookieManager.getCookie(httpConn.getURL().toString()); 
				if (cookie != null) 
				{ 
					httpConn.setRequestProperty("Cookie", cookie); 
				} 
				
				httpConn.connect();		
				
				os = httpConn.getOutputStream();
				os.write(begDisp.getBytes());
				int read;
				int readAll = 0;

				// Each chunk is at most 1 MiB. A cancel returns from inside the try, so finally
				// still closes the streams and connection.
				while ((read = fis.read(buffer)) > 0)
				{
					if(sl.isCancel())
					{
						return "CANCELED";
					}
					os.write(buffer, 0, read);
					os.flush();
					readAll += read;
					// Reports cumulative bytes written against the expected size; for example,
					// after two full chunks of a 3 MB file this is 2097152 of 3000000.
					sl.setDownloadProgress(readAll, size);
				}
				DebugMessage.println("file size:" + size + " readAll=" + readAll, 1);
				os.write(endDisp.getBytes());
				os.flush();
				// Asking for the header fields finishes sending the request and waits for the
				// server's response headers.
				if (httpConn.getHeaderFields() != null)
				{// nastaveni cookies
					List<String> cookieList = httpConn.getHeaderFields().get("Set-Cookie");
					if (cookieList != null)
					{
						String cookieTemp;
						for (Iterator<String> iterator = cookieList.iterator(); iterator.hasNext();)
						{
							cookieTemp = iterator.next();
							cookieManager.setCookie(httpConn.getURL().toString(), cookieTemp);
						}
					}
					CookieSyncManager.getInstance().sync();
				}
				StringBuffer sb = new StringBuffer();
				is = httpConn.getInputStream();
				int chr;

				// Reads the reply one byte at a time, turning each byte into one char.
				while ((chr = is.read()) != -1)
				{
					sb.append((char)chr);
				}
				ret = sb.toString();
				DebugMessage.println("Result " + ret, 1);
				if(!ret.endsWith("OK"))
				{
					// For example, fileName "a.xml" and reply "a.xml:bad" yields "bad".
					if(ret.startsWith(fileName))
					{
						ret = ret.substring(fileName.length() + 1);
					}
					else if(ret.contains("Posted content length of") && ret.contains("exceeds limit of"))
					{
						// This flag is only checked after the finally block, so resources are
						// released before the fixed message is returned.
						serverExceededError = true;
					}
				}
				else
				{
					// an OK response yields null
					ret = null;
				}
			}
			catch (OutOfMemoryError e)
			{
				// Out-of-memory is caught before the general Throwable handler and becomes a
				// result string instead of an exception.
				ret = "OUT OF MEMORY ERROR";
				DebugMessage.println(e);
			}
			catch(Throwable e)
			{
				DebugMessage.println(e);
				throw new Exception(e);
			}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (Exception e){/*Nothing*/}
				}
				
				if (os != null)
				{
					try
					{
						os.close();
					}
					catch (Exception e){/*Nothing*/}
				}
				
				if (httpConn != null)
				{
					try
					{
						httpConn.disconnect();
					}
					catch (Exception e){/*Nothing*/}
				}
			}
			if(serverExceededError)
			{
				return "SERVER LIMIT OF FILE SIZE EXCEEDED";
			}
			else
			{
				return ret;
			}
		}
	}

	/**
	 * Copies the file from the project data folder into "data/trash" and then deletes the
	 * original. The delete runs only after the copy succeeds, so a failed copy keeps the source.
	 * All errors are logged, not thrown.
	 */
	public void move2trash(String fileName)
	{
		FileContent fc;
		InputStream is = null;
		OutputStream os = null;

        try
        {
        	DebugMessage.println("Move file '" + fileName + " to trash.", 1);
			fc = new FileContent(activity, projectId);

			is = fc.getFileInputStream(ProjectActivity.getProjectData(), fileName);
			os = fc.getFileOutputStream("data/trash", fileName);
			Utils.copy(is, os, buffer);
			// The input is closed and nulled before the delete, so the file is no longer open when
			// it is removed and finally does not close it again.
			is.close();
			is = null;
			fc.deleteFile(ProjectActivity.getProjectData(), fileName);
        }
        catch (Exception e)
        {
			DebugMessage.println(e);
		}
        finally
        {
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{/*Nothing, just not successful closing*/}
			}
			if(os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{/*Nothing, just not successful closing*/}
			}
		}
	}
	
    /**
     * Cancellation is checked before connecting and again after the response stream opens. An XML
     * error reply is mapped to a specific exception. A reply with no error and no system node goes
     * to checkForPlainError, which always throws. Otherwise the system children are only logged.
     */
    public void checkAuth(String userName, String password) throws RemoteConnectException, AuthenticationCanceledException, IOException, ClientMessageException
    {
        HttpURLConnection httpConn = null;
        InputStream is = null;

        try
        {
	    	if(sl.isCancel())
			{
				throw new AuthenticationCanceledException();
			}
			URL url = new URL("http" + ((activity.isSecureConn()) ? "s" : "") + "://" + activity.getServer() + "/login.xml?" + EncryptAuth.urlEncodedAuth(userName, password) + "&nc=" + Math.random());
			DebugMessage.println(url + "", 1);

			httpConn = prepareAndConnect(url);
			is = httpConn.getInputStream();

			if(sl.isCancel())
			{
				throw new AuthenticationCanceledException();
			}
			Document parser = parseResponse(is, "login.xml");
			
			XmlException error = getXmlException(parser);
			if(error != null)
			{
				DebugMessage.println(error.code + ":" + error.message);
				// Only the InvalidUserOrPassword code becomes RemoteConnectException. Every other
				// error becomes ClientMessageException, using the message text, or the code if
				// there is no message.
				if(error.code != null && error.code.equalsIgnoreCase("InvalidUserOrPassword"))
				{
					throw new RemoteConnectException(error.message);
				}
				else if("WebSecurityException".equalsIgnoreCase(error.code) && error.message != null && error.message.toLowerCase().indexOf("has no read permission") != -1)
				{
					throw new ClientMessageException(activity.getString(R.string.synchro_noMobiInterviewAccess));
				}
				else if(error.message != null)
				{
					throw new ClientMessageException(error.message);
				}
				else
				{
					throw new ClientMessageException(error.code);
				}
			}

			Node node = getNode(parser, "system");
			if(node == null)
            {
				checkForPlainError(parser);
            }
            else
            {
            	// Children named "#text" are whitespace or text between elements and are skipped
            	// when logging.
            	NodeList system = node.getChildNodes();
            	for(int i = 0; i < system.getLength(); i++)
            	{
            		Node item = system.item(i);
            		if(!item.getNodeName().equals("#text"))
            		{
            			DebugMessage.println(item.getNodeName() + ":" + item.getTextContent());
            		}
            	}
            }
        }
        finally
        {
	        if (is != null)
	        {
		        try {is.close();} catch (IOException e) {}
	        }

	        if (httpConn != null)
	        {
		        httpConn.disconnect();
	        }
        }
    }

	public class AuthenticationCanceledException extends Exception
	{
		public AuthenticationCanceledException()
		{
			super("Authentication canceled");
		}
	}

	/**
	 * Always ends by throwing ClientMessageException: every branch throws inside the try, and the
	 * catch rethrows the message.
	 */
	public void checkForPlainError(Document parser) throws ClientMessageException
    {
    	try
    	{
    		// Serializes the parsed document back to text so HTML-like error pages can be searched
    		// as a string.
    		String ret = new XMLDocument(parser).toString();
            DebugMessage.println("Result " + ret, 1);
            if(ret.indexOf("has no read permission for /ims/") != -1)
            {
        		throw new Exception(activity.getString(R.string.synchro_noMobiInterviewAccess));
            }
            else
            {
            	String txt;
            	String tagName = "h4";
            	// Prefers the first h4 heading and falls back to body. For example,
            	// "<h4>Denied</h4>" gives "Denied", where +2 skips the "<" and ">" around the tag
            	// name.
            	int idx = ret.indexOf("<" + tagName + ">");
            	if(idx == -1)
            	{
            		tagName = "body";
            		idx = ret.indexOf("<" + tagName + ">");
            	}
	            if(idx != -1)
	            {
	            	txt = ret.substring(idx + tagName.length() + 2, ret.indexOf("</" + tagName + ">"));
	    			throw new Exception(txt);
	    		}
	    		else
	    		{
	    			throw new Exception(ret);
	    		}
            }
    	}
    	catch (Exception e)
    	{
    		DebugMessage.println(e);
    		throw new ClientMessageException(e.getMessage());
    	}            
    }
	
	/**
	 * Opens a GET connection with a 20 s read and 30 s connect timeout, sends stored cookies, and
	 * connects. Reading the header fields waits for the response. The caller owns the returned
	 * connection and must disconnect it.
	 */
	public HttpURLConnection prepareAndConnect(URL url) throws IOException, RemoteConnectException
	{
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

        httpConn.setRequestMethod("GET");
    	httpConn.setRequestProperty("User-Agent", "CADAS Android Mobi ver:" + mobiVersion);
    	httpConn.setRequestProperty("Accept-Language", activity.getResources().getConfiguration().locale.getLanguage());
        httpConn.setDoOutput(false);
        httpConn.setDoInput(true);
        httpConn.setUseCaches(false);
	    httpConn.setReadTimeout(20000);
        httpConn.setConnectTimeout(30000);

        CookieManager cookieManager = CookieManager.getInstance(); 
		String cookie = cookieManager.getCookie(httpConn.getURL().toString()); 
		if (cookie != null) 
		{
			httpConn.setRequestProperty("Cookie", cookie); 
		}
		httpConn.connect();
		DebugMessage.println("HeaderFields:" + httpConn.getHeaderFields());
        if(httpConn.getHeaderFields() != null)
        {
       		List<String> location = httpConn.getHeaderFields().get("Location");
       		if(location != null && location.get(0).startsWith("https://"))
       		{
       			throw new RemoteConnectException(activity.getString(R.string.synchro_secureError));
       		}
       		
       		//nastaveni cookies
       		List<String> cookieList = httpConn.getHeaderFields().get("Set-Cookie");
       		if(cookieList != null)
       		{
           		for(Iterator<String> iterator = cookieList.iterator(); iterator.hasNext();)
           		{
           			cookieManager.setCookie(httpConn.getURL().toString(), iterator.next());
           		}
       		}            		
       		// Stores every Set-Cookie value under this URL and flushes the cookie store, so later
       		// requests, including uploads, send the same session.
       		CookieSyncManager.getInstance().sync();
        }
        return httpConn;
	}

	/**
	 * Same error mapping as checkAuth except for InvalidUserOrPassword, which here becomes an
	 * ordinary ClientMessageException. Returns the document only when it contains no error
	 * element.
	 */
	public Document parseResponseAndErrors(InputStream is, String fileName) throws ClientMessageException
	{
		Document doc = parseResponse(is, fileName);
		XmlException error = getXmlException(doc);
		if(error != null)
		{
			DebugMessage.println(error.code + ":" + error.message);
			if("WebSecurityException".equalsIgnoreCase(error.code) && error.message != null && error.message.toLowerCase().indexOf("has no read permission") != -1)
			{
				throw new ClientMessageException(activity.getString(R.string.synchro_noMobiInterviewAccess));
			}
			else if(error.message != null)
			{
				throw new ClientMessageException(error.message);
			}
			else
			{
				throw new ClientMessageException(error.code);
			}
		}
		else
		{
			return doc;
		}
	}
	
	public Document parseResponse(InputStream is, String fileName) throws ClientMessageException
	{
		try
        {
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
        	// Entity references are left unexpanded while parsing.
        	factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(is));
        }
        catch (Exception e)
        {
        	DebugMessage.println(e);
			// Any parse or I/O failure becomes a ClientMessageException with a localized text
			// naming the requested file.
			throw new ClientMessageException(activity.getString(R.string.login_fileProcessingError, fileName));
		}
	}
	
	/**
	 * Depth-first, pre-order search of the descendants of node, not node itself, returning the
	 * first element with the exact name. For example, in <a><b><id/></b><id/></a>, searching from
	 * a's document finds the id nested under b first.
	 */
	public Node getNode(Node node, String name) 
	{
		NodeList nl = node.getChildNodes();
		Node item;
		for(int i = 0; i < nl.getLength(); i++)
		{
				item = nl.item(i);
       			if(item.getNodeName().equals(name))
       			{
       				return item;
       			}

       			if(item.getChildNodes().getLength() > 0)
       			{
       				Node ret = getNode(item, name);
       				if(ret != null)
       				{
       					return ret;
       				}
       			}
		}
		return null;
	}
	
	public XmlException getXmlException(Node root)
	{
		// A document with a single top-level node descends to its root element. With more
		// top-level nodes, such as a comment beside the element, the check runs on the document
		// node itself.
		if(root.getChildNodes().getLength() == 1)
		{
			root = root.getFirstChild();
		}
		// The name match is case-insensitive. Inside the error element, only code, message and
		// trace children are read; others are ignored, and missing ones stay null.
		if(root.getNodeName().equalsIgnoreCase("error"))
		{
        	XmlException exc = new XmlException();
        	NodeList nl = root.getChildNodes();
            for(int i = 0; i < nl.getLength(); i++)
            {
            	Node item = nl.item(i);
            	if(!item.getNodeName().equals("#text"))
            	{
            		if(item.getNodeName().equals("code"))
            		{
            			exc.code = item.getTextContent();
            		}
            		else if(item.getNodeName().equals("message"))
            		{
            			exc.message = item.getTextContent();
            		}
            		else if(item.getNodeName().equals("trace"))
            		{
            			exc.trace = item.getTextContent();
            		}
            	}
            }
            // For example, <error><code>X</code><message>Y</message></error> gives code "X",
            // message "Y" and trace null.
            return exc;
		}
		return null;
	}
}
