package app.schedule;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.ArrayList;
import java.util.List;

/**
 * Google sign-in clients for the scopes the app asks for (Tasks, Drive, Gmail) and OAuth
 * credentials of a signed-in account for the Google API clients.
 */
public class AccountManager2 {

	private static final String TASKS = "https://www.googleapis.com/auth/tasks";
	private static final String DRIVE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";
	private static final String DRIVE_READONLY = "https://www.googleapis.com/auth/drive.readonly";
	private static final String GMAIL_READONLY = "https://www.googleapis.com/auth/gmail.readonly";
	private static final String GMAIL_COMPOSE = "https://www.googleapis.com/auth/gmail.compose";

	private final Context context;

	public AccountManager2(Context context) {
		this.context = context;
	}

	private GoogleSignInClient signInClient(String scope, String... moreScopes) {
		Scope[] more = new Scope[moreScopes.length];
		for (int i = 0; i < moreScopes.length; i++) {
			more[i] = new Scope(moreScopes[i]);
		}
		GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestScopes(new Scope(scope), more)
				.build();
		return GoogleSignIn.getClient(context, options);
	}

	/**
	 * Sign-in for Tasks sync, Drive backups and the Gmail inbox.
	 */
	public GoogleSignInClient getSignInClient() {
		return signInClient(TASKS, DRIVE_APPFOLDER, GMAIL_READONLY, GMAIL_COMPOSE);
	}

	/**
	 * Sign-in for reading Gmail.
	 */
	public GoogleSignInClient getReadonlySignInClient() {
		return signInClient(GMAIL_READONLY);
	}

	/**
	 * Sign-in for reading and writing Gmail.
	 */
	public GoogleSignInClient getFullSignInClient() {
		return signInClient(GMAIL_READONLY, GMAIL_COMPOSE);
	}

	/**
	 * Sign-in for picking Drive files.
	 */
	public GoogleSignInClient createSignInClient() {
		return signInClient(DRIVE_READONLY);
	}

	/**
	 * Credential of the last signed-in account.
	 */
	public GoogleAccountCredential getCredential() {
		return getCredential(GoogleSignIn.getLastSignedInAccount(context));
	}

	/**
	 * Credential of the account for the scopes it granted.
	 */
	public GoogleAccountCredential getCredential(GoogleSignInAccount account) {
		List<String> scopes = new ArrayList<String>();
		if (account != null) {
			for (Scope scope : account.getGrantedScopes()) {
				scopes.add(scope.getScopeUri());
			}
		}
		if (scopes.isEmpty()) {
			scopes.add(TASKS);
		}
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, scopes);
		if (account != null) {
			credential.setSelectedAccount(account.getAccount());
		}
		return credential;
	}
}
