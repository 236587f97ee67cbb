/*
 * Holds a question's ids, its one-character type, and its answers and subquestions in insertion
 * order. The add methods number each child by its 1-based position, and the type tests check the
 * type character against fixed sets.
 */
package ims.mobile.quest;

import java.util.Vector;

public class MDQuestion
{
    protected String quest_id = null;
    protected char quest_type = 'S';
    protected String innerId = "";
    
    protected Vector<MDAnswer> answers = new Vector<MDAnswer>();
    protected Vector<MDSubQuest> subquests = new Vector<MDSubQuest>();
    
    public MDQuestion(MDQuestion copy)
    {
        this.quest_id = copy.quest_id;
        this.innerId = copy.innerId;
        this.quest_type = copy.quest_type;
        // New vectors that hold the same answer and subquestion objects as copy.
        this.answers = new Vector<MDAnswer>(copy.answers);
        this.subquests = new Vector<MDSubQuest>(copy.subquests);
    }
    
    public MDQuestion(String quest_id, String innerId, char quest_type)
    {
        this.quest_id = quest_id;
        this.innerId = innerId;
        this.quest_type = quest_type;
    }
    
	public String getQuestId() 
	{
		return quest_id;
	}
	
    public void setQuestId(String quest_id) 
    {
        this.quest_id = quest_id;
    }	

	public char getQuestType()
	{
		return quest_type;
	}
	
	public String getInnerId()
	{
		return innerId;
	}
	
    public void setInnerId(String inner) 
    {
        this.innerId = inner;
    }	

    public void addSubQuest(MDSubQuest sq)
    {
        subquests.addElement(sq);
        // 1-based position after adding, e.g. the first subquestion gets 1.
        sq.sequence = subquests.size();
    }
    
    public MDSubQuest[] getSubQuest()
    {
        MDSubQuest[] ret = new MDSubQuest[subquests.size()];
        subquests.copyInto(ret);
        return ret;
    }

    public MDSubQuest getSubQuest(int index)
    {
        // Out-of-range indexes give null, while getAnswer throws for them.
        return index >= 0 && index < subquests.size() ? subquests.elementAt(index) : null;
    }
    
    public int getSubsCount()
    {
        return subquests.size();
    }
    
	public void addAnswer(MDAnswer ans)
	{
		answers.addElement(ans);
		// The answer's sort value becomes its 1-based position.
		ans.sort = answers.size();
	}

	public MDAnswer getAnswer(int index)
	{
		return answers.elementAt(index);
	}
	
	public MDAnswer[] getAnswers()
	{
		MDAnswer[] ret = new MDAnswer[answers.size()];
		answers.copyInto(ret);
		return ret;
	}	
	
	public int getAnswersCount()
	{
		return answers.size();
	}	
	
	/**
	 * Linear search; the first answer with the code wins and null means none.
	 */
	public MDAnswer getAnswerForCode(int code)
	{
	    for (int i = 0; i < answers.size(); i ++)
	    {
	        MDAnswer ans = answers.elementAt(i);
	        if (ans.getCode() == code) return ans;
	    }
        return null;

	}
	
	public boolean isSingle()
	{
	    // The sets overlap, e.g. 's' and 'v' are both single and sub, so one type can pass more
	    // than one test.
	    return "SsBGPxv".indexOf(quest_type) != -1;
	}
	
	public boolean isMulti()
	{
	    return "MmU".indexOf(quest_type) != -1;
	}
	
	public boolean isText()
	{
	    return "1234TtNnu".indexOf(quest_type) != -1;
	}
	
	public boolean isSub()
	{
	    return "smtncvO".indexOf(quest_type) != -1;
	}
}
