package stubs;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN (tests and the start only, a Robolectric shadow): Google's OAuth tokens, which can't be
 * had here. The account signed in with ShadowGoogleSignIn gets the token tokenFor(account) for any
 * scope (the one TasksApiServer.acceptToken is given); any other account gets none.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

	public static String tokenFor(String accountName) {
		return "stand-in-token:" + accountName;
	}

	@Implementation
	protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		if (accountName == null || !accountName.equals(ShadowGoogleSignIn.getSignedInEmail())) {
			throw new GoogleAuthException("Not signed in: " + accountName);
		}
		return tokenFor(accountName);
	}

	@Implementation
	protected static String getToken(Context context, Account account, String scope) throws GoogleAuthException {
		return getToken(context, account.name, scope);
	}

	@Implementation
	protected static void clearToken(Context context, String token) {
	}
}
