/*
 * Maps one row of the Devices table for the DynamoDB mapper: deviceId is the hash key, while
 * deviceUuid and userId are the hash keys of the uuidIndex and userIndex global secondary indexes,
 * so devices can be queried by install id or by user.
 */
package com.taltano.tasks.aws;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * A device registered for push: its endpoint (deviceId), its install id (deviceUuid) and its user.
 */
@DynamoDBTable(tableName = "Devices")

public class DeviceDO {
    private String _deviceId;
    private String _deviceUuid;
    private String _userId;

    @DynamoDBHashKey(attributeName = "deviceId")
    @DynamoDBAttribute(attributeName = "deviceId")
    public String getDeviceId() {
        return _deviceId;
    }

    public void setDeviceId(final String _deviceId) {
        this._deviceId = _deviceId;
    }

    @DynamoDBIndexHashKey(attributeName = "deviceUuid", globalSecondaryIndexName = "uuidIndex")
    public String getDeviceUuid() {
        return _deviceUuid;
    }

    public void setDeviceUuid(final String _deviceUuid) {
        this._deviceUuid = _deviceUuid;
    }

    @DynamoDBIndexHashKey(attributeName = "userId", globalSecondaryIndexName = "userIndex")
    public String getUserId() {
        return _userId;
    }

    public void setUserId(final String _userId) {
        this._userId = _userId;
    }

    /**
     * The mapper needs this public no-argument constructor to create instances when it loads rows.
     */
    public DeviceDO() {

    }
}
