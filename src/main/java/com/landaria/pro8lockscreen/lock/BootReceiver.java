/*
 * Starts MainService on any broadcast it receives, but only when the lock-enabled flag in the
 * "gogonea" preferences is true; a missing flag counts as false, so nothing starts.
 */
package com.landaria.pro8lockscreen.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.landaria.pro8lockscreen.R;

public class BootReceiver extends BroadcastReceiver {

	private SharedPreferences preferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		preferences = context.getSharedPreferences("gogonea", Context.MODE_PRIVATE);
		if(preferences.getBoolean(context.getString(R.string.preferences_lock_enabled_key), false)){
			Intent service = new Intent(context, MainService.class);
			context.startService(service);
		}
	}

}
