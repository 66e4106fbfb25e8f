/*
 * Keeps the clock's settings in memory as strings and mirrors each one to its own record in the
 * "bccnf" record store. loadSettings must run first. It reads stored values over the defaults and
 * appends a record for any setting the store lacks, so row i has record i + 1 for saveSetting to
 * overwrite. The typed getters and setters find a setting by the key in its second column. Every
 * setter writes through to the store at once, reopening and closing it.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class SettingsStore {

	RecordStore store = null;

	/**
	 * Each row is {label, key, current value as text, one-letter tag}. The row index fixes the
	 * record id (index + 1), so rows must not be reordered or removed once data is stored. The tag
	 * column is not read in this class.
	 */
	private String[][] settings = {
			{ "Orientation", "horz", "Y", "B" }, { "Vibration", "shockable", "Y", "B" },
			{ "Use backlight", "lightable", "Y", "B" }, { "Sound", "beepable", "Y", "B" },
			{ "Beacon", "flashable", "N", "B" }, { "Time format", "cfmt", "0", "N" },
			{ "Color foregr", "fgcol", "16777215", "N" }, { "Color backgr", "bkcol", "0", "N" },
			{ "Alarm set", "alrmenbl", "Y", "B" }, { "Alarm time", "alrmtime", "32400000", "L" },
			{ "Time shift", "timeshift", "0", "L" },

	};

	public SettingsStore() {}

	/**
	 * A fresh store has no records, so every default is appended in row order and gets ids 1 to
	 * 11. A store with, say, 3 records keeps the stored values of rows 0 to 2 and appends defaults
	 * for rows 3 to 10.
	 */
	protected final void loadSettings() {
		try {
			this.store = RecordStore.openRecordStore("bccnf", true);
			for (int i = 0; i < this.settings.length; i++) {
				if (this.store.getNumRecords() > i) {
					// An empty record leaves the built-in default in place.
					if (this.store.getRecordSize(i+1) > 0) {
						this.settings[i][2] = new String(this.store.getRecord(i+1));
					}
				} else {
					this.store.addRecord(
							settings[i][2].getBytes(), 
							0, 
							settings[i][2].length());
				}
			}
			this.store.closeRecordStore();
		} catch (RecordStoreException ex) { 
			System.out.println(ex.toString());
			// The store is closed on the error path too.
			try {
				this.store.closeRecordStore();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Any value except "N" counts as on; an unknown key gives false.
	 */
	public final boolean isFlagOn(String name) {
		for (int i = 0; i < this.settings.length; i++) {
			if (this.settings[i][1].equals(name)) {
				if (this.settings[i][2].equals("N")) {
					return false;
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An unknown key is ignored and nothing is written.
	 */
	public final void setFlag(String name, boolean b) {
		for (int i = 0; i < this.settings.length; i++) {
			if (this.settings[i][1].equals(name)) {
				if (b) {
					this.settings[i][2] = "Y";
					this.saveSetting(i);
				} else {
					this.settings[i][2] = "N";
					this.saveSetting(i);
				}
				return;
			}
		}
	}
	
	/**
	 * Flips the flag and returns its new state; an unknown key returns false without writing
	 * anything.
	 */
	public final boolean toggleFlag(String name) {
		for (int i = 0; i < this.settings.length; i++) {
			if (this.settings[i][1].equals(name)) {
				if (this.settings[i][2].equals("N")) {
					this.settings[i][2] = "Y";
					this.saveSetting(i);
					return true;
				} else {
					this.settings[i][2] = "N";
					this.saveSetting(i);
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Falls back to 0 both for an unknown key and for a value that does not parse, such as a
	 * flag's "Y".
	 */
	public final int getIntSetting(String name) {
		for (int i = 0; i < this.settings.length; i++) {
			if (this.settings[i][1].equals(name)) {
				try {
					return Integer.parseInt(this.settings[i][2]);
				} catch (NumberFormatException ex) {
					return 0;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Writes through to the store for the matching row; an unknown key changes nothing.
	 */
	public final void setIntSetting(String name, int v) {
		for (int i = 0; i < this.settings.length; i++) {
			if (this.settings[i][1].equals(name)) {
				this.settings[i][2] = String.valueOf(v);
				this.saveSetting(i);
			}
		}
	}
	
	/**
	 * Uses the same lookup and 0 fallback as getIntSetting, but parses a long, which is needed for
	 * millisecond values such as the time shift.
	 */
	public final long getLongSetting(String name) {
		for (int i = 0; i < this.settings.length; i++) {
			if (this.settings[i][1].equals(name)) {
				try {
					return Long.parseLong(this.settings[i][2]);
				} catch (NumberFormatException ex) {
					return 0;
				}
			}
		}
		return 0;
	}
	
	public final void setLongSetting(String name, long v) {
		for (int i = 0; i < this.settings.length; i++) {
			if (this.settings[i][1].equals(name)) {
				this.settings[i][2] = String.valueOf(v);
				this.saveSetting(i);
			}
		}
	}
	
	/**
	 * Overwrites record i + 1 with row i's current text. The record must already exist, so this
	 * only works after loadSettings has created it. Otherwise setRecord throws, the error is only
	 * printed, and the new value stays in memory only.
	 */
	private void saveSetting(int i) {
		try {
			this.store = RecordStore.openRecordStore("bccnf", true);
			this.store.setRecord(
					i + 1, 
					settings[i][2].getBytes(), 
					0,
					settings[i][2].length()
			);
			this.store.closeRecordStore();
		} catch (RecordStoreException ex) { 
			System.out.println(ex.toString());
			// The store is closed on the error path too.
			try {
				this.store.closeRecordStore();
			} catch (Exception e) {}
		}
	}
	
}
