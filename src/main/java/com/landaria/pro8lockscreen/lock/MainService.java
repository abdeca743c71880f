package com.landaria.pro8lockscreen.lock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class MainService extends Service {

	private BroadcastReceiver screenOffReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("shnitzel", "whaaaaaaaaattt");
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(screenOffReceiver);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// SCREEN_OFF is only delivered to receivers registered at runtime, so it is registered
		// here rather than in the manifest, once for all start requests.
		if (screenOffReceiver == null) {
			IntentFilter screenOff = new IntentFilter();
			screenOff.addAction(Intent.ACTION_SCREEN_OFF);
			screenOffReceiver = new Broadcast();
			registerReceiver(screenOffReceiver, screenOff);
		}
	     // START_STICKY asks the system to restart the service after it is killed, restoring the
	     // listener.
	     return START_STICKY;
	}
}
