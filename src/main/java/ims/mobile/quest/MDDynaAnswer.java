/*
 * An answer made at run time from a code, a resp value and text; it has no answer id and an empty
 * image.
 */
package ims.mobile.quest;

public class MDDynaAnswer extends MDAnswer
{	
	private String resp;
	
	public MDDynaAnswer( int code, String resp, String txt )
	{
		super( null, code, txt, "" );
		this.resp = resp;
	}
	
	public String getResp()
	{
		return resp;
	}
	
}
