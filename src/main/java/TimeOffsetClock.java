import java.util.Calendar;
import java.util.Date;

/**
 * This class represents a clock based on the system time offset to an arbitrary
 * value in milliseconds.
 *
 */
final class TimeOffsetClock {
	
	Calendar calendar;
 	/**
	 * Time offset.
	 * @see #setOffset(long) */
	long offset;

	/** Initializes the clock offset to 0 */
	public TimeOffsetClock() {
		calendar = Calendar.getInstance();
		offset=0;
	}

	/** Returns a particular clock field as an integer.
	 * 
	 * @param field a field constant from java.util.Calendar, e.g. HOUR 
	 * @return requested field as an integer */
	public final int getField(int field) {
		return calendar.get(field);
	}

	/** Sets the time as an offset to the current system time.
	 * @param offset the time offset in milliseconds
	 */
	public final void setOffset(long offset) {
		this.offset = offset;
		// The calendar is fixed at the moment setOffset is called. getField does not move forward
		// with real time until setOffset is called again.
		calendar.setTime(new Date(new Date().getTime() + this.offset));
	}
}
