/*
 * Shows a start panel with the server, the pending interview counts and the last update time. On a
 * start tap, or at once when auto-sync is on, it checks the credentials and runs the whole
 * synchronization on a worker thread. startSynchro runs the steps in a fixed order: date check,
 * authentication, optional debug-log upload, session start, data-file upload, quota update, target
 * update and session stop. Each step reports through the SynchroListener callbacks, which post
 * list rows, progress and the result text to the UI thread. The worker, the UI thread and the
 * cancel-wait thread share the volatile flags sending and cancel.
 */
package ims.mobile.synchro;

import android.Manifest;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SynchroListener;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.files.FileContent;
import ims.mobile.lib.R;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.main.ProjectPreferences;
import ims.mobile.quest.MDQuota;
import ims.mobile.quota.QuotaXml;
import ims.mobile.target.TargetXml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;

public class SynchroView extends LinearLayout implements View.OnClickListener, SynchroListener{

	/**
	 * Set on the UI thread by cancel() and read by the worker through isCancel(). Being volatile,
	 * the worker sees the change without any locking.
	 */
	private volatile boolean cancel = false;
	/**
	 * True from the start of startSynchro until its finally block. cancel() and the cancel-wait
	 * thread use it to tell whether a run is still active.
	 */
	private volatile boolean sending = false;
	private String version = "";
	private int filesSend = 0;
	/**
	 * Summed by incUploadSize and passed to every stopSynchronization call.
	 */
	private long uploadSize = 0;
	/**
	 * Last status shown. setResultInfo(-1) redraws the text with this value unchanged.
	 */
	protected int status = STATUS_RUN;
	/**
	 * Starting value of progressMax. Steps that are found at run time add their own units on top
	 * of it.
	 */
	private static final int STEPS = 4;
	private ProjectActivity pa;
	private Button startButton;
	private ViewGroup mainLayout;
	private TextView startInfo;
	private Thread synchroThread;
	private ListView list;
	private SynchroProgressAdapter adapter;
	private ToggleButton detailsButton;
    /**
     * Changed only inside runnables posted to the UI thread by increaseProgressAll.
     */
    protected int cProgress;
    private ProgressBar mProgress;
    private TextView progressText, results;
    protected int errors = 0;
    /**
     * Denominator of the overall percentage. The worker raises it as optional steps and files are
     * found.
     */
    private int progressMax = STEPS;
    /**
     * debug.log in the log directory, looked up once at construction. When null, sendDebug returns
     * early and no progress unit is added for it.
     */
    private DocumentFile debugFile;
    private boolean autoSync;

	public SynchroView(ProjectActivity pa, boolean autoSync) {
		super(pa);
		this.pa = pa;
		this.version = pa.getMobiVersion();
		this.autoSync = autoSync;
		if (pa.getCadasCapiVersion() != null) {
			version +=" ("+pa.getCadasCapiVersionTxt()+" - quest)";
		}
		
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		setOrientation(LinearLayout.VERTICAL);

		Toolbar t=(Toolbar)LayoutInflater.from(pa).inflate(R.layout.toolbar, this,false);
        t.setSubtitle(R.string.menu_send);
        pa.setSupportActionBar(t);
    	addView(t);

		mainLayout = (ViewGroup) LayoutInflater.from(pa).inflate(
				R.layout.synchro_start, this, false);
		addView(mainLayout);
		
		startInfo = (TextView)findViewById(R.id.synchro_start_details);
		startButton = (Button)findViewById(R.id.synchro_start_button);
		startButton.setOnClickListener(this);
		
		// The server, the two interview counts and the last update are wrapped in bold tags, and
		// the whole string is rendered as HTML below.
		String desc = pa.getString(R.string.synchro_title, "<b>"+pa.getServer()+"</b>")+" <br>"+
				pa.getString(R.string.synchro_interviews2Send2, "<b>"+pa.getNoSendDat()+"</b>", "<b>"+pa.getInterruptDat()+"</b>")+" <br>"+
				pa.getString(R.string.menu_send_txt, "<b>"+pa.getLastUpdate()+"</b>");
		
		startInfo.setText(Html.fromHtml(desc));	

		FileContent synchroFC = new FileContent(pa, null);
		debugFile = synchroFC.getDocumentFile(pa.getLogDir(), "debug.log");

		// A simulated click goes through the same checks and thread start as a user tap.
		if (autoSync){
			startButton.performClick();
		}

	}

