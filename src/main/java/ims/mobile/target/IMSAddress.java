/*
 * Holds one interview target as a fixed array of 50 string fields plus progress counters, an
 * availability flag and an interrupt marker, and is serialized and cloned as a unit. Identity in
 * equals and hashCode rests on addressId alone, and getIntDatFileName derives a per-target file
 * name from addressId and cloneId.
 */
package ims.mobile.target;

import java.io.Serializable;

public class IMSAddress
implements Serializable, Cloneable
{
	static final long serialVersionUID = 6903004862103439001L;
	
	public static final String CLEARED_FIELD="<<cleared>>";
	
	public static final int FIELDS_COUNT = 50;
	public static final int FIELD_LEN = 255;
    
    public String addressId;
    
    public int target_count = 1;
    public int completed = 0;
    
    public boolean available = true;
    
    public Character status = null;
    public String interrupted = null;
    
    public String cloneId = null;
    
    /**
     * The constructor fills every slot with an empty string and setFieldAsStr stores null as
     * empty, so reads through getFieldAsStr never return null.
     */
    protected String[] fields = new String[FIELDS_COUNT];

    public IMSAddress()
	{
    	// init empty strings in fields array
    	for (int i = 0; i < FIELDS_COUNT; i++)
			fields[i] = "";
	}
    
	/**
	 * Copies only the field values; the copy keeps a null addressId and default counters and
	 * flags, and records this object's addressId as its cloneId.
	 */
	public IMSAddress clone()
	{
		IMSAddress ret = new IMSAddress();
		
		ret.cloneId = addressId;
		
		for (int i = 0; i < FIELDS_COUNT; i++)
			ret.fields[i] = fields[i];
		
		return ret;
	}
	
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("Interviewed: id [").append(addressId).append("]");
    	sb.append(", clone [").append(cloneId).append("]");
    	sb.append(", fields [");
    	
    	for (int i = 0; i < FIELDS_COUNT; i++) {
			if (i > 0) sb.append(", ");
			sb.append("[").append(fields[i]).append("]");
		}
		sb.append("]");
    	
    	return sb.toString();
    }

	public String getFieldAsStr(int index)
	{
		if ((index < 0) || (index >= fields.length))
			throw new IllegalArgumentException("Invalid index "+index);

		String ret = fields[index];
		if (ret == null)
			ret = "";
		
		return ret;
	}
	
	public void setFieldAsStr(int index, String value)
	{
		if (value == null)
			value = "";
		
		fields[index] = value;
	}

	@Override
	public int hashCode()
	{
		return (addressId == null) ? "".hashCode() : addressId.hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Two addresses with non-null ids are equal when the ids match; in every other case the
		// comparison falls back to identity.
		if (obj instanceof IMSAddress)
		{
			String aId = ((IMSAddress) obj).addressId;
			
			if ((aId != null) && (addressId != null))
				return aId.equals(addressId);
		}
		
		return super.equals(obj);
	}
	
	public String getIntDatFileName()
	{
		if (addressId == null)
			return null;
		else
		{
			// Example: addressId 42 with cloneId 7 gives 7_42.dats, and without a clone id it
			// gives 42.dats.
			return (cloneId != null ? cloneId+"_" : "")+addressId+".dats"; 
		}
	}
}
