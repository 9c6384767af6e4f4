/*
 * Brings a local task database in line with DynamoDB tables keyed by the user's Cognito identity,
 * and can also push dirty local lists and tasks up to those tables. The constructor builds one
 * AmazonDynamoDBClient and DynamoDBMapper from the application's credentials provider and an
 * endpoint kept in the SETTINGS preferences, and every later read and write goes through that
 * mapper. sync() turns the account's last-synced time into a watermark and runs syncFromPush,
 * which reads friends, invites, inbox and outbox records and then calls handleDeletions; sync()
 * also maps service errors to a SyncResult. fullSync uploads dirty lists and every local task,
 * then downloads lists, tasks, contacts, locations, task locations and files newer than the
 * watermark. The identity held in mCognitoIdentity is shared state: sync() and syncFromPush load
 * it from preferences, and fullSync and handleDeletions use it as the hash key of their queries.
 */
package com.taltano.tasks.aws;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.taltano.tasks.AnalyticsKeys;
import com.taltano.tasks.TasksApplication;
import com.taltano.tasks.data.Assignee;
import com.taltano.tasks.data.InboxItem;
import com.taltano.tasks.data.SharedCompletion;
import com.taltano.tasks.lookup.StoragePaths;
import com.taltano.tasks.lookup.TaskQuery;
import com.taltano.tasks.calendar.CalendarContactFinder;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.notify.ReminderScheduler;
import app.notify.TaskNotifications;
import app.schedule.TaskUtils;
import app.sync.GoogleSyncHandler.SyncResult;
import app.tasks.db.Account2;
import app.tasks.db.Alarm;
import app.tasks.db.Location2;
import app.tasks.db.Task2;
import app.tasks.db.TaskContact;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskFile;
import app.tasks.db.TaskList2;

/**
 * Each instance owns its own client, mapper and S3 helper, and it carries two flags fixed at
 * construction that change how a sync run picks its account and whether it notifies, so callers
 * create a new handler for each kind of run.
 */
public class DynamoDbSyncHandler  {

    /**
     * Sent as the user agent on every DynamoDB request through the ClientConfiguration built in
     * the base constructor.
     */
    public static final String AWS_MOBILEHUB_USER_AGENT = "MobileHub YOUR_MOBILEHUB_PROJECT_ID aws-my-sample-app-android-v0.7";

    /**
     * Resolved once, when the class is loaded, from the device's external storage directory; the
     * constructor joins it with FILE_PATH to form targetDir.
     */
    private static final String SD_CARD_PATH = Environment.getExternalStorageDirectory().getPath();
    private static final String FILE_PATH = "/taskary";
    /**
     * Stays null when the external storage path does not exist at construction time, because the
     * directory is only created inside that check.
     */
    private File targetDir;
    /**
     * When true, sync() takes the account from db.getAccount() with no id instead of looking up
     * CURRENT_ACCOUNT_ID.
     */
    private boolean mSyncFromPush = false;
    /**
     * When true, the inbox notification at the end of syncFromPush is suppressed even if new inbox
     * items arrived.
     */
    private boolean mSyncFromSetup = false;
    private TasksApplication mApplication;

    private AmazonDynamoDBClient mDynamoDBClient;
    private DynamoDBMapper mDynamoDBMapper;
    private Context mContext;
    private S3SyncUtils mS3SyncUtils;
    private Tracker mTracker;
    /**
     * Filled from the COGNITO_IDENTITY preference at the start of sync() and again in
     * syncFromPush; it is null when that preference is missing, and every query below uses it as
     * the hash key.
     */
    private String mCognitoIdentity;

    /**
     * Delegates to the two-argument constructor for all client setup and then sets both flags; the
     * other constructors leave the flags at false.
     */
    public DynamoDbSyncHandler(Context context, TasksApplication application, boolean syncFromPush, boolean syncFromSetup){
        this(context, application);
        mSyncFromPush = syncFromPush;
        mSyncFromSetup = syncFromSetup;
    }

    /**
     * Same as the base constructor but marks the run as push-triggered; mSyncFromSetup stays
     * false, so inbox notifications remain enabled.
     */
    public DynamoDbSyncHandler(Context context, TasksApplication application, boolean syncFromPush){
        this(context, application);
        mSyncFromPush = syncFromPush;
    }

    /**
     * Does all the real setup: analytics tracker, the local target directory and the DynamoDB
     * client, mapper and S3 helper. The two-flag and one-flag constructors reach it through
     * this(...).
     */
    public DynamoDbSyncHandler(Context context, TasksApplication application) {
        mContext = context;
        mTracker = application.getTracker(AnalyticsKeys.APP_TRACKER);
        mApplication = application;

        // Only one directory level is made, and the mkdir result is not checked, so targetDir may
        // point to a directory that was not created.
        File sdCard = new File(SD_CARD_PATH);
        if(sdCard.exists()){
            targetDir = new File(sdCard.getAbsolutePath() + FILE_PATH);
            if(!targetDir.exists()){
                targetDir.mkdir();
            }
        }

        // The configuration only sets the user agent; the credentials come from the application's
        // provider, so both are fixed for the life of this handler.
        ClientConfiguration configuration = new ClientConfiguration();
        configuration.setUserAgent(AWS_MOBILEHUB_USER_AGENT);
        mDynamoDBClient = new AmazonDynamoDBClient(application.getCredentialsProvider(), configuration);
        // The endpoint is read from the DYNAMODB_ENDPOINT preference and falls back to a fixed
        // regional DynamoDB endpoint, so a stored value redirects all table traffic without
        // changing code.
        mDynamoDBClient.setEndpoint(context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
                .getString("DYNAMODB_ENDPOINT", "https://dynamodb.us-east-1.amazonaws.com"));
        // The mapper wraps the client configured above; every load, save and query in this class
        // goes through it and so inherits that endpoint and those credentials.
        mDynamoDBMapper = new DynamoDBMapper(mDynamoDBClient);
        // Builds the S3 helper that downloads attachment files named by FileDO records.
        mS3SyncUtils = new S3SyncUtils(context, application);
    }

