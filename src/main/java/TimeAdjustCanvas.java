/*
 * Shows a full-screen editor for a millisecond time shift that is added to the clock. Number keys
 * step the shift by an hour, ten minutes or one minute, and 8 clears it. Each change is pushed to
 * the TimeOffsetClock, whose hour and minute are read back and drawn as text. Settings are read
 * lazily in initScreen on the first paint or key press, and again after each exit. Key 9 saves the
 * shift, hands the display back to the clock screen, starts the clock thread and clears
 * initialized.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class TimeAdjustCanvas extends Canvas {

	String timeText;
	int width;
	int height;
    /**
     * Display mode from "cfmt": 0 shows the text as given, 1 and 2 keep only HH:MM, and 2 also
     * uses a 12-hour hour with an AM/PM prefix.
     */
    public int format;

    bigclock midlet;

    /**
     * Cleared on each save-and-return, so the next paint or key press reloads settings.
     */
    boolean initialized = false;
    boolean colonHidden = false;

    int fgColor;
    int bgColor;

    SettingsStore settings;
    TimeOffsetClock clockModel;
    /**
     * Shift in milliseconds; bigclock reads it through getTimeShift.
     */
    long timeShift;
    boolean backlight;
    
    public TimeAdjustCanvas(bigclock parent, SettingsStore s) {
        this.settings = s;
    	this.midlet = parent;
    	this.clockModel = new TimeOffsetClock();
    	loadTimeShift();
    	setFullScreenMode(true);
    }

    /**
     * Reloads settings each time the screen is entered, so colour or format changes made elsewhere
     * take effect here.
     */
    private void initScreen() {
    	this.format = this.settings.getIntSetting("cfmt");
    	this.fgColor = this.settings.getIntSetting("fgcol");
    	this.bgColor = this.settings.getIntSetting("bkcol");
    	this.backlight = this.settings.isFlagOn("lightable");
    	loadTimeShift();
        // The placeholder gives timeText a value before the clock is read; refreshTime then
        // replaces it.
        this.updateDisplay("HH:MM:SS", Calendar.AM);
        this.setFullScreenMode(true);
        // The size is taken after switching to full screen, so paint covers the whole display.
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.initialized = true;
        refreshTime();
        if (this.backlight) {
        	this.midlet.display.flashBacklight(5000);
        }

    }
    
    /**
     * Applies the stored shift to the clock model. This runs in the constructor and on every
     * initScreen, so the model starts from the saved value.
     */
    private void loadTimeShift() {
    	this.timeShift = this.settings.getLongSetting("timeshift");
    	this.clockModel.setOffset(this.timeShift);
    	new ClockInit(this.clockModel);
    }

    /**
     * For example, from a shift of 0, pressing 1, 1 and 6 gives 2 × 3600000 − 60000 = 7140000 ms,
     * so the shown time is 1 h 59 min ahead. Keys outside the table leave the shift alone but
     * still refresh the shown time.
     */
    protected final void keyPressed(int keyCode) {
    	boolean shifted = true;
    	if (!this.initialized) {
			initScreen();
		}
    	if (this.backlight) {
    		this.midlet.display.flashBacklight(5000);
    	}
    	// Persists the shift, then switches back and starts the clock thread. Clearing initialized
    	// makes the next visit reload settings and the saved shift.
    	if (keyCode == KEY_NUM9) { // 9 - save and return
    		this.settings.setLongSetting("timeshift", this.timeShift);
    		this.midlet.display.setCurrent(this.midlet.clockScreen);
    		this.midlet.startThread();
    		new ClockInit(this.clockModel);
    		this.initialized = false;
    		return;
    	} else if (keyCode == KEY_NUM1) { this.timeShift += 3600000; } // 1 - hours
    	else if (keyCode == KEY_NUM4) { this.timeShift -= 3600000; } // 4
		else if (keyCode == KEY_NUM2) { this.timeShift += 600000; } // 2 - min tens
		else if (keyCode == KEY_NUM5) { this.timeShift -= 600000; } // 5
		else if (keyCode == KEY_NUM3) { this.timeShift += 60000; } // 3 - min units
		else if (keyCode == KEY_NUM6) { this.timeShift -= 60000; } // 6
		else if (keyCode == KEY_NUM8) { // 8
			this.timeShift = 0;
		} else {
			shifted = false;
		}
		// The model is only updated when the shift changed.
		if (shifted) {
			this.clockModel.setOffset(this.timeShift);
		}
		if (this.backlight) {
			this.midlet.display.flashBacklight(5000);
		}
		refreshTime();
	}

    
    /**
     * In format 2 the 24-hour hour becomes a 12-hour one: 13 becomes 1, 0 becomes 12, and 12 stays
     * 12. Adding 100 and keeping characters 1 to 2 zero-pads the number: minute 7 gives "107",
     * hence "07".
     */
    private void refreshTime() {
    	int h, mn;
    	String s;

    	h = this.clockModel.getField(Calendar.HOUR_OF_DAY);
		int ampm = this.clockModel.getField(Calendar.AM_PM);
		mn = this.clockModel.getField(Calendar.MINUTE);
    	
    	if(this.format == 2) {
    		if (h > 12) {
    			h -= 12;
            } else if (h == 0) {
            	h = 12;
            }
    	} 
    	s = (String.valueOf(h + 100).substring(1, 3)
        		+ ":"
        		+ String.valueOf(mn + 100).substring(1, 3));
    	this.updateDisplay(s, ampm);
    	this.repaint();
    }
    

	/**
	 * Fills the size captured in initScreen with the background colour, then draws the time and
	 * the key help in the foreground colour.
	 */
	public final void paint(Graphics g) {
		if (!this.initialized) {
			initScreen();
		}
		g.setColor(this.bgColor);
		g.fillRect(0, 0, this.width, this.height);
		g.setColor(this.fgColor);
		g.drawString("TIME ADJUST " + this.timeText, 5, 10, Graphics.TOP           | Graphics.LEFT);
		g.drawString("9 : save and return", 5, 40, Graphics.TOP           | Graphics.LEFT);
		g.drawString("1 / 4 :  set hours", 5, 55, Graphics.TOP           | Graphics.LEFT);
		g.drawString("2/5: min.tens, 3/6:units", 5, 70, Graphics.TOP           | Graphics.LEFT);
		g.drawString("8 : reset to default", 5, 85, Graphics.TOP           | Graphics.LEFT);
		
	}

	/**
	 * Formats 1 and 2 keep the first five characters, HH:MM. Any other format value leaves
	 * timeText unchanged.
	 */
	private void updateDisplay(String time, int ampm) {
		if (this.format == 0) {
			this.timeText = time;
			this.colonHidden = false;
		} else if (this.format == 1) {
			this.timeText = time.substring(0, 5);
			this.colonHidden = !this.colonHidden; 
		} else if (this.format == 2) {
			this.timeText = time.substring(0, 5);
			if (ampm == Calendar.AM) {
				this.timeText = "AM " + this.timeText;
			} else {
				this.timeText = "PM " + this.timeText;
			}
			this.colonHidden = !this.colonHidden; 
		}
	}

	/**
	 * bigclock's loop adds this in-memory value on every pass, so it uses the current shift
	 * whether or not it has been saved.
	 */
	public final long getTimeShift() {
		return this.timeShift;
	}


}
