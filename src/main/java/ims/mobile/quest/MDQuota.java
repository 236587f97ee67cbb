/*
 * Holds a quota: the question ids it covers, its cells, and two optional flags for showing and
 * filtering. A null flag falls back to the project preferences. getCellForIds finds the cell for a
 * set of answer ids, using a matching rule chosen by isDbQuota. The total methods each add up one
 * counter over all cells.
 */
package ims.mobile.quest;

import ims.mobile.main.ProjectActivity;
import ims.mobile.main.ProjectPreferences;

import java.util.ArrayList;
import java.util.Arrays;

public class MDQuota
{
    /**
     * Null means unset, so the project preference decides; see isFilterQuota.
     */
    protected Boolean filtered;
    protected Boolean showQuota;    
    protected String quotaId;
    protected String[] questIds;
    protected String title;
    protected MDQuotaCell[] cells;
    
    public MDQuota(String quotaId, String[] questIds, String title, MDQuotaCell[] cells)
    {
        this.quotaId = quotaId;
        this.questIds = questIds;
        this.title = title;
        this.cells = cells;
    }
    
    public MDQuota()
    {        
    }
    
    public String getQuotaId()
    {
        return quotaId;
    }
    
    public void setQuotaId(String quotaId) 
    {
        this.quotaId = quotaId;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    public boolean isShowQuota(ProjectActivity pa)
    {
        // An explicit flag overrides the project setting; null defers to it.
        return showQuota == null ? ProjectPreferences.isShowQuotaForProject(pa) : showQuota.booleanValue();
    }
    
    public Boolean getShowQuota()
    {
        return showQuota;
    }
    
    public void setShowQuota(Boolean showQuota)
    {
        this.showQuota = showQuota;
    }   
    
    public boolean isFilterQuota(ProjectActivity pa)
    {
        return filtered == null ? ProjectPreferences.isFilterQuota(pa) : filtered.booleanValue();
    }
    
    public Boolean getFiltered()
    {
        return filtered;
    }
    
    public void setFiltered(Boolean filtered)
    {
        this.filtered = filtered;
    }
    
    public void addCell(MDQuotaCell cell)
    {
        // Copies into a new array one slot longer; a null cells array counts as empty.
        ArrayList<MDQuotaCell> temp = new ArrayList<MDQuotaCell>(Arrays.asList(cells == null ? new MDQuotaCell[0] : cells));
        temp.add(cell);
        cells = temp.toArray(new MDQuotaCell[0]);
    }
    
    public MDQuotaCell getCell(int index)
    {
        return cells[index];
    }
    
    /**
     * @deprecated use getCellsCount instead
     */
    @Deprecated
    public int getCellsLength()
    {
        return getCellsCount();
    }
    
    public MDQuotaCell[] getCells()
    {
        return cells;
    }
    
    public String[] getQuestIds()
    {
        return questIds;
    }
    
    /**
     * Returns the first cell whose answer ids match, or null. The given ids must be as many as the
     * quota's question ids.
     */
    public MDQuotaCell getCellForIds(String[] answersId)
    {
        if (answersId.length == 0) return null;
        if (answersId.length != getQuestIds().length) return null;
        ArrayList<String> ans = new ArrayList<String>(Arrays.asList(answersId));
        for (int i = 0; i < getCellsCount(); i ++)
        {
            MDQuotaCell cell = getCells()[i];
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(cell.getAnswerIds()));
            // A quest quota needs only containment. A db quota also needs the same order, e.g.
            // cell [a,b] matches [b,a] only in a quest quota.
            if ((isQuestQuota() && list.containsAll(ans)) || (isDbQuota() && list.containsAll(ans) && list.toString().equals(ans.toString())))
            {
                return cell;
            }
        }      
        return null;
    }
    
    /**
     * True unless some question id is exactly 32 lowercase hex characters; an empty id array
     * counts as a db quota.
     */
    public boolean isDbQuota()
    {
    	boolean ret = true;
        for (int i = 0; i < questIds.length; i ++)
        {
            if (questIds[i].matches("^[0-9a-f]{32,32}$"))
            {
                ret = false;
                break;
            }
        }
        return ret;
    }
    
    public boolean isQuestQuota()
    {
        return !isDbQuota();
    }
    
    public void setCells(MDQuotaCell[] cells)
    {
        this.cells = cells;
    }
    
    public int getCellsCount()
    {
        // Expects cells to be set; the totals below read it the same way.
        return cells.length;
    }
    
    public int getTotalProgress()
    {
        int ret = 0;
        // Adds each cell's progress in cell order; the other totals differ only in the field they
        // add.
        for (int i = 0; i < cells.length; i ++)
            ret += getCell(i).progress;
        return ret;
    }
    
    public int getTotalCompleted()
    {
        int ret = 0;
        for (int i = 0; i < cells.length; i ++)
            ret += getCell(i).completed;
        return ret;
    }
    
    public int getTotalAppointment()
    {
        int ret = 0;
        for (int i = 0; i < cells.length; i ++)
            ret += getCell(i).appointment;
        return ret;
    }
    
    public int getTotalInterrupted()
    {
        int ret = 0;
        for (int i = 0; i < cells.length; i ++)
            ret += getCell(i).interrupted;
        return ret;
    }
    
    public int getTotalTarget()
    {
        int ret = 0;
        for (int i = 0; i < cells.length; i ++)
            ret += getCell(i).target;
        return ret;
    }
}
