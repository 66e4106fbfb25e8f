import java.util.Calendar;

/**
 * Reads hour, AM/PM and minute once so the offset clock computes its fields.
 */
final class ClockInit {

	public ClockInit(TimeOffsetClock tocl) {
		tocl.getField(Calendar.HOUR_OF_DAY);
		tocl.getField(Calendar.AM_PM);
		tocl.getField(Calendar.MINUTE);
	}

}
