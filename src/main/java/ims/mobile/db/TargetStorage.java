/*
 * Stores a project's target addresses in a table reached through a content URI built from the
 * project id. Every query, insert, update and delete goes either to a local TargetCadasDatabase,
 * for a standalone ProjectActivity, or to the ContentResolver. The constructor creates the table
 * at most once per project id and detects whether an "available" column exists, and that flag
 * decides how a finished address is written and filtered. endInterview reads an address, raises
 * its completed count, hides it once its target is met and writes it back through putAddress,
 * which updates and falls back to insert.
 */
package ims.mobile.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.lib.R;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.target.IMSAddress;

import java.util.ArrayList;

public class TargetStorage {
	private Uri targetUri;
	private TargetCadasDatabase tcd;
	private ContentResolver cr;
	/**
	 * Set by checkIfColumnExists; while false, a finished address is expressed as completed >=
	 * target instead of available = 'N'.
	 */
	private boolean hasAvailable=false;
	/**
	 * Static, so it is shared by all instances: project ids whose table was already checked, so
	 * createIfNotExists runs once per id while the class stays loaded.
	 */
	private static ArrayList<String> checked=new ArrayList<String>();
	
	public TargetStorage(CadasActivity ca, String projectId, boolean checkExists) throws RemoteException {
		if (Utils.isEmpty(projectId))
			throw new IllegalArgumentException("projectId must be provided");
		
		try {
			targetUri = Uri.parse("content://ims.mobile.provider.Target/target/"+projectId);

			// A standalone project uses its own local database and cr stays null; otherwise tcd
			// stays null and every helper goes through cr.
			if (ca instanceof ProjectActivity && ((ProjectActivity)ca).isStandalone()) {
				tcd = new TargetCadasDatabase((ProjectActivity)ca);
			} else {
				cr = ca.getContentResolver();			
			}
	
			//createIfNotExists() only done here:
			if (checkExists) {			
				if (!checked.contains(projectId)) {
					createIfNotExists();
					// Added only after createIfNotExists returns, so if it fails the id stays
					// unchecked and a later instance tries again.
					checked.add(projectId);
				}
			}
			// Runs on every construction, whatever checkExists is; if the check fails it is only
			// logged and hasAvailable stays false.
			checkIfColumnExists();
			
		} catch (SecurityException se) {
			ca.showToastInUiThread(ca.getString(R.string.target_noAccessToDB), Toast.LENGTH_LONG);
			// Rethrown after the toast so the caller still sees the failure.
			throw se;
		}
	}

	public TargetStorage(ProjectActivity pa) throws RemoteException {
		this(pa,pa.getProjectId(),true);
	}
	
	private void createIfNotExists() throws RemoteException {
		DebugMessage.println("Check table "+targetUri.toString()+" and create if not exists.");
		Uri.Builder b = targetUri.buildUpon();
		Uri uri = b.appendPath("exists_create").build();
		// The "exists_create" path segment selects the operation; the empty values carry no row
		// data.
		insert(uri, new ContentValues());
	}
	
