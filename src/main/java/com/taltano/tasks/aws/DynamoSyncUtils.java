/*
 * Copies local tasks, lists, locations, attachments, contacts, assignments and friend invitations
 * from the TaskDao store into DynamoDB through a DynamoDBMapper, and reads remote records back for
 * the rest of the sync code. Every remote call has the same shape. It tries once, and on a Cognito
 * NotAuthorizedException or any service error with HTTP status 400 it calls handleAuthException to
 * refresh the stored token and tries exactly once more, letting a second failure reach the caller.
 * Other service errors are swallowed, so loads and queries return null and saves do nothing.
 * pushTask is the main entry point: it writes the task record first, then updateAssigned,
 * updateFiles and updateLocations attach dependent records keyed by the task's remote id. Pending
 * deletions arrive as Reminder rows: the remote record is deleted, a DeletionDO marker is written,
 * and the row is removed from the local queue.
 */
package com.taltano.tasks.aws;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.taltano.tasks.TasksApplication;
import com.taltano.tasks.calendar.CalendarContactFinder;
import com.taltano.tasks.data.Assignee;
import com.taltano.tasks.data.Contact;
import com.taltano.tasks.data.InboxItem;
import com.taltano.tasks.data.SharedCompletion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.schedule.TaskUtils;
import app.tasks.db.Account2;
import app.tasks.db.Location2;
import app.tasks.db.Reminder;
import app.tasks.db.Task2;
import app.tasks.db.TaskContact;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskFile;
import app.tasks.db.TaskList2;

public class DynamoSyncUtils
{
    /**
     * Mapper behind every load, save, delete, query and scan. The first constructor takes it from
     * the caller; the second builds it over the application's credentials provider.
     */
    private DynamoDBMapper mDynamoDBMapper;
    /**
     * Current user's Cognito identity id. It is written as the user id on the records these
     * methods build, except the friend-side marker in createInboxDeletion. getRegisteredContacts
     * and pushInboxTask compare it with record owners to leave out the current user.
     */
    private String mCognitoIdentity;
    /**
     * Uploads type-0 attachment content in updateFiles; only the second constructor creates it.
     */
    private S3SyncUtils mS3SyncUtils;
    /**
     * Supplies the credentials provider for every PushManager and is passed to the token refresh.
     * Only the second constructor sets it, so after the first constructor it is null.
     */
    private TasksApplication mApplication;
    /**
     * Used for TaskDao lookups, the SETTINGS preferences and the phone contact finder.
     */
    private Context mContext;

    /**
     * Builds the helper around a mapper supplied by the caller. mApplication and mS3SyncUtils stay
     * null, so the push notifications in updateAssigned, sendPushToUser and saveFriend, and type-0
     * uploads in updateFiles, need the other constructor because they dereference one of these
     * fields.
     */
    public DynamoSyncUtils(Context context, DynamoDBMapper mapper, String identity)
    {
        mContext = context;
        mDynamoDBMapper = mapper;
        mCognitoIdentity = identity;
    }

    /**
     * Builds a DynamoDB client signed with the application's credentials provider, wraps it in a
     * mapper and creates the S3 helper, so every method of the class can run.
     */
    public DynamoSyncUtils(Context context, String identity, final TasksApplication application)
    {
        mContext = context;
        mCognitoIdentity = identity;
        mApplication = application;

        // Instantiate a DynamoDBClient to be used to sync Tasks to user's table.
        final ClientConfiguration ddbClientConfiguration = new ClientConfiguration();

        // Sets a fixed user-agent string on each request from this client. The PushManager setups
        // below build an identical configuration of their own.
        ddbClientConfiguration
                .setUserAgent("MobileHub YOUR_MOBILE_HUB_PROJECT_ID aws-my-sample-app-android-v0.7");

        final AmazonDynamoDBClient ddbClient = new AmazonDynamoDBClient(
                application.getCredentialsProvider(),
                ddbClientConfiguration);
        // DYNAMODB_ENDPOINT in the SETTINGS preferences can override the endpoint; without that
        // key the client uses the built-in regional endpoint.
        ddbClient.setEndpoint(context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
                .getString("DYNAMODB_ENDPOINT", "https://dynamodb.us-east-1.amazonaws.com"));

        // Use this client in a DynamoDBMapper.

        mDynamoDBMapper = new DynamoDBMapper(ddbClient);

        // Created only here; updateFiles relies on it to upload type-0 attachments.
        mS3SyncUtils = new S3SyncUtils(context, application);
    }

    /**
     * Loads a task record by its remote key. On NotAuthorizedException, or on an
     * AmazonServiceException with status 400, the token is refreshed and the load repeated once,
     * and an exception from that repeat reaches the caller. Any other service error is dropped and
     * null is returned. The mapper also returns null when no record matches, so callers such as
     * pushTask and deleteTask handle both cases the same way.
     */
    public TaskDO loadTask(String remoteId)
    {
        TaskDO record = null;

        try
        {
            record = mDynamoDBMapper.load(TaskDO.class, remoteId);
        }
        catch (NotAuthorizedException ex)
        {
            // NotAuthorizedException is caught first because it is the narrower subtype of
            // AmazonServiceException; putting the two catch blocks the other way round would not
            // compile.
            handleAuthException();
            record = mDynamoDBMapper.load(TaskDO.class, remoteId);
        }
        catch (AmazonServiceException ex)
        {
            // Any 400 response triggers a token refresh and a retry, whatever its error code.
            // Other statuses, for example a 500, leave record null.
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                record = mDynamoDBMapper.load(TaskDO.class, remoteId);
            }

        }

