import java.util.Calendar;
import java.util.Date;

/**
 * This class represents a clock that stands at the time it is given in
 * milliseconds.
 *
 */
final class ClockSource {

	Calendar calendar;

	public ClockSource() {
		// The calendar takes the default time zone when it is made, so every field read later
		// follows that zone.
		calendar = Calendar.getInstance();
	}

	/** Returns a particular clock field as an integer.
	 * 
	 * @param field a field constant from java.util.Calendar, e.g. HOUR 
	 * @return requested field as an integer */
	public final int getField(int field) {
		return calendar.get(field);
	}

	/** Sets the time the clock stands at.
	 * @param time the time in milliseconds
	 */
	public final void setTime(long time) {
		// Later getField calls read this instant in the calendar's zone until setTime is called
		// again.
		calendar.setTime(new Date(time));
	}

	/** Returns the time the clock stands at, in milliseconds. */
	public final long now() {
		return calendar.getTime().getTime();
	}
}
