/*
 * Static helpers for the screen-off feature: color conversion between ints and "#AARRGGBB"
 * strings, current time and hour, device-admin checks and requests for DeviceAdminSampleReceiver,
 * a file copy, a running-service check, and screen and CPU control. The admin methods and the lock
 * methods share the static fields mDeviceAdminSample and devicePolicyManager, and each call
 * overwrites them. The lockNow calls in screenLock and screenOff work only after the user has
 * accepted the admin request started by activeAdmin, which isActiveAdmin reports; otherwise
 * DevicePolicyManager throws SecurityException. The wake-lock methods wake the screen or keep the
 * CPU running so the sensor listener in ScreenOffService keeps getting readings.
 */
package com.cymevel.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.PowerManager;

import com.cymevel.service.DeviceAdminSampleReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonFunctions {
	private static ComponentName mDeviceAdminSample;
	private static DevicePolicyManager devicePolicyManager;

	/**
	 * A missing "#" is added, so "FF0000" and "#FF0000" both parse. Color.parseColor throws
	 * IllegalArgumentException for a format it does not know.
	 */
	public static int convertToColorInt(String argb) throws IllegalArgumentException {

		  if (!argb.startsWith("#")) {
		    argb = "#" + argb;
		  }

		  return Color.parseColor(argb);

		}

	/**
	 * Builds "#AARRGGBB" with lowercase hex, and convertToColorInt can read the result back. For
	 * example, 0xFF0A0000 gives alpha "ff", red "a" padded to "0a", green "0" padded to "00" and
	 * blue "00", so the result is "#ff0a0000".
	 */
	public static String convertToARGB(int color) {
		  String alpha = Integer.toHexString(Color.alpha(color));
		  String red = Integer.toHexString(Color.red(color));
		  String green = Integer.toHexString(Color.green(color));
		  String blue = Integer.toHexString(Color.blue(color));

		  // Integer.toHexString drops leading zeros, so any channel below 16 comes back as one
		  // digit. Padding keeps every channel two characters wide.
		  if (alpha.length() == 1) {
		    alpha = "0" + alpha;
		  }

		  if (red.length() == 1) {
		    red = "0" + red;
		  }

		  if (green.length() == 1) {
		    green = "0" + green;
		  }

		  if (blue.length() == 1) {
		    blue = "0" + blue;
		  }

		  return "#" + alpha + red + green + blue;

		}	
	
	public static String getCurrentDateTime() {
		Date currentDateTime = new Date(System.currentTimeMillis());
		// A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
		// result uses the default time zone, with milliseconds.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return simpleDateFormat.format(currentDateTime);
	}
	
	public static int getCurrentHour() {
		Time mNow = new Time(System.currentTimeMillis());
		// Returns the hour of the day, 0 to 23, in the default time zone. ScreenOffService
		// compares it with its list of active hours.
		return mNow.getHours();
	}

	/**
	 * Check for Active Admin
	 * 
	 */
	public static boolean isActiveAdmin(Context mContext) {
		// Stored in the static field that activeAdmin also writes.
		mDeviceAdminSample = new ComponentName(mContext,
				DeviceAdminSampleReceiver.class);

		devicePolicyManager = (DevicePolicyManager) mContext
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The result is true only after the user has accepted the request from activeAdmin.
		return devicePolicyManager.isAdminActive(mDeviceAdminSample);
	}

	/**
	 * DeActive Admin
	 */
	public static void deActive(Context context) {
		ComponentName componentName = new ComponentName(context,
				DeviceAdminSampleReceiver.class);
		DevicePolicyManager dpm = (DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// After removal, lockNow in screenLock and screenOff fails until admin is granted again.
		dpm.removeActiveAdmin(componentName);
	}

	/**
	 * Active Admin
	 */
	public static void activeAdmin(Activity activity) {
		mDeviceAdminSample = new ComponentName(activity,
				DeviceAdminSampleReceiver.class);

		// Opens the system screen where the user grants admin rights to DeviceAdminSampleReceiver.
		// The answer arrives in the activity's onActivityResult with request code 1.
		Intent admin = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		admin.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
				mDeviceAdminSample);
		activity.startActivityForResult(admin, 1);
	}

	/**
	 * Copies the whole file in one channel transfer, from position 0 for source.size() bytes. Any
	 * exception is printed and swallowed, so the caller gets no sign of failure.
	 */
	public static void CopyFile(File sourceFile, File destFile) {
		FileChannel source = null;
		FileChannel destination = null;
		try {
			FileInputStream fis = new FileInputStream(sourceFile);
			FileOutputStream fos = new FileOutputStream(destFile);
			source = fis.getChannel();
			destination = fos.getChannel();
			source.transferTo(0, source.size(), destination);
			fis.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static boolean isMyServiceRunning(Class<?> serviceClass,
			Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE places no cap on the returned list. Services are matched by their full
		// class name.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turn off screen    
	 */
	public static void screenLock(Context mContext) {
		devicePolicyManager = (DevicePolicyManager) mContext
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Locks at once, which turns the screen off. This needs active admin rights.
		devicePolicyManager.lockNow();
	}

	public static void screenOff(Context mContext) {
		devicePolicyManager = (DevicePolicyManager) mContext
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// The partial wake lock is acquired just after lockNow and released at once.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mContext.getClass().getName());
		devicePolicyManager.lockNow();        
		wl.acquire();
		wl.release();
	}
	/**
	 * Turn on screen
	 */
	@SuppressWarnings("deprecation")
	public static void screenOn(Context mContext) {
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the display on. ON_AFTER_RELEASE keeps
		// it lit for a while after release, so acquiring and releasing at once is enough.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,mContext.getClass().getName());
		wl.acquire();      
		wl.release();
	}

	/**
	 * Turn on CPU
	 */
	@SuppressWarnings("deprecation")
	public static void CPUOn(Context mContext) {
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,mContext.getClass().getName());
		// The timed acquire releases itself after TIME_DEFAULT_KEEP_CPU ms, 30000 by default, so
		// there is no release call. ScreenOffService calls this on every keep-alive tick.
		wl.acquire(CommonVariables.TIME_DEFAULT_KEEP_CPU);
	}

}