	/**
	 * Errors are logged and swallowed, so callers cannot tell whether the column now exists.
	 */
	public void createIfColumnNotExists(String column) throws RemoteException {
		try {
			DebugMessage.println("Check column "+column+" in table "+targetUri.toString()+" and create if not exists.");
			Uri.Builder b = targetUri.buildUpon();
			Uri uri = b.appendPath("exists_create_column_available").build();
			insert(uri, new ContentValues());			
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}
	
	private void checkIfColumnExists() throws RemoteException {
		try {
			DebugMessage.println("Check column available for table "+targetUri.toString());			
			Uri.Builder b = targetUri.buildUpon();			
			Uri uri = b.appendPath("check_columns").build();
			
			Cursor c= query(uri, null, null, null,null);
			// Only whether the column is present in the result matters; no rows are read.
			hasAvailable = c.getColumnIndex("available")!=-1;
			c.close();
			DebugMessage.println("has available column:"+hasAvailable, 9);			
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}	
	
	/**
	 * Any exception from the update, including the SQLException for zero matched rows, falls back
	 * to an insert, which adds the addressid key that updates leave out.
	 */
	public void putAddress(IMSAddress ia) throws Exception {
		try {
			updateAddress(ia);
		} catch (Exception e) {
			insertAddress(ia);
		}
	}
	
	public void insertAddress(IMSAddress ia) throws Exception {
		ContentValues initialValues = new ContentValues();
		initialValues.put("addressid", ia.addressId);
		writeAddress(initialValues, ia);
		insert(targetUri,initialValues);
	}
	
	public void updateAddress(IMSAddress ia) throws Exception {
		// Find address

		Uri.Builder b = targetUri.buildUpon();
		// The row is selected by appending its id to the URI, so no where clause is passed.
		Uri uri = b.appendPath(ia.addressId).build();
		
		// Update address
		ContentValues updateValues = new ContentValues(); 
		writeAddress(updateValues, ia);
		int count = update(uri,updateValues,null,null);
		
		if (count == 0) {
			throw new SQLException("Update not made for address "+ia.addressId);
		}
	}

	public void endInterview(String cloneId, boolean isEffective, boolean isReturn, boolean isTargetRecord) throws Exception {
		if (cloneId != null)
		{
			IMSAddress ia = getAddress(cloneId);
			if (ia == null) {
				throw new SQLException("Address not found for addressId " + cloneId);
			}
			
			// increase completed if effective, or for a target record that is not a return
			if (isEffective ||  !isReturn && isTargetRecord )
			{
				// If target completed hide the address
				if (++ia.completed >= ia.target_count) {
					// Example: target_count 3 and completed 2 before the call; the pre-increment
					// gives 3 >= 3, so the address is hidden.
					DebugMessage.println("set not available/ hide address  "+ia.addressId+" "+ia.target_count,1);
					ia.available=false;
				}
			}
			
			// A target record is disabled whether or not the interview was effective.
			if (isTargetRecord) {
				DebugMessage.println("disable address  "+ia.addressId+" "+ia.target_count,1);
				disableAddress(ia);				
			}

			
			putAddress(ia);
			// Interrupted rows sharing this clone id are cleaned only when a non-target address
			// has reached its target.
			if (!isTargetRecord && ia.completed >= ia.target_count) {
				cleanInterrupted(cloneId);
			}
		}
	}

	/**
	 * Without an available column, hiding is simulated through completed: completed 1 with target
	 * 2 becomes 2, so the target > completed filter drops it; completed never goes past target
	 * here.
	 */
	private void disableAddress(IMSAddress ia) {
		if (hasAvailable) {
			ia.available=false;
		} else {
			if (ia.completed<ia.target_count)
				ia.completed+=1;
		}		
	}
	
	/**
	 * Sets the hide flag to all unfinished interviews for a target
	 * @param cloneId String representing cloneId field
	 * @throws Exception 
	 */
	private void cleanInterrupted(String cloneId) throws Exception {
		Cursor c = null;
		try {
			// Selects unfinished rows of the clone, those whose completed count is still below
			// target.
			String where = "cloneid = ? AND completed < target";
			c = query(targetUri,
					null,
					where,
					new String[] { cloneId },
					null);
			
			DebugMessage.println("disable "+c.getCount()+" interrupted interviews for target: "+cloneId);			
			
			// Read all interviews to hide
			while (c.moveToNext())
			{
				IMSAddress interview = readAddress(c);
				DebugMessage.println("disable interrupted interview "+interview.addressId+" for target: "+cloneId);
				// Each row is disabled and written back one at a time through putAddress.
				disableAddress(interview);
				//write back partial update
				putAddress(interview);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally {
			// Close cursor
			if (c != null) c.close();
		}	
	}

	/**
	 * The provider does the bulk work behind the "clean_interrupted" path; no values or selection
	 * are sent.
	 */
	public void cleanInterrupted() throws RemoteException {
		DebugMessage.println("Closing interrupted interviews for all finished addresses");
		Uri.Builder b = targetUri.buildUpon();		
		Uri uri = b.appendPath("clean_interrupted").build();
		update(uri,new ContentValues(),null,null);
	}
	
	public void recountTargetRecord() throws RemoteException {
		DebugMessage.println("Hiding target record if interrupted found for address record base");
		Uri.Builder b = targetUri.buildUpon();		
		Uri uri = b.appendPath("check_record_interrupted").build();
		update(uri,new ContentValues(),null,null);		
	}


	/**
	 * Returns null when no row matches instead of throwing; endInterview relies on this to report
	 * a missing address.
	 */
	public IMSAddress getAddress(String addressId) throws Exception {
		IMSAddress ret = null;
		Cursor c = null;
		
		try {
			// Find address
			Uri.Builder b = targetUri.buildUpon();		
			Uri uri = b.appendPath(addressId).build();
			c = query(uri,null,null,null,null);
	
			// Read
			if (c.moveToFirst())
			{
				ret = readAddress(c);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally {
			// Close cursor
			if (c != null) c.close();
		}

		return ret;
	}
	
	/**
	 * Counts through the "stats" path and reads the first column of the first row, or returns -1
	 * if there is no row. Example: filter "f0='A'", completed TRUE and no available column give
	 * "(f0='A') AND (target <= completed)"; with completed null the filter is passed through as
	 * is.
	 */
	public int getAddressesCount(Boolean completed, String filter) throws RemoteException {
		Cursor c = null;
		int ret = -1;
		
		try {
			String where = filter;
			Uri.Builder b = targetUri.buildUpon();
			b.appendPath("stats");
			Uri uri = b.build();
			if (completed != null) {
				if (filter!=null) {
					where="("+filter +") AND ";
				} else {
					where="";
				}
				
				if (hasAvailable) {
					where+= "(available"+(completed.booleanValue() ? " = 'N'" : " = 'Y'")+")";					
				} else {
					where+= "(target"+(completed.booleanValue() ? " <= " : " > ")+"completed"+")";									
				}
				
			}
			
			c = query(uri, null, where, null, null);
			
			if (c.moveToFirst()) ret = c.getInt(0);
			DebugMessage.println("AddressesCount:"+ret);
			
		}
		catch (Exception e)  {
			throw e;
		}
		finally
		{
			// Close cursor
			if (c != null) c.close();
		}

		return ret;
	}
	
	/**
	 * A start or limit of -1 adds no offset or limit parameter; the completion clause and the
	 * filter are each parenthesized and joined by AND.
	 */
	public IMSAddress[] getAddresses(String orderByField, int start, int limit, Boolean completed, String filter) throws Exception {
		ArrayList<IMSAddress> ret = new ArrayList<IMSAddress>();
		Cursor c = null;

		try {
			Uri.Builder b = targetUri.buildUpon();
			if (limit != -1) b.appendQueryParameter("limit", String.valueOf(limit));
			if (start != -1) b.appendQueryParameter("offset",String.valueOf(start));		
			Uri uri = b.build();
			
			String where = null;
			if (completed != null) {
				if (where==null) {
					where="";
				} else {
					where += " AND ";
				}
								
				if (hasAvailable) {
					where+= "(available"+(completed.booleanValue() ? " = 'N'" : " = 'Y'")+")";					
				} else {
					where+= "(target"+(completed.booleanValue() ? " <= " : " > ")+"completed"+")";									
				}				
			}
			
			if (filter!=null) {				
				if (where ==null) {
					where="";
				} else {
					where+=" AND ";
				}
				
				where += "(" + filter + ")";
			}
			
			c = query(uri, null, where, null, orderByField);
	
			// Read all addresses
			while (c.moveToNext())
			{
				IMSAddress ia = readAddress(c);
				ret.add(ia);
			}
			
		}
		catch (Exception e)
		{
			throw e;
		}
		finally {
			// Close cursor
			if (c != null) c.close();
		}

		// Gives an empty array when no rows match.
		return ret.toArray(new IMSAddress[0]);
	}
	
	private IMSAddress readAddress(Cursor c) {
		IMSAddress ia = new IMSAddress();
		ia.addressId = c.getString(c.getColumnIndex("addressid"));
		ia.cloneId = c.getString(c.getColumnIndex("cloneid"));
		ia.target_count = c.getInt(c.getColumnIndex("target"));
		ia.completed = c.getInt(c.getColumnIndex("completed"));
		ia.interrupted = c.getString(c.getColumnIndex("interrupted"));
		// When the available column is missing or empty, an address counts as available while
		// target is above completed.
		ia.available=getAvailable(c, ia.target_count>ia.completed);
		
		// extra fields f0..f49
		for (int i=0; i<50; i++) {
			// All fifty columns f0 to f49 are read as strings.
			ia.setFieldAsStr(i, c.getString(c.getColumnIndex("f"+i)));
		}
	
		return ia;
	}
	
	private boolean getAvailable(Cursor c, boolean defaultBool) {
		boolean resp=defaultBool;
		String availableValue;
		int index = c.getColumnIndex("available");
		if (index!=-1) {
			availableValue = c.getString(index);
			if (!Utils.isEmpty(availableValue)) {
				// Only a value starting with 'Y' counts as available; any other non-empty value
				// means hidden.
				resp= availableValue.charAt(0)=='Y'?true:false;
			}						
		}
		return resp;
	}
	
	private void writeAddress(ContentValues values, IMSAddress ia) {
		values.put("cloneid", ia.cloneId);
		values.put("target", ia.target_count);
		values.put("completed", ia.completed);
		values.put("interrupted", ia.interrupted);		
		if (hasAvailable) {
			// Written only when the column exists, so a table without it is never sent an unknown
			// column.
			values.put("available", ia.available?"Y":"N");
		}
		
		// extra fields f0..f49
		for (int i=0; i<50; i++) {
			values.put("f"+i, ia.getFieldAsStr(i));
		}
	}
	
	public void dropTable() throws Exception {
		int count = delete(targetUri,null,null);
		
		// A delete that reports zero rows is treated as a failure.
		if (count == 0) {
			throw new SQLException("Table not removed "+targetUri);
		}
	}
	
	public boolean remove(String addressId) throws Exception {
		Uri.Builder b = targetUri.buildUpon();
		Uri uri = b.appendPath(addressId).build();
		
		int count = delete(uri, null, null);
		return (count>0);
	}

	/**
	 * Deletes the rows whose interrupted value is null; a missing table is recognised by its error
	 * message and gives false instead of an exception.
	 */
	public boolean removeMain() throws Exception {
		boolean ret = false;
		
		try {
			String where = "interrupted IS NULL";
			int count = delete(targetUri,where,null);
			ret = count > 0;
		}
		catch (Exception e) {
			if (e instanceof SQLiteException && e.getMessage().indexOf("no such table") != -1) {
				// If no such table no problem continue
				DebugMessage.println(e.getMessage(),3);
			}
			else {
				throw e;
			}
		}

		return ret;
	}
	
	/**
	 * Each of the four helpers uses tcd when it is set and cr otherwise; the constructor assigns
	 * exactly one of them.
	 */
	private final Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder) throws RemoteException {
		return tcd != null ?
				tcd.query(uri,projection,selection,selectionArgs,sortOrder) :
				cr.query(uri,projection,selection,selectionArgs,sortOrder);
	}
	
	private int delete(Uri url, String where, String[] selectionArgs) throws RemoteException  {
		return tcd != null ?
				tcd.delete(url,where,selectionArgs) :
				cr.delete(url,where,selectionArgs);
	}
	
	private int update(Uri uri,ContentValues values,String where,String[] selectionArgs) throws RemoteException  {
		return tcd != null ?
				tcd.update(uri,values,where,selectionArgs) :
				cr.update(uri,values,where,selectionArgs);
	}
	
	private void insert(Uri uri,ContentValues values) throws RemoteException  {
		if (tcd != null)
			tcd.insert(uri,values);
		else
			cr.insert(uri,values);
	}
	
	/**
	 * Only the local database is closed; the resolver path has nothing to release here.
	 */
	public void close() {
		if (tcd != null) tcd.close();
	}
}
