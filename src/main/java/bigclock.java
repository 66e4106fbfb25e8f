/*
 * Runs the clock MIDlet. startApp builds the settings store and the three screens once, then
 * starts a thread whose run loop drives the clock face. About every 200 ms the loop reads hour,
 * minute and second from a Calendar that it resets to the current time plus the adjust screen's
 * shift. When the second changes, it pushes "HH:MM:SS" text to the clock screen and decides
 * whether to sound the alarm or a quarter-hour chime. The loop keeps going while the thread field
 * is non-null, so shutdown stops it by clearing that field.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class bigclock extends MIDlet implements Runnable {

	protected ClockFaceCanvas clockScreen;
	protected Display display;
	Date now;
	Calendar calendar;
	Thread thread = null;
	Player player = null;
	SettingsStore settings = new SettingsStore();
	AlarmCanvas alarmScreen;
	TimeAdjustCanvas adjustScreen;


	/**
	 * The thread check means setup happens only on the first start; later resumes just show the
	 * clock screen again. Settings are loaded before the canvases are built because
	 * TimeAdjustCanvas reads the stored shift in its constructor.
	 */
	protected void startApp() {
		this.display = Display.getDisplay(this);
		if (this.thread == null) {
			this.settings.loadSettings();
			this.calendar = Calendar.getInstance();
			this.alarmScreen = new AlarmCanvas(this, this.settings);
			this.adjustScreen = new TimeAdjustCanvas(this, this.settings);
			this.clockScreen = new ClockFaceCanvas(
					this, "00:00:00", this.settings, this.alarmScreen, this.adjustScreen);
			startThread();
		}
		this.display.setCurrent(this.clockScreen);
	}

	/**
	 * Each call starts a new thread running run() and stores it in thread.
	 */
	protected final void startThread() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	protected final void playSound(String s) {
		try {
			// A "resource:" prefix loads a bundled MIDI file from the jar path after the colon;
			// anything else is handed to the player as a locator. The player of the sound before is
			// closed first, so players do not pile up.
			if (player != null) player.close();
			if (s.startsWith("resource")) {
				// For "resource:/bigben2.mid" this gives "/bigben2.mid".
				String path = s.substring(s.indexOf(':') + 1);
				InputStream in = getClass().getResourceAsStream(path);
				player = Manager.createPlayer(in, "audio/midi");
			} else {
				player = Manager.createPlayer(s);
			}
			if (player != null) {
				// A loop count of 1 plays the sound once.
				player.setLoopCount(1);
			}
			player.start();
		} catch (Exception ex) {
			// On any failure the player is closed and dropped, so the next call starts from null.
			if (player != null) player.close();
			player = null;
		}
	}

	public void run() {
		int ampm, hr, mn, sc;
		String s;
		int lastSec = -1, lastMin = -1, alarmed = 0;

		boolean alarmDue = false;

		while (this.thread != null ) {

			// The first pass reads the calendar set in startApp, before any shift is applied; the
			// shift is added at the end of each pass.
			hr = this.calendar.get(Calendar.HOUR_OF_DAY);
			ampm = this.calendar.get(Calendar.AM_PM);
			mn = this.calendar.get(Calendar.MINUTE);
			sc = this.calendar.get(Calendar.SECOND);

			// The alarm is matched on the 24-hour hour, before the 12-hour conversion below.
			alarmDue = this.alarmScreen.matchesAlarm(hr, mn, ampm);

			if (this.clockScreen.format == 2) {
				if (hr > 12) {
					hr -= 12;
				} else if (hr == 0) {
					hr = 12;
				}
			}

			s = (String.valueOf(hr + 100).substring(1, 3)
					+ ":"
					+ String.valueOf(mn + 100).substring(1, 3)
					+ ":"
					+ String.valueOf(sc + 100).substring(1, 3));

			// The loop wakes about five times a second but redraws and checks chimes only once per
			// new second.
			if (sc != lastSec) {
				this.clockScreen.setText(s, ampm);
				this.clockScreen.repaint();
				// The alarmed latch fires each chime once for its whole minute; it resets when the
				// minute changes, so an alarm right after a chime minute still sounds.
				if (mn != lastMin) {
					alarmed = 0;
					lastMin = mn;
				}
				// The alarm takes priority: if it is due at 15 past, the quarter chime is skipped.
				// It plays whether or not sound is enabled.
				if (alarmDue) {
				 	if ( alarmed == 0) {
				 		alarmed = 1;
				 		if (this.clockScreen.backlightEnabled) {
				 			this.display.flashBacklight(5000);		
				 		}
				 		if (this.clockScreen.vibraEnabled) {
				 			this.display.vibrate(750);
				 		}
						playSound("resource:/cannon_alarm.mid");
				 	}
				} else if (mn == 0) {  // A chime on the hour every hour
					if ( alarmed == 0) {
						alarmed = 1;
						if (this.clockScreen.backlightEnabled) {
							this.display.flashBacklight(5000);		
						}
						if (this.clockScreen.vibraEnabled) {
							this.display.vibrate(250);
							// These pauses block the loop, about 2.25 s for the hour chime, so the
							// display skips the seconds in between.
							pauseFor(750);
							this.display.vibrate(250);
							pauseFor(750);
							this.display.vibrate(250);
							pauseFor(750);
						}
						if (this.clockScreen.beepEnabled) {
							playSound("resource:/bigben2.mid");
						}
					}
				} else if ( mn == 15 || mn == 45) { // quarter and 3-quarter chimes
					if ( alarmed == 0) {
						alarmed = 1;
						if (this.clockScreen.backlightEnabled) {
							this.display.flashBacklight(5000);		
						}
						if (this.clockScreen.vibraEnabled) {
							this.display.vibrate(250);
							pauseFor(750);
						}
						if (this.clockScreen.beepEnabled) {
							playSound("resource:/tingtang1.mid");
						}						
					}
				} else if (mn == 30) { // half-hour chime
					if ( alarmed == 0) {
						alarmed = 1;
						if (this.clockScreen.backlightEnabled) {
							this.display.flashBacklight(5000);		
						}
						if (this.clockScreen.vibraEnabled) {
							this.display.vibrate(250);
							pauseFor(750);
							this.display.vibrate(250);
							pauseFor(750);
						}
						if (this.clockScreen.beepEnabled) {
							playSound("resource:/tingtang1.mid");
						}
					}
				} else {
					// Any other minute clears the latch.
					alarmed = 0;
				}
				lastSec = sc;
			}
			pauseFor(200);

			// The calendar is set to the current time plus the shift; for example, a shift of
			// 3600000 shows the time an hour ahead.
			this.now = new Date();
			this.calendar.setTime(this.now);
			this.calendar.setTime(
					new Date(this.calendar.getTime().getTime() + this.adjustScreen.getTimeShift()));
		}
	}

	/**
	 * Returns at once after shutdown has cleared the thread; an interrupted sleep is ignored.
	 */
	protected final void pauseFor(long ms) {
		if ( this.thread == null ) {
			return;
		}
		try {
			Thread.sleep(ms);
		} catch ( Exception e ) {}
	}


	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	/**
	 * Clearing thread ends the run loop after its current pass.
	 */
	protected final void shutdown() {
		this.thread = null;
		destroyApp(true);
		notifyDestroyed();
	}

}
