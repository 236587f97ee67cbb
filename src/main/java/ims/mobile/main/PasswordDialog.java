/*
 * Builds a password prompt for a named user that checks the entry against the activity's stored
 * password and runs a caller-supplied action on a match. The constructor assembles the dialog; the
 * caller then sets the action with setAction and calls show. A wrong entry shows an error whose OK
 * button opens a fresh prompt with the same action. The user therefore retries until the password
 * matches or the prompt is cancelled.
 */
package ims.mobile.main;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;

import ims.mobile.lib.R;

public class PasswordDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	
	private EditText passwdField;
	private final ProjectActivity ca;
	private ActionListener actionListener;
	private String userName;
	 
	public PasswordDialog (ProjectActivity ca, String userName) {
		super(ca);
		this.ca=ca;
		this.userName = userName;
		setTitle(ca.getString(R.string.password_title, userName));
		setView(getLoginView());
		setPositiveButton(android.R.string.ok, this);
		setNegativeButton(android.R.string.cancel, null);
        setOnCancelListener(null);
		setIcon(R.drawable.login);
		create();
	}

	public void setAction(ActionListener actionListener) {
		this.actionListener = actionListener;
	}
	
	/**
	 * Callers subclass this and override action; the default does nothing.
	 */
	public class ActionListener {
		public void action() {}
	}

	@Override
	public void onClick(final DialogInterface dialog, int which) {
		// Only the OK button is handled here; Cancel has no listener and just closes the dialog.
		switch (which) {

			case DialogInterface.BUTTON_POSITIVE:
				possitive();
				break;
		}
	}

	private void possitive() {
		String pass = passwdField.getText().toString().trim();
		localCheckUser(pass);
	}

	private void localCheckUser(String pass) {

			// The entry is trimmed before the comparison but the stored password is not, and the
			// match is exact and case-sensitive. setAction must have been called before the user
			// confirms.
			if (getCadasActivity().getPassword().equals(pass)) {
                    actionListener.action();
			}
            else {
				AlertDialog.Builder error = new AlertDialog.Builder(getCadasActivity())
					.setTitle(R.string.password_incorrect)
					.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							PasswordDialog pd = new PasswordDialog(getCadasActivity(),userName);
							pd.setAction(actionListener);
							pd.show();
						}
					});
				error.create();
				error.show();
			}

	}

	private View getLoginView() {
		LinearLayout view =  new LinearLayout(getCadasActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		view.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		passwdField = new AppCompatEditText(getCadasActivity());
		// The password variation masks the typed characters.
		passwdField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwdField.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
		TableRow.LayoutParams params2 = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		params2.setMargins(10, 0, 10, 2);
		passwdField.setLayoutParams(params2);	
		passwdField.setHint(R.string.login_password);
		view.addView(passwdField);

		return view;
	}

	public ProjectActivity getCadasActivity() {
		return ca;
	}
	
}
