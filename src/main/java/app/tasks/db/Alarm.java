package app.tasks.db;

/**
 * Holds an alarm both as an absolute timestamp and as an hour and minute. Nothing here keeps the
 * two in step, so set both together.
 */
public class Alarm {

	private long timestampMillis;

	/**
	 * Vibrate and repeating default to false.
	 */
	private int minute;
	private int hour;
	private boolean vibrate;
	private boolean repeating;
	
	/**
	 * Instantiates a new alarm.
	 */
	public Alarm() {
	}


	/**
	 * @return the timestamp for the alarm
	 */
	public long getTimestampMillis() {
		return timestampMillis;
	}


	/**
	 * @return the hour of the alarm time
	 */
	public int getHour() {
		return hour;
	}


	/**
	 * @return the minute part of the alarm time. 
	 */
	public int getMinute() {
		return minute;
	}


	/**
	 * @param timeMillis the timestampMillis to set
	 */
	public void setTimestampMillis(long timeMillis) {
		this.timestampMillis = timeMillis;
	}


	/**
	 * @param hour the hour to set
	 */
	public void setHour(int hour) {
		this.hour = hour;
	}


	/**
	 * @param minute the minute to set
	 */
	public void setMinute(int minute) {
		this.minute = minute;
	}


	/**
	 * @return the vibrate
	 */
	public boolean isVibrate() {
		return vibrate;
	}


	/**
	 * @return the repeating
	 */
	public boolean isRepeating() {
		return repeating;
	}


	/**
	 * @param vibrate the vibrate to set
	 */
	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}


	/**
	 * @param repeating the repeating to set
	 */
	public void setRepeating(boolean repeating) {
		this.repeating = repeating;
	}
}
