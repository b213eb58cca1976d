/*
 * Change-password form with current, new and verify fields. Each edit re-runs isChgPwdFormValid,
 * and only a passing form enables Submit. Submit checks the typed current password against the
 * stored account password before calling User.updatePassword. The outcome comes back as an
 * ACTION_CHANGEPWD broadcast, handled by a receiver that exists only between onResume and onPause.
 * On a completed extra the activity finishes with RESULT_OK; any other broadcast shows a failure
 * toast.
 */
package com.norrarix.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norrarix.R;
import com.norrarix.dialogs.Alert;
import com.norrarix.resources.User;
import com.norrarix.utils.Application;
import com.norrarix.utils.db.DbHelper;

public class ChangePwd extends FoboActivity implements View.OnClickListener {
	public final static String ACTION_CHANGEPWD = "com.norrarix.activities.ACTION_CHANGEPWD";
	public final static String EXTRA_CHANGEPWD_COMPLETED = "com.norrarix.activities.EXTRA_CHANGEPWD_COMPLETED";
	public final static String EXTRA_CHANGEPWD_FAILED = "com.norrarix.activities.EXTRA_CHANGEPWD_FAILED";
	private static final String TAG = "Activity.ChangePwd";
	/**
	 * Reference to this activity used from the anonymous receiver to set the result and finish.
	 */
	private FoboActivity self = this;
	private EditText password;
	private EditText newPassword;
	private EditText vNewPassword;
	private Button submit;
	private Button cancel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.setContext(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_changepwd);
		initialize();
	}
	
	/* Initialize variable */
	private void initialize() {
		password = (EditText) findViewById(R.id.chgPassword);
		password.addTextChangedListener(new GenericTextWatcher());
		newPassword = (EditText) findViewById(R.id.chgNewPassword);
		newPassword.addTextChangedListener(new GenericTextWatcher());
		vNewPassword = (EditText) findViewById(R.id.chgVerifyNewPassword);
		vNewPassword.addTextChangedListener(new GenericTextWatcher());
		submit = (Button) findViewById(R.id.btnSubmit);
		// Starts disabled because empty fields can't pass isChgPwdFormValid.
		submit.setEnabled(false);
		submit.setOnClickListener(this);
		cancel = (Button) findViewById(R.id.btnCancel);
		cancel.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        registerChgPwdIntentFilter();
        // The hint is formatted with 7, the minimum new-password length that isChgPwdFormValid
        // accepts (more than 6).
        Toast.makeText(this, String.format(getString(R.string.toast_chgpwd_hint), 7), Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; the receiver is registered again on every
		// resume.
		this.unregisterReceiver(this.chgPwdBroadcastListener);
	}
	
	/* On Clicked */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnSubmit:
				String cPassword = password.getText().toString();
				// The current password must equal the stored account password exactly; otherwise
				// an alert is shown and nothing is sent.
				if( cPassword.equals(Application.getAccountPassword()) ) {
					Application.showLoading(R.string.message_waiting);
					String nPassword = newPassword.getText().toString();
					User.updatePassword(nPassword);
				} else {
					Alert.show(R.string.alert_title_error, R.string.alert_chgpwd_wrongPwd, TAG);
				}
				break;
			case R.id.btnCancel:
				finish();
				break;
		}
	}
	
	private boolean isChgPwdFormValid(){
		// Requires current password longer than 3, new password of at least 7, verify equal to
		// new, and new different from current. Example: current "abcd", new and verify "abcdefg"
		// gives true; new "abcd" fails on length.
		return password.length() > 3 && newPassword.length() > 6 
				&& newPassword.getText().toString().equals(vNewPassword.getText().toString())
				&& !newPassword.getText().toString().equals(password.getText().toString());
	}

	@Override
	public void onBackPressed() {
		// Unlike the login screen, back simply closes this one.
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DbHelper.closeInstance();
	}
	
	/* Generic TextWatcher to attach to EditText(s) to monitor change.
	 * Actually, the only method that monitors changes is onTextChanged
	 *  
	 */
	private class GenericTextWatcher implements TextWatcher {

	    @Override
	    public void afterTextChanged(Editable s) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	// Any edit in any of the three fields re-evaluates the whole form.
	    	submit.setEnabled(isChgPwdFormValid());                                    
	    }
	}
	
	private BroadcastReceiver chgPwdBroadcastListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Zero means no toast; the completed path finishes instead of toasting.
        	int message = 0;
        	if( intent.hasExtra(ChangePwd.EXTRA_CHANGEPWD_COMPLETED) ) {
        		self.setResult(Activity.RESULT_OK);
        		self.finish();
        		
        	} else {
        		message = R.string.toast_chgpwd_failed;
        	}
        	if( message != 0 )
        		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
	};
    
    private void registerChgPwdIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CHANGEPWD);
        registerReceiver(this.chgPwdBroadcastListener, filter);
    }
}
