package app.tasks.db;

import app.schedule.RepeatCalculator;
import app.schedule.TaskUtils;

/**
 * Repeat settings for one task: weekday flags, spacing and end rule. The repeat type itself lives
 * on Task2, which logSchedule reads. A fresh instance has no weekdays, a zero interval and no end.
 */
public class RepeatingTask {

	private boolean sunday;
	private boolean monday;
	private boolean tuesday;
	private boolean wednesday;
	private boolean thursday;
	private boolean friday;
	private boolean saturday;
	
	/**
	 * Set through setDayIndex but never read in this class.
	 */
	private int dayIndex;
	
	private int startOffset;
	
	/*
	 * number of days between repeating tasks
	 */
	private int repeatInterval;
	
	/*
	 * number of occurrences after which the repeating ends
	 */
	private int endsInterval;
	private int weekNumber;
	
	/*
	 * the date that the repeating is finished by, if not using
	 * the endsInterval
	 */
	private long repeatingEnd;
	
	/**
	 * the description of the repeat
	 */
	private String summary;

	public RepeatingTask() {}

	/**
	 * @return the sunday
	 */
	public boolean isSunday() {
		return sunday;
	}

	/**
	 * @return the monday
	 */
	public boolean isMonday() {
		return monday;
	}

	/**
	 * @return the tuesday
	 */
	public boolean isTuesday() {
		return tuesday;
	}

	/**
	 * @return the wednesday
	 */
	public boolean isWednesday() {
		return wednesday;
	}

	/**
	 * @return the thursday
	 */
	public boolean isThursday() {
		return thursday;
	}

	/**
	 * @return the friday
	 */
	public boolean isFriday() {
		return friday;
	}

	/**
	 * @return the saturday
	 */
	public boolean isSaturday() {
		return saturday;
	}

	/**
	 * @return the weekNumber
	 */
	public int getWeekNumber() {
		return weekNumber;
	}

	/**
	 * @return the repeatingEnd
	 */
	public long getRepeatingEnd() {
		return repeatingEnd;
	}

	/**
	 * @param sunday the sunday to set
	 */
	public void setSunday(boolean sunday) {
		this.sunday = sunday;
	}

	/**
	 * @param monday the monday to set
	 */
	public void setMonday(boolean monday) {
		this.monday = monday;
	}

	/**
	 * @param tuesday the tuesday to set
	 */
	public void setTuesday(boolean tuesday) {
		this.tuesday = tuesday;
	}

	/**
	 * @param wednesday the wednesday to set
	 */
	public void setWednesday(boolean wednesday) {
		this.wednesday = wednesday;
	}

	/**
	 * @param thursday the thursday to set
	 */
	public void setThursday(boolean thursday) {
		this.thursday = thursday;
	}

	/**
	 * @param friday the friday to set
	 */
	public void setFriday(boolean friday) {
		this.friday = friday;
	}

	/**
	 * @param saturday the saturday to set
	 */
	public void setSaturday(boolean saturday) {
		this.saturday = saturday;
	}

	/**
	 * @param weekNumber the weekNumber to set
	 */
	public void setWeekNumber(int weekNumber) {
		this.weekNumber = weekNumber;
	}

	/**
	 * @param repeatingEnd the repeatingEnd to set
	 */
	public void setRepeatingEnd(long repeatingEnd) {
		this.repeatingEnd = repeatingEnd;
	}

	/**
	 * @return the repeatInterval
	 */
	public int getRepeatInterval() {
		return repeatInterval;
	}

