/*
 * Describes one address field: its slot index in IMSAddress.fields, name, column name,
 * description, type and flags. Static helpers search a field array linearly by index, name,
 * sequence or column, and each returns the first match or null when none matches.
 */
package ims.mobile.target;

import java.io.Serializable;

public class IMSAddressField
implements Serializable
{
	static final long serialVersionUID = -8829862368085679611L;
	
	public static final String RESERVED_TARGET = "TARGET";
	public static final String RESERVED_USERNAME = "USERNAME";
	
	public boolean noActive = false;
	public int index = 0;
	public String name = "";
	public boolean primaryKey = false;
	public boolean ident = false;
	public Class type = null;
	public boolean readonly = false;
	public String desc = "";
	public int sequence = -1;
	public String colName = null;
	
	public IMSAddressField()
	{
	}
	
	/**
	 * Copies each of the ten fields one by one; the type reference is shared with the source.
	 */
	public IMSAddressField(IMSAddressField src)
	{
		noActive = src.noActive;
		index = src.index;
		name = src.name;
		primaryKey = src.primaryKey;
		ident =  src.ident;
		type = src.type;
		readonly = src.readonly;
		desc = src.desc;
		sequence = src.sequence;
		colName = src.colName;
	}
	
	public String toString()
	{
		return name;
	}

public static IMSAddressField getAddressFieldForIndex(IMSAddressField[] addresses,	int index)
{
	for (int i = 0; i < addresses.length; i++)
	{
		if (addresses[i].index == index)
		{
			return addresses[i];
		}
	}
	return null;
}

public static IMSAddressField getAddressFieldForName(IMSAddressField[] addresses,	String name)
{
	for (int i = 0; i < addresses.length; i++)
	{
		// Matching ignores case, so "city" finds a field named "CITY".
		if (addresses[i].name.equalsIgnoreCase(name))
		{
			return addresses[i];
		}
	}
	return null;
}

public static IMSAddressField getAddressFieldForSequence(IMSAddressField[] addresses,	int sequence)
{
	for (int i = 0; i < addresses.length; i++)
	{
		if (addresses[i].sequence == sequence)
		{
			return addresses[i];
		}
	}
	return null;
}

public static IMSAddressField getAddressFieldForColumn(IMSAddressField[] addresses,	String column)
{
	for (int i = 0; i < addresses.length; i++)
	{
		// Compares against getColName, so a field without an explicit colName matches its default
		// f<index> name.
		if (addresses[i].getColName().equalsIgnoreCase(column))
		{
			return addresses[i];
		}
	}
	return null;
}

public String getColName()
{
	// Example: index 3 with no colName yields f3, the same column name TargetView builds from a
	// slot index.
	return (colName==null)?"f"+index:colName;
}

public String getDescription()
{
	// Falls back to the name when desc is null, empty or only whitespace.
	return (desc==null || desc.trim().equals(""))?name:desc;
}

}