    /**
     * Runs one incremental sync and reports how it ended. Auth problems return SYNCED_AUTH_FAILED;
     * every other outcome, including a logged non-auth failure, returns SYNCED_NORMAL, and
     * onSyncComplete is called only when syncFromPush finishes without throwing.
     */
    public SyncResult sync(){
        long lastSynced = 0;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // Loaded before the sync starts; syncFromPush reads the same preference again, so both see
        // the same identity unless it changes in between.
        mCognitoIdentity = sharedPreferences.getString("COGNITO_IDENTITY", null);
        // -1 marks a missing account id; getAccount(-1) is then asked for it unless the run is
        // push-triggered.
        int accountId = sharedPreferences.getInt("CURRENT_ACCOUNT_ID", -1);

        TaskDao db = TaskDao.getInstance(mContext);
        Account2 account;
        // A push-triggered run cannot rely on the stored current account id, so it asks the DAO
        // for its account with no id; every other run uses CURRENT_ACCOUNT_ID.
        if(mSyncFromPush){
            account = db.getAccount();
        }else{
            account = db.getAccount(accountId);
        }

        // Moves the watermark back by 300000 ms so records written just before the last sync are
        // fetched again. Example: a last sync at 1,000,000 gives 700,000. A null account or a
        // last-synced value of 0 gives 0, and 0 means every query below runs with no time filter.
        lastSynced = account != null && account.getLastSynced() > 0L ? account.getLastSynced() + -300000 : 0; //5 minutes before
        // Clamps small values. Example: a last sync at 100,000 gives 100,000 − 300,000 = −200,000
        // above, which becomes 0 here and so turns the run into an unfiltered fetch.
        lastSynced = lastSynced > 0 ? lastSynced : 0;

        try{
            //Push and regular syncs both run the incremental sync
            syncFromPush(db, lastSynced);

            // Reached only when syncFromPush returned normally; any exception skips it, so the DAO
            // does not record a partial run as complete.
            db.onSyncComplete();
            TaskUtils.log("Dynamo db sync complete");
        }catch(NotAuthorizedException e){
            TaskUtils.logException("Dynamo AWS not authorized: " + e.getMessage(), e);
            return SyncResult.SYNCED_AUTH_FAILED;
        }catch(AmazonServiceException e){
            // A 400 status from DynamoDB is reported as an auth failure without logging. Other
            // service errors are logged and fall through to SYNCED_NORMAL.
            if(e.getStatusCode() == 400) {
                return SyncResult.SYNCED_AUTH_FAILED;
            }else{
                TaskUtils.logException("AmazonServiceException: " + e.getMessage(), e);
                e.printStackTrace();
            }
        }catch(Exception e){
            // Any other failure, such as a runtime error from parsing the reminder time, is only
            // logged; the method still returns SYNCED_NORMAL, but onSyncComplete has been skipped.
            Log.e("TASKARY", "Exception syncing with dynamodb", e);
        }

        return SyncResult.SYNCED_NORMAL;
    }

    /**
     * Two-way sync in three phases: push dirty lists, push every local task level by level from
     * the top, then download lists, tasks, parent and previous links, contacts, locations, task
     * locations and files changed after lastUpdated. mCognitoIdentity must already be set, because
     * it is the hash key of every query here.
     */
    private void fullSync(TaskDao db, long lastUpdated){

        PaginatedQueryList<ListsDO> remoteListResults = null;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int accountId = sharedPreferences.getInt("CURRENT_ACCOUNT_ID", -1);
        // One condition, "updated > lastUpdated", reused as the range key condition for each
        // download query below, but only when lastUpdated is above 0.
        Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.GT.toString())
                .withAttributeValueList(new AttributeValue().withN(Long.toString(lastUpdated)));


        ListsDO listsDO = new ListsDO();
        listsDO.setUserId(mCognitoIdentity);

        // Fetches every remote list for this user with no time filter, so dirty local lists that
        // lack a remote id can be matched against all existing remote lists by name.
        DynamoDBQueryExpression<ListsDO> queryExpression = new DynamoDBQueryExpression<ListsDO>()
                .withHashKeyValues(listsDO)
                .withConsistentRead(false);

        remoteListResults = mDynamoDBMapper.query(ListsDO.class, queryExpression);


        // Counts writes to DynamoDB. After every fifth save the thread sleeps one second and the
        // count resets. The counter is shared by the list and task loops, so three list saves
        // followed by two task saves also trigger a pause.
        int requestAmount = 0;
        for (TaskList2 taskList : db.getDirtyLists(accountId)) {
            ListsDO listsDODB;
            // A stored remote id means the list already exists remotely, so it is loaded by id and
            // its name, progress flag, color and updated time are overwritten with local values.
            if(taskList.getRemoteId() != null && !taskList.getRemoteId().equals("")){ //We're updating so we don't check for existing
                listsDODB = mDynamoDBMapper.load(ListsDO.class, taskList.getRemoteId());
                listsDODB.setName(taskList.getName());
                listsDODB.setShowProgress(taskList.getShowProgress());
                listsDODB.setColor(taskList.getColor());
                listsDODB.setUpdated(System.currentTimeMillis());
                mDynamoDBMapper.save(listsDODB);

                // Clearing the dirty flag after the save keeps the next run from uploading the
                // list again.
                taskList.setDirty(false);
                db.updateList(taskList);
                requestAmount = requestAmount + 1;
                if(requestAmount == 5){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    requestAmount = 0;
                }
            }else {
                String remoteListId = null;
                if (remoteListResults != null) {
                    // Matches purely by name and does not stop at the first hit, so when several
                    // remote lists share a name the last one in query order is chosen.
                    for (ListsDO remoteList : remoteListResults) {
                        if (remoteList.getName().equals(taskList.getName())) {
                            remoteListId = remoteList.getId();
                        }
                    }
                }

                // A name match adopts the existing remote list instead of creating a duplicate,
                // and the local list takes that list's id as its remote id.
                if (remoteListId != null) { //this list already exists on dynamo db so just update it
                    listsDODB = mDynamoDBMapper.load(ListsDO.class, remoteListId);
                    listsDODB.setName(taskList.getName());
                    listsDODB.setShowProgress(taskList.getShowProgress());
                    listsDODB.setColor(taskList.getColor());
                    listsDODB.setUpdated(System.currentTimeMillis());
                    mDynamoDBMapper.save(listsDODB);

                    taskList.setRemoteId(remoteListId);
                    taskList.setDirty(false);

                } else {
                    // No match, so a new remote list is built from the local list and the
                    // identity; the id read back after save becomes the local remote id, so later
                    // runs take the update branch.
                    listsDODB = new ListsDO(taskList, mCognitoIdentity);
                    mDynamoDBMapper.save(listsDODB);

                    taskList.setRemoteId(listsDODB.getId());
                    taskList.setDirty(false);
                }

                // Persists the remote id and cleared dirty flag from both branches above in one
                // update.
                db.updateList(taskList);
                requestAmount = requestAmount + 1;
                if(requestAmount == 5){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    requestAmount = 0;
                }
            }
        }

