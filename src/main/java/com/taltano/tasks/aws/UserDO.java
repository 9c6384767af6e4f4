/*
 * Maps one row of the Users table for the DynamoDB mapper: userId is the hash key, email is the
 * hash key of the emailIndex global secondary index, and name and pictureUri are plain attributes.
 */
package com.taltano.tasks.aws;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * A user who signed up for sharing, keyed by their identity and found by e-mail.
 */
@DynamoDBTable(tableName = "Users")

public class UserDO {
    private String _userId;
    private String _email;
    private String _name;
    private String _pictureUri;

    /**
     * CognitoSignInTask fills this with the Cognito identity id, the email with the Google account
     * name, and name and picture from the Google profile.
     */
    @DynamoDBHashKey(attributeName = "userId")
    @DynamoDBAttribute(attributeName = "userId")
    public String getUserId() {
        return _userId;
    }

    public void setUserId(final String _userId) {
        this._userId = _userId;
    }

    @DynamoDBIndexHashKey(attributeName = "email", globalSecondaryIndexName = "emailIndex")
    public String getEmail() {
        return _email;
    }

    public void setEmail(final String _email) {
        this._email = _email;
    }

    @DynamoDBAttribute(attributeName = "name")
    public String getName() {
        return _name;
    }

    public void setName(final String _name) {
        this._name = _name;
    }

    @DynamoDBAttribute(attributeName = "pictureUri")
    public String getPictureUri() {
        return _pictureUri;
    }

    public void setPictureUri(final String _pictureUri) {
        this._pictureUri = _pictureUri;
    }

    /**
     * Public no-argument constructor the mapper needs to build instances from loaded rows.
     */
    public UserDO() {

    }
}
