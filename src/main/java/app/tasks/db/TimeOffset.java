package app.tasks.db;

/**
 * durationMillis can be set but has no getter. Hour and minute are stored as given, with no range
 * check.
 */
public class TimeOffset {

	private long durationMillis;
	
	private int hour;
	
	private int minute;
	
	
	/**
	 * Instantiates a new time offset.
	 */
	public TimeOffset() {
	}


	/**
	 * @return the hour
	 */
	public int getHour() {
		return hour;
	}


	/**
	 * @return the minute
	 */
	public int getMinute() {
		return minute;
	}


	/**
	 * @param durationMillis the durationMillis to set
	 */
	public void setDurationMillis(long durationMillis) {
		this.durationMillis = durationMillis;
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
}
