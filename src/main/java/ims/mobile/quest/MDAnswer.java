/*
 * Holds one answer option: its id, numeric code, image reference and text kept as an MLString so
 * getTxt can resolve it per locale. The sort field has only a getter here, so subclasses or
 * package code must set it.
 */
package ims.mobile.quest;

import ims.mobile.common.MLString;

import java.util.Locale;

public class MDAnswer 
{
	private String answerId;
	private String img = "";
	
	private int code;
	
	private MLString txt;
	
	protected int sort;
	
	public MDAnswer( String answerId, int code, String txt, String img )
	{
		this.answerId = answerId;
		this.code = code;
		this.txt = new MLString( txt );
		this.img = img;
	}

	public String getAnswerId()
	{
		return answerId;
	}
	
    public int getSort() 
    {
		return sort;
	}
	
	public int getCode() 
	{
		return code;
	}
	
	public String getTxt( Locale locale ) 
	{
		return txt.getText( locale );
	}
	
	public String getImg()
	{
		return img;
	}
	
	public String toString()
	{
		return code + ": " + txt;
	}
	
	/**
	 * The hash comes from the text object alone, so the code, id and image play no part in it.
	 */
	public int hashCode()
	{
		return txt.hashCode();
	}
	
}
