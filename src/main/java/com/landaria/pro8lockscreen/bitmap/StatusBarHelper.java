/*
 * Keeps the lock screen's status bar views up to date: operator name, signal bars, wifi icon,
 * battery text and bar, and an optional clock. All of these views are looked up in
 * IphoneLockscreenActivity.rootView, which must be set before construction. Receivers feed battery
 * and network changes, a PhoneStateListener feeds signal strength, and ClockThread refreshes the
 * clock each minute through the UI thread. Call init before registerReceivers so the battery bar
 * width is known when the first battery broadcast arrives.
 */
package com.landaria.pro8lockscreen.bitmap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landaria.pro8lockscreen.R;
import com.landaria.pro8lockscreen.lock.IphoneLockscreenActivity;

import java.util.Calendar;
import java.util.Date;

public class StatusBarHelper {
	private Activity activity;
	private boolean use24HourFormat;
	private TextView clockView;
	private View batteryIconView;
	private ImageView wifiIconView;
	private TextView batteryLevelView;
	private TextView operatorNameView;
	private int batteryLevel;
	private boolean showClock;
	private boolean wifiConnected;
	private int batteryMaxWidth;
	private boolean initialized = false;
	private BroadcastReceiver batteryReceiver;
	private SignalListener signal;
	/**
	 * Registered for wifi network state changes. The icon shows only while the active network is
	 * wifi.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			// Having no active network also hides the icon.
			if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				updateWifi(true);
			} else {
				updateWifi(false);
			}

		}
	};

	public StatusBarHelper(Activity activity, boolean showClock) {
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once. The
		// level is used directly as a percentage.
		this.batteryReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				// A full battery also shows the charge icon.
				boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
						|| status == BatteryManager.BATTERY_STATUS_FULL;
				updateBattery(batteryLevel, isCharging);
			}
		};
		this.activity = activity;
		this.showClock = showClock;
		Typeface myFont = Typeface.createFromAsset(this.activity.getAssets(),
				"fonts/Helvetica LT 55 Roman.ttf");
		this.operatorNameView = (TextView) IphoneLockscreenActivity.rootView.findViewById(R.id.operator_name);
		this.operatorNameView.setTypeface(myFont);
		this.wifiIconView = (ImageView) IphoneLockscreenActivity.rootView.findViewById(R.id.wifi_icon);
		this.batteryLevelView = (TextView) IphoneLockscreenActivity.rootView.findViewById(R.id.battery_level);
		this.batteryLevelView.setTypeface(myFont);
		this.batteryIconView = IphoneLockscreenActivity.rootView.findViewById(R.id.battery_icon);
		this.clockView = (TextView) IphoneLockscreenActivity.rootView.findViewById(R.id.clock);
		// With showClock false the clock view is hidden and init never starts ClockThread.
		if (this.showClock) {
			this.clockView.setTypeface(myFont);
		} else {
			this.clockView.setVisibility(View.GONE);
		}
		Log.d("status", "constructor");
	}

	public void registerReceivers() {
		this.activity.registerReceiver(this.batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		this.activity.registerReceiver(this.networkReceiver, new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	/**
	 * The IllegalArgumentException for a receiver that is not registered is swallowed, so calling
	 * this twice or before registerReceivers does not throw. ClockThread is not stopped here.
	 */
	public void unregisterReceivers() {
		try {
			this.activity.unregisterReceiver(this.batteryReceiver);
		} catch (IllegalArgumentException ignored) {
		}

		try {
			this.activity.unregisterReceiver(this.networkReceiver);
		} catch (IllegalArgumentException ignored) {
		}

		// Stops the signal listener that init started.
		if (this.signal != null) {
			((TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE))
					.listen(this.signal, PhoneStateListener.LISTEN_NONE);
		}

	}