	/**
	 * @param repeatInterval the repeatInterval to set
	 */
	public void setRepeatInterval(int repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	/**
	 * @return the endsInterval
	 */
	public int getEndsInterval() {
		return endsInterval;
	}

	/**
	 * @param endsInterval the endsInterval to set
	 */
	public void setEndsInterval(int endsInterval) {
		this.endsInterval = endsInterval;
	}

	/**
	 * Leaves out summary, dayIndex and startOffset.
	 */
	@Override
	public String toString() {
		return "RepeatingTask{" +
				"sun=" + sunday +
				", mon=" + monday +
				", tue=" + tuesday +
				", wed=" + wednesday +
				", thu=" + thursday +
				", fri=" + friday +
				", sat=" + saturday +
				", repeatInterval=" + repeatInterval +
				", endsInterval=" + endsInterval +
				", weekNumber=" + weekNumber +
				", repeatingEnd=" + repeatingEnd +
				'}';
	}

	/**
	 * @return the summary
	 */
	public String getSummary() {
		return summary;
	}

	/**
	 * @param summary the summary to set
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * @return the startOffset
	 */
	public int getStartOffset() {
		return startOffset;
	}

	/**
	 * The id of the task these settings belong to, as the editors set it.
	 */
	public int getDayIndex() {
		return dayIndex;
	}

	/**
	 * @param dayIndex the dayIndex to set
	 */
	public void setDayIndex(int dayIndex) {
		this.dayIndex = dayIndex;
	}

	/**
	 * @param startOffset the startOffset to set
	 */
	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	/*
	 * repeat types: 1 daily, 2 weekdays, 3 weekly, 4 monthly by day of month,
	 * 5 yearly, 6 monthly by week of month
	 */
	public void logSchedule(Task2 task) {
		// Branches on Task2's repeat type, and a type outside 1 to 6 logs nothing. In every branch
		// a positive endsInterval wins over repeatingEnd. A zero or negative value means that end
		// rule is unset, so with both unset no end line is logged.
		if (task.getRepeatType() == 1){
			TaskUtils.logDebug("--------- Daily ---------");
			// An interval of 0 or less logs no spacing line.
			if (repeatInterval > 0) {
				TaskUtils.logDebug("Repeats every " + repeatInterval + " days");
			}
			if (endsInterval > 0) {
				TaskUtils.logDebug("Ends after " + endsInterval + " occurrences");
			} else if (repeatingEnd > 0) {
				TaskUtils.logDebug("Ends by " + TaskUtils.formatDateMonthDay(repeatingEnd));
			}
		} else if (task.getRepeatType() == 2){
			TaskUtils.logDebug("--------- Weekdays ---------");
			// Weekdays logs no interval, only the end rule.
			if (endsInterval > 0) {
				TaskUtils.logDebug("Ends after " + endsInterval + " occurrences");
			} else if (repeatingEnd > 0) {
				TaskUtils.logDebug("Ends by " + TaskUtils.formatDateMonthDay(repeatingEnd));
			}
		} else if (task.getRepeatType() == 3) {
			TaskUtils.logDebug("--------- Weekly ----------");
			// Days are appended Monday first and Sunday last, whatever the field order. With no
			// day set the line reads "Repeats " alone.
			String days = "";
			if (monday) {
				days += "Monday-";
			}
			if (tuesday) {
				days += "Tuesday-";
			}
			if (wednesday) {
				days += "Wednesday-";
			}
			if (thursday) {
				days += "Thursday-";
			}
			if (friday) {
				days += "Friday-";
			}
			if (saturday) {
				days += "Saturday-";
			}
			if (sunday) {
				days += "Sunday";
			}
			TaskUtils.logDebug("Repeats " + days);
			
			if (endsInterval > 0) {
				TaskUtils.logDebug("Ends after " + endsInterval + " occurrences");
			} else if (repeatingEnd > 0) {
				TaskUtils.logDebug("Ends by " + TaskUtils.formatDateMonthDay(repeatingEnd));
			}
		} else if (task.getRepeatType() == 4) {
			TaskUtils.logDebug("--------- Monthly, Day of Month ---------");
			// The monthly and yearly branches take their description from RepeatCalculator,
			// passing this instance together with the task.
			TaskUtils.logDebug(RepeatCalculator.getRepeatDescription(task, this));
			if (repeatInterval > 0) {
				TaskUtils.logDebug("Repeats every " + repeatInterval + " days");
			}
			if (endsInterval > 0) {
				TaskUtils.logDebug("Ends after " + endsInterval + " occurrences");
			} else if (repeatingEnd > 0) {
				TaskUtils.logDebug("Ends by " + TaskUtils.formatDateMonthDay(repeatingEnd));
			}

		} else if (task.getRepeatType() == 6) {
			TaskUtils.logDebug("--------- Monthly, week of month ---------");
			TaskUtils.logDebug(RepeatCalculator.getRepeatDescription(task, this));
			if (repeatInterval > 0) {
				TaskUtils.logDebug("Repeats every " + repeatInterval + " days");
			}
			if (endsInterval > 0) {
				TaskUtils.logDebug("Ends after " + endsInterval + " occurrences");
			} else if (repeatingEnd > 0) {
				TaskUtils.logDebug("Ends by " + TaskUtils.formatDateMonthDay(repeatingEnd));
			}

		} else if (task.getRepeatType() == 5) {
			TaskUtils.logDebug("---------- Yearly -----------");
			// Yearly logs no interval.
			TaskUtils.logDebug(RepeatCalculator.getRepeatDescription(task, this));

			if (endsInterval > 0) {
				TaskUtils.logDebug("Ends after " + endsInterval + " occurrences");
			} else if (repeatingEnd > 0) {
				TaskUtils.logDebug("Ends by " + TaskUtils.formatDateMonthDay(repeatingEnd));
			}

		}
	}

}
