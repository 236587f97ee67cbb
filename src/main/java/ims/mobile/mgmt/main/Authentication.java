/*
 * Checks a user name and password against a remote server and reports the outcome through two
 * optional callback actions. authenticate first checks the network; with none, it shows a dialog
 * whose buttons both run the negative action, and one of them also opens the internet settings.
 * Otherwise it shows a cancelable progress dialog and starts a worker thread that builds a
 * Synchro, runs a date check and then checkAuth. On success the activity is marked authenticated
 * and the positive action runs; on failure a toast picked by exception type is shown and the
 * negative action runs unless the user already canceled. Actions must be set before authenticate
 * is called, since the listeners read the fields when they fire.
 */
package ims.mobile.mgmt.main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import ims.mobile.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SynchroListener;
import ims.mobile.synchro.CheckDate;
import ims.mobile.synchro.RemoteConnectException;
import ims.mobile.synchro.Synchro;

import java.io.IOException;

/**
 * Overi prihlaseni
 * 
 */
public class Authentication {
	/**
	 * Context for every dialog and for Synchro, and the target of the auth flag, toasts and the
	 * internet settings screen.
	 */
	private MgmtActivity mgmtActivity = null;
	/**
	 * Written by the progress dialog's cancel listener on the UI thread and read by the worker
	 * thread and the Synchro listener; volatile so the write is seen across threads.
	 */
	private volatile boolean authCanceled;

	/**
	 * Runs when an attempt ends without success: either button of the no-network dialog, canceling
	 * the progress dialog, or a failed check not caused by a cancel; null means nothing is run.
	 */
	private AuthenticationAction negativeAction;

	/**
	 * Runs on the worker thread, only after checkAuth returns without throwing and no cancel was
	 * seen.
	 */
	private AuthenticationAction possitiveAction;

	public interface AuthenticationAction {
		void onAction();
	}

	public Authentication(MgmtActivity cadasActivity) {
		this.mgmtActivity = cadasActivity;
	}

      /**
       * Nastaveni posluchace na povoleni promptu
       * @param possitive
       */
      public void setPossitiveAuthAction(AuthenticationAction possitive) {
              this.possitiveAction = possitive;
      }

      /**
       * Nastaveni posluchace na zamitnuti promptu
       * @param negative
       */
      public void setNegativeAuthAction(AuthenticationAction negative) {
              this.negativeAction = negative;
      }        
	
      /**
       * Overi login a heslo
       * @param userName
       * @param password
       */
      public void authenticate(final String userName, final String password) {
              // This try only logs exceptions thrown while building dialogs or starting the
              // thread; failures inside the worker are handled by its own catch.
              try {
                      if (!Info.isNetworkAvailable(mgmtActivity)) {
                              // The settings button runs the negative action before opening
                              // settings, so the caller treats the attempt as failed even when the
                              // user goes to fix the connection.
                              AlertDialog.Builder adb = new AlertDialog.Builder(mgmtActivity).setTitle(R.string.synchro_noConnectionTitle).setMessage(R.string.synchro_noConnectionDesc).setPositiveButton(R.string.synchro_settings, new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int which) {
                                                      if (negativeAction != null) {
                                                              negativeAction.onAction();
                                                      }
                                                      mgmtActivity.showInternetSetting();
                                              }
                                      }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                                              public void onClick(DialogInterface dialog, int which) {
                                                      if (negativeAction != null) {
                                                              negativeAction.onAction();
                                                      }
                                              }
                                      });
                              adb.create();                                  
                              adb.show();
                      }else{
                              // Reset on each online attempt so a cancel from an earlier attempt
                              // does not suppress this one's result.
                              authCanceled = false;
                              final ProgressDialog progressDialog = new ProgressDialog(mgmtActivity);
                              progressDialog.setMessage(mgmtActivity.getString(R.string.login_loginDataAuth));
                              progressDialog.setIndeterminate(false);
                              progressDialog.setCancelable(true);
                              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                      public void onCancel(DialogInterface dialog) {
                                              // The flag is set before the negative action, so the
                                              // worker, on seeing it, skips both its success path
                                              // and its own negative call.
                                              authCanceled = true;
                                              if (negativeAction != null) {
                                                      negativeAction.onAction();
                                              }
                                      }
                              });
                              progressDialog.show();

                              // The network work runs off the UI thread; everything in run,
                              // including possitiveAction, executes on this thread.
                              new Thread(new Runnable() {
                                      public void run() {
                                              try {
                                                      // The listener ignores every progress and result
                                                      // report; only isCancel has an effect, and it lets
                                                      // Synchro see the user's cancel.
                                                      Synchro synchro = new Synchro(mgmtActivity, null, mgmtActivity.getCadasCapiVersionTxt(), null, null, new SynchroListener(){
                                                              public boolean isCancel() {
                                                                      return authCanceled;
                                                              }
                                                              public void setStatus(String status, String description) {
                                                              }
                                                              public void setSmallStatus(String status, String description) {
                                                              }
                                                              public void setProgressFinished() {
                                                              }
                                                              public void setProgress(long val, long total) {
                                                              }
                                                              public void setDownloadProgress(long val, long total) {
                                                              }
                                                              public void addResult(String title, String text, boolean isError) {                                                                                  
                                                              }
                                                              public void incUploadSize(long bytesUploaded) {
                                                              }
                                                      });
                                                     

                                                      // The date check runs before the credential check;
                                                      // if it throws, checkAuth is skipped and the catch
                                                      // below handles it.
                                                      CheckDate checkDate = new CheckDate(mgmtActivity, synchro);
                                                      checkDate.checkDate();
                                                      synchro.checkAuth(userName, password);

                                                      // A cancel can arrive while checkAuth is running;
                                                      // the cancel listener has then already run the
                                                      // negative action, so success is not reported.
                                                      if (!authCanceled) {
                                                              mgmtActivity.setAuth(true);
                                                              if (possitiveAction != null) {
                                                                      possitiveAction.onAction();
                                                              }
                                                      }
                                              } catch (Exception e) {
                                                      DebugMessage.println(e);
                                                      // Branches are tried in order and the first match
                                                      // picks the toast: remote-connect errors and unknown
                                                      // exceptions show their own message, I/O errors the
                                                      // incorrect-server text, and a canceled
                                                      // authentication the user-cancel text.
                                                      if (e instanceof RemoteConnectException) {
                                                              mgmtActivity.showToastInUiThread(e.getMessage(), Toast.LENGTH_LONG);
                                                      } else if (e instanceof IOException) {
                                                              mgmtActivity.showToastInUiThread(R.string.login_incorrectServer, Toast.LENGTH_LONG);
                                                      } else if (e instanceof Synchro.AuthenticationCanceledException) {
                                                              mgmtActivity.showToastInUiThread(R.string.login_userCancel, Toast.LENGTH_LONG);
                                                      } else {
                                                              mgmtActivity.showToastInUiThread(e.getMessage(), Toast.LENGTH_LONG);
                                                      }
                                                      if (negativeAction != null) {
                                                              // Skipped after a cancel because onCancel already
                                                              // ran the negative action; without this check it
                                                              // would run twice.
                                                              if (!authCanceled) {
                                                                      negativeAction.onAction();
                                                              }
                                                      }
                                              }
                                              // Reached after both success and failure, since the
                                              // catch does not return, so the progress dialog is
                                              // always closed by the worker.
                                              progressDialog.dismiss();
                                      }
                              }).start();
                      }
              } catch (Exception e) {
                      // Setup failures are only logged; no callback runs in that case.
                      DebugMessage.println(e);
              }
      }
}
