package app.schedule;

/**
 * Reads an RFC 2445 DURATION value as the calendar provider stores it ("P3600S", "PT1H30M",
 * "P1D", "P2W", "-P15M") into milliseconds. parse throws IllegalArgumentException on any other
 * text.
 */
public class RecurrenceParser {

	private long duration;

	public RecurrenceParser() {
	}

	public void parse(String text) {
		String value = text.trim();
		int sign = 1;
		int i = 0;
		if (value.startsWith("-")) {
			sign = -1;
			i = 1;
		} else if (value.startsWith("+")) {
			i = 1;
		}
		if (i >= value.length() || value.charAt(i) != 'P') {
			throw new IllegalArgumentException("Not a duration: " + text);
		}
		i++;
		long seconds = 0;
		long number = -1;
		for (; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isDigit(c)) {
				number = (number < 0 ? 0 : number * 10) + (c - '0');
			} else if (c == 'T') {
				continue;
			} else {
				if (number < 0) {
					throw new IllegalArgumentException("Not a duration: " + text);
				}
				if (c == 'W') {
					seconds += number * 7 * 24 * 3600;
				} else if (c == 'D') {
					seconds += number * 24 * 3600;
				} else if (c == 'H') {
					seconds += number * 3600;
				} else if (c == 'M') {
					seconds += number * 60;
				} else if (c == 'S') {
					seconds += number;
				} else {
					throw new IllegalArgumentException("Not a duration: " + text);
				}
				number = -1;
			}
		}
		if (number >= 0) {
			throw new IllegalArgumentException("Not a duration: " + text);
		}
		duration = sign * seconds * 1000;
	}

	/**
	 * The parsed duration in milliseconds.
	 */
	public long getDuration() {
		return duration;
	}
}
