package stubs;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN (Cognito sign-in can't be had): the app's Cognito credentials. The identity is made
 * from the sign-in token given with withLogins (the same token always gives the same identity, none
 * without a token); the credentials are fixed ones that the replacements in stubs/ accept.
 */
public class CognitoIdentityStandIn extends CognitoCredentialsProvider {

    private final Map<String, String> logins = new HashMap<String, String>();
    private String identityId;

    public CognitoIdentityStandIn(String identityPoolId, Regions region) {
        super(identityPoolId, region);
    }

    @Override
    public void setLogins(Map<String, String> logins) {
        this.logins.clear();
        this.logins.putAll(logins);
        identityId = null;
    }

    @Override
    public AWSCredentialsProvider withLogins(Map<String, String> logins) {
        setLogins(logins);
        return this;
    }

    @Override
    public Map<String, String> getLogins() {
        return logins;
    }

    @Override
    public void refresh() {
        identityId = null;
        for (String token : logins.values()) {
            if (token != null) {
                identityId = "us-east-1:" + UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Override
    public String getIdentityId() {
        if (identityId == null) {
            refresh();
        }
        return identityId;
    }

    @Override
    public AWSSessionCredentials getCredentials() {
        return new BasicSessionCredentials("STANDIN", "STANDIN", "STANDIN");
    }
}
