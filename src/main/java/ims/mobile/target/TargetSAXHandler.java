/*
 * Parses a targets XML document with SAX, building one IMSAddress per target element, filling its
 * slots from nested field elements, and inserting each finished address into TargetStorage. The
 * count attribute on the targets element gives the total, which is reported with a running counter
 * to an optional SynchroListener as progress.
 */
package ims.mobile.target;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SynchroListener;
import ims.mobile.common.Utils;
import ims.mobile.db.TargetStorage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TargetSAXHandler extends DefaultHandler
{
	private IMSAddress address;
	private IMSAddressField af;
	private StringBuffer tempVal;
	private int count = 0;
	private int size=-1;
	private IMSAddressField[] iaf;
	private TargetStorage targetStorage;
	private SynchroListener sl;

	public TargetSAXHandler(IMSAddressField[] iaf, TargetStorage targetStorage, SynchroListener sl)
	{
		this.iaf = iaf;
		this.targetStorage = targetStorage;
		this.sl = sl;
	}
	
	// Event Handlers
	public void startElement(String uri, String localName, String qName,
			Attributes attributes)
	{
		// reset
		tempVal = new StringBuffer();
		// Text and the current field are reset at every start tag, so a field's value is only the
		// text after its own start tag, and any nested element clears it.
		af = null;

		if (qName.equalsIgnoreCase("targets"))
		{
			String count = attributes.getValue("count");
			if (count!=null)
			{
				// total number of targets, used for the synchro progress
				size=Utils.StrToInt(count);
				DebugMessage.println("Update target size:"+size);
			}
		}
		else
		{
			if (qName.equalsIgnoreCase("target") )
			{
				address = new IMSAddress();

				address.addressId = attributes.getValue("addressId");
				
				// parseInt throws on a missing or non-numeric target or completed attribute, and
				// the exception leaves startElement.
				address.target_count = Integer.parseInt(attributes.getValue("target"));
				address.completed = Integer.parseInt(attributes.getValue("completed"));
			}
			else if (qName.equalsIgnoreCase("field") )
			{
				String name = attributes.getValue("name");
				// A name not found in iaf leaves af null, so that field's text is ignored in
				// endElement.
				af = IMSAddressField.getAddressFieldForName(iaf, name);
			}
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (qName.equalsIgnoreCase("target"))
		{
			// Insert errors are only logged, so a failing target does not stop parsing and does
			// not advance the progress count.
			try
			{
				targetStorage.insertAddress(address);
				count++;
				if(sl!=null)
				{
					sl.setProgress(count, size);
				}
			}
			catch (Exception e)
			{
				// error from the database!
				DebugMessage.println(e.getMessage(), 2);
			}
		}
		else  if (qName.equalsIgnoreCase("field") && (af != null))
		{
			// Stores the trimmed text in the slot named by the field's index on the address
			// currently being built.
			address.fields[af.index] = tempVal.toString().trim();
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		tempVal.append(ch, start, length);
	}
}
