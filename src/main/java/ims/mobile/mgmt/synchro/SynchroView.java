/*
 * Runs the management synchronization screen: the start button checks that server, username,
 * password and storage permission are present, swaps in a progress layout and starts startSynchro
 * on a background thread. That thread checks the date, uploads the debug log and fetches the
 * server's project list. For each server project it then either sends data files and updates the
 * package or installs it. Local projects that the server no longer lists have their files sent and
 * are uninstalled, and old data folders are cleaned. Install and remove start system activities,
 * then poll ProjectInfo.action until notifyRequest, fed by activity results through the requests
 * table, resets it. Every widget update is posted to the activity.
 */
package ims.mobile.mgmt.synchro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ims.mobile.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.FileUtils;
import ims.mobile.common.Info;
import ims.mobile.common.RE;
import ims.mobile.common.SynchroListener;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.db.TargetStorage;
import ims.mobile.files.FileContent;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.mgmt.main.MgmtActivity;
import ims.mobile.quota.QuotaXml;
import ims.mobile.script.types.Interval;
import ims.mobile.synchro.CheckDate;
import ims.mobile.synchro.ClientMessageException;
import ims.mobile.synchro.RemoteConnectException;
import ims.mobile.synchro.Synchro;
import ims.mobile.synchro.SynchroCancelException;
import ims.mobile.synchro.SynchroProgressAdapter;
import ims.mobile.target.TargetXml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;

public class SynchroView extends LinearLayout implements OnClickListener, SynchroListener {

	/**
	 * Five minutes (5*60*1000 = 300000 ms). The install and remove polling loops stop waiting
	 * after this long even if no result has arrived.
	 */
	private static final long WAIT_TIME = 5*60*1000;
	/**
	 * Set by cancel() on the UI side and polled by the synchro thread through isCancel(). It is
	 * volatile so the worker sees the change without locking.
	 */
	private volatile boolean cancel=false;
	/**
	 * True only while startSynchro runs; its finally block clears it, which also ends the cancel
	 * watcher's wait loop.
	 */
	private volatile boolean working=false;

	/**
	 * Running counter added to MgmtActivity.REQUEST_APK to build a fresh request code for each
	 * install, update or remove.
	 */
	private int requestCount=0;
	/**
	 * Maps each issued request code to the ProjectInfo whose action field the polling loop
	 * watches. notifyRequest looks entries up here, and nothing removes them.
	 */
	private Hashtable<Integer, ProjectInfo> requests=new Hashtable<Integer, ProjectInfo>();

	private MgmtActivity activity;


	private ViewGroup mainLayout;
	private TextView startInfo;
	private Button startButton;

	private SynchroProgressAdapter adapter;
	private ProgressBar mProgress;
	private TextView progressText;
	private ToggleButton detailsButton;
	private TextView results;
	private ListView list;

	private Thread synchroThread;
	private Synchro synchro=null;
	/**
	 * Reset for every server project and grown by incUploadSize; reported to stopSynchronization
	 * when that project's session closes.
	 */
	private long uploadSize=0;

	/**
	 * Total number of steps for the main progress circle. It is rebuilt by setProgressMax and read
	 * at post time by increaseProjectProgress.
	 */
	private int progressMax=3;
	private int cProgress=0;
	private int errors=0;
	/**
	 * Last status drawn by setResultInfo; passing -1 there redraws this stored value instead of
	 * replacing it.
	 */
	protected int status=Synchro.STATUS_INPROGRESS;

	/**
	 * Log file handle resolved once in the constructor. When it is null, sendDebug does nothing
	 * and setProgressMax counts one fewer fixed step.
	 */
	private DocumentFile debugFile;

	/**
	 * Builds the start screen: a toolbar installed as the activity's action bar, plus a summary in
	 * bold HTML of the server, the local project count, the interviews waiting to be sent and the
	 * last update.
	 */
	@SuppressLint("InflateParams")
	public SynchroView(MgmtActivity activity){
		super(activity);
		this.activity=activity;
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setOrientation(LinearLayout.VERTICAL);

		Toolbar toolbar=(Toolbar)LayoutInflater.from(activity).inflate(R.layout.toolbar, this, false);
		toolbar.setSubtitle(R.string.menu_send);
		activity.setSupportActionBar(toolbar);
		addView(toolbar);

		mainLayout=(ViewGroup)LayoutInflater.from(activity).inflate(R.layout.synchro_start, this, false);
		addView(mainLayout);

		startInfo=(TextView)findViewById(R.id.synchro_start_details);
		startButton=(Button)findViewById(R.id.synchro_start_button);
		startButton.setOnClickListener(this);

		String desc=activity.getString(R.string.synchro_title, "<b>"+activity.getServer()+"</b>")+" <br>"
				+activity.getString(R.string.menu_start_txt, "<b>"+activity.getProjectsLocal().size()+"</b>")+" <br>"
				+activity.getString(R.string.synchro_interviews2Send, "<b>"+activity.getInterviews2Send()+"</b>")+" <br>"
				+activity.getString(R.string.menu_send_txt, "<b>"+activity.getLastUpdate()+"</b>");

		startInfo.setText(Html.fromHtml(desc));

		debugFile=new FileContent(activity, null).getDocumentFile(activity.getLogDir(), "debug.log");
	}