        return record;
    }

    /**
     * Writes a task record with the same refresh-and-retry-once rule. A non-400 service error is
     * swallowed, so pushTask goes on reading the record's id as if the save had succeeded.
     */
    public void saveTask(TaskDO task)
    {
        try
        {
            mDynamoDBMapper.save(task);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.save(task);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.save(task);
            }
        }
    }

    /**
     * Loads a list record by remote key for pushList and deleteList. It returns null both for a
     * missing record and for a swallowed non-400 error.
     */
    public ListsDO loadList(String remoteId)
    {
        ListsDO record = null;

        try
        {
            record = mDynamoDBMapper.load(ListsDO.class, remoteId);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            record = mDynamoDBMapper.load(ListsDO.class, remoteId);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                record = mDynamoDBMapper.load(ListsDO.class, remoteId);
            }

        }

        return record;
    }

    /**
     * Saves a list record. For a new list, pushList reads ldo.getId() right after this call and
     * stores it as the local remote id.
     */
    public void saveList(ListsDO list)
    {
        try
        {
            mDynamoDBMapper.save(list);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.save(list);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.save(list);
            }
        }

    }

    /**
     * Loads a task-contact record by remote key. Within this class only deleteTaskContact calls
     * it, because updateContacts always builds fresh records.
     */
    public ContactDO loadContact(String remoteId)
    {
        ContactDO record = null;

        try
        {
            record = mDynamoDBMapper.load(ContactDO.class, remoteId);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            record = mDynamoDBMapper.load(ContactDO.class, remoteId);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                record = mDynamoDBMapper.load(ContactDO.class, remoteId);
            }

        }

        return record;

    }

    /**
     * Saves one task-contact record. updateContacts reads the record's id afterwards and stores it
     * as the local contact's remote id.
     */
    public void saveContact(ContactDO contact)
    {
        try
        {
            mDynamoDBMapper.save(contact);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.save(contact);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.save(contact);
            }
        }

    }

    /**
     * Stores a deletion marker built by createDeletion or createInboxDeletion, retrying once after
     * a token refresh.
     */
    public void saveDeletion(DeletionDO deletion)
    {
        try
        {
            mDynamoDBMapper.save(deletion);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.save(deletion);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.save(deletion);
            }
        }

    }

    /**
     * Deletes whatever mapped record is passed in; the mapper finds the item from the object's key
     * fields. The pending-deletion handlers pass the record they have just loaded.
     */
    public void deleteObject(Object object)
    {
        try
        {
            mDynamoDBMapper.delete(object);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.delete(object);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.delete(object);
            }
        }
    }

    /**
     * Loads an inbox record by remote key for deleteOutboxTask and pushInboxTask. It returns null
     * for a missing record or a swallowed non-400 error.
     */
    public InboxDO loadInboxTask(String remoteId)
    {
        InboxDO record = null;

        try
        {
            record = mDynamoDBMapper.load(InboxDO.class, remoteId);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            record = mDynamoDBMapper.load(InboxDO.class, remoteId);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                record = mDynamoDBMapper.load(InboxDO.class, remoteId);
            }

        }

        return record;
    }

    /**
     * Saves an inbox record. updateAssigned reads its id afterwards to link the local completion.
     */
    public void saveInbox(InboxDO record)
    {
        try
        {
            mDynamoDBMapper.save(record);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.save(record);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.save(record);
            }
        }

    }

    /**
     * Pushes locations in two passes. The first walks every stored location, not only this task's:
     * rows without a remote id get a new LocationDO whose id is copied back, and rows with one are
     * overwritten if the remote record still exists, otherwise skipped and left dirty. The second
     * pass links this task to its locations through TaskLocationDO records. The order matters,
     * because a location created in the first pass then has the remote id the second pass needs,
     * instead of ending in the "not pushed" branch.
     */
    public void updateLocations(Task2 task)
    {
        TaskDao db = TaskDao.getInstance(mContext);
        List<Location2> locations = db.getLocations();

        for(Location2 location : locations)
        {
            // A null or empty remote id marks a location that has never been pushed.
            if (location.getRemoteId() == null || location.getRemoteId().equals(""))
            {
                final LocationDO locationDO = new LocationDO();
                locationDO.setUserId(mCognitoIdentity);
                locationDO.setLatitude(location.getLatitude());
                locationDO.setLongitude(location.getLongitude());
                locationDO.setDescription(location.getDescription());
                locationDO.setUpdated(System.currentTimeMillis());
                // The remote id is read from locationDO only after saveLocation and is stored on
                // the local row, so the next sync takes the update branch for this location.
                saveLocation(locationDO);
                location.setDirty(false);
                location.setRemoteId(locationDO.getId());
                db.updateLocation(location);
            }
            else
            {
                // Loading before writing keeps fields this branch does not set, such as the user
                // id written at creation.
                LocationDO locationDO = loadLocation(location.getRemoteId());
                if (locationDO != null)
                {
                    locationDO.setLatitude(location.getLatitude());
                    locationDO.setLongitude(location.getLongitude());
                    locationDO.setDescription(location.getDescription());
                    locationDO.setUpdated(System.currentTimeMillis());
                    saveLocation(locationDO);
                    location.setDirty(false);
                    db.updateLocation(location);
                }
            }
        }

        // Rows returned here carry the remote id of the task-location link, not of the location;
        // the location's own remote id is re-read below through its local id.
        List<Location2> locationList =  db.getLocationsForTask(task);
        Log.v("TASKARY", "Found " + locationList.size() + " locations for task " + task.getTitle());

        for(Location2 location : locationList)
        {
            if (location.getRemoteId() == null || location.getRemoteId().equals(""))
            {
                TaskLocationDO taskLocationDO = new TaskLocationDO();
                Location2 l = db.getLocation(location.getLocalId());
                // The link needs the location's remote id. l is null when the location row no
                // longer exists, and a null remote id means the location has no remote record yet;
                // both cases are only logged and the row stays dirty.
                if (l != null && l.getRemoteId() != null)
                {
                    taskLocationDO.setLocationId(l.getRemoteId());
                    taskLocationDO.setTaskId(task.getDynamoId());
                    taskLocationDO.setUpdated(System.currentTimeMillis());
                    taskLocationDO.setUserId(mCognitoIdentity);
                    Log.v("TASKARY", "Saving task location");
                    saveTaskLocation(taskLocationDO);
                    location.setDirty(false);
                    location.setRemoteId(taskLocationDO.getId());
                    db.updateTaskLocation(task, location);
                }
                else if (l == null)
                {
                    Log.e("TASKARY", "Can't save new task location, location is not found");
                }
                else
                {
                    Log.e("TASKARY", "Can't save new task location, location is not pushed: " + l.getDescription());
                }
            }
            else
            {
                Log.v("TASKARY", "Looking for Task location: " + location.getRemoteId());

                // An existing link is reloaded and rewritten with the current location and task
                // ids. If the remote link is gone, nothing is recreated and the local row keeps
                // its dirty state.
                TaskLocationDO taskLocationDO = loadTaskLocation(location.getRemoteId());
                if (taskLocationDO != null)
                {
                    Location2 l = db.getLocation(location.getLocalId());
                    // If the location row or its remote id is missing, the link is left untouched
                    // and nothing is logged.
                    if (l != null)
                    {
                        if (l.getRemoteId() != null)
                        {
                            taskLocationDO.setLocationId(l.getRemoteId());
                            taskLocationDO.setTaskId(task.getDynamoId());
                            taskLocationDO.setUpdated(System.currentTimeMillis());
                            Log.v("TASKARY", "Saving task location");
                            saveTaskLocation(taskLocationDO);
                            location.setDirty(false);
                            db.updateTaskLocation(task, location);
                        }
                    }
                }
                else
                {
                    Log.e("TASKARY", "Can't save task location, location is not found");
                }
            }

        }

    }

    /**
     * Writes a new ContactDO for every contact of the task on each call, without checking whether
     * a remote id already exists. The new record id is then stored on the local contact and its
     * dirty flag cleared. For example, a task with three contacts produces three saves and three
     * local updates each time it is pushed.
     */
    public void updateContacts(Task2 task)
    {
        TaskDao db = TaskDao.getInstance(mContext);
        List<TaskContact> contacts = db.getTaskContacts(task);

        for(TaskContact contact : contacts)
        {
            ContactDO ddbRecord = new ContactDO();
            ddbRecord.setTaskId(task.getDynamoId());
            ddbRecord.setContactId(contact.getContactId());
            ddbRecord.setContactName(contact.getName());
            ddbRecord.setUserId(mCognitoIdentity);
            ddbRecord.setUpdated(System.currentTimeMillis());
            saveContact(ddbRecord);
            String rId = ddbRecord.getId();
            contact.setDirty(false);
            contact.setRemoteId(rId);
            db.updateContact(contact);
        }

        db.close();

    }

    /**
     * Sends the task to each assignee recorded for it; completions are found by the task's local
     * id from getCategoryId(). A dirty completion produces a new InboxDO addressed to the
     * assignee's friend id; its id is stored back, the completion is marked clean, and every
     * device of that friend gets a "New Task Assigned" push. A clean completion only has its
     * existing inbox record's updated time refreshed.
     */
    public void updateAssigned(Task2 task)
    {
        TaskDao db = TaskDao.getInstance(mContext);
        List<SharedCompletion> completions = db.getSharedCompletions(task.getCategoryId());

        // A new PushManager is built on each call, with a client configuration matching the
        // DynamoDB client's.
        final ClientConfiguration clientConfiguration = new ClientConfiguration();

        clientConfiguration
                .setUserAgent("MobileHub YOUR_MOBILE_HUB_PROJECT_ID aws-my-sample-app-android-v0.7");

        // Create GCM client
        PushManager pushManager = new PushManager(mContext,
                                                                       mApplication.getCredentialsProvider(),
                                                                       clientConfiguration,
                                                                       "YOUR_SNS_PLATFORM_APPLICATION_ARN",
                                                                       "YOUR_GCM_PROJECT_NUMBER");

        // The sender name in the push text comes from PERSON_NAME in SETTINGS.
        SharedPreferences preferences = mContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        String myName = preferences.getString("PERSON_NAME", "");
        Log.v("TASKARY", "Sending " + completions.size() + " assigned tasks");
        for(SharedCompletion completion : completions)
        {
            if (completion.isDirty())
            {
                // The assignee is dereferenced without a null check, so each completion must
                // reference an existing assignee row.
                Assignee assignee = db.getAssignee(completion.getAssigneeId());
                InboxDO inboxDO = new InboxDO();
                inboxDO.setFriendId(assignee.getFriendId());
                inboxDO.setTaskId(task.getDynamoId());
                inboxDO.setUserId(mCognitoIdentity);
                // The inbox record takes the completion's own updated time rather than the current
                // time.
                inboxDO.setUpdated(completion.getUpdated());
                saveInbox(inboxDO);

                Log.v("TASKARY", "Sent inbox task to " + assignee.getName());

                // The inbox id is stored and the dirty flag cleared before any push is sent, so a
                // push that throws does not cause a second inbox record on the next sync.
                completion.setInboxId(inboxDO.getId());
                completion.setDirty(false);
                db.updateSharedCompletion(completion);

                List<DeviceDO> deviceDOList = findUserDevices(assignee.getFriendId());

                // One push per registered device, so a friend with two devices receives two
                // notifications.
                for (DeviceDO device : deviceDOList)
                {
                    pushManager.sendPushRequest(device.getDeviceId(), "New Task Assigned", myName + " has assigned you a task");
                }
            }
            else
            {
                // This load calls the mapper directly instead of loadInboxTask, so any exception
                // from it, including an auth error, goes straight to the caller without a token
                // refresh.
                InboxDO inboxDO = mDynamoDBMapper.load(InboxDO.class, completion.getRemoteId());
                // A missing inbox record is skipped without logging.
                if (inboxDO != null)
                {
                    Assignee assignee = db.getAssignee(completion.getAssigneeId());
                    Log.v("TASKARY", "Updating inbox task for " + assignee.getName());
                    inboxDO.setUpdated(System.currentTimeMillis());
                    saveInbox(inboxDO);
                }
            }
        }

        db.close();
    }

    /**
     * Sends a fixed "push-update-request" message to every registered device of the given user.
     * acceptInvitation uses it to notify the inviter, and pushInboxTask uses it to notify the
     * inbox record's owner.
     */
    public void sendPushToUser(String userId)
    {
        final ClientConfiguration clientConfiguration = new ClientConfiguration();

        clientConfiguration
                .setUserAgent("MobileHub YOUR_MOBILE_HUB_PROJECT_ID aws-my-sample-app-android-v0.7");

        // Create GCM client
        PushManager pushManager = new PushManager(mContext,
                                                                       mApplication.getCredentialsProvider(),
                                                                       clientConfiguration,
                                                                       "YOUR_SNS_PLATFORM_APPLICATION_ARN",
                                                                       "YOUR_GCM_PROJECT_NUMBER");

        List<DeviceDO> deviceDOList = findUserDevices(userId);

        for (DeviceDO device : deviceDOList)
        {
            pushManager.sendPushRequest(device.getDeviceId(), "push-update-request", "push-request");
        }
    }

    /**
     * Pushes attachment metadata for the task and, for type-0 rows, the file content as well. The
     * S3 key depends on the type: type 0 uses the current identity plus the file's base name, and
     * other types use the task's remote id plus the stored local URI. For example, identity "u1"
     * with local URI "/storage/docs/report.pdf" gives key "u1/report.pdf" and uploads from that
     * absolute path. A type-2 row with URI "notes.txt" on task "t9" gets key "t9/notes.txt" and no
     * upload.
     */
    public void updateFiles(Task2 task)
    {
        TaskDao db = TaskDao.getInstance(mContext);
        List<TaskFile> files = db.getTaskAttachments(task);

        for(TaskFile file : files)
        {
            // Only attachments with a non-negative type are pushed. Others are left untouched and
            // stay dirty.
            if (file.getType() >= 0)
            {
                // Both are set in whichever branch runs and are used by the upload step after it;
                // they stay null only when the loop continues early.
                String localUri = null;
                String key = null;
                // A null or empty remote id means the attachment has no remote record yet.
                if (file.getRemoteId() == null || file.getRemoteId().equals(""))
                {
                    FileDO fileDO = new FileDO();
                    fileDO.setUserId(mCognitoIdentity);
                    fileDO.setUpdated(System.currentTimeMillis());
                    fileDO.setTaskId(task.getDynamoId());
                    fileDO.setLocalUri(file.getLocalUri());
                    fileDO.setType(file.getType());
                    fileDO.setName(file.getName());
                    fileDO.setLink(file.getLink());
                    fileDO.setMimeType(file.getMimeType());
                    fileDO.setShared(file.isShared());
                    if (file.getType() == 0)
                    {
                        // Only the last path segment goes into the key, so two type-0 files with
                        // the same name in different folders get the same key for this user.
                        File actualFile = new File(file.getLocalUri());
                        localUri = actualFile.getAbsolutePath();
                        key = mCognitoIdentity + "/" + actualFile.getName();
                    }
                    else
                    {
                        key = task.getDynamoId() + "/" + file.getLocalUri();
                    }

                    fileDO.setKey(key);

                    // The record is saved before the local row is marked clean, so a save that
                    // throws leaves the attachment dirty for the next run.
                    saveFile(fileDO);
                    file.setDirty(false);
                    file.setKey(fileDO.getKey());
                    db.updateTaskFile(file);
                }
                else
                {
                    // If the remote record no longer exists, the attachment is skipped entirely,
                    // upload included, and stays dirty.
                    FileDO fileDO = loadFile(file.getRemoteId());
                    if (fileDO == null)
                    {
                        continue;
                    }
                    fileDO.setUserId(mCognitoIdentity);
                    fileDO.setUpdated(System.currentTimeMillis());
                    fileDO.setLocalUri(file.getLocalUri());
                    fileDO.setType(file.getType());
                    fileDO.setName(file.getName());
                    fileDO.setLink(file.getLink());
                    fileDO.setMimeType(file.getMimeType());
                    fileDO.setShared(file.isShared());
                    if (file.getType() == 0)
                    {
                        File actualFile = new File(file.getLocalUri());
                        localUri = actualFile.getAbsolutePath();
                        key = mCognitoIdentity + "/" + actualFile.getName();
                    }
                    else
                    {
                        key = task.getDynamoId() + "/" + file.getLocalUri();
                    }

                    fileDO.setKey(key);
                    saveFile(fileDO);
                    file.setDirty(false);
                    db.updateTaskFile(file);
                }

                // The upload runs for every type-0 attachment on every push, whether or not its
                // content changed.
                if (file.getType() == 0)
                {
                    // upload the actual file to S3
                    Log.v("TASKARY", "Upload file: " + localUri + " to s3");
                    mS3SyncUtils.uploadFile(localUri, key);
                }
            }

        }

        db.close();

    }

    /**
     * Loads a location record by remote key for updateLocations and deleteLocation. Null covers
     * both a missing record and a swallowed non-400 error.
     */
    public LocationDO loadLocation(String xid)
    {
        LocationDO record = null;

        try
        {
            record = mDynamoDBMapper.load(LocationDO.class, xid);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            record = mDynamoDBMapper.load(LocationDO.class, xid);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                record = mDynamoDBMapper.load(LocationDO.class, xid);
            }

        }

        return record;
    }

    /**
     * Loads a task-to-location link record by the link's own remote key, not the location's.
     */
    public TaskLocationDO loadTaskLocation(String xid)
    {
        TaskLocationDO record = null;

        try
        {
            record = mDynamoDBMapper.load(TaskLocationDO.class, xid);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            record = mDynamoDBMapper.load(TaskLocationDO.class, xid);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                record = mDynamoDBMapper.load(TaskLocationDO.class, xid);
            }

        }

        return record;
    }

    /**
     * Saves a location record. updateLocations reads its id afterwards for newly created
     * locations.
     */
    public void saveLocation(LocationDO location)
    {
        try
        {
            mDynamoDBMapper.save(location);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.save(location);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.save(location);
            }
        }
    }

    /**
     * Saves a task-to-location link. updateLocations stores the link's id on the task's location
     * row.
     */
    public void saveTaskLocation(TaskLocationDO tl)
    {
        try
        {
            mDynamoDBMapper.save(tl);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.save(tl);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.save(tl);
            }
        }
    }

    /**
     * Loads an attachment record by remote key for updateFiles and deleteTaskFile.
     */
    public FileDO loadFile(String xId)
    {
        FileDO record = null;

        try
        {
            record = mDynamoDBMapper.load(FileDO.class, xId);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            record = mDynamoDBMapper.load(FileDO.class, xId);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                record = mDynamoDBMapper.load(FileDO.class, xId);
            }

        }

        return record;
    }

    /**
     * Saves an attachment record with the same refresh-and-retry-once rule as the other saves.
     */
    public void saveFile(FileDO fileDO)
    {
        try
        {
            mDynamoDBMapper.save(fileDO);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.save(fileDO);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.save(fileDO);
            }
        }

    }

    private void updateTaskLocations()
    {
        TaskDao.getInstance(mContext);

    }

    private void updateLocations()
    {
    }

    public void syncContacts()
    {
        TaskDao.getInstance(mContext);

    }

    /**
     * Saves a user record only if no record with the same email is found. findUser already retries
     * internally, so this outer retry adds one more refresh-and-query round if an exception still
     * escapes. findUser also returns null after a swallowed non-400 error, and in that case the
     * user is saved here as if the email were new.
     */
    public void addUser(UserDO user)
    {
        UserDO result = null;
        try
        {
            result = findUser(user.getEmail());
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            result = findUser(user.getEmail());
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                result = findUser(user.getEmail());
            }

        }
        if (result == null)
        {
            // Didnt find an existing user, so we'll add them now
            saveUser(user);
            user.getUserId();
            Log.v("TASKARY", "Saved user: " + user.getEmail() + " to Dynamo");
        }
    }

    /**
     * Writes the user record that addUser has decided is new.
     */
    private void saveUser(UserDO user)
    {
        try
        {
            mDynamoDBMapper.save(user);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.save(user);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.save(user);
            }
        }

    }

    /**
     * Queries the user table with the email as hash key value and returns the first match, or null
     * when there is none or a non-400 error was swallowed. The read is eventually consistent, so a
     * user saved moments earlier may not be found yet.
     */
    public UserDO findUser(String email)
    {
        UserDO user = new UserDO();
        user.setEmail(email);

        final DynamoDBQueryExpression<UserDO> queryExpression = new DynamoDBQueryExpression<UserDO>()
                .withHashKeyValues(user)
                .withConsistentRead(false);

        try
        {
            final PaginatedQueryList<UserDO> queryResult = mDynamoDBMapper.query(UserDO.class, queryExpression);
            if (queryResult.size() > 0)
            {
                return queryResult.get(0);
            }
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            final PaginatedQueryList<UserDO> queryResult = mDynamoDBMapper.query(UserDO.class, queryExpression);
            if (queryResult.size() > 0)
            {
                return queryResult.get(0);
            }
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                final PaginatedQueryList<UserDO> queryResult = mDynamoDBMapper.query(UserDO.class, queryExpression);
                if (queryResult.size() > 0)
                {
                    return queryResult.get(0);
                }
            }
        }

        return null;
    }

    /**
     * Loads a user record by its primary key.
     */
    public UserDO loadUser(String userId)
    {
        UserDO record = null;

        try
        {
            record = mDynamoDBMapper.load(UserDO.class, userId);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            record = mDynamoDBMapper.load(UserDO.class, userId);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                record = mDynamoDBMapper.load(UserDO.class, userId);
            }

        }

        return record;
    }

    /**
     * Finds a device through a hash-key query on its UUID and returns the first match. It returns
     * null when nothing matches or when a swallowed non-400 error leaves queryResult null.
     */
    public DeviceDO findDeviceByUUID(String uuid)
    {
        DeviceDO device = new DeviceDO();
        device.setDeviceUuid(uuid);

        final DynamoDBQueryExpression<DeviceDO> queryExpression = new DynamoDBQueryExpression<DeviceDO>()
                .withHashKeyValues(device)
                .withConsistentRead(false);

        PaginatedQueryList<DeviceDO> queryResult = null;

        try
        {
            queryResult = mDynamoDBMapper.query(DeviceDO.class, queryExpression);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            queryResult = mDynamoDBMapper.query(DeviceDO.class, queryExpression);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                queryResult = mDynamoDBMapper.query(DeviceDO.class, queryExpression);
            }

        }

        if (queryResult != null && queryResult.size() > 0)
        {
            return queryResult.get(0);
        }

        return null;
    }

    /**
     * Loads a device by primary key, unlike findDeviceByUUID, which queries by UUID.
     */
    public DeviceDO findDevice(String huid)
    {
        DeviceDO record = null;

        try
        {
            record = mDynamoDBMapper.load(DeviceDO.class, huid);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            record = mDynamoDBMapper.load(DeviceDO.class, huid);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                record = mDynamoDBMapper.load(DeviceDO.class, huid);
            }

        }

        return record;
    }

    /**
     * Deletes a device record with the same refresh-and-retry-once rule.
     */
    public void deleteDevice(DeviceDO device)
    {
        try
        {
            mDynamoDBMapper.delete(device);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.delete(device);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.delete(device);
            }
        }
    }

    /**
     * Saves a device record; the pushes in this class go to the device ids returned by
     * findUserDevices.
     */
    public void addDevice(DeviceDO device)
    {
        try
        {
            mDynamoDBMapper.save(device);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.save(device);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.save(device);
            }
        }
    }

    /**
     * Returns every task record whose user id hash key matches. The mapper pages the list lazily,
     * and it is null if a non-400 error was swallowed.
     */
    public List<TaskDO> findUserTasks(String cognitoId)
    {
        TaskDO task = new TaskDO();
        task.setUserId(cognitoId);

        final DynamoDBQueryExpression<TaskDO> queryExpression = new DynamoDBQueryExpression<TaskDO>()
                .withHashKeyValues(task)
                .withConsistentRead(false);

        PaginatedQueryList<TaskDO> queryResult = null;

        try
        {
            queryResult = mDynamoDBMapper.query(TaskDO.class, queryExpression);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            queryResult = mDynamoDBMapper.query(TaskDO.class, queryExpression);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                queryResult = mDynamoDBMapper.query(TaskDO.class, queryExpression);
            }

        }

        return queryResult;
    }

    /**
     * Same query shape as findUserTasks, over inbox records owned by the given user.
     */
    public List<InboxDO> findUserInboxTasks(String cognitoId)
    {
        InboxDO task = new InboxDO();
        task.setUserId(cognitoId);

        final DynamoDBQueryExpression<InboxDO> queryExpression = new DynamoDBQueryExpression<InboxDO>()
                .withHashKeyValues(task)
                .withConsistentRead(false);

        PaginatedQueryList<InboxDO> queryResult = null;

        try
        {
            queryResult = mDynamoDBMapper.query(InboxDO.class, queryExpression);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            queryResult = mDynamoDBMapper.query(InboxDO.class, queryExpression);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                queryResult = mDynamoDBMapper.query(InboxDO.class, queryExpression);
            }

        }

        return queryResult;

    }

    /**
     * Same query shape, over location records owned by the given user.
     */
    public List<LocationDO> findUserLocations(String cognitoId)
    {
        LocationDO task = new LocationDO();
        task.setUserId(cognitoId);

        final DynamoDBQueryExpression<LocationDO> queryExpression = new DynamoDBQueryExpression<LocationDO>()
                .withHashKeyValues(task)
                .withConsistentRead(false);

        PaginatedQueryList<LocationDO> queryResult = null;

        try
        {
            queryResult = mDynamoDBMapper.query(LocationDO.class, queryExpression);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            queryResult = mDynamoDBMapper.query(LocationDO.class, queryExpression);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                queryResult = mDynamoDBMapper.query(LocationDO.class, queryExpression);
            }

        }

        return queryResult;

    }

    /**
     * Same query shape, over task-location link records owned by the given user.
     */
    public List<TaskLocationDO> getUserTaskLocations(String cognitoId)
    {
        TaskLocationDO task = new TaskLocationDO();
        task.setUserId(cognitoId);

        final DynamoDBQueryExpression<TaskLocationDO> queryExpression = new DynamoDBQueryExpression<TaskLocationDO>()
                .withHashKeyValues(task)
                .withConsistentRead(false);

        PaginatedQueryList<TaskLocationDO> queryResult = null;

        try
        {
            queryResult = mDynamoDBMapper.query(TaskLocationDO.class, queryExpression);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            queryResult = mDynamoDBMapper.query(TaskLocationDO.class, queryExpression);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                queryResult = mDynamoDBMapper.query(TaskLocationDO.class, queryExpression);
            }

        }

        return queryResult;

    }

    /**
     * Same query shape, over attachment records owned by the given user.
     */
    public List<FileDO> getUserFiles(String cognitoId)
    {
        FileDO task = new FileDO();
        task.setUserId(cognitoId);

        final DynamoDBQueryExpression<FileDO> queryExpression = new DynamoDBQueryExpression<FileDO>()
                .withHashKeyValues(task)
                .withConsistentRead(false);

        PaginatedQueryList<FileDO> queryResult = null;

        try
        {
            queryResult = mDynamoDBMapper.query(FileDO.class, queryExpression);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            queryResult = mDynamoDBMapper.query(FileDO.class, queryExpression);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                queryResult = mDynamoDBMapper.query(FileDO.class, queryExpression);
            }

        }

        return queryResult;

    }

    /**
     * Queries the friend table's own hash key with the given user id, whereas getSentInvitations
     * goes through userIndex.
     */
    public List<FriendDO> findUserInvites(String cognitoId)
    {
        FriendDO task = new FriendDO();
        task.setUserId(cognitoId);

        final DynamoDBQueryExpression<FriendDO> queryExpression = new DynamoDBQueryExpression<FriendDO>()
                .withHashKeyValues(task)
                .withConsistentRead(false);

        PaginatedQueryList<FriendDO> queryResult = null;

        try
        {
            queryResult = mDynamoDBMapper.query(FriendDO.class, queryExpression);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            queryResult = mDynamoDBMapper.query(FriendDO.class, queryExpression);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                queryResult = mDynamoDBMapper.query(FriendDO.class, queryExpression);
            }

        }

        return queryResult;

    }

    /**
     * Returns every device registered to a user. updateAssigned, sendPushToUser and saveFriend
     * send one push per entry.
     */
    public List<DeviceDO> findUserDevices(String cognitoId)
    {
        DeviceDO task = new DeviceDO();
        task.setUserId(cognitoId);

        final DynamoDBQueryExpression<DeviceDO> queryExpression = new DynamoDBQueryExpression<DeviceDO>()
                .withHashKeyValues(task)
                .withConsistentRead(false);

        PaginatedQueryList<DeviceDO> queryResult = null;

        try
        {
            queryResult = mDynamoDBMapper.query(DeviceDO.class, queryExpression);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            queryResult = mDynamoDBMapper.query(DeviceDO.class, queryExpression);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                queryResult = mDynamoDBMapper.query(DeviceDO.class, queryExpression);
            }

        }

        return queryResult;

    }

    /**
     * Finds phone contacts that are registered users and not yet assignees. Contacts whose name
     * matches an existing assignee are dropped first, and the rest are matched by email against
     * every user record from a full table scan. A matched contact gets the user's id as remote id
     * and the user's picture URI in its phone number field, and is returned unless it is the
     * current user. For example, with 50 phone contacts, 10 of them already assignees and 4 of the
     * rest registered, 40 contacts are checked and up to 4 come back.
     */
    public List<Contact> getRegisteredContacts()
    {
        final List<Contact> contacts = new ArrayList<>();
        final List<Contact> phoneContacts= CalendarContactFinder.findContacts(mContext);
        List<Contact> localContactList = new ArrayList<>();
        TaskDao localDB = TaskDao.getInstance(mContext);
        List<Assignee> existingAssignees = localDB.getAssignees();
        boolean found;
        for(Contact contact : phoneContacts)
        {
            found = false;
            // The comparison is exact and case-sensitive, and there is no break, so the whole
            // assignee list is walked for each contact.
            for(Assignee assignee : existingAssignees)
            {
                if (assignee.getName().equals(contact.getName()))
                {
                    found = true;
                }
            }
            if (!found)
            {
                localContactList.add(contact);
            }
        }

        localDB.close();

        // The count logged covers all phone contacts, before assignees are filtered out.
        Log.v("TASKARY", "Got " + phoneContacts.size() + " contacts with email");

        //Create a Scan record and scan the entire UserDO table for all users to see if they have registered
        DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();

        // userList starts as an empty list, so a swallowed non-400 error gives an empty result
        // instead of a null dereference in the loop below.
        List<UserDO> userList = new ArrayList<>();
        try
        {
            // scan returns a lazily loaded list; iterating it below reads through every page of
            // the user table.
            userList = mDynamoDBMapper.scan(UserDO.class, scanExpression);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            userList = mDynamoDBMapper.scan(UserDO.class, scanExpression);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                userList = mDynamoDBMapper.scan(UserDO.class, scanExpression);
            }
        }
        for(Contact contact : localContactList)
        {
            UserDO user = null;
            for(UserDO userDO : userList)
            {

                // If several users share an email, the last one in scan order wins, because the
                // loop does not stop at the first match.
                if (userDO.getEmail().equals((contact.getEmail())))
                {
                    user = userDO;
                }
            }

            if (user != null)
            {
                contact.setRemoteId(user.getUserId());
                contact.setPhoneNumber(user.getPictureUri());
                // The current user is still logged as found but is not added to the result.
                if (!user.getUserId().equals(mCognitoIdentity))
                {
                    contacts.add(contact);
                }
                Log.v("TASKARY", "Found registered user: " + contact.getEmail());
            }
        }

        return contacts;
    }

    /**
     * Invitations received: queries friendIndex with the current identity as friend id, so each
     * result is a FriendDO whose user id is another user who named this one. Null if a non-400
     * error was swallowed.
     */
    public List<FriendDO> getInvitations()
    {
        FriendDO friend = new FriendDO();
        friend.setFriendId(mCognitoIdentity);

        final DynamoDBQueryExpression<FriendDO> queryExpression = new DynamoDBQueryExpression<FriendDO>()
                .withHashKeyValues(friend)
                .withIndexName("friendIndex")
                .withConsistentRead(false);

        PaginatedQueryList<FriendDO> queryResult = null;

        try
        {
            queryResult = mDynamoDBMapper.query(FriendDO.class, queryExpression);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            queryResult = mDynamoDBMapper.query(FriendDO.class, queryExpression);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                queryResult = mDynamoDBMapper.query(FriendDO.class, queryExpression);
            }

        }

        return queryResult;
    }

    /**
     * Invitations sent: the same query shape through userIndex, with the current identity as owner
     * user id.
     */
    public List<FriendDO> getSentInvitations()
    {
        FriendDO friend = new FriendDO();
        friend.setUserId(mCognitoIdentity);

        final DynamoDBQueryExpression<FriendDO> queryExpression = new DynamoDBQueryExpression<FriendDO>()
                .withHashKeyValues(friend)
                .withIndexName("userIndex")
                .withConsistentRead(false);

        PaginatedQueryList<FriendDO> queryResult = null;

        try
        {
            queryResult = mDynamoDBMapper.query(FriendDO.class, queryExpression);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            queryResult = mDynamoDBMapper.query(FriendDO.class, queryExpression);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                queryResult = mDynamoDBMapper.query(FriendDO.class, queryExpression);
            }

        }

        return queryResult;
    }

    /**
     * Saves each contact as a friend in turn. This retry is on top of the ones inside saveFriend:
     * if an exception still escapes, the token is refreshed and the whole of saveFriend runs once
     * more for that contact. Steps that had already completed, such as the local assignee insert
     * or pushes, can therefore run twice. A second failure stops the loop and leaves the later
     * contacts unsaved.
     */
    public void saveFriends(List<Contact> contactList)
    {
        for(Contact contact : contactList)
        {
            try
            {
                saveFriend(contact);
            }
            catch (NotAuthorizedException ex)
            {
                handleAuthException();
                saveFriend(contact);
            }
            catch (AmazonServiceException ex)
            {
                if (ex.getStatusCode() == 400)
                {
                    handleAuthException();
                    saveFriend(contact);
                }

            }
        }
    }

    /**
     * Handles two cases. A contact that carries a FriendDO is an invitation received, and that
     * record is marked accepted and saved. Otherwise a new, unaccepted FriendDO from the current
     * user to the contact's remote id is created, and a "New Invitation" push goes to the
     * contact's devices when the contact is a favorite. In both cases the record id is then stored
     * on a new local assignee; a record whose friend id equals its user id is neither saved nor
     * added locally.
     */
    private void saveFriend(Contact contact)
    {
        final FriendDO newFriend;
        boolean notifyFriend = false;
        final long now = System.currentTimeMillis();

        if (contact.getFriend() != null)
        {
            newFriend = contact.getFriend();
            newFriend.setAccepted(true);
            newFriend.setUpdated(now);
        }
        else
        {
            loadFriend(contact.getRemoteId());

            newFriend = new FriendDO();
            newFriend.setUserId(mCognitoIdentity);
            newFriend.setFriendId(contact.getRemoteId());
            newFriend.setUpdated(now);
            newFriend.setAccepted(false);
            notifyFriend = contact.isFavorite();
        }


        // getFriendId() is dereferenced, so the contact needs a remote id, such as the one
        // getRegisteredContacts sets.
        if (!newFriend.getFriendId().equals(newFriend.getUserId()))
        {
            try
            {
                mDynamoDBMapper.save(newFriend);
            }
            catch (NotAuthorizedException ex)
            {
                handleAuthException();
                mDynamoDBMapper.save(newFriend);
            }
            catch (AmazonServiceException ex)
            {
                if (ex.getStatusCode() == 400)
                {
                    handleAuthException();
                    mDynamoDBMapper.save(newFriend);
                }
            }

            // Read after the save, so the local assignee holds the id the saved record carries.
            String recordId = newFriend.getId();

            TaskDao db = TaskDao.getInstance(mContext);

            Assignee assignee = new Assignee();
            assignee.setFriendId(contact.getRemoteId());
            assignee.setFriendRecordId(recordId);
            assignee.setName(contact.getName());
            assignee.setContactId(contact.getContactId());
            assignee.setUpdated(now);
            assignee.setPhoneNumber(contact.getPhoneNumber());

            // A local assignee is added in both cases, including when an existing invitation is
            // accepted.
            db.addAssignee(assignee);

            // Only new invitations to favorite contacts set this flag; accepting a received
            // invitation never sends a push from here.
            if (notifyFriend)
            {
                List<DeviceDO> deviceDOList = findUserDevices(contact.getRemoteId());
                final ClientConfiguration clientConfiguration = new ClientConfiguration();

                clientConfiguration
                        .setUserAgent("MobileHub YOUR_MOBILE_HUB_PROJECT_ID aws-my-sample-app-android-v0.7");

                // Create GCM client
                PushManager pushManager = new PushManager(mContext,
                                                                               mApplication.getCredentialsProvider(),
                                                                               clientConfiguration,
                                                                               "YOUR_SNS_PLATFORM_APPLICATION_ARN",
                                                                               "YOUR_GCM_PROJECT_NUMBER");

                for (DeviceDO device : deviceDOList)
                {
                    pushManager.sendPushRequest(device.getDeviceId(), "New Invitation", "New invitation");
                }
            }

            db.close();

        }
    }

    /**
     * Loads a friend record by its remote key for saveFriend, acceptInvitation and
     * blockInvitation.
     */
    private FriendDO loadFriend(String xid)
    {
        FriendDO record = null;

        try
        {
            record = mDynamoDBMapper.load(FriendDO.class, xid);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            record = mDynamoDBMapper.load(FriendDO.class, xid);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                record = mDynamoDBMapper.load(FriendDO.class, xid);
            }

        }

        return record;
    }

    /**
     * Marks a received invitation as accepted. The remote record is looked up by the assignee's
     * stored record id, and if it is missing nothing changes locally either. After the remote and
     * local copies are both updated, the inviting user (the record's user id) gets a
     * push-update-request on every device.
     */
    public void acceptInvitation(Assignee friend)
    {
        final FriendDO friendDO = loadFriend(friend.getFriendRecordId());
        if (friendDO == null)
        {
            return;
        }
        friendDO.setAccepted(true);

        try
        {
            mDynamoDBMapper.save(friendDO);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.save(friendDO);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.save(friendDO);
            }

        }

        TaskDao db = TaskDao.getInstance(mContext);
        friend.setAccepted(true);
        db.updateAssignee(friend);
        db.close();

        sendPushToUser(friendDO.getUserId());

    }

    /**
     * Works like acceptInvitation but sets accepted to false and sends no push. The loaded record
     * is used without a null check, so the assignee's record id must point at an existing
     * FriendDO.
     */
    public void blockInvitation(Assignee friend)
    {
        final FriendDO friendDO = loadFriend(friend.getFriendRecordId());
        friendDO.setAccepted(false);

        try
        {
            mDynamoDBMapper.save(friendDO);
        }
        catch (NotAuthorizedException ex)
        {
            handleAuthException();
            mDynamoDBMapper.save(friendDO);
        }
        catch (AmazonServiceException ex)
        {
            if (ex.getStatusCode() == 400)
            {
                handleAuthException();
                mDynamoDBMapper.save(friendDO);
            }

        }

        TaskDao db = TaskDao.getInstance(mContext);
        friend.setAccepted(false);
        db.updateAssignee(friend);
        db.close();

    }

    /**
     * Creates or updates the remote record for a local list. A new list is built from the local
     * row by the ListsDO constructor, and its id is stored back as the remote id. An existing one
     * has its name, progress flag, color and updated time overwritten. If the remote record is
     * gone, the method returns early without clearing the dirty flag. The list must exist for
     * listId, since it is dereferenced at once.
     */
    public void pushList(int listId)
    {
        TaskDao db = TaskDao.getInstance(mContext);

        TaskList2 list = db.getListById(listId);

        if (list.getRemoteId() == null || list.getRemoteId().equals(""))
        {
            final ListsDO ldo = new ListsDO(list, mCognitoIdentity);
            saveList(ldo);
            // The id is read back after saveList and stored locally, so the next push loads the
            // record instead of creating another.
            list.setRemoteId(ldo.getId());
            list.setDirty(false);

        }
        else
        {
            final ListsDO ldo = loadList(list.getRemoteId());
            if (ldo == null)
            {
                db.close();
                return;
            }
            ldo.setName(list.getName());
            ldo.setShowProgress(list.isShowProgress());
            ldo.setColor(list.getColor());
            ldo.setUpdated(System.currentTimeMillis());
            saveList(ldo);
        }

        list.setDirty(false);
        db.updateList(list);

        db.close();

    }

    /**
     * Creates or updates the remote record for one local task, then pushes its assignments,
     * attachments and locations. Only a task that exists and has a positive getCategoryId() is
     * pushed; for any other id the call does nothing.
     */
    public void pushTask(int taskId)
    {
        TaskDao db = TaskDao.getInstance(mContext);

        Task2 task = db.getTask(taskId);

        if (task != null && task.getCategoryId() > 0)
        {
            Task2 parent = null;
            // The parent is found through getProgress() and the previous sibling through
            // getPreviousId(); zero or below means none. Their getOwner() values become the remote
            // parent and previous ids.
            if (task.getProgress() > 0)
            {
                parent = db.getTask(task.getProgress());
            }
            Task2 previous = null;
            if (task.getPreviousId() > 0)
            {
                previous = db.getTask(task.getPreviousId());
            }

            if (task.isDeleted())
            {
                db.deleteTask(task.getCategoryId());
            }

            // The list is looked up by getGroupId(). With no local list and a group id of -50, the
            // task is filed under the literal list id "INBOX" instead.
            TaskList2 list = db.getListById(task.getGroupId());

            if (task.getDynamoId() == null || task.getDynamoId().equals(""))
            {
                // A new record takes its fields from the TaskDO constructor; the lines below only
                // add the list, parent, previous and gTaskId links.
                final TaskDO taskDO = new TaskDO(task, mCognitoIdentity);

                if (list != null)
                {
                    // If the local list exists but has never been pushed, its null or empty remote
                    // id is copied as it is.
                    taskDO.setListId(list.getRemoteId());
                }
                else if (task.getGroupId() == -50)
                {
                    taskDO.setListId("INBOX");
                }
                if (parent != null && parent.getOwner() != null && !parent.getOwner().equals(""))
                {
                    taskDO.setParentId(parent.getOwner());
                }
                if (previous != null && previous.getOwner() != null && !previous.getOwner().equals(""))
                {
                    taskDO.setPrevoiusId(previous.getOwner());
                }
                taskDO.setgTaskId(task.getOwner());
                saveTask(taskDO);
                // The new remote id is stored on the local task here and saved by updateTask
                // below; the dependent helpers copy it into their own records.
                task.setDynamoId(taskDO.getId());
            }
            else
            {
                Log.v("TASKARY", "Pushing task: " + task.getDynamoId());
                // Loading the existing record first keeps fields this branch does not set. A
                // missing record ends the push without updating the local row.
                TaskDO taskDO = loadTask(task.getDynamoId());
                if (taskDO == null)
                {
                    db.close();
                    return;
                }

                if (list != null)
                {
                    taskDO.setListId(list.getRemoteId());
                }
                else if (task.getGroupId() == -50)
                {
                    taskDO.setListId("INBOX");
                }
                taskDO.setDescription(task.getTitle());
                taskDO.setNotes(task.getRemoteId());

                if (parent != null)
                {
                    if (parent.getOwner() != null && !parent.getOwner().equals(""))
                    {
                        taskDO.setParentId(parent.getOwner());
                    }
                }
                if (previous != null)
                {
                    if (previous.getOwner() != null && !previous.getOwner().equals(""))
                    {
                        taskDO.setPrevoiusId(previous.getOwner());
                    }
                }

                // The update copies dates, completion state, the starred flag and gTaskId from the
                // local task on every push, whether or not they changed.
                taskDO.setStartDate(task.getModifiedAt());
                taskDO.setDueDate(task.getReminderTime());
                taskDO.setCompleted(task.isStarred());
                taskDO.setCompletedOn(task.getCompletedAt());
                taskDO.setStarred(task.isAllDay());
                taskDO.setUpdated(System.currentTimeMillis());
                taskDO.setgTaskId(task.getOwner());

                saveTask(taskDO);
            }

            // The archived flag is cleared and the row saved, which also stores the remote id of a
            // newly created task.
            task.setArchived(false);
            db.updateTask(task);

            // These run after the task is saved and updated locally because each of them copies
            // task.getDynamoId() into its own records. Run earlier, a new task would give them a
            // null remote id.
            updateAssigned(task);
            updateFiles(task);
            updateLocations(task);

            db.close();
        }

    }

    /**
     * Pushes a task, then each of its subtasks as returned by TaskUtils.getSubTasks. Before each
     * child is pushed, it is moved to the parent's list and its getProgress() link is set to the
     * parent's local id, which is the link pushTask follows to find a parent, and the change is
     * stored locally. The parent is re-read after its own push, so the values copied come from the
     * stored row.
     */
    public void pushTaskAndChildren(int taskId)
    {
        pushTask(taskId);
        TaskDao db = TaskDao.getInstance(mContext);
        Task2 parent = db.getTask(taskId);
        List<Task2> tasks = TaskUtils.getSubTasks(parent, db);
        for(Task2 task : tasks)
        {
            task.setGroupId(parent.getGroupId());
            task.setProgress(parent.getCategoryId());
            db.updateTask(task);
            pushTask(task.getCategoryId());
        }

        db.close();
    }

    /**
     * Handles one pending task deletion: task.getMessage() is the remote key and task.getMinutes()
     * the pending operation to remove. If the remote record exists, it is deleted and a DeletionDO
     * written. The pending operation is removed in either case, so a record already gone does not
     * stay queued. An exception from the load or delete skips the removal and leaves the operation
     * for a later run.
     */
    public void deleteTask(TaskDao db, Reminder task)
    {
        TaskDO record = loadTask(task.getMessage());
        if (record != null)
        {
            deleteObject(record);
            createDeletion(task);
        }

        db.deletePendingOperation(task.getMinutes());
    }

    /**
     * Same flow as deleteTask, for list records.
     */
    public void deleteList(TaskDao db, Reminder task)
    {
        ListsDO record = loadList(task.getMessage());
        if (record != null)
        {
            deleteObject(record);
            createDeletion(task);
        }

        db.deletePendingOperation(task.getMinutes());
    }

    /**
     * Writes a deletion marker naming the removed remote id, with its type taken from
     * task.getHours() and the current user as owner.
     */
    private void createDeletion(Reminder task)
    {
        DeletionDO deletionDO = new DeletionDO();
        deletionDO.setEntityId(task.getMessage());
        deletionDO.setType(task.getHours());
        deletionDO.setUserId(mCognitoIdentity);
        deletionDO.setUpdated(System.currentTimeMillis());
        saveDeletion(deletionDO);
    }

    /**
     * Writes the same kind of marker, but with the fixed type 14 and owned by the target user
     * instead of the current one; deleteOutboxTask passes the friend id of the inbox record.
     */
    private void createInboxDeletion(Reminder task, String target)
    {
        DeletionDO deletionDO = new DeletionDO();
        deletionDO.setEntityId(task.getMessage());
        deletionDO.setType(14);
        deletionDO.setUserId(target);
        deletionDO.setUpdated(System.currentTimeMillis());
        saveDeletion(deletionDO);
    }

    /**
     * Same flow as deleteTask, for task-contact records.
     */
    public void deleteTaskContact(TaskDao db, Reminder task)
    {
        ContactDO record = loadContact(task.getMessage());
        if (record != null)
        {
            deleteObject(record);
            createDeletion(task);
        }

        db.deletePendingOperation(task.getMinutes());
    }

    /**
     * Same flow as deleteTask, for location records.
     */
    public void deleteLocation(TaskDao db, Reminder task)
    {
        LocationDO record = loadLocation(task.getMessage());
        if (record != null)
        {
            deleteObject(record);
            createDeletion(task);
        }

        db.deletePendingOperation(task.getMinutes());
    }

    /**
     * Same flow as deleteTask, for task-location link records.
     */
    public void deleteTaskLocation(TaskDao db, Reminder task)
    {
        TaskLocationDO record = loadTaskLocation(task.getMessage());
        if (record != null)
        {
            deleteObject(record);
            createDeletion(task);
        }

        db.deletePendingOperation(task.getMinutes());
    }

    /**
     * Same flow as deleteTask, for attachment records; only the metadata record is deleted here,
     * and nothing is removed from S3.
     */
    public void deleteTaskFile(TaskDao db, Reminder task)
    {
        FileDO record = loadFile(task.getMessage());
        if (record != null)
        {
            deleteObject(record);
            createDeletion(task);
        }

        db.deletePendingOperation(task.getMinutes());
    }

    /**
     * Deletes an inbox record the current user sent and writes two markers: one under the current
     * user with the pending operation's type, and one under the friend the record was addressed
     * to. The friend id comes from the record object already loaded, so deleting the remote item
     * first does not affect it.
     */
    public void deleteOutboxTask(TaskDao db, Reminder task)
    {
        InboxDO record = loadInboxTask(task.getMessage());
        if (record != null)
        {
            deleteObject(record);
            createDeletion(task);
            createInboxDeletion(task, record.getFriendId());
        }

        db.deletePendingOperation(task.getMinutes());
    }

    /**
     * Sends the local completion state of an inbox item to its remote record. A push goes out only
     * when the remote record was not completed and the local item is. For example, remote false
     * with local true sends one; remote true with local true, or any local false, sends none. The
     * item and the remote record are used without null checks, so the item must exist and have a
     * pushed remote id.
     */
    public void pushInboxTask(int inboxId)
    {
        TaskDao db = TaskDao.getInstance(mContext);
        InboxItem item = db.getInboxItem(inboxId);

        InboxDO inboxDO = loadInboxTask(item.getRemoteId());
        boolean sendPush = false;

        // Compared before the remote fields are overwritten below; afterwards both values would
        // match.
        if (!inboxDO.isCompleted() && item.isCompleted())
        {
            sendPush = true;
        }

        inboxDO.setCompleted(item.isCompleted());
        inboxDO.setCompletedOn(item.getCompletedOn());
        inboxDO.setUpdated(System.currentTimeMillis());
        // Completion state and time are written on every call, even when nothing changed.
        saveInbox(inboxDO);

        if (sendPush)
        {
            // only send push if it's not your inbox task
            if (!mCognitoIdentity.equals(inboxDO.getUserId()))
            {
                sendPushToUser(inboxDO.getUserId());
            }
        }

        db.close();

    }

    /**
     * Refreshes the login token behind the Cognito credentials. The stored token is read from
     * COGNITO_GOOGLE_TOKEN in SETTINGS and passed with the account name to
     * IdentityUtils.refreshIdentity. The returned token is written back with commit(), which
     * finishes the write before returning, so it is stored before the caller retries. A local
     * account must exist, because getAccount() is dereferenced.
     */
    private void handleAuthException()
    {
        // Refresh the Cognito Token

        TaskDao db = TaskDao.getInstance(mContext);
        final SharedPreferences settings = mContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        final Account2 account = db.getAccount();
        // A missing stored token is passed on as null.
        String token = settings.getString("COGNITO_GOOGLE_TOKEN", null);
        token = IdentityUtils.refreshIdentity(mContext, mApplication, account.getAccountName(), token);

        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("COGNITO_GOOGLE_TOKEN", token);
        editor.commit();

    }
}
