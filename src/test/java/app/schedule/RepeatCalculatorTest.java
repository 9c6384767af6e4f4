package app.schedule;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tasks.db.RepeatingTask;
import app.tasks.db.Task2;

/**
 * The repeat rules that move a repeating task to its next occurrence.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatCalculatorTest {

	private static long day(int year, int month, int date) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, date, 9, 30);
		return c.getTimeInMillis();
	}

	private static Task2 task(int repeatType) {
		Task2 task = new Task2();
		task.setRepeatType(repeatType);
		return task;
	}

	@Test
	public void dailyAndWeekdaysSkipAsTheirRuleSays() {
		RepeatingTask everyThreeDays = new RepeatingTask();
		everyThreeDays.setRepeatInterval(3);
		assertEquals(day(2030, Calendar.JANUARY, 7),
				RepeatCalculator.getNextOccurrence(task(1), everyThreeDays, day(2030, Calendar.JANUARY, 4), false));
		// Friday 4 Jan 2030 -> Monday 7 Jan, the weekend is skipped
		assertEquals(day(2030, Calendar.JANUARY, 7),
				RepeatCalculator.getNextOccurrence(task(2), null, day(2030, Calendar.JANUARY, 4), false));
	}

	@Test
	public void weeklyDaysWithIntervalJumpWeekBlocks() {
		RepeatingTask tueThu = new RepeatingTask();
		tueThu.setTuesday(true);
		tueThu.setThursday(true);
		tueThu.setRepeatInterval(2);
		// Tuesday 1 Jan 2030 -> Thursday 3 Jan (same week)
		assertEquals(day(2030, Calendar.JANUARY, 3),
				RepeatCalculator.getNextOccurrence(task(3), tueThu, day(2030, Calendar.JANUARY, 1), false));
		// Thursday 3 Jan, the week's last day -> Tuesday two weeks on, 15 Jan
		assertEquals(day(2030, Calendar.JANUARY, 15),
				RepeatCalculator.getNextOccurrence(task(3), tueThu, day(2030, Calendar.JANUARY, 3), false));
	}

	@Test
	public void monthlyNthAndLastWeekdayOfMonth() {
		RepeatingTask second = new RepeatingTask();
		second.setWeekNumber(2);
		// second Tuesday: 8 Jan 2030 -> 12 Feb 2030
		assertEquals(day(2030, Calendar.FEBRUARY, 12),
				RepeatCalculator.getNextOccurrence(task(6), second, day(2030, Calendar.JANUARY, 8), false));
		RepeatingTask last = new RepeatingTask();
		last.setWeekNumber(0);
		// last Tuesday: 29 Jan 2030 -> 26 Feb 2030
		assertEquals(day(2030, Calendar.FEBRUARY, 26),
				RepeatCalculator.getNextOccurrence(task(6), last, day(2030, Calendar.JANUARY, 29), false));
	}

	@Test
	public void nextTriggerKeepsTheTasksDayOfMonthAndTime() {
		Task2 monthly = task(4);
		monthly.setReminderTime(day(2030, Calendar.JANUARY, 15));
		// after 20 Mar 2030 the monthly task on the 15th at 9:30 next falls on 15 Apr at 9:30
		assertEquals(day(2030, Calendar.APRIL, 15), RepeatCalculator.getNextTriggerTime(
				RuntimeEnvironment.getApplication(), monthly, new RepeatingTask(), day(2030, Calendar.MARCH, 20)));
	}

	@Test
	public void endedRepeatHasNoNextOccurrence() {
		RepeatingTask ended = new RepeatingTask();
		ended.setRepeatingEnd(day(2001, Calendar.MARCH, 1));
		assertEquals(-1, RepeatCalculator.getNextOccurrence(task(1), ended, day(2001, Calendar.FEBRUARY, 1), false));
	}
}
