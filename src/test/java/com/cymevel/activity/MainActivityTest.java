/*
 * Robolectric tests of the settings screen. Each test builds MainActivity, clicks its views and
 * then checks the shared preferences, started services and activities, dialogs, notifications and
 * toasts that are left behind. Preferences saved before launch set the first checkbox states, and
 * a second launch in the same test reads what the first one wrote. Dialogs are reached through
 * ShadowDialog.getLatestDialog. The colour tests inflate the notification's RemoteViews so the
 * text colours can be read back.
 */
package com.cymevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cymevel.colorpicker.ColorPickerDialog;
import com.cymevel.common.SharedPreferencesUtility;
import com.cymevel.screenon.R;
import com.cymevel.service.DeviceAdminSampleReceiver;
import com.cymevel.service.ScreenOffService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() runs create, start, postCreate, resume and visible, so everything the activity does
	 * at launch is already recorded when this returns.
	 */
	private MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private boolean pref(String key) {
		// A key that was never saved reads as false.
		return SharedPreferencesUtility.getBooleanPreferences(key, false, app);
	}

	@Test
	public void launchSetsCheckboxesStartsServiceAsksForAdminAndLoadsBanner() {
		SharedPreferencesUtility.savePreferences("KEY_SHAKE_OFF", true, app);
		SharedPreferencesUtility.savePreferences("KEY_DELAY_LOCKING", true, app);
		MainActivity activity = launch();

		assertTrue(((CheckBox) activity.findViewById(R.id.shake_off_chk)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.chkDelayLocking)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.screen_off_chk)).isChecked());
		// No running services are reported here, so launch must start ScreenOffService.
		assertEquals(ScreenOffService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent admin = shadowOf(activity).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		assertEquals(new ComponentName(app, DeviceAdminSampleReceiver.class),
				admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// The banner gets a background only once an ad is loaded, so a non-null background shows a
		// load was requested.
		assertNotNull(activity.findViewById(R.id.ad_view).getBackground());
	}

	@Test
	public void launchWithServiceRunningAndAdminActiveStartsAndAsksNothing() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, ScreenOffService.class);
		// With the service reported as running and the admin active, launch is expected to start
		// neither the service nor the admin request.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, DeviceAdminSampleReceiver.class));
		MainActivity activity = launch();

		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void eachCheckboxIsSavedAtOnceAndSurvivesRelaunch() {
		MainActivity activity = launch();
		// The two arrays are paired by index: each box click must save true under the key at the
		// same position.
		int[] boxes = { R.id.screen_off_chk, R.id.shake_off_chk, R.id.chkDelayLocking };
		String[] keys = { "KEY_DOWN_SCREEN_OFF", "KEY_SHAKE_OFF", "KEY_DELAY_LOCKING" };
		for (int i = 0; i < boxes.length; i++) {
			activity.findViewById(boxes[i]).performClick();
			// The key is passed as the assertion message, so a failure names the preference that
			// wasn't saved.
			assertTrue(keys[i], pref(keys[i]));
		}
		// These two boxes open a time dialog, which is left open, yet their preferences must still
		// read true.
		activity.findViewById(R.id.screen_on_chk).performClick();
		activity.findViewById(R.id.shake_on_chk).performClick();
		assertTrue(pref("KEY_UP_SCREEN_ON") && pref("KEY_SHAKE_ON"));

		// The second launch reads only shared preferences, so all five boxes must come back
		// checked.
		MainActivity again = launch();
		for (int id : new int[] { R.id.screen_off_chk, R.id.shake_off_chk, R.id.chkDelayLocking,
				R.id.screen_on_chk, R.id.shake_on_chk }) {
			assertTrue(((CheckBox) again.findViewById(id)).isChecked());
		}
	}

	@Test
	public void timeDialogOkTakesTheHoursCancelKeepsThemAndStopSavesThem() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		// Checking screen-on opens the time dialog; OK must take 8 and 22 and close it.
		activity.findViewById(R.id.screen_on_chk).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TimePicker) dialog.findViewById(R.id.from_timePicker)).setCurrentHour(8);
		((TimePicker) dialog.findViewById(R.id.to_timePicker)).setCurrentHour(22);
		dialog.findViewById(R.id.btnOK).performClick();
		assertFalse(dialog.isShowing());

		// The shake-on dialog opens on hour 8, so the hours taken by OK are shared between the two
		// dialogs.
		activity.findViewById(R.id.shake_on_chk).performClick();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(8, (int) ((TimePicker) dialog.findViewById(R.id.from_timePicker)).getCurrentHour());
		((TimePicker) dialog.findViewById(R.id.from_timePicker)).setCurrentHour(3);
		// Cancel must drop the 3 just set and keep 8.
		dialog.findViewById(R.id.btnCancel).performClick();

		// Reading with default 6 still gives 6, so nothing has been saved before the activity
		// stops.
		assertEquals(6, SharedPreferencesUtility.getIntPreferences("FROM_HOUR", 6, app));
		// Stopping saves the hours kept from OK: 8 for FROM_HOUR and 22 for TO_HOUR.
		controller.pause().stop();
		assertEquals(8, SharedPreferencesUtility.getIntPreferences("FROM_HOUR", 6, app));
		assertEquals(22, SharedPreferencesUtility.getIntPreferences("TO_HOUR", 0, app));
	}

	@Test
	public void notificationCheckboxPostsOngoingNotificationOpeningScreenOffAndUncheckCancels() {
		MainActivity activity = launch();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		activity.findViewById(R.id.chkEnableNofification).performClick();
		// The notification is posted under id 0, which the uncheck step later cancels.
		Notification n = shadowOf(manager).getNotification(0);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(R.layout.notification_layout, n.contentView.getLayoutId());
		assertEquals(ScreenOffActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(pref("KEY_NOTIFICATION"));

		activity.findViewById(R.id.chkEnableNofification).performClick();
		assertNull(shadowOf(manager).getNotification(0));
	}

	/**
	 * Opens the picker from the given swatch, sets the three bars and presses OK, which must close
	 * the dialog.
	 */
	private void pickColour(MainActivity activity, int swatch, int red, int green, int blue) {
		activity.findViewById(swatch).performClick();
		ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seek_red)).setProgress(red);
		((SeekBar) dialog.findViewById(R.id.seek_green)).setProgress(green);
		((SeekBar) dialog.findViewById(R.id.seek_blue)).setProgress(blue);
		dialog.findViewById(R.id.btnColorOK).performClick();
		assertFalse(dialog.isShowing());
	}

	private int textColour(Notification n, int id) {
		// apply inflates the RemoteViews into a real view tree so that a TextView's current colour
		// can be read.
		View view = n.contentView.apply(app, null);
		return ((TextView) view.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void pickedColourPaintsSwatchIsSavedAndRepostsNotificationOnlyWhenEnabled() {
		MainActivity activity = launch();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// This is Color.rgb(0, 255, 0) with alpha 0xFF, the value the dialog hands over for those
		// bar values.
		int green = 0xFF00FF00;
		pickColour(activity, R.id.imgTitleColor, 0, 255, 0);
		assertEquals(green, ((ColorDrawable) activity.findViewById(R.id.imgTitleColor).getBackground()).getColor());
		assertEquals(green, SharedPreferencesUtility.getIntPreferences("KEY_TITLE_COLOR", 0, app));
		// The notification box is still unchecked, so picking a colour must save it without
		// posting anything.
		assertNull(shadowOf(manager).getNotification(0));

		activity.findViewById(R.id.chkEnableNofification).performClick();
		pickColour(activity, R.id.imgDescriptionColor, 16, 32, 48);
		// 16, 32 and 48 are 0x10, 0x20 and 0x30, so with full alpha the colour is 0xFF102030.
		int description = 0xFF102030;
		assertEquals(description, SharedPreferencesUtility.getIntPreferences("KEY_DESCRIPTION_COLOR", 0, app));
		// The reposted notification must use both saved colours, including the title colour picked
		// before notifications were enabled.
		Notification n = shadowOf(manager).getNotification(0);
		assertEquals(green, textColour(n, R.id.tvTitle));
		assertEquals(description, textColour(n, R.id.tvDescription));
	}

	@Test
	public void rateOpensTheStoreOrToastsWithoutOne() {
		MainActivity activity = launch();
		// This removes the admin request started at launch, so the next started intent comes from
		// the rate button.
		shadowOf(activity).getNextStartedActivity();
		activity.findViewById(R.id.rate_btn).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.cymevel.screenon", market.getDataString());

		// checkActivities(true) makes startActivity throw when no activity resolves the intent;
		// the activity is expected to catch this and show the toast.
		shadowOf(app).checkActivities(true);
		activity.findViewById(R.id.rate_btn).performClick();
		assertEquals(app.getString(R.string.couldnt_launch_market), ShadowToast.getTextOfLatestToast());
	}
}
