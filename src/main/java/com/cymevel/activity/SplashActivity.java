/*
 * Full-screen activity shown over the lock screen. When device admin is active it sets window
 * flags to show when locked, turn the screen on and dismiss the keyguard; if a network is up, it
 * also loads the banner and starts loading an interstitial. 500 ms later it finishes unless a
 * network is connected. Without admin it only requests activation and stays open. It reuses the
 * activity_screen_off layout and the same ad and network helpers as ScreenOffActivity.
 */
package com.cymevel.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.cymevel.common.CommonFunctions;
import com.cymevel.screenon.R;

public class SplashActivity extends Activity {

	private InterstitialAd mInterstitialAd;
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_screen_off);

		mAdView = (AdView) findViewById(R.id.ad_view);

		boolean isActiveAdmin = CommonFunctions
				.isActiveAdmin(getApplicationContext());
		if (!isActiveAdmin) {
			CommonFunctions.activeAdmin(SplashActivity.this);
		} else {
			// setFlags receives the same value as both flags and mask, so all four flags are
			// switched on and no other window flags change.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

			if (networkEnabled()) {
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
				initAd();
				// An ad has just been created here and is not yet loaded, so this call falls
				// through to requestNewInterstitial and only starts the load.
				showInterstitial();
			}

			// Connectivity is checked again after the delay, so losing the connection within the
			// first 500 ms also closes the screen. With a network up, nothing in this class
			// finishes it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!networkEnabled()) {
						finish();
					}
				}
			}, 500);
		}
		
	}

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

	/**
	 * Same order as in ScreenOffActivity: Wi-Fi, then mobile, then the active network. It returns
	 * true at the first one that is connected and false when none is.
	 */
	public boolean networkEnabled() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// check Wi-Fi
		NetworkInfo netInfo = conMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
