package app.tasks.db;

/**
 * Plain holder. Count and until are separate end limits, and nothing stops both being set.
 * weekOfMonth and dayOfMonth are not range-checked. Every field starts at zero or false.
 */
public class RecurrenceRule {

	private boolean enabled;

	private int frequency;

	private int count;

	private int weekOfMonth;

	private int dayOfMonth;

	private long until;

	/**
	 * Row id and completion time of an occurrence row read through TaskDao.
	 */
	private int id;

	private long completedOn;

	public RecurrenceRule() {

	}

	/**
	 * @return the until
	 */
	public long getUntil() {
		return until;
	}

	/**
	 * @return the weekOfMonth
	 */
	public int getWeekOfMonth() {
		return weekOfMonth;
	}

	/**
	 * @return the frequency
	 */
	public int getFrequency() {
		return frequency;
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @return the dayOfMonth
	 */
	public int getDayOfMonth() {
		return dayOfMonth;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @param weekOfMonth the weekOfMonth to set
	 */
	public void setWeekOfMonth(int weekOfMonth) {
		this.weekOfMonth = weekOfMonth;
	}

	/**
	 * @param frequency the frequency to set
	 */
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @param dayOfMonth the dayOfMonth to set
	 */
	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getCompletedOn() {
		return completedOn;
	}

	public void setCompletedOn(long completedOn) {
		this.completedOn = completedOn;
	}
}
