package com.garvefen.mobipower.wavepager;

/**
 * One mark on the wave: its clock time, step count, kind of icon and day label.
 */
public class MobiWaveMark {

	public static final int ICON_PLAIN = 0;
	public static final int ICON_ENTER = 1;
	public static final int ICON_EXIT = 2;
	public static final int ICON_SUMMARY = 3;

	private final String time;
	private final String step;
	private final int icon;
	private final String date;

	public MobiWaveMark(String time, String step, int icon, String date) {
		this.time = time;
		this.step = step;
		this.icon = icon;
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public String getStep() {
		return step;
	}

	public int getIcon() {
		return icon;
	}

	public String getDate() {
		return date;
	}
}
