/*
 * Reads the hour-of-day, AM/PM and minute fields from the given clock once and discards the
 * values.
 */
import java.util.Calendar;

final class ClockInit {

	public ClockInit(TimeOffsetClock clock) {
		clock.getField(Calendar.HOUR_OF_DAY);
		clock.getField(Calendar.AM_PM);
		clock.getField(Calendar.MINUTE);
	}

}
