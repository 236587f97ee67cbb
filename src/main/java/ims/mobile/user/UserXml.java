/*
 * Reads the current user's profile from projects.xml once and keeps it in a static cache shared by
 * every caller. getUser decides who sees it: a ProjectActivity only while isCadasCapiMode returns
 * true, any other activity always. readUser parses the file with DOM, finds /projects/user through
 * XPath and fills a new UserInfo. If the file or element is missing, or any step throws, the cache
 * stays null and a later call reads again.
 */
package ims.mobile.user;

import ims.mobile.common.DebugMessage;
import ims.mobile.files.FileContent;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class UserXml
{
	/**
	 * Null means not yet read or the last read failed; either way getUser triggers readUser again.
	 */
	private static UserInfo user;


	public static UserInfo getUser(CadasActivity activity)
	{
		UserInfo ret = null;
		// A ProjectActivity outside that mode gets null, and the cache is neither read nor filled.
		if (activity instanceof ProjectActivity) {
			if (((ProjectActivity) activity).isCadasCapiMode()) {
				if (user == null) {
					readUser(activity);
				}
				ret = user;
			}
		}
		else {
			if (user == null) {
				readUser(activity);
			}
			ret = user;
		}
		return ret;
	}

	
	private static void readUser(CadasActivity activity)
	{
		InputStream is = null;
		try {
			is = new FileContent(activity, null).getFileInputStream(null, "projects.xml");
			// A missing stream ends the read with the cache still null.
			if (is == null) {
				return;
			}

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document tree = docBuilder.parse(new InputSource(is));
		
			XPath xpath = XPathFactory.newInstance().newXPath();
			Node rootNode = (Node) xpath.evaluate("/projects/user", tree, XPathConstants.NODE);
			if (rootNode == null) {
				return;
			}
			// Assigned before filling; an exception in a later step clears it again below, so the
			// next call retries the read.
			user = new UserInfo();
			// Username is an attribute, not a child element; if it is absent, getNamedItem yields
			// null and the resulting exception reaches the catch, which clears the cache.
			user.username = rootNode.getAttributes().getNamedItem("username").getNodeValue();
			// STRING evaluation returns the first matching child's text, or an empty string when
			// the child is missing, so these fields never keep their "?" default.
			user.realname = (String) xpath.evaluate("realname", rootNode, XPathConstants.STRING);
			user.firstName = (String) xpath.evaluate("firstName", rootNode, XPathConstants.STRING);
			user.lastName = (String) xpath.evaluate("lastName", rootNode, XPathConstants.STRING);
			user.mail = (String) xpath.evaluate("mail", rootNode, XPathConstants.STRING);
			user.phone = (String) xpath.evaluate("phone", rootNode, XPathConstants.STRING);
			user.mobile = (String) xpath.evaluate("mobile", rootNode, XPathConstants.STRING);
			user.city = (String) xpath.evaluate("city", rootNode, XPathConstants.STRING);
			user.mailCode = (String) xpath.evaluate("mailCode", rootNode, XPathConstants.STRING);
			user.street = (String) xpath.evaluate("street", rootNode, XPathConstants.STRING);
			user.houseNumber = (String) xpath.evaluate("houseNumber", rootNode, XPathConstants.STRING);
			user.localNumber = (String) xpath.evaluate("localNumber", rootNode, XPathConstants.STRING);
			user.workrange = (String) xpath.evaluate("workrange", rootNode, XPathConstants.STRING);
			user.nip = (String) xpath.evaluate("nip", rootNode, XPathConstants.STRING);
			user.bankaccount = (String) xpath.evaluate("bankaccount", rootNode, XPathConstants.STRING);
			user.comments = (String) xpath.evaluate("comments", rootNode, XPathConstants.STRING);

			DebugMessage.println("read user:" + user);
			
		} catch (Exception e) {
			user = null;
			DebugMessage.println(e);
		} finally {
			// Closed on success and failure alike; an error while closing is ignored.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
