/*
 * Mutable record of one project, filled either from an installed app or from the server's project
 * list; action holds one of the ACTION_ codes and starts at ACTION_UNKNOWN.
 */
package ims.mobile.mgmt.synchro;

import java.util.Date;
import java.util.HashMap;

public class ProjectInfo {
	public static final int ACTION_INSTALL=1;
	public static final int ACTION_UPDATE=2;
	public static final int ACTION_REMOVE=3;
	public static final int ACTION_INSTALL_ERROR=4;
	public static final int ACTION_UPDATE_ERROR=5;
	public static final int ACTION_REMOVE_ERROR=6;
	public static final int ACTION_UNKNOWN=0;

	public String title;
	public String projectId;
	public double projectVersion;
	/**
	 * Extra server attributes, stored by ProjectsXml as Boolean, Float, Integer, Long or String
	 * values.
	 */
	public HashMap<String, Object> props=new HashMap<String, Object>();
	public Date lastUp;
	public String resultId;
	public int action=ACTION_UNKNOWN;
	public String mobiVersion;
	public String revInfo;
}
