package app.tasks.db;

/**
 * Plain holder for a reminder offset split into hours and minutes, plus a message, a ringtone and
 * a repeat count. No range is checked.
 */
public class Reminder {

	private int minutes;
	private int hours;
	private String message;
	private String ringtone;
	private int repeatCount;
	
	public Reminder() {
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRingtone() {
		return ringtone;
	}

	public void setRingtone(String ringtone) {
		this.ringtone = ringtone;
	}

	public int getHours() {
		return hours;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}

}