	public ProjectActivity getProjectActivity(){
		return pa;
	}
	
	/**
	 * Returns true when nothing is being sent, so the caller may go on. While a run is active it
	 * returns false. The first call sets the cancel flag and starts a thread that waits for the
	 * worker to stop; later calls only show a toast.
	 */
	public boolean cancel() {
		if (isSending()) {

			if (cancel) {
				Toast.makeText(pa, R.string.synchro_cancelingInfo,
						Toast.LENGTH_SHORT).show();

			} else {
				cancel = true;

				new Thread(new Runnable() {
					public void run() {
						long time = System.currentTimeMillis();
						// The wait thread polls every 100 ms for up to 10000 ms. If the worker is
						// still alive after that, it is interrupted.
						while (isSending()
								&& System.currentTimeMillis() - time < 10000) {
							try {
								Thread.sleep(100);
								DebugMessage
										.println(
												"Waiting to close synchro thread. Sending:"
														+ isSending() + " Time: "
														+ (System
																.currentTimeMillis() - time),
												3);

							} catch (InterruptedException e) {
								DebugMessage.println(
										"Synchronization interrupted",
										1);
							}
						}
						if (isSending() && synchroThread != null
								&& synchroThread.isAlive()) {
							DebugMessage.println(
									"Force synchro thread interruption", 1);
							synchroThread.interrupt();

						}
						DebugMessage.println(
								"Synchronization interrupted. isSending:"
										+ isSending() + " thread:"
										+ (synchroThread == null ? null
												: " isAlive:"
														+ synchroThread
																.isAlive()), 1);

					}
				}, "Cancel & wait Thread").start();
			}

			return false;
		}
		return true;
	}

	public boolean isSending(){
		return sending;
	}
	
