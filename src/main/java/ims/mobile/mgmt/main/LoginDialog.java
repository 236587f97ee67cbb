/*
 * Builds the login dialog and decides how the entered credentials are checked. With a null user
 * name the dialog is in change-user mode: the name field is editable and login checks against the
 * server through Authentication, reopening an empty dialog on failure and storing the credentials
 * and showing the menu on success. With a given name the field is locked to it and login compares
 * with the credentials the activity already holds, showing an error dialog that reopens the same
 * dialog on a mismatch. Canceling and the neutral button finish the activity, while the negative
 * button switches to change-user mode by opening a new dialog.
 */
package ims.mobile.mgmt.main;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;

import ims.mobile.R;

/**
 * dialogove okno s loginem
 * 
 */
public class LoginDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	private EditText loginField;
	private CheckBox rememberCheck;
	private EditText passwdField;
	/**
	 * True when constructed with a null user name; it chooses remote over local checking and hides
	 * the change-user button.
	 */
	private boolean changeUser;
	private final MgmtActivity cadasActivity;

	public LoginDialog(MgmtActivity cadasActivity, String userName) {
		super(cadasActivity);
		this.cadasActivity = cadasActivity;
		if (null == userName) {
			changeUser = true;
		} else {
			changeUser = false;
		}

		setTitle(R.string.login_title);
		// getLoginView creates the three field members, so they exist before the code below sets
		// the name.
		setView(getLoginView());
		setPositiveButton(R.string.login_login, this);
		setNeutralButton(android.R.string.cancel, this);
		if (null != userName) {
			// Only offered when a user is fixed, since in change-user mode there is no user to
			// switch from.
			setNegativeButton(R.string.login_changeUser, this);
		}
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				getCadasActivity().finish();
			}
		}).setIcon(R.drawable.login);

		create();
		// Fixed-user mode: fill in and lock the name, and put the cursor in the password field.
		if (!changeUser) {
			loginField.setText(userName);
			loginField.setEnabled(false);
			passwdField.requestFocus();
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			login();
			break;
		// A fresh dialog with a null name opens in change-user mode; the current dialog closes
		// because of the button click.
		case DialogInterface.BUTTON_NEGATIVE:
			( new LoginDialog(getCadasActivity(), null)).show();
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			// The neutral button, labelled cancel, ends the activity just as canceling the dialog
			// does.
			getCadasActivity().finish();
			break;
		}
	}

	private boolean isChangeUser() {
		return changeUser;
	}

	protected void login() {
		// Both values are trimmed, so leading and trailing spaces in the password are ignored too.
		final String user = loginField.getText().toString().trim();
		final String pass = passwdField.getText().toString().trim();
		if (isChangeUser()) {
			remoteCheckUser(user, pass);
		} else {
			localCheckUser(user, pass);
		}
	}

	private void remoteCheckUser(final String user, final String pass) {
		Authentication auth = new Authentication(getCadasActivity());
		// This action can run on the authentication worker thread, so showing the new dialog is
		// wrapped in a Runnable passed to post rather than done directly.
		auth.setNegativeAuthAction(new Authentication.AuthenticationAction() {
			public void onAction() {
				getCadasActivity().post(new Runnable() {
					public void run() {
						new LoginDialog(getCadasActivity(),
								null).show();
					}
				});
			}
		});
		// Runs on the worker thread: it stores the name, password and remember choice, then posts
		// showMenu.
		auth.setPossitiveAuthAction(new Authentication.AuthenticationAction() {
			public void onAction() {
				MgmtActivity mgmtActivity = getCadasActivity();
				mgmtActivity.setUsername(user);
				mgmtActivity.setPassword(pass);
				mgmtActivity.setRemember(rememberCheck.isChecked());
				mgmtActivity.post(new Runnable() {
					public void run() {
						getCadasActivity().showMenu();
					}
				});
			}
		});
		auth.authenticate(user, pass);
	}

	/**
	 * Kontrola zda je zaskrtnute zapamatovat udaje. - zobrazuje okno zpet na
	 * prihlaseni
	 * 
	 * @param user
	 * @param pass
	 */
	private void localCheckUser(final String user, final String pass) {
		// Exact match against the stored values after trimming; the stored user name must not be
		// null.
		if (getCadasActivity().getUsername().equals(user)
				&& getCadasActivity().getPassword().equals(pass)) {
			MgmtActivity cadasActivity = getCadasActivity();
			cadasActivity.showMenu();
			// The remember flag is only ever switched on here, never turned off.
			if (rememberCheck.isChecked()) {
				cadasActivity.setRemember(true);
			}
		} else {
			AlertDialog.Builder error = new AlertDialog.Builder(getCadasActivity()).setTitle(R.string.login_incorrectLogin).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					// Reopened with the same name, so the field stays locked and only the password
					// can be retyped.
					new LoginDialog(getCadasActivity(), user).show();
				}
			});

			error.create();
			error.show();
		}
	}

	private View getLoginView() {
		LinearLayout view = new LinearLayout(getCadasActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams loginLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		view.setLayoutParams(loginLP);
		loginField = new AppCompatEditText(getCadasActivity());
		loginField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		TableRow.LayoutParams loginLP2 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels: 10 on the left and right, 2 at the bottom, the same for all three
		// fields.
		loginLP2.setMargins(10, 0, 10, 2);
		loginField.setLayoutParams(loginLP2);
		loginField.setHint(R.string.login_username);
		loginField.setSingleLine();
		view.addView(loginField);

		passwdField = new AppCompatEditText(getCadasActivity());
		// The password variation masks the typed characters.
		passwdField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwdField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		TableRow.LayoutParams passwdLP2 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		passwdLP2.setMargins(10, 0, 10, 2);
		passwdField.setLayoutParams(passwdLP2);
		passwdField.setHint(R.string.login_password);
		view.addView(passwdField);

		rememberCheck = new AppCompatCheckBox(getCadasActivity());
		rememberCheck.setText(R.string.pref_remember);
		TableRow.LayoutParams rememberLP2 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		rememberLP2.setMargins(10, 0, 10, 2);                                                                                                   
		rememberCheck.setLayoutParams(rememberLP2);
		view.addView(rememberCheck);
		return view;
	}

	/**
	 * @return the cadasActivity
	 */
	public MgmtActivity getCadasActivity() {
		return cadasActivity;
	}


}
