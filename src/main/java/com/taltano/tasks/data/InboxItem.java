/*
 * Plain data holder for one inbox row, with no checks. The persisted fields have getters and
 * setters, while assignee, task, attachments and urgent have setters only, so nothing in this
 * class reads them back.
 */
package com.taltano.tasks.data;

import java.util.List;

import app.tasks.db.Task2;
import app.tasks.db.TaskFile;

/**
 * A task another user shared with this one: the inbox record (remoteId), the shared task's id
 * (taskId) and who sent it (assigneeId). The assignee, task, attachments and urgent flag are only
 * held in memory for display.
 */
public class InboxItem {

    /**
     * Local row id; 0 until set.
     */
    private long id;

    private int assigneeId;

    private String remoteId;

    /**
     * A string id, unlike the int taskId of SharedCompletion.
     */
    private String taskId;

    private String description;

    private boolean completed;

    /**
     * Set separately from completed; nothing here ties the two together.
     */
    private long completedOn;

    /**
     * Set only through setUpdated; this class never changes it itself.
     */
    private long updated;

    private Assignee assignee;

    private Task2 task;

    /**
     * The setter stores the caller's list reference as given.
     */
    private List<TaskFile> attachments;

    private boolean urgent;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getAssigneeId() {
        return assigneeId;
    }

    public void setAssigneeId(int assigneeId) {
        this.assigneeId = assigneeId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Writes description too, so title and description are one value.
     */
    public void setTitle(String title) {
        this.description = title;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public long getCompletedOn() {
        return completedOn;
    }

    public void setCompletedOn(long completedOn) {
        this.completedOn = completedOn;
    }

    /**
     * Alias of setCompletedOn; both write completedOn.
     */
    public void setCompletedTime(long completedTime) {
        this.completedOn = completedTime;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setAssignee(Assignee assignee) {
        this.assignee = assignee;
    }

    public void setTask(Task2 task) {
        this.task = task;
    }

    public void setAttachments(List<TaskFile> attachments) {
        this.attachments = attachments;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }
}