	public void init() {
		SharedPreferences s = this.activity.getSharedPreferences("gogonea", Context.MODE_PRIVATE);
		Log.d("status", "init");
		// The flag turns repeated calls into a no-op, so each instance starts one signal listener
		// and at most one ClockThread.
		if (!this.initialized) {
			TelephonyManager tm = (TelephonyManager) this.activity
					.getSystemService(Context.TELEPHONY_SERVICE);
			this.signal = new SignalListener();
			tm.listen(this.signal, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			DisplayMetrics dm = this.activity.getResources().getDisplayMetrics();
			// Converts 27 dp to pixels: densityDpi 320 gives factor 2.0 and a full bar of 54 px.
			float factor = (float) dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
			this.batteryMaxWidth = (int) (27.0F * factor);
			if (this.showClock) {
				// Any stored value other than "24", which is also the default, selects 12-hour
				// format.
				String format = s.getString(this.activity
						.getString(R.string.preferences_time_format_key),
						"24");
				this.use24HourFormat = format.equals("24");
				this.updateClock();
				new ClockThread().start();
			}

			this.initialized = true;
		}

	}

	private void updateBattery(int level, boolean charging) {
		this.batteryLevelView.setText(Integer.toString(this.batteryLevel)
				+ "%");
		View batteryIconBg = IphoneLockscreenActivity.rootView.findViewById(R.id.battery_icon_bg);
		LinearLayout.LayoutParams batteryParams = (LinearLayout.LayoutParams) batteryIconBg
				.getLayoutParams();
		// The width scales with the level, rounded down: 54 px at 45% gives 54*45/100 = 24 px.
		// batteryMaxWidth stays 0 until init runs, so an earlier broadcast collapses the bar.
		batteryParams.width = this.batteryMaxWidth * level / 100;
		batteryIconBg.setLayoutParams(batteryParams);
		if (charging) {
			((ImageView) IphoneLockscreenActivity.rootView.findViewById(R.id.battery_charge))
					.setImageResource(R.drawable.battery_charge_on);
		} else {
			((ImageView) IphoneLockscreenActivity.rootView.findViewById(R.id.battery_charge))
					.setImageResource(R.drawable.battery_charge);
		}

	}

	/**
	 * Lights bars 1 through level and dims the rest. 0 turns all five off, and any level above 5
	 * lights all five.
	 */
	private void updateSignal(int level) {
		((ImageView) IphoneLockscreenActivity.rootView.findViewById(R.id.signal_level_1))
				.setImageResource(level >= 1 ? R.drawable.signal_on
						: R.drawable.signal_off);
		((ImageView) IphoneLockscreenActivity.rootView.findViewById(R.id.signal_level_2))
				.setImageResource(level >= 2 ? R.drawable.signal_on
						: R.drawable.signal_off);
		((ImageView) IphoneLockscreenActivity.rootView.findViewById(R.id.signal_level_3))
				.setImageResource(level >= 3 ? R.drawable.signal_on
						: R.drawable.signal_off);
		((ImageView) IphoneLockscreenActivity.rootView.findViewById(R.id.signal_level_4))
				.setImageResource(level >= 4 ? R.drawable.signal_on
						: R.drawable.signal_off);
		((ImageView) IphoneLockscreenActivity.rootView.findViewById(R.id.signal_level_5))
				.setImageResource(level >= 5 ? R.drawable.signal_on
						: R.drawable.signal_off);
	}

	private void updateWifi(boolean connected) {
		this.wifiConnected = connected;
		this.wifiIconView.setVisibility(connected ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads the time on the calling thread, which may be ClockThread, and posts only the view
	 * update to the UI thread. In 12-hour mode five past noon shows as 12:05 PM. In 24-hour mode
	 * hours and minutes are zero-padded.
	 */
	public void updateClock() {
		int rawHour = this.use24HourFormat ? Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
				: Calendar.getInstance().get(Calendar.HOUR);
		// Calendar.HOUR reports noon and midnight as 0
		if (!this.use24HourFormat && rawHour == 0) {
			rawHour = 12;
		}
		final int hour = rawHour;
		final int minute = Calendar.getInstance().get(Calendar.MINUTE);
		final int ampm = Calendar.getInstance().get(Calendar.AM_PM);
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (use24HourFormat) {
					clockView.setText(String.format("%02d:%02d", hour, minute));
				} else {
					clockView.setText(String.format("%d:%02d %s", hour, minute,
							ampm == Calendar.AM ? "AM" : "PM"));
				}

			}
		});
	}

	/**
	 * Refreshes the clock until the activity is finishing. At 45.3 s past a minute it sleeps 60000
	 * - 45300 + 1000 = 15700 ms. isFinishing is checked only after each wake, so the loop can run
	 * up to about a minute after finishing starts. An interrupt ends it.
	 */
	public class ClockThread extends Thread {
		public void run() {
			try {
				while (!activity.isFinishing()) {
					updateClock();
					// wake up about one second after the next full minute
					sleep(60000L - (new Date()).getTime() % 60000L + 1000L);
				}
			} catch (InterruptedException ignored) {
			}

		}
	}

	/**
	 * Maps the GSM signal strength, an ASU value from 0 to 31 where 99 means unknown, to a number
	 * of bars. It also shows the operator name, or "No Network" when the name is null or empty.
	 * Values 0 to 2 and 99 give no bars, 3 to 5 give two, 6 to 7 give three, 8 to 11 give four,
	 * and 12 or more give five.
	 */
	public final class SignalListener extends PhoneStateListener {
		public final void onSignalStrengthsChanged(SignalStrength signal) {
			super.onSignalStrengthsChanged(signal);
			TelephonyManager tm = (TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE);
			int level = signal.getGsmSignalStrength();
			String name = tm.getNetworkOperatorName();
			if (name == null || name.length() == 0) {
				name = "No Network";
			}

			operatorNameView.setText(name);
			if (level > 2 && level != 99) {
				if (level < 12) {
					if (level < 8) {
						if (level < 6) {
							if (level < 3) {
								updateSignal(1);
							} else {
								updateSignal(2);
							}
						} else {
							updateSignal(3);
						}
					} else {
						updateSignal(4);
					}
				} else {
					updateSignal(5);
				}
			} else {
				updateSignal(0);
			}

		}
	}
}
