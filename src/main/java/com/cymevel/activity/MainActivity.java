/*
 * Settings screen for the screen on/off features. On creation it requests device admin if not yet
 * granted, starts ScreenOffService if it is not running, loads each flag, colour and hour from
 * SharedPreferencesUtility into fields, and mirrors the flags onto the checkboxes. Each checkbox
 * click writes its new state straight back to preferences. Enabling screen-on or shake-on also
 * opens a dialog for the from/to hours, and the notification box posts or cancels an ongoing
 * notification. Colour picks come back through onColorChanged, which uses isTitle to decide which
 * colour to store and then re-posts the notification. The hours are only persisted in onStop,
 * which also broadcasts every flag and both hours under Constants.ACTION_CHANGE.
 */
package com.cymevel.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cymevel.colorpicker.ColorPickerDialog;
import com.cymevel.common.CommonFunctions;
import com.cymevel.common.Constants;
import com.cymevel.common.SharedPreferencesUtility;
import com.cymevel.screenon.R;
import com.cymevel.service.ScreenOffService;

public class MainActivity extends Activity implements
		ColorPickerDialog.OnColorChangedListener {
	private CheckBox chkDownOff;
	private CheckBox chkUpOn;
	private CheckBox chkShakeOn;
	private CheckBox chkShakeOff;
	private CheckBox chkEnableNofification;
	private CheckBox chkDelayLocking;

	private Button 	btnRate;

	/**
	 * In-memory copies of the stored flags, loaded in onCreate and updated by each checkbox
	 * listener. onStop broadcasts these fields rather than rereading preferences, so they must
	 * stay in step with the checkboxes.
	 */
	private boolean hasCheckScreenOff;
	private boolean hasCheckScreenOn;
	private boolean hasCheckShakeOn;
	private boolean hasCheckShakeOff;
	private boolean hasCheckEnableNotification;
	private boolean hasCheckDelayLocking;

	/**
	 * Text colours applied to the notification's title and description views. They default to
	 * Color.BLUE and Color.RED when nothing is stored.
	 */
	private int colorTitle;
	private int colorDescription;

	/**
	 * The time window shown in the time dialog, defaulting to 6:00 and 0:00. The dialog's OK
	 * button updates only the hour fields, which are saved and broadcast in onStop. The minute
	 * fields only seed the pickers.
	 */
	private int from_hour;
	private int from_minute;
	private int to_hour;
	private int to_minute;

	private Context context;
	/**
	 * Tells onColorChanged which colour the open picker is editing: true for the title, false for
	 * the description.
	 */
	private boolean isTitle = false;
	private ImageView imgTitleColor;
	private ImageView imgDescriptionColor;

	private ColorPickerDialog mDialog;
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context is used for preferences, the service check and the broadcast in
		// onStop. Dialogs and the admin request still pass this activity.
		context = getApplicationContext();

		setContentView(R.layout.activity_main);
		
		chkDownOff 		= (CheckBox) findViewById(R.id.screen_off_chk);
		chkUpOn 		= (CheckBox) findViewById(R.id.screen_on_chk);
		chkShakeOff 	= (CheckBox) findViewById(R.id.shake_off_chk);
		chkShakeOn 		= (CheckBox) findViewById(R.id.shake_on_chk);
		chkEnableNofification = (CheckBox) findViewById(R.id.chkEnableNofification);
		chkDelayLocking = (CheckBox) findViewById(R.id.chkDelayLocking);
		btnRate 	= (Button) 	findViewById(R.id.rate_btn);
		
		imgTitleColor 		= (ImageView) findViewById(R.id.imgTitleColor);
		imgDescriptionColor = (ImageView) findViewById(R.id.imgDescriptionColor);
		
		
		String[] levels = getResources().getStringArray(R.array.levels);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.level_dropdown_item, levels);
		adapter.setDropDownViewResource(R.layout.level_spinner_dropdown_item);
		

		btnRate.setOnClickListener(btnRateOnClick);
		chkUpOn.setOnClickListener(chkUpOnOnClick);
		chkDownOff.setOnClickListener(chkDownOffOnClick);
		chkShakeOff.setOnClickListener(chkShakeOffOnClick);
		chkShakeOn.setOnClickListener(chkShakeOnOnClick);
		chkEnableNofification.setOnClickListener(chkEnableNotificationOnClick);
		chkDelayLocking.setOnClickListener(chkDelayLockingOnClick);
		imgTitleColor.setOnClickListener(imgTitleColorOnClick);
		imgDescriptionColor.setOnClickListener(imgDescriptionColorOnClick);

		// Without admin rights the activity asks for them through CommonFunctions each time it is
		// created, and it goes on building the screen either way.
		boolean isActiveAdmin = CommonFunctions.isActiveAdmin(context);
		if (!isActiveAdmin) {
			CommonFunctions.activeAdmin(MainActivity.this);
		}

		// ScreenOffService is started only when CommonFunctions reports it is not already running,
		// so reopening the settings does not issue a second start.
		boolean isMyServiceRunning = CommonFunctions.isMyServiceRunning(
				ScreenOffService.class, context);
		if (!isMyServiceRunning) {
			Intent i = new Intent(context, ScreenOffService.class);
			startService(i);
		}

		// On first run every flag is false, the colours are blue and red, and the window is 6:00
		// to 0:00.
		hasCheckScreenOff = SharedPreferencesUtility.getBooleanPreferences(
				Constants.KEY_DOWN_SCREEN_OFF, false, context);
		hasCheckScreenOn = SharedPreferencesUtility.getBooleanPreferences(
				Constants.KEY_UP_SCREEN_ON, false, context);
		hasCheckShakeOn = SharedPreferencesUtility.getBooleanPreferences(
				Constants.KEY_SHAKE_ON, false, context);
		hasCheckShakeOff = SharedPreferencesUtility.getBooleanPreferences(
				Constants.KEY_SHAKE_OFF, false, context);
		hasCheckEnableNotification = SharedPreferencesUtility.getBooleanPreferences(
				Constants.KEY_NOTIFICATION, false, context);
		hasCheckDelayLocking = SharedPreferencesUtility.getBooleanPreferences(
				Constants.KEY_DELAY_LOCKING, false, context);
		colorTitle = SharedPreferencesUtility.getIntPreferences(
				Constants.KEY_TITLE_COLOR, Color.BLUE, context);
		colorDescription = SharedPreferencesUtility.getIntPreferences(
				Constants.KEY_DESCRIPTION_COLOR, Color.RED, context);
		from_hour = SharedPreferencesUtility.getIntPreferences(
				Constants.FROM_HOUR, 6, context);
		from_minute = SharedPreferencesUtility.getIntPreferences(
				Constants.FROM_MINUTE, 0, context);
		to_hour = SharedPreferencesUtility.getIntPreferences(Constants.TO_HOUR,
				0, context);
		to_minute = SharedPreferencesUtility.getIntPreferences(
				Constants.TO_MINUTE, 0, context);

		// setChecked does not fire OnClickListener, so restoring state here neither writes
		// preferences nor opens the time dialog or touches the notification.
		chkDownOff.setChecked(hasCheckScreenOff);
		chkUpOn.setChecked(hasCheckScreenOn);
		chkShakeOn.setChecked(hasCheckShakeOn);
		chkShakeOff.setChecked(hasCheckShakeOff);
		chkEnableNofification.setChecked(hasCheckEnableNotification);
		chkDelayLocking.setChecked(hasCheckDelayLocking);

		mAdView = (AdView) findViewById(R.id.ad_view);
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("YOUR_TEST_DEVICE_ID")
		.build();
		mAdView.loadAd(adRequest);
	}

	/**
	 * showDialogColor only builds and shows the picker, so isTitle is set before the user can
	 * choose a colour and onColorChanged reads it.
	 */
	private OnClickListener imgDescriptionColorOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			showDialogColor(colorDescription);
			isTitle = false;
		}
	};
	private OnClickListener imgTitleColorOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			showDialogColor(colorTitle);
			isTitle = true;
		}
	};

	private OnClickListener chkDownOffOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hasCheckScreenOff = ((CheckBox) v).isChecked();
			SharedPreferencesUtility.savePreferences(Constants.KEY_DOWN_SCREEN_OFF,
					hasCheckScreenOff, context);
		}
	};

	private OnClickListener chkUpOnOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The new state is saved first. Only checking the box, not unchecking it, opens the
			// time dialog, whose hours reach the rest of the app when onStop runs.
			hasCheckScreenOn = ((CheckBox) v).isChecked();
			SharedPreferencesUtility.savePreferences(Constants.KEY_UP_SCREEN_ON,
					hasCheckScreenOn, context);
			if (hasCheckScreenOn) {
				dialogChooseTimeAlive();
			}
		}
	};

	private OnClickListener chkShakeOnOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hasCheckShakeOn = ((CheckBox) v).isChecked();
			SharedPreferencesUtility.savePreferences(Constants.KEY_SHAKE_ON,
					hasCheckShakeOn, context);
			if(hasCheckShakeOn){
				dialogChooseTimeAlive();
			}
		}
	};

	private OnClickListener chkShakeOffOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hasCheckShakeOff = ((CheckBox) v).isChecked();
			SharedPreferencesUtility.savePreferences(Constants.KEY_SHAKE_OFF,
					hasCheckShakeOff, context);
		}
	};
	
	private OnClickListener chkEnableNotificationOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The notification follows the box at once: it is posted when the box is checked and
			// cancelled when it is unchecked, both under notification id 0.
			hasCheckEnableNotification = ((CheckBox) v).isChecked();
			SharedPreferencesUtility.savePreferences(Constants.KEY_NOTIFICATION,	hasCheckEnableNotification, context);
			
			if(!hasCheckEnableNotification){
				cancelNotification();
			}else{
				createNotification();
			}
		}
	};
	
	private OnClickListener chkDelayLockingOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hasCheckDelayLocking = ((CheckBox) v).isChecked();
			SharedPreferencesUtility.savePreferences(Constants.KEY_DELAY_LOCKING,	hasCheckDelayLocking, context);
		}
	};

	private OnClickListener btnRateOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			launchMarket();
		}
	};

	/**
	 * Opens the store listing for this package through a market: URI. When no app can handle it,
	 * startActivity throws ActivityNotFoundException and a toast is shown instead.
	 */
	private void launchMarket() {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(myAppLinkToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.couldnt_launch_market, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A new picker is built on every call, seeded with the current colour, with this activity as
	 * its listener so the choice lands in onColorChanged.
	 */
	protected void showDialogColor(int color) {
		mDialog = new ColorPickerDialog(MainActivity.this, color);
		mDialog.setOnColorChangedListener(this);
		mDialog.show();
	}

	/**
	 * Shows two 24-hour pickers preset from the stored window. OK copies the picked hours into
	 * from_hour and to_hour and closes the dialog; Cancel closes it without changes. Nothing is
	 * written to preferences here, since the hours are saved in onStop.
	 */
	private void dialogChooseTimeAlive() {
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.setContentView(R.layout.dialog_time_live);
		dialog.setTitle(getResources().getString(R.string.choose_time_alive));
		final TimePicker timePickerFrom = (TimePicker) dialog
				.findViewById(R.id.from_timePicker);
		final TimePicker timePickerTo = (TimePicker) dialog
				.findViewById(R.id.to_timePicker);
		timePickerFrom.setIs24HourView(true);
		timePickerFrom.setCurrentHour(from_hour);
		timePickerFrom.setCurrentMinute(from_minute);

		timePickerTo.setIs24HourView(true);
		timePickerTo.setCurrentHour(to_hour);
		timePickerTo.setCurrentMinute(to_minute);

		Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				from_hour = timePickerFrom.getCurrentHour();
				to_hour = timePickerTo.getCurrentHour();
				dialog.dismiss();
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}


	/**
	 * Builds the notification from a RemoteViews layout coloured with colorTitle and
	 * colorDescription. Tapping it opens ScreenOffActivity.
	 */
	private void createNotification() {
		// Prepare intent which is triggered if the
		// notification is selected
		Intent intent = new Intent(this, ScreenOffActivity.class);
		// The request code is the current time in milliseconds truncated to int, so successive
		// calls normally get different codes rather than sharing one PendingIntent.
		PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);

		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_layout);
		views.setTextColor(R.id.tvTitle, colorTitle);
		views.setTextColor(R.id.tvDescription, colorDescription);
		Notification n = new NotificationCompat.Builder(this)
				.setContentTitle(getString(R.string.screenoff_and_clock))
				.setContentText(getString(R.string.subject_screenoff))
				.setSmallIcon(R.drawable.screen)
				.setContent(views)
				.setContentIntent(pIntent)
				.build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The notification is marked ongoing and posted under id 0, the same id cancelNotification
		// removes, so re-posting replaces it instead of adding a second one.
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(0, n);
	}
	
	private void cancelNotification(){
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}

	@Override
	public void onColorChanged(int color) {
		// isTitle picks which swatch, field and key receive the colour. For example, after a tap
		// on the title swatch the chosen colour goes to imgTitleColor, colorTitle and
		// KEY_TITLE_COLOR.
		if(isTitle){
			imgTitleColor.setBackgroundColor(color);
			colorTitle = color;
			SharedPreferencesUtility.savePreferences(Constants.KEY_TITLE_COLOR,
					colorTitle, context);
			
		}else{
			imgDescriptionColor.setBackgroundColor(color);
			colorDescription = color;
			SharedPreferencesUtility.savePreferences(Constants.KEY_DESCRIPTION_COLOR,
					colorDescription, context);
		}
		// The notification is cancelled and, when enabled, posted again so the custom layout picks
		// up the new colour.
		cancelNotification();
		if(hasCheckEnableNotification) createNotification();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		// Runs each time the activity leaves the screen. It sends the current flags and hours as
		// one broadcast, then persists the hours. The notification flag and the minutes are not in
		// the extras, and receivers get the hours before preferences hold them.
		Intent intent = new Intent();
		intent.setAction(Constants.ACTION_CHANGE);
		intent.putExtra(Constants.KEY_UP_SCREEN_ON, hasCheckScreenOn);
		intent.putExtra(Constants.KEY_DOWN_SCREEN_OFF, hasCheckScreenOff);
		intent.putExtra(Constants.KEY_SHAKE_ON, hasCheckShakeOn);
		intent.putExtra(Constants.KEY_SHAKE_OFF, hasCheckShakeOff);
		intent.putExtra(Constants.KEY_DELAY_LOCKING, hasCheckDelayLocking);
		intent.putExtra(Constants.FROM_HOUR, from_hour);
		intent.putExtra(Constants.TO_HOUR, to_hour);
		context.sendBroadcast(intent);

		SharedPreferencesUtility.savePreferences(Constants.FROM_HOUR,
				from_hour, context);
		SharedPreferencesUtility.savePreferences(Constants.TO_HOUR,
				to_hour, context);
		super.onStop();
	}

}
