/*
 * Runs the bigclock MIDlet headless in MicroEmulator with UTC as the default time zone, presses
 * keys on its clock, time adjust and alarm screens, and checks what each screen shows, what was
 * saved to the record store and what the phone was asked to do. Before each test, the phone device
 * is wrapped in a proxy that counts vibrate calls; after it, the MIDlet is shut down and its loop
 * thread joined. Clock times are moved either with the adjust screen's keys or by writing its
 * timeShift field directly. Timing checks poll in short pauses with bounded retries rather than
 * waiting once.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.*;

/**
 * Starts the MIDlet in MicroEmulator, headless and in-process, and presses keys on its screens.
 */
public class BigClockTest {

	bigclock app;
	/**
	 * Counted by the device proxy from start on; adjustTo resets it to zero just before committing
	 * a new time.
	 */
	int vibrations;

	@Before
	public void start() {
		// With UTC, the stored alarm millisecond values are checked as plain hour and minute
		// arithmetic.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Headless.main(new String[] { "--appclassloader", "system", "bigclock" });
		// The MIDlet that Headless.main has started; the fields tests read (screens, thread,
		// player, display) all hang off it.
		app = (bigclock) MIDletBridge.getCurrentMIDlet();
		// Counts the vibrations that the MIDlet asks of the phone.
		final Device phone = DeviceFactory.getDevice();
		// Every call is forwarded to the real device, so the phone behaves as before; any method
		// named vibrate, whatever its arguments, adds one.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class[] { Device.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) throws Throwable {
				if (m.getName().equals("vibrate")) vibrations++;
				return m.invoke(phone, args);
			}
		}));
	}

	@After
	public void quit() throws Exception {
		Thread t = app.thread;
		// Skipped when the MIDlet is already destroyed, as after nineQuits.
		if (MIDletBridge.getMIDletContext(app) != null) app.shutdown();
		// Waits at most 5 s, so a loop that does not end cannot hang the suite.
		if (t != null) t.join(5000);
	}

	// Jobs

	@Test
	public void startLoadsSettingsAndShowsTheClock() throws Exception {
		assertShown(app.clockScreen);
		assertTrue(app.thread.isAlive());
		RecordStore rs = RecordStore.openRecordStore("bccnf", false);
		assertEquals(11, rs.getNumRecords());
		assertEquals("32400000", new String(rs.getRecord(10)));
		rs.closeRecordStore();
		ClockFaceCanvas clock = app.clockScreen;
		Thread loop = app.thread;
		// A pause and restart must reuse the same clock screen and loop thread rather than create
		// new ones.
		app.pauseApp();
		app.startApp();
		assertShown(clock);
		assertSame(loop, app.thread);
	}

	@Test
	public void clockShowsTheTimeInBigDigitsFillingTheScreen() {
		assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(),
				app.clockScreen.getHeight());
		waitForTime(0, 8);
		int[] box = drawn();
		assertTrue(box[2] - box[0] > app.clockScreen.getWidth() / 2);
		assertTrue(box[2] - box[0] > box[3] - box[1]);
		assertEquals(0x000000, box[4]);
		// A second later the screen must show the new current time, so the display keeps updating.
		pause(1000);
		waitForTime(0, 8);
	}

	@Test
	public void poundCyclesTheFormat() {
		app.clockScreen.keyPressed(Canvas.KEY_POUND);
		// Format 1 shows five characters, hours and minutes.
		waitForTime(0, 5);
		assertEquals(1, stored().getIntSetting("cfmt"));
		app.clockScreen.keyPressed(Canvas.KEY_POUND);
		// Format 2 is seven characters, such as "A 12:01".
		assertEquals(7, app.clockScreen.text.length());
		assertEquals(2, stored().getIntSetting("cfmt"));
		app.clockScreen.keyPressed(Canvas.KEY_POUND);
		assertEquals(0, stored().getIntSetting("cfmt"));
	}

	@Test
	public void starTurnsTheTextVertical() {
		app.clockScreen.keyPressed(Canvas.KEY_STAR);
		int[] box = drawn();
		assertTrue(box[3] - box[1] > box[2] - box[0]);
		assertTrue(box[3] - box[1] > app.clockScreen.getHeight() * 8 / 10);
		assertFalse(stored().isFlagOn("horz"));
	}

	@Test
	public void oneAndThreeCycleTheColoursNeverBothTheSame() {
		app.clockScreen.keyPressed(Canvas.KEY_NUM1);
		assertEquals(0xFF0000, stored().getIntSetting("fgcol"));
		app.clockScreen.keyPressed(Canvas.KEY_NUM3);
		assertEquals(0x00FF00, stored().getIntSetting("bkcol"));
		// Index 4 is the top left pixel, so the new background is painted.
		assertEquals(0x00FF00, drawn()[4]);
		for (int i = 0; i < 8; i++) {
			app.clockScreen.keyPressed(Canvas.KEY_NUM1);
			assertTrue(app.clockScreen.foreColor != app.clockScreen.backColor);
		}
	}

	@Test
	public void zeroTurnsTheBeaconOnAndSaysSoOnce() {
		app.clockScreen.keyPressed(Canvas.KEY_NUM0);
		assertEquals("Flash ON", app.clockScreen.message);
		assertTrue(stored().isFlagOn("flashable"));
		drawn();
		// One paint clears the message, so it is shown only once.
		assertNull(app.clockScreen.message);
		app.clockScreen.keyPressed(Canvas.KEY_NUM0);
		assertEquals("Flash off", app.clockScreen.message);
	}

	@Test
	public void fourSixSevenToggleSoundVibrationAndBacklight() {
		app.clockScreen.keyPressed(Canvas.KEY_NUM4);
		assertEquals("Sound off", app.clockScreen.message);
		app.clockScreen.keyPressed(Canvas.KEY_NUM6);
		assertEquals("Vibra off", app.clockScreen.message);
		app.clockScreen.keyPressed(Canvas.KEY_NUM7);
		assertEquals("Use backlight off", app.clockScreen.message);
		SettingsStore s = stored();
		// One press of each key turned all three flags off.
		assertFalse(s.isFlagOn("beepable") || s.isFlagOn("shockable") || s.isFlagOn("lightable"));
		app.clockScreen.keyPressed(Canvas.KEY_NUM4);
		assertEquals("Sound ON", app.clockScreen.message);
	}

	@Test
	public void fiveShowsHelpAndItsDismissReturnsToTheClock() {
		app.clockScreen.keyPressed(Canvas.KEY_NUM5);
		// The help alert appears asynchronously, so this polls for up to 2 s.
		for (int i = 0; i < 20 && !(app.display.getCurrent() instanceof Alert); i++) pause(100);
		Alert help = (Alert) app.display.getCurrent();
		assertEquals("HELP", help.getTitle());
		MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, help);
		assertShown(app.clockScreen);
	}

	@Test
	public void nineQuits() throws Exception {
		Thread loop = app.thread;
		app.clockScreen.keyPressed(Canvas.KEY_NUM9);
		loop.join(1000);
		assertFalse(loop.isAlive());
		assertNull(MIDletBridge.getMIDletContext(app));
	}

	@Test
	public void twoAdjustsTheTimeShift() throws Exception {
		openAdjust();
		TimeAdjustCanvas adjust = app.adjustScreen;
		adjust.keyPressed(Canvas.KEY_NUM1);
		adjust.keyPressed(Canvas.KEY_NUM8);
		adjust.keyPressed(Canvas.KEY_NUM1);
		adjust.keyPressed(Canvas.KEY_NUM2);
		adjust.keyPressed(Canvas.KEY_NUM6);
		// The five keys leave a shift of 3600000 + 600000 − 60000 = 4140000 ms, one hour nine
		// minutes ahead; the adjust screen shows the hours and minutes of that time.
		assertEquals(time(3600000 + 600000 - 60000).substring(0, 5), adjust.timeText);
		adjust.keyPressed(Canvas.KEY_NUM9);
		assertShown(app.clockScreen);
		assertEquals(4140000, stored().getLongSetting("timeshift"));
		waitForTime(4140000, 8);
	}

	@Test
	public void eightSetsTheAlarmAndKeepsIt() throws Exception {
		openAlarm();
		AlarmCanvas alarm = app.alarmScreen;
		assertEquals("09:00", alarm.alarmText);
		alarm.keyPressed(Canvas.KEY_NUM1);
		alarm.keyPressed(Canvas.KEY_NUM1);
		alarm.keyPressed(Canvas.KEY_NUM3);
		// Two presses of 1 add two hours to 09:00, and 3 adds one minute.
		assertEquals("11:01", alarm.alarmText);
		alarm.serviceRepaints();
		alarm.keyPressed(Canvas.KEY_NUM9);
		assertShown(app.clockScreen);
		// 11 × 3600000 + 60000 = 39660000, which is 11:01 in milliseconds.
		assertEquals(39660000L, stored().getLongSetting("alrmtime"));
		Thread.sleep(1000);
		app.clockScreen.keyPressed(Canvas.KEY_POUND);
		// Two presses of pound select format 2, so the alarm screen then shows "AM 11:01".
		app.clockScreen.keyPressed(Canvas.KEY_POUND);
		openAlarm();
		assertEquals("AM 11:01", alarm.alarmText);
		alarm.keyPressed(Canvas.KEY_NUM8);
		alarm.keyPressed(Canvas.KEY_NUM9);
		assertFalse(stored().isFlagOn("alrmenbl"));
	}

	@Test
	public void alarmPlaysAtItsMinuteEvenWithSoundOff() throws Exception {
		app.clockScreen.keyPressed(Canvas.KEY_NUM4);
		adjustTo(9, 0);
		// With sound off, a player is still created, and one vibration is counted.
		waitForPlayer();
		assertEquals(1, vibrations);
	}

	@Test
	public void alarmPlaysInTheMinuteAfterAChime() throws Exception {
		app.clockScreen.keyPressed(Canvas.KEY_NUM6);
		openAlarm();
		app.alarmScreen.keyPressed(Canvas.KEY_NUM3);
		app.alarmScreen.keyPressed(Canvas.KEY_NUM9);
		long nine = minutesTo(9, 0) * 60000L;
		app.adjustScreen.timeShift = nine;
		waitForTime(nine, 8);
		// The first player is the hour chime at 9:00; it is cleared so that the wait after it sees
		// only the 09:01 alarm.
		waitForPlayer();
		app.player = null;
		app.adjustScreen.timeShift = nine + 60000L;
		waitForPlayer();
	}

	@Test
	public void hourChimesWithThreeVibrations() throws Exception {
		adjustTo(10, 0);
		waitForPlayer();
		assertEquals(3, vibrations);
	}

	@Test
	public void quarterChimesWithOneVibration() throws Exception {
		// -1 keeps the current hour, so only the minute is moved.
		adjustTo(-1, 45);
		waitForPlayer();
		assertEquals(1, vibrations);
	}

	@Test
	public void halfHourChimesWithTwoVibrations() throws Exception {
		adjustTo(-1, 30);
		waitForPlayer();
		assertEquals(2, vibrations);
	}

	@Test
	public void anyKeyStopsTheSound() throws Exception {
		app.playSound("resource:/tingtang1.mid");
		Player before = app.player;
		app.playSound("resource:/bigben2.mid");
		// A new sound closes the player that was playing before it.
		assertEquals(Player.CLOSED, before.getState());
		Player p = app.player;
		app.clockScreen.keyPressed(Canvas.KEY_NUM4);
		assertNull(app.player);
		assertEquals(Player.CLOSED, p.getState());
	}

	// Rules the jobs rest on

	@Test
	public void twelveHourFormatMapsZeroTwelveAndThirteen() {
		app.clockScreen.keyPressed(Canvas.KEY_POUND);
		app.clockScreen.keyPressed(Canvas.KEY_POUND);
		app.adjustScreen.timeShift = minutesTo(0, 1) * 60000L;
		waitForText("A 12:01");
		app.adjustScreen.timeShift = minutesTo(12, 1) * 60000L;
		waitForText("P 12:01");
		app.adjustScreen.timeShift = minutesTo(13, 1) * 60000L;
		waitForText("P 01:01");
	}

	@Test
	public void chimeLatchFiresOncePerMinuteAndResetsInAQuietMinute() throws Exception {
		// Minute 14 has no chime; minute 15 chimes.
		long quiet = minutesTo(-1, 14) * 60000L;
		app.adjustScreen.timeShift = quiet;
		waitForTime(quiet, 8);
		app.player = null;
		app.adjustScreen.timeShift = quiet + 60000L;
		waitForPlayer();
		app.player = null;
		// No second player comes within the same minute.
		pause(2000);
		assertNull(app.player);
		app.adjustScreen.timeShift = quiet;
		waitForTime(quiet, 8);
		// After a quiet minute, minute 15 chimes again.
		app.adjustScreen.timeShift = quiet + 60000L;
		waitForPlayer();
	}

	@Test
	public void chimesKeepQuietWithSoundAndVibrationOff() throws Exception {
		app.clockScreen.keyPressed(Canvas.KEY_NUM4);
		app.clockScreen.keyPressed(Canvas.KEY_NUM6);
		adjustTo(10, 0);
		// Waits until the new time is on screen, then for one more second, before checking that
		// nothing played.
		waitForTime(app.adjustScreen.getTimeShift(), 8);
		pause(1000);
		assertNull(app.player);
		assertEquals(0, vibrations);
	}

	// Helpers

	/** A new settings store loaded from the record store. */
	private static SettingsStore stored() {
		SettingsStore s = new SettingsStore();
		// A fresh store reads the saved records, so these checks test what was persisted, not what
		// is in memory.
		s.loadSettings();
		return s;
	}

	/** The system time plus shift, as the clock shows it in the 24-hour format. */
	private static String time(long shift) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(new Date().getTime() + shift));
		// Adding 100 and taking characters 1 to 2 pads each field to two digits: 7 gives "107",
		// then "07".
		return String.valueOf(c.get(Calendar.HOUR_OF_DAY) + 100).substring(1, 3) + ":"
				+ String.valueOf(c.get(Calendar.MINUTE) + 100).substring(1, 3) + ":"
				+ String.valueOf(c.get(Calendar.SECOND) + 100).substring(1, 3);
	}

	/** Minutes to add to the system time so that it reads hour:minute; -1 keeps that field. */
	private static int minutesTo(int hour, int minute) {
		while (Calendar.getInstance().get(Calendar.SECOND) > 55) pause(500);
		// The loop above waits out the last seconds of a minute, so that the minute read here
		// still holds while the shift is applied.
		Calendar c = Calendar.getInstance();
		int h = hour < 0 ? c.get(Calendar.HOUR_OF_DAY) : hour;
		int m = minute < 0 ? c.get(Calendar.MINUTE) : minute;
		// Adding 1440 and then taking the remainder keeps the result between 0 and 1439; for
		// example, at 23:50 a target of 0:05 gives (0 − 23) × 60 + 5 − 50 + 1440 = 15.
		return ((h - c.get(Calendar.HOUR_OF_DAY)) * 60 + m - c.get(Calendar.MINUTE) + 1440) % 1440;
	}

	/** Puts the clock at hour:minute through the time adjust screen. */
	private void adjustTo(int hour, int minute) throws Exception {
		// The loop's first tick after the adjust screen still reads the time before the shift; a
		// chime on it would latch out the one at the new time.
		while (Calendar.getInstance().get(Calendar.MINUTE) % 15 == 0) pause(1000);
		openAdjust();
		// Key 8 comes first; then the counts below press 1 once for each hour, 2 once for each ten
		// minutes and 3 once for each single minute.
		app.adjustScreen.keyPressed(Canvas.KEY_NUM8);
		int d = minutesTo(hour, minute);
		for (int i = 0; i < d / 60; i++) app.adjustScreen.keyPressed(Canvas.KEY_NUM1);
		// For d = 125 this gives two presses of 1, none of 2 and five presses of 3.
		for (int i = 0; i < d % 60 / 10; i++) app.adjustScreen.keyPressed(Canvas.KEY_NUM2);
		for (int i = 0; i < d % 10; i++) app.adjustScreen.keyPressed(Canvas.KEY_NUM3);
		// These are cleared just before 9 commits the time, so only what the new time triggers is
		// counted.
		vibrations = 0;
		app.player = null;
		app.adjustScreen.keyPressed(Canvas.KEY_NUM9);
	}

	private void openAdjust() throws Exception {
		Thread loop = app.thread;
		app.clockScreen.keyPressed(Canvas.KEY_NUM2);
		// Key 2 ends the clock loop thread; the join has no timeout, so the test waits until it
		// ends.
		loop.join();
		assertShown(app.adjustScreen);
		// The phone's first paint reads the stored shift; keys come after it.
		for (int i = 0; i < 20 && !app.adjustScreen.initialized; i++) pause(100);
	}

	private void openAlarm() throws Exception {
		Thread loop = app.thread;
		app.clockScreen.keyPressed(Canvas.KEY_NUM8);
		loop.join();
		assertShown(app.alarmScreen);
		// The phone's first paint reads the settings and the alarm; keys come after it.
		AlarmCanvas alarm = app.alarmScreen;
		// Also waits until the alarm text no longer holds the "HH" placeholder.
		for (int i = 0; i < 20 && !(alarm.initialized && alarm.alarmText.indexOf("HH") < 0); i++) pause(100);
	}

	private void assertShown(Object screen) {
		// Polls for up to 2 s.
		for (int i = 0; i < 20 && app.display.getCurrent() != screen; i++) pause(100);
		assertSame(screen, app.display.getCurrent());
	}

	private void waitForPlayer() {
		// Polls for up to 8 s for the loop to create a player.
		for (int i = 0; i < 80 && app.player == null; i++) pause(100);
		assertNotNull(app.player);
	}

	/** Waits until the clock shows the system time plus shift, cut to length. */
	private void waitForTime(long shift, int length) {
		String t = null;
		// The expected text is recomputed on each round, so a second ticking during the wait does
		// not fail the check; t starts as null so the loop body runs at least once.
		for (int i = 0; i < 50 && !app.clockScreen.text.equals(t); i++) {
			pause(100);
			t = time(shift).substring(0, length);
		}
		assertEquals(t, app.clockScreen.text);
	}

	private void waitForText(String t) {
		// Polls for up to 5 s for this exact text.
		for (int i = 0; i < 50 && !app.clockScreen.text.equals(t); i++) pause(100);
		assertEquals(t, app.clockScreen.text);
	}

	/**
	 * Paints the clock and returns the box around the dots drawn in the foreground colour (left,
	 * top, right, bottom) and the colour of the top left corner.
	 */
	private int[] drawn() {
		int w = app.clockScreen.getWidth(), h = app.clockScreen.getHeight();
		final Image img = Image.createImage(w, h);
		// Paints on the phone's event thread, so that no paint of the phone's own runs meanwhile.
		final boolean[] done = { false };
		// The array gives the anonymous Runnable a flag it can set.
		app.display.callSerially(new Runnable() {
			public void run() {
				app.clockScreen.paint(img.getGraphics());
				done[0] = true;
			}
		});
		// Waits up to 2 s for the paint to finish.
		for (int i = 0; i < 20 && !done[0]; i++) pause(100);
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		// Starts inverted at (w, h, −1, −1), so the first matching pixel sets the whole box; if no
		// pixel matches, right stays −1 and is less than left.
		int[] box = { w, h, -1, -1, rgb[0] & 0xFFFFFF };
		for (int i = 0; i < rgb.length; i++) {
			// Masking drops the alpha byte. With w = 240, i = 481 is x = 1, y = 2.
			if ((rgb[i] & 0xFFFFFF) == app.clockScreen.foreColor) {
				box[0] = Math.min(box[0], i % w);
				box[1] = Math.min(box[1], i / w);
				box[2] = Math.max(box[2], i % w);
				box[3] = Math.max(box[3], i / w);
			}
		}
		return box;
	}

	private static void pause(long ms) {
		try {
			// An interrupt only ends the pause early; it is otherwise ignored.
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}
}
