/*
 * Thin wrappers over Android SharedPreferences. The get and save methods that take no file name
 * use the private file "screen_off_shared". GetEditSharedPreferences and the two "Another" methods
 * take the file name from the caller. Every write calls commit, which blocks until the value is on
 * disk. A value must be read with the same type it was saved with, because a getter on a key that
 * holds another type throws ClassCastException.
 */
package com.cymevel.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtility {
    /**
     * The default file that ScreenOffService reads its settings from. Renaming it leaves earlier
     * values unread.
     */
    private static String shared_name = "screen_off_shared";
    
	/**
	 * Writes a single string into the file given by the caller. Read it back with
	 * getStringAnotherPreferences or the same file name.
	 */
	public static void GetEditSharedPreferences(Context context,String name,String key,String value){
		SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
    	editor.putString(key, value);
    	editor.commit();
	}
	
	/**
	 * Returns defaultvalue when the key is absent.
	 */
	public static String getStringPreferences(String key,String defaultvalue,Context context){
    	SharedPreferences preferences = context.getSharedPreferences(shared_name, Context.MODE_PRIVATE);
		return preferences.getString(key, defaultvalue);
    }
	
	public static int getIntPreferences(String key,int defaultvalue,Context context){
    	SharedPreferences preferences = context.getSharedPreferences(shared_name, Context.MODE_PRIVATE);
		return preferences.getInt(key, defaultvalue);
    }
	
    public static boolean getBooleanPreferences(String key,boolean defaultvalue,Context context){
    	SharedPreferences preferences = context.getSharedPreferences(shared_name, Context.MODE_PRIVATE);
		return preferences.getBoolean(key, defaultvalue);
    }
    
    /**
     * The overloads differ only in the put method, so the stored type follows the argument type.
     */
    public static void savePreferences(String key, boolean value,Context context) {
    	SharedPreferences sharedPrefs = context.getSharedPreferences(shared_name, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putBoolean(key, value);
    	editor.commit();
    }
    
    public static void savePreferences(String key, String value,Context context) {
    	SharedPreferences sharedPrefs = context.getSharedPreferences(shared_name, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putString(key, value);
    	editor.commit();
    }
    
    public static void savePreferences(String key, int value,Context context) {
    	SharedPreferences sharedPrefs = context.getSharedPreferences(shared_name, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putInt(key, value);
    	editor.commit();
    }
    
	@SuppressLint("InlinedApi")
    public static void saveAnotherPreferences(String key, String value,Context context,String name) {
    	// MODE_MULTI_PROCESS makes the framework reload the file if another process changed it.
    	// Values saved here can then be seen from other processes.
    	SharedPreferences sharedPrefs = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS|Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putString(key, value);
    	editor.commit();
    }
    
    @SuppressLint("InlinedApi")
	public static String getStringAnotherPreferences(String key,String defaultvalue,Context context,String name){
    	// Uses the same mode flags as saveAnotherPreferences, so both see the same reloaded file.
    	SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS|Context.MODE_PRIVATE);
		return preferences.getString(key, defaultvalue);
    }
}
