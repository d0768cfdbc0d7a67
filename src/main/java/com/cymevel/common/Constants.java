/*
 * Keys for stored settings that are also sent as ACTION_CHANGE intent extras, plus the broadcast
 * action, a preference file name, a screen-off time and a direction enum.
 */
package com.cymevel.common;

public class Constants {

	// key save preference
	public static final String KEY_UP_SCREEN_ON = "KEY_UP_SCREEN_ON";
	/**
	 * These switches are read as booleans with default false and are also sent as boolean extras.
	 */
	public static final String KEY_DOWN_SCREEN_OFF = "KEY_DOWN_SCREEN_OFF";
	public static final String KEY_SHAKE_ON = "KEY_SHAKE_ON";
	public static final String KEY_SHAKE_OFF = "KEY_SHAKE_OFF";
	public static final String KEY_COUNT_SCREEN_OFF ="KEY_COUNT_SCREEN_ON";
	public static final String KEY_NOTIFICATION="KEY_NOTIFICATION";
	public static final String KEY_DELAY_LOCKING = "KEY_DELAY_LOCKING";
	/**
	 * Color keys for title and description text.
	 */
	public static final String KEY_DESCRIPTION_COLOR = "KEY_DESCRIPTION_COLOR";
	public static final String KEY_TITLE_COLOR = "KEY_TITLE_COLOR";
	
    /**
     * Hour bounds for ScreenOffService's active window. They are read with defaults 6 and 0.
     */
    public static final String FROM_HOUR ="FROM_HOUR";
    public static final String TO_HOUR = "TO_HOUR";
    public static final String FROM_MINUTE = "FROM_MINUTE";
    public static final String TO_MINUTE = "TO_MINUTE";
    
    /**
     * The number of shakes ScreenOffService needs before it acts. It is read as an int with
     * default 1.
     */
    public static final String LEVEL_SHAKE = "LEVEL_SHAKE";
    
    // Action Broadcast
	public static final String ACTION_CHANGE = "ACTION_CHANGE"; 
	
	// amplitude
	public static final String AMPLITUDE = "AMPLITUDE";
	
	//color
	public static final String COLOR_TITLE = "COLOR_TITLE";
	/**
	 * Color extras, kept apart from the stored KEY_ color keys.
	 */
	public static final String COLOR_DESCRIPTION = "COLOR_DESCRIPTION";
	
	//pref name save
	public static String PrefName = "app_pref";
	
	//common
	public static final int TimeScreenOff = 10;
	
	//enum
    public enum Direction {NONE,LEFT,RIGHT,UP,DOWN}
}
