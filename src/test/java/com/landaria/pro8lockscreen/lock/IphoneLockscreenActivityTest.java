/*
 * Opens the lock-screen overlay under Robolectric and inspects it through the root view that the
 * activity publishes in a static field, covering clock and date, wallpaper choice, status bar,
 * swipe to unlock, the PIN pad, the camera drag, the control center and its toggles, and clean-up
 * when the activity ends. Each test writes its preferences to the "gogonea" file before open()
 * builds the activity. Gestures are replayed as touch events dispatched to the root view, and
 * where the overlay animates by posting from other threads, await() alternates short sleeps with
 * main-looper idles until the layout reaches its resting state.
 */
package com.landaria.pro8lockscreen.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.landaria.pro8lockscreen.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IphoneLockscreenActivityTest {

	private Application app;
	private SharedPreferences prefs;
	/**
	 * open() replaces this controller each time; a test that needs an earlier one saves it first.
	 */
	private ActivityController<IphoneLockscreenActivity> controller;

	/** Counts the cameras that are open and not yet released. */
	@Implements(Camera.class)
	public static class CountingCamera extends ShadowCamera {
		/**
		 * Static, so it survives between tests; the test using it resets it first.
		 */
		static int open;

		@Implementation
		protected static Camera open() {
			open++;
			// Each open counts up and delegates to the normal shadow; release counts down, so zero
			// means every camera opened was released.
			return ShadowCamera.open();
		}

		@Implementation
		protected void release() {
			open--;
			super.release();
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("gogonea", Context.MODE_PRIVATE);
	}

	private IphoneLockscreenActivity open() {
		// setup() runs create, start and resume; the idle then runs work the activity posted while
		// starting.
		controller = Robolectric.buildActivity(IphoneLockscreenActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	private static View view(int id) {
		// Lookups go through the static rootView, so they see whichever overlay the most recently
		// opened activity set.
		return IphoneLockscreenActivity.rootView.findViewById(id);
	}

	private static String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Sends one touch event to the overlay at window coordinates, as the window would. */
	private static void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// Dispatching to the root exercises the overlay's own touch routing, and the pooled event
		// is recycled afterwards.
		IphoneLockscreenActivity.rootView.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void drag(float fromX, float fromY, float toX, float toY) {
		touch(MotionEvent.ACTION_DOWN, fromX, fromY);
		// One midpoint move sits between down and up; a drag from x 10 to 80 sends 10, 45, 80 and
		// lifts at 80.
		touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
		touch(MotionEvent.ACTION_MOVE, toX, toY);
		touch(MotionEvent.ACTION_UP, toX, toY);
	}

	private static int[] centre(int id) {
		View v = view(id);
		int[] location = new int[2];
		v.getLocationInWindow(location);
		// Centre in window coordinates: a 100 by 40 view at (20, 700) yields (70, 720).
		return new int[] { location[0] + v.getWidth() / 2, location[1] + v.getHeight() / 2 };
	}

	/** Runs the main looper while the activity's animation threads post to it. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds, before the final assert reports
		// failure.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** The overlay's own message: a TextView added to the root until it has faded out. */
	private static boolean messageShown(String message) {
		ViewGroup root = IphoneLockscreenActivity.rootView;
		// Only direct children of the root are scanned, so a message nested deeper would not
		// count.
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof TextView && message.equals(((TextView) root.getChildAt(i)).getText().toString())) {
				return true;
			}
		}
		return false;
	}

	private static int leftMargin(int id) {
		return ((ViewGroup.MarginLayoutParams) view(id).getLayoutParams()).leftMargin;
	}

	private static int topMargin(int id) {
		return ((ViewGroup.MarginLayoutParams) view(id).getLayoutParams()).topMargin;
	}

	private static Bitmap wallpaperBitmap() {
		// The cast holds for wallpapers decoded to bitmaps; the main_bg fallback is checked by
		// resource id instead.
		return ((BitmapDrawable) view(R.id.inner_wrapper).getBackground()).getBitmap();
	}

	@Test
	public void showsTimeDateWeekAndChosenWallpaper() {
		// commit writes synchronously, so the values are in the file before open() starts the
		// activity.
		prefs.edit().putString("time_format", "24").putString("lock_wallpaper", "wallpaper2.png").commit();
		Calendar before = Calendar.getInstance();
		open();
		Calendar after = Calendar.getInstance();

		String time = text(R.id.clock_big);
		// Times taken before and after open bracket the clock, so a minute change during open
		// still passes.
		assertTrue(time, time.equals(String.format("%02d:%02d", before.get(Calendar.HOUR_OF_DAY), before.get(Calendar.MINUTE)))
				|| time.equals(String.format("%02d:%02d", after.get(Calendar.HOUR_OF_DAY), after.get(Calendar.MINUTE))));
		// The 24-hour format hides the AM/PM view.
		assertEquals(View.GONE, view(R.id.period).getVisibility());
		assertEquals(android.text.format.DateFormat.format("MMMM d", after.getTime()).toString(), text(R.id.date));

		int[] days = { R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday };
		int marked = 0;
		String today = android.text.format.DateUtils.getDayOfWeekString(after.get(Calendar.DAY_OF_WEEK),
				android.text.format.DateUtils.LENGTH_SHORTEST);
		for (int id : days) {
			// Each day label's parent holds the today marker as its first child; exactly one
			// marker may be visible, beside the shortest name of today's weekday.
			if (((ViewGroup) view(id).getParent()).getChildAt(0).getVisibility() == View.VISIBLE) {
				marked++;
				assertEquals(today, text(id));
			}
		}
		assertEquals(1, marked);

		// wallpaper2 is 96x170; the default wallpaper1 and main_bg are 90x160
		assertEquals(96, wallpaperBitmap().getWidth());
		assertEquals(170, wallpaperBitmap().getHeight());
	}

	@Test
	public void twelveHourClockShowsNoonAsTwelvePm() {
		TimeZone zone = TimeZone.getDefault();
		long day = 24 * 3600 * 1000L;
		// a zone in which it is now 12:30
		long offset = ((12 * 3600 + 30 * 60) * 1000L - System.currentTimeMillis() % day + 2 * day) % day;
		// Folding keeps the offset within plus or minus twelve hours.
		if (offset > day / 2) {
			offset -= day;
		}
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
		try {
			prefs.edit().putString("time_format", "12").commit();
			open();
			// startsWith "12:3" tolerates the minute moving on while the activity opens.
			assertTrue(text(R.id.clock_big), text(R.id.clock_big).startsWith("12:3"));
			assertEquals("PM", text(R.id.period));
			assertEquals(View.VISIBLE, view(R.id.period).getVisibility());
		} finally {
			// The default zone is JVM-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void wallpaperComesFromCustomFileOrFallsBackToMainBg() throws Exception {
		java.io.File file = java.io.File.createTempFile("wall", ".png");
		// A real PNG from the assets is copied to a temporary file so the custom path points at
		// decodable data.
		try (java.io.InputStream in = app.getAssets().open("wallpapers/wallpaper3.png")) {
			java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		prefs.edit().putString("lock_wallpaper", "custom").putString("lock_wallpaper_custom", file.getPath()).commit();
		IphoneLockscreenActivity activity = open();
		// the file is scaled and cropped to the screen
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), wallpaperBitmap().getWidth());
		assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight(), wallpaperBitmap().getHeight());

		// A name with no matching asset falls back to the main_bg drawable.
		prefs.edit().putString("lock_wallpaper", "missing.png").commit();
		open();
		Drawable background = view(R.id.inner_wrapper).getBackground();
		assertEquals(R.drawable.main_bg, shadowOf(background).getCreatedFromResId());
	}

	@Test
	public void statusBarShowsOperatorSignalWifiAndBattery() {
		// A sticky broadcast still reaches receivers registered later, so the activity sees level
		// 50 and status 2, BATTERY_STATUS_CHARGING, when it opens.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("status", 2));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperatorName("Operator");
		IphoneLockscreenActivity activity = open();

		SignalStrength strength = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
				Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-89).build())).build();
		// Signal and network change after open, then the Wi-Fi broadcast and the idle let the
		// activity's listeners update the bar.
		shadowOf(tm).setSignalStrength(strength);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		ShadowLooper.idleMainLooper();

		assertEquals(View.VISIBLE, view(R.id.status_bar_ct).getVisibility());
		assertEquals("Operator", text(R.id.operator_name));
		// -89 dBm is 12 asu: five bars
		int[] bars = { R.id.signal_level_1, R.id.signal_level_2, R.id.signal_level_3, R.id.signal_level_4, R.id.signal_level_5 };
		for (int id : bars) {
			assertEquals(R.drawable.signal_on, shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId());
		}
		assertEquals(View.VISIBLE, view(R.id.wifi_icon).getVisibility());
		assertEquals("50%", text(R.id.battery_level));
		// Full battery width is 27 dp in pixels; at 160 dpi that is 27, and 50 percent gives 27 *
		// 50 / 100 = 13 with integer division.
		int fullWidth = (int) (27 * activity.getResources().getDisplayMetrics().densityDpi / 160f);
		assertEquals(fullWidth * 50 / 100, view(R.id.battery_icon_bg).getLayoutParams().width);
		assertEquals(R.drawable.battery_charge_on,
				shadowOf(((ImageView) view(R.id.battery_charge)).getDrawable()).getCreatedFromResId());

		activity.finish();
		// With the bar disabled, the next overlay hides the real bar and shows the transparent
		// strip in its place.
		prefs.edit().putBoolean("lock_status_bar_disabled", true).commit();
		open();
		assertEquals(View.GONE, view(R.id.status_bar_ct).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.status_bar_transparent_ct).getVisibility());
	}

	@Test
	public void swipeOverSixtyPercentUnlocksWithVibrationAndSound() {
		prefs.edit().putBoolean("vibrate", true).putBoolean("sound", true).commit();
		// Registering a 1000 ms duration for the unlock sound's resource URI lets
		// ShadowMediaPlayer prepare and play it; the create listener records every player built.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.unlock),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		IphoneLockscreenActivity activity = open();
		View root = IphoneLockscreenActivity.rootView;

		// The drag covers 70 percent of the width; on a 480-pixel root it ends at x 346.
		drag(10, 300, 10 + root.getWidth() * 0.7f, 300);
		ShadowLooper.idleMainLooper();

		assertTrue(activity.isFinishing());
		// Unlocking removes the overlay from the window as well as finishing the activity.
		assertFalse(root.isAttachedToWindow());
		assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void shortSwipeSpringsBackAndSlideHintPulses() throws Exception {
		IphoneLockscreenActivity activity = open();
		int width = IphoneLockscreenActivity.rootView.getWidth();

		drag(10, 300, 10 + width * 0.5f, 300);
		// Below the threshold the lockscreen follows the finger, its left margin equal to the drag
		// distance, then springs back to 0 on its own.
		assertEquals((int) (width * 0.5f), leftMargin(R.id.lockscreen));
		await(() -> leftMargin(R.id.lockscreen) == 0);
		assertFalse(activity.isFinishing());

		// The hint's first image view is polled until it has a frame and then until the frame's
		// bitmap changes, proving the pulse advances.
		ImageView dot = (ImageView) ((ViewGroup) view(R.id.anim_wrapper)).getChildAt(0);
		await(() -> dot.getDrawable() != null);
		Bitmap frame = ((BitmapDrawable) dot.getDrawable()).getBitmap();
		await(() -> ((BitmapDrawable) dot.getDrawable()).getBitmap() != frame);
	}

	private static void swipeToPinPad() throws InterruptedException {
		int width = IphoneLockscreenActivity.rootView.getWidth();
		drag(10, 300, 10 + width * 0.7f, 300);
		// With a PIN set, a full swipe slides the pad in from minus one width to 0 instead of
		// unlocking.
		await(() -> leftMargin(R.id.pin_container) == 0);
	}

	private static void press(String digit) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches text containing the digit, case ignored, and the first match
		// is pressed.
		view(R.id.pin_btn_container).findViewsWithText(found, digit, View.FIND_VIEWS_WITH_TEXT);
		View button = found.get(0);
		long now = SystemClock.uptimeMillis();
		// Down and up at (1, 1) go straight to the key, bypassing the root's gesture handling.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static int dotsOn() {
		int on = 0;
		for (int id : new int[] { R.id.pin_step_1, R.id.pin_step_2, R.id.pin_step_3, R.id.pin_step_4 }) {
			// A dot counts as on when its drawable was created from pin_step_on.
			if (shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId() == R.drawable.pin_step_on) {
				on++;
			}
		}
		return on;
	}

	@Test
	public void swipeBringsPinPadAndRightPinUnlocks() throws Exception {
		prefs.edit().putBoolean("lock_pin_enabled", true).putString("lock_pin_value", "1234").commit();
		IphoneLockscreenActivity activity = open();
		int width = IphoneLockscreenActivity.rootView.getWidth();
		// Until swiped to, the pad waits one full width to the left of the screen.
		assertEquals(-width, leftMargin(R.id.pin_container));

		swipeToPinPad();
		assertFalse(activity.isFinishing());
		press("1");
		press("2");
		press("3");
		assertEquals(3, dotsOn());
		// The fourth digit completes 1234 and unlocks without any confirm button.
		press("4");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongPinShowsMessageAndClears() throws Exception {
		prefs.edit().putBoolean("lock_pin_enabled", true).putString("lock_pin_value", "1234").commit();
		IphoneLockscreenActivity activity = open();
		swipeToPinPad();
		// The reversed PIN 4321 fails: the overlay shows its own message, stays open and clears
		// all four dots.
		for (String digit : new String[] { "4", "3", "2", "1" }) {
			press(digit);
		}

		assertTrue(messageShown("Wrong pin!"));
		assertFalse(activity.isFinishing());
		assertEquals(0, dotsOn());
	}

	@Test
	public void cancelAndBackClosePinPad() throws Exception {
		prefs.edit().putBoolean("lock_pin_enabled", true).putString("lock_pin_value", "1234").commit();
		IphoneLockscreenActivity activity = open();
		int width = IphoneLockscreenActivity.rootView.getWidth();

		swipeToPinPad();
		press("1");
		// Cancel slides the pad back out and discards the digit already entered.
		view(R.id.cancel_btn).performClick();
		await(() -> leftMargin(R.id.pin_container) == -width);
		assertEquals(0, dotsOn());

		swipeToPinPad();
		// Back does the same and also leaves the lockscreen at margin 0 without finishing.
		activity.onBackPressed();
		await(() -> leftMargin(R.id.pin_container) == -width);
		assertEquals(0, leftMargin(R.id.lockscreen));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void draggingCameraUpPastFortyFivePercentOpensCamera() throws Exception {
		IphoneLockscreenActivity activity = open();
		int height = IphoneLockscreenActivity.rootView.getHeight();
		int[] camera = centre(R.id.camera_btn);

		// A pull of 20 percent of the height moves the wrapper up, shown by a negative top margin,
		// and it springs back without starting the camera.
		drag(camera[0], camera[1], camera[0], camera[1] - height * 0.2f);
		assertTrue(topMargin(R.id.inner_wrapper) < 0);
		await(() -> topMargin(R.id.inner_wrapper) == 0);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Ending at 30 percent of the height from the top is a longer pull; it starts image
		// capture and hides the overlay.
		drag(camera[0], camera[1], camera[0], height * 0.3f);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(View.INVISIBLE, IphoneLockscreenActivity.rootView.getVisibility());
	}

	@Test
	public void controlCenterStaysOpenPastSeventyPercentAndClosesOnTouchOutside() throws Exception {
		IphoneLockscreenActivity activity = open();
		int height = IphoneLockscreenActivity.rootView.getHeight();
		int panel = (int) activity.getResources().getDimension(R.dimen.control_center_height);
		int[] handle = centre(R.id.control_center_btn);

		// Released with only half the panel showing, the center closes to a top margin equal to
		// the height and goes GONE.
		drag(handle[0], handle[1], handle[0], height - panel * 0.5f);
		await(() -> view(R.id.control_center_container).getVisibility() == View.GONE);
		assertEquals(height, topMargin(R.id.control_center_container));

		// Released with the whole panel showing, it rests at height minus panel and stays visible.
		drag(handle[0], handle[1], handle[0], height - panel);
		await(() -> topMargin(R.id.control_center_container) == height - panel);
		assertEquals(View.VISIBLE, view(R.id.control_center_container).getVisibility());

		// A tap at (10, 50), above the open panel, closes it and shows the handle again.
		touch(MotionEvent.ACTION_DOWN, 10, 50);
		touch(MotionEvent.ACTION_UP, 10, 50);
		await(() -> view(R.id.control_center_container).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, view(R.id.control_center_btn).getVisibility());
	}

	@Test
	@Config(shadows = CountingCamera.class)
	public void controlCenterTogglesActOnDeviceSettings() {
		CountingCamera.open = 0;
		ContentResolver resolver = app.getContentResolver();
		// Brightness starts automatic so the slider step can show the switch to manual.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		// Declaring a flash lets the torch toggle act.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		IphoneLockscreenActivity activity = open();

		view(R.id.wifi_btn).performClick();
		assertTrue(wifi.isWifiEnabled());
		assertTrue(view(R.id.wifi_btn).isSelected());

		view(R.id.bt_btn).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(view(R.id.bt_btn).isSelected());

		view(R.id.silent_btn).performClick();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		view(R.id.silent_btn).performClick();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		((SeekBar) view(R.id.brightness_slider)).setProgress(50);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
				Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		// The expected 127 equals 50 * 255 / 100 with integer division.
		assertEquals(127, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));

		view(R.id.flash_btn).performClick();
		assertTrue(view(R.id.flash_btn).isSelected());
		view(R.id.flash_btn).performClick();
		assertFalse(view(R.id.flash_btn).isSelected());

		view(R.id.air_btn).performClick();
		// Airplane mode is written as 1 and the airplane settings screen is opened.
		assertEquals(1, Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0));
		assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// a torch left on is released when the activity ends after unlock
		view(R.id.flash_btn).performClick();
		// The torch holds exactly one open camera until unlock and destruction release it.
		assertEquals(1, CountingCamera.open);
		activity.unlock();
		controller.pause().stop().destroy();
		assertEquals(0, CountingCamera.open);
	}

	@Test
	public void endingWithoutUnlockRemovesItsOwnOverlayAndStopsSignalUpdates() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperatorName("Operator");
		open();
		// The first controller is kept because the next open() overwrites the field.
		ActivityController<IphoneLockscreenActivity> first = controller;
		View firstRoot = IphoneLockscreenActivity.rootView;
		open();
		View secondRoot = IphoneLockscreenActivity.rootView;
		String operator = text(R.id.operator_name);

		first.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		// Destroying the older activity removes only its own root; the newer overlay stays
		// attached.
		assertFalse(firstRoot.isAttachedToWindow());
		assertTrue(secondRoot.isAttachedToWindow());

		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		assertFalse(secondRoot.isAttachedToWindow());
		// A signal update after both have ended must leave the last operator text unchanged.
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
		ShadowLooper.idleMainLooper();
		assertEquals(operator, text(R.id.operator_name));
	}

	@Test
	public void controlCenterAppButtonsStartCameraCalculatorAndClock() {
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		// A clock package with a launcher activity gives the stopwatch button something to start;
		// no calculator is installed.
		PackageInfo clock = new PackageInfo();
		clock.packageName = "com.example.clock";
		packages.installPackage(clock);
		ComponentName clockActivity = new ComponentName("com.example.clock", "com.example.clock.Main");
		packages.addActivityIfNotPresent(clockActivity);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(clockActivity, launcher);
		IphoneLockscreenActivity activity = open();

		view(R.id.camera_btn2).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());

		view(R.id.calc_btn).performClick();
		// Without a calculator the button shows the overlay's message and starts nothing.
		assertTrue(messageShown("No calculator app found."));
		assertNull(shadowOf(activity).getNextStartedActivity());

		view(R.id.stopwatch_btn).performClick();
		assertEquals(clockActivity, shadowOf(activity).getNextStartedActivity().getComponent());
	}
}
