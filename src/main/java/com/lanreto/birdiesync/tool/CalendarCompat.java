package com.lanreto.birdiesync.tool;

/**
 * The legacy-mode switch (Preference.isLegacyModeEnabled): when enabled, messages and the
 * transport use the older layouts.
 */
public class CalendarCompat
{
	private static final CalendarCompat instance = new CalendarCompat();

	public volatile boolean enabled;

	public static CalendarCompat getInstance()
	{
		return instance;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
