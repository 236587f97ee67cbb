/*
 * Wraps a DOM Document, which is set by the constructor or by read, and reads attributes and child
 * elements from it. The write method serialises a document to UTF-8 and applies the two flags set
 * beforehand: indenting and removing blank text nodes. toString uses write on the held document.
 */
package ims.mobile.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A DOM document with helpers for attributes and child elements. The nice print and white space
 * settings apply when the document is written out.
 */
public class XMLDocument {
	private Document document;
	/**
	 * Read only by write. When true, the indent output property is set to yes.
	 */
	private boolean nicePrint = false;
	/**
	 * Read only by write. When true, blank text nodes are removed from the document passed in
	 * before it is written, so that document is changed.
	 */
	private boolean removeWhiteSpaces = false;

	public XMLDocument() {
	}

	public XMLDocument(Document document) {
		this.document = document;
	}

	/**
	 * Replaces any document held before. A parse failure throws SAXException and leaves the old
	 * document in place.
	 */
	public void read(InputStream is) throws SAXException, IOException {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (ParserConfigurationException e) {
			// The configuration error is wrapped so callers only need to handle SAX and IO errors.
			throw new SAXException(e);
		}
	}

	public Document getDocument() {
		return document;
	}

	public void setNicePrint(boolean nicePrint) {
		this.nicePrint = nicePrint;
	}

	public void setRemoveWhiteSpaces(boolean removeWhiteSpaces) {
		this.removeWhiteSpaces = removeWhiteSpaces;
	}

	/**
	 * After close, getDocument returns null and toString passes null to write.
	 */
	public void close() {
		document = null;
	}

	/** Null when the node has no such attribute. */
	public String getAttribute(Node node, String name) {
		// Only element nodes have an attribute map; for other nodes getAttributes gives null, and
		// this method then returns null.
		Node attr = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
		return attr == null ? null : attr.getNodeValue();
	}

	public void setAttribute(Node node, String name, String value) {
		((Element) node).setAttribute(name, value);
	}

	/** The direct child elements with the given name, never null. */
	public Node[] getChildsForName(Node node, String name) {
		ArrayList<Node> ret = new ArrayList<Node>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Only direct children are checked, by exact node name, and they are returned in
			// document order; for example, <a><b/><c><b/></c></a> gives one b.
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
				ret.add(child);
		}
		return ret.toArray(new Node[0]);
	}

	/** The attribute as an int, or def when it is absent or not a number. */
	public int getNodeValue(Node node, String name, int def) {
		// Passes the result of getAttribute, which may be null, on to Utils.StrToInt.
		return Utils.StrToInt(getAttribute(node, name), def);
	}

	/**
	 * Writes the doc argument, not the held document, so the flags apply to whatever document the
	 * caller passes in.
	 */
	public void write(Document doc, OutputStream os) throws TransformerException {
		if (removeWhiteSpaces)
			removeWhiteSpaces(doc);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		if (nicePrint)
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(os));
	}

	private void removeWhiteSpaces(Node node) {
		Node child = node.getFirstChild();
		// The next sibling is saved first because removing a child breaks its sibling link, which
		// would end the loop early.
		while (child != null) {
			Node next = child.getNextSibling();
			// A text node of spaces and line breaks trims to length 0 and is removed; a node such
			// as " x " is kept, and non-text nodes are searched recursively.
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
				node.removeChild(child);
			else
				removeWhiteSpaces(child);
			child = next;
		}
	}

	@Override
	public String toString() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			write(document, os);
			return os.toString("UTF-8");
		} catch (Exception e) {
			DebugMessage.println(e);
			// On any failure the error is logged and an empty string is returned, so callers
			// cannot tell a failure from an empty result.
			return "";
		}
	}
}
