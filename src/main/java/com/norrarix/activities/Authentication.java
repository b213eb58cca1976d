/*
 * Login screen that also handles sign-up and password reminders, all shown as panes of one
 * ViewFlipper; it runs as the account authenticator activity. After the logo slide animation ends,
 * the login pane is revealed. Clicks then move between panes with slide animations, check each
 * form, show a loading indicator and hand the input to User methods. finalizeAuth takes a Session
 * and stores its authentication intent as both the authenticator result and the activity result.
 * The whole UI is built only when the caller passes an account type extra.
 */
package com.norrarix.activities;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norrarix.R;
import com.norrarix.dialogs.Alert;
import com.norrarix.resources.Session;
import com.norrarix.resources.User;
import com.norrarix.utils.Application;
import com.norrarix.utils.db.DbHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Authentication extends AccountAuthenticatorActivity implements View.OnClickListener {
	public static final String INTENT_ACCOUNT_TYPE = "ACCOUNT_TYPE";
	public static final String INTENT_AUTHTOKEN_TYPE = "AUTH_TYPE";
	public static final String INTENT_ACCOUNT_ISNEW = "ACCOUNT_ISNEW";
	private static final String TAG = "Activity.Authentication";
	/**
	 * Account type read from the launching intent; its presence is what decides whether the screen
	 * is built at all.
	 */
	private String cAccountType;
	/**
	 * Token type from the intent, defaulting to "FULL_ACCESS" when the caller gives none.
	 */
	private String cAuthTokenType;
	EditText email;
	EditText password;
	EditText signUpEmail;
	EditText signUpPassword;
	EditText vsignupPassword;
	EditText forgetPwdEmail;
	Button login;
	Button submitSignup;
	Button cancelSignup;
	Button submitForgetPwd;
	Button cancelForgetPwd;
	TextView forgetPwd;
	TextView signUp;
	LinearLayout loginMenu;
	LinearLayout forgetPwdMenu;
	ViewFlipper viewFlipper;
	ImageView logo;
	/**
	 * Logo slide animation; its end listener reveals the login pane.
	 */
	Animation anim;
	/**
	 * The in and out animations are kept as fields, so a flip reuses the last pair loaded whenever
	 * the current pane doesn't match the one its branch expects.
	 */
	Animation in;
	Animation out;
	// Email Pattern
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX = 
        Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.setContext(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		cAccountType = getIntent().getStringExtra(INTENT_ACCOUNT_TYPE);
		cAuthTokenType = getIntent().getStringExtra(INTENT_AUTHTOKEN_TYPE);
		// Without an account type no layout is set and initialize is skipped, so none of the view
		// fields are assigned.
		if (cAccountType != null) {
			if (cAuthTokenType == null) {
				cAuthTokenType = "FULL_ACCESS";
			}
		    setContentView(R.layout.activity_authentication);
			initialize();
		 }
	}
	
	/* Initialize variable */
	private void initialize() {
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		login = (Button) findViewById(R.id.loginButton);
		login.setOnClickListener(this);
		loginMenu = (LinearLayout) findViewById(R.id.loginMenu);
		// Login pane, forget-password pane and sign-up link start hidden and are shown by
		// animationSlideListener once the logo animation finishes.
		loginMenu.setVisibility(View.INVISIBLE);
		forgetPwdMenu = (LinearLayout) findViewById(R.id.forgetPwdMenu);
		forgetPwdMenu.setVisibility(View.INVISIBLE);
		signUp = (TextView) findViewById(R.id.tvSignUp);
		signUp.setOnClickListener(this);
		signUp.setVisibility(View.INVISIBLE);
		forgetPwd = (TextView) findViewById(R.id.tvForgetPwd);
		forgetPwd.setOnClickListener(this);	
		viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		forgetPwdEmail = (EditText) findViewById(R.id.etForgetPwdEmail);
		signUpEmail = (EditText) findViewById(R.id.etSignUpEmail);
		signUpPassword = (EditText) findViewById(R.id.etSignUpPwd);
		vsignupPassword = (EditText) findViewById(R.id.etSignUpVerifyPwd);
		submitSignup = (Button) findViewById(R.id.bSignUpSubmit);
		submitSignup.setOnClickListener(this);
		cancelSignup = (Button) findViewById(R.id.bSignUpCancel);
		cancelSignup.setOnClickListener(this);
		submitForgetPwd = (Button) findViewById(R.id.bForgetPwdSubmit);
		submitForgetPwd.setOnClickListener(this);
		cancelForgetPwd = (Button) findViewById(R.id.bForgetPwdCancel);
		cancelForgetPwd.setOnClickListener(this);
		TextView tnc = (TextView) findViewById(R.id.tnc);
		tnc.setOnClickListener(this);
		logo = (ImageView) findViewById(R.id.logo);
		anim = AnimationUtils.loadAnimation(this, R.anim.slide_middle_to_top);
		logo.startAnimation(anim);
		// The listener is attached right after startAnimation; the animation plays on later
		// frames, so its end callback still reaches this listener.
		anim.setAnimationListener(animationSlideListener);
	}
	
	/* On Clicked */
	@Override
	public void onClick(View view) {
		// Id of the flipper's visible pane, used to decide whether fresh slide animations are
		// loaded before flipping.
		int curViewId = viewFlipper.getCurrentView().getId();
		switch (view.getId()) {
			case R.id.loginButton :
				/* if form is valid */
				if(isLoginFormValid()) {
					Application.showLoading(R.string.message_waiting);
					String username = email.getText().toString();
					String userPwd = password.getText().toString();
					// Passes this activity along with the credentials; the loading indicator shown
					// above stays up until other code dismisses it.
					User.doLogin(this, username, userPwd);
				}
				break;
			case R.id.tvForgetPwd:
				if(R.id.loginMenu == curViewId){
					in = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
					out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
				}
			    viewFlipper.setInAnimation(in);
			    viewFlipper.setOutAnimation(out);
				// The forget-password pane is reached by flipping backward and left from login,
				// and its cancel button flips forward again with right-hand animations.
				viewFlipper.showPrevious();
				// Copies a typed login email into the reminder form so the user need not retype
				// it; the login password is cleared either way.
				if(!email.getText().toString().isEmpty()){
					forgetPwdEmail.setText(email.getText().toString());
				}
				password.setText("");
				signUp.setVisibility(View.INVISIBLE);
				break;
			case R.id.bForgetPwdCancel:
				if(R.id.forgetPwdMenu == curViewId){
					in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
					out = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
				}
			    viewFlipper.setInAnimation(in);
			    viewFlipper.setOutAnimation(out);
				viewFlipper.showNext();
				signUp.setVisibility(View.VISIBLE);
				forgetPwdEmail.setText("");
				break;
			case R.id.bForgetPwdSubmit:
				if(isForgetPwdFormValid()) {
					Application.showLoading(R.string.message_waiting);
					User.doRemind(forgetPwdEmail.getText().toString());
				}
				break;
			case R.id.tvSignUp:
				
				if(R.id.loginMenu == curViewId){
					in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
					out = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
					Log.i(TAG,"ready to signup");
				}
			    viewFlipper.setInAnimation(in);
			    viewFlipper.setOutAnimation(out);
				// Sign-up is reached by flipping forward from login, and its cancel button flips
				// back; the login fields are cleared on the way in.
				viewFlipper.showNext();
				email.setText("");
				password.setText("");
				signUp.setVisibility(View.INVISIBLE);
				break;
			case R.id.bSignUpCancel:
				if(R.id.signUpMenu == curViewId){
					in = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
					out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
				}
			    viewFlipper.setInAnimation(in);
			    viewFlipper.setOutAnimation(out);
				viewFlipper.showPrevious();
				signUp.setVisibility(View.VISIBLE);
				signUpEmail.setText("");
				signUpPassword.setText("");
				vsignupPassword.setText("");
				break;
			case R.id.bSignUpSubmit:
				if(isSignupFormValid()) {
					Application.showLoading(R.string.message_waiting);
					// These locals shadow the email and password fields of the login form.
					String email = signUpEmail.getText().toString();
					String password = signUpPassword.getText().toString();
					String vpassword = vsignupPassword.getText().toString();
					User.doSignUp(email, password, vpassword);
				}
				break;
			case R.id.tnc: {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the terms URI from string resources in whatever app handles ACTION_VIEW
				// for it.
				intent.setData(Uri.parse(getString(R.string.uri_tc)));
				startActivity(intent);
				break;
			}
		}
	}
	
	/**
	 * Checks the email first, then that the password is non-empty, and raises an alert for the
	 * first failure only.
	 */
	private boolean isLoginFormValid()
	{
		boolean bLoginFormValid = false;
		if(!validate(email.getText().toString())){
			Alert.show(R.string.alert_title_fail, R.string.alert_signin_emailInvalid, TAG);
		}else if(password.getText().toString().isEmpty()){
			Alert.show(R.string.alert_title_fail, R.string.alert_signin_passwordInvalid, TAG);
		}else{
			bLoginFormValid = true;
		}
		
		return bLoginFormValid;
	}
	
	private boolean isSignupFormValid()
	{
		boolean bSignupFormValid = false;
		if(!validate(signUpEmail.getText().toString())){
			Alert.show(R.string.alert_title_fail, R.string.alert_signup_emailInvalid, TAG);
		}else if(signUpPassword.length() <= 6){
			Alert.show(R.string.alert_title_fail, R.string.alert_signup_passwordInvalid, TAG);
		}else if(!signUpPassword.getText().toString().equals(vsignupPassword.getText().toString())){
			Alert.show(R.string.alert_title_fail, R.string.alert_signup_vpasswordInvalid, TAG);
		}else{
			bSignupFormValid = true;
		}
		
		return bSignupFormValid;
	}
	
	private boolean isForgetPwdFormValid()
	{
		boolean bForgetPwdFormValid = false;
		if(!validate(forgetPwdEmail.getText().toString())){
			// Reuses the sign-in invalid-email message for the reminder form.
			Alert.show(R.string.alert_title_fail, R.string.alert_signin_emailInvalid, TAG);
		}else{
			bForgetPwdFormValid = true;
		}
		
		return bForgetPwdFormValid;
	}
	
	 private boolean validate(final String address) {
		    Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(address);
		    return matcher.find();
	 }
	 
	@Override
	public void onBackPressed() {
		// Sends the task to the background instead of finishing, so back never leaves this screen
		// with no result.
		moveTaskToBack(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		DbHelper.closeInstance();
	}
	
	/**
	 * Sets up the account, then passes the session's authentication intent extras as the
	 * authenticator result and the intent itself as RESULT_OK. It does not call finish.
	 */
	public void finalizeAuth(Session session) {
		Application.setupAccount();
		Log.i("Activity.Authentication", "Current auth token received");
		Log.i("Activity.Authentication", "Expire of auth token is on: " + session.getTokenExpire());
		setAccountAuthenticatorResult(session.getSessionAuthenticationIntent().getExtras());
		setResult(AccountAuthenticatorActivity.RESULT_OK, session.getSessionAuthenticationIntent());
	}
	
	Animation.AnimationListener animationSlideListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			loginMenu.setVisibility(View.VISIBLE);
			// Shows child 1 of the flipper, which the click handling treats as the login pane
			// sitting between the forget-password and sign-up panes.
			viewFlipper.setDisplayedChild(1);
			signUp.setVisibility(View.VISIBLE);
		}

	};
}
