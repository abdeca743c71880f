/*
 * Robolectric tests check how MainService and the boot receiver react to system broadcasts,
 * depending on the "lock_enabled" flag in the "gogonea" preferences. Each test writes the flag,
 * sends a broadcast and runs the main looper, then inspects the activities and services recorded
 * by the shadow application.
 */
package com.landaria.pro8lockscreen.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndReceiversTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Tests write "lock_enabled" with commit so the value is stored before the service or
		// receiver reads it.
		prefs = app.getSharedPreferences("gogonea", Context.MODE_PRIVATE);
	}

	private void screenOff() {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Broadcasts are delivered through the main looper, so it must be idled before the test
		// checks what was started.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void screenOffWhileServiceRunsBringsUpLockScreen() {
		prefs.edit().putBoolean("lock_enabled", true).commit();
		// a second start request keeps the one receiver
		ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).startCommand(0, 2);
		screenOff();
		Intent lock = shadowOf(app).getNextStartedActivity();
		assertEquals(IphoneLockscreenActivity.class.getName(), lock.getComponent().getClassName());
		// A second started activity here would mean a second screen-off receiver was registered.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Robolectric keeps one keyguard state for all keyguard locks
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		// The lock screen start should be paired with disabling the system keyguard.
		assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// Masking checks that all three flags are set, while other flags the code adds still pass.
		assertEquals(flags, lock.getFlags() & flags);

		service.destroy();
		screenOff();
		// After destroy, screen-off starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void screenOffWithLockDisabledStartsNothing() {
		prefs.edit().putBoolean("lock_enabled", false).commit();
		Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		screenOff();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void bootStartsServiceOnlyWhenLockEnabled() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// Boot delivery depends on a receiver declared for BOOT_COMPLETED, so its absence fails
		// here first.
		assertFalse(shadowOf(app).getReceiversForIntent(boot).isEmpty());

		app.sendBroadcast(boot);
		ShadowLooper.idleMainLooper();
		// The flag has not been written yet, so boot starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		prefs.edit().putBoolean("lock_enabled", true).commit();
		app.sendBroadcast(boot);
		ShadowLooper.idleMainLooper();
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
