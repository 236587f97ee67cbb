/*
 * Holds one quota cell: the answer ids it covers, a one-character filter code, a target, a
 * localized label and four counters for completed, in-progress, interrupted and appointment
 * interviews. Counters change either through the setters, which accept any value, or through the
 * inc/dec pairs, whose decrements stop at zero. getRemain works out the unmet part of the target
 * from the completed count alone.
 */
package ims.mobile.quest;

import ims.mobile.common.MLString;

import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

public class MDQuotaCell
{
    /**
     * The constructor always replaces this 'Y' default with its own argument.
     */
    protected char filter = 'Y';
    protected int completed = 0;
    protected int progress = 0;
    protected int interrupted = 0;
    protected int appointment = 0;
    protected String answerIds[];
    protected MLString text;
    protected int target;
    
    public MDQuotaCell(String answer_id[], char filter, int target, String text)
    {
        super();
        this.answerIds = answer_id;
        this.text = new MLString(text);
        this.filter = filter; 
        this.target = target;
    }

    public String[] getAnswerIds()
    {
        return answerIds;
    }

    public void setAnswerIds(String answer_id[])
    {
        this.answerIds = answer_id;
    }
    
    public String getAnswerIdsAsStr()
    {
        // Wrapping the array in a Vector reuses its bracketed toString, so {"a","b"} becomes "[a,
        // b]".
        Vector<?> lst = new Vector<Object>(Arrays.asList(answerIds));
        return lst.toString();
    }

    public char getFilter()
    {
        return filter;
    }

    public void setFilter(char filter)
    {
        this.filter = filter;
    }

    public int getTarget()
    {
        return target;
    }

    public void setTarget(int target)
    {
        this.target = target;
    }

    public String getText(Locale lang)
    {
        return text.getText(lang);
    }

    public int getCompleted()
    {
        return completed;
    }

    public void setCompleted(int completed)
    {
        this.completed = completed;
    }

    public int getProgress()
    {
        return progress;
    }

    public void setProgress(int inProgress)
    {
        this.progress = inProgress;
    }
    
    public int getInterrupted()
    {
        return interrupted;
    }

    public void setInterrupted(int interrupted)
    {
        this.interrupted = interrupted;
    }

    public int getAppointment()
    {
        return appointment;
    }

    public void setAppointment(int appointment)
    {
        this.appointment = appointment;
    }
    
    public void incProgress()
    {
        progress ++;
    }

    public void decProgress()
    {
        // Decrements clamp at zero, so a progress of 0 stays 0 after decProgress; the other three
        // dec methods do the same.
        progress --;
        if(progress < 0) progress = 0;
    }

    public void incCompleted()
    {
        completed ++;
    }

    public void decCompleted()
    {
        completed --;
        if(completed < 0) completed = 0;
    }

    public void incInterrupted()
    {
        interrupted ++;
    }

    public void decInterrupted()
    {
        interrupted --;
        if(interrupted < 0) interrupted = 0;
    }

    public void incAppointment()
    {
        appointment ++;
    }

    public void decAppointment()
    {
        appointment --;
        if(appointment < 0) appointment = 0;
    }

    public boolean isBlock()
    {
        // 'A' makes a cell both blocking and a filter, since isFilter below also accepts 'A',
        // along with 'C' and 'O'.
        return filter == 'Y' || filter == 'A';
    }
    
    public boolean isFilter()
    {
        return filter == 'A' || filter == 'C' || filter == 'O';
    }
    
    public int getRemain()
    {
        // The result is never negative: target 10 with 12 completed gives 0, and target 10 with 4
        // completed gives 6.
        int ret = target - completed ;
        if(ret < 0) ret = 0;
        return ret;
    }    
}
