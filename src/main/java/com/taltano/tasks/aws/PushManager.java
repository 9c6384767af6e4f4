/*
 * Registers this device for push messages through Amazon SNS and publishes messages to endpoints.
 * The constructor builds one SNS client from the given credentials, aimed at the endpoint stored
 * under SNS_ENDPOINT in SETTINGS, or us-east-1 by default. registerDevice gets a GCM token from
 * InstanceID, creates an SNS platform endpoint for that token under the platform application ARN,
 * and marks the endpoint enabled. sendPushRequest publishes a subject and message to any endpoint
 * ARN. Nothing is persisted here: callers keep the ARN that registerDevice returns and pass it
 * back in.
 */
package com.taltano.tasks.aws;

import android.content.Context;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.AuthorizationErrorException;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.EndpointDisabledException;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.google.android.gms.iid.InstanceID;

import app.schedule.TaskUtils;

import java.util.HashMap;
import java.util.Map;

public class PushManager {
    /**
     * Endpoint attribute key that SNS reads to decide whether the endpoint accepts deliveries.
     */
    private static final String SNS_ENDPOINT_ATTRIBUTE_ENABLED = "Enabled";
    private final InstanceID instanceID;
    private final AmazonSNS mSns;
    private String mGcmSenderID;
    private String mPlatformApplicationArn;
    private AWSCredentialsProvider mAwsCredentialsProvider;

    public PushManager(Context context,
                       AWSCredentialsProvider credentialsProvider,
                       ClientConfiguration clientConfiguration,
                       String platformApplicationArn, String gcmSenderID) {

        mSns = new AmazonSNSClient(credentialsProvider, clientConfiguration);
        // The endpoint is read once, so a later change to SNS_ENDPOINT does not affect an existing
        // PushManager.
        mSns.setEndpoint(context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
                .getString("SNS_ENDPOINT", "https://sns.us-east-1.amazonaws.com"));
        mPlatformApplicationArn = platformApplicationArn;

        instanceID = InstanceID.getInstance(context);
        mGcmSenderID = gcmSenderID;
        mAwsCredentialsProvider = credentialsProvider;
    }

    /**
     * Takes the previously known endpoint ARN and returns it unchanged when no GCM token can be
     * obtained, so a failed registration keeps the old value; otherwise the ARN of the endpoint
     * for the current token is returned. Exceptions from the two SNS calls are not caught and
     * reach the caller.
     */
    public String registerDevice(String endpointArn){
        String gcmToken = updateGCMToken();
        Log.v("TASKARY","GCM Token: "+gcmToken);
        if (gcmToken == null) {
            return endpointArn;
        }
        endpointArn = createPlatformArn(gcmToken);
        // SNS returns the existing endpoint when one is created for a token that already has one,
        // and that endpoint's Enabled flag may have been cleared, so it is set explicitly each
        // time.
        setSNSEndpointEnabled(true,endpointArn);
        return endpointArn;
    }

    /**
     * Only authorization and disabled-endpoint errors are caught and logged; any other SNS or
     * client exception propagates to the caller.
     */
    public void sendPushRequest(String endpointArn, String subject, String message) {
        PublishRequest publishRequest = new PublishRequest();
        publishRequest.setTargetArn(endpointArn);

        publishRequest.setMessage(message);
        publishRequest.setSubject(subject);
        Log.v("TASKARY","Pushing message, subject: "+subject+", message: "+message);
        Log.v("TASKARY","Pushing to ARN: "+endpointArn);
        try {
            mSns.publish(publishRequest);
        } catch (AuthorizationErrorException e) {
            TaskUtils.logException("Unable to send push request",e);
        } catch (EndpointDisabledException e) {
            TaskUtils.logException("Endpoint is disabled for push",e);
        }
    }


    /**
     * Any exception is logged and turned into null, which registerDevice treats as keeping the old
     * ARN.
     */
    private String updateGCMToken(){
        String gcmToken = null;
        try {
            gcmToken = instanceID.getToken(mGcmSenderID,
                    "GCM");
        } catch (Exception e) {
            Log.e("TASKARY", "Unable to register with GCM. "
                    + e.getMessage(), e);
        }
        return gcmToken;
    }


    private String createPlatformArn(String gcmToken){
        String endpointArn = null;
        CreatePlatformEndpointRequest createEndpointRequest = new CreatePlatformEndpointRequest();
        createEndpointRequest.setPlatformApplicationArn(mPlatformApplicationArn);

        createEndpointRequest.setToken(gcmToken);
        CreatePlatformEndpointResult createResult = mSns.createPlatformEndpoint(createEndpointRequest);
        endpointArn = createResult.getEndpointArn();

        return endpointArn;
    }

    /** Enable or disable endpoint to receive push message. */
    private void setSNSEndpointEnabled(boolean enabled,String endpointArn) {
        Map<String, String> attribs = new HashMap<String, String>();
        // String.valueOf yields the text true or false, which is the form SNS takes for this
        // attribute.
        attribs.put(SNS_ENDPOINT_ATTRIBUTE_ENABLED,
                String.valueOf(enabled));

        // Set/update enabled attribute.
        SetEndpointAttributesRequest attributesRequest =
                new SetEndpointAttributesRequest();
        attributesRequest.setEndpointArn(endpointArn);
        attributesRequest.setAttributes(attribs);
        mSns.setEndpointAttributes(attributesRequest);
    }

}
