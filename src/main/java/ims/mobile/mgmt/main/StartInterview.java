/*
 * Builds and shows a dialog that lists the local projects, lets the user pick one and set a
 * test-mode flag, and then launches that project's own activity. openDialog sorts the projects by
 * title into an array and passes it to the constructor. The constructor inflates the layout, fills
 * a ListView and records the clicked row in selectedPos. The positive button reads the chosen
 * project id and calls checkSynchroData, which compares the user and server stored in that
 * project's preferences with the current login. Only when neither differs does startQuestIntent
 * build an explicit intent carrying the session settings and the remaining project preferences as
 * extras.
 */
package ims.mobile.mgmt.main;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import ims.mobile.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.encrypt.DesEncrypter;
import ims.mobile.mgmt.synchro.ProjectInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class StartInterview extends AlertDialog.Builder {
	private MgmtActivity activity;

	public StartInterview(final MgmtActivity activity,final ProjectInfo[] projects){
		super(activity);
		this.activity=activity;
        this.setTitle(R.string.start_title);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.start_interview, null);
        this.setView(dialogView);
        this.setCancelable(true);
        
        this.setPositiveButton(R.string.start_run, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
            	try
            	{
            		// selectedPos starts at 0 and changes only on a row click, so pressing start
            		// without touching the list runs the first project by title; openDialog never
            		// passes an empty array.
            		String projectId=projects[selectedPos].projectId;
            		checkSynchroData(projectId,testModeBox.isChecked());
            	}catch(Exception e){
            		DebugMessage.println(e);
            		Toast.makeText(activity,activity.getString(R.string.start_error,e.getMessage()),Toast.LENGTH_SHORT).show();
            	}
            }
        });

        this.setNeutralButton(android.R.string.cancel, null);

        this.create();
        
        List<String> list=new ArrayList<String>();
        for(int i=0;projects.length>i;i++)
        {
        	// Each row shows the title and version, e.g. "Survey (1.2)"; the row index equals the
        	// array index, which is what lets selectedPos index projects directly.
        	list.add(projects[i].title+" ("+projects[i].projectVersion+")");
        }
        ListView projectList=(ListView)dialogView.findViewById(R.id.start_list);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity,R.layout.start_list_item,list);
        projectList.setAdapter(dataAdapter);
        projectList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				selectedPos=position;
			}
        	
        });
        // Shows row 0 as checked to match the default selectedPos of 0.
        projectList.setItemChecked(selectedPos, true);
        
        // testModeBox is assigned after the button listener is created, but the listener reads it
        // only on click, by which time it is set.
        testModeBox=(CheckBox)dialogView.findViewById(R.id.start_test);
        
	}
	
	private CheckBox testModeBox;
	/**
	 * Index into the projects array of the row last clicked; defaults to the first row.
	 */
	protected int selectedPos=0; 
	
	public static void openDialog(MgmtActivity activity)
	{
    	// With no local projects only a toast is shown and no dialog is built.
    	if(activity.getProjectsLocal().size()==0)
    	{
    		Toast.makeText(activity,R.string.main_noProjects,Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
    		// Keying by title sorts the entries alphabetically; two projects with the same title
    		// collide, and only the last one put survives.
    		TreeMap<String,ProjectInfo> ret=new TreeMap<String,ProjectInfo>();
    		Collection<ProjectInfo> clist=activity.getProjectsLocal().values();
    		for(ProjectInfo project:clist)
    		{
    			ret.put(project.title, project);
    		}
    		ProjectInfo[] projects=ret.values().toArray(new ProjectInfo[0]);    		
    		new StartInterview(activity,projects).show();
    	}
	}
	
	/**
	 * A null stored user or server counts as a match, so a project that was never synchronised
	 * starts; a differing value shows a non-cancelable info dialog and the project is not started.
	 */
	private void checkSynchroData(final String projectId,final boolean testMode){
		SharedPreferences pref=activity.getProjectPref(projectId);
		String user=(String)pref.getAll().get("synchroUser");
		String server=(String)pref.getAll().get("synchroServer");
		
		if((user!=null && !user.equals(activity.getUsername())) 
			|| (server!=null && !server.equals(activity.getServer()))
			){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.main_start_diffrentTitle)
					.setMessage(activity.getString(R.string.main_start_diffrentData,activity.getUsername(),activity.getServer(),user,server)).setCancelable(false)
					.setPositiveButton(R.string.main_start_close, null).setIcon(R.drawable.ic_info);
					AlertDialog alert = builder.create();
					alert.show();
		}else{
			//ok spusti interview
			startQuestIntent(projectId, pref,testMode);
		}
	}
	
	/**
	 * The target component is derived from the project id: for id abc the package is
	 * ims.mobile.qpr_abc and the class ims.mobile.qpr_abc.Activity_abc, the same pattern
	 * InstalledApp uses to discover projects.
	 */
	private void startQuestIntent(String projectId,SharedPreferences pref,boolean testMode){
		try{
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			//declare the component name to specify the activity
			intent.setComponent(new ComponentName("ims.mobile.qpr_"+projectId, "ims.mobile.qpr_"+projectId+".Activity_"+projectId));
			intent.putExtra("extras_test", testMode);
			// The auth extra is the current time to the minute, formatted as yyyy.MM.dd HH:mm and
			// encrypted with DesEncrypter.
			intent.putExtra("extras_auth", new DesEncrypter("extras").encrypt(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(System.currentTimeMillis())));
			intent.putExtra("extras_debug", activity.isDebug());
			intent.putExtra("extras_autosync", activity.isAutoSync());
			intent.putExtra("extras_fullscreen", activity.isFullScreen());
			// Orientation is passed as a string, not as an int.
			intent.putExtra("extras_orientation",String.valueOf(activity.getOrientation()));
			intent.putExtra("username_preference", activity.getUsername());
			intent.putExtra("password_preference", activity.getPassword(true));
			intent.putExtra("server_preference", activity.getServer());
			intent.putExtra("secure_preference", activity.isSecureConn());
			intent.putExtra("authenticated_preference", activity.isAuth());
			
			DebugMessage.println(pref.getAll().toString());
			//add the other parameters
			Set<String> keys=pref.getAll().keySet();
			for(String key:keys){//projects preferences
				// The two synchronisation keys served only the check in checkSynchroData. Every
				// other preference is copied with its own type, and values of other types, such as
				// string sets, are logged and skipped.
				if(!key.equals("synchroUser") && !key.equals("synchroServer")){
					Object val=pref.getAll().get(key);
					if(val instanceof Boolean){
						intent.putExtra(key, (Boolean)val);
					}else if(val instanceof String){
						intent.putExtra(key, (String)val);
					}else if(val instanceof Float){
						intent.putExtra(key, (Float)val);
					}else if(val instanceof Integer){
						intent.putExtra(key, (Integer)val);
					}else if(val instanceof Long){
						intent.putExtra(key, (Long)val);
					}else{
						DebugMessage.println(new Exception("Property ("+key+") class unsupported - "+val.getClass().toString()));
					}
				}
			}
			
			// The result comes back to MgmtActivity under the START_INTERVIEW request code.
			activity.startActivityForResult(intent,MgmtActivity.START_INTERVIEW);
		}catch(Throwable e){
			DebugMessage.println(e);
			Toast.makeText(activity,activity.getString(R.string.start_error,e.getMessage()),Toast.LENGTH_SHORT).show();
		}
	}
}