	/**
	 * Checks the server, username and password for blank values in that order and shows a toast
	 * for the first one missing. Nothing starts until all are set and checkPermission returns
	 * true.
	 */
	public void onClick(View v) {
		if (v == startButton) {
			if(getProjectActivity().getServer().trim().equals(""))
				Toast.makeText(pa, R.string.synchro_noServer, Toast.LENGTH_SHORT).show();
			else if(getProjectActivity().getUsername().trim().equals(""))
				Toast.makeText(pa, R.string.synchro_noUsername, Toast.LENGTH_SHORT).show();
			else if(getProjectActivity().getPassword() == null || getProjectActivity().getPassword().trim().equals(""))
				Toast.makeText(pa, R.string.synchro_noPassword, Toast.LENGTH_SHORT).show();
			else {
				if (getProjectActivity().checkPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CadasActivity.PERM_REQUEST_WRITE_EXTERNAL_STORAGE)) {
					// A new adapter is created before setSynchroView, because that method binds
					// the list to this field.
					adapter = new SynchroProgressAdapter(pa);
					setSynchroView();

					synchroThread = new Thread(new Runnable() {
						public void run() {
							startSynchro();
						}
					}, "synchroThread");
					synchroThread.setPriority(Thread.MAX_PRIORITY);
					synchroThread.start();
				}

			}
		} 

	}

	/**
	 * Replaces the current content (the start panel, or an earlier synchro layout) with a freshly
	 * inflated synchro layout. It first copies both progress values, the percent text and the
	 * details toggle from the old views. This keeps the visible state when the layout is rebuilt.
	 * On the first call those views are null, so the defaults are 0, no text and unchecked.
	 */
	private void setSynchroView() {
		
		int main = mProgress == null ? 0 : mProgress.getProgress();
        int sec = mProgress == null ? 0 : mProgress.getSecondaryProgress();
        CharSequence pText = progressText == null ? null : progressText.getText();
        boolean detailsChecked = detailsButton == null ? false : detailsButton.isChecked();

		mainLayout.removeAllViews();
		this.removeView(mainLayout);
		
		mainLayout = (ViewGroup) LayoutInflater.from(pa).inflate(
				R.layout.synchro, this, false);
        this.addView(mainLayout);

		mProgress = (ProgressBar)findViewById(R.id.circularProgressbar);
        progressText = (TextView)findViewById(R.id.progressText);
        results = (TextView)findViewById(R.id.synchro_result);
        list = (ListView)findViewById(R.id.synchro_list);  
        list.setAdapter(adapter);
        detailsButton = (ToggleButton)findViewById(R.id.synchro_details);
        detailsButton.setChecked(detailsChecked);
        detailsButton.setOnClickListener(new OnClickListener() {

        	public void onClick(View v) {
        		adapter.setShowDetails(!adapter.isShowDetails());
        	}
        });


        mProgress.setProgress(main);
        mProgress.setSecondaryProgress(sec);
        if(pText != null)
        	progressText.setText(pText);
        // -1 redraws the result text with the current status and error count.
        setResultInfo(-1);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A null progress bar means the start panel is still showing, so there is nothing to
		// rebuild.
		if(mProgress == null){/* do nothing*/}
		else
		{
			setSynchroView();
		}

	}

	
	static final int STATUS_RUN = 0;
	static final int STATUS_CANCEL = 1;
	static final int STATUS_ERROR = 2;
	static final int STATUS_FINISH = 3;

	

	/**
	 * Body of the worker thread. Each step that completes calls increaseProgressAll.
	 * SynchroCancelException and the generic Exception handler end through stopSynchronization;
	 * the other known failures only add an error row and set the error status.
	 */
	private void startSynchro() {
		Synchro synchro = new Synchro(pa, "", version, Info.getRevInfo(pa, null, autoSync), pa.getProjectVersion(), this);
		
		try {
			
			CookieSyncManager.createInstance(getProjectActivity());
			
			this.sending = true;
			
            // Adds the unit that sendDebug completes at its end when a debug file exists.
            increaseProgressMax(debugFile != null?1:0);//debug
			setResultInfo(STATUS_RUN);

			//kontrola připojení
			setStatus(pa.getString(R.string.synchro_connecting, getProjectActivity().getServer()), null);
			
			
			// The same id is used for the date row and for its result, so the adapter changes that
			// row instead of adding a new one.
			String dateId = Utils.genUID(pa);
			try {
				CheckDate checkDate=new CheckDate(pa, synchro);
				checkDate.checkDate();
				setSmallStatus(getContext().getString(R.string.synchro_date), dateId);
			} catch (Exception e) {
				// The date row is marked as an error, then the exception is rethrown so the outer
				// catch picks the final status.
				addResult(getContext().getString(R.string.synchro_date), dateId, true);
				throw e;
			}
			increaseProgressAll();
			
			//autorizace
			checkAuth(synchro);
			increaseProgressAll();

			//debug
			sendDebug(synchro);

			
			
			//zahájení komunikace
			synchro.setProjectId(pa.getProjectId());
			synchro.startSynchronization();

			//odeslání souborů
			sendFiles(synchro);
			
			//aktualizace kvót
			QuotaXml qx=new QuotaXml(pa);
			// A non-null document means quota data came back. One extra unit is added and
			// completed for it.
			Document xmlDoc = qx.synchroQuota(synchro);
			if(xmlDoc != null){

				increaseProgressMax(1);
                increaseProgressAll();

				qx.updatingQuota(this, xmlDoc);
				for (MDQuota q : pa.getQuotas()) {
						qx.readQuota(q);
				}
			}

            increaseProgressAll();
			//aktualizace cíle
			TargetXml tx=new TargetXml(pa);

			// When a target is read, one more unit is added, completed and loaded into the
			// database.
			if(tx.readTarget(synchro)){

				increaseProgressMax(1);
                increaseProgressAll();

				tx.loadTargetToDB(this);

			}
			
			// Runs whether or not a target was read.
			tx.finalizeUpdate(ProjectPreferences.isTargetRecord(pa));
			
            // Forces 100% even if the counted units did not reach progressMax.
            setProgressAllFinished();
			//ukončení komunikace
			synchro.stopSynchronization(true, "Synchronization complete",
					"Synchronization complete", uploadSize);
			
			setResultInfo(STATUS_FINISH);
			
			pa.setLastUpdate();
			
			pa.showToastInUiThread(getContext().getString(
					R.string.synchro_end, filesSend), Toast.LENGTH_SHORT);

		} catch (SynchroCancelException e) {
			
			setResultInfo(STATUS_CANCEL);
			
			pa.post(new Runnable() {
				public void run() {
					Toast.makeText(pa, R.string.synchro_interrupted,
							Toast.LENGTH_SHORT).show();
				}
			});
			if (synchro != null) {
				synchro.stopSynchronization(false,
						"Synchronization interrupted",
						"Synchronization interrupted by user", uploadSize);
			}
			return;

		} catch (ClientMessageException e){
			// The message of a client or connection failure is shown in an error row.
			DebugMessage.println(e);
			addResult(pa.getString(R.string.synchro_error,
					e.getMessage()), null,true);
			
			
			setResultInfo(STATUS_ERROR);
			
		} catch (RemoteConnectException e) {
			DebugMessage.println(e);
			addResult(pa.getString(R.string.synchro_error,
					e.getMessage()), null,true);
			
			
			setResultInfo(STATUS_ERROR);
			
		} catch (IOException e) {
			DebugMessage.println(e);
			// An IOException is shown as an incorrect-server message, not with the exception text.
			addResult(pa.getString(R.string.login_incorrectServer), null,true);
			
			
			setResultInfo(STATUS_ERROR);
			
		} 
		catch (Synchro.AuthenticationCanceledException e) {
			DebugMessage.println(e);
			addResult(pa.getString(R.string.login_userCancel), null,true);
			
			
			setResultInfo(STATUS_ERROR);
			
		}
		catch (Exception e) {
			// Any other failure sends its message and full stack trace through
			// stopSynchronization and ends with the error status.
			DebugMessage.println(e);
			setResultInfo(STATUS_ERROR);
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(baos));
			if (synchro != null) {
				synchro.stopSynchronization(true, e.getMessage(), new String(
						baos.toByteArray()), uploadSize);
			}
			return;
		} finally{

			// Runs on every path, including the early returns, so cancel() and the wait thread see
			// the run end.
			this.sending = false;

		}

	}

	/**
	 * Logging is detached, and debug.log is renamed to the username, a 14-digit yyyyMMddHHmmss
	 * timestamp and "debug.log". The file is then uploaded with openFile. A null result counts as
	 * success; any other text is added to an error row. Exceptions are caught here, so a failed
	 * debug upload does not stop the synchronization.
	 */
	private void sendDebug(Synchro synchro) {
		//odeslání debug logu
		String itemId = Utils.genUID(pa);
		try {
			if (debugFile == null) {
				return;
			}
			setStatus(pa.getString(R.string.synchro_debug, "debug.log"), itemId);
			// Logging is detached before the rename. In debug mode it is reattached after the
			// rename, or at the end when the rename failed.
			DebugMessage.setLogFile(null);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String timeStamp = sdf.format(new Date(SystemClock.currentTimeMillis()));

			String file = getProjectActivity().getUsername()+timeStamp+"debug.log";
			FileContent fc=new FileContent(pa, null);
			// If the rename fails, the file is still uploaded under its original name.
			DocumentFile log = debugFile;
			if(fc.renameTo(pa.getLogDir(), "debug.log", file)){
				if (getProjectActivity().isDebug()) {
					DebugMessage.setLogFile(pa);
				}
				log = fc.getDocumentFile(pa.getLogDir(), file);
			}
			String result = synchro.openFile(pa.getLogDir(), log);
			if (result == null) {
				addResult(getContext().getString(R.string.synchro_debug,
						"debug.log"), itemId, false);
			} else {

				addResult(getContext().getString(R.string.synchro_debug,
						"debug.log")
						+ " - " + result, itemId, true);
			}
		} catch (Exception e) {
			DebugMessage.println(e);
			addResult(getContext().getString(R.string.synchro_debug,
					"debug.log"), itemId, true);

		} finally {
			if (debugFile != null && !DebugMessage.isLogFile() && getProjectActivity().isDebug())
				DebugMessage.setLogFile(pa);
		}

		// Reached only when debugFile is non-null, because the early return inside try skips it.
		// This matches the unit added at the start of startSynchro.
		increaseProgressAll();
		setProgressFinished();

	}

	/**
	 * Posts to the UI thread. When results is still null (start panel), nothing is drawn and the
	 * status is not stored. Cancel and error show an error icon, and finish shows an ok icon.
	 */
	private void setResultInfo(final int status) {
		pa.post(new Runnable() {
		public void run() {
		if(results != null){
			if(status != -1) SynchroView.this.status = status;
			String txt = "";
			Drawable dr = null;

			if(SynchroView.this.status == STATUS_RUN){
				txt = pa.getString(R.string.synchro_inProgress);
			}
			else if(SynchroView.this.status == STATUS_CANCEL){
				txt = pa.getString(R.string.synchro_interrupted);
				dr = ContextCompat.getDrawable(pa, R.drawable.ic_error);
			}
			else if(SynchroView.this.status == STATUS_ERROR){
				txt = pa.getString(R.string.synchro_statusError);
				dr = ContextCompat.getDrawable(pa, R.drawable.ic_error);
			}
			else if(SynchroView.this.status == STATUS_FINISH){
				txt = pa.getString(R.string.synchro_synchroEnd);
				dr = ContextCompat.getDrawable(pa, R.drawable.ic_ok);
			}

			// The error count always appears on a second line, even when it is zero.
			txt += "\n"+getContext().getString(R.string.synchro_errorsCount, errors);
			results.setText(txt);
			results.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
			


		}

		}
		});

	}

	/**
	 * Adds the authentication row and marks it successful only if synchro.checkAuth returns
	 * without throwing. Its exceptions go on to startSynchro.
	 */
	private void checkAuth(Synchro synchro) throws RemoteConnectException, Synchro.AuthenticationCanceledException, IOException, ClientMessageException{
		String id=Utils.genUID(pa);
		setSmallStatus(getContext().getString(R.string.synchro_authenticating), id);

		synchro.checkAuth(pa.getUsername(), pa.getPassword());
		addResult(getContext().getString(R.string.synchro_authenticating), id, false);

		
		
		
	}

	/**
	 * Lists the .dat and .dats files in the project data folder, and also in the interrupted
	 * folder when that preference is on. One progress unit is added per file before sending. For
	 * example, 3 and 2 files add 5 to progressMax.
	 */
	private void sendFiles(Synchro synchro) throws IOException, SynchroCancelException, Exception {

		FileContent synchroFC = new FileContent(pa, synchro.getProjectId());

		DocumentFile[] files = synchroFC.listDir(ProjectActivity.getProjectData(), ".dat", ".dats");

		DocumentFile[] intFiles = new DocumentFile[0];
		if (ProjectPreferences.isSendInterrupted(pa)) {

			intFiles = synchroFC.listDir(ProjectActivity.getProjectDataInt(), ".dat", ".dats");

		}
		DebugMessage.println("files:" + (files == null ? "null" : files.length) + " intFiles:" + (intFiles == null ? "null" : intFiles.length));
		// The sending header is added only when at least one file exists.
		if ((files != null && files.length != 0) || (intFiles != null && intFiles.length != 0)) {
			setStatus(getContext().getString(R.string.synchro_sending, ""), null);
            int max = (files == null ? 0 : files.length) + (intFiles == null ? 0 : intFiles.length);

			increaseProgressMax(max);

			sendFiles(synchro, ProjectActivity.getProjectData(), files);
			sendFiles(synchro, ProjectActivity.getProjectDataInt(), intFiles);
		}
	}
	/**
	 * Checks for cancel before each file. A null openFile result counts as sent: filesSend goes
	 * up, and files from the main data folder (not the interrupted one) are moved to trash. A
	 * returned message marks the row as an error but the loop goes on. An exception adds two error
	 * rows and is rethrown, which ends the whole synchronization.
	 */
	private void sendFiles(Synchro synchro, String dirs, DocumentFile[] files) throws Exception {

        if (files == null || files.length == 0) {
            return;
        }



        for (int i = 0; i < files.length; i++) {

            if (isCancel()) {
                throw new SynchroCancelException();
            }
			String itemId = Utils.genUID(pa);
            try {

                setSmallStatus(getContext().getString(R.string.synchro_sending, Utils.cut(files[i].getName(), 100)), itemId);
                String result = synchro.openFile(dirs, files[i]);
				if (result == null) {

					addResult(getContext().getString(R.string.synchro_sending,
							Utils.cut(files[i].getName(), 100)), itemId, false);
					filesSend++;
					if (dirs.equals(ProjectActivity.getProjectData())) {
						synchro.move2trash(files[i].getName());
					}
				} else {

					addResult(
							getContext().getString(R.string.synchro_sending,
									Utils.cut(files[i].getName(), 100))
									+ " - " + result, itemId, true);
				}
            } catch (Exception e) {

                addResult(getContext().getString(R.string.synchro_sending, Utils.cut(files[i].getName(), 100)), itemId, true);
                DebugMessage.println(e);
                addResult(getContext().getString(R.string.synchro_error,	Utils.cut(e.getMessage(), 100)), null,true);

                throw e;
            }

            increaseProgressAll();
            setProgressFinished();
        }
    }

    /**
     * Runs on the calling thread without posting, unlike the UI updates.
     */
    private void increaseProgressMax(final int plus) {
	    progressMax += plus;
    }

    private void setProgressAllFinished() {
        pa.post(new Runnable() {
			public void run() {

                mProgress.setProgress(100);

                progressText.setText("100%");


            }
        });
    }

    /**
     * Posted to the UI thread. For example, cProgress 3 of progressMax 7 gives round(42.857) =
     * 43%. Values above 100 are logged and capped. The secondary bar is reset for the next step.
     */
    private void increaseProgressAll() {

        pa.post(new Runnable() {
			public void run() {
                cProgress++;

                int p = (int) Math.round((cProgress * 100.0) / progressMax);
                if(p > 100){
					DebugMessage.println("Progress > 100 ("+p+"%)", 2);
					p = 100;
				}
                mProgress.setProgress(p);
                mProgress.setSecondaryProgress(0);
                progressText.setText(p+"%");

            }
        });

    }

	@Override
	public boolean isCancel() {
		return cancel;
	}

	@Override
	public void setDownloadProgress(final long progress, final long size) {
		pa.post(new Runnable() {
			public void run() {
				int percent = (int) (100.0 * progress / size);
				mProgress.setSecondaryProgress(percent);
			}
		});
	}

	@Override
	public void setProgress(final long progress, final long size) {
		pa.post(new Runnable() {
			public void run() {
				// A size of -1 means the total is unknown, so the bar is set halfway.
				if (size == -1) {
					mProgress.setSecondaryProgress(50);
				} else {
					int percent = (int) (100.0 * progress / size);
					mProgress.setSecondaryProgress(percent);
				}
			}
		});
	}

	@Override
	public void setProgressFinished() {
		pa.post(new Runnable() {
			public void run() {
				mProgress.setSecondaryProgress(mProgress.getMax());
			}
		});
	}

	/**
	 * Adds an item row to the list. A null id gets a fresh UID, so that row cannot be targeted by
	 * a later addResult.
	 */
	@Override
	public void setSmallStatus(final String status, final String itemId) {
		pa.post(new Runnable() {
			public void run() {
				adapter.addItem(status, itemId == null ? Utils.genUID(pa) : itemId);
			}
		});
	}

	/**
	 * Adds a section header row. A null id is handled as in setSmallStatus.
	 */
	@Override
	public void setStatus(final String status, final String itemId) {
		pa.post(new Runnable() {
			public void run() {
				adapter.addSectionHeaderItem(status, itemId == null ? Utils.genUID(pa) : itemId);
			}
		});

	}
	@Override
	public void addResult(final String result, final String itemId, final boolean isError){
		pa.post(new Runnable() {
			public void run() {
				adapter.changeItem(result, itemId == null ? Utils.genUID(pa) : itemId, isError);
				if(isError){
					errors++;
					setResultInfo(-1);
				}
			}
		});
	}
	@Override
	public void incUploadSize(long size){
		uploadSize += size;
	}
}
