/*
 * Runs sign-in off the main thread and reports back to SignUpActivity on it. doInBackground reads
 * the account name and profile through the activity's GoogleApiClient, exchanges a Google token
 * for a Cognito identity, saves local state, stores the user remotely and starts push
 * registration. It writes the identity into mActivity.mCognitoIdentity, a field the activity and
 * this task share. onPostExecute closes the login dialog, then opens the friend picker or shows a
 * failure toast.
 */
package com.taltano.tasks.aws;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.taltano.tasks.R;
import com.taltano.tasks.TasksApplication;

import java.util.HashMap;
import java.util.Map;

import app.tasks.db.Account2;
import app.tasks.db.TaskDao;

/**
 * Signs the Google account of SignUpActivity in to sharing: the Cognito identity from its Google
 * token, its user record in the shared store, the sharing account (type 2) and the push
 * registration. Then the friend picker opens.
 */
class CognitoSignInTask extends AsyncTask<Void, Void, Boolean> {

    private final SignUpActivity mActivity;

    CognitoSignInTask(SignUpActivity activity) {
        mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Context context = mActivity.getApplicationContext();
        TasksApplication application = (TasksApplication) mActivity.getApplication();
        String email = Plus.AccountApi.getAccountName(mActivity.mGoogleApiClient);
        Person person = Plus.PeopleApi.getCurrentPerson(mActivity.mGoogleApiClient);

        String googleToken = IdentityUtils.getToken(context, email);
        // Without a token nothing is saved, and the false result leads to the toast.
        if (googleToken == null) {
            return false;
        }
        Map<String, String> logins = new HashMap<>();
        logins.put("accounts.google.com", googleToken);
        // The token goes under the Google provider key; refresh then fetches credentials so
        // getIdentityId returns the identity for that login.
        application.getCredentialsProvider().withLogins(logins);
        application.getCredentialsProvider().refresh();
        mActivity.mCognitoIdentity = application.getCredentialsProvider().getIdentityId();

        TaskDao db = TaskDao.getInstance(context);
        Account2 account = db.getAccount();
        // Reuses the existing account row if there is one, so signing in again adds no second
        // account.
        int accountId = account != null ? account.getId() : db.insertAccount(email, 2, false);
        db.close();

        SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("COGNITO_IDENTITY", mActivity.mCognitoIdentity);
        editor.putString("COGNITO_GOOGLE_TOKEN", googleToken);
        editor.putString("PERSON_NAME", person.getDisplayName());
        editor.putBoolean("SHARING_ENABLED", true);
        // A missing value reads as -1 and anything at or below 0 counts as unset, so an already
        // chosen current account is kept.
        if (settings.getInt("CURRENT_ACCOUNT_ID", -1) <= 0) {
            editor.putInt("CURRENT_ACCOUNT_ID", accountId);
        }
        editor.commit();

        UserDO user = new UserDO();
        user.setUserId(mActivity.mCognitoIdentity);
        user.setEmail(email);
        user.setName(person.getDisplayName());
        user.setPictureUri(person.getImage().getUrl());
        new DynamoSyncUtils(context, mActivity.mCognitoIdentity, application).addUser(user);

        context.startService(new Intent(context, GCMRegistrationIntentService.class));
        return true;
    }

    @Override
    protected void onPostExecute(Boolean signedIn) {
        // The dialog may be absent or already closed when the task ends.
        if (mActivity.mLoginDialog != null && mActivity.mLoginDialog.isShowing()) {
            mActivity.mLoginDialog.dismiss();
        }
        if (signedIn) {
            mActivity.startActivityForResult(new Intent(mActivity, FriendPickerActivity.class),
                    SignUpActivity.FRIEND_PICKER_REQUEST_CODE);
        } else {
            Toast.makeText(mActivity, R.string.sharing_sign_in_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
