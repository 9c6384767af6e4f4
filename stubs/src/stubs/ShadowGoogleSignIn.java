package stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * STAND-IN (tests and the start only, a Robolectric shadow): Google sign-in, which can't be had
 * here. signIn(email) (or signInResult(email), the sign-in screen's answer) plays the user picking
 * that Google account: it becomes one of the device's Google accounts, as on a phone, and the app's
 * sign-in result (getSignedInAccountFromIntent) and last signed-in account then give it, with every
 * scope asked for; before that, sign-in ends cancelled. Tokens for it: ShadowGoogleAuthUtil.
 */
@Implements(GoogleSignIn.class)
public class ShadowGoogleSignIn {

	private static GoogleSignInAccount account;

	public static void signIn(String email) {
		account = GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account.getAccount(), null, null);
	}

	/**
	 * The result the sign-in screen gives when the user picks that account.
	 */
	public static Intent signInResult(String email) {
		signIn(email);
		return new Intent().putExtra("googleSignInAccount", account);
	}

	static String getSignedInEmail() {
		return account != null ? account.getEmail() : null;
	}

	@Resetter
	public static void reset() {
		account = null;
	}

	@Implementation
	protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return account;
	}

	@Implementation
	protected static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		if (account == null) {
			return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
		}
		return Tasks.forResult(account);
	}

	@Implementation
	protected static boolean hasPermissions(GoogleSignInAccount signedIn, Scope... scopes) {
		return signedIn != null && signedIn.equals(account);
	}
}