	public MgmtActivity getProjectActivity(){
		return activity;
	}

	/**
	 * Returns true when nothing is running, so the caller may proceed at once. Otherwise it raises
	 * the cancel flag and returns false. A second call while cancelling only shows a toast. A
	 * watcher thread polls every 100 ms for up to 10 s and interrupts synchroThread if it is still
	 * working after that.
	 */
	public boolean cancel(){
		if(!isWorking())
			return true;

		if(cancel){
			Toast.makeText(activity, R.string.synchro_cancelingInfo, Toast.LENGTH_SHORT).show();
			return false;
		} else
			cancel=true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				long time = System.currentTimeMillis();
				while(isWorking() && System.currentTimeMillis()-time<10000){
					try{
						Thread.sleep(100);
						DebugMessage.println("Waiting to close synchro thread. Working:"+isWorking()+" Time: "+(System.currentTimeMillis()-time), 3);
					} catch(InterruptedException ex) {
						DebugMessage.println("Synchronization interrupted", 1);
					}
				}
				// Interrupting wakes the Thread.sleep in the install/remove polling loops or a
				// blocked wait, so a stuck step cannot hold the thread forever.
				if(isWorking() && synchroThread!=null && synchroThread.isAlive()){
					DebugMessage.println("Force synchro thread interruption", 1);
					synchroThread.interrupt();
				}
				DebugMessage.println("Synchronization interrupted. isWorking:"+isWorking()+" thread:"+(synchroThread==null?null:" isAlive:"+synchroThread.isAlive()), 1);
			}
		},"Cancel & wait Thread").start();

		return false;
	}

	public boolean isWorking(){
		return working;
	}

	@Override
	public void onClick(View v) {
		if(v==startButton) {
			if(getProjectActivity().getServer().trim().equals(""))
				Toast.makeText(activity, R.string.synchro_noServer, Toast.LENGTH_SHORT).show();
			else if(getProjectActivity().getUsername().trim().equals(""))
				Toast.makeText(activity, R.string.synchro_noUsername, Toast.LENGTH_SHORT).show();
			else if(getProjectActivity().getPassword()==null || getProjectActivity().getPassword().trim().equals(""))
				Toast.makeText(activity, R.string.synchro_noPassword, Toast.LENGTH_SHORT).show();
			else if(getProjectActivity().checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CadasActivity.PERM_REQUEST_WRITE_EXTERNAL_STORAGE)) {
				// A new adapter is created for each run, before setSynchroView, because that
				// method binds the list to it.
				adapter=new SynchroProgressAdapter(activity);
				setSynchroView();
				synchroThread=new Thread(new Runnable() {
					@Override
					public void run() {
						startSynchro();
					}
				}, "synchroThread");
				synchroThread.setPriority(Thread.MAX_PRIORITY);
				synchroThread.start();
			}
		}
	}

	@SuppressLint("InflateParams")
	private void setSynchroView(){
		int main=mProgress==null?0:mProgress.getProgress();
		int sec=mProgress==null?0:mProgress.getSecondaryProgress();
		CharSequence pText=progressText==null?null:progressText.getText();
		boolean detailsChecked=detailsButton==null?false:detailsButton.isChecked();
		mainLayout.removeAllViews();
		removeView(mainLayout);
		mainLayout=(ViewGroup)LayoutInflater.from(activity).inflate(R.layout.synchro, this, false);
		addView(mainLayout);

		mProgress=(ProgressBar)findViewById(R.id.circularProgressbar);
		progressText=(TextView)findViewById(R.id.progressText);
		results=(TextView)findViewById(R.id.synchro_result);
		list=(ListView)findViewById(R.id.synchro_list);
		list.setAdapter(adapter);

		detailsButton=(ToggleButton)findViewById(R.id.synchro_details);
		detailsButton.setChecked(detailsChecked);
		detailsButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				adapter.setShowDetails(!adapter.isShowDetails());
			}});

		mProgress.setProgress(main);
		mProgress.setSecondaryProgress(sec);
		if(pText!=null) progressText.setText(pText);
		// With -1 the stored status is redrawn into the new results view rather than replaced.
		setResultInfo(-1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// mProgress is set only once the progress layout exists, so the start screen is never
		// replaced here.
		if(mProgress!=null)
			setSynchroView();
	}

	private void setProgressMax(int max) {
		// The fixed steps are 3, plus one when a debug file exists, plus max. For example, a debug
		// file and 5 projects give 9, so the first increase shows round(100/9) = 11%.
		progressMax=(debugFile==null?3:4)+max;
	}

	/**
	 * Body of synchroThread. The steps run in a fixed order, and any exception escaping a numbered
	 * step ends the whole run with a status chosen by the catch blocks below.
	 */
	protected void startSynchro() {

		try{
			working=true;

			setProgressMax(activity.getProjectsLocal().size());
			setResultInfo(Synchro.STATUS_INPROGRESS);

			//1. Synchro date
			setProjectInfoText(activity.getString(R.string.synchro_connecting, getProjectActivity().getServer()), null);
			// A session with an empty project id is used for the date check, the debug upload and
			// the project list. The per-project loops replace it.
			synchro=new Synchro(activity, "",getVersion(""), "", "", this);
			try{
				CheckDate checkDate=new CheckDate(activity, synchro);
				checkDate.checkDate();
			} catch(Exception ex) {
				// The failed item is recorded first, then the exception is rethrown so the outer
				// catch sets the error status.
				addResult(getContext().getString(R.string.synchro_date), null, true);
				throw ex;
			}

			increaseProjectProgress();

			//2. Debug.log
			sendDebug();

			//3. project list
			ProjectsXml projects=new ProjectsXml(getProjectActivity());
			ProjectInfo[] projectsServer=projects.getProjects(SynchroView.this,synchro);

			increaseProjectProgress();

			// Recomputed as the size of the union of local and server project ids. Each iteration
			// of the two loops below then adds exactly one step.
			setProgressMax(countDistinct(activity.getProjectsLocal(), projectsServer));
			// Ids of local projects that the server also lists; any local id missing here is
			// removed in step 5.
			ArrayList<String> done=new ArrayList<String>();
			int i;
			String mainRevInfo=Info.getRevInfo(activity, activity.getApplicationContext(), false);

			for(i=0; i<projectsServer.length; i++){
				// Reset so each project's session reports only its own transfer size.
				uploadSize=0;
				if(isCancel())
					throw new SynchroCancelException();
				try{
					ProjectInfo ps=projectsServer[i];
					setProjectInfoText(activity.getString(R.string.synchro_project, Utils.cut(ps.title, 100)), Utils.genUID(activity));
					ProjectInfo pl=activity.getProjectsLocal().get(ps.projectId);

					if(pl!=null){
						//istnieje
						done.add(pl.projectId);
 						// A new session per project carries the local package version and
 						// revision, so the server sees what is installed.
 						synchro=new Synchro(activity, pl.projectId, getVersion(pl.mobiVersion), pl.revInfo, pl.projectVersion+"", this);
						synchro.startSynchronization();
						// Server properties are written before sendFiles, so the send_interrupted
						// flag that sendFiles reads comes from the server's props.
						setProjectProps(ps);
						sendFiles();

 						DebugMessage.println("version local:"+pl.projectVersion+" server:"+ps.projectVersion);

						// The package is updated only when the local version is older. A failed
						// update still closes the session as complete, with the note "Project not
						// updated".
						if(pl.projectVersion<ps.projectVersion && !install(ps, true))
							synchro.stopSynchronization(true, "Synchronization complete", "Project not updated", uploadSize);
						else
							synchro.stopSynchronization(true, "Synchronization complete", "Synchronization complete", uploadSize);

						synchroQuota(pl.projectId);
						synchroTarget(pl.projectId);
 					}else{
 						//install
 						synchro=new Synchro(activity, ps.projectId, getVersion("install"), mainRevInfo, ps.projectVersion+"", this);
						synchro.startSynchronization();
						// Properties, quota and target are written only after a successful
						// install, because setProjectProps needs the package to exist.
						if(install(ps, false)){
							setProjectProps(ps);
							synchroQuota(ps.projectId);
							synchroTarget(ps.projectId);
							synchro.stopSynchronization(true, "Synchronization complete", "Synchronization complete", uploadSize);
						}else
							synchro.stopSynchronization(true, "Synchronization complete", "Project not installed", uploadSize);
 					}
				}catch(SynchroCancelException ex){
					throw ex;
				}catch(Exception ex){
					DebugMessage.println(ex);
					ByteArrayOutputStream baos=new ByteArrayOutputStream();
					ex.printStackTrace(new PrintStream(baos));
					if(synchro!=null)
						synchro.stopSynchronization(true, ex.getMessage(), new String(baos.toByteArray()) , uploadSize);
				}finally{
					// Runs even after a failure, so the progress count still matches
					// countDistinct.
					increaseProjectProgress();
				}
			}

			//5. usuń zbędne pakiety
			for(String id : activity.getProjectsLocal().keySet()){
				if(isCancel())
					throw new SynchroCancelException();
				// Local projects the server did not list get their pending files sent, their
				// target table dropped and their package uninstalled.
				if(!done.contains(id))
					try{
						ProjectInfo pl=activity.getProjectsLocal().get(id);
						synchro=new Synchro(activity, pl.projectId, getVersion(pl.mobiVersion), pl.revInfo, pl.projectVersion+"", this);
						synchro.startSynchronization();
						setProjectInfoText(activity.getString(R.string.synchro_project, Utils.cut(pl.title, 100)), Utils.genUID(activity));
						sendFiles();
						new TargetStorage(activity, pl.projectId, false).dropTable();
						if(remove(pl))
							synchro.stopSynchronization(true, "Synchronization complete", "Synchronization complete", uploadSize);
						else
							synchro.stopSynchronization(true, "Synchronization complete", "Project not removed", uploadSize);
					}catch(SynchroCancelException ex){
						throw ex;
					}catch(Exception ex){
						DebugMessage.println(ex);
						ByteArrayOutputStream baos=new ByteArrayOutputStream();
						ex.printStackTrace(new PrintStream(baos));
						if(synchro!=null)
							synchro.stopSynchronization(true, ex.getMessage(), new String(baos.toByteArray()) , uploadSize);
					}finally{
						increaseProjectProgress();
					}
			}

			//6. usuń stare pliki
			cleanDataDir();

			setProjectProgressFinished();
			setResultInfo(Synchro.STATUS_FINISHED);
			activity.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, R.string.synchro_synchroEnd, Toast.LENGTH_SHORT).show();
					activity.setLastUpdate();
				}
			});

		} catch(SynchroCancelException ex){
			setResultInfo(Synchro.STATUS_INTERRUPTED);
			activity.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, R.string.synchro_interrupted, Toast.LENGTH_SHORT).show();
				}
			});
			if(synchro!=null)
				synchro.stopSynchronization(false, "Synchronization interrupted", "Synchronization interrupted by user", uploadSize);
		} catch(ClientMessageException ex){
			DebugMessage.println(ex);
			addResult(activity.getString(R.string.synchro_error, ex.getMessage()), null, true);
			setResultInfo(Synchro.STATUS_ERROR);
		} catch(RemoteConnectException ex){
			DebugMessage.println(ex);
			addResult(activity.getString(R.string.synchro_error, ex.getMessage()), null, true);
			setResultInfo(Synchro.STATUS_ERROR);
		} catch(IOException ex){
			DebugMessage.println(ex);
			addResult(activity.getString(R.string.login_incorrectServer), null, true);
			setResultInfo(Synchro.STATUS_ERROR);
		} catch(Exception ex){
			DebugMessage.println(ex);
			addResult(activity.getString(R.string.synchro_synchroFailed), null, true);
			setResultInfo(Synchro.STATUS_ERROR);
		} finally{
			// Cleared on every exit path, so isWorking() and the cancel watcher see the end of the
			// run.
			working=false;
		}
	}

	/**
	 * Redraws the summary under the progress circle on the UI side. Nothing happens while the
	 * progress layout is absent (results is null). For example, status FINISHED with 2 errors
	 * shows the end text, the errors-count line built with 2 and the OK icon.
	 */
	private void setResultInfo(final int status){
		activity.post(new Runnable() {
			@Override
			public void run() {
				if(results!=null){
					if(status!=-1)
						SynchroView.this.status=status;

					String text="";
					Drawable icon=null;
					if(SynchroView.this.status==Synchro.STATUS_INPROGRESS){
						text=activity.getString(R.string.synchro_inProgress);
					}else if(SynchroView.this.status==Synchro.STATUS_INTERRUPTED){
						text=activity.getString(R.string.synchro_interrupted);
						icon=ContextCompat.getDrawable(activity, R.drawable.ic_error);
					}else if(SynchroView.this.status==Synchro.STATUS_ERROR){
						text=activity.getString(R.string.synchro_statusError);
						icon=ContextCompat.getDrawable(activity, R.drawable.ic_error);
					}else if(SynchroView.this.status==Synchro.STATUS_FINISHED){
						text=activity.getString(R.string.synchro_synchroEnd);
						icon=ContextCompat.getDrawable(activity, R.drawable.ic_ok);
					}
					text=text+"\n"+getContext().getString(R.string.synchro_errorsCount, errors);
					results.setText(text);
					results.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				}
			}});
	}

	private void setProjectProgressFinished() {
		activity.post(new Runnable() {
			@Override
			public void run() {
				mProgress.setProgress(100);
				progressText.setText("100%");
			}});
	}

	/**
	 * The counter is changed inside the posted runnable, so it is only touched on the activity's
	 * thread. For example, progressMax 9 and cProgress 3 give round(33.3) = 33%. Values above 100
	 * are logged and capped. The secondary bar is reset for the next step.
	 */
	private void increaseProjectProgress() {
		activity.post(new Runnable() {
			@Override
			public void run() {
				cProgress++;
				int p = (int) Math.round(cProgress*100.0/progressMax);
				if(p>100){
					DebugMessage.println("Progress > 100 ("+p+"%)", 2);
					p=100;
				}
				mProgress.setProgress(p);
				mProgress.setSecondaryProgress(0);
				progressText.setText(p+"%");
			}});
	}

	/**
	 * Walks the top-level data folder. Each directory whose name is exactly 32 lowercase hex
	 * characters and is not a local project id is passed to FileUtils.FindDelete with a one-month
	 * interval. The secondary bar tracks the loop index.
	 */
	private void cleanDataDir() throws SynchroCancelException, Exception {
		String itemId=Utils.genUID(activity);
		try{
			if(isCancel())
				throw new SynchroCancelException();

			setProjectInfoText(activity.getString(R.string.synchro_cleanOldFiles), itemId);
			Set<String> projects=activity.getProjectsLocal().keySet();
			RE re=new RE("^[0-9a-f]{32}$");
			FileContent fc=new FileContent(activity, null);
			DocumentFile[] dataList=fc.listDir(null);
			long month=new Interval("1 month").getTime();
			for(int i=0; i<dataList.length; i++){
				if(isCancel())
					throw new SynchroCancelException();
				setProgress(i,dataList.length);

				if(dataList[i].isDirectory() && re.match(dataList[i].getName()))
					if(!projects.contains(dataList[i].getName())){
						FileUtils.FindDelete(fc, dataList[i].getName(), month);
					}
			}

			setProgressFinished();
			addResult(getContext().getString(R.string.synchro_cleanOldFiles), itemId, false);
		} catch(Exception ex) {
			DebugMessage.println(ex);
			addResult(getContext().getString(R.string.synchro_cleanOldFiles), itemId, true);
			// The error item is recorded here; the rethrow lets startSynchro end the run with the
			// error status.
			throw ex;
		}
	}

	/**
	 * Detaches logging from the file so debug.log can be renamed to the username plus a
	 * yyyyMMddHHmmss timestamp plus "debug.log". If the rename succeeds and debug mode is on,
	 * logging is reattached and the renamed file is sent; otherwise the original file is sent.
	 * Failures are only recorded and never stop the run.
	 */
	private void sendDebug() {
		String itemId=Utils.genUID(activity);
		try{
			if(debugFile!=null){
				setProjectInfoText(activity.getString(R.string.synchro_debug, "debug.log"), itemId);
				DebugMessage.setLogFile(null);

				String dateAsStr=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(SystemClock.currentTimeMillis()));
				String file=activity.getUsername()+dateAsStr+"debug.log";

				FileContent fc=new FileContent(activity, null);

				DocumentFile log=debugFile;
				if(fc.renameTo(activity.getLogDir(), "debug.log", file)){
					if(getProjectActivity().isDebug())
						DebugMessage.setLogFile(activity);
					log=fc.getDocumentFile(activity.getLogDir(), file);
				}

				// openFile returns null on success; otherwise the returned text is appended to the
				// error line.
				String result=synchro.openFile(activity.getLogDir(), log);
				if(result==null)
					addResult(getContext().getString(R.string.synchro_debug, "debug.log"), itemId, false);
				else
					addResult(getContext().getString(R.string.synchro_debug, "debug.log")+" - "+result, itemId, true);
			}
		} catch(Exception ex) {
			DebugMessage.println(ex);
			addResult(getContext().getString(R.string.synchro_debug, "debug.log"), itemId, true);
		} finally {
			// Reattaches file logging if an earlier step left it off while debug mode is on.
			if(debugFile!=null && !DebugMessage.isLogFile() && getProjectActivity().isDebug())
				DebugMessage.setLogFile(activity);
		}
	}

	/**
	 * A null document means there is nothing to apply, so updatingQuota is skipped.
	 */
	private void synchroQuota(String projectId) throws RemoteConnectException, SynchroCancelException, Exception {
		QuotaXml qx=new QuotaXml(activity, projectId);
		Document doc=qx.synchroQuota(synchro);
		if(doc!=null)
			qx.updatingQuota(this, doc);
	}

	/**
	 * Loads target records into the database only when readTarget succeeds. finalizeUpdate runs in
	 * both cases, with true when the project's "targetPointsSource" preference, "P" by default,
	 * starts with 'R'.
	 */
	private void synchroTarget(String projectId) throws RemoteConnectException, SynchroCancelException, Exception{
		TargetXml tx;
		tx=new TargetXml(activity, projectId);
		if(tx.readTarget(synchro)){
			boolean isTargetRecord = false;
			tx.loadTargetToDB(this);
			if(activity.getProjectPref(projectId).getString("targetPointsSource", "P").charAt(0)=='R')
				isTargetRecord=true;
			tx.finalizeUpdate(isTargetRecord);
		}else{
			boolean isTargetRecord = false;
			if(activity.getProjectPref(projectId).getString("targetPointsSource", "P").charAt(0)=='R')
				isTargetRecord=true;
			tx.finalizeUpdate(isTargetRecord);
		}
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("CommitPrefEdits")
	private void cleanProjectProps(ProjectInfo pi){
		try{
			SharedPreferences pref=activity.getProjectPref(pi.projectId);
			Editor editor=pref.edit();
			editor.clear();
			editor.commit();
		} catch(Throwable t) {
			DebugMessage.println(t.getMessage(), 4);
		}
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("CommitPrefEdits")
	private void setProjectProps(ProjectInfo pi){

		try{
			//throws if the project package is not installed
			activity.createPackageContext("ims.mobile.qpr_"+pi.projectId, 0);
			SharedPreferences pref=activity.getProjectPref(pi.projectId);
			Editor editor=pref.edit();
			editor.clear();

			for(String key : pi.props.keySet()){
				Object val=pi.props.get(key);
				DebugMessage.println(key+":("+(val==null?"null":val.getClass())+") "+val);
				if(val instanceof Boolean)
					editor.putBoolean(key, (Boolean)val);
				else if(val instanceof String)
					editor.putString(key, (String)val);
				else if(val instanceof Integer)
					editor.putInt(key, (Integer)val);
				else if(val instanceof Long)
					editor.putLong(key, (Long)val);
				else if(val instanceof Float)
					editor.putFloat(key, (Float)val);
				else
					throw new IllegalArgumentException("Class "+(val==null?"null":val.getClass())+" not supported");
			}

			// The user and server of this run are added on top of the server-supplied properties.
			editor.putString("synchroUser", activity.getUsername());
			editor.putString("synchroServer", activity.getServer());
			editor.apply();
		} catch(Throwable t) {
			DebugMessage.println(t.getMessage(), 4);
		}

	}

	/**
	 * Counts local projects plus the server projects not held locally. For example, local {A, B}
	 * and server {B, C} give 2 + 1 = 3.
	 */
	private int countDistinct(TreeMap<String, ProjectInfo> projectsLocal, ProjectInfo[] projectsServer) {
		int ret=projectsLocal.size();
		for(int i=0; i<projectsServer.length; i++)
			if(!projectsLocal.containsKey(projectsServer[i].projectId))
				ret++;
		return ret;
	}

	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private boolean remove(ProjectInfo pl) throws SynchroCancelException {
		try{
			pl.resultId=Utils.genUID(activity);
			setStatus(getContext().getString(R.string.synchro_remove)+"...", pl.resultId);

			Uri packageURI = Uri.parse("package:ims.mobile.qpr"+"_"+pl.projectId);
			Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);

			activity.startActivityForResult(intent, getRequestCode(pl, ProjectInfo.ACTION_REMOVE));
			long time=SystemClock.currentTimeMillis();
			while(true){
				DebugMessage.println("wait action:"+pl.action+" project:"+pl.projectId+", time:"+(SystemClock.currentTimeMillis()-time));

				if(isCancel())
					throw new SynchroCancelException();
				if(pl.action!=0 && pl.action!=ProjectInfo.ACTION_REMOVE_ERROR){
					if(SystemClock.currentTimeMillis()-time>WAIT_TIME)
						break;
					Thread.sleep(1000);
				}else
					break;
			}

			return pl.action==0?true:false;
		} catch(SynchroCancelException ex){
			throw ex;
		} catch(Exception ex) {
			addResult(getContext().getString(R.string.synchro_remove), pl.resultId, true);
			DebugMessage.println(ex);
		}
		return false;
	}

	@SuppressLint("InlinedApi")
	private boolean install(ProjectInfo ps, boolean isUpdate) throws SynchroCancelException, FileNotFoundException {
		try{
			String fileName=ps.projectId+".apk";
			downloadFile(ps,fileName);

			if(isCancel())
				throw new SynchroCancelException();

			ps.resultId=Utils.genUID(activity);
			if(isUpdate)
				setStatus(getContext().getString(R.string.synchro_update)+"...", ps.resultId);
			else
				setStatus(getContext().getString(R.string.synchro_install)+"...", ps.resultId);

			File file=getTempFile(fileName);
			incUploadSize(file.length());

			Intent intent;
			// On API 24 and later a FileProvider content URI with a read grant is used; older
			// versions get a plain file URI with the package-archive MIME type.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				DebugMessage.println("fileprovider:"+activity.getPackageName()+".fileprovider"+" file:"+file.getName());
				Uri uri=FileProvider.getUriForFile(activity, activity.getPackageName()+".fileprovider", file);
				intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				intent.setData(uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else{
				Uri uri = Uri.fromFile(file);
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
			}

			//Check Install/Update result (onActivityResult())
			if(isUpdate)
				activity.startActivityForResult(intent, getRequestCode(ps, ProjectInfo.ACTION_UPDATE));
			else
				activity.startActivityForResult(intent, getRequestCode(ps, ProjectInfo.ACTION_INSTALL));

			long time=SystemClock.currentTimeMillis();
			while(true){
				DebugMessage.println("wait action:"+ps.action+" project:"+ps.projectId+", time:"+(SystemClock.currentTimeMillis()-time));

				if(isCancel())
					throw new SynchroCancelException();
				if(ps.action!=0 && ps.action!=ProjectInfo.ACTION_INSTALL_ERROR && ps.action!=ProjectInfo.ACTION_UPDATE_ERROR){
					if(SystemClock.currentTimeMillis()-time>WAIT_TIME)
						break;
					Thread.sleep(1000);
				}else
					break;
			}
			// The file is deleted at once only after a confirmed success; otherwise, or if that
			// delete fails, it is marked for deletion on exit.
			if(ps.action!=0 || !file.delete())
				file.deleteOnExit();

			return ps.action==0?true:false;
		} catch(SynchroCancelException ex){
			throw ex;
		} catch(FileNotFoundException ex) {
			throw ex;
		} catch(Throwable t) {
			if(isUpdate)
				addResult(getContext().getString(R.string.synchro_update), ps.resultId, true);
			else
				addResult(getContext().getString(R.string.synchro_install), ps.resultId, true);
			DebugMessage.println(t);
		}
		return false;
	}

	/**
	 * Resolves the name inside the temp folder and rejects any name whose canonical path leaves
	 * it; for example, "../x.apk" throws IOException. The trailing separator stops a sibling
	 * folder such as "temp2" from passing as a prefix of "temp".
	 */
	private File getTempFile(String fileName) throws IOException {
		File file=new File(getProjectActivity().getTempDir(), fileName);
		String base=new File(getProjectActivity().getTempDir(), ".").getCanonicalPath();
		if(!base.endsWith(File.separator))
			base=base+File.separator;
		if(!file.getCanonicalPath().startsWith(base))
			throw new IOException("Invalid file name: "+fileName);
		return file;
	}

	private int getRequestCode(ProjectInfo pl, int action){
		// Post-increment, so the first code is REQUEST_APK itself and later ones count upward.
		// Setting action before registering makes the polling loop wait from the start.
		int ret=requestCount++ + MgmtActivity.REQUEST_APK;
		pl.action=action;
		requests.put(ret, pl);
		return ret;
	}

	/**
	 * Handles activity results. DATE_CHANGE clears CheckDate.dateChange; codes from REQUEST_APK
	 * upward are checked against the installed package state rather than resultCode. A remove
	 * needs the package gone, an install needs it present, and an update needs versionCode equal
	 * to projectVersion*10, so version 3 expects 30.
	 */
	public void notifyRequest(int requestCode, int resultCode, Intent data) {
		DebugMessage.println("request:"+requestCode+", result:"+resultCode+", intent:"+data);

		if(requestCode==CadasActivity.DATE_CHANGE){
			CheckDate.dateChange=false;
		}else if(requestCode>=MgmtActivity.REQUEST_APK) {
			boolean isError=false;
			ProjectInfo pi=requests.get(requestCode);
			if(pi.action==ProjectInfo.ACTION_REMOVE ){
				try{
					PackageInfo ai=getAppInfo(pi.projectId);

					if(ai!=null)
						throw new Exception("APK not removed: "+pi.title);

					cleanProjectProps(pi);
					addResult(getContext().getString(R.string.synchro_remove), pi.resultId, false);
				} catch(Exception ex) {
					DebugMessage.println(ex.getMessage(), 2);
					addResult(getContext().getString(R.string.synchro_remove), pi.resultId, true);
					isError=true;
				}
			}else if(pi.action==ProjectInfo.ACTION_INSTALL){
				try{

					PackageInfo ai=getAppInfo(pi.projectId);
					if(ai==null)
						throw new Exception("APK not installed: "+pi.title);

					addResult(getContext().getString(R.string.synchro_install), pi.resultId, false);
				} catch(Exception ex) {
					DebugMessage.println(ex.getMessage(), 2);
					addResult(getContext().getString(R.string.synchro_install), pi.resultId, true);
					isError=true;
				}
			}else if(pi.action==ProjectInfo.ACTION_UPDATE){
				try{

					PackageInfo ai=getAppInfo(pi.projectId);
					DebugMessage.println("UPDATE CHECK - server:"+(pi.projectVersion*10.0)+" app:"+(ai==null?"null":ai.versionCode));
					if(ai==null || pi.projectVersion*10.0!=ai.versionCode)
						throw new Exception("APK not updated: "+pi.title);

					addResult(getContext().getString(R.string.synchro_update), pi.resultId, false);
				} catch(Exception ex) {
					DebugMessage.println(ex.getMessage(), 2);
					addResult(getContext().getString(R.string.synchro_update), pi.resultId, true);
					isError=true;
				}
			}

			DebugMessage.println("end:"+pi.action);
			// Setting an error code or 0 is what ends the matching polling loop in install or
			// remove.
			if(isError && pi.action==ProjectInfo.ACTION_INSTALL)
				pi.action=ProjectInfo.ACTION_INSTALL_ERROR;
			else if(isError && pi.action==ProjectInfo.ACTION_UPDATE)
				pi.action=ProjectInfo.ACTION_UPDATE_ERROR;
			else if(isError && pi.action==ProjectInfo.ACTION_REMOVE)
				pi.action=ProjectInfo.ACTION_REMOVE_ERROR;
			else
				pi.action=0;

			setProgressFinished();
		}
	}

	/**
	 * Returns null when the project package is not installed.
	 */
	private PackageInfo getAppInfo(String projectId){
		PackageInfo ai=null;
		try{
			PackageManager pm=activity.getPackageManager();
			ai=pm.getPackageInfo("ims.mobile.qpr_"+projectId, PackageManager.GET_ACTIVITIES);
		} catch(NameNotFoundException ex) {
			//ignore
		}
		return ai;
	}

	@Override
	public void addResult(final String result, final String itemId, final boolean isError) {
		activity.post(new Runnable() {
			@Override
			public void run() {
				adapter.changeItem(result, itemId!=null?itemId:Utils.genUID(activity), isError);
				if(isError){
					errors++;
					setResultInfo(-1);
				}
			}
		});
	}

	/**
	 * Adds a section header to the list; the items that follow belong to the project or step it
	 * names.
	 */
	protected void setProjectInfoText(final String text, final String itemId) {
		activity.post(new Runnable() {
			@Override
			public void run() {
				adapter.addSectionHeaderItem(text,itemId!=null?itemId:Utils.genUID(activity));
			}
		});
	}

	/**
	 * Lists .dat and .dats files in the project data folder and, unless the project's
	 * send_interrupted preference is false, in the interrupted-data folder. A missing preference
	 * object also means they are sent. Main files go before interrupted ones.
	 */
	private void sendFiles() throws IOException, SynchroCancelException, Exception {

		FileContent fc=new FileContent(activity, synchro.getProjectId());

		DocumentFile[] files=fc.listDir(ProjectActivity.getProjectData(), ".dat",".dats");

		SharedPreferences pref=activity.getProjectPref(synchro.getProjectId());
		DocumentFile[] intFiles=new DocumentFile[0];
		if(pref==null || pref.getBoolean("send_interrupted", true))
			intFiles=fc.listDir(ProjectActivity.getProjectDataInt(), ".dat",".dats");

		DebugMessage.println("files:"+(files==null?"null":files.length)+" intFiles:"+(intFiles==null?"null":intFiles.length));
		sendFiles(ProjectActivity.getProjectData(), files);
		sendFiles(ProjectActivity.getProjectDataInt(), intFiles);
	}

	/**
	 * Sends each file in turn. A non-null reply from openFile is recorded as an error and the loop
	 * continues. An exception records two error lines and is rethrown, ending this project. Only
	 * files from the main data folder are moved to trash after a successful send.
	 */
	private void sendFiles(String dirs, DocumentFile[] files) throws Exception{
		if(files==null || files.length==0)
			return;
		String itemId;
		int send=0;
		for(int i=0; i<files.length; i++){
			if(isCancel())
				throw new SynchroCancelException();

			itemId=Utils.genUID(activity);
			try {
				setStatus(getContext().getString(R.string.synchro_sending, Utils.cut(files[i].getName(), 100))+"...", itemId);
				String result=synchro.openFile(dirs, files[i]);
				if(result==null){
					addResult(getContext().getString(R.string.synchro_sending, Utils.cut(files[i].getName(), 100)), itemId, false);
					send++;
					if(dirs.equals(ProjectActivity.getProjectData()))
						synchro.move2trash(files[i].getName());
				}
				else
					addResult(getContext().getString(R.string.synchro_sending, Utils.cut(files[i].getName(), 100))+" - "+result, itemId, true);
			} catch(Exception ex) {
				addResult(getContext().getString(R.string.synchro_sending, Utils.cut(files[i].getName(), 100)), itemId, true);
				DebugMessage.println(ex);
				addResult(getContext().getString(R.string.synchro_error, Utils.cut(ex.getMessage(), 100)), null, true);
				throw ex;
			}

			setProgressFinished();
		}

		// Adds a summary line built with the number of files sent successfully.
		addResult(getContext().getString(R.string.synchro_projectEnd, send), null, false);
	}

	/**
	 * Appends the version text in parentheses when it is non-empty; for example, "install" and "X"
	 * give "install (X)".
	 */
	private String getVersion(String mobiVersion) {
		if(!activity.getCadasCapiVersionTxt().equals(""))
			return mobiVersion+" ("+activity.getCadasCapiVersionTxt()+")";
		return mobiVersion;
	}

	/**
	 * Streams the APK from the server's /projects/<id>/_android_classes/ path over https when a
	 * secure connection is set. A random nc query value makes every request URL different. The
	 * file is written in 1 KB chunks, with a cancel check and a download progress update after
	 * each chunk. The finally block closes the output, the input and then the connection.
	 */
	private void downloadFile(ProjectInfo ps, String fileName) throws SynchroCancelException, FileNotFoundException, Throwable {
		if(isCancel())
			throw new SynchroCancelException();

		String itemId=Utils.genUID(activity);
		setStatus(activity.getString(R.string.synchro_downloading)+"...", itemId);

			  HttpURLConnection httpConn = null;
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL("http"+(activity.isSecureConn()?"s":"")+"://" + getProjectActivity().getServer() + "/projects/" + ps.projectId + "/_android_classes/" + fileName + "?nc=" + Math.random());
				DebugMessage.println("url:"+url);
				httpConn = synchro.prepareAndConnect(url);
				int lenghtOfFile = httpConn.getContentLength();
				DebugMessage.println("Lenght of file: " + lenghtOfFile);
	
	
				input = httpConn.getInputStream();
				File apk = getTempFile(fileName);
				output = new FileOutputStream(apk);

				if(isCancel())
					throw new SynchroCancelException();
	
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
	
					if(isCancel())
						throw new SynchroCancelException();
					total += count;
					output.write(data, 0, count);
					setDownloadProgress(total, lenghtOfFile);
				}
				output.flush();
				setProgressFinished();
				addResult(getContext().getString(R.string.synchro_downloading), itemId, false);
			} catch (FileNotFoundException ex) {
				DebugMessage.println(ex);
				addResult(getContext().getString(R.string.synchro_downloading)+" - APK NOT FOUND", itemId, true);
				throw new FileNotFoundException("APK file not found on server");
			} catch(SynchroCancelException ex){
				throw ex;
			} catch(Throwable t){
				addResult(getContext().getString(R.string.synchro_downloading), itemId, true);
				throw t;
			} finally {
				if (output != null) output.close();
				if (input != null) input.close();
				if (httpConn != null) httpConn.disconnect();
			}
	}

	@Override
	public void setProgressFinished() {
		activity.post(new Runnable() {
			@Override
			public void run() {
				mProgress.setSecondaryProgress(mProgress.getMax());
			}
		});
	}

	@Override
	public void setDownloadProgress(final long progress, final long size) {
		activity.post(new Runnable() {
			@Override
			public void run() {
				int percent = (int) (100.0*progress/size);
				mProgress.setSecondaryProgress(percent);
			}
		});
	}

	@Override
	public void setProgress(final long progress, final long size) {
		activity.post(new Runnable() {
			@Override
			public void run() {
				if(size==-1)
					mProgress.setSecondaryProgress(50);
				else{
					int percent = (int) (100.0*progress/size);
					mProgress.setSecondaryProgress(percent);
				}
			}
		});
	}

	@Override
	public void setStatus(final String status, final String itemId) {
		activity.post(new Runnable() {
			@Override
			public void run() {
				adapter.addItem(status, itemId!=null?itemId:Utils.genUID(activity));
			}
		});
	}

	@Override
	public void setSmallStatus(final String status, final String itemId) {
		setStatus(status, itemId);
	}

	@Override
	public boolean isCancel() {
		return cancel;
	}

	@Override
	public void incUploadSize(long size) {
		uploadSize+=size;
	}
}
