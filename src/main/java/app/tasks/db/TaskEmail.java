/*
 * Holds one email linked to a task: the email and message ids, the task id, sender name and
 * address, received time, subject, body and body type. toString prints every field.
 */
package app.tasks.db;

public class TaskEmail {

	/**
	 * Written by setEmailId and read back only through toString; there is no getter.
	 */
	private long emailId;
	private String messageId;
	/**
	 * An int link to a task row, separate from emailId, which is a long.
	 */
	private int taskId;
	private String fromName;
	private String fromEmail;
	private long receivedOn;
	private String subject;
	private String body;
	private String bodyType;

	public TaskEmail() {
	}
	
	public String getBody() {
		return body;
	}
	
	public String getBodyType() {
		return bodyType;
	}
	
	public String getFromEmail() {
		return fromEmail;
	}
	
	public String getFromName() {
		return fromName;
	}
	
	public String getMessageId() {
		return messageId;
	}
	
	public long getReceivedOn() {
		return receivedOn;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public int getTaskId() {
		return taskId;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public void setBodyType(String bodyType) {
		this.bodyType = bodyType;
	}
	
	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}
	
	public void setFromName(String fromName) {
		this.fromName = fromName;
	}
	
	public void setEmailId(long emailId) {
		this.emailId = emailId;
	}
	
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public void setReceivedOn(long receivedOn) {
		this.receivedOn = receivedOn;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	/**
	 * Overrides Object.toString without the annotation. The full body is included, so output grows
	 * with message length, and null fields appear as the text null through concatenation.
	 */
	public String toString() {
		return "TaskEmail{" +
				"id=" + emailId +
				", taskId=" + taskId +
				", messageId='" + messageId + '\'' +
				", fromName='" + fromName + '\'' +
				", fromEmail='" + fromEmail + '\'' +
				", receivedOn=" + receivedOn +
				", subject='" + subject + '\'' +
				", body='" + body + '\'' +
				", bodyType='" + bodyType + '\'' +
				'}';
	}
}
