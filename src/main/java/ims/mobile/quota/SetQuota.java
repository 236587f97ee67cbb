/*
 * Keeps the per-cell interview counters of the project's quotas (progress, completed, interrupted,
 * appointment) in step with changes in an interview's state. Each entry point receives a status
 * code and selects quotas, either all of them or those that use a given question. For each
 * selected quota it gathers answer ids from the address fields or from the stored answers. It then
 * finds the matching quota cell and applies the counter change that the status names. A move into
 * progress on a blocking cell with nothing remaining flags the interview ineffective, and that
 * exception is raised only after every selected quota has been processed.
 */
package ims.mobile.quota;

import ims.mobile.common.DebugMessage;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDQuotaCell;
import ims.mobile.store.AnswersStorage;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.target.IMSAddress;
import ims.mobile.target.IMSAddressField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SetQuota {
	/**
	 * Source of the quotas, the answer storage, the question definitions, the address fields and
	 * the current interview view; every lookup in this class goes through it.
	 */
	private ProjectActivity pa;
	
	/**
	 * Status codes name interview state transitions. setQuotaDef maps each code to counter
	 * changes, and any code not listed there leaves the counters unchanged.
	 */
	public final static int IN_PROGRESS_TO_REJECT = 0;
	public final static int IN_PROGRESS_TO_APPROVE = 1;
	public final static int APPOINTMENT_TO_REJECT = 2;
	public final static int APPOINTMENT_TO_APPROVE = 3;
	public final static int EFFECTIVE_TO_REJECT = 4;
	public final static int INEFFECTIVE_TO_APPROVE = 5;
	public final static int PROGRESS_REMOVE = 20;
	public final static int PROGRESS_ADD = 21;
	public final static int COMPLETED_REMOVE = 22;
	public final static int COMPLETED_ADD = 23;
	public final static int INTERRUPTED_REMOVE = 24;
	public final static int INTERRUPTED_ADD = 25;
	public final static int PROGRESS_SET_COMPLETED = 41;
	public final static int PROGRESS_SET_NOT_COMPLETED = 42;
	public final static int PROGRESS_SET_APPOINTMENT = 43;
	public final static int APPOINTMENT_TO_PROGRESS = 44;
	public final static int APPOINTMENT_ADD = 45;
	public final static int APPOINTMENT_REMOVE = 46;
	public final static int INTERRUPTED_TO_PROGRESS = 47;
	
	
	public SetQuota(ProjectActivity pa){
		this.pa = pa;
	}
	
	/*With questIds set quota definitions corresponding for given interview*/
	public void setQuotaCompleted(String interviewedId, int status)  throws IneffectiveInterviewException{
		// Quota cells are changed in place, and pa.updateQuota is called for a quota only when the
		// inner call returns normally. When that call throws, its cell counters have already
		// changed but updateQuota is not reached for that quota.
		MDQuota quotas[] = pa.getQuotas();
		IneffectiveInterviewException iie = null;
		for(int q=0;q<quotas.length;q++){
			String questIds[] = quotas[q].getQuestIds();
			try{
				setQuotaCompleted(quotas[q],questIds,interviewedId, status, true);
				pa.updateQuota(quotas[q]);
			}
			catch(IneffectiveInterviewException ie){
				// Only the last ineffective exception is kept, and the loop goes on so that later
				// quotas are still updated.
				iie = ie;
			}
			catch(Exception e){
				// Other failures for one quota are logged and do not stop the remaining quotas.
				DebugMessage.println(e);
			}
		}
		if(iie!=null)
			throw iie;

	}
	
	/*Set quota for each set answer code*/
	public void setQuotaCompleted(MDQuota quota,String questIds[],String interviewedId, int status,boolean throwIfExceeded) throws IneffectiveInterviewException{
	DebugMessage.println("quests "+new Vector(Arrays.asList(questIds)),1);	
	IneffectiveInterviewException iie = null;	
	try{
		// getAnswerIds always returns exactly one row, so this loop does a single cell lookup
		// using the answer ids of all quota questions together.
		String aids[][] = getAnswerIds(quota,questIds);
		for(int i=0;i<aids.length;i++){
			String answersId[] = aids[i];
			MDQuotaCell def = quota.getCellForIds(answersId);
			//Skipped when no cell matches the answers of the quota questIds
			if(def!=null){
				boolean ineffectiveQuotaCell = setQuotaDef(quota,def, status);
				// With throwIfExceeded false, the counters still change but no exception is
				// raised.
				if(ineffectiveQuotaCell && throwIfExceeded){
					iie = new IneffectiveInterviewException();
				}
			}
		}
	}
	catch (Exception e) {
		DebugMessage.println(e);
	}
	if(iie!=null)
		throw iie;
}
	
	/*Find set answer codes for given questIds retrieve Id for for answer (answerId in MDQuota) */
	private String[][] getAnswerIds(MDQuota quota,String questIds[]) throws SQLException{
		// Ids are collected in questIds order, and a multi-answer question adds several ids.
		// Example: questIds {Q1,Q2}, with Q1 stored as a code mapping to "a2" and Q2 stored as
		// codes mapping to "b1" and "b3", gives the row {"a2","b1","b3"}.
		ArrayList<String> answersId = new ArrayList<String>();
		//For DbQuota get IMSAddressField for given questId and get its value as String
		if(quota.isDbQuota()){
			IMSAddressField iaf[] = pa.getIMSAddressFields();
			IMSAddress address = pa.getInterviewView().getAddress();
			// Positional result with one entry per quest id. An entry stays null when no address
			// field has that name.
			String ret[] = new String[questIds.length];
			for(int q=0;q<questIds.length;q++){
				IMSAddressField field = IMSAddressField.getAddressFieldForName(iaf, questIds[q]);
				if(field!=null){
					// The address value is read by the field's index and used directly as the
					// answer id.
					ret[q]  = address.getFieldAsStr(field.index);
				}
			}
			return new String[][]{ret};
		}
		AnswersStorage as = pa.getStorage();
		for(int q=0;q<questIds.length;q++){
			// Returns null for a question with no stored answer, and that question is skipped.
			MDSetAnswer sa[] = as.get(questIds[q]);
			if(sa!=null){
				MDQuestion quest = pa.getQuest(questIds[q]);
				for(int s=0;s<sa.length;s++){
					// Stored answers with no code, or with a code the question does not define,
					// add no id.
					if(sa[s].code!=null){
					MDAnswer ans = quest.getAnswerForCode(sa[s].code);
						if(ans!=null){				
							answersId.add(ans.getAnswerId());
						}
					}
				}
			}
		}
		DebugMessage.println("getStoreInteractions "+answersId,1);			
		return new String[][]{answersId.toArray(new String[]{})};
	}

	/* Set quota for quota cell (MDQuotaCell) according to the given status (event)*/
	private boolean setQuotaDef(MDQuota quota,MDQuotaCell def, int status) {
		boolean ineffective = false;
		synchronized(def){
			//Interview was interrupted
			if(status==IN_PROGRESS_TO_REJECT){
				DebugMessage.println("Setting quota for answer IN_PROGRESS_TO_REJECT"+
						" [progress--("+def.getProgress()+","+quota.getTotalProgress()+")"+
						",interrupted++("+def.getInterrupted()+")] "+
								def.getAnswerIdsAsStr(),1);				
				def.incInterrupted();
				def.decProgress();
			}

			//Interview completed
			else if(status==IN_PROGRESS_TO_APPROVE){
				DebugMessage.println("Setting quota for answer IN_PROGRESS_TO_APPROVE"+
						" [progress--("+def.getProgress()+","+quota.getTotalProgress()+")"+
						",completed++("+def.getCompleted()+")] "+
								def.getAnswerIdsAsStr(),1);				
				def.incCompleted();

				def.decProgress();
			}
	
			//Appointment interview was rejected and moved to interrupted
			else if(status==APPOINTMENT_TO_REJECT){
				DebugMessage.println("Setting quota for answer APPOINTMENT_TO_REJECT"+
						" [appointment--("+def.getAppointment()+")"+
						",interupted++("+def.getInterrupted()+")] "+
								def.getAnswerIdsAsStr(),1);				
				def.incInterrupted();
				def.decAppointment();
			}

			/*Appointment interview completed
			 * Interview was moved from appointment to completed
			 * */
			else if(status==APPOINTMENT_TO_APPROVE){
				DebugMessage.println("Setting quota for answer APPOINTMENT_TO_APPROVE"+
						" [appointment--("+def.getAppointment()+")"+
						",completed++("+def.getCompleted()+")] "+
								def.getAnswerIdsAsStr(),1);				
				def.incCompleted();
				def.decAppointment();
			}

			//Interview was moved from effective to ineffective and decreased completed
			else if(status==EFFECTIVE_TO_REJECT){
				DebugMessage.println("Setting quota for answer EFFECTIVE_TO_REJECT"+
						" [completed--("+def.getCompleted()+")"+
						",interrupted++("+def.getInterrupted()+")] "+
								def.getAnswerIdsAsStr(),1);				
				def.incInterrupted();
				def.decCompleted();
			}

			//Interview was moved from ineffective to effective and increased completed
			else if(status==INEFFECTIVE_TO_APPROVE){
				DebugMessage.println("Setting quota for answer INEFFECTIVE_TO_APPROVE"+
						" [interrupted--("+def.getInterrupted()+")"+
						",completed++("+def.getCompleted()+")] "+
								def.getAnswerIdsAsStr(),1);				
				def.incCompleted();
				def.decInterrupted();
			}


			/*Interview in progress was removed from local storage*/
			else if(status==PROGRESS_REMOVE){
				DebugMessage.println("Setting quota for answer PROGRESS_REMOVE"+
						" [progress--("+def.getProgress()+","+quota.getTotalProgress()+")]"+
						" "+def.getAnswerIdsAsStr(),1);				
				def.decProgress();
			}
	
			/*Interview in progress was added*/
			else if(status==PROGRESS_ADD){
				// The remaining count is checked before incProgress, so it reflects the cell
				// before this interview is counted.
				if(def.isBlock() && def.getRemain()==0)
					ineffective = true;
				DebugMessage.println("Setting quota for answer PROGRESS_ADD"+
						" [progress++("+def.getProgress()+","+quota.getTotalProgress()+")]"+
						" "+def.getAnswerIdsAsStr(),1);				
				def.incProgress();
			}

			
			/*Interview in progress set as completed*/
			else if(status==PROGRESS_SET_COMPLETED){
				DebugMessage.println("Setting quota for answer PROGRESS_SET_COMPLETED"+
						" [progress--("+def.getProgress()+","+quota.getTotalProgress()+")"+
						",completed++("+def.getCompleted()+")] "+
						def.getAnswerIdsAsStr(),1);				
				def.incCompleted();
				def.decProgress();
			}

			
			/*Interview in progress set as not completed (interrupted)*/
			else if(status==PROGRESS_SET_NOT_COMPLETED){
				DebugMessage.println("Setting quota for answer PROGRESS_SET_NOT_COMPLETED"+
						" [progress--("+def.getProgress()+","+quota.getTotalProgress()+")"+
						",interrupted++("+def.getInterrupted()+")] "+
						def.getAnswerIdsAsStr(),1);				
				def.incInterrupted();
				def.decProgress();
			}
	
			/*Interview in progress set as appointment interview*/
			else if(status==PROGRESS_SET_APPOINTMENT){
				DebugMessage.println("Setting quota for answer PROGRESS_SET_APPOINTMENT"+
						" [progress--("+def.getProgress()+","+quota.getTotalProgress()+")"+
						",appointment++("+def.getAppointment()+")] "+
						def.getAnswerIdsAsStr(),1);				
				def.incAppointment();
				def.decProgress();
			}
	
			/*Appointment interview is moved to progress*/
			else if(status==APPOINTMENT_TO_PROGRESS){
				// The same blocking check as PROGRESS_ADD, made before the interview is moved into
				// progress.
				if(def.isBlock() && def.getRemain()==0)
					ineffective = true;
				DebugMessage.println("Setting quota for answer APPOINTMENT_TO_PROGRESS"+
						" [progress++("+def.getProgress()+","+quota.getTotalProgress()+")"+
						",appointment--("+def.getAppointment()+")] "+
						def.getAnswerIdsAsStr(),1);				
				def.incProgress();
				def.decAppointment();
			}

			/*Interrupted interview set to in progress*/
			else if(status==INTERRUPTED_TO_PROGRESS){
				// The same blocking check, made before an interrupted interview is moved back into
				// progress.
				if(def.isBlock() && def.getRemain()==0)
					ineffective = true;
				DebugMessage.println("Setting quota for answer INTERRUPTED_TO_PROGRESS"+
						" [progress++("+def.getProgress()+","+quota.getTotalProgress()+")"+
						",interrupted--("+def.getInterrupted()+")] "+
						def.getAnswerIdsAsStr(),1);				
				def.incProgress();
				def.decInterrupted();
			}

			//Completed interview was removed
			else if(status==COMPLETED_REMOVE){
				DebugMessage.println("Setting quota for answer COMPLETED_REMOVE"+
						" [completed--("+def.getCompleted()+")]"+
						" "+def.getAnswerIdsAsStr(),1);				
				def.decCompleted();
			}

			//Completed interview was added
			else if(status==COMPLETED_ADD){
				DebugMessage.println("Setting quota for answer COMPLETED_ADD"+
						" [completed++("+def.getCompleted()+")]"+
						" "+def.getAnswerIdsAsStr(),1);				
				def.incCompleted();
			}


			/*Appointment interview was added*/
			else if(status==APPOINTMENT_ADD){
				DebugMessage.println("Setting quota for answer APPOINTMENT_ADD"+
						" [appointment++("+def.getAppointment()+")]"+
						" "+def.getAnswerIdsAsStr(),1);				
				def.incAppointment();
			}

			/*Appointment interview was removed*/
			else if(status==APPOINTMENT_REMOVE){
				DebugMessage.println("Setting quota for answer APPOINTMENT_REMOVE"+
						" [appointment--("+def.getAppointment()+")]"+
						" "+def.getAnswerIdsAsStr(),1);				
				def.decAppointment();
			}

			/*Interview is removed while in interrupted status*/
			else if(status==INTERRUPTED_REMOVE){
				DebugMessage.println("Setting quota for answer INTERRUPTED_REMOVE"+
						" [interrupted--("+def.getInterrupted()+")]"+
						" "+def.getAnswerIdsAsStr(),1);				
				def.decInterrupted();
			}

			/*Interview is added while in interrupted status*/
			else if(status==INTERRUPTED_ADD){
				DebugMessage.println("Setting quota for answer INTERRUPTED_ADD"+
						" [interrupted++("+def.getInterrupted()+")]"+
						" "+def.getAnswerIdsAsStr(),1);				
				def.incInterrupted();
			}
		}
		return ineffective;
	}

	
	/*Set quota for questions when questions are added or set as deleted*/
	public void addQuotaForQuest(String interviewedId, MDItem item, int status) throws IneffectiveInterviewException{
		// The Hashtable removes duplicate question ids of the item, and the empty string is a
		// placeholder value. Key order follows the Hashtable enumeration, not the item's question
		// order.
		Hashtable<String, String> quests = new Hashtable<String, String>();
		// Shared across all questions of the item, so a quota that uses several of them is applied
		// only once.
		Vector<String> done =new Vector<String>();
		for(int q=0;q<item.getQuestionsLen();q++){
			MDQuestion mq = item.getQuestion(q);
			quests.put(mq.getQuestId(), "");
		}
		IneffectiveInterviewException iie = null;
		Enumeration<String> en = quests.keys();
		while(en.hasMoreElements()){
			try{
				addQuotaForQuest(interviewedId, en.nextElement(), status, done);
			}
			catch(IneffectiveInterviewException ie){
				// The last ineffective exception is kept while the remaining questions are still
				// processed.
				iie = ie;
			}
		}
		if(iie!=null){
			throw iie;
		}
	}
	
	/*Set quota for question when question is added or set as deleted*/
	public void addQuotaForQuest(String interviewedId, String questId, int status) throws IneffectiveInterviewException{
		// A fresh done list means each quota containing questId is applied once for this single
		// call.
		addQuotaForQuest(interviewedId, questId, status, new Vector<String>());
	}

	protected void addQuotaForQuest(String interviewedId, String questId, int status,Vector<String> done) throws IneffectiveInterviewException{
		DebugMessage.println("questId="+questId,1);
 		MDQuota quotas[] = pa.getQuotas();
 		IneffectiveInterviewException iie = null;
		for(int q = 0;q<quotas.length;q++){
			String questIds[] = quotas[q].getQuestIds();
			//Quotas with a questIds set already processed are not applied again
			if(done.contains(new Vector<String>(Arrays.asList(questIds)).toString())){
				continue;
			}
			for(int i=0;i<questIds.length;i++){
				if(questId.equals(questIds[i])){
					// The quota is marked done before it is applied, so it is not applied again in
					// this pass even when applying it throws.
					done.add(new Vector(Arrays.asList(questIds)).toString());
					try{
						setQuotaCompleted(quotas[q],questIds,interviewedId, status, true);
						// break stops the scan once a match is found, so a quota that lists
						// questId twice is applied only once.
						break;
					}
					catch(IneffectiveInterviewException ie){
						iie = ie;
						break;
					}
					catch(Exception e){
						DebugMessage.println(e);
					}
				}
			}
		}
		// Raised after all quotas have been handled, so a flagged quota does not block updates to
		// the others.
		if(iie!=null)
			throw iie;
	}
}
