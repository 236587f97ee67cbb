/*
 * Models a node in the item tree: an id, an inner id, an ordered list of questions, a sequence
 * number and a type char that folders change from 'I' to 'F'. A parent id assigned by the
 * containing folder can be overridden by one set through setParentId, and getParentId prefers the
 * override.
 */
package ims.mobile.quest;

import java.util.Arrays;
import java.util.Vector;

public class MDItem 
{
	private String id;
	private String innerId;
	
	protected String parentId;
	
	private String explicitParentId;
	
	private Vector<MDQuestion> questions = new Vector();

	public int sequence = 0;
	
	public char type = 'I';
	
	/**
	 * Copies the ids and puts the same question objects into a new Vector; parent ids, sequence
	 * and type are not copied.
	 */
	public MDItem( MDItem copy )
	{
		this.id = copy.id;
		this.innerId = copy.innerId;
		this.questions = new Vector(copy.questions);
	}

	public MDItem( String id, String innerId )
	{
		this.id = id;
		this.innerId = innerId;
	}
	
	public String getId()
	{
		return id;
	}
	
	
	protected void setId( String id )
	{
		this.id = id;
	}
	
	
	public String getInnerId()
	{
		return innerId;
	}
	
	protected void setInnerId( String inner )
	{
		this.innerId = inner;
	}
	
	
	
    /**
     * Returns a fresh array, so changes to it do not alter the stored questions.
     */
    public MDQuestion[] getQuestions()
	{
		MDQuestion[] ret = new MDQuestion[ questions.size() ];
		questions.copyInto( ret );
		return ret;
	}


	protected void setQuestions( MDQuestion[] quests )
	{
		questions = new Vector( Arrays.asList( quests ) );			
	}
	
	
	public void addQuestion( MDQuestion quest )
	{
		questions.addElement( quest );
	}
	
	
	public MDQuestion getQuestion( int index )
	{
		return questions.elementAt( index );
	}

	
	public int getQuestionsLen() 
	{
		return questions.size();
	}


	protected void setParentId( String parentId )
	{
		explicitParentId = parentId;
	}
	
	// the explicitly set parent overrides the one assigned by the containing folder
	public String getParentId()
	{
		return explicitParentId != null ? explicitParentId : parentId;
	}
	
	/**
	 * Returns the folder-assigned parent, ignoring any override set through setParentId.
	 */
	public String getParentBaseId()
	{
		return parentId;
	}
	
}
