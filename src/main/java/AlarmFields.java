import java.util.Calendar;

/**
 * Reads hour, minute and AM/PM of the alarm clock once.
 */
final class AlarmFields {

	int hour;
	int minute;
	int ampm;

	public AlarmFields(ClockSource clock) {
		// hour comes from HOUR_OF_DAY, so it runs 0 to 23, not 1 to 12.
		hour = clock.getField(Calendar.HOUR_OF_DAY);
		minute = clock.getField(Calendar.MINUTE);
		ampm = clock.getField(Calendar.AM_PM);
	}

}
