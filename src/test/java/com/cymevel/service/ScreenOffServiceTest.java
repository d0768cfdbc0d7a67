/*
 * Robolectric tests of ScreenOffService. Each test saves the feature flags it needs, creates the
 * service, and then sends fake accelerometer events and screen on/off broadcasts. The results are
 * read from the keyguard lock, started activities and wake locks. setUp resets static values in
 * CommonVariables and adds a shadow accelerometer before any service is created. tearDown sends
 * screen-on before it destroys the service. Checks that depend on wall-clock time use Thread.sleep
 * or polling; delays posted to the main looper use idleFor.
 */
package com.cymevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;

import com.cymevel.activity.MainActivity;
import com.cymevel.activity.SplashActivity;
import com.cymevel.common.CommonVariables;
import com.cymevel.common.SharedPreferencesUtility;
import com.cymevel.screenon.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ScreenOffServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private ServiceController<ScreenOffService> service;

	@Before
	public void setUp() {
		// Static fields keep their values between tests in one JVM, so the counters and the
		// keep-CPU time are reset before every test.
		CommonVariables.COUNT_UP = 0;
		CommonVariables.COUNT_DOWN = 0;
		CommonVariables.TIME_DEFAULT_KEEP_CPU = 30000;
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The shadow SensorManager has no sensors until one is added, and feed sends events as
		// coming from this one.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
	}

	@After
	public void tearDown() {
		broadcast(Intent.ACTION_SCREEN_ON);
		service.destroy();
	}

	private void startService(String... checked) {
		for (String key : checked) {
			SharedPreferencesUtility.savePreferences(key, true, app);
		}
		service = Robolectric.buildService(ScreenOffService.class).create();
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Robolectric queues broadcasts on the main looper; idle delivers them before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** x, y, z as a SensorEvent gives them; the service's old listener gets them negated. */
	private void feed(int times, float x, float z) {
		// y is always 0: z = -9.8 is used for face down, z = 9.8 for face up, and x = ±11 for
		// shake swings.
		for (int i = 0; i < times; i++) {
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { x, 0, z }).build());
		}
	}

	private boolean locked() {
		return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	private String nextActivity() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void faceDownLocksAfterMoreThanThreeReadings() {
		startService("KEY_DOWN_SCREEN_OFF");
		// Three face-down readings must not lock; the fourth one does.
		feed(3, 0, -9.8f);
		assertFalse(locked());
		feed(1, 0, -9.8f);
		assertTrue(locked());
		assertNotNull(ShadowPowerManager.getLatestWakeLock());
	}

	@Test
	public void faceDownWithDelayLockingLocksFirstAndTurnsScreenOffShortlyAfter() {
		startService("KEY_DOWN_SCREEN_OFF", "KEY_DELAY_LOCKING");
		feed(4, 0, -9.8f);
		assertTrue(locked());
		// With delayed locking the keyguard locks at once, and the wake lock appears only after
		// 300 ms of looper time.
		assertNull(ShadowPowerManager.getLatestWakeLock());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertNotNull(ShadowPowerManager.getLatestWakeLock());
	}

	@Test
	public void faceUpStartsSplashOnlyAfterScreenOffForOverASecond() throws Exception {
		startService("KEY_UP_SCREEN_ON");
		// Screen-off starts the clock, and face-up readings within the first second must not start
		// the splash.
		broadcast(Intent.ACTION_SCREEN_OFF);
		feed(4, 0, 9.8f);
		assertNull(nextActivity());
		// A real sleep, not a looper idle, is what passes the one-second mark here.
		Thread.sleep(1500);
		feed(1, 0, 9.8f);
		assertEquals(SplashActivity.class.getName(), nextActivity());
	}

	@Test
	public void shakeTurnsScreenOffWhenOnAndOnWhenOffAtTheChosenLevel() throws Exception {
		SharedPreferencesUtility.savePreferences("LEVEL_SHAKE", 2, app);
		startService("KEY_SHAKE_ON", "KEY_SHAKE_OFF");
		// With level 2, the pair +11 then -11 is one swing, and repeated -11 readings add nothing;
		// a second pair is what locks.
		feed(1, 11, 0);
		feed(1, -11, 0);
		feed(2, -11, 0);
		assertFalse(locked());
		feed(1, 11, 0);
		feed(1, -11, 0);
		assertTrue(locked());

		// After screen-off and more than a second, two more swings must start the splash instead.
		broadcast(Intent.ACTION_SCREEN_OFF);
		Thread.sleep(1500);
		for (int i = 0; i < 2; i++) {
			feed(1, 11, 0);
			feed(1, -11, 0);
		}
		assertEquals(SplashActivity.class.getName(), nextActivity());
	}

	@Test
	public void leavingSettingsHandsTheFlagsToTheRunningService() {
		startService();
		ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class).setup();
		// The click only saves the preference, so the running service still ignores face-down
		// readings.
		settings.get().findViewById(R.id.screen_off_chk).performClick();
		feed(4, 0, -9.8f);
		assertFalse(locked());

		// Stopping the settings screen hands the flags to the service; idle delivers them, and
		// then the same four readings lock.
		settings.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		feed(4, 0, -9.8f);
		assertTrue(locked());
	}

	/**
	 * Polls every 20 ms until a wake lock other than old appears, or returns old once millis have
	 * passed; the wake locks come from wall-clock timers.
	 */
	private PowerManager.WakeLock awaitWakeLockOtherThan(PowerManager.WakeLock old, long millis)
			throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			PowerManager.WakeLock latest = ShadowPowerManager.getLatestWakeLock();
			if (latest != null && latest != old) {
				return latest;
			}
			Thread.sleep(20);
		}
		return old;
	}

	@Test
	public void screenOffKeepsCpuAwakeByTimersOnlyWithAFeatureCheckedAndScreenOnResets()
			throws Exception {
		// A 100 ms keep-CPU period keeps each timer cycle short enough for the waits below.
		CommonVariables.TIME_DEFAULT_KEEP_CPU = 100;
		startService();
		broadcast(Intent.ACTION_SCREEN_OFF);
		// This ACTION_CHANGE is sent without idle, so it is delivered together with the next
		// screen-off broadcast.
		app.sendBroadcast(new Intent("ACTION_CHANGE").putExtra("KEY_SHAKE_ON", true));
		broadcast(Intent.ACTION_SCREEN_OFF);
		broadcast(Intent.ACTION_SCREEN_ON);
		// 2.3 s after screen-on there is still no wake lock, so screen-on must have cancelled any
		// timer started by the screen-offs before it.
		Thread.sleep(2300);
		assertNull(ShadowPowerManager.getLatestWakeLock());

		broadcast(Intent.ACTION_SCREEN_OFF);
		// Shake-on is now set, so screen-off must lead to a held wake lock within 3 s.
		PowerManager.WakeLock first = awaitWakeLockOtherThan(null, 3000);
		assertTrue(first.isHeld());
		// 101 ms of looper time passes the 100 ms keep-CPU period, so the first wake lock must be
		// released by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(101));
		assertFalse(first.isHeld());
		// New, different wake locks must keep appearing, so the timer repeats rather than firing
		// once.
		PowerManager.WakeLock second = awaitWakeLockOtherThan(first, 1000);
		assertNotSame(first, second);
		assertNotSame(second, awaitWakeLockOtherThan(second, 3000));
	}
}
