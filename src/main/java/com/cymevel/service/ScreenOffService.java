/*
 * A sticky background service that locks and wakes the screen from accelerometer readings. A
 * left-right shake or a strong z-axis reading in one direction locks the screen, and a shake or a
 * strong z-axis reading the other way wakes it. onCreate loads the feature switches and active
 * hours, registers the sensor listener and two receivers, and starts a 500 ms tick that paces
 * shake handling. ACTION_CHANGE broadcasts then replace the switches. While the screen is off, a
 * repeating task keeps the CPU awake so readings keep arriving, and a second timer allows
 * wake-by-orientation only after one second; screen-on stops both, and onDestroy undoes every
 * registration and timer.
 */
package com.cymevel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.cymevel.activity.SplashActivity;
import com.cymevel.common.CommonFunctions;
import com.cymevel.common.CommonVariables;
import com.cymevel.common.Constants;
import com.cymevel.common.SharedPreferencesUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenOffService extends Service {
	private Timer timer;
	private TimerTask timerTask;
	private Timer timerShake;
	private TimerTask timerShakeTask;
	private Timer timerDeviceUp;
	private TimerTask timerDeviceUpTask;

	/**
	 * The x-axis magnitude each half of a shake must exceed.
	 */
	private static float ACCEL_THRESHOLD = 10;
	/**
	 * The z-axis magnitude that counts as lying flat for orientation lock and wake.
	 */
	private static float ACCEL_UP_DOWN = 9;

	private SensorManager mSensorManager;
	private boolean mSensorEnabled = true;
	private float mAccelX = 0;
	private float mAccelY = 0;
	private float mAccelZ = 0;

	private boolean isScreenOn = true;
	private int levelShake = 1;
	/**
	 * Counts 500 ms ticks since the last shake action. It starts at 2 so the first shake is
	 * accepted at once.
	 */
	private int timeDelay = 2;
	private int countShake = 0;
	/**
	 * Set by a strong negative x swing. It waits for a positive swing to complete one shake.
	 */
	private boolean tempShake = false;
	private Context context;
	private int timeScreenOff = CommonVariables.ZERO;
	/**
	 * The keep-alive timer period in ms. It grows while the screen stays off and resets on
	 * screen-on.
	 */
	private int timeDelayScreenOff = CommonVariables.TIME_DEFAULT_KEEP_CPU;

	// checkbox in  shared
	private int currentHour = CommonFunctions.getCurrentHour();
	private boolean hasCheckScreenOn;
	private boolean hasCheckScreenOff;
	private boolean hasCheckShakeScreenOn;
	private boolean hasCheckShakeScreenOff;
	private boolean hasCheckDelayLocking;
	private int fromHour=1;
	private int toHour=5;
	/**
	 * Hours in which the keep-alive period grows by only 2 s instead of 20 minutes.
	 */
	private List<Integer> timeAlive = new ArrayList<Integer>();
	/**
	 * Set one second after screen-off and cleared on screen-on. It gates wake-by-orientation.
	 */
	private boolean hasScreenOff = false;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		context = getApplicationContext();
		
		// Get information checkbox
		hasCheckScreenOff = SharedPreferencesUtility.getBooleanPreferences(  Constants.KEY_DOWN_SCREEN_OFF, false, context);
		hasCheckScreenOn = SharedPreferencesUtility.getBooleanPreferences(  Constants.KEY_UP_SCREEN_ON, false, context);
		hasCheckShakeScreenOn = SharedPreferencesUtility.getBooleanPreferences(  Constants.KEY_SHAKE_ON, false, context);
		hasCheckShakeScreenOff = SharedPreferencesUtility.getBooleanPreferences(  Constants.KEY_SHAKE_OFF, false, context);
		hasCheckDelayLocking = SharedPreferencesUtility.getBooleanPreferences(  Constants.KEY_DELAY_LOCKING, false, context);

		// Get level Shake
		levelShake = SharedPreferencesUtility.getIntPreferences(  Constants.LEVEL_SHAKE, 1, context);
		
		// Get Time Alive
		fromHour = SharedPreferencesUtility.getIntPreferences(  Constants.FROM_HOUR, 6, context);
		// With the defaults 6 and 0 the window wraps midnight, so setListTimeAlive yields hours 6
		// through 23.
		toHour = SharedPreferencesUtility.getIntPreferences(  Constants.TO_HOUR, 0, context);
		
		// Must run after both hours are loaded, because it reads both.
		setListTimeAlive();

		//Reference Sensor
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Uses the old SensorListener API at game rate. registerListener repeats this
		// registration.
		mSensorManager.registerListener(mSensorAccelerometer,SensorManager.SENSOR_ACCELEROMETER,SensorManager.SENSOR_DELAY_GAME);

		// Register Broadcast
		registerBroadcastReceiver();
		registerBroadcastReceiverMessage();
		
		// Start timer to collect
		startTimerShake();
	}

	// register and unregister listener
	public void registerListener() {
		mSensorManager.registerListener(mSensorAccelerometer,SensorManager.SENSOR_ACCELEROMETER,SensorManager.SENSOR_DELAY_GAME);
	}

	public void unregisterListener() {
		mSensorManager.unregisterListener(mSensorAccelerometer);
	}
	
	// Broadcast Receiver On and OFF Screen
	private BroadcastReceiver mPowerKeyReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			// The keep-alive timer starts only if some feature is enabled. The one-second
			// orientation timer starts only if wake-by-orientation is on and not already armed.
			if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
				isScreenOn = false;
				// Start Count Screen Off
				if(hasCheckScreenOff || hasCheckScreenOn || hasCheckShakeScreenOn || hasCheckShakeScreenOff) startTimer();
				if(hasCheckScreenOn && !hasScreenOff ){
					startTimerDeviceUp(); 
				}
			}

			if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
				isScreenOn = true;
				// Reset CPU keep-alive delay to default
				timeDelayScreenOff = CommonVariables.TIME_DEFAULT_KEEP_CPU;
				
				// Clear time Screen Off
				timeScreenOff = CommonVariables.ZERO;
				// Stopping the timers here clears hasScreenOff and ends CPU keep-alive until the
				// next screen-off.
				stopTimer();
				stopTimerDeviceUp();
			}
		}
	};

	// Accelerometer listener turning the screen on and off by shake or face up/down
	private final SensorListener mSensorAccelerometer = new SensorListener() {
		@Override
		public void onSensorChanged(int sensor, float[] values) {
			if (!mSensorEnabled)
				return;

			mAccelX = values[0];
			mAccelY = values[1];
			mAccelZ = values[2];

			// A shake counts only when at least two ticks, about 1 s, have passed since the last
			// shake action, and only when x motion is larger than y motion.
			if (timeDelay >= 2 && Math.abs(mAccelX) > Math.abs(mAccelY) ) {
				if (mAccelX < -ACCEL_THRESHOLD) {
					tempShake = true;
				}
				// One shake is x below -10 followed by x above +10. With levelShake 2, two such
				// swings are needed.
				if (tempShake && mAccelX > ACCEL_THRESHOLD) {
					countShake++;
					tempShake = false;
					// The same shake count wakes the screen when it is off, or locks it when it is
					// on. Resetting timeDelay blocks the next shake for about 1 s.
					if (hasCheckShakeScreenOn && countShake >= levelShake && !isScreenOn) {
						TurnOnScreen();
						timeDelay = 0;
						countShake = 0;
					} else if ( hasCheckShakeScreenOff && countShake >= levelShake && isScreenOn) {
						// With delayed locking, lockNow runs first and screenOff follows 300 ms
						// later. screenOff calls lockNow again.
						if(hasCheckDelayLocking){
							CommonFunctions.screenLock(context);
							new Handler().postDelayed(new Runnable() {
								public void run() {
									CommonFunctions.screenOff(context);
								}
							}, 300);
						}
						else{
							CommonFunctions.screenOff(context);
						}
						timeDelay = 0;
						countShake = 0;
					}
				}
			}
            
			// Needs a z reading below -9 while the screen is off. Only the branch below resets
			// COUNT_UP, so other readings do not break the run. It fires on the fourth count, and
			// only once hasScreenOff is set, so readings in the first second after screen-off
			// cannot wake it.
			if ( hasCheckScreenOn && mAccelZ < -ACCEL_UP_DOWN && !isScreenOn) {
				CommonVariables.COUNT_UP = CommonVariables.COUNT_UP + 1;
				CommonVariables.COUNT_DOWN = 0;

				if (CommonVariables.COUNT_UP > 3 && hasScreenOff) {
					CommonVariables.COUNT_UP = 0;
					TurnOnScreen();
				}

			} else if ( hasCheckScreenOff && mAccelZ > ACCEL_UP_DOWN && isScreenOn) {
				CommonVariables.COUNT_UP = 0;
				CommonVariables.COUNT_DOWN = CommonVariables.COUNT_DOWN + 1;

				// Fires on the fourth z reading above 9, counted the same way. The delayed variant
				// waits 100 ms instead of 300.
				if (CommonVariables.COUNT_DOWN > 3) {
					CommonVariables.COUNT_DOWN = 0;
					if(hasCheckDelayLocking){
						CommonFunctions.screenLock(context);
						new Handler().postDelayed(new Runnable() {
							public void run() {
								CommonFunctions.screenOff(context);
							}
						}, 100);
					}
					else{
						CommonFunctions.screenOff(context);
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(int sensor, int accuracy) {
		}
	};
	
	// Broadcast Receiver Message change 
	private BroadcastReceiver onBroadcastMessageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every switch is replaced. A missing extra becomes false and the hours fall back to 6
			// and 0, so a sender must include every key. levelShake is not updated here.
			if (action.equals(Constants.ACTION_CHANGE)) {
				// Change Checkbox 
				hasCheckScreenOn = intent.getBooleanExtra(Constants.KEY_UP_SCREEN_ON,false);
				hasCheckScreenOff = intent.getBooleanExtra(Constants.KEY_DOWN_SCREEN_OFF,false);
				hasCheckShakeScreenOn = intent.getBooleanExtra(Constants.KEY_SHAKE_ON,false);
				hasCheckShakeScreenOff = intent.getBooleanExtra(Constants.KEY_SHAKE_OFF,false);
				hasCheckDelayLocking = intent.getBooleanExtra(Constants.KEY_DELAY_LOCKING,false);
				fromHour = intent.getIntExtra(Constants.FROM_HOUR, 6);
				toHour = intent.getIntExtra(Constants.TO_HOUR, 0);
				
				//Convert fromhour toHour to List Integer
				setListTimeAlive();
			}
		}
	};

	private void registerBroadcastReceiverMessage() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_CHANGE);
		registerReceiver(onBroadcastMessageReceiver, filter);
	}

	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mPowerKeyReceiver, filter);
	}

	private void unregisterBroadcastReceiver() {
		this.unregisterReceiver(mPowerKeyReceiver);
	}

	/**
	 * Runs every 500 ms from the start. timeDelay keeps rising until a shake action resets it.
	 */
	private void startTimerShake() {
		timerShake = new Timer();
		timerShakeTask = new TimerTask() {
			@Override
			public void run() {
				timeDelay = timeDelay + 1;
				// After 30 ticks, about 15 s since the last shake action, a pending half-shake
				// clears the shake count.
				if (tempShake && timeDelay >= 30) {
					countShake = 0;
				}
			}
		};
		timerShake.schedule(timerShakeTask, 0L, 500);
	}

	private void stopTimerShake() {
		try {
			// The null check makes repeated calls harmless.
			if (timerShakeTask != null) {
				timerShakeTask.cancel();
				timerShakeTask = null;
				timerShake.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each screen-off creates a new Timer. Its task sets hasScreenOff after 1000 ms and again
	 * every second.
	 */
	private void startTimerDeviceUp(){
		timerDeviceUp = new Timer();
		try{
		// Start Timer when screen off and sensor run when face > ground
		timerDeviceUpTask = new TimerTask() {
			@Override
			public void run() {
				hasScreenOff = true;

			}
		};
		timerDeviceUp.schedule(timerDeviceUpTask, 1000,1000);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private void stopTimerDeviceUp() {
		try {
			if (timerDeviceUpTask != null) {
				timerDeviceUpTask.cancel();
				timerDeviceUpTask = null;
				timerDeviceUp.cancel();
				// hasScreenOff is cleared only here.
				hasScreenOff = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Runs 2000 ms after screen-off, then every timeDelayScreenOff ms, and each run renews the 30
	 * s CPU wake lock. On the second run the period grows and the timer restarts. With 30000 and
	 * an hour in the active window, runs fall at 2 s and 32 s, then at 34 s and 66 s with period
	 * 32000, and so on. Outside the window, 1200000 ms (20 minutes) is added instead.
	 */
	private void startTimer() {
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				CommonFunctions.CPUOn(context);
				timeScreenOff++;
				if(timeScreenOff>1) {
					currentHour = CommonFunctions.getCurrentHour();
					if(timeAlive.contains(currentHour)){
						timeDelayScreenOff = timeDelayScreenOff + 2000;
					}
					else {
						timeDelayScreenOff = timeDelayScreenOff + 1200000;
					}
					// Canceling the Timer from inside its own task is allowed. timeScreenOff must
					// return to zero before the restart so the new timer counts from one.
					stopTimer();
					timeScreenOff = CommonVariables.ZERO;
					startTimer();
				}
			}
		};
		timer.schedule(timerTask, 2000, timeDelayScreenOff);
	}

	private void stopTimer() {
		try {
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
				timer.cancel();
			}
		} catch (Exception e) {			
           e.printStackTrace();
		}
	}

	private void TurnOnScreen() {
		   // On API 17 and above, the screen is woken by starting SplashActivity with a 30 s CPU
		   // lock. FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service
		   // context. Older versions use screenOn's wake lock.
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			   CommonFunctions.CPUOn(context);
			   Intent intent = new Intent(context, SplashActivity.class);
			   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			   startActivity(intent);
		   }
		   else{
			   CommonFunctions.screenOn(context);
		   }
	}
	private void setListTimeAlive() {
		timeAlive = new ArrayList<Integer>();
		// When fromHour is less than or equal to toHour the window is [from, to) within one day;
		// otherwise it wraps midnight. For example, from 22 to 2 gives 22, 23, 0 and 1, and equal
		// hours give an empty list.
		boolean toDayFlag = fromHour <= toHour;
		for (int i=0;i<24;i++) {
			if(toDayFlag){
				if(i>=fromHour && i<toHour){
					timeAlive.add(i);
				}
			}
			else{
				if(i>=fromHour || i<toHour){
					timeAlive.add(i);
				}				
			}

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service does not support binding and runs only as a started service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After the system kills the service it recreates it, and onCreate reloads the settings
		// from preferences.
		return START_STICKY;
	}
	
	// STOP TIMER AND UNREGISTER BROADCAST RECEIVERS
	@Override
	public void onDestroy() {
		// Both receivers and the sensor listener must be unregistered before the service goes
		// away, and all three timers are stopped.
		unregisterBroadcastReceiver();
		unregisterReceiver(onBroadcastMessageReceiver);
		unregisterListener();
		stopTimerShake();
		stopTimer();
		stopTimerDeviceUp();
		super.onDestroy();
	}
	
}
