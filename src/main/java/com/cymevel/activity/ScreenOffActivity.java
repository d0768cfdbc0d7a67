/*
 * Short-lived screen that counts each launch in preferences and turns the screen off, locking
 * first and delaying the screen-off by 300 ms when delay-locking is enabled. Without device admin
 * it only requests admin and finishes. In onResume it stays only when a network is up and the
 * stored count has reached Constants.TimeScreenOff; it then loads the banner and starts an
 * interstitial load, and otherwise it finishes. On destroy, if both conditions still hold, it
 * shows or requests the interstitial and resets the count to zero.
 */
package com.cymevel.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.cymevel.common.CommonFunctions;
import com.cymevel.common.Constants;
import com.cymevel.common.SharedPreferencesUtility;
import com.cymevel.screenon.R;

public class ScreenOffActivity extends Activity {

	private Context context;
	private InterstitialAd mInterstitialAd;

	private AdView mAdView;
	/**
	 * Launch count read from and written to KEY_COUNT_SCREEN_OFF. It carries over between launches
	 * and is reset only in showAd.
	 */
	private int countScreenOff = 0;

	private boolean isDelayLocking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();

		setContentView(R.layout.activity_screen_off);

		mAdView = (AdView) findViewById(R.id.ad_view);

		boolean isActiveAdmin = CommonFunctions.isActiveAdmin(getApplicationContext());
		if (!isActiveAdmin) {
			CommonFunctions.activeAdmin(ScreenOffActivity.this);
			// Finishing in onCreate skips onResume, but onDestroy still runs. At that point
			// countScreenOff is 0 and mInterstitialAd is null, which requestNewInterstitial checks
			// for.
			finish();
		} else {

			countScreenOff = SharedPreferencesUtility.getIntPreferences(
					Constants.KEY_COUNT_SCREEN_OFF, 0, context);
			countScreenOff++;
			SharedPreferencesUtility.savePreferences(
					Constants.KEY_COUNT_SCREEN_OFF, countScreenOff, context);

			isDelayLocking = SharedPreferencesUtility
					.getBooleanPreferences(Constants.KEY_DELAY_LOCKING, false,
							context);

			initAd();
		}

	}

	/**
	 * Besides creating the interstitial, this method is where the screen is turned off, so the ad
	 * setup and the screen-off call both happen during onCreate.
	 */
	private void initAd() {

		// Create the interstitial.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

		// Set the AdListener.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
			}
		});

		// With delay locking, screenLock runs first and screenOff follows 300 ms later through a
		// Handler on the current thread. Without it, screenOff runs at once.
		if (isDelayLocking) {
			CommonFunctions.screenLock(context);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					CommonFunctions.screenOff(context);
				}
			}, 300);
		} else {
			CommonFunctions.screenOff(context);
		}

	}

	private void requestNewInterstitial() {
		// Request a new ad if one isn't already loaded.
		if (mInterstitialAd != null && !mInterstitialAd.isLoaded()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mInterstitialAd.loadAd(adRequest);
		}
	}

	private void showInterstitial() {
		// Show the ad if it's ready. Otherwise request one.
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			requestNewInterstitial();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (networkEnabled() && countScreenOff >= Constants.TimeScreenOff) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			requestNewInterstitial();
		}else{
			finish();
		}

	}

	/**
	 * Returns true as soon as Wi-Fi, then mobile, then the active network reports connected, and
	 * false when none does.
	 */
	public boolean networkEnabled() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// check Wi-Fi
		NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null && netInfo.isConnected())
			return true;

		// Check mobile
		netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (netInfo != null && netInfo.isConnected())
			return true;

		// other connects
		netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
			return true;

		return false;
	}

	/**
	 * Shows or requests the interstitial only when the threshold is met. The stored count is reset
	 * to 0 in the same step, so counting restarts even when no ad was loaded yet.
	 */
	private void showAd() {
		if (networkEnabled() && countScreenOff >= Constants.TimeScreenOff) {
			showInterstitial();
			countScreenOff = 0;
			SharedPreferencesUtility.savePreferences(
					Constants.KEY_COUNT_SCREEN_OFF, countScreenOff, context);
		}
	}

	@Override
	protected void onDestroy() {
		showAd();
		super.onDestroy();
	}
}
