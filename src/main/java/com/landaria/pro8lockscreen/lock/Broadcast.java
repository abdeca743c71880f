/*
 * Shows IphoneLockscreenActivity instead of the system keyguard each time the screen turns off
 * while the lock-enabled preference (default false) is set; MainService registers it for
 * SCREEN_OFF.
 */
package com.landaria.pro8lockscreen.lock;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.landaria.pro8lockscreen.R;

public class Broadcast extends BroadcastReceiver {
 
 @Override
 public void onReceive(Context context, Intent intent) {
  
	  SharedPreferences preferences = context.getSharedPreferences("gogonea", Context.MODE_PRIVATE);
	  boolean lockEnabled = preferences.getBoolean(context.getString(R.string.preferences_lock_enabled_key), false);
	  
  if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && lockEnabled){
	  KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	  // Turns off the system keyguard so that only the custom lock screen appears.
	  keyguardManager.newKeyguardLock("keyguard").disableKeyguard();
	  
   Intent lockScreen = new Intent(context, IphoneLockscreenActivity.class);
   // NEW_TASK is required when starting from a receiver context; CLEAR_TOP with SINGLE_TOP reuses
   // a running lock screen rather than stacking another.
   lockScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   lockScreen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
   lockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   context.startActivity(lockScreen);
  }
 }
}
