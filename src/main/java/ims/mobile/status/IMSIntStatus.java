/*
 * Models one interview outcome status keyed by a single character, plus static helpers that treat
 * an IMSIntStatus array as a lookup table keyed by that character. Uppercase codes are system
 * statuses whose description comes from Android string resources, and any other code is a custom
 * status with its own description. The effective and returns flags together define the mode. The
 * array helpers never change the passed array; add and remove build new arrays, and the static
 * queries fall back to built-in defaults when a code is absent.
 */
package ims.mobile.status;

import android.content.Context;

import ims.mobile.lib.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class IMSIntStatus implements Serializable {

	
	private static final long serialVersionUID = -6327789205069609028L;
	public static final char STATUS_EFFECTIVE = 'E';
	public static final char STATUS_INEFFECTIVE = 'I';
	public static final char STATUS_APPOINTMENT = 'A';
	public static final char STATUS_MANUAL = 'M';
	public static final char STATUS_QUOTA = 'Q';
	public static final char STATUS_REFUSE = 'R';
	
	public static final int MODE_INEFFECTIVE = 0;
	public static final int MODE_RETURNS = 1;
	public static final int MODE_EFFECTIVE = 2;
	
	/**
	 * The blank default is not uppercase, so an unassigned status counts as custom for isSystem,
	 * getDesc and setDesc.
	 */
	public char status = ' ';
	public boolean returns=false;
	/**
	 * Only meaningful when returns is true; the value -1 makes isAppointment true.
	 */
	public int return_interval = 30;
	private String desc = null;
	public boolean effective = false;
	
	public IMSIntStatus() {}
	
	public IMSIntStatus(IMSIntStatus copy) {
        this.status = copy.status;
        this.returns = copy.returns;
        this.return_interval = copy.return_interval;
        this.desc = copy.desc;
        this.effective = copy.effective;
    }
	
	public IMSIntStatus(char status) {
		this.status = status;
	}
	/**
	 * Sets returns to true, so for example new IMSIntStatus('M', 0) is in MODE_RETURNS with a zero
	 * interval.
	 */
	public IMSIntStatus(char status, int interval) {
		this.status = status;
		this.returns = true;
		this.return_interval = interval;
	}

	/**
	 * For system codes the stored desc is ignored, and an uppercase code outside the six constants
	 * yields null.
	 */
	public String getDesc(Context context) {
		if (!Character.isUpperCase(status)) {
			return desc;
		}
		return status == STATUS_EFFECTIVE ? context.getString(R.string.int_effective) :
				status == STATUS_INEFFECTIVE ? context.getString(R.string.int_ineffective) :
				status == STATUS_APPOINTMENT ? context.getString(R.string.int_appointment) :
				status == STATUS_MANUAL ? context.getString(R.string.int_break) :
				status == STATUS_QUOTA ? context.getString(R.string.int_quota) :
				status == STATUS_REFUSE ? context.getString(R.string.int_refuse) :
				null;
	}
	/**
	 * Must be called after status is set, since it rejects uppercase codes.
	 */
	public void setDesc(String desc) {
		if (Character.isUpperCase(status))
			throw new IllegalStateException("Cannot set description for " + status);
		
		this.desc = desc;
	}
	public boolean isSystem() {
		return Character.isUpperCase(status);
	}
	public boolean isAppointment() {
		return isReturns() && return_interval == -1;
	}
	
	public boolean isReturns() {
		return returns;
	}
	
	public boolean isEffective() {
		return effective;
	}
	
	/**
	 * effective wins over returns, so with both flags true this still reports MODE_EFFECTIVE.
	 */
	public int getMode() {
		return isEffective() ? MODE_EFFECTIVE :
				isReturns() ? MODE_RETURNS :
				MODE_INEFFECTIVE;
	}
	
	public String getModeStr() {
		return getMode() == MODE_INEFFECTIVE ? "Finish" : 
				getMode()  == MODE_EFFECTIVE ? "Success" : 
				getMode()  == MODE_RETURNS ? "Returns" : 
				null;
	}
	
	/**
	 * Each mode sets both flags so they stay mutually exclusive; any other value throws
	 * IllegalArgumentException.
	 */
	public void setMode(int mode) {
		switch(mode) {
			case MODE_INEFFECTIVE : 
				effective = false;
				returns = false;
				break;
			case MODE_EFFECTIVE : 
				effective = true;
				returns = false;
				break;

			case MODE_RETURNS : 
				effective = false;
				returns = true;
				break;
			default : throw new IllegalArgumentException();
		}
		
	}
	
	/**
	 * Linear scan that returns the first entry with a matching code, or null.
	 */
	public static IMSIntStatus findStatus(IMSIntStatus[] s, char status) {
		for (int i = 0; i < s.length; i++) {
			if (s[i].status == status)
				return s[i];
		}
		return null;
	}
	
	
	public static IMSIntStatus[] addStatus(IMSIntStatus[] s, IMSIntStatus status) {
		ArrayList<IMSIntStatus> temp = new ArrayList<IMSIntStatus>(Arrays.asList(s));
		temp.add(status);
		return temp.toArray(new IMSIntStatus[0]);
	}
	
	/**
	 * Removes only the first matching entry; when nothing matches, the same array object is
	 * returned.
	 */
	public static IMSIntStatus[] remStatus(IMSIntStatus[] s, char status) {
		IMSIntStatus found = findStatus (s,  status);
		if (found != null) {
			ArrayList<IMSIntStatus> temp = new ArrayList<IMSIntStatus>(Arrays.asList(s));
			temp.remove(found);
			return temp.toArray(new IMSIntStatus[0]);
		}
		return s;
	}
	
	/**
	 * Copies each element with the copy constructor, so edits to the result do not touch the
	 * source statuses.
	 */
	public static IMSIntStatus[] clone(IMSIntStatus[] iis) {
	    ArrayList<IMSIntStatus> temp = new ArrayList<IMSIntStatus>();
        for (IMSIntStatus i : iis) {
            temp.add(new IMSIntStatus(i));
        }
        return temp.toArray(new IMSIntStatus[0]);
    }
	
	/**
	 * Order-insensitive: each entry of iis1 is matched by code in iis2 and compared through
	 * toString, which leaves out desc, so differing custom descriptions still compare equal.
	 */
	public static boolean equals(IMSIntStatus[] iis1, IMSIntStatus[] iis2) {
		if (iis1.length != iis2.length)
			return false;
		for (IMSIntStatus is1 : iis1) {
			IMSIntStatus is2 = findStatus(iis2, is1.status);
			if (is2 == null)
				return false;
			String str1 = is1.toString();
			String str2 = is2.toString();
			if (!str1.equals(str2))
				return false;
		}
		return true;
		
	}
	
	@Override
	public String toString() {
		return "IMSIntStatus [status=" + status + ", isEffective()="
				+ isEffective() + ", isReturns()="
				+ isReturns() + ", isAppointment()="
				+ isAppointment() + ", isSystem()="
				+ isSystem() + ", return_interval="
				+ return_interval + "]";
	}
	
	/**
	 * When the code is not in the array, only 'E' counts as effective.
	 */
	public static boolean isEffective(IMSIntStatus[] s, char status) {
		IMSIntStatus iis = findStatus(s, status);
		if (iis != null)
			return iis.isEffective();
		else
			return status == STATUS_EFFECTIVE;
	}

	/**
	 * Missing codes fall back to returns for 'A' and 'M' only.
	 */
	public static boolean isReturns(IMSIntStatus[] s, char status) {
		IMSIntStatus iis = findStatus(s, status);
		if (iis != null)
			return iis.isReturns();
		else
			return status == STATUS_APPOINTMENT || status == STATUS_MANUAL;
	}
	
	public static boolean isAppointment(IMSIntStatus[] s, char status) {
		IMSIntStatus iis = findStatus(s, status);
		if (iis != null)
			return iis.isAppointment();
		else
			return status == STATUS_APPOINTMENT;
	}

}
