/*
 * Loads the project's status definitions from the conf/status_def.xml asset once and caches them
 * in a static array shared by all callers. getStatuses parses the asset, turns each
 * /settings/statuses/status element into an IMSIntStatus, and makes sure an effective 'E' entry
 * exists. Any failure is logged and a hard-coded default list is returned instead.
 */
package ims.mobile.status;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.XMLDocument;
import ims.mobile.main.ProjectActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IMSXmlStatusDef extends XMLDocument {

	/**
	 * Filled only by a successful load; the default list is not stored here, so a later call tries
	 * the asset again.
	 */
	private static IMSIntStatus[] statuses = null;
	private ProjectActivity pa;
	public static final String STATUSDEF_FILE = "conf/status_def.xml";

	private IMSXmlStatusDef(ProjectActivity pa, InputStream is) throws SAXException, IOException
	{
		this.pa = pa;
		read(is);
		setNicePrint(true);
		setRemoveWhiteSpaces(true);
	}
	

	public static IMSIntStatus[] getStatuses (ProjectActivity pa)
	{
		// Returns the cached array itself, so changes callers make to its elements are seen by
		// later calls.
		if (statuses != null)
			return statuses;
			
			
		InputStream is = null;
		try {
			
			is = pa.openAsset(STATUSDEF_FILE);
			IMSXmlStatusDef statusxmldoc = new IMSXmlStatusDef(pa, is);
			// The stream is closed and nulled right after parsing so the finally block does not
			// close it a second time.
			if (is != null) is.close();
			is = null;
			statuses = statusxmldoc.readStatuses();
			statusxmldoc.close();
			
			// Ensures 'E' exists and is flagged effective even when the file omits it or gives it
			// another mode.
			IMSIntStatus effective = IMSIntStatus.findStatus(statuses, IMSIntStatus.STATUS_EFFECTIVE);
			if (effective == null) {
				effective = new IMSIntStatus(IMSIntStatus.STATUS_EFFECTIVE);
				effective.effective = true;
				statuses = IMSIntStatus.addStatus(statuses, effective);
			} else {
				if (!effective.isEffective())
					effective.effective = true;
			}
								
			
			return statuses;
		} 
		catch (Exception e) {
			if (e instanceof FileNotFoundException)
				DebugMessage.println("FileNotFoundException:"+e.getMessage(), 2);
			else
				DebugMessage.println(e);
			DebugMessage.println("getting default ", 1);
		}
		finally
		{
			try {
				if (is != null) is.close();
			} catch (Exception e) {}
			
		}
		
		return getStatusDefault ();
		
	}
	/**
	 * Fallback list: 'E' effective, 'I', 'R' and 'Q' finishing, and 'M' returning with interval 0;
	 * it has no appointment status.
	 */
	private static IMSIntStatus[] getStatusDefault ()
	{
		try {
			ArrayList<IMSIntStatus> ret = new ArrayList<IMSIntStatus>();
			IMSIntStatus add;
			add = new IMSIntStatus(IMSIntStatus.STATUS_EFFECTIVE); add.effective = true;
			ret.add(add);
			ret.add(new IMSIntStatus(IMSIntStatus.STATUS_INEFFECTIVE));
			ret.add(new IMSIntStatus(IMSIntStatus.STATUS_REFUSE));
			ret.add(new IMSIntStatus(IMSIntStatus.STATUS_QUOTA));
			ret.add(new IMSIntStatus(IMSIntStatus.STATUS_MANUAL, 0));
			return ret.toArray(new IMSIntStatus[0]);
		} 
		catch (Exception e) {
			DebugMessage.println (e);
		}
		return new IMSIntStatus[0];
	}
	private IMSIntStatus[] readStatuses() throws XPathExpressionException
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		NodeList nl = (NodeList)xpath.evaluate("/settings/statuses/status", getDocument(), XPathConstants.NODESET);
		
		DebugMessage.println("statuses len:"+nl.getLength());
		
		// A file with no status elements is rejected, which sends getStatuses to the defaults.
		if (nl == null || nl.getLength() == 0)
			throw new IllegalArgumentException("Bad statuses def file for project "+pa.getProjectId());
		ArrayList<IMSIntStatus> ret = new ArrayList<IMSIntStatus>();
		for (int i = 0; i < nl.getLength(); i++) {
			IMSIntStatus iis = new IMSIntStatus();
			readStatus (nl.item(i), iis);
			DebugMessage.println(i + ":" + iis);
			ret.add(iis);
		}
		return ret.toArray(new IMSIntStatus[0]);
	}
	
	private IMSIntStatus readStatus (Node node, IMSIntStatus ret)
	{
		
		// The code is set first because setDesc below depends on isSystem; only the first
		// character of the attribute is used.
		ret.status = (getAttribute(node, "status").charAt(0));
		
		if (getAttribute(node, "return_interval") != null) {
			ret.return_interval = Integer.parseInt(getAttribute(node, "return_interval"));
		}
		// Values other than false, true or effective leave both flags false, which is a finishing
		// status.
		if (getAttribute(node, "returns") != null) {
			if (getAttribute(node, "returns").equals("false"))
				ret.setMode(IMSIntStatus.MODE_INEFFECTIVE);
			else if (getAttribute(node, "returns").equals("true"))
				ret.setMode(IMSIntStatus.MODE_RETURNS);
			else if (getAttribute(node, "returns").equals("effective"))
				ret.setMode(IMSIntStatus.MODE_EFFECTIVE);
		}
		// System codes skip desc, since setDesc would throw for them.
		if (!ret.isSystem() && getAttribute(node, "desc") != null) {
			ret.setDesc(getAttribute(node, "desc"));
		}
		
		return ret;
	}

}