        //Upload local tasks
        for(TaskList2 localList : db.getLists(accountId)){
            List<Task2> localTasks = TaskQuery.getTasks(mContext, localList.getId());
            while(localTasks.size() > 0){
                for(Task2 task : localTasks){
                    db.getListById(task.getGroupId()).getRemoteId();
                    TaskDO taskDO;

                    // A stored dynamo id means the remote task exists, so it is loaded by id and
                    // overwritten instead of created.
                    if(task.getDynamoId() != null && !task.getDynamoId().equals("")) { //We're updating so we don't check for existing
                        Task2 parentTask = null;
                        Task2 previousTask = null;
                        // A positive getProgress value is looked up as a local task id for the
                        // parent, and a positive getPreviousId for the previous sibling; their
                        // dynamo ids are copied only when set and non-empty.
                        if(task.getProgress() > 0){
                            parentTask = db.getTask(task.getProgress());
                        }
                        if(task.getPreviousId() > 0) {
                            previousTask = db.getTask(task.getPreviousId());
                        }

                        // When the task has any attachments, the DAO is asked to refresh them for
                        // the task's category id before the upload.
                        if(db.getTaskAttachments(task).size() > 0){
                            db.updateTaskAttachments(task.getCategoryId());
                        }

                        TaskList2 list = db.getListById(task.getGroupId());
                        // Local fields map to remote ones as written here: title to description,
                        // remote id to notes, modified time to start date, reminder time to due
                        // date, starred to completed and all-day to starred. The download loop
                        // below uses the reverse pairs, so a round trip puts each value back in
                        // place.
                        taskDO = mDynamoDBMapper.load(TaskDO.class, task.getDynamoId());
                        taskDO.setListId(list.getRemoteId());
                        taskDO.setDescription(task.getTitle());
                        taskDO.setNotes(task.getRemoteId());
                        if(parentTask != null && parentTask.getDynamoId() != null && !parentTask.getDynamoId().equals("")) {
                            taskDO.setParentId(parentTask.getDynamoId());
                        }
                        if(previousTask != null && previousTask.getDynamoId() != null && !previousTask.getDynamoId().equals("")) {
                            taskDO.setPrevoiusId(previousTask.getDynamoId());
                        }
                        taskDO.setStartDate(task.getModifiedAt());
                        taskDO.setDueDate(task.getReminderTime());
                        taskDO.setCompleted(task.isStarred());
                        taskDO.setCompletedOn(task.getCompletedAt());
                        taskDO.setStarred(task.isAllDay());
                        taskDO.setUpdated(System.currentTimeMillis());
                        mDynamoDBMapper.save(taskDO);

                        // The archived flag is cleared and saved locally after each successful
                        // upload.
                        task.setArchived(false);
                        db.updateTask(task);
                        requestAmount = requestAmount + 1;
                        if(requestAmount == 5){
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            requestAmount = 0;
                        }
                    }else { //create
                        Task2 parentTask = null;
                        Task2 previousTask = null;

                        if(task.getProgress() > 0){
                            parentTask = db.getTask(task.getProgress());
                        }

                        if(task.getPreviousId() > 0) {
                            previousTask = db.getTask(task.getPreviousId());
                        }

                        if(db.getTaskAttachments(task).size() > 0){
                            db.updateTaskAttachments(task.getCategoryId());
                        }

                        TaskList2 list = db.getListById(task.getGroupId());
                            // Create branch: a new TaskDO is built from the task and the identity,
                            // linked to its list's remote id and to the parent and previous tasks
                            // that have dynamo ids.
                            taskDO = new TaskDO(task, mCognitoIdentity);
                            taskDO.setListId(list.getRemoteId());
                            if (parentTask != null && parentTask.getDynamoId() != null && !parentTask.getDynamoId().equals("")) {
                                taskDO.setParentId(parentTask.getDynamoId());
                            }
                            if (previousTask != null && previousTask.getDynamoId() != null && !previousTask.getDynamoId().equals("")) {
                                taskDO.setPrevoiusId(previousTask.getDynamoId());
                            }
                            mDynamoDBMapper.save(taskDO);

                            // Storing the new remote id locally makes the next run take the update
                            // branch for this task, and lets its children, handled in the next
                            // pass, resolve it as their parent.
                            task.setDynamoId(taskDO.getId());
                            task.setArchived(false);
                            db.updateTask(task);
                            requestAmount = requestAmount + 1;
                            if (requestAmount == 5) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                requestAmount = 0;
                            }
                        }
                    }

                    // Replaces the current level with its children; the while loop ends when a
                    // level has no children, so a list with no tasks does no work.
                    localTasks = TaskQuery.getChildTasks(mContext, localTasks);
            }
        }

        //Download remote tasks

        //Download new remote lists and update existing lists
        Log.v("TASKARY", "Dynamo sync, last synced at: " + lastUpdated);
        PaginatedQueryList<ListsDO> listsResult = null;
        queryExpression = new DynamoDBQueryExpression<ListsDO>()
                .withHashKeyValues(listsDO)
                .withConsistentRead(false);

        // With a watermark of 0 the range condition is omitted and every list for the user is
        // downloaded.
        if(lastUpdated > 0) {
            queryExpression.withRangeKeyCondition("updated", rangeKeyCondition);
        }

        listsResult = mDynamoDBMapper.query(ListsDO.class, queryExpression);
        Log.v("TASKARY", "Got " + listsResult.size() + " from DynamoDB");
        //Store the lists updated remotely since the last sync locally
        for(ListsDO listsDOO : listsResult){
            // Lists are matched by remote id: known ones are overwritten with remote values, and
            // unknown ones are inserted under the current account with their remote id, so a later
            // run finds them.
            TaskList2 taskList = db.findListByRemoteId(listsDOO.getId());
            if (taskList != null) {
                taskList.setName(listsDOO.getName());
                // The remote color is cast to int before being stored locally.
                taskList.setColor((int) listsDOO.getColor());
                taskList.setShowProgress(listsDOO.getShowProgress());
                taskList.setUpdated(System.currentTimeMillis());
                db.updateList(taskList);
            }else{
                taskList = new TaskList2();
                taskList.setName(listsDOO.getName());
                taskList.setColor((int) listsDOO.getColor());
                taskList.setShowProgress(listsDOO.getShowProgress());
                taskList.setUpdated(System.currentTimeMillis());
                taskList.setRemoteId(listsDOO.getId());
                taskList.setAccountId(accountId);
                db.insertList(taskList);
            }
        }

        //Pull down tasks added or updated remotely
        TaskDO taskDO = new TaskDO();
        // The identity is the hash key for the task table query; the same watermark condition as
        // for lists narrows it when lastUpdated is above 0.
        taskDO.setUserId(mCognitoIdentity);

        PaginatedQueryList<TaskDO> tasksResult = null;
        DynamoDBQueryExpression<TaskDO> taskQueryExpression = new DynamoDBQueryExpression<TaskDO>()
                .withHashKeyValues(taskDO)
                .withConsistentRead(false);

        if(lastUpdated > 0) {
            taskQueryExpression.withRangeKeyCondition("updated", rangeKeyCondition);
        }

        tasksResult = mDynamoDBMapper.query(TaskDO.class, taskQueryExpression);
        Log.v("TASKARY", "Dynamo Db sync, got: " + tasksResult.size() + " tasks");
        // First pass: create or update each task by dynamo id without parent or previous links,
        // because the tasks those links point to may come later in the same results.
        for(TaskDO taskDO1 : tasksResult){
            Task2 task = db.getTaskByDynamoId(taskDO1.getId());
            if (task != null) { //handle updates
                task.setTitle(taskDO1.getDescription());
                task.setRemoteId(taskDO1.getNotes());
                task.setReminderTime(taskDO1.getDueDate());
                task.setModifiedAt(taskDO1.getStartDate());
                task.setStarred(taskDO1.isCompleted());
                task.setCompletedAt(taskDO1.getCompletedOn());
                task.setAllDay(taskDO1.isStarred());
                // A task whose remote list is not known locally keeps its current list id, or the
                // Task2 default when it is new.
                TaskList2 taskList = db.findListByRemoteId(taskDO1.getListId());
                if(taskList != null) {
                    task.setGroupId(taskList.getId());
                }
                db.updateTask(task);
            }else{
                task = new Task2();
                task.setDynamoId(taskDO1.getId());
                task.setTitle(taskDO1.getDescription());
                task.setRemoteId(taskDO1.getNotes());
                task.setReminderTime(taskDO1.getDueDate());
                task.setModifiedAt(taskDO1.getStartDate());
                task.setStarred(taskDO1.isCompleted());
                task.setCompletedAt(taskDO1.getCompletedOn());
                task.setAllDay(taskDO1.isStarred());
                TaskList2 taskList = db.findListByRemoteId(taskDO1.getListId());
                if(taskList != null) {
                    task.setGroupId(taskList.getId());
                }
                db.insertTask(task);
            }
        }

        //set the previous and parent tasks
        for(TaskDO taskDO2 : tasksResult) {
            Task2 task = db.getTaskByDynamoId(taskDO2.getId());
            if (task != null) {
                Task2 parentTask = null;
                Task2 previousTask = null;
                if(taskDO2.getParentId() != null && !taskDO2.getParentId().equals("")) {
                    parentTask = db.getTaskByDynamoId(taskDO2.getParentId());
                }
                if(taskDO2.getPrevoiusId() != null && !taskDO2.getPrevoiusId().equals("")) {
                    previousTask = db.getTaskByDynamoId(taskDO2.getPrevoiusId());
                }

                if(parentTask != null) {
                    task.setProgress(parentTask.getCategoryId());
                }

                if(previousTask != null) {
                    task.setPreviousId(previousTask.getCategoryId());
                }
                db.updateTask(task);
            }
        }

        ContactDO contactDO = new ContactDO();
        contactDO.setUserId(mCognitoIdentity);

        PaginatedQueryList<ContactDO> contactResults = null;
        DynamoDBQueryExpression<ContactDO> contactQueryExpression = new DynamoDBQueryExpression<ContactDO>()
                .withHashKeyValues(contactDO)
                .withConsistentRead(false);

        if(lastUpdated > 0) {
            contactQueryExpression.withRangeKeyCondition("updated", rangeKeyCondition);
        }

        contactResults = mDynamoDBMapper.query(ContactDO.class, contactQueryExpression);

        // Contacts are matched by remote id and overwritten; a new contact is inserted only when
        // its task already exists locally by dynamo id, and otherwise it is skipped in this run.
        for(ContactDO contactDO1 : contactResults){
            Log.v("TASKARY", "checking for contact with remote id: " + contactDO1.getId());
            TaskContact contact = db.getContactByRemoteId(contactDO1.getId());
            if(contact != null){
                contact.setContactId(contactDO1.getContactId());
                contact.setName(contactDO1.getContactName());
                contact.setDirty(false);
                db.updateContact(contact);
            }else{
                Task2 task = db.getTaskByDynamoId(contactDO1.getTaskId());
                if(task != null){
                    contact = new TaskContact();
                    contact.setContactId(contactDO1.getContactId());
                    contact.setName(contactDO1.getContactName());
                    contact.setTaskId(task.getCategoryId());
                    contact.setRemoteId(contactDO1.getId());
                    contact.setDirty(false);
                    db.insertTaskContact(contact);
                }
            }
        }

        LocationDO locationDO = new LocationDO();
        locationDO.setUserId(mCognitoIdentity);

        PaginatedQueryList<LocationDO> locationResults = null;
        DynamoDBQueryExpression<LocationDO> locationQueryExpression = new DynamoDBQueryExpression<LocationDO>()
                .withHashKeyValues(locationDO)
                .withConsistentRead(false);

        if(lastUpdated > 0) {
            locationQueryExpression.withRangeKeyCondition("updated", rangeKeyCondition);
        }

        locationResults = mDynamoDBMapper.query(LocationDO.class, locationQueryExpression);
        // Locations are matched by remote id: known ones get the remote description and
        // coordinates, and unknown ones are inserted with the remote id.
        for(LocationDO locationDO1 : locationResults){
            Location2 location = db.getLocationByRemoteId(locationDO1.getId());
            if(location != null){
                location.setDescription(locationDO1.getDescription());
                location.setLatitude(locationDO1.getLatitude());
                location.setLongitude(locationDO1.getLongitude());
                db.updateLocation(location);
            }else{
                location = new Location2();
                location.setDescription(locationDO1.getDescription());
                location.setLatitude(locationDO1.getLatitude());
                location.setLongitude(locationDO1.getLongitude());
                location.setRemoteId(locationDO1.getId());
                db.insertLocation(location);
            }
        }

        TaskLocationDO taskLocationDO = new TaskLocationDO();
        taskLocationDO.setUserId(mCognitoIdentity);

        PaginatedQueryList<TaskLocationDO> taskLocationResults = null;
        DynamoDBQueryExpression<TaskLocationDO> taskLocationQueryExpression = new DynamoDBQueryExpression<TaskLocationDO>()
                .withHashKeyValues(taskLocationDO)
                .withConsistentRead(false);

        if(lastUpdated > 0) {
            taskLocationQueryExpression.withRangeKeyCondition("updated", rangeKeyCondition);
        }

        taskLocationResults = mDynamoDBMapper.query(TaskLocationDO.class, taskLocationQueryExpression);
        // Only task-location links not yet known by remote id are added; the location and the task
        // are both found through their remote ids, and the DAO links the task to the resolved
        // location.
        for(TaskLocationDO taskLocationDO1 : taskLocationResults){
            Location2 location = db.getTaskLocationByRemoteId(taskLocationDO1.getId());
            if(location == null){
                location = new Location2();
                Location2 location1 = db.getLocationByRemoteId(taskLocationDO1.getLocationId());
                Task2 task = db.getTaskByDynamoId(taskLocationDO1.getTaskId());
                location.setTaskId(task.getCategoryId());
                location.setLocationId((int) location1.getId());
                location.setRemoteId(taskLocationDO1.getId());
                db.addTaskLocation(task, location1);
            }
        }

        FileDO fileDO = new FileDO();
        fileDO.setUserId(mCognitoIdentity);

        PaginatedQueryList<FileDO> fileResults = null;

        DynamoDBQueryExpression<FileDO> fileQueryExpression = new DynamoDBQueryExpression<FileDO>()
                .withHashKeyValues(fileDO)
                .withConsistentRead(false);

        if(lastUpdated > 0) {
            fileQueryExpression.withRangeKeyCondition("updated", rangeKeyCondition);
        }

        fileResults = mDynamoDBMapper.query(FileDO.class, fileQueryExpression);
        for(FileDO fileDO1 : fileResults){
            TaskFile attachment = db.getAttachmentByKey(fileDO1.getKey());
            // The object key is split on "/" and its second segment is used as the local file
            // name. Example: a key "abc/photo.jpg" gives ATTACHMENTS_DIR + "photo.jpg". Keys with
            // no "/" are skipped.
            String[] prefix = fileDO1.getKey().split("/");
            if(prefix.length > 1) {
                String fileName = prefix[1];
                String filePath = StoragePaths.ATTACHMENTS_DIR + fileName;
                // Existing attachments get the new path and are downloaded again; new ones are
                // inserted only when their task exists locally, and then downloaded.
                if (attachment != null) {
                    attachment.setPath(filePath);
                    db.updateTaskFile(attachment);
                    mS3SyncUtils.downloadFile(filePath, fileDO1.getKey(), fileDO1.getLocalUri());
                } else {
                    Task2 task = db.getTaskByDynamoId(fileDO1.getTaskId());
                    if (task != null) {
                        attachment = new TaskFile();
                        attachment.setPath(filePath);
                        attachment.setTaskId(task.getCategoryId());
                        attachment.setKey(fileDO1.getKey());
                        db.insertTaskFile(attachment);
                        mS3SyncUtils.downloadFile(filePath, fileDO1.getKey(), fileDO1.getLocalUri());
                    }
                }
            }
        }
    }

    /**
     * Incremental sync in a fixed order: accepted friend requests this user sent, invites
     * received, inbox items with their shared tasks, reminders, locations and files, then outbox
     * completions, and finally remote deletions. Deletions run after everything else, so a record
     * created here and deleted remotely in the same window ends up removed.
     */
    private void syncFromPush(TaskDao db, long lastUpdated){

        SharedPreferences settingsSharedPreferences = mContext.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        mCognitoIdentity = settingsSharedPreferences.getString("COGNITO_IDENTITY", null);
        int accountId = settingsSharedPreferences.getInt("CURRENT_ACCOUNT_ID", -1);

        // The default reminder offset is negated so it can be added to a due time. Example: 20
        // becomes −20, which is −1,200,000 ms once multiplied below, giving a reminder 20 minutes
        // before the due time.
        int defaultMinutes = settingsSharedPreferences.getInt("DEFAULT_REMINDER_MINUTES", 20);
        defaultMinutes = defaultMinutes * -1; //make it negative

        // Parsed as "HH:MM": the default "08:00" gives hour 8 and minute 0. A value without ":" or
        // with non-digits throws here, and sync() only logs the exception.
        String defaultTime = settingsSharedPreferences.getString("REMINDERS_TIME", "08:00");
        String[] defaultDate = defaultTime.split(":");

        int hour = Integer.parseInt(defaultDate[0]);
        int minute = Integer.parseInt(defaultDate[1]);

        Boolean reminderEnabled = settingsSharedPreferences.getBoolean("REMINDERS", true);

        Account2 account = null;
        // The account is loaded only for a positive id; otherwise it stays null, and new shared
        // tasks below are neither archived nor put in a default list.
        if(accountId > 0 ) {
            account = db.getAccount(accountId);
        }

        //Get friends which have been requested
        FriendDO friendDO = new FriendDO();
        friendDO.setUserId(mCognitoIdentity);

        DynamoDBQueryExpression<FriendDO> queryExpression = new DynamoDBQueryExpression<FriendDO>()
                .withHashKeyValues(friendDO)
                .withIndexName("userIndex")
                .withConsistentRead(false);

        PaginatedQueryList<FriendDO> friendResults = mDynamoDBMapper.query(FriendDO.class, queryExpression);
        for(FriendDO friendDO1 : friendResults){
            if(friendDO1.isAccepted() && friendDO1.getUpdated() > lastUpdated){
                // A known assignee is just marked accepted; an unknown one is built from the
                // friend's UserDO, with the first matching device contact id when the friend's
                // email finds one.
                Assignee assignee = db.getAssigneeByRemoteId(friendDO1.getId());

                if(assignee != null){
                    assignee.setAccepted(true);
                    db.updateAssignee(assignee);
                }else{
                    assignee = new Assignee();
                    UserDO userDO = mDynamoDBMapper.load(UserDO.class, friendDO1.getFriendId());
                    assignee.setName(userDO.getName());
                    assignee.setPictureUri(userDO.getPictureUri());
                    List<String> sameDeviceAttendees = CalendarContactFinder.findContactDetails(mContext, userDO.getEmail());
                    if(sameDeviceAttendees.size() > 0){
                        assignee.setContactId(sameDeviceAttendees.get(0));
                    }

                    assignee.setRemoteId(friendDO1.getId());
                    assignee.setAccepted(friendDO1.isAccepted());
                    assignee.setUserId(friendDO1.getFriendId());
                    assignee.setUpdated(System.currentTimeMillis());
                    db.addAssignee(assignee);
                }
            }
        }

        // The same friend table queried through friendIndex returns invites sent to this user;
        // unlike the loop above it has no watermark filter, so every invite is checked on each
        // run.
        FriendDO friendDO2 = new FriendDO();
        friendDO2.setFriendId(mCognitoIdentity);

        DynamoDBQueryExpression<FriendDO> queryExpression2 = new DynamoDBQueryExpression<FriendDO>()
                .withHashKeyValues(friendDO2)
                .withIndexName("friendIndex")
                .withConsistentRead(false);

        PaginatedQueryList<FriendDO> friendResults2 = mDynamoDBMapper.query(FriendDO.class, queryExpression2);

        Log.v("TASKARY", "Got " + friendResults2.size() + " invites");
        for(FriendDO invite : friendResults2){
            String userId = invite.getUserId();
            Log.v("TASKARY", "Getting user id: " + userId);
            UserDO userDO = new UserDO();
            userDO.setUserId(userId);
            PaginatedQueryList<UserDO> userResults;
            DynamoDBQueryExpression<UserDO> userDOQuery = new DynamoDBQueryExpression<UserDO>()
                    .withHashKeyValues(userDO)
                    .withConsistentRead(false);

            // The inviter's profile is fetched by user id; an invite whose user record is not
            // found is skipped.
            userResults = mDynamoDBMapper.query(UserDO.class, userDOQuery);
            if(userResults.size() > 0){

                UserDO userToInvite = userResults.get(0);
                Log.v("TASKARY", "Loaded invite user: " + userToInvite.getEmail());
                Assignee assignee = db.getAssigneeByUserId(userId);
                if(assignee != null){
                    Log.v("TASKARY", "Loaded invite from db, accepted: " + assignee.isAccepted());
                }
                if(assignee == null){
                    assignee = new Assignee();
                    String otherPersonEmail = userToInvite.getEmail();
                    // Here the contact lookup result is read as contact id at index 0 and display
                    // name at index 1, so a non-empty result must hold at least two entries; with
                    // no match the profile name is used.
                    List<String> sameDeviceAttendees = CalendarContactFinder.findContactDetails(mContext, otherPersonEmail);
                    if(sameDeviceAttendees.size() > 0){
                        assignee.setContactId(sameDeviceAttendees.get(0));
                        assignee.setName(sameDeviceAttendees.get(1));
                    }else{
                        assignee.setName(userToInvite.getName());
                    }
                    assignee.setPictureUri(userToInvite.getPictureUri());
                    assignee.setUserId(userId);
                    assignee.setRemoteId(invite.getId());
                    assignee.setStatus(1);
                    if(invite.isAccepted()){
                        assignee.setAccepted(true);
                    }
                    // The row id from the insert is set on the assignee before the notification,
                    // so the notification refers to the stored record.
                    long id = db.addAssignee(assignee);
                    assignee.setId(id);

                    // Only pending invites raise a notification; an invite that is already
                    // accepted is stored silently.
                    if(!invite.isAccepted()) {
                        TaskNotifications.showInviteNotification(mContext, assignee);
                    }
                }else {
                    // A known assignee is written back only while it is still not accepted
                    // locally; an accepted remote invite flips the flag, and an accepted local one
                    // is left unchanged.
                    if (!assignee.isAccepted() ) {
                        if(invite.isAccepted()) {
                            assignee.setAccepted(true);
                        }
                        db.updateAssignee(assignee);
                    }
                }
            }
        }

        InboxDO inboxDO = new InboxDO();
        inboxDO.setFriendId(mCognitoIdentity);

        // Binds :val1 to the watermark. Inbox records are read through friendIndex with a filter
        // expression, which DynamoDB applies after reading the index, so records are still read
        // and then filtered.
        Map<String, AttributeValue> eav = new HashMap<>();
        eav.put(":val1", new AttributeValue().withN(Long.toString(lastUpdated)));

        DynamoDBQueryExpression<InboxDO> inboxQueryExpression = new DynamoDBQueryExpression<InboxDO>()
                .withHashKeyValues(inboxDO)
                .withIndexName("friendIndex")
                .withConsistentRead(false);

        Log.v("TASKARY", "Inbox updated ts: " + lastUpdated);
        if(lastUpdated > 0) {
            // The filter is added only for a positive watermark; the loop below checks updated >
            // lastUpdated again in code, so with a watermark of 0 records whose updated value is 0
            // or less are also skipped.
            inboxQueryExpression.withFilterExpression("updated > :val1").withExpressionAttributeValues(eav);
        }

        PaginatedQueryList<InboxDO> inboxResults = mDynamoDBMapper.query(InboxDO.class, inboxQueryExpression);
        List<InboxItem> newInboxItems = new ArrayList<>();
        Log.v("TASKARY", "Retrieved " + inboxResults.size() + " inbox tasks");
        Log.v("TASKARY", "Updated TS: " + lastUpdated);
        for(InboxDO inboxDO1 : inboxResults){
            if(inboxDO1.getUpdated() > lastUpdated){
                InboxItem inboxItem = db.getInboxItemByRemoteId(inboxDO1.getId());
                int inboxRowId;
                // The shared task is loaded once per inbox record; it may be null, in which case
                // only the inbox row is stored.
                TaskDO taskDO1 = mDynamoDBMapper.load(TaskDO.class, inboxDO1.getTaskId());
                Log.v("TASKARY", "Retrieving inbox task: " + (taskDO1 != null ? taskDO1.getDescription() : null));
                // A known inbox item is refreshed in place, while a new one is inserted and added
                // to newInboxItems for the notification at the end. Both paths keep the local row
                // id for linking the task.
                if(inboxItem != null){
                    inboxRowId = (int) inboxItem.getId();
                    inboxItem.setCompleted(inboxDO1.isCompleted());
                    inboxItem.setCompletedOn(inboxDO1.getCompletedOn());
                    inboxItem.setUpdated(inboxDO1.getUpdated());
                    if(taskDO1 != null) {
                        inboxItem.setDescription(taskDO1.getDescription());
                    }
                    db.updateInboxItem(inboxItem);
                }else{
                    // The sender is resolved through a local assignee with the record's user id,
                    // as stored by the invite step above, which runs first.
                    Assignee assignee = db.getAssigneeByUserId(inboxDO1.getUserId());
                    inboxItem = new InboxItem();
                    inboxItem.setAssigneeId((int) assignee.getId());
                    inboxItem.setRemoteId(inboxDO1.getId());
                    inboxItem.setTaskId(inboxDO1.getTaskId());
                    inboxItem.setUpdated(inboxDO1.getUpdated());
                    inboxItem.setCompleted(inboxDO1.isCompleted());
                    inboxItem.setCompletedOn(inboxDO1.getCompletedOn());
                    if(taskDO1 != null) {
                        inboxItem.setDescription(taskDO1.getDescription());
                    }
                    inboxRowId = (int) db.addInboxItem(inboxItem);
                    newInboxItems.add(inboxItem);
                }

                // Without a remote task there is nothing to mirror, so the task, reminder,
                // location and file steps are skipped for this record.
                if(taskDO1 == null) {
                    continue;
                }

                // A shared task already present locally is refreshed only when the remote task
                // itself changed after the watermark. Completion state comes from the inbox
                // record, so each assignee keeps their own completion.
                Task2 task = db.getTaskBySharedTaskId(taskDO1.getId());
                if(task != null) {
                    if (taskDO1.getUpdated() > lastUpdated) {
                        task.setTitle(taskDO1.getDescription());
                        task.setRemoteId(taskDO1.getNotes());
                        task.setReminderTime(taskDO1.getDueDate());
                        task.setModifiedAt(taskDO1.getStartDate());
                        task.setStarred(inboxDO1.isCompleted());
                        task.setCompletedAt(inboxDO1.getCompletedOn());
                        task.setAllDay(taskDO1.isStarred());
                        db.updateTask(task);
                    }
                }else{
                    task = new Task2();
                    // -50 is the list id used when no account id above 0 is stored; otherwise the
                    // account's default list receives the shared task.
                    int listId = -50;
                    if(accountId > 0) {
                        listId = TaskUtils.getDefaultListId(db, accountId);
                    }
                    task.setGroupId(listId);
                    task.setTitle(taskDO1.getDescription());
                    task.setRemoteId(taskDO1.getNotes());
                    task.setReminderTime(taskDO1.getDueDate());
                    task.setModifiedAt(taskDO1.getStartDate());
                    task.setStarred(inboxDO1.isCompleted());
                    task.setCompletedAt(inboxDO1.getCompletedOn());
                    task.setAllDay(taskDO1.isStarred());
                    task.setInboxItemId(inboxRowId);
                    task.setSharedTaskId(taskDO1.getId());

                    // For an account of type 0 new shared tasks are stored as archived.
                    if(account != null && account.getAccountType() == 0) {
                        task.setArchived(true);
                    }

                    long taskId = db.insertTask(task);
                    // The generated row id is written back so the reminder, task location and
                    // attachment steps below refer to the inserted task.
                    task.setCategoryId((int) taskId);
                }

                // Reminders are scheduled only for tasks not marked by isStarred, which here holds
                // the inbox completion flag, and only while the REMINDERS setting is on.
                if(!task.isStarred() && reminderEnabled) {
                    Alarm reminder = db.getActiveReminder(task, false);
                    long reminderTime;

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(task.getReminderTime());

                    // A due time with a time of day gets the default offset added; a date-only due
                    // time gets the default hour and minute. Example: a date-only due time on some
                    // day with "08:00" gives 08:00 on that day.
                    if(TaskUtils.hasTimeOfDay(task.getReminderTime())) {
                        reminderTime = task.getReminderTime() + (defaultMinutes * 60 * 1000);
                    }else{
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        reminderTime = calendar.getTimeInMillis();
                    }

                    // A missing reminder is built new with the task's category id passed through
                    // setMinute; an existing one only gets the new time before being scheduled
                    // again.
                    if(reminder == null){
                        reminder = new Alarm();
                        reminder.setMinute(task.getCategoryId());
                        reminder.setTimestampMillis(reminderTime);
                    }else{
                        reminder.setTimestampMillis(reminderTime);
                    }

                    ReminderScheduler.scheduleAlarm(mContext, task, reminder);
                }

                TaskLocationDO taskLocationDO = new TaskLocationDO();
                taskLocationDO.setTaskId(taskDO1.getId());

                // Task-location links for this shared task are read through taskIndex, so
                // locations the sender attached are recreated locally.
                DynamoDBQueryExpression<TaskLocationDO> taskLocationQuery = new DynamoDBQueryExpression<TaskLocationDO>()
                        .withHashKeyValues(taskLocationDO)
                        .withIndexName("taskIndex")
                        .withConsistentRead(false);

                PaginatedQueryList<TaskLocationDO> taskLocationResults = mDynamoDBMapper.query(TaskLocationDO.class, taskLocationQuery);
                List<Location2> localLocations = db.getLocations();
                for(TaskLocationDO taskLocationDO1 : taskLocationResults){
                    Location2 location = db.getTaskLocationByRemoteId(taskLocationDO1.getId());
                    if(location == null){
                        LocationDO locationDO = mDynamoDBMapper.load(LocationDO.class, taskLocationDO1.getLocationId());
                        long locationId = 0;
                        boolean found = false;
                        // A remote location matching a local one by exact latitude and longitude
                        // reuses that local row instead of adding a duplicate; when several match,
                        // the last one wins.
                        for(Location2 localLocation : localLocations){
                            if(localLocation.getLatitude().equals(locationDO.getLatitude()) && localLocation.getLongitude().equals(locationDO.getLongitude())){
                                locationId = localLocation.getId();
                                found = true;
                            }
                        }
                        if(!found) {
                            Location2 newLocation = new Location2();
                            newLocation.setDescription(locationDO.getDescription());
                            newLocation.setRemoteId(locationDO.getId());
                            newLocation.setLatitude(locationDO.getLatitude());
                            newLocation.setLongitude(locationDO.getLongitude());
                            locationId = db.insertLocation(newLocation);
                        }

                        // The task-location link is added only if this task is not already linked
                        // to the resolved location id.
                        List<Location2> taskLocations = db.getTaskLocations(task);
                        boolean exists = false;
                        for(Location2 taskLocation : taskLocations){
                            if(taskLocation.getLocationId() == locationId){
                                exists = true;
                            }
                        }

                        if(!exists){
                            Location2 location1 = new Location2();
                            location1.setId(locationId);
                            location1.setRemoteId(taskLocationDO1.getId());
                            db.addTaskLocation(task, location1);
                        }
                    }
                }

                FileDO fileDO = new FileDO();
                fileDO.setTaskId(taskDO1.getId());

                // Files for this shared task are read through taskIndex, with no watermark, so
                // every attachment of the task is checked each time the inbox record changes.
                DynamoDBQueryExpression<FileDO> queryExpression1 = new DynamoDBQueryExpression<FileDO>()
                        .withHashKeyValues(fileDO)
                        .withIndexName("taskIndex")
                        .withConsistentRead(false);

                PaginatedQueryList<FileDO> fileResults = mDynamoDBMapper.query(FileDO.class, queryExpression1);
                for(FileDO fileDO1 : fileResults){
                    TaskFile attachment = db.getAttachmentByKey(fileDO1.getKey());
                    Log.v("TASKARY", "Found inbox task file: " + fileDO1.getType());
                    String[] prefix = fileDO1.getKey().split("/");

                    // Type 0 files with a "/" in their key are downloadable: a known attachment is
                    // just downloaded again; a new one uses the sender's local URI as its path
                    // when that file exists on this device, else the attachments directory path.
                    if(fileDO1.getType() == 0 && prefix.length > 1) {
                        String fileName = prefix[1];
                        String filePath = StoragePaths.ATTACHMENTS_DIR + fileName;
                        if (attachment != null) {
                            mS3SyncUtils.downloadFile(filePath, fileDO1.getKey(), fileDO1.getLocalUri());
                        } else {
                            attachment = new TaskFile();
                            attachment.setKey(fileDO1.getKey());
                            attachment.setTaskId(task.getCategoryId());
                            attachment.setType(fileDO1.getType());
                            if (new File(fileDO1.getLocalUri()).exists()) {
                                attachment.setPath(fileDO1.getLocalUri());
                            } else {
                                attachment.setPath(filePath);
                            }
                            db.insertTaskFile(attachment);

                            if (attachment.getType() == 0) {
                                mS3SyncUtils.downloadFile(filePath, fileDO1.getKey(), fileDO1.getLocalUri());
                            }
                        }
                    }else{
                        // Every other file, of a type above 0 or with no "/" in its key, is stored
                        // only once as metadata; for types above 0 the local URI, name, link, MIME
                        // type and shared flag are copied, and nothing is downloaded.
                        Log.v("TASKARY", "Saving inbox task drive file");
                        if(attachment == null) {
                            attachment = new TaskFile();
                            attachment.setKey(fileDO1.getKey());
                            attachment.setTaskId(task.getCategoryId());
                            attachment.setType(fileDO1.getType());

                            if (fileDO1.getType() > 0) {
                                attachment.setPath(fileDO1.getLocalUri());
                                attachment.setName(fileDO1.getName());
                                attachment.setLink(fileDO1.getLink());
                                attachment.setMimeType(fileDO1.getMimeType());
                                attachment.setShared(fileDO1.isShared());
                            }

                            db.insertTaskFile(attachment);
                        }
                    }
                }
            }
        }

        // Outbox: inbox records this user sent, read through userIndex with the same after-read
        // watermark filter as the inbox query.
        InboxDO outboxDO = new InboxDO();
        outboxDO.setUserId(mCognitoIdentity);

        Map<String, AttributeValue> eav2 = new HashMap<>();
        eav2.put(":val1", new AttributeValue().withN(Long.toString(lastUpdated)));

        DynamoDBQueryExpression<InboxDO> queryExpression1 = new DynamoDBQueryExpression<InboxDO>()
                .withHashKeyValues(outboxDO)
                .withIndexName("userIndex")
                .withConsistentRead(false);

        if(lastUpdated > 0) {
            queryExpression1.withFilterExpression("updated > :val1").withExpressionAttributeValues(eav2);
        }

        PaginatedQueryList<InboxDO> outboxResults = mDynamoDBMapper.query(InboxDO.class, queryExpression1);
        Log.v("TASKARY", "Got " + outboxResults.size() + " updated outbox tasks");
        for(InboxDO outboxDO1 : outboxResults){
            // A known completion record is updated, and the task counts as done only if this
            // change made every assignee complete. Example: with two assignees where one was done,
            // the second finishing gives before false and after true, which completes the task and
            // notifies once.
            SharedCompletion sharedCompletion = db.getSharedCompletionByRemoteId(outboxDO1.getId());
            if(sharedCompletion != null){
                Task2 task = db.getTask(sharedCompletion.getTaskId());

                boolean beforeAllAssigneesCompleted = true;
                // With no completion records both checks stay true, so no transition happens and
                // the task is not completed.
                for (SharedCompletion sharedCompletion2 : db.getSharedCompletions(task.getCategoryId())) {
                    if(!sharedCompletion2.isCompleted()) {
                        beforeAllAssigneesCompleted = false;
                    }
                }

                Log.v("TASKARY", "Setting: " + task.getTitle() + " completed: " + outboxDO1.isCompleted());
                sharedCompletion.setCompleted(outboxDO1.isCompleted());
                sharedCompletion.setCompletedOn(outboxDO1.getCompletedOn());
                sharedCompletion.setUpdated(outboxDO1.getUpdated());
                db.updateSharedCompletion(sharedCompletion);

                boolean afterAllAssigneesCompleted = true;
                for (SharedCompletion sharedCompletion3 : db.getSharedCompletions(task.getCategoryId())) {
                    if(!sharedCompletion3.isCompleted()) {
                        afterAllAssigneesCompleted = false;
                    }
                }

                if (!beforeAllAssigneesCompleted && afterAllAssigneesCompleted) {
                    db.completeTask(task.getCategoryId());
                    TaskNotifications.showTaskCompletedNotification(mContext, task);
                }

            }else{
                // An unknown outbox record is linked to a local task found through the remote
                // task's gTaskId; when none exists, one is created only for a remote task in the
                // "INBOX" list.
                Assignee assignee = db.getAssigneeByUserId(outboxDO1.getFriendId());
                TaskDO taskDO1 = mDynamoDBMapper.load(TaskDO.class, outboxDO1.getTaskId());
                Task2 task = db.getTaskByRemoteId(taskDO1.getgTaskId());
                if(task == null){
                    if(taskDO1.getListId().equals("INBOX")){
                        task = new Task2();
                        task.setTitle(taskDO1.getDescription());
                        task.setModifiedAt(taskDO1.getStartDate());
                        task.setReminderTime(taskDO1.getDueDate());
                        int listId = -50;
                        if(accountId > 0) {
                            listId = TaskUtils.getDefaultListId(db, accountId);
                        }
                        task.setGroupId(listId);
                        long id = db.insertTask(task);
                        task.setCategoryId((int) id);
                    }
                }

                // A completion row is added only when both the recipient assignee and the local
                // task were found, so records for unknown friends are skipped.
                if(assignee != null && task != null) {
                    sharedCompletion = new SharedCompletion();
                    sharedCompletion.setTaskId(task.getCategoryId());
                    sharedCompletion.setCompleted(outboxDO1.isCompleted());
                    sharedCompletion.setCompletedOn(outboxDO1.getCompletedOn());
                    sharedCompletion.setUpdated(outboxDO1.getUpdated());
                    sharedCompletion.setAssigneeId((int) assignee.getId());
                    sharedCompletion.setRemoteId(outboxDO1.getId());
                    db.addSharedCompletion(sharedCompletion);
                }
            }
        }

        handleDeletions(db, lastUpdated);

        // Uses the items collected from new inbox records only; setup runs skip the notification
        // so a first sync does not report existing items as new.
        if(newInboxItems.size() > 0 && !mSyncFromSetup){
            TaskNotifications.showInboxNotification(mContext, newInboxItems);
        }
    }

    /**
     * Applies remote deletion records for this user newer than the watermark, or all of them when
     * it is 0. Each record names an entity by remote id or key, and records whose entity is not
     * found locally are ignored.
     */
    private void handleDeletions(TaskDao db, long lastUpdated){
        DeletionDO deletionDO = new DeletionDO();
        deletionDO.setUserId(mCognitoIdentity);

        PaginatedQueryList<DeletionDO> deletionResults;
        // Same "updated > lastUpdated" range condition as in fullSync, built again here because
        // this method is called on its own from syncFromPush.
        Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.GT.toString())
                .withAttributeValueList(new AttributeValue().withN(Long.toString(lastUpdated)));

        DynamoDBQueryExpression<DeletionDO> queryExpression = new DynamoDBQueryExpression<DeletionDO>()
                .withHashKeyValues(deletionDO)
                .withConsistentRead(false);

        if(lastUpdated > 0) {
            queryExpression.withRangeKeyCondition("updated", rangeKeyCondition);
        }

        deletionResults = mDynamoDBMapper.query(DeletionDO.class, queryExpression);

        //Deletion types: 0 list, 2 task, 8 contact, 10 location, 11 task location, 12 attachment, 13 completion, 14 inbox item
        for(DeletionDO deletionDO1 : deletionResults) {
            // Lists are resolved by remote id; the other types use the lookup that matches how
            // they were stored: dynamo id for tasks, key for attachments, remote id for the rest.
            if(deletionDO1.getType() == 0){
                TaskList2 taskList = db.findListByRemoteId(deletionDO1.getEntityId());
                if(taskList != null) {
                    db.deleteList(taskList.getId());
                    db.deleteList(taskList.getId());
                }
            }else if(deletionDO1.getType() == 2){
                Task2 task = db.getTaskByDynamoId(deletionDO1.getEntityId());
                if(task != null){
                    db.deleteTask(task.getCategoryId());
                }
            }else if(deletionDO1.getType() == 8){
                TaskContact contact = db.getContactByRemoteId(deletionDO1.getEntityId());
                if(contact != null){
                    db.deleteTaskContacts(contact.getLocalId());
                }
            }else if(deletionDO1.getType() == 10){
                Location2 location = db.getLocationByRemoteId(deletionDO1.getEntityId());
                if(location != null){
                    db.deleteLocation(location);
                }
            }else if(deletionDO1.getType() == 11){
                Location2 location = db.getTaskLocationByRemoteId(deletionDO1.getEntityId());
                if(location != null){
                    db.deleteTaskLocation(location.getId());
                }
            }else if(deletionDO1.getType() == 12){
                TaskFile attachment = db.getAttachmentByKey(deletionDO1.getEntityId());
                if(attachment != null){
                    db.deleteTaskFile((int) attachment.getId());
                }
            }else if(deletionDO1.getType() == 13){
                SharedCompletion sharedCompletion = db.getSharedCompletionByRemoteId(deletionDO1.getEntityId());
                if(sharedCompletion != null){
                    db.deleteSharedCompletion((int) sharedCompletion.getId());
                }
            }else if(deletionDO1.getType() == 14){
                // The inbox row is deleted first, and the task tied to that inbox item id is then
                // removed through TaskUtils.deleteTask, so shared tasks disappear together with
                // their inbox entry.
                InboxItem inboxItem = db.getInboxItemByRemoteId(deletionDO1.getEntityId());
                if(inboxItem != null){
                    db.deleteInboxItem(inboxItem.getId());
                    Task2 task = db.getTaskByInboxItemId((int) inboxItem.getId());
                    if(task != null) {
                        TaskUtils.deleteTask(mContext, -1, db, task, false, false);
                    }
                }
            }
        }
    }
}
