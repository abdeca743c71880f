/*
 * Holds app-wide state: a static self reference set in onCreate, and two objects built lazily on
 * first request, an AssetConfig loaded once from the assets and one keyguard lock.
 */
package com.landaria.pro8lockscreen;

import android.app.Application;
import android.app.KeyguardManager;

import com.config.AssetConfig;

public class MyApplication extends Application {

	private AssetConfig config = null;
	private KeyguardManager.KeyguardLock keyguardLock;
	private static MyApplication instance = null;
	public boolean keyguardDisabled = false;
	public boolean serviceRunning = false;

	

	@Override
	public void onCreate() {
		super.onCreate();
        instance = this;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public AssetConfig getConfig() {
		if (config == null) {
			config = new AssetConfig(getAssets());
			config.load();
		}
		return config;
	}
	
	/**
	 * One lock is kept and reused so that reenableKeyguard in the settings screen acts on the same
	 * lock that disableKeyguard used.
	 */
	public KeyguardManager.KeyguardLock getKeyguardLock() {
		if (keyguardLock == null) {
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("keyguard");
		}
		return keyguardLock;
	}
}
