/*
 * Signs the user in with a Google account through GoogleApiClient and the Plus API, then starts
 * CognitoSignInTask. The client connects in onStart and disconnects in onStop. A click on the
 * sign-in button sets mShouldResolve and reconnects, so onConnectionFailed may launch the
 * resolution flow; its result comes back through onActivityResult with RC_SIGN_IN and triggers
 * another connect. onConnected reads the current person and, on the first connection only, shows a
 * progress dialog and starts the Cognito task. mLoginDialog is dropped on pause and stop, and
 * onResume re-shows it while mSigningIn is set.
 */
package com.taltano.tasks.aws;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.taltano.tasks.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

public class SignUpActivity extends AppCompatActivity implements View.OnClickListener, ConnectionCallbacks, OnConnectionFailedListener {

	private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
	/**
	 * Request code for the resolution flow launched in onConnectionFailed; onActivityResult
	 * matches it to clear mIsResolving and reconnect.
	 */
	private static final int RC_SIGN_IN = 0;
    
	GoogleApiClient mGoogleApiClient;
    private SignInButton mSignInButton;
    
    /**
     * mIsResolving is true while a resolution activity is open, so further failures don't launch
     * another. mShouldResolve is set only by a click and cleared when a resolution is not OK, so
     * failures on the automatic onStart connect only log.
     */
    private boolean mIsResolving = false;
    private boolean mShouldResolve = false;
    /**
     * Makes onConnected start the Cognito task once; onActivityResult clears it when it has to
     * reconnect first.
     */
    private boolean mFirstConnected = false;
    private boolean mSigningIn = false;
    
    private static final int AUTH_CODE_REQUEST_CODE = 1;
    static final int FRIEND_PICKER_REQUEST_CODE = 2;
    
    ProgressDialog mLoginDialog;
    Activity mActivity = this;
    
    private boolean fromTaskScreen = false;
    
    String mCognitoIdentity;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sign_up);

		mSignInButton = findViewById(R.id.sign_in_button);
	    mSignInButton.setOnClickListener(this);

	    mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(new Scope("profile")).build();

	    fromTaskScreen = getIntent().getBooleanExtra("FROM_TASK_SCREEN", false);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    mGoogleApiClient.connect();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    mGoogleApiClient.disconnect();
	    // The dialog belongs to this activity's window, so it is dismissed and its reference
	    // dropped as the activity leaves the screen.
	    if (mLoginDialog != null && mLoginDialog.isShowing()) {
			mLoginDialog.dismiss();
		}
	    mLoginDialog = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mLoginDialog != null && mLoginDialog.isShowing()) {
			mLoginDialog.dismiss();
		}
		mLoginDialog = null;
	}
	
	@Override
	public void onClick(View view) {
	    if (view.getId() == R.id.sign_in_button) {
	      onSignInClicked();
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.v("TASKARY", "onResume, signingIn: " + mSigningIn);
		// Rebuilds the dialog cleared in onPause, and skips this if a dialog is already showing.
		if (mSigningIn && (mLoginDialog == null || !mLoginDialog.isShowing())) {
			mLoginDialog = new ProgressDialog(this);
			mLoginDialog.setMessage("Signing in to your account..");
			mLoginDialog.setIndeterminate(true);
			mLoginDialog.show();
		}
	}

	public void finishSwitch() {
		this.finish();
	}
	
	private void onSignInClicked() {
	    // User clicked the sign-in button, so begin the sign-in process and automatically
	    // attempt to resolve any errors that occur.
	    mShouldResolve = true;
	    mGoogleApiClient.connect();
	  }
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d("TASKARY", "onConnectionFailed:" + result);

		// Resolves only when the user asked to sign in and no resolution is running. If the
		// resolution intent can't be sent, the flag is reset and the client reconnects, which
		// leads back here with a fresh result.
		if (!mIsResolving && mShouldResolve) {
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(this, RC_SIGN_IN);
					mIsResolving = true;
				} catch (IntentSender.SendIntentException e) {
					Log.e("TASKARY", "Could not resolve ConnectionResult.", e);
					mIsResolving = false;
					mGoogleApiClient.connect();
				}
			} else {
				Toast.makeText(getApplicationContext(), "Unable to connect to Google", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// If no current person is returned, nothing happens and mFirstConnected stays unchanged.
		if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
			Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
			String personName = currentPerson.getDisplayName();
			@SuppressWarnings("unused")
			String personPhoto = currentPerson.getImage().getUrl();
			@SuppressWarnings("unused")
			String personGooglePlusProfile = currentPerson.getUrl();
			Log.v("TASKARY", "Got person details: " + personName + ": " + Plus.AccountApi.getAccountName(mGoogleApiClient));

			// Later connections, such as the one in onStart after the activity was stopped, skip
			// the dialog and task because the flag is already true.
			if (!mFirstConnected) {
				mLoginDialog = new ProgressDialog(this);
				mLoginDialog.setMessage("Signing in to your account..");
				mLoginDialog.setIndeterminate(true);
				mLoginDialog.show();
				
				CognitoSignInTask task = new CognitoSignInTask(this);
	            task.execute((Void) null);
			}
			
			mFirstConnected = true;
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
	    Log.d("TASKARY", "onActivityResult:" + requestCode + ":" + responseCode + ":" + intent);
		if (requestCode == RC_SIGN_IN) {
			// If the error resolution was not successful we should not resolve further.
	      	if (responseCode != RESULT_OK) {
	      		mShouldResolve = false;
	      	}
	      	// The client reconnects either way. With mShouldResolve cleared, a new failure is only
	      	// logged.
	      	mIsResolving = false;
	      	mGoogleApiClient.connect();
		} else if (requestCode == AUTH_CODE_REQUEST_CODE) {
			// An OK result starts the task at once on a live connection. Otherwise mFirstConnected
			// is cleared and the client reconnects, so onConnected starts it.
			if (responseCode == RESULT_OK) {
				if (mGoogleApiClient.isConnected()) {
					mLoginDialog = new ProgressDialog(this);
					mLoginDialog.setMessage("Signing in to your account..");
					mLoginDialog.setIndeterminate(true);
					mLoginDialog.show();
					
					CognitoSignInTask task = new CognitoSignInTask(this);
			        task.execute((Void) null);
				} else {
					mFirstConnected = false;
					mGoogleApiClient.connect();
				}
			}
	    } else if (requestCode == FRIEND_PICKER_REQUEST_CODE) {
	    	// Reports success to the caller and closes sign-up.
	    	setResult(RESULT_OK);
	    	finish();
	    }
	}
}
