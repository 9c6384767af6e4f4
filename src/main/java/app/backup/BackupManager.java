/*
 * Writes every location, list and task tree from TaskDao into an XML file in the app's private
 * files directory, and reads such a file back into the database. backup walks the lists and hands
 * each task to writeTask, which writes the task's attributes, then its contacts, files, locations,
 * repeat data and email, then its nested child tasks through writeChildTasks. restore parses the
 * file with DOM and inserts locations first. It then finds or creates each list's account and list
 * before calling restoreTask, which inserts a task and recurses into its children with the new id
 * as their parent. The attribute names in writeTask and restoreTask must stay paired, since each
 * attribute is read back into the same field it was written from.
 */
package app.backup;

import com.taltano.tasks.R;
import app.tasks.db.Account2;
import app.tasks.db.TaskFile;
import app.tasks.db.Location2;
import app.tasks.db.RepeatingTask;
import app.tasks.db.RecurrenceRule;
import app.tasks.db.Task2;
import app.tasks.db.TaskContact;
import app.tasks.db.TaskDao;
import app.tasks.db.TaskEmail;
import app.tasks.db.TaskList2;

import app.schedule.TaskUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BackupManager {

	/**
	 * Resolved once, when the class is initialised, from the platform's external storage
	 * directory; backup and restore here build their paths from getBackupDirectory instead.
	 */
	public static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

	/**
	 * Reverses the five named entities of escapeXml; a null input yields an empty string, so
	 * callers can compare the result without a null check.
	 */
	private String unescapeXml(final String s) {
		return (s != null ? s.replaceAll("&amp;", "&").replaceAll("&quot;", "\"").replaceAll("&apos;", "'").replaceAll("&lt;", "<").replaceAll("&gt;", ">") : "");
	}

	/**
	 * Makes a value fit inside a double-quoted attribute, and turns line breaks into numeric
	 * references so the XML parser keeps them instead of normalising them to spaces. Null becomes
	 * an empty string. Example: Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
	 */
	private String escapeXml(final String s) {
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again. For example, "<" becomes "&lt;" and not "&amp;lt;".
		return (s != null ? s.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "&#10;").replaceAll("\r", "&#13;") : "");
	}


	/**
	 * Inserts one task element and everything nested in it. listId is the list the task joins.
	 * parentId is the id of the already inserted parent task, or 0 for a top-level task. isLocal
	 * comes from the owning list and decides whether tasks without a remote-id are archived. The
	 * task row is inserted before its child elements are read, because contacts, files, emails,
	 * repeat data and child tasks all need its new id. A non-numeric value in any parsed attribute
	 * throws NumberFormatException, which propagates out of restore.
	 */
	private void restoreTask(TaskDao taskDao, Element taskElement, int listId, int parentId, boolean isLocal) {
		// Get the task details
		String taskTitle = unescapeXml(taskElement.getAttribute("description"));
		// mDescription and mNotes are alternative attribute names, used only as fallbacks when
		// description or notes is empty.
		String mDescription = unescapeXml(taskElement.getAttribute("mDescription"));
		String notes = unescapeXml(taskElement.getAttribute("notes"));
		String mNotes = unescapeXml(taskElement.getAttribute("mNotes"));
		String startDate = taskElement.getAttribute("start");
		String dueDate = taskElement.getAttribute("date");
		String starred = taskElement.getAttribute("starred");
		String completed = taskElement.getAttribute("complete");
		String recurring = taskElement.getAttribute("recurring");
		String etag = taskElement.getAttribute("etag");
		String remoteId = taskElement.getAttribute("remote-id");
		String completedOn = taskElement.getAttribute("completedOn");
		String eventId = taskElement.getAttribute("eventId");
		String position = taskElement.getAttribute("sortPosition");


		// Create the task object
		Task2 task = new Task2();
		// An empty description falls back to mDescription, so a task written with either attribute
		// name still gets a title.
		if (taskTitle != null && !taskTitle.equals("")) {
			task.setTitle(taskTitle);
		} else {
			task.setTitle(mDescription);
		}

		// The notes text is stored through setRemoteId, the same field whose getter writeTask
		// writes as the notes attribute, so the value round-trips to where it came from.
		if (notes != null && !notes.equals("")) {
			task.setRemoteId(notes);
		} else if (mNotes != null && !mNotes.equals("")) {
			task.setRemoteId(mNotes);
		}

		// etag carries the value writeTask takes from getColor, and remote-id carries the value
		// from getOwner.
		if (etag != null && !etag.equals("")) {
			task.setColor(unescapeXml(etag));
		}
		// A task without its own remote-id is archived only when the owning list has a remote id
		// (isLocal true); otherwise the archived flag is left untouched.
		if (remoteId != null && !remoteId.equals("")) {
			task.setOwner(remoteId);
		} else {
			if (isLocal) {
				task.setArchived(true);
			}
		}

		// An absent attribute or a value of 0 leaves the reminder time at Task2's default instead
		// of setting it. start and recurring below follow the same rule.
		if (!dueDate.equals("") && !dueDate.equals("0")) {
			task.setReminderTime(Long.parseLong(dueDate));
		}

		if (!startDate.equals("") && !startDate.equals("0")) {
			task.setModifiedAt(Long.parseLong(startDate));
		}

		if (!recurring.equals("") && !recurring.equals("0")) {
			task.setRepeatType(Integer.parseInt(recurring));
		}

		// starred and complete hold boolean text written by writeTask. "true" in any letter case
		// sets allDay and starred respectively; any other text leaves them unset.
		if (starred.equalsIgnoreCase("true")) {
			task.setAllDay(true);
		}

		if (completed.equalsIgnoreCase("true")) {
			task.setStarred(true);
		}

		// Unlike the date fields above, completedOn and eventId have no 0 check, so a written 0 is
		// parsed and set as 0.
		if (completedOn != null && !completedOn.equals("")) {
			task.setCompletedAt(Long.parseLong(completedOn));
		}

		if (eventId != null && !eventId.equals("")) {
			task.setAlarmTime(Long.parseLong(eventId));
		}

		// Only child tasks record a parent, since restoreTask passes its new task id to them;
		// top-level calls from restore pass 0.
		if (parentId > 0) {
			task.setProgress(parentId);
		}
		task.setGroupId(listId);

		// Parsed as an int, so a sortPosition beyond the int range throws NumberFormatException.
		if (position != null && !position.equals("")) {
			task.setCreatedAt(Integer.parseInt(position));
		}

		TaskUtils.log("Restoring task: " + taskTitle);
		// The new id goes into categoryId because the nested records below, and the queries in
		// writeTask, identify the task by that field.
		int _taskId = taskDao.insertTask(task);
		task.setCategoryId(_taskId);

		// getChildNodes yields only direct children, including whitespace text nodes, so each one
		// is filtered by node type before its tag chooses the branch that handles it.
		NodeList taskNodes = taskElement.getChildNodes();

		// Loop through the children
		for (int taskNodeI = 0; taskNodeI < taskNodes.getLength(); taskNodeI++) {
			Node taskNode = taskNodes.item(taskNodeI);

			if (taskNode.getNodeType() == Node.ELEMENT_NODE) {
				Element taskNodeEl = (Element) taskNode;
				if (taskNodeEl.getTagName().equals("contacts")) {
					// getElementsByTagName searches all descendants of the contacts element,
					// although writeTask places contact elements only directly inside it.
					NodeList contacts = taskNodeEl.getElementsByTagName("contact");

					// Loop through the contacts
					for (int contactI = 0; contactI < contacts.getLength(); contactI++) {
						Element contact = (Element) contacts.item(contactI);

						String contactTitle = unescapeXml(contact.getAttribute("name"));
						String contactId = contact.getAttribute("id");

						taskDao.insertNamedTaskContact(task, contactId, contactTitle);
					}
				} else if (taskNodeEl.getTagName().equals("files")) {
					NodeList files = taskNodeEl.getElementsByTagName("file");

					for (int fileI = 0; fileI < files.getLength(); fileI++) {
						Element file = (Element) files.item(fileI);

						String fileName = file.getAttribute("name");
						String fileType = file.getAttribute("type");
						String fileUri = file.getAttribute("uri");
						String fileLink = file.getAttribute("link");
						String mimeType = file.getAttribute("mime_type");

						// type is parsed before the comparison, so an empty or non-numeric type
						// throws. A negative type is attached by name only through
						// addAttachmentByName; zero or more inserts a full TaskFile row linked to
						// the new task id.
						if (fileType != null && Integer.parseInt(fileType) >= 0) {
							TaskFile ta = new TaskFile();
							ta.setName(fileName);
							ta.setPath(fileUri);
							ta.setType(Integer.parseInt(fileType));
							ta.setLink(fileLink);
							ta.setMimeType(mimeType);
							ta.setTaskId(task.getCategoryId());

							taskDao.insertTaskFile(ta);
						} else {
							taskDao.addAttachmentByName(task, fileName);
						}
					}
				} else if (taskNodeEl.getTagName().equals("locations")) {
					NodeList locations = taskNodeEl.getElementsByTagName("task-location");

					for (int locationI = 0; locationI < locations.getLength(); locationI++) {
						Element location = (Element) locations.item(locationI);

						String locationTitle = unescapeXml(location.getAttribute("name"));

						// Locations are linked by name to rows that already exist, which is why
						// restore inserts the top-level locations before any list; a name with no
						// match is skipped.
						Location2 ta = taskDao.getLocationByDescription(locationTitle);
						if (ta != null) {
							taskDao.insertTaskLocation(task, ta);
						}
					}
				} else if (taskNodeEl.getTagName().equals("children")) {
					// Only the direct <task> children: deeper ones are restored by their own parent.
					NodeList childrenTasks = taskNodeEl.getChildNodes();

					// Loop through children tasks
					for (int taskI = 0; taskI < childrenTasks.getLength(); taskI++) {
						// Each child keeps this task's list and isLocal and takes this task's new
						// id as its parent, so the recursion rebuilds the tree to any depth.
						if (childrenTasks.item(taskI).getNodeType() == Node.ELEMENT_NODE) {
							Element childTask = (Element) childrenTasks.item(taskI);
							restoreTask(taskDao, childTask, listId, _taskId, isLocal);
						}
					}
				} else if (taskNodeEl.getTagName().equals("repeating-task")) {
					String endsAfter = taskNodeEl.getAttribute("ends-interval");
					String endsOn = taskNodeEl.getAttribute("ends");
					String alertInterval = taskNodeEl.getAttribute("interval");
					String daysOfWeek = taskNodeEl.getAttribute("week");
					String on = taskNodeEl.getAttribute("isMon");
					String tu = taskNodeEl.getAttribute("isTue");
					String we = taskNodeEl.getAttribute("isWed");
					String tr = taskNodeEl.getAttribute("isThu");
					String fr = taskNodeEl.getAttribute("isFri");
					String sa = taskNodeEl.getAttribute("isSat");
					String su = taskNodeEl.getAttribute("isSun");

					RepeatingTask repeatingTask = new RepeatingTask();
					// The repeat attributes are parsed without an empty check, so a repeating-task
					// element missing ends-interval, ends, interval or week throws
					// NumberFormatException.
					repeatingTask.setEndsInterval(Integer.parseInt(endsAfter));
					repeatingTask.setRepeatingEnd(Long.parseLong(endsOn));

					repeatingTask.setRepeatInterval(Integer.parseInt(alertInterval));

					repeatingTask.setWeekNumber(Integer.parseInt(daysOfWeek));
					repeatingTask.setMonday(on.equalsIgnoreCase("true"));
					repeatingTask.setTuesday(tu.equalsIgnoreCase("true"));
					repeatingTask.setWednesday(we.equalsIgnoreCase("true"));
					repeatingTask.setThursday(tr.equalsIgnoreCase("true"));
					repeatingTask.setFriday(fr.equalsIgnoreCase("true"));
					repeatingTask.setSaturday(sa.equalsIgnoreCase("true"));
					repeatingTask.setSunday(su.equalsIgnoreCase("true"));

					// The details are tied to the task by storing the new task id through
					// setDayIndex, matching the getRepeatingDetails(task.getCategoryId()) lookup
					// in writeTask.
					repeatingTask.setDayIndex(task.getCategoryId());
					taskDao.insertRepeatingTaskDetails(repeatingTask);

				} else if (taskNodeEl.getTagName().equals("repeating-task-completes")) {
					NodeList completes = taskNodeEl.getElementsByTagName("task-complete");

					// Loop through the completes
					for (int completeI = 0; completeI < completes.getLength(); completeI++) {
						Element complete = (Element) completes.item(completeI);

						// year and day-in-year hold the values writeTask takes from getDayOfMonth
						// and getWeekOfMonth; both must be integers, while a missing completedOn
						// defaults to 0.
						String year = complete.getAttribute("year");
						String dayinyear = complete.getAttribute("day-in-year");
						String isComplete = complete.getAttribute("complete");
						String completedOnVal = complete.getAttribute("completedOn");

						long completedOnLong = 0;
						if (completedOnVal != null && !completedOnVal.equals("")) {
							completedOnLong = Long.parseLong(completedOnVal);
						}

						taskDao.insertRepeatingTaskComplete(task,
								Integer.parseInt(year),
								Integer.parseInt(dayinyear),
								isComplete.equalsIgnoreCase("true"),
								completedOnLong);
					}
				} else if (taskNodeEl.getTagName().equals("emails")) {
					NodeList emailNodes = taskNodeEl.getElementsByTagName("email");

					// Loop through the emails
					for (int emailNodeI = 0; emailNodeI < emailNodes.getLength(); emailNodeI++) {
						Element emailNodeEl = (Element) emailNodes.item(emailNodeI);

						String messageId = emailNodeEl.getAttribute("message-id");
						String from_name = emailNodeEl.getAttribute("from-name");
						String from_email = emailNodeEl.getAttribute("from-email");
						String subject = emailNodeEl.getAttribute("subject");
						String body = emailNodeEl.getAttribute("body");
						String bodyType = emailNodeEl.getAttribute("bodyType");

						TaskEmail t = new TaskEmail();
						t.setMessageId(messageId);
						// Sender details are copied only for a real address. Older backups wrote
						// a missing value as the literal text "null", so that value is treated as
						// absent.
						if (from_email != null && !from_email.equals("") && !from_email.equals("null")) {
							t.setFromName(from_name);
							t.setFromEmail(from_email);
							t.setSubject(subject);
							t.setBody(body);
							t.setBodyType(bodyType);
						}
						// The message id and the task link are set for every email, even when the
						// sender fields above are skipped.
						t.setTaskId(_taskId);
						TaskUtils.log("Backup email: " + t.toString());
						taskDao.insertTaskEmail(t);
					}
				}
			}
		}
	}

	/**
	 * Writes a children element only when the task has child rows. Each child goes through
	 * writeTask, which calls back here, so grandchildren nest inside their own parent's element,
	 * matching the children branch of restoreTask.
	 */
	private void writeChildTasks(TaskDao taskDao, Task2 parentTask, String accountName, int accountType, FileWriter writer) throws IOException {
		List<Task2> children = taskDao.getChildTasks(parentTask.getCategoryId());
		if (children.size() > 0) {
			writer.write("<children>\n\r");
			for (Task2 child : children) {
				writeTask(taskDao, child, accountName, accountType, writer);
			}
			writer.write("</children>\n\r");
		}
	}

	/**
	 * Writes one task element with its related records in the order contacts, files, locations,
	 * repeat data, email, children, then the closing tag. restoreTask handles these branches in
	 * whatever order they appear. A null notes, etag or remote-id value is written as an empty
	 * string, which restoreTask treats as absent.
	 */
	private void writeTask(TaskDao taskDao, Task2 task, String accountName, int accountType, FileWriter writer) throws IOException {
		String notes = (task.getRemoteId() != null ? task.getRemoteId() : "");
		String tag = (task.getColor() != null ? task.getColor() : "");
		String remoteId = (task.getOwner() != null ? task.getOwner() : "");
		// Attribute and field pairs: description/title, notes/remoteId, date/reminderTime,
		// start/modifiedAt, starred/allDay, complete/starred, recurring/repeatType, etag/color,
		// remote-id/owner, completedOn/completedAt, eventId/alarmTime, sortPosition/createdAt.
		// restoreTask reads each one back into the same field.
		writer.write("<task description=\"" + escapeXml(task.getTitle()) + "\" notes=\"" + escapeXml(notes)
				+ "\" date=\"" + task.getReminderTime() + "\" start=\"" + task.getModifiedAt()
				+ "\" starred=\"" + task.isAllDay() + "\" complete=\""
				+ task.isStarred() + "\" recurring=\"" + task.getRepeatType()
				+ "\" etag=\"" + escapeXml(tag) + "\" remote-id=\"" + remoteId
				+ "\" completedOn=\"" + task.getCompletedAt() + "\" eventId=\"" + task.getAlarmTime()
				+ "\" sortPosition=\"" + task.getCreatedAt() + "\">\n\r");

		// Write out the task's contacts
		List<TaskContact> contacts = taskDao.getTaskContacts(task);
		if (contacts.size() > 0) {
			writer.write("<contacts>\n\r");
			for (TaskContact contact : contacts) {
				writer.write("<contact name=\"" + escapeXml(contact.getName()) + "\" id=\"" + contact.getContactId() + "\"/>\n\r");
			}
			writer.write("</contacts>\n\r");
		}

		// Remote files and local attachments are written into one files element with the same
		// element shape, so restoreTask routes each file by its type value alone.
		List<TaskFile> remoteFiles = taskDao.getTaskFiles(task);
		List<TaskFile> localFiles = taskDao.getTaskAttachments(task);
		if (remoteFiles.size() > 0 || localFiles.size() > 0) {
			writer.write("<files>\n\r");
			for (TaskFile attachment : remoteFiles) {
				writer.write("<file name=\"" + escapeXml(attachment.getName()) + "\" uri=\"" + escapeXml(attachment.getPath()) + "\" type=\"" + escapeXml(attachment.getType() + "") + "\" link=\"" + escapeXml(attachment.getLink()) + "\" mime_type=\"" + escapeXml(attachment.getMimeType()) + "\"/>\n\r");
			}
			for (TaskFile attachment : localFiles) {
				writer.write("<file name=\"" + escapeXml(attachment.getName()) + "\" uri=\"" + escapeXml(attachment.getPath()) + "\" type=\"" + escapeXml(attachment.getType() + "") + "\" link=\"" + escapeXml(attachment.getLink()) + "\" mime_type=\"" + escapeXml(attachment.getMimeType()) + "\"/>\n\r");
			}
			writer.write("</files>\n\r");
		}

		List<Location2> taskLocations = taskDao.getTaskLocations(task);
		if (taskLocations.size() > 0) {
			writer.write("<locations>\n\r");
			for (Location2 location : taskLocations) {
				// Null locations or names are skipped after the locations element is opened, so
				// the element can be written empty, and restoreTask then finds no task-location in
				// it.
				if (location != null && location.getName() != null) {
					writer.write("<task-location name=\"" + escapeXml(location.getName()) + "\" type=\"" + location.getType() + "\"/>\n\r");
				}
			}
			writer.write("</locations>\n\r");
		}
		// Write out the repeating task
		if (task.getRepeatType() > 0) {
			RepeatingTask r = taskDao.getRepeatingDetails(task.getCategoryId());
			if (r != null) {
				writer.write("<repeating-task ends-interval=\"" + r.getEndsInterval() + "\" ends=\"" + r.getRepeatingEnd() + "\" interval=\"" + r.getRepeatInterval() + "\" week=\"" + r.getWeekNumber() + "\" isMon=\"" + r.isMonday() + "\" isTue=\"" + r.isTuesday() + "\" isWed=\"" + r.isWednesday() + "\" isThu=\"" + r.isThursday() + "\" isFri=\"" + r.isFriday() + "\" isSat=\"" + r.isSaturday() + "\" isSun=\"" + r.isSunday() + "\"" + "/>\n\r");

			}

			List<RecurrenceRule> completes = taskDao.getRepeatingCompletes(task);

			if (completes.size() > 0) {
				writer.write("<repeating-task-completes>\n\r");

				for (RecurrenceRule complete : completes) {
					writer.write("<task-complete year=\"" + complete.getDayOfMonth() + "\" day-in-year=\"" + complete.getWeekOfMonth() + "\" complete=\"" + complete.isEnabled() + "\" completedOn=\"" + complete.getCompletedOn() + "\"/>\n\r");
				}

				writer.write("</repeating-task-completes>\n\r");
			}
		}

		// Write out the task's emails
		TaskEmail taskEmail = taskDao.getTaskEmail(task.getCategoryId());
		if (taskEmail != null) {
			writer.write("<emails>\n\r");
			writer.write("<email" +
					" message-id=\"" + escapeXml(taskEmail.getMessageId()) + "\"" +
					" from-name=\"" + escapeXml(taskEmail.getFromName()) + "\"" +
					" from-email=\"" + escapeXml(taskEmail.getFromEmail()) + "\"" +
					" subject=\"" + escapeXml(taskEmail.getSubject()) + "\"" +
					" body=\"" + escapeXml(taskEmail.getBody()) + "\"" +
					" bodyType=\"" + escapeXml(taskEmail.getBodyType()) + "\"" +
					"/>\n\r");
			writer.write("</emails>\n\r");
		}

		// Write out the task's children
		writeChildTasks(taskDao, task, accountName, accountType, writer);

		writer.write("</task>\n\r");
	}

	/**
	 * Writes the file named backupName, or backup.xml when it is null, into getBackupDirectory.
	 * Locations come first because restore links task locations to them by name. Each list's
	 * account name and type are looked up so that restore can find or recreate the account. The
	 * CURRENT_ACCOUNT_ID preference decides whether the tasks under list id -50 are also written.
	 */
	public void backup(Context context, String backupName) throws IOException {
		SharedPreferences settings = TaskUtils.getSettingsPreferences(context);
		int accountIdSettings = settings.getInt("CURRENT_ACCOUNT_ID", -1);

		TaskDao taskDao = TaskDao.getInstance(context);

		List<Location2> locations = taskDao.getLocations();
		List<TaskList2> taskLists = taskDao.getAllLists();

		File backupDirectory = getBackupDirectory(context);

		if (backupDirectory != null) {
			File backupFile = null;
			if (backupName != null) { backupFile = new File(backupDirectory.getAbsolutePath() + "/" + backupName); }
			else { backupFile = new File(backupDirectory.getAbsolutePath() + "/backup.xml"); }

			// FileWriter truncates an existing file, so a second backup with the same name
			// replaces the first.
			FileWriter writer = new FileWriter(backupFile);

			writer.write("<?xml version=\"1.0\"?>");
			writer.write("\n\r");
			writer.write("<backup>\n\r");

			// Write out locations
			writer.write("<locations>");
			writer.write("\n\r");

			for (Location2 location : locations) {
				writer.write("<location name=\"" + escapeXml(location.getName()) + "\" latitude=\"" + location.getLatitude() + "\" longitude=\"" + location.getLongitude() + "\" type=\"" + location.getType() + "\"/>\n\r");
			}
			writer.write("</locations>\n\r");

			writer.write("<lists>\n\r");

			for (TaskList2 list : taskLists) {
				List<Task2> taskList = taskDao.getTasksInList(list.getId(), true);

				String accountName = "";
				int accountType = 0;

				int accountId = list.getAccountId();
				// A list with no account id, or whose account row is not found, is written with an
				// empty account name and type 0, which restore reads as having no account.
				if (accountId > 0) {
					Account2 account = taskDao.getAccount(list.getAccountId());
					if (account != null) {
						accountName = account.getName();
						accountType = account.getType();
					}
				}

				String tag = (list.getEtag() != null ? list.getEtag() : "");
				String remoteId = "";
				if (list.getRemoteId() != null) { remoteId = list.getRemoteId(); }
				String color = "0";
				// A colour of 0 is written as "0" and any other value as its decimal text; restore
				// parses the value back with Integer.parseInt.
				if (list.getColor() != 0) { color = Integer.toString(list.getColor()); }
				String showProgress = "0";
				if (list.isShowProgress()) { showProgress = "1";	}

				writer.write("<list" + " name=\"" + escapeXml(list.getName()) + "\"" + " account=\"" + accountName + "\"" + " account-type=\"" + accountType + "\"" + " etag=\"" + escapeXml(tag) + "\"" + " remote-id=\"" + remoteId + "\"" + " color=\"" + color + "\"" + " showProgress=\"" + showProgress + "\"" + ">\n\r");

				for (Task2 task : taskList) {
					writeTask(taskDao, task, accountName, accountType, writer);
				}

				writer.write("</list>\n\r");
			}


			// With no current account, the tasks under list id -50 are written as an extra list
			// that carries the localized inbox name and an empty account. On restore that name
			// marks the list as the inbox, and with no account its tasks go back under id -50
			// without a list row being inserted.
			if (accountIdSettings <= 0) {
				List<Task2> xlist = taskDao.getTasksInList(-50L, true);
				if (xlist.size() > 0) {
					writer.write("<list" + " name=\"" + escapeXml(context.getString(R.string.list_inbox)) + "\"" + " account=\"\"" + " etag=\"\"" + " remote-id=\"\"" + " color=\"\"" + " showProgress=\"1\"" + ">\n\r");

					for (Task2 task : xlist) {
						writeTask(taskDao, task, "", 0, writer);
					}

					writer.write("</list>\n\r");
				}
			}

			writer.write("</lists>\n\r");

			writer.write("</backup>\n\r");
			writer.write("\n\r");
			writer.close();
		}
	}

	/**
	 * Returns the app's private files directory from Context.getFilesDir; backup and restore both
	 * build their default backup.xml path from it.
	 */
	public File getBackupDirectory(Context context) {
		File result = null;

		// Get the directory for the app's private storage
		result = context.getFilesDir();

		return result;
	}

	/**
	 * Rebuilds data from backupFile, or from backup.xml in getBackupDirectory when backupFile is
	 * null. Returns false only when the file does not exist; otherwise it returns true, and
	 * parser, number-format and I/O failures propagate as exceptions. Lists that match by name and
	 * account are reused, not replaced.
	 */
	public boolean restore(Context context, File backupFile) throws IOException, ParserConfigurationException, SAXException {
		boolean result = true;
		TaskDao taskDao = TaskDao.getInstance(context);

		if (backupFile != null) {
			TaskUtils.log("Restoring database from file: " + backupFile.getAbsolutePath());
		} else {
			// Restore from the backup file
			File backupDirectory = getBackupDirectory(context);
			backupFile = new File(backupDirectory.getAbsolutePath() + "/backup.xml");
		}

		if (!backupFile.exists()) {
			TaskUtils.logError("Can't find backup file: " + backupFile.getAbsolutePath());
			return false;
		}

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Never resolve external entities
		db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		Document doc = db.parse(backupFile);
		// normalize merges adjacent text nodes, so the child-node loops below see one node for
		// each run of text.
		doc.getDocumentElement().normalize();


		// Start by restoring locations
		NodeList locations = doc.getElementsByTagName("location");
		for (int locationI = 0; locationI < locations.getLength(); locationI++) {
			Node location = locations.item(locationI);

			if (location.getNodeType() == Node.ELEMENT_NODE) {
				Element locationEl = (Element) location;

				String title = unescapeXml(locationEl.getAttribute("name"));
				String longitude = locationEl.getAttribute("longitude");
				String latitude = locationEl.getAttribute("latitude");
				String type = locationEl.getAttribute("type");

				Location2 l = new Location2();
				l.setName(title);
				l.setLongitude(longitude);
				l.setLatitude(latitude);
				if (type != null && !type.equals("")) {
					l.setType(Integer.parseInt(type));
				}

				taskDao.insertLocation(l);
			}
		}

		SharedPreferences settings = TaskUtils.getSettingsPreferences(context);
		SharedPreferences.Editor preferencesEditor = settings.edit();

		// Read once before the loop, so a restored account can become current only when none was
		// set. In that case each new list with an account writes the same key, and the last one
		// wins at commit.
		int settingsAccountId = settings.getInt("CURRENT_ACCOUNT_ID", -1);

		// Matches list elements anywhere in the document; backup writes them only inside the lists
		// element.
		NodeList lists = doc.getElementsByTagName("list");
		for (int listI = 0; listI < lists.getLength(); listI++) {
			Node list = lists.item(listI);

			if (list.getNodeType() == Node.ELEMENT_NODE) {
				Element listEl = (Element) list;

				String title = unescapeXml(listEl.getAttribute("name"));
				String accountName = listEl.getAttribute("account");
				// Backups without account-type resolve their accounts with type 0.
				String accountTypeString = listEl.getAttribute("account-type");
				String tag = listEl.getAttribute("etag");
				String remoteId = listEl.getAttribute("remote-id");
				String colour = listEl.getAttribute("color");
				String showProgress = listEl.getAttribute("showProgress");

				int accountId = -1;
				// An empty account attribute leaves accountId at -1, so the list is matched by
				// name alone. Otherwise the account is looked up by name and type, and created
				// when the lookup returns 0 or less.
				if (accountName != null && !accountName.equals("")) {
					int accountType = 0;
					if (accountTypeString != null && !accountTypeString.equals("")) {
						accountType = Integer.parseInt(accountTypeString);
					}

					accountId = taskDao.getAccountId(accountName, accountType);
					if (accountId <= 0) {
						accountId = taskDao.insertAccount(accountName, accountType, false);
					}
				}

				TaskList2 taskList = null;

				TaskList2 newList = new TaskList2();
				if (accountId > 0) {
					taskList = taskDao.findListByName(title, accountId);
				} else {
					taskList = taskDao.getListByName(title);
				}
				int listId = 0;
				// An existing list keeps its stored settings; the attributes in the element are
				// applied only to a newly created list.
				if (taskList != null) {
					listId = taskList.getId();
				} else {
					taskList = newList;
					taskList.setName(title);

					// Any value other than "1", including the empty string that DOM returns for an
					// absent attribute, turns progress display off.
					if (showProgress != null) {
						taskList.setShowProgress(showProgress.equals("1"));
					} else {
						taskList.setShowProgress(true);
					}
					if (tag != null && !tag.equals("")) {
						taskList.setEtag(unescapeXml(tag));
					}
					if (remoteId != null && !remoteId.equals("")) {
						taskList.setRemoteId(remoteId);
					}
					if (accountId > 0) {
						if (settingsAccountId <= 0) {
							preferencesEditor.putInt("CURRENT_ACCOUNT_ID", accountId);
						}
						preferencesEditor.putBoolean("GTASKS_SETUP", true);

						taskList.setAccountId(accountId);
					}
					// Only a non-empty colour is parsed, so the extra inbox list, written with
					// color="", keeps the default colour.
					if (colour != null && !colour.equals("")) {
						taskList.setColor(Integer.parseInt(colour));
					}

					TaskUtils.log("Restoring list: " + title);

					String inboxName = context.getString(R.string.list_inbox);
					// A list whose name equals the localized inbox string becomes the inbox. With
					// an account, it is inserted as a real list and the tasks already under id -50
					// are moved into it. Without one, no row is inserted and its tasks are
					// restored under id -50.
					if (taskList.getName().equals(inboxName)) {
						taskList.setInbox(true);
					}

					if (taskList.isInbox()) {
						if (accountId > 0) {
							listId = taskDao.insertList(taskList);
						} else {
							listId = -50;
						}
					} else {
						listId = taskDao.insertList(taskList);
					}

					// Go through and fix local tasks
					if (taskList.isInbox() && accountId > 0) {
						List<Task2> tasks = taskDao.getTasksInList(-50L, true);
						for (Task2 t : tasks) {
							t.setGroupId(listId);
							taskDao.updateTask(t);
						}
					}
				}

				// True when the list, whether reused or new, has a remote id; restoreTask then
				// archives any task in it that has no remote-id of its own.
				boolean isLocal = (taskList.getRemoteId() != null && !taskList.getRemoteId().equals(""));

				NodeList listNodes = listEl.getChildNodes();

				// Loop through the children
				for (int listI2 = 0; listI2 < listNodes.getLength(); listI2++) {
					Node listNode = listNodes.item(listI2);

					if (listNode.getNodeType() == Node.ELEMENT_NODE) {
						Element listNodeEl = (Element) listNode;
						// Only the direct task children are restored here, with parent 0. Nested
						// tasks are reached through the children branch of restoreTask, so none is
						// inserted twice.
						if (listNodeEl.getTagName().equals("task")) {
							restoreTask(taskDao, listNodeEl, listId, 0, isLocal);
						}
					}
				}
			}
		}

		// Preference changes are committed only after every list is restored, so an exception
		// earlier leaves CURRENT_ACCOUNT_ID and GTASKS_SETUP unchanged.
		preferencesEditor.commit();

		return result;
	}
}
