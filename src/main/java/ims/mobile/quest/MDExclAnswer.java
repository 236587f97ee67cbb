/*
 * An answer subtype that adds nothing to MDAnswer beyond being a distinct type.
 */
package ims.mobile.quest;

public class MDExclAnswer extends MDAnswer
{	
	public MDExclAnswer( String answerId, int code, String txt, String img )
	{
		super( answerId, code, txt, img );
	}
	
}
