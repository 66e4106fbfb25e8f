import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class AlarmCanvas extends Canvas {

	bigclock app;
	int width,height;                             // canvas dimensions
	String alarmText; 	// Text representation of the time
	public int format;         // 24 o 12 (AM-PM)
	boolean colonHidden=false;       // Bliking points
	boolean initialized = false;
	
	int foreColor;
	int backColor;

	ClockSource clock;
	AlarmFields alarmFields;	
	SettingsStore prefs;
	
	boolean backlightEnabled;	
	boolean alarmEnabled;

	long alarmTime; // Alarm time in ms

	public AlarmCanvas(bigclock midlet, SettingsStore prefFile) {
		prefs = prefFile;
		app = midlet;
		clock = new ClockSource();
		// Init alarm clock and settings
		loadAlarm();
		setFullScreenMode(true);
	}

	private void init() {
		// set settings
		format = prefs.getIntSetting("cfmt");
		foreColor = prefs.getIntSetting("fgcol");
		backColor = prefs.getIntSetting("bkcol");
		backlightEnabled = prefs.isFlagOn("lightable");
		
		loadAlarm();
		
		setAlarmText("HH:MM:SS", Calendar.AM);
		// Init canvas data
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		
		initialized = true;

		// Sync to current time
		refreshTime();

		if (backlightEnabled) {				
			app.display.flashBacklight(5000);
		}
	}

	private void loadAlarm() {
		// Recupero l'orario d'allarme
		alarmTime=prefs.getLongSetting("alrmtime"); // milliseconds
		alarmEnabled = prefs.isFlagOn("alrmenbl");
		// The saved alarm value is the time the alarm clock stands at; the fields read back are
		// its hour, minute and AM/PM.
		clock.setTime(alarmTime);
		alarmFields = new AlarmFields(clock);
	}
	
	protected final void keyPressed(int keyCode) {
		if (!initialized) init();
		if (backlightEnabled) {				
			app.display.flashBacklight(5000);
		}
				
		if (keyCode ==KEY_NUM9) {
			// Salvo l'allarme
			prefs.setLongSetting("alrmtime",alarmTime);
			prefs.setFlag("alrmenbl", alarmEnabled);

			// Torno al canvas d'orario
			app.display.setCurrent(app.clockScreen);
			// Saving and starting the thread both happen before the fields are reset. The cleared
			// initialized flag makes the next visit reload the settings and the alarm.
			app.startThread();
			
			alarmFields = new AlarmFields(clock);
			initialized = false;
			return;
		} else if (keyCode == KEY_NUM8) {
			alarmEnabled = ! alarmEnabled;
		} else if (keyCode == KEY_NUM1) {
			// Each key moves the alarm from the clock's current reading, and setTime sets the
			// clock to the new value.
			alarmTime = clock.now()+3600000l; // +1 hour
			clock.setTime(alarmTime);
		} else if (keyCode == KEY_NUM4) {
			alarmTime = clock.now()-3600000l; // -1 hour
			clock.setTime(alarmTime);
		} else if (keyCode == KEY_NUM2) {
			alarmTime = clock.now()+600000l; //10min
			clock.setTime(alarmTime);
		} else if (keyCode == KEY_NUM5) {
			alarmTime = clock.now()-600000l; //-10min
			clock.setTime(alarmTime);
		} else if (keyCode == KEY_NUM3) {
			alarmTime = clock.now()+60000l; // 1 min
			clock.setTime(alarmTime);
		} else if (keyCode == KEY_NUM6) {
			alarmTime = clock.now()-60000l; // -1 min
			clock.setTime(alarmTime);
		}
		if (backlightEnabled) {				
			app.display.flashBacklight(5000);
		}

		refreshTime();
	}

	private void refreshTime() {
		int AMPM = clock.getField(Calendar.AM_PM);
		int hh = clock.getField(Calendar.HOUR_OF_DAY);
		int mm = clock.getField(Calendar.MINUTE);
		
		if (format==2) {
			// Converts to 12-hour display: 13..23 become 1..11, 0 becomes 12, and 12 stays as it
			// is.
			if (hh > 12) hh -= 12;
			else if (hh==0) hh = 12;
		}
		// Adding 100 and taking characters 1 to 2 pads the number to two digits. For example, 7
		// becomes "107", then "07".
		setAlarmText(String.valueOf(hh+100).substring(1, 3) + ":" + String.valueOf(mm+100).substring(1, 3), AMPM);
		
		this.repaint();
	}

	public final void paint(Graphics g) {
		if (!initialized) init();
		
		// Draw background
		g.setColor(backColor);
		g.fillRect(0,0,width, height);

		g.setColor(foreColor);


		if (alarmEnabled) {
			g.drawString("ALARM ON "+alarmText, 5, 10, Graphics.TOP|Graphics.LEFT);
			g.drawString("Press 8 for disable", 5, 25, Graphics.TOP|Graphics.LEFT);
			g.drawString("9 : save and return", 5, 40, Graphics.TOP|Graphics.LEFT);
			g.drawString("1 / 4 :  set hours", 5, 55, Graphics.TOP|Graphics.LEFT);
			g.drawString("2/5: min.tens, 3/6:units", 5, 70, Graphics.TOP|Graphics.LEFT);
		} else {
			g.drawString("ALARM off", 5, 10, Graphics.TOP|Graphics.LEFT);
			g.drawString("Press 8 for enable", 5, 25, Graphics.TOP|Graphics.LEFT);
			g.drawString("9 : save and return", 5, 40, Graphics.TOP|Graphics.LEFT);
		}
	}

	// Formats the alarm text according to the clock format
	private void setAlarmText(String strtime, int AMPM) {
		if (format==0) {
			alarmText = strtime;
			colonHidden = false;

		} else if (format==1) {
			alarmText = strtime.substring(0, 5);
			colonHidden =!colonHidden;
		} 
		else if (format==2) {
			alarmText = strtime.substring(0, 5);
			if (AMPM==Calendar.AM) alarmText = "AM "+ alarmText;
			else alarmText = "PM "+ alarmText;
			colonHidden =!colonHidden;
		}
	}

	// Controlla se orario d'allarme corrisponde a quello corrente
	public final boolean matchesAlarm(int hh, int mm, int ampm) {
		// Matches on hour, minute and AM/PM from the AlarmFields snapshot. That snapshot is
		// replaced only in loadAlarm and on save.
		return (alarmEnabled) && (hh == alarmFields.hour) && 
			(mm == alarmFields.minute) && (ampm == alarmFields.ampm);
	}

}
