/*
 * Date arithmetic for repeating tasks, driven by a numeric repeat type whose meaning shows in the
 * text built here: 1 daily, 2 Monday to Friday, 3 chosen weekdays, 4 same day each month, 5
 * yearly, 6 nth weekday of the month. getNextOccurrence moves one occurrence forward from a
 * timestamp. getLastOccurrence, countPastOccurrences and getNextTriggerTime call it in loops
 * capped near 2000 steps to walk from the task's reminder time up to today. The other methods
 * count recorded completions, build display text, find a date's weekday rank in its month, check
 * recorded days and compare an old schedule with a new one.
 */
package app.schedule;

import app.tasks.db.Range;
import app.tasks.db.RecurrenceRule;
import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;
import app.tasks.db.TaskDao;

import android.content.Context;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class RepeatCalculator {



	/**
	 * Returns a Range where start is the number of recorded occurrences before today and end is
	 * how many of those are enabled. Each RecurrenceRule's getDayOfMonth() is compared with the
	 * current year and getWeekOfMonth() with today's day of year; entries dated today or later are
	 * skipped.
	 */
	public static Range countOccurrences(Task2 task, List<RecurrenceRule> occurrences) {

		Calendar calendar = Calendar.getInstance();
		
		int today_dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		int today_year = calendar.get(Calendar.YEAR);


		// The window is 12 for types 4 and 6 and 30 for the others. For type 3 it is 12 per
		// selected weekday, so Mon, Wed and Fri give 36. Type 3 with no day selected gives 0, and
		// then any non-empty list takes the trimming path and counts nothing.
		int repeatCount = 12;

		if (task.getRepeatType() != 4 && task.getRepeatType() != 6) {
			repeatCount = 30;
			
			if (task.getRepeatType() == 3) {
				
				int countDays = 0;

				if (task.getRepeatingTask().isMonday()) {
					countDays++;
				}
				if (task.getRepeatingTask().isTuesday()) {
					countDays++;
				}
				if (task.getRepeatingTask().isWednesday()) {
					countDays++;
				}
				if (task.getRepeatingTask().isThursday()) {
					countDays++;
				}
				if (task.getRepeatingTask().isFriday()) {
					countDays++;
				}
				if (task.getRepeatingTask().isSaturday()) {
					countDays++;
				}
				if (task.getRepeatingTask().isSunday()) {
					countDays++;
				}
				
				repeatCount = countDays * 12;
				
			}
			
		}


		int count_started = 0;
		int count_completed = 0;
		
		// When the list is larger than the window, past entries are gathered first. If there are
		// still too many, only the last repeatCount of them in list order are counted; for
		// example, 40 past entries with a window of 30 counts the 11th to the 40th.
		if (occurrences.size() > repeatCount) {
			// too big
			List<RecurrenceRule> pastOccurrences = new ArrayList<RecurrenceRule>();
			for (RecurrenceRule occurrence : occurrences) {
				// An earlier year is always past. In the current year only a day of year before
				// today counts, and later years are dropped.
				if (occurrence.getDayOfMonth() < today_year) {
					// before this year
					pastOccurrences.add(occurrence);
				} else {
					if (occurrence.getDayOfMonth() != today_year) {
						// future year... ignore
					} else {
						// same year, earlier day
						if (occurrence.getWeekOfMonth() < today_dayOfYear) {
							pastOccurrences.add(occurrence);
						}
					}
				}
			}
			
			if (pastOccurrences.size() > repeatCount) {
				// still too many? Take the last few.
				List<RecurrenceRule> recentPastOccurrences= pastOccurrences.subList(pastOccurrences.size() - repeatCount, pastOccurrences.size());

				for (RecurrenceRule occurrence : recentPastOccurrences) {
					if (occurrence.isEnabled()) {
						count_completed++;
					}
				}
				
				count_started = recentPastOccurrences.size();

			} else {
				// within the limit
				for (RecurrenceRule occurrence : pastOccurrences) {
					if (occurrence.isEnabled()) {
						count_completed++;
					}
				}
				
				count_started = pastOccurrences.size();
			}
		} else {
			// count is OK, keep going.
			 
			for (RecurrenceRule occurrence : occurrences) {
				 
				// Same past-only filter as in the trimming path, counted in a single pass without
				// a window.
				if (occurrence.getDayOfMonth() < today_year) {
					// before this year
					if (occurrence.isEnabled()) {
						count_completed++;
					}
					count_started++;
				} else {
					if (occurrence.getDayOfMonth() != today_year) {
						// future year... ignore
					} else {
						// same year, earlier day
						if (occurrence.getWeekOfMonth() < today_dayOfYear) {
							if (occurrence.isEnabled()) {
								count_completed++;
							}
							count_started++;
						}
					}
				}
			}
		}
		
		Range range = new Range();
		range.start = count_started;
		range.end = count_completed;
		
		return range;
		
	}






    /**
     * Walks forward from the reminder time with getNextOccurrence and returns the latest
     * occurrence strictly before now. If the first step already reaches now, or the series has
     * ended (-1), the reminder time itself is returned. After about 2000 steps the loop stops and
     * returns whatever candidate it has reached.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
	public static long getLastOccurrence(Context context,
			Task2 task, RepeatingTask repeatingTask) {
		boolean finished = false;
		int blockCount = 0;
		
		long todayMillis = System.currentTimeMillis();
		
		long candidate = task.getReminderTime();
		 
		boolean weekStartsSunday = TaskUtils.isWeekStartSunday(context);
		
		while (finished == false) {
			long newCandidate = RepeatCalculator.getNextOccurrence(task, repeatingTask, candidate, weekStartsSunday);
			 
			if (newCandidate < 0 || newCandidate >= todayMillis) {
				finished = true;
			} else {
				candidate = newCandidate;
			}
			
			if (blockCount > 2000) {
				finished = true; // safety block
			}
			blockCount++;
		}
		
		
		new StringBuilder().append("getLastOccurrence block count: ").append(blockCount);
		 
		return candidate;	
	}






	/**
	 * Returns the occurrence after lastCompleted, or -1 when the repeat end date is before the
	 * start of today. Types 4 and 5 are settled by one calendar add. Types 1, 2, 3 and 6 finish in
	 * the day-stepping loop below, and types 3 and 6 get a starting jump first. The time of day of
	 * lastCompleted carries through. An unrecognised type leaves the date unchanged and only runs
	 * until the step cap.
	 */
	public static long getNextOccurrence(Task2 task, RepeatingTask repeatingTask, long lastCompleted, boolean weekStartsSunday) {

		boolean finished = false;
		int blockCount = 0;
		
		if (repeatingTask != null) {
			
			if (repeatingTask.getRepeatingEnd() > 0) {
				if (repeatingTask.getRepeatingEnd() < TaskUtils.getStartOfTodayMillis()) {
					// ends before the start of today
					return -1;
				}
			}
			
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(lastCompleted);
		
		// day of week of the previous occurrence
		int calendar_index = calendar.get(Calendar.DAY_OF_WEEK);
		
		// last selected day of the week, in the user's week order
		int lastSelectedDay = -1;
		
		// lastSelectedDay ends as the Calendar.DAY_OF_WEEK value of the selected day that comes
		// last in the user's week. With a Monday start, Sunday is checked last and wins: Mon+Sun
		// gives 1 there, but 2 when the week starts on Sunday. It stays -1 when nothing is
		// selected.
		if (repeatingTask != null) {
			if (weekStartsSunday) {
				if (repeatingTask.isSunday()) {
					lastSelectedDay = 1;
				}
				if (repeatingTask.isMonday()) {
					lastSelectedDay = 2;
				}
				if (repeatingTask.isTuesday()) {
					lastSelectedDay = 3;
				}
				if (repeatingTask.isWednesday()) {
					lastSelectedDay = 4;
				}
				if (repeatingTask.isThursday()) {
					lastSelectedDay = 5;
				}
				if (repeatingTask.isFriday()) {
					lastSelectedDay = 6;
				}
				if (repeatingTask.isSaturday()) {
					lastSelectedDay = 7;
				}					
			} else {
				if (repeatingTask.isMonday()) {
					lastSelectedDay = 2;
				}
				if (repeatingTask.isTuesday()) {
					lastSelectedDay = 3;
				}
				if (repeatingTask.isWednesday()) {
					lastSelectedDay = 4;
				}
				if (repeatingTask.isThursday()) {
					lastSelectedDay = 5;
				}
				if (repeatingTask.isFriday()) {
					lastSelectedDay = 6;
				}
				if (repeatingTask.isSaturday()) {
					lastSelectedDay = 7;
				}					
				if (repeatingTask.isSunday()) {
					lastSelectedDay = 1;
				}
			}
		}
		
		// An interval of zero or below is treated as 1.
		int plusInterval = 1;
		if (repeatingTask != null) {
			if (repeatingTask.getRepeatInterval() > 0) {
				plusInterval = repeatingTask.getRepeatInterval();
			}
		}

		// Type 6 starts from day 1 of the month plusInterval months ahead. The loop then searches
		// that month for the weekday that lastCompleted fell on, kept in calendar_index.
		if (task.getRepeatType() == 6) {
			// monthly - second week etc
			 
			calendar.add(Calendar.MONTH, plusInterval);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			 
			
		} else {
			
			
				 
			// Calendar.add keeps the day of month and clamps it in shorter months, so 31 January
			// plus one month becomes the last day of February.
			if (task.getRepeatType() == 4) {
				if (plusInterval > 1) {
					calendar.add(Calendar.MONTH, plusInterval);
				} else {
					calendar.add(Calendar.MONTH, 1);
				}
				finished = true;
			} else {
				
				if (task.getRepeatType() == 5) {
					if (plusInterval > 1) {
						calendar.add(Calendar.YEAR, plusInterval);
					} else {
						calendar.add(Calendar.YEAR, 1);
					}
					finished = true;
				} else {
					// daily, weekdays, weekly
					
					if (task.getRepeatType() == 3) {
						
						// With an interval above 1, leaving the last selected weekday jumps to the
						// start of the current week and then 7 × interval days ahead. Example:
						// Monday-start week, interval 2, Friday 5th as the last selected day gives
						// Monday 1st, then Monday 15th; the loop then finds the first selected day
						// from there.
						if (plusInterval > 1) {
							// week block
							if (calendar_index == lastSelectedDay) {
								// last selected day of the week - jump to the next block of weeks
								
								if (weekStartsSunday) {
									calendar.setFirstDayOfWeek(Calendar.SUNDAY);
									calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
								} else {
									// set calendar to Monday
									calendar.setFirstDayOfWeek(Calendar.MONDAY);
									calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
								}
								//multiply plusweeks  
								calendar.add(Calendar.DAY_OF_MONTH, 7 * plusInterval);
								
							} else {
								calendar.add(Calendar.DAY_OF_MONTH, 1);
							}
							
						} else {
							// This one-day step is needed because the type 3 loop tests the
							// current day before it advances; without the step, the day just
							// completed would match again.
							calendar.add(Calendar.DAY_OF_MONTH, 1);
						}
						
					}
					
				}
				
				
			}
			
		}

		
		// Counts the matching weekdays met so far in the target month for type 6.
		int repeatingIteration = 0;
		
		while (finished == false) {

			int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

				
			// Daily adds the whole interval in one step, so interval 3 from the 10th gives the
			// 13th.
			if (task.getRepeatType() == 1) {
				// daily
				calendar.add(Calendar.DAY_OF_MONTH, plusInterval);
				finished = true;
			} else {
				// Adds one day at a time and skips Saturday and Sunday, so Friday leads to Monday;
				// the interval is not used on this path.
				if (task.getRepeatType() == 2) {
					// weekdays  Mon - Fri
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					
					if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ||
							calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {

						// continue - add more days
					} else {
						finished = true;
					}
					
				} else {
					// Stops on the first day whose weekday is selected, checking the current day
					// before stepping. With no RepeatingTask it waits for lastCompleted's own
					// weekday to come round again. If no weekday flag is set, only the step cap
					// ends the loop.
					if (task.getRepeatType() == 3) {

						// weekly options
						if (repeatingTask != null) {
							if (repeatingTask.isSunday() && currentDayOfWeek == Calendar.SUNDAY) {
								finished = true;
							} 
							if (repeatingTask.isMonday() && currentDayOfWeek == Calendar.MONDAY) {
								finished = true;
							} 
							if (repeatingTask.isTuesday() && currentDayOfWeek == Calendar.TUESDAY) {
								finished = true;
							} 
							if (repeatingTask.isWednesday() && currentDayOfWeek == Calendar.WEDNESDAY) {
								finished = true;
							} 
							if (repeatingTask.isThursday() && currentDayOfWeek == Calendar.THURSDAY) {
								finished = true;
							} 
							if (repeatingTask.isFriday() && currentDayOfWeek == Calendar.FRIDAY) {
								finished = true;
							} 
							if (repeatingTask.isSaturday() && currentDayOfWeek == Calendar.SATURDAY) {
								finished = true;
							} 
						} else {
							if (calendar_index == calendar.get(Calendar.DAY_OF_WEEK)) {
								finished = true;
							}
						}
						if (finished == false) {
							calendar.add(Calendar.DAY_OF_MONTH, 1);
						}

					} else {
						if (task.getRepeatType() == 6) {
							// nth weekday of the month
							 
							if (repeatingTask.getWeekNumber() == 0) {
								
								// Week number 0 means the last such weekday in the month: a match
								// is accepted only when the same weekday seven days later lies in
								// another month.
								if (calendar.get(Calendar.DAY_OF_WEEK) == calendar_index) {
									// matching day
									Calendar nextWeek = Calendar.getInstance();
									nextWeek.setTimeInMillis(calendar.getTimeInMillis());
									nextWeek.add(Calendar.DAY_OF_MONTH, 7);
									
									if (nextWeek.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) {
										// month overrun - finished.
										finished = true;
									}	
								}
								
								
								
							} else {
								// Any other week number takes the nth match in the month; for
								// example, week number 2 starting from a Tuesday stops on the
								// second Tuesday.
								if (calendar.get(Calendar.DAY_OF_WEEK) == calendar_index) {
									// matching day
									repeatingIteration++;
								}
								if (repeatingIteration == repeatingTask.getWeekNumber()) {
									finished = true;
								}

							}
							


							if (finished == false) {
								calendar.add(Calendar.DAY_OF_MONTH, 1);
							}
							 
							
						}
					}
				}
			}
			// If the cap is reached, the date reached so far is returned as the occurrence.
			blockCount++;
			if (blockCount > 2000) {
				finished = true; // safety block
			}
		}
		new StringBuilder().append("getNextOccurrence block count: ").append(blockCount);
		return calendar.getTimeInMillis();

	}


	/**
	 * Scans the task's recorded repeat completions in the order TaskDao returns them. It returns
	 * the first one dated at or after the start of today, or null if there is none.
	 * getWeekOfMonth() is used as the day of year and getDayOfMonth() as the year. The time of day
	 * is taken from the current clock, because each Calendar starts from now.
	 */
	public static Calendar findNextOccurrenceDate(Context context, Task2 task) {
		// first recorded date from the start of today onwards
		
		Calendar nextOccurrence = Calendar.getInstance();
		nextOccurrence.setTimeInMillis(task.getReminderTime());
		boolean foundTodayOrLater = false;
		
		List<RecurrenceRule> occurrences = TaskDao.getInstance(context).getRepeatingCompletes(task);
		for (RecurrenceRule occurrence : occurrences) {
			// get next instance
			Calendar instance = Calendar.getInstance();
			instance.set(Calendar.DAY_OF_YEAR, occurrence.getWeekOfMonth());
			instance.set(Calendar.YEAR, occurrence.getDayOfMonth());
			
			if (foundTodayOrLater == false) {
				if (instance.getTimeInMillis() >= TaskUtils.getStartOfTodayMillis()) {
					nextOccurrence = instance;
					foundTodayOrLater = true;
				}
			}
			

		}
		
		
		if (foundTodayOrLater == false) {
			return null;
		} else {
			return nextOccurrence;
		}

	}


	/**
	 * Returns 0 to 7, the number of weekday flags that are set.
	 */
	public static int countSelectedDays(RepeatingTask repeatingTask) {
		int countSelected = 0;
		if (repeatingTask.isSunday()) {
			countSelected++;
		}
		if (repeatingTask.isMonday()) {
			countSelected++;
		}
		if (repeatingTask.isTuesday()) {
			countSelected++;
		}
		if (repeatingTask.isWednesday()) {
			countSelected++;
		}
		if (repeatingTask.isThursday()) {
			countSelected++;
		}
		if (repeatingTask.isFriday()) {
			countSelected++;
		}
		if (repeatingTask.isSaturday()) {
			countSelected++;
		}
		return countSelected;
	}
	
	/**
	 * Counts occurrences from the reminder time up to the first one at or after the start of
	 * today, including both ends. countFound starts at 1 for the reminder itself and rises by one
	 * per step. A reminder today or later gives 1. A daily reminder at 09:00 three days back gives
	 * 4: three steps reach today at 09:00.
	 */
	public static int countPastOccurrences(Context context, Task2 task, RepeatingTask repeatingTask) {
		boolean finished = false;

		long todayMillis = TaskUtils.getStartOfTodayMillis();
		
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTimeInMillis(task.getReminderTime());

		long candidate = task.getReminderTime();

		int countFound = 1;
		boolean weekStartsSunday = TaskUtils.isWeekStartSunday(context);
		
		while (finished == false) {
			if (candidate < todayMillis) {
				candidate = RepeatCalculator.getNextOccurrence(task, repeatingTask, candidate, weekStartsSunday);
				countFound++;
			} else {
				finished = true;
			}
			
			if (countFound > 2000) {
				finished = true; // safety block
			}
		}
		
 		
		return countFound;
	}


	/**
	 * Builds a sentence describing the schedule, using the default locale for day and month names.
	 * Type 3 lists selected days in Sunday-to-Saturday order: short names when two or more are
	 * set, such as 'Repeats Mon, Wed every 2 weeks', or a plural name when only one is. Type 6
	 * needs a non-null RepeatingTask and returns early for week numbers 0 to 4. Other week numbers
	 * and unknown types give an empty string.
	 */
	public static String getRepeatDescription(Task2 task, RepeatingTask repeatingTask) {

		String result = "";
		
		Date date = new Date(task.getReminderTime());

		String text = "";
		
        if (task.getRepeatType() == 1) {
    		//daily
			
			if (repeatingTask != null && 
					repeatingTask.getRepeatInterval() > 1) {
				text = "Repeats every " + repeatingTask.getRepeatInterval() + " days";
			} else {
				text = "Repeats Daily";
			}
			
		} else {
			if (task.getRepeatType() == 2) {
				// weekdays
    			text = "Repeats Mon-Fri";
    			
				if (repeatingTask != null && 
						repeatingTask.getRepeatInterval() > 1) {
					text = "Repeats Mon-Fri every " + repeatingTask.getRepeatInterval() + " weeks";
				}
        		
			} else {
				if (task.getRepeatType() == 3) {
					
					// by week day
					Format formatter = new SimpleDateFormat("EEEE");
		            // Without a RepeatingTask this weekday name of the reminder date is the text
		            // used.
		            String dayOfWeek = formatter.format(task.getReminderTime());
		            
		            if (repeatingTask != null) {
		            	
		            	int countSelected = countSelectedDays(repeatingTask);
		            	
		            	String daysList = "";
		            	
		            	if (repeatingTask.isSunday()) {
		            		if (countSelected > 1) {
		            			daysList = "Sun";
		            		} else {
		            			daysList = "Sundays";
		            		}
		            	}
		            	if (repeatingTask.isMonday()) {
		            		if (countSelected > 1) {
		            			if (daysList.equals("")) {
		            				daysList = "Mon";
		            			} else {
		            				daysList = daysList + ", Mon";
		            			}
		            		} else {
		            			daysList = "Mondays";
		            		}
		            	}
		            	if (repeatingTask.isTuesday()) {
		            		if (countSelected > 1) {
		            			if (daysList.equals("")) {
		            				daysList = "Tue";
		            			} else {
		            				daysList = daysList + ", Tue";
		            			}
		            		} else {
		            			daysList = "Tuesdays";
		            		}
		            	}
		            	if (repeatingTask.isWednesday()) {
		            		if (countSelected > 1) {
		            			if (daysList.equals("")) {
		            				daysList = "Wed";
		            			} else {
		            				daysList = daysList + ", Wed";
		            			}
		            		} else {
		            			daysList = "Wednesdays";
		            		}
		            	}
		            	if (repeatingTask.isThursday()) {
		            		if (countSelected > 1) {
		            			if (daysList.equals("")) {
		            				daysList = "Thur";
		            			} else {
		            				daysList = daysList + ", Thur";
		            			}
		            		} else {
		            			daysList = "Thursdays";
		            		}
		            	}
		            	if (repeatingTask.isFriday()) {
		            		if (countSelected > 1) {
		            			if (daysList.equals("")) {
		            				daysList = "Fri";
		            			} else {
		            				daysList = daysList + ", Fri";
		            			}
		            		} else {
		            			daysList = "Fridays";
		            		}
		            	}
		            	if (repeatingTask.isSaturday()) {
		            		if (countSelected > 1) {
		            			if (daysList.equals("")) {
		            				daysList = "Sat";
		            			} else {
		            				daysList = daysList + ", Sat";
		            			}
		            		} else {
		            			daysList = "Saturdays";
		            		}
		            	}
		            	
		            	dayOfWeek = daysList;
		            }
		            
        			text = "Repeats " + dayOfWeek;
        			
					if (repeatingTask != null && 
							repeatingTask.getRepeatInterval() > 1) {
						text = text + " every " + repeatingTask.getRepeatInterval() + " weeks";
					}
            		
				} else {
					if (task.getRepeatType() == 4) {
						// by date - goes on for ever - e.g. 15th of every month
			            Format formatter = new SimpleDateFormat("'day' d 'each month'");
			            text = "Repeats " + formatter.format(date);
						if (repeatingTask != null && 
								repeatingTask.getRepeatInterval() > 1) {
							text = text + " every " + repeatingTask.getRepeatInterval() + " months";
						}
            		
					} else {
						if (task.getRepeatType() == 5) {
							// e.g. 19 October yearly
		                    Format formatter = new SimpleDateFormat("d MMMM");
		                    text = "Repeats " + formatter.format(date) + " yearly";
							if (repeatingTask != null && 
									repeatingTask.getRepeatInterval() > 1) {
								text = text + " every " + repeatingTask.getRepeatInterval() + " years";
							}
						} else {
							
							if (task.getRepeatType() == 6) {
								// by week and day  2nd tuesday of every month
								Format formatter = new SimpleDateFormat("EEEE");
					            String dayOfWeek = formatter.format(date);
					            
					            if (repeatingTask.getWeekNumber() == 0) {
					            	// last in month
					            	text = "Repeats last " + dayOfWeek + " of month";
					            	return text;
					            } else {
					            	if (repeatingTask.getWeekNumber() == 1) {
						            	text = "Repeats 1st " + dayOfWeek + " of month";
						            	return text;
					            	} else {
					            		if (repeatingTask.getWeekNumber() == 2) {
							            	text = "Repeats 2nd " + dayOfWeek + " of month";
							            	return text;
					            		} else {
					            			if (repeatingTask.getWeekNumber() == 3) {
								            	text = "Repeats 3rd " + dayOfWeek + " of month";
								            	return text;
					            			} else {
					            				if (repeatingTask.getWeekNumber() == 4) {
										            	text = "Repeats 4th " + dayOfWeek + " of month";
										            	return text;
					            				}
					            			}
					            		}
					            	}
					            }
								
								
							}
						}
					}
				}
			}
		}
        
        
        result = text;
        
		return result;

		
	}


	/**
	 * While the reminder time is after the reference time, it is returned as is; the reference is
	 * sourceTime, or the start of today when sourceTime is 0. Otherwise the result is -1 if the
	 * series ended by date or by count, or else the first occurrence past the reference, found by
	 * stepping from the reminder time. Example: a daily reminder at 08:00 three days back with
	 * sourceTime 0 yields today at 08:00.
	 */
	public static long getNextTriggerTime(Context context, Task2 task, RepeatingTask repeatingTask,
                                          long sourceTime) {

		long startOfTodayMillis;
		if (sourceTime == 0) {
			startOfTodayMillis = TaskUtils.getStartOfTodayMillis();
		} else {
			startOfTodayMillis = sourceTime;
		}
		
		if (task.getReminderTime() > startOfTodayMillis) {
			return task.getReminderTime();
		}
		
		if (repeatingTask != null) {
			if (repeatingTask.getRepeatingEnd() > 0) {
				if (repeatingTask.getRepeatingEnd() < startOfTodayMillis) {
					return -1;
				}
			}
			
			// getEndsInterval is an occurrence limit. countPastOccurrences always counts up to the
			// start of today, whatever sourceTime is.
			if (repeatingTask.getEndsInterval() > 0 && 
					RepeatCalculator.countPastOccurrences(context, task, repeatingTask) >= repeatingTask.getEndsInterval()) {
				// has finished
				return -1;
			}
		}
		
		long candidate = task.getReminderTime();
		boolean weekStartsSunday = TaskUtils.isWeekStartSunday(context);
		int blockCount = 0;
		// Stepping stops on -1, on the first candidate past the reference, or after about 2000
		// steps.
		while (candidate >= 0 && candidate <= startOfTodayMillis && blockCount <= 2000) {
			candidate = getNextOccurrence(task, repeatingTask, candidate, weekStartsSunday);
			blockCount++;
		}
		// If the cap leaves the candidate still behind, one step is taken from the reference
		// itself. The result then carries the reference's time of day, not the reminder's.
		if (candidate >= 0 && candidate <= startOfTodayMillis) {
			// too far behind to walk - counted from the reference time instead
			candidate = getNextOccurrence(task, repeatingTask, startOfTodayMillis, weekStartsSunday);
		}
		return candidate;
	}

	/**
	 * Follows the same branches as getRepeatDescription but without the 'Repeats' prefix, giving
	 * labels such as 'Every 3 days', 'Mon-Fri', 'Day 15 each month' or 'Last Friday of month'.
	 * Type 6 again needs a non-null RepeatingTask, and unmatched cases give an empty string.
	 */
	public static String getRepeatSummary(Task2 task, RepeatingTask repeatingTask) {

		String result = "";
		
		Date date = new Date(task.getReminderTime());

		String text = "";
		
        if (task.getRepeatType() == 1) {
    		//daily
			
			if (repeatingTask != null && 
					repeatingTask.getRepeatInterval() > 1) {
				text = "Every " + repeatingTask.getRepeatInterval() + " days";
			} else {
				text = "Daily";
			}
			
		} else {
			if (task.getRepeatType() == 2) {
				// weekdays
    			text = "Mon-Fri";
    			
				if (repeatingTask != null && 
						repeatingTask.getRepeatInterval() > 1) {
					text = "Mon-Fri every " + repeatingTask.getRepeatInterval() + " weeks";
				}
        		
			} else {
				if (task.getRepeatType() == 3) {
					
					// by week day
					Format formatter = new SimpleDateFormat("EEEE");
		            String dayOfWeek = formatter.format(task.getReminderTime());


		            
		            if (repeatingTask != null) {
		            	
		            	int countSelected = countSelectedDays(repeatingTask);
		            	
		            	String daysList = "";
		            	
		            	if (repeatingTask.isSunday()) {
		            		if (countSelected > 1) {
		            			daysList = "Sun";
		            		} else {
		            			daysList = "Sundays";
		            		}
		            	}
		            	if (repeatingTask.isMonday()) {
		            		if (countSelected > 1) {
		            			if (daysList.equals("")) {
		            				daysList = "Mon";
		            			} else {
		            				daysList = daysList + ", Mon";
		            			}
		            		} else {
		            			daysList = "Mondays";
		            		}
		            	}
		            	if (repeatingTask.isTuesday()) {
		            		if (countSelected > 1) {
		            			if (daysList.equals("")) {
		            				daysList = "Tue";
		            			} else {
		            				daysList = daysList + ", Tue";
		            			}
		            		} else {
		            			daysList = "Tuesdays";
		            		}
		            	}
		            	if (repeatingTask.isWednesday()) {
		            		if (countSelected > 1) {
		            			if (daysList.equals("")) {
		            				daysList = "Wed";
		            			} else {
		            				daysList = daysList + ", Wed";
		            			}
		            		} else {
		            			daysList = "Wednesdays";
		            		}
		            	}
		            	if (repeatingTask.isThursday()) {
		            		if (countSelected > 1) {
		            			if (daysList.equals("")) {
		            				daysList = "Thur";
		            			} else {
		            				daysList = daysList + ", Thur";
		            			}
		            		} else {
		            			daysList = "Thursdays";
		            		}
		            	}
		            	if (repeatingTask.isFriday()) {
		            		if (countSelected > 1) {
		            			if (daysList.equals("")) {
		            				daysList = "Fri";
		            			} else {
		            				daysList = daysList + ", Fri";
		            			}
		            		} else {
		            			daysList = "Fridays";
		            		}
		            	}
		            	if (repeatingTask.isSaturday()) {
		            		if (countSelected > 1) {
		            			if (daysList.equals("")) {
		            				daysList = "Sat";
		            			} else {
		            				daysList = daysList + ", Sat";
		            			}
		            		} else {
		            			daysList = "Saturdays";
		            		}
		            	}
		            	
		            	dayOfWeek = daysList;
		            }

        			text = dayOfWeek;
        			
					if (repeatingTask != null && 
							repeatingTask.getRepeatInterval() > 1) {
						text = text + " every " + repeatingTask.getRepeatInterval() + " weeks";
					}
            		
				} else {
					if (task.getRepeatType() == 4) {
						// by date - goes on for ever - e.g. 15th of every month
			            Format formatter = new SimpleDateFormat("'Day' d 'each month'");
			            text = formatter.format(date);
						if (repeatingTask != null && 
								repeatingTask.getRepeatInterval() > 1) {
							text = text + " every " + repeatingTask.getRepeatInterval() + " months";
						}
            		
					} else {
						if (task.getRepeatType() == 5) {
							// by date - yearly
		                    Format formatter = new SimpleDateFormat("d MMMM");
		                    text = formatter.format(date) + " yearly";
							if (repeatingTask != null && 
									repeatingTask.getRepeatInterval() > 1) {
								text = text + " every " + repeatingTask.getRepeatInterval() + " years";
							}
						} else {
							
							if (task.getRepeatType() == 6) {
								// by week and day  2nd tuesday of every month
								Format formatter = new SimpleDateFormat("EEEE");
					            String dayOfWeek = formatter.format(date);
					            
					            if (repeatingTask.getWeekNumber() == 0) {
					            	// last in month
					            	text = "Last " + dayOfWeek + " of month";
					            	return text;
					            } else {
					            	if (repeatingTask.getWeekNumber() == 1) {
						            	text = "1st " + dayOfWeek + " of month";
						            	return text;
					            	} else {
					            		if (repeatingTask.getWeekNumber() == 2) {
							            	text = "2nd " + dayOfWeek + " of month";
							            	return text;
					            		} else {
					            			if (repeatingTask.getWeekNumber() == 3) {
								            	text = "3rd " + dayOfWeek + " of month";
								            	return text;
					            			} else {
					            				if (repeatingTask.getWeekNumber() == 4) {
										            	text = "4th " + dayOfWeek + " of month";
										            	return text;
					            				}
					            			}
					            		}
					            	}
					            }
								
								
							}
						}
					}
				}
			}
		}
        
        
        result = text;
        
		return result;

		
	}

	/**
	 * Returns the rank of the date's weekday within its month: 1 for the first Tuesday, 2 for the
	 * second, and so on. It returns 0 when the date is the last such weekday, which takes
	 * precedence, matching type 6's week number. month is zero-based, as in Calendar. Example: a
	 * Tuesday on the 9th gives 2; a Tuesday on the 30th gives 0.
	 */
	public static int countWeekdayInMonth(int year, int month,
			int day_of_sart) {
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day_of_sart);
		
		calendar.get(Calendar.WEEK_OF_MONTH);
		int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);

		
		Calendar nextWeek = Calendar.getInstance();
		nextWeek.setTimeInMillis(calendar.getTimeInMillis());
		
		nextWeek.add(Calendar.DATE, 1);
		
		boolean is_last_week = true;
		
		// Walks the rest of the month one day at a time; any later day with the same weekday means
		// the date is not the last one.
		while (nextWeek.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
			if (nextWeek.get(Calendar.DAY_OF_WEEK) == day_of_week) {
				// overflows into the next week - not last
				
				is_last_week = false;
			}
			nextWeek.add(Calendar.DATE, 1);
		}

		
		int week_count;
		
		if (is_last_week) {
			week_count = 0;
		} else {
			Calendar countWeek = Calendar.getInstance();
			countWeek.setTimeInMillis(calendar.getTimeInMillis());
			countWeek.set(Calendar.DAY_OF_MONTH, 1);
			
			week_count = 0;
			
			boolean stopCount = false;
			// Counts matching weekdays from day 1 until the given date itself is reached; that
			// date always matches, so the loop ends within the month.
			while (stopCount == false) {
				if (countWeek.get(Calendar.DAY_OF_WEEK) == day_of_week) {
					week_count++;
					
					if (countWeek.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {
						// same date
						stopCount = true;						
					}
				}
				countWeek.add(Calendar.DATE, 1);
			}
			
		}
		
		return week_count;
		
		
		
	}

	/**
	 * True only when triggerCalendar is positive and TaskDao has a completion recorded for the
	 * task on that timestamp's year and day of year. The time of day plays no part.
	 */
	public static boolean isExcludedOn(Context context, Task2 task, long triggerCalendar) {
		TaskDao dao = TaskDao.getInstance(context);
		
		
		
		boolean isExcluded = false;
		
		if (triggerCalendar > 0) {
			// check whether this day is recorded for the task
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(triggerCalendar);
			
			isExcluded = dao.isRepeatingTaskComplete(task, calendar.get(Calendar.YEAR), calendar.get(Calendar.DAY_OF_YEAR));
			
		}
		
		return isExcluded;
	}
	

	/**
	 * Starts from changed. With the same reminder time, the schedule is unchanged only if the
	 * repeat type also matches. With a new reminder time, it stays changed unless the type
	 * matches, old repeat details exist and the type is not 4. In that case the result follows
	 * whether any end, interval, week number or weekday flag differs, and repeatingTask must then
	 * be non-null.
	 */
	public static boolean hasScheduleChanged(Task2 task, Task2 oldTask, RepeatingTask repeatingTask, RepeatingTask oldRepeating) {
		
		boolean hasScheduleChanged = true;
		boolean repeatDetailsChanged = false;
		
		if (oldTask.getReminderTime() != task.getReminderTime()) {
			// time has changed - compare the repeat details

			if (oldTask.getRepeatType() == task.getRepeatType() && oldRepeating != null) {
				
				if (oldRepeating.getEndsInterval() != repeatingTask.getEndsInterval()) {
					repeatDetailsChanged = true;
				}
				if (oldRepeating.getRepeatingEnd() != repeatingTask.getRepeatingEnd()) {
					repeatDetailsChanged = true;
				}
				if (oldRepeating.getRepeatInterval() != repeatingTask.getRepeatInterval()) {
					repeatDetailsChanged = true;
				}
				if (oldRepeating.getWeekNumber() != repeatingTask.getWeekNumber()) {
					repeatDetailsChanged = true;
				}
				
				if (oldRepeating.isMonday() != repeatingTask.isMonday()) {
					repeatDetailsChanged = true;
				}
				if (oldRepeating.isTuesday() != repeatingTask.isTuesday()) {
					repeatDetailsChanged = true;
				}
				if (oldRepeating.isWednesday() != repeatingTask.isWednesday()) {
					repeatDetailsChanged = true;
				}
				if (oldRepeating.isThursday() != repeatingTask.isThursday()) {
					repeatDetailsChanged = true;
				}
				if (oldRepeating.isFriday() != repeatingTask.isFriday()) {
					repeatDetailsChanged = true;
				}
				if (oldRepeating.isSaturday() != repeatingTask.isSaturday()) {
					repeatDetailsChanged = true;
				}
				if (oldRepeating.isSunday() != repeatingTask.isSunday()) {
					repeatDetailsChanged = true;
				}
 
				if (task.getRepeatType() != 4) {
					// every month on x day always changes with the date
					hasScheduleChanged = repeatDetailsChanged;
				}
			}
			
		} else {
			// time has not changed
			if (oldTask.getRepeatType() == task.getRepeatType()) {
				hasScheduleChanged = false;
			}
		}
		
		 

		 
		return hasScheduleChanged;
		
	}


	
}
