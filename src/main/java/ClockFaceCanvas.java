/*
 * Draws the time as large block characters built from small bitmaps, scaled to fill the screen
 * either across it or rotated to run down it, and handles the keypad keys that change and persist
 * display settings. setText is called with a time string and an AM/PM value; it trims the string
 * to the current format and toggles the blinking colon. paint then draws the text through
 * drawDigits into an off-screen image and copies it to the screen. Layout, glyphs and most flags
 * are set up lazily by initLayout on the first paint or key press, and the star and pound keys run
 * it again because scale depends on the text length.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ClockFaceCanvas extends Canvas {
	bigclock app;
	int width,height;                        // screen dimensions
	/**
	 * Indexed as [glyph][row]: 0 to 9 are digits, 10 the colon, 11 A, 12 P, 13 space; drawDigits
	 * reads only rows 0 to 8 of each glyph.
	 */
	int[][] glyphs; // set array[font][fontline]
	int unit;        // unit/distaccia tra punti
	/**
	 * Set by initLayout; paint and keyPressed call initLayout while it is false.
	 */
	boolean ready = false;     // Graphics explored

	// Text settings
	String text;
	/**
	 * Persisted as "cfmt"; setText uses it to choose how the time string is trimmed and prefixed.
	 */
	public int format;       // Format 0=24 1=24nosec 2=AM-PM
	boolean colonHidden=false;   // Bliking colon

	/**
	 * Set by setText when flashable is on, or when flashing is switched on; paint consumes and
	 * clears it.
	 */
	boolean flashPending=false;

	// Settings
	String message=null;
	boolean horizontal;
	boolean backlightEnabled;
	boolean flashable;
	boolean vibraEnabled;
	boolean beepEnabled;

	int foreColor;
	int backColor;

	SettingsStore prefs;

	AlarmCanvas alarmScreen;
	TimeAdjustCanvas adjustScreen;

	Image buffer;
	/**
	 * scale and unit are the dot size along screen width and height; originX/originY are where
	 * drawDigits starts the text.
	 */
	int scale, originX, originY;

	/**
	 * Only format and colors are read here, format first because setText depends on it; the other
	 * flags stay false until initLayout.
	 */
	public ClockFaceCanvas(bigclock midlet, String inittext, SettingsStore prefFile,
             AlarmCanvas as, TimeAdjustCanvas ts) {
		prefs = prefFile;
		app = midlet;

		format = prefFile.getIntSetting("cfmt");
		foreColor = prefFile.getIntSetting("fgcol");
		backColor = prefFile.getIntSetting("bkcol");
		setText(inittext, Calendar.AM);

		alarmScreen = as;
		adjustScreen = ts;
		setFullScreenMode(true);
	}

	private void initLayout() {
		// Init visual variables
		loadSettings();
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();

		buffer = Image.createImage(width,height);

		initGlyphs();

		// Example: 240x320 screen, "00:00:00" (8 chars): scale=240/64=3, unit=320/13=24 capped to
		// 9, originX=(240-192)/2=24, originY=(320-72)/2=124.
		if (horizontal) {
			scale = width / (8*text.length());
			unit = height / 13;
			if (unit>scale*3) unit = scale*3;
			originX = (width - scale * 8*text.length())/2;
			originY = (height - unit * 8) / 2;
		} else {
			// Same screen, vertical: scale=240/13=18 capped to 3*5=15, unit=320/64=5,
			// originX=(240-120)/2+120=180, originY=0.
			scale = width / 13;
			unit  = height / (8*text.length());
			if (scale>unit*3) scale = unit*3;
			originX= (width - scale * 8) / 2;
			// Start at the right edge of the band, because in vertical mode drawDigits steps each
			// glyph row leftward.
			originX += scale * 8;
			originY = (height - unit * 8*text.length())/2;
		}
		ready = true;
		
		// Turn the backlight on once the layout is ready
		if (backlightEnabled) {				
			app.display.flashBacklight(5000);
		}
	}

	protected final void keyPressed(int keyCode) {
		// Try force exit
		if (keyCode == KEY_NUM9) {
			// Handled before the layout check so quitting works even if nothing was painted yet.
			app.shutdown();
			return;
		}
		
		// Make sure the layout is ready before handling the key
		if (!ready) {
			initLayout();
		}

		if (backlightEnabled) {
			app.display.flashBacklight(5000);
		}
		if (keyCode == KEY_POUND) {
			// Format change
			format++;
			if (format>2) format = 0;
			prefs.setIntSetting("cfmt", format);

			// A placeholder of the new format's length is set before initLayout, since scale is
			// derived from text.length(); format 2 gives 7 characters.
			if (format==0) setText("00:00:00",Calendar.AM);
			else if (format==1) setText("00:00",Calendar.AM);
			else if (format==2) setText("A 00:00",Calendar.AM);
			initLayout();
		} else if (keyCode == KEY_STAR) {
			// Stores the flag value that toggleFlag returns, then relays out for the other
			// orientation.
			horizontal = prefs.toggleFlag("horz");
			initLayout();
		} else if (keyCode == KEY_NUM0) {
			flashable = prefs.toggleFlag("flashable");
			if (flashable) {
				// Makes the next paint flash the backlight without waiting for the next setText.
				flashPending = true;
			}
			message = "Flash "+(flashable?"ON":"off");
		} else if (keyCode == KEY_NUM1) {
			foreColor = nextColor(foreColor);
			// Skips a color equal to the background; e.g. fore black, back red: black becomes red,
			// equal to back, so it moves on to green.
			if (foreColor==backColor) foreColor = nextColor(foreColor); // don't allow same colors
			prefs.setIntSetting("fgcol", foreColor);
		} else if (keyCode == KEY_NUM2) {
			// Clearing app.thread comes before switching to another screen. TimeAdjustCanvas starts
			// the thread again when it returns with key 9.
			app.thread = null;
			app.display.setCurrent(adjustScreen);

		} else if (keyCode == KEY_NUM3) {
			backColor = nextColor(backColor);
			if (backColor==foreColor) backColor = nextColor(backColor);
			prefs.setIntSetting("bkcol", backColor);
		} else if (keyCode == KEY_NUM4) {
			// Recuperati i settings dalle opzioni
			beepEnabled = prefs.toggleFlag("beepable");
			// The message replaces the digits for one paint only.
			message = "Sound "+(prefs.isFlagOn("beepable")?"ON":"off");
		} else if (keyCode == KEY_NUM6) {
			// Recupero le opzioni della vibra
			vibraEnabled = prefs.toggleFlag("shockable");
			message = "Vibra "+(prefs.isFlagOn("shockable")?"ON":"off");
		} else if (keyCode == KEY_NUM7) {
			backlightEnabled = prefs.toggleFlag("lightable");
			message = "Use backlight "+(prefs.isFlagOn("lightable")?"ON":"off");
		} else if (keyCode == KEY_NUM8) {
			// Vado sull canvas d'allarme
			app.thread = null;
			// As with key 2, app.thread is cleared first; AlarmCanvas starts it again when key 9
			// saves and returns.
			app.display.setCurrent(alarmScreen);
		}
		// Separate from the chain above, so it runs after the settings branches have been checked.
		if (keyCode == KEY_NUM5) {
			Alert a = new Alert("HELP",
					
				"* - Switch horizontal / vertical display\n"+
				"# - Format: 24h / 24h without seconds / 12h AM-PM\n" +
				"0 - Flash every second (use as emergency beacon!)\n" +						
				"1 - Change foreground color\n"+
				"2 - Adjust time menu\n" +
				"3 - Change background color\n" +
				"4 - Sound enable / disable (does NOT override alarm)\n"+
				"5 - Help (shows this screen)\n"+
				"6 - Vibra enable / disable\n"+
				"7 - Backlight enable / disable (overrides '0')\n"+
				"8 - Alarm menu\n"+
				"9 - Quit\n\n"+
				"While in Adjust(2) or Alarm(8) mode, use 1/4 to set hours, 2/5 to set min.tens, and 3/6 to set units\n\n"+				
				"In some buggy cell phones (e.g. some models of Motorola, but not all), you should set 'Backlight disable' as due to phone design error, the backlight won't turn on again while pressing any key after backlight was turned off. Other brand had the 'great' idea (?) of making the backlight turn on and off annoyingly by itself out of control (e.g. Nokia).\n\n" +
				"Option Adjust(2) is necessary only in other cheap phones (e.g. almost all Samsung), having a bug which doesn't return the correct time to the Java System (you should note in this case ALL Java midlets will show the same behavior, as is not my application fall).\n\n"+
				"This program is freeware. Enjoy!\n" +
				"(c) Jane Doe 2005-2008\n",
				null, AlertType.INFO);
			app.display.setCurrent(a);
		}
		// Any key stops and closes a playing player. Exceptions from it are ignored so the key is
		// still handled.
		if (app.player!=null) {
			try {
				app.player.close();
			} catch (Exception ignore) {};
			// Cleared whether or not close threw, so the player is only closed once.
			app.player = null;
		}		
	}

	private void loadSettings() {
		horizontal = prefs.isFlagOn("horz");
		backlightEnabled = prefs.isFlagOn("lightable");
		flashable = prefs.isFlagOn("flashable");
		vibraEnabled = prefs.isFlagOn("shockable");
		beepEnabled = prefs.isFlagOn("beepable");
	}

	// Ottieni colore successivo
	private static int nextColor(int cl) {
		// Cycles black, red, green, blue, yellow, magenta, cyan, white, back to black; any other
		// value is returned unchanged, so the color keys then leave that color as it is.
		switch (cl) {
		case 0x000000:
			return 0xFF0000;

		case 0xFF0000:
			return 0x00FF00;

		case 0x00FF00:
			return 0x0000FF;

		case 0xFFFF00:
			return 0xFF00FF;

		case 0x0000FF:
			return 0xFFFF00;

		case 0xFF00FF:
			return 0x00FFFF;

		case 0x00FFFF:
			return 0xFFFFFF;

		case 0xFFFFFF:
			return 0x000000;

		default:
			return cl;
		}
	}

	public final void paint(Graphics g) {
		// Layout is computed on first paint so the full-screen getWidth/getHeight are used.
		if (!ready) initLayout();
		
		// Everything is drawn into the buffer and copied in one drawImage, so the screen never
		// shows a half-drawn frame.
		Graphics gb = buffer.getGraphics();
		gb.setColor(backColor);
		gb.fillRect(0,0,width,height);

		gb.setColor(foreColor);
		if (message != null) {
			gb.drawString(message, 5, 25, Graphics.TOP|Graphics.LEFT);
			// Cleared after one frame; the next paint draws the digits again.
			message=null;
		} else {
			drawDigits(gb, originX, originY, scale, unit, text);
		}		
		g.drawImage(buffer,0,0,Graphics.LEFT|Graphics.TOP);

		if (flashPending) {
			// If flashing key is on, check if possible to force flash; do it
			if (backlightEnabled) {
				// The short flash happens only when backlight use is on; the pending flag is
				// cleared either way.
				app.display.flashBacklight(200);
			}
			flashPending=false;
		}
	}
	
	/**
	 * Formats 1 and 2 need strtime of at least 5 characters and toggle colonHidden on each call,
	 * so the colon blinks once per call; format 0 keeps the whole string and always shows the
	 * colon. Any other format value leaves text unchanged.
	 */
	public final void setText(String strtime, int AMPM) {
		if (format==0) { // findica di sapere se mettere i ":"
			text = strtime;
			colonHidden = false;
		} else if (format==1) {
			text = strtime.substring(0, 5);
			colonHidden =!colonHidden;
		} 
		else if (format==2) {
			text = strtime.substring(0, 5);
			if (AMPM==Calendar.AM) text = "A "+ text;
			else text = "P "+ text;
			colonHidden =!colonHidden;
		}
	
		// Each time update then triggers one backlight flash in the following paint.
		if (flashable) {
			flashPending = true;
		}
	}

	//
	// Private methods for tracing
	//
	private void initGlyphs() {
		// Rows 0 to 8 are filled; every row packs 8 dots 3 bits apart.
		glyphs = new int[14][12];
				
		// Zero 8x9
		glyphs[0][0] = 0x009240;
		glyphs[0][1] = 0x048048;
		glyphs[0][2] = 0x048048;
		glyphs[0][3] = 0x048048;
		glyphs[0][4] = 0x048048;
		glyphs[0][5] = 0x048048;
		glyphs[0][6] = 0x048048;
		glyphs[0][7] = 0x048048;
		glyphs[0][8] = 0x009240;

		// One 8x9
		glyphs[1][0] = 0x000248;
		glyphs[1][1] = 0x000048;
		glyphs[1][2] = 0x000048;
		glyphs[1][3] = 0x000048;
		glyphs[1][4] = 0x000048;
		glyphs[1][5] = 0x000048;
		glyphs[1][6] = 0x000048;
		glyphs[1][7] = 0x000048;
		glyphs[1][8] = 0x000048;

		// Due 8x9
		glyphs[2][0] = 0x009240;
		glyphs[2][1] = 0x048048;
		glyphs[2][2] = 0x000048;
		glyphs[2][3] = 0x000048;
		glyphs[2][4] = 0x009240;
		glyphs[2][5] = 0x048000;
		glyphs[2][6] = 0x048000;
		glyphs[2][7] = 0x048000;
		glyphs[2][8] = 0x049248;

		// Tre 8x9
		glyphs[3][0] = 0x009240;
		glyphs[3][1] = 0x048048;
		glyphs[3][2] = 0x000048;
		glyphs[3][3] = 0x000048;
		glyphs[3][4] = 0x009240;
		glyphs[3][5] = 0x000048;
		glyphs[3][6] = 0x000048;
		glyphs[3][7] = 0x048048;
		glyphs[3][8] = 0x009240;

		// Quattro 8x9
		glyphs[4][0] = 0x048048;
		glyphs[4][1] = 0x048048;
		glyphs[4][2] = 0x048048;
		glyphs[4][3] = 0x048048;
		glyphs[4][4] = 0x049248;
		glyphs[4][5] = 0x000048;
		glyphs[4][6] = 0x000048;
		glyphs[4][7] = 0x000048;
		glyphs[4][8] = 0x000048;
		
		// Cinque 8x9
		glyphs[5][0] = 0x049248;
		glyphs[5][1] = 0x048000;
		glyphs[5][2] = 0x048000;
		glyphs[5][3] = 0x048000;
		glyphs[5][4] = 0x049240;
		glyphs[5][5] = 0x000048;
		glyphs[5][6] = 0x000048;
		glyphs[5][7] = 0x048048;
		glyphs[5][8] = 0x009240;
		
		// Sei 8x9
		glyphs[6][0] = 0x009240;
		glyphs[6][1] = 0x048048;
		glyphs[6][2] = 0x048000;
		glyphs[6][3] = 0x048000;
		glyphs[6][4] = 0x049240;
		glyphs[6][5] = 0x048048;
		glyphs[6][6] = 0x048048;
		glyphs[6][7] = 0x048048;
		glyphs[6][8] = 0x009240;

		// Sette 8x9
		glyphs[7][0] = 0x049248;
		glyphs[7][1] = 0x000048;
		glyphs[7][2] = 0x000048;
		glyphs[7][3] = 0x000048;
		glyphs[7][4] = 0x001248;
		glyphs[7][5] = 0x000048;
		glyphs[7][6] = 0x000048;
		glyphs[7][7] = 0x000048;
		glyphs[7][8] = 0x000048;

		// Otto 8x9
		glyphs[8][0] = 0x009240;
		glyphs[8][1] = 0x048048;
		glyphs[8][2] = 0x048048;
		glyphs[8][3] = 0x048048;
		glyphs[8][4] = 0x009240;
		glyphs[8][5] = 0x048048;
		glyphs[8][6] = 0x048048;
		glyphs[8][7] = 0x048048;
		glyphs[8][8] = 0x009240;

		// Nove 8x9
		glyphs[9][0] = 0x009240;
		glyphs[9][1] = 0x048048;
		glyphs[9][2] = 0x048048;
		glyphs[9][3] = 0x048048;
		glyphs[9][4] = 0x009248;
		glyphs[9][5] = 0x000048;
		glyphs[9][6] = 0x000048;
		glyphs[9][7] = 0x048048;
		glyphs[9][8] = 0x009240;

		// Dos de puntos 2x
		glyphs[10][0] = 0x000000;
		glyphs[10][1] = 0x000000;
		glyphs[10][2] = 0x001200;
		glyphs[10][3] = 0x001200;
		glyphs[10][4] = 0x000000;
		glyphs[10][5] = 0x000000;
		glyphs[10][6] = 0x001200;
		glyphs[10][7] = 0x001200;
		glyphs[10][8] = 0x000000;
		
		// A
		glyphs[11][0] = 0x009240;
		glyphs[11][1] = 0x048048;
		glyphs[11][2] = 0x249249;
		glyphs[11][3] = 0x240009;
		glyphs[11][4] = 0x000000;
		glyphs[11][5] = 0x240009;
		glyphs[11][6] = 0x248049;
		glyphs[11][7] = 0x241209;
		glyphs[11][8] = 0x241209;
		
		// P
		glyphs[12][0] = 0x249248;
		glyphs[12][1] = 0x240009;
		glyphs[12][2] = 0x249248;
		glyphs[12][3] = 0x240000;
		glyphs[12][4] = 0x000000;
		glyphs[12][5] = 0x240009;
		glyphs[12][6] = 0x248049;
		glyphs[12][7] = 0x241209;
		glyphs[12][8] = 0x241209;

		// Space 8x9
		glyphs[13][0] = 0x000000;
		glyphs[13][1] = 0x000000;
		glyphs[13][2] = 0x000000;
		glyphs[13][3] = 0x000000;
		glyphs[13][4] = 0x000000;
		glyphs[13][5] = 0x000000;
		glyphs[13][6] = 0x000000;
		glyphs[13][7] = 0x000000;
		glyphs[13][8] = 0x000000;		
	}


	/**
	 * W and H are the dot width and height; strCur may hold only digits, ':', 'A', 'P' and space,
	 * since any other character makes Integer.parseInt throw.
	 */
	private void drawDigits(Graphics g, int x0, int y0, int W, int H, String strCur) {
		
		String strDisp=null;
		int scol,sriga;
		int i,f,z;
		int carattere;
		// curX runs along the text: x when horizontal, y when vertical.
		int curX = horizontal? x0 : y0;
		for (z=0; z<strCur.length(); z++) {
			// find glyph
			sriga = horizontal ? y0 : x0;
			strDisp = strCur.substring(z, z+1);
	
			if (strDisp.equals(":")) {
				if (colonHidden) {
					// leave the colon's cell empty
					curX += (horizontal ? W : H) * 8;
					continue;
				}
				strDisp = "10"; //array index of the ":" !
			} else if (strDisp.equals("A")) {
				strDisp = "11";
			} else if (strDisp.equals("P")) {
				strDisp = "12";			
			} else if (strDisp.equals(" ")) {
				strDisp = "13";			
			}
			for (f=0; f<9; f++) {
				// Digits parse to their own index; the other allowed characters were mapped to 10
				// to 13 above.
				carattere = glyphs[ Integer.parseInt(strDisp) ][f];
				// draw character row: 3 bits per dot, leftmost dot at 0x200000
				i = 0x200000;
				scol = curX;
				// Runs 8 times: the mask starts at 2 to the power 21 and each division by 8 moves
				// down 3 bits, to 2 to the power 0 and then 0.
				while (i!=0) {
					if ((carattere & i) != 0) {
						if (horizontal) g.fillRect(scol,sriga, W, H);
						else g.fillRect(sriga, scol, W, H);
					}
					scol += (horizontal ? W : H);
					i /= 8;
				}
				// In vertical mode rows move left by W, so each glyph is drawn rotated with its
				// top facing the right edge.
				sriga += (horizontal ? H : -W);
			}
			// Every character, hidden colon included, takes 8 dots of space along the text.
			curX += (horizontal ? W : H) * 8;
		}
	}




}
