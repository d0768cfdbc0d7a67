/*
 * Robolectric tests that drive ScreenOffActivity, SplashActivity and the admin receiver's
 * registration through shadowed system services. They read the results from the keyguard state,
 * the latest wake lock, started intents, the launch counter in shared preferences and whether the
 * ad view got a background. The helpers grant device admin, remove every network, and read the
 * lock state and the count. Each test sets preferences or shadows before it builds the activity,
 * because the activity acts during its lifecycle calls. Timed steps advance the paused main looper
 * by a fixed duration instead of sleeping.
 */
package com.cymevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;

import com.cymevel.common.SharedPreferencesUtility;
import com.cymevel.screenon.R;
import com.cymevel.service.DeviceAdminSampleReceiver;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

/** ScreenOffActivity (the notification's tap), SplashActivity and the device admin receiver. */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the component the activity must name in its admin request, and the one grantAdmin
	 * marks active.
	 */
	private final ComponentName admin = new ComponentName(app, DeviceAdminSampleReceiver.class);

	private void grantAdmin() {
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
	}

	private void goOffline() {
		ShadowConnectivityManager connectivity = shadowOf(
				(ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The active network and both per-type entries are cleared, so every way of asking for
		// connectivity finds none.
		connectivity.setActiveNetworkInfo(null);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	private boolean locked() {
		return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	private int launches() {
		// With default 0, a fresh run counts from zero; the tests expect one increment per lock
		// and a reset once the tenth launch closes.
		return SharedPreferencesUtility.getIntPreferences("KEY_COUNT_SCREEN_ON", 0, app);
	}

	@Test
	public void notificationTapLocksCountsAndFinishesBeforeTheTenthLaunch() {
		grantAdmin();
		Activity activity = Robolectric.buildActivity(ScreenOffActivity.class).setup().get();
		assertTrue(locked());
		// Without delayed locking, the wake lock already exists when setup returns, so no looper
		// time has to pass.
		assertNotNull(ShadowPowerManager.getLatestWakeLock());
		assertEquals(1, launches());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAdminTheTapAsksForAdminAndLocksNothing() {
		// Without grantAdmin no admin is active, so the first started activity must be the admin
		// request.
		Activity activity = Robolectric.buildActivity(ScreenOffActivity.class).setup().get();
		Intent ask = shadowOf(activity).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertFalse(locked());
		assertEquals(0, launches());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void delayLockingLocksFirstAndTurnsScreenOffShortlyAfter() {
		grantAdmin();
		SharedPreferencesUtility.savePreferences("KEY_DELAY_LOCKING", true, app);
		// Only create() is called, so the delayed screen-off step stays queued on the paused main
		// looper until idleFor runs it.
		Robolectric.buildActivity(ScreenOffActivity.class).create();
		assertTrue(locked());
		assertNull(ShadowPowerManager.getLatestWakeLock());
		// Before 300 ms pass no wake lock exists; after that the delayed step has taken one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertNotNull(ShadowPowerManager.getLatestWakeLock());
	}

	@Test
	public void tenthLaunchShowsAdsWhenOnlineAndResetsTheCountWhenClosed() {
		grantAdmin();
		// Starting the count at 9 makes this launch the tenth, which keeps the activity open for
		// the ad instead of finishing.
		SharedPreferencesUtility.savePreferences("KEY_COUNT_SCREEN_ON", 9, app);
		ActivityController<ScreenOffActivity> controller = Robolectric.buildActivity(ScreenOffActivity.class).setup();
		assertFalse(controller.get().isFinishing());
		assertNotNull(controller.get().findViewById(R.id.ad_view).getBackground());
		assertEquals(10, launches());
		// Destroying the activity, not showing it, resets the count to 0.
		controller.pause().stop().destroy();
		assertEquals(0, launches());

		SharedPreferencesUtility.savePreferences("KEY_COUNT_SCREEN_ON", 9, app);
		// Starting again from 9 while offline checks that the tenth launch then finishes at once.
		goOffline();
		assertTrue(Robolectric.buildActivity(ScreenOffActivity.class).setup().get().isFinishing());
	}

	@Test
	public void splashShowsOverTheLockScreenWithAdsWhenOnline() {
		grantAdmin();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The 600 ms moves past the splash's timer; while online the splash must still be open
		// afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(splash.isFinishing());
		int flags = splash.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
		assertNotNull(splash.findViewById(R.id.ad_view).getBackground());
	}

	@Test
	public void splashFinishesWhenOffline() {
		grantAdmin();
		goOffline();
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		Activity splash = controller.get();
		// A null background means no banner was loaded while offline.
		assertNull(splash.findViewById(R.id.ad_view).getBackground());
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(splash.isFinishing());
		controller.pause().stop().destroy();
		// Destroying the splash after it finished must not have killed the process.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void adminReceiverIsRegisteredWithTheForceLockPolicy() throws Exception {
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
				new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()),
				PackageManager.GET_META_DATA);
		// Exactly one receiver in this package answers the enable action, so the manifest entry
		// and its meta-data are what DeviceAdminInfo parses next.
		assertEquals(1, receivers.size());
		DeviceAdminInfo info = new DeviceAdminInfo(app, receivers.get(0));
		assertEquals(admin, info.getComponent());
		assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
	}
}
