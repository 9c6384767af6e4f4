/*
 * Registers this device for push and records it under the current identity. It looks up a stored
 * DeviceDO by the ANDROID_ID and hands that record's device ARN, or null, to
 * PushManager.registerDevice. It then deletes any stored record and adds a new one holding the
 * returned ARN, the ANDROID_ID and the COGNITO_IDENTITY value.
 */
package com.taltano.tasks.aws;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.taltano.tasks.TasksApplication;

public class GCMRegistrationIntentService extends IntentService {

    public GCMRegistrationIntentService() {
        super("GCMRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ClientConfiguration ccfg = new ClientConfiguration();
        // This client configuration, with its user agent, is used only by the PushManager built
        // below.
        ccfg.setUserAgent("MobileHub YOUR_MOBILEHUB_PROJECT_ID aws-my-sample-app-android-v0.7");

        TasksApplication application = (TasksApplication)getApplication();
        SharedPreferences settings = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        String identityId = settings.getString("COGNITO_IDENTITY", null);

        DynamoSyncUtils dynamoSyncUtils = new DynamoSyncUtils(
                getApplicationContext(), identityId, application);

        final String platformApplicationArn = "arn:aws:sns:us-east-1:YOUR_AWS_ACCOUNT_ID:app/GCM/YOUR_PLATFORM_APPLICATION";
        final String googleCloudSenderId = "YOUR_GCM_SENDER_ID";

        PushManager pushManager = new PushManager(
                getApplicationContext(),
                application.getCredentialsProvider(),
                ccfg,
                platformApplicationArn,
                googleCloudSenderId);

        // ANDROID_ID is the key used to find this device's stored record across registrations.
        final String deviceUuid = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String deviceArn = null;

        DeviceDO existingDevice = dynamoSyncUtils.findDeviceByUUID(deviceUuid);
        if (existingDevice != null) {
            deviceArn = existingDevice.getDeviceId();
            Log.v("TASKARY", "Found existing device ARN: " + deviceArn);
        }

        String lastDeviceArn = pushManager.registerDevice(deviceArn);
        Log.v("TASKARY", "Registered this device for Push: " + lastDeviceArn);

        DeviceDO device;

        // Both branches build a fresh DeviceDO; an existing record is deleted first, so the stored
        // row carries this registration's ARN.
        if (existingDevice == null) {
            device = new DeviceDO();
            device.setDeviceUuid(deviceUuid);
        } else {
            dynamoSyncUtils.deleteDevice(existingDevice);
            device = new DeviceDO();
            device.setDeviceUuid(deviceUuid);
        }
        device.setDeviceId(lastDeviceArn);
        // The user id is null when no identity has been stored yet.
        device.setUserId(identityId);

        dynamoSyncUtils.addDevice(device);
    }
}
