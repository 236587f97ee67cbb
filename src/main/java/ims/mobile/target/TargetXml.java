/*
 * Downloads a project's target definitions from the server, saves them encrypted in the project
 * directory and parses them into the project's target storage. readTarget writes the reply of
 * synchro_target.xml to target.xmls, and if no targets tag appears it reads the file back as a
 * server error reply. loadTargetToDB streams that file, or a plain target.xml, through a SAX
 * handler, together with address field definitions that readAddressFields takes from the project
 * package's assets. The one TargetStorage opened in the constructor is used by all three steps,
 * and finalizeUpdate closes it, so it belongs last.
 */
package ims.mobile.target;

import android.content.Context;
import android.os.RemoteException;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SynchroListener;
import ims.mobile.common.Utils;
import ims.mobile.common.XMLDocument;
import ims.mobile.common.archive.ArchiveCryptInputStream;
import ims.mobile.common.archive.ArchiveCryptOutputStream;
import ims.mobile.db.TargetStorage;
import ims.mobile.encrypt.EncryptAuth;
import ims.mobile.files.FileContent;
import ims.mobile.lib.R;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.synchro.ClientMessageException;
import ims.mobile.synchro.RemoteConnectException;
import ims.mobile.synchro.Synchro;
import ims.mobile.synchro.SynchroCancelException;
import ims.mobile.synchro.XmlException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TargetXml extends XMLDocument
{
	private CadasActivity ca;
	private String projectId;
	/**
	 * Storage opened once per instance: readTarget clears its main data, loadTargetToDB hands it
	 * to the SAX handler and finalizeUpdate closes it.
	 */
	private TargetStorage targetStorage;
	
	public TargetXml(CadasActivity ca, String projectId) throws RemoteException
	{
		this.ca = ca;
		this.projectId = projectId;
		targetStorage = new TargetStorage(getCadasActivity(), projectId, true);
	}

	/**
	 * The activity serves both as the context and as the source of the project id.
	 */
	public TargetXml(ProjectActivity pa) throws RemoteException
	{
		this (pa, pa.getProjectId());
	}

	public CadasActivity getCadasActivity()
	{
		return ca;
	}
	
	/**
	 * Builds the address field list from the addresses_fields.txt asset of the given context; it
	 * never returns null, and it returns an empty array when the asset is missing or cannot be
	 * read.
	 */
	public static IMSAddressField[] readAddressFields(Context context)
	{
		IMSAddressField[] result = null;
		InputStream assets = null;
        InputStreamReader isr = null;
		try
		{
			assets = context.getAssets().open("addresses_fields.txt");
			isr = new InputStreamReader(assets, "utf-8");
			Properties properties = new Properties();
			properties.load(isr);
			
			ArrayList<IMSAddressField> fieldList = new ArrayList<IMSAddressField>();
			IMSAddressField f;
			// Keys run from f0 to f(FIELDS_COUNT-1); a number whose name is empty is skipped, so
			// gaps are allowed, and index keeps the number from the file.
			for(int i=0;i<IMSAddress.FIELDS_COUNT;i++)
			{
				String name = (String)properties.get("f"+i);
				String ident = (String)properties.get("f"+i+".identification");
				String primarykey = (String)properties.get("f"+i+".primarykey");
				String desc = (String)properties.get("f"+i+".desc");
				String type = (String)properties.get("f"+i+".type");
				String sequence = (String)properties.get("f"+i+".sequence");
				String colName = (String)properties.get("f"+i+".colName");
				if(!Utils.isEmpty(name))
				{
					f = new IMSAddressField();
					f.name = name;
					// A blank description is stored as null, and ident and primaryKey are set only
					// by the exact lowercase value true.
					f.desc = ((desc == null) || desc.trim().equals("")) ? null:desc;
					f.ident = ident!=null&&ident.equals("true");
					f.primaryKey = primarykey!=null&&primarykey.equals("true");
					f.index = i;
					f.sequence = Utils.StrToInt(sequence, -1);
					f.colName = colName;
					if ((type != null) && !type.equals(""))
					{
						try
						{
							// The type is resolved by the class loader of the context's class; an
							// unknown class is logged and leaves type null, but the field is still
							// kept.
							f.type = context.getClass().getClassLoader().loadClass(type);
						}
						catch (ClassNotFoundException e)
						{
							DebugMessage.println(e.getMessage(), 2);
							f.type = null;
						}
					}
					fieldList.add(f);
				}
			}
			IMSAddressField[] temp = new IMSAddressField[fieldList.size()];
			boolean err = false;
			ArrayList<Integer> al = new ArrayList<Integer>();
			// Sequence order is used only if every field has one and no value repeats; -1 counts
			// as missing, and either problem keeps the file order.
			for(int i=0;i<fieldList.size();i++)
			{
				if(fieldList.get(i).sequence == -1)
				{
					err = true;
					break;
				}
				if(al.contains(fieldList.get(i).sequence))
				{
					DebugMessage.println("Duplicate sequence '"+fieldList.get(i).sequence+"' for f"+fieldList.get(i).index+", ignore sequence",3);
					err = true;
					break;
				}
				al.add(fieldList.get(i).sequence);
			}
			if(!err)
			{
				try
				{
					// Each field goes to the slot given by its sequence, e.g. three fields with
					// sequences 2,0,1 land in slots 2,0,1; a sequence of 3 with three fields
					// overflows the array, and the catch falls back to file order.
					for(int i=0;i<fieldList.size();i++)
						temp[fieldList.get(i).sequence] = fieldList.get(i);
					result = new IMSAddressField[temp.length];
					for(int i=0;i<temp.length;i++)
						result[i] = temp[i];
					// Any empty slot also drops the sequence order and returns the fields in file
					// order.
					for(int i=0;i<result.length;i++)
						if(result[i] == null)
						{
							DebugMessage.println("Wrong sequence order, ignore sequence",3);
							result = fieldList.toArray(new IMSAddressField[0]);
							break;
						}
				}
				catch(Exception e)
				{
					DebugMessage.println(e);
					result = fieldList.toArray(new IMSAddressField[0]);
				}
			}
			else
				result = fieldList.toArray(new IMSAddressField[0]);
			properties.clear();
		}
		catch (FileNotFoundException e)
		{
			result = new IMSAddressField[0];
		}
		catch (IOException e)
		{
			DebugMessage.println(e);
			result = new IMSAddressField[0];
		}
		finally
		{
			if (assets != null)
				try { assets.close(); } catch (IOException e) {}
			if (isr != null)
				try { isr.close(); } catch (IOException e) {}
		}
		return result;
	}
	
	/** 
	 * Pobiera plik XML z danymi o nowych targetach
	 * i zapisuje go do odpowiedniego katalogu projektu
	 * 
	 * @return boolean Zwraca true jesli plik zawiera definicje targetow
	 * 
	 * @throws RemoteConnectException
	 * @throws Exception 
	 */
	public boolean readTarget(Synchro synchro) throws RemoteConnectException, SynchroCancelException, Exception
	{
		// Checks for cancel before any connection is made.
		if(synchro.sl.isCancel())
			throw new SynchroCancelException();
		HttpURLConnection httpConn = null;
		InputStream is = null;
		OutputStream fos = null;
		InputStream fis = null;
		boolean ret = false;
		String target = "";
		
		String itemId = Utils.genUID(ca);
		synchro.sl.setStatus(ca.getString(R.string.synchro_loadingTarget)+"...",itemId);
		try
		{
			if(!ca.checkDir(projectId))
				throw new FileNotFoundException( projectId );
			
			target = "target.xmls";
			URL urlCon;
			
			// The random nc value gives each request a distinct URL, so a cached earlier reply is
			// not reused.
			String url = ((ca.isSecureConn())?"https":"http") + "://" + ca.getServer() + "/mobi/synchro_target.xml?projectId="+projectId;
			String auth = EncryptAuth.urlEncodedAuth(ca.getUsername(), ca.getPassword());
			url += "&"+auth;
			url+= "&nc="+Math.random();
			// dane logowania nie trafiaja do logu
			DebugMessage.println("url:"+url.replace(auth, "<auth>"));
			urlCon = new URL( url );
			
			httpConn = synchro.prepareAndConnect(urlCon);
			if(synchro.sl.isCancel())
				throw new SynchroCancelException();
			
			FileContent fc = new FileContent(ca,projectId);
			fos = fc.getFileOutputStream(null, target);
			// The download is stored encrypted; loadTargetToDB and the error check below read it
			// back with the same key through ArchiveCryptInputStream.
			fos = new ArchiveCryptOutputStream("FILE_PASSWORD_PLACEHOLDER", fos);
			is = httpConn.getInputStream();

			// getContentLength gives -1 when the server sends no length, and that value goes on to
			// the progress call.
			int total=0,size = httpConn.getContentLength();// ilosc odczytanych danych + rozmiar pliku do pobrania
			int count = 0;
			byte[] buffer = new byte[1024];
			String tail = "";
		    while ((count = is.read(buffer)) > 0) 
		    {
		    	if(synchro.sl.isCancel())
					throw new SynchroCancelException();
		    	fos.write(buffer, 0, count); // write
		    	total+=count;
		    	synchro.sl.incUploadSize(count);
		    	// Matching is case-insensitive, and the last 8 characters of each chunk are
		    	// carried over so that "<targets ", 9 characters long, is still found when split
		    	// across reads, e.g. a chunk ending "<tar" followed by one starting "gets id=".
		    	String temp = (tail + new String(buffer, 0, count)).toLowerCase();
		    	if(temp.indexOf("<targets ")!= -1)
		    		ret = true;
		    	tail = temp.substring(Math.max(0, temp.length() - 8));
		    	synchro.sl.setDownloadProgress(total, size);
		    }
		    if(!ret)
		    {//jesli nie udalo sie zaimportowac pliku
		    	// Closing flushes the encrypted stream before the same file is reopened for
		    	// reading.
		    	fos.close(); // zamknij zapisany plik
		    	fis = fc.getFileInputStream(null, target);
		    	fis = new ArchiveCryptInputStream("FILE_PASSWORD_PLACEHOLDER", fis);
		    	// A reply without targets is parsed as a server message; NoTargetDefException
		    	// means the project has no targets, so the main data is cleared and the step
		    	// counts as succeeded, while any other code becomes a ClientMessageException
		    	// carrying the message, or the code when there is no message.
		    	Document doc = synchro.parseResponse(fis, "synchro_target.xml");
		    	XmlException xe = synchro.getXmlException(doc);
				if(xe != null)
				{
					DebugMessage.println(xe.code+":"+xe.message);
					if("NoTargetDefException".equalsIgnoreCase(xe.code))
					{
						targetStorage.removeMain();
						synchro.sl.setProgressFinished();
						synchro.sl.addResult(ca.getString(R.string.synchro_loadingTarget),itemId,false);
						return ret;
					}
					else
						if(xe.message != null)
							throw new ClientMessageException(xe.message);
						else
							throw new ClientMessageException(xe.code);
				}
				else
					DebugMessage.print("Nigdy nie powinno tu doj\u015b\u0107 dla serwera w wersji 4.99",3);
		    }
		    // Reached when targets were seen, or when the reply had no error element; in the
		    // latter case ret stays false.
		    targetStorage.removeMain();
		    synchro.sl.setProgressFinished();
		    synchro.sl.addResult(ca.getString(R.string.synchro_loadingTarget),itemId,false);
		}
		catch(SynchroCancelException sce)
		{
			throw sce;
		}
		catch(RemoteConnectException rce)
		{
			throw rce;
		}
		catch(Exception e)
		{
			synchro.sl.addResult(ca.getString(R.string.synchro_loadingTarget),itemId,true);
			throw e;
		}
		finally 
		{
			if(is != null)
				try { is.close(); } catch( IOException ioe ) {}
			if(fos != null)
				try { fos.close(); } catch( IOException ioe ) {}
			if(fis != null)
				try { fis.close(); } catch( IOException ioe ) {}
			if (httpConn != null)
				httpConn.disconnect();
		}
		return ret;
	}

	/**
	 * Parses the saved target file into the storage; the listener may be null, and then no status
	 * or result is reported.
	 */
	public void loadTargetToDB(SynchroListener sl) throws Exception
	{
		String itemId = Utils.genUID(ca);
		if(sl != null)sl.setSmallStatus(ca.getString(R.string.synchro_updateTarget)+"...",itemId);

		InputStream fis = null;
		try
		{
			FileContent fc = new FileContent(ca,projectId);
			String filename = "target.xmls";
			// The encrypted target.xmls is preferred, with target.xml as the fallback; if neither
			// exists the method returns without reporting a result, and only the .xmls file is
			// decrypted.
			fis = fc.getFileInputStream(null, filename);
			if(fis == null)
			{
				filename = "target.xml";
				fis = fc.getFileInputStream(null, filename);
			}
			if(fis == null)
				return;
			if(filename.endsWith(".xmls"))
				fis = new ArchiveCryptInputStream("FILE_PASSWORD_PLACEHOLDER", fis);
			
			// pola adresowe sa czytane z pakietu projektu
			Context packageContext = getCadasActivity().createPackageContext("ims.mobile.qpr_"+projectId, 0);
			IMSAddressField[] fields = readAddressFields(packageContext);
			// SAX reads the file as a stream, so the whole document is never held in memory; the
			// handler gets the address fields, the storage and the listener.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser saxParser = spf.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			TargetSAXHandler handler = new TargetSAXHandler(fields, targetStorage, sl);
			xmlReader.setContentHandler(handler);
			xmlReader.parse(new InputSource(fis));
			if(sl != null)
			{
				sl.setProgressFinished();
				sl.addResult(ca.getString(R.string.synchro_updateTarget),itemId,false);
			}
		}
		catch (Exception e)
		{
			DebugMessage.println(e);
			if(sl != null)sl.addResult(ca.getString(R.string.synchro_updateTarget),itemId,true);
			throw e;
		}
		finally
		{
			if (fis != null)
				try { fis.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Clears interrupted entries, recounts only when asked, then closes the storage opened by the
	 * constructor.
	 */
	public void finalizeUpdate(boolean isTargetRecord) throws RemoteException
	{
		targetStorage.cleanInterrupted();
		if(isTargetRecord)
			targetStorage.recountTargetRecord();
		targetStorage.close();
	}
}
