/*
 * Discovers the installed project apps and reads their metadata. getProjects asks the package
 * manager for default-category main activities and keeps those whose package starts with
 * ims.mobile.qpr_ and whose class name contains .Activity_. It calls readAppInfo for each match
 * and keys the result by project id in a sorted map. readAppInfo opens the project package's own
 * context to read its label, its version and its bundled project.properties.
 */
package ims.mobile.mgmt.synchro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.Utils;
import ims.mobile.mgmt.main.MgmtActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public class InstalledApp {
	public static TreeMap<String,ProjectInfo> getProjects(MgmtActivity activity){
		TreeMap<String,ProjectInfo> projects=new TreeMap<String,ProjectInfo>();
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		final List<ResolveInfo> appList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.GET_META_DATA);
		DebugMessage.println("query size:"+appList.size());
		for (ResolveInfo ri : appList) {
			// A package exposing several matching activities yields the same id each time, so the
			// map keeps one entry for it.
			if(ri.activityInfo.packageName.startsWith("ims.mobile.qpr_") && ri.activityInfo.name.contains(".Activity_")){
				DebugMessage.println(ri.activityInfo.name);
				ProjectInfo project=readAppInfo(activity, ri.activityInfo.packageName);
				projects.put(project.projectId,project);
			}
		}				
		return projects;
	}
	
	private static ProjectInfo readAppInfo(MgmtActivity activity,String packageName){
		ProjectInfo info=new ProjectInfo();
		// The project id is the package name with the prefix removed, e.g. ims.mobile.qpr_abc
		// gives abc.
		info.projectId=packageName.substring("ims.mobile.qpr_".length());
		InputStream is = null;
		InputStreamReader isr=null;
		try {
			Context context=activity.createPackageContext(packageName,Context.MODE_PRIVATE);
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			info.title=pi.applicationInfo.loadLabel(context.getPackageManager()).toString();
			try{
				// versionName is parsed as a decimal first; if it is not numeric, versionCode is
				// divided by ten, so code 12 gives 1.2.
				info.projectVersion=Double.parseDouble(pi.versionName);
			}catch(Exception e){
				DebugMessage.println(e);
				info.projectVersion=pi.versionCode/10.0;
			}
			//rev info and mobi version
			is=context.getAssets().open("project.properties");
			isr = new InputStreamReader(is, "utf-8");
			Properties prop=new Properties();
			prop.load(isr);
			is.close();

			String mobiRelease= prop.getProperty("mobi.release");
			String mobiVersion= prop.getProperty("mobi.version");
	
			// Both properties present gives "version;release", one present gives that one alone,
			// and neither gives "-".
			if (Utils.isEmpty(mobiVersion) && Utils.isEmpty(mobiRelease)) info.mobiVersion="-";
			else if (Utils.isEmpty(mobiVersion)) info.mobiVersion=mobiRelease;
			else if (Utils.isEmpty(mobiRelease)) info.mobiVersion=mobiVersion;
			else info.mobiVersion=mobiVersion+";"+mobiRelease;
			//revision info
			info.revInfo=Info.getRevInfo(activity, context, false);
		} catch(Throwable e){
			DebugMessage.println(e);
		} finally{
			if (is!=null) try{is.close();}catch(Exception e){}
			if (isr!=null) try{isr.close();}catch (IOException ioe){}
		}		
		return info;
	}
}
