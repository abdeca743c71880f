/*
 * Runs a custom lock screen as a full-screen overlay window, added through the application's
 * WindowManager above other apps, while this activity sits behind it and turns off the system
 * keyguard. One touch listener on the outer wrapper turns gestures into moves: a sideways swipe of
 * the lock layer unlocks or reveals the PIN pad, an upward drag of the wallpaper layer opens the
 * camera, and a drag from the bottom pulls up a control center. Smaller listeners on the camera
 * button, control center button and control center top only set the cameraPressed and
 * controlCenterDragging flags that this outer listener reads. Every position change goes through
 * animateView, which writes layout margins at once or eases them on a worker thread that posts
 * each step to the UI thread. Two background threads keep the clock current each minute and cycle
 * a fading circle animation, and both stop once the activity is finishing.
 */
package com.landaria.pro8lockscreen.lock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fixxed.MyCustomLayout;
import com.flurry.android.FlurryAgent;
import com.landaria.pro8lockscreen.MyApplication;
import com.landaria.pro8lockscreen.R;
import com.landaria.pro8lockscreen.bitmap.BitmapScaler;
import com.landaria.pro8lockscreen.bitmap.StatusBarHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

/**
 * Created as the lock screen, builds and shows its overlay in onCreate, and removes it either in
 * unlock or, if still attached, in onDestroy.
 */
public class IphoneLockscreenActivity extends Activity
{

	/**
	 * Static, so other code can reach the overlay; each new instance overwrites it in onCreate.
	 */
	public static ViewGroup rootView;

	LinearLayout animWrapper;
	TextView[] dayLabels;

	Typeface lightTypeface;
	Typeface boldTypeface;

	int currentDay;

	private MyApplication app;

	private RelativeLayout outerWrapper = null;
	private MyCustomLayout innerWrapper = null;
	private RelativeLayout scrollContainer = null;
	private RelativeLayout lockscreenLayout = null;
	private RelativeLayout pinContainer = null;
	private LinearLayout controlCenter = null;
	/**
	 * Window settings for the overlay added to the WindowManager, kept separate from this
	 * activity's own window settings.
	 */
	protected WindowManager.LayoutParams windowLayoutParams;
	WindowManager windowManager;
	/**
	 * Set by the camera button on ACTION_DOWN and cleared by its other events; while set, the
	 * outer listener treats moves as an upward drag of the wallpaper layer.
	 */
	private boolean cameraPressed = false;
	/**
	 * Upward drag distance in pixels of the wallpaper layer, never negative; compared with 45% of
	 * screen height on release.
	 */
	private int cameraDragOffset = 0;
	/**
	 * True while a finger pulls the control center; set by the bottom button when it is closed or
	 * by its top button when it is open.
	 */
	private boolean controlCenterDragging = false;
	/**
	 * Last top margin given to the control center while dragging, never less than screenHeight -
	 * controlCenterHeight.
	 */
	private int controlCenterOffset = 0;
	/**
	 * Set only when a drag is released high enough; cleared by hideControlCenterRunnable once the
	 * close animation ends.
	 */
	private boolean controlCenterOpen = false;
	private View controlCenterButton = null;
	/**
	 * True between an ACTION_DOWN that starts a sideways swipe and the event that ends it.
	 */
	private boolean swipeStarted = false;
	/**
	 * Lifecycle marker: 1 after onResume, 0 after onPause, -1 after onDestroy.
	 */
	private int state = 0;
	private boolean pinEnabled = false;
	/**
	 * True once the swipe has slid the lock layer fully aside and the PIN pad is in view.
	 */
	private boolean pinShowing = false;
	/**
	 * Digits entered so far, in entry order; cleared on a wrong PIN or on back.
	 */
	private Stack<Integer> pinEntries = new Stack<Integer>();
	/**
	 * Seventeen copies of the circle asset at different alpha values; rotateFrames moves the list
	 * round by one each tick to make the fade travel across the dots.
	 */
	private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private String pinValue = "0000";
	/**
	 * Read from preferences in onCreate; true unless the stored time format is something other
	 * than "24".
	 */
	private boolean use24Hour = true;

	private int screenWidth;
	private int screenHeight;
	private int controlCenterHeight;
	private int touchStartX;
	/**
	 * Cleared on every ACTION_MOVE so a running easing thread stops and the finger takes over the
	 * view's position.
	 */
	private volatile boolean animating = false;
	// Numbers each animateView run, so a newer run stops the loops of older ones.
	private volatile int animationCount = 0;
	// This instance's overlay; rootView is static and points at the newest instance's.
	private ViewGroup windowView;
	// Held while the control center torch is on.
	private Camera camera = null;

	private Drawable wallpaper;
	private StatusBarHelper statusBarHelper;
	private Thread clockThread;
	private Thread animationThread;
	private TextView timeText;
	private TextView periodText;
	private TextView dateText;
	private TextView slideText;

	/**
	 * Display order of the seven day labels; replaced with a Sunday-first order in onCreate when
	 * the locale starts weeks on Sunday.
	 */
	int[] weekdayOrder = new int[] { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
			Calendar.SATURDAY, Calendar.SUNDAY };

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A camera launch moved the wallpaper layer up by the full screen height; coming back puts
		// it at rest again.
		moveView(innerWrapper, 0, 0);
	}


	@Override
	public void onBackPressed()
	{
		// Clears partial digits and slides the lock layer back over the PIN pad.
		if (pinShowing)
		{
			pinShowing = false;
			pinEntries.clear();
			updatePinDots();

			animateView(lockscreenLayout, 0, 0, true, idleRunnable);
		}
		// Slides the control center below the screen; the runnable then hides it and restores the
		// lock screen controls.
		if (controlCenterOpen)
		{
			animateView(controlCenter, 0, screenHeight, true, hideControlCenterRunnable);
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			onScreenFocus();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// TYPE_SYSTEM_ERROR places the overlay above ordinary windows; not-focusable and
		// not-touch-modal let key events and touches outside it go to other windows.
		windowLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSPARENT);
		// Portrait-with-sensor orientation for the overlay is only set above API 17.
		if (Build.VERSION.SDK_INT > 17)
		{
			windowLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		}
		windowLayoutParams.gravity = Gravity.BOTTOM;

		windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (ViewGroup) layoutInflater.inflate(R.layout.lockscreen, null);
		windowView = rootView;
		// Adding the view here shows the overlay at once; it stays until removeView in unlock or
		// onDestroy.
		windowManager.addView(rootView, windowLayoutParams);

		animWrapper = (LinearLayout) rootView.findViewById(R.id.anim_wrapper);



		// Each setAlpha changes how the drawable draws, so every drawableToBitmap call bakes a
		// different opacity: rising to full at index 2, fading to the two faintest at 10 and 11,
		// then rising again to join index 0.
		Drawable circle = getResources().getDrawable(R.drawable.lock_anim_asset);
		circle.setAlpha(102);
		Bitmap bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(153);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(255);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(153);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(102);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(85);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(65);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(45);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(25);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(15);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(10);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(10);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(15);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(25);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(45);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(65);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);
		circle.setAlpha(85);
		bitmap = drawableToBitmap(circle);
		frames.add(bitmap);

		// Labels are held in weekdayOrder's slot order, so index i here names the day at
		// weekdayOrder[i].
		dayLabels = new TextView[] { (TextView) rootView.findViewById(R.id.monday), (TextView) rootView.findViewById(R.id.tuesday),
				(TextView) rootView.findViewById(R.id.wednesday), (TextView) rootView.findViewById(R.id.thursday),
				(TextView) rootView.findViewById(R.id.friday), (TextView) rootView.findViewById(R.id.saturday),
				(TextView) rootView.findViewById(R.id.sunday) };

		lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

		// Rewrites all seven slots so Sunday comes first; otherwise Monday stays first.
		if (Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek() == Calendar.SUNDAY)
		{
			weekdayOrder[0] = Calendar.SUNDAY;
			weekdayOrder[1] = Calendar.MONDAY;
			weekdayOrder[2] = Calendar.TUESDAY;
			weekdayOrder[3] = Calendar.WEDNESDAY;
			weekdayOrder[4] = Calendar.THURSDAY;
			weekdayOrder[5] = Calendar.FRIDAY;
			weekdayOrder[6] = Calendar.SATURDAY;
		}

		Typeface thinTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
		boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

		dayLabels[0].setText(android.text.format.DateUtils.getDayOfWeekString(weekdayOrder[0],
				android.text.format.DateUtils.LENGTH_SHORTEST));
		dayLabels[0].setTypeface(lightTypeface);
		dayLabels[1].setText(android.text.format.DateUtils.getDayOfWeekString(weekdayOrder[1],
				android.text.format.DateUtils.LENGTH_SHORTEST));
		dayLabels[1].setTypeface(lightTypeface);
		dayLabels[2].setText(android.text.format.DateUtils.getDayOfWeekString(weekdayOrder[2],
				android.text.format.DateUtils.LENGTH_SHORTEST));
		dayLabels[2].setTypeface(lightTypeface);
		dayLabels[3].setText(android.text.format.DateUtils.getDayOfWeekString(weekdayOrder[3],
				android.text.format.DateUtils.LENGTH_SHORTEST));
		dayLabels[3].setTypeface(lightTypeface);
		dayLabels[4].setText(android.text.format.DateUtils.getDayOfWeekString(weekdayOrder[4],
				android.text.format.DateUtils.LENGTH_SHORTEST));
		dayLabels[4].setTypeface(lightTypeface);
		dayLabels[5].setText(android.text.format.DateUtils.getDayOfWeekString(weekdayOrder[5],
				android.text.format.DateUtils.LENGTH_SHORTEST));
		dayLabels[5].setTypeface(lightTypeface);
		dayLabels[6].setText(android.text.format.DateUtils.getDayOfWeekString(weekdayOrder[6],
				android.text.format.DateUtils.LENGTH_SHORTEST));
		dayLabels[6].setTypeface(lightTypeface);

		// Falls back to slot 0 if no slot matches today, though all seven days are listed.
		currentDay = 0;
		for (int i = 0; i < weekdayOrder.length; i++)
		{
			if (weekdayOrder[i] == Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
			{
				currentDay = i;
				dayLabels[currentDay].setTypeface(boldTypeface);

				((ViewGroup) dayLabels[currentDay].getParent()).getChildAt(0).setVisibility(View.VISIBLE);

				// Neighbours fade with distance from today: 0.8, 0.6, 0.4, then 0.2 for every
				// farther label, since the step stops once alpha is no longer above 0.3.
				float alpha = 0.8f;
				for (int j = i - 1; j >= 0; j--)
				{
					dayLabels[j].setAlpha(alpha);
					if (alpha > 0.3f)
						alpha -= 0.2f;
				}

				alpha = 0.8f;
				for (int j = i + 1; j <= 6; j++)
				{
					dayLabels[j].setAlpha(alpha);
					if (alpha > 0.3f)
						alpha -= 0.2f;
				}
				break;
			}
		}


		Display display = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= 13)
		{
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}
		else
		{
			screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		}

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		// Full height of the control center panel in pixels; sets both its open position and the
		// 70% threshold for opening on release.
		controlCenterHeight = (int) getResources().getDimension(R.dimen.control_center_height);

		outerWrapper = (RelativeLayout) rootView.findViewById(R.id.outer_wrapper);
		innerWrapper = (MyCustomLayout) rootView.findViewById(R.id.inner_wrapper);
		scrollContainer = ((RelativeLayout) rootView.findViewById(R.id.scroll_container));
		lockscreenLayout = (RelativeLayout) rootView.findViewById(R.id.lockscreen);
		controlCenter = (LinearLayout) rootView.findViewById(R.id.control_center_container);

		// PIN settings and time format are read once here, so changes need a new instance to take
		// effect.
		SharedPreferences pref = getSharedPreferences("gogonea", MODE_PRIVATE);
		pinEnabled = pref.getBoolean(getString(R.string.preferences_lock_pin_enabled_key), false);
		pinValue = pref.getString(getString(R.string.preferences_lock_pin_value_key), "0000");
		// Any stored value but "24" gives 12-hour display.
		use24Hour = pref.getString(getString(R.string.preferences_time_format_key), "24").equals("24");

		statusBarHelper = new StatusBarHelper(this, false);





		// With the status bar turned off in settings, the custom status bar is hidden, a
		// transparent placeholder takes its space, and this activity's window leaves full-screen
		// mode.
		if (pref.getBoolean(getString(R.string.preferences_lock_status_bar_disabled_key), false))
		{
			rootView.findViewById(R.id.status_bar_ct).setVisibility(View.GONE);
			rootView.findViewById(R.id.status_bar_transparent_ct).setVisibility(View.VISIBLE);

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			statusBarHelper.init();
			statusBarHelper.registerReceivers();
			rootView.findViewById(R.id.status_bar_ct).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.status_bar_transparent_ct).setVisibility(View.GONE);
		}

		String bgKey = pref.getString(getString(R.string.preferences_lock_wallpaper_key),
				getString(R.string.preferences_lock_wallpaper_default));
		// "custom" means a file path stored under a second key; any other value names a file in
		// the assets wallpapers folder.
		if (bgKey.equals("custom"))
		{

			try
			{
				String bgPath = pref.getString(getString(R.string.preferences_lock_wallpaper_custom_key),
						getString(R.string.preferences_lock_wallpaper_default));
				// Any failure while loading, of either kind of wallpaper, falls back to the
				// bundled main_bg drawable.
				Bitmap bg = loadWallpaper(bgPath);
				wallpaper = new BitmapDrawable(getResources(), bg);
			}
			catch (Exception e)
			{
				wallpaper = getResources().getDrawable(R.drawable.main_bg);
			}
		}
		else
		{
			try

			{
				int targetSize = Math.max(display.getWidth(), display.getHeight());
				// Caps the pixel count at the screen's, matching how loadWallpaper calls decodeFile.
				int maxPixels = display.getWidth() * display.getHeight();

				Bitmap bg = BitmapScaler.decodeStream(targetSize, maxPixels, getAssets()
						.open("wallpapers/" + bgKey), null);
				wallpaper = new BitmapDrawable(getResources(), bg);
			}
			catch (Exception e)
			{
				wallpaper = getResources().getDrawable(R.drawable.main_bg);
			}
		}

		// The wallpaper is the background of the inner wrapper, the layer that moves up during a
		// camera drag.
		innerWrapper.setBackgroundDrawable(wallpaper);
		innerWrapper.setEnableDarkPaint(true);

		final ImageView cameraBtn = (ImageView) rootView.findViewById(R.id.camera_btn);
		// Only records whether the press started on the camera button and returns false, leaving
		// the gesture to the outer wrapper's listener.
		cameraBtn.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
				if (!controlCenterOpen)
				{
					switch (event.getActionMasked())
					{
						case MotionEvent.ACTION_DOWN:
							cameraPressed = true;
							break;
						default:
							cameraPressed = false;
							break;
					}
				}
				return false;
			}
		});

		// Half the control center button size, subtracted from the screen width to size that
		// button's touch area.
		int iw = (int) getResources().getDimension(R.dimen.cc_btn_size) / 2;
		Log.d("stuff", "iw=" + iw);
		Log.d("stuff", "sw=" + screenWidth);
		controlCenterButton = (FrameLayout) rootView.findViewById(R.id.control_center_btn);
		controlCenterButton.getLayoutParams().width = screenWidth - iw;
		// A press here hides the lock screen controls and shows the control center before the drag
		// begins; ignored while the control center is open.
		controlCenterButton.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
				if (!controlCenterOpen)
				{
					switch (event.getActionMasked())
					{
						case MotionEvent.ACTION_DOWN:
							controlCenterDragging = true;
							controlCenter.setVisibility(View.VISIBLE);
							animWrapper.setVisibility(View.INVISIBLE);
							slideText.setVisibility(View.INVISIBLE);
							rootView.findViewById(R.id.camera_btn).setVisibility(View.INVISIBLE);
							controlCenterButton.setVisibility(View.GONE);
							break;
						default:
							controlCenterDragging = false;
							break;
					}
				}
				return false;
			}
		});

		// The top button is the only place a drag can start while the control center is open.
		rootView.findViewById(R.id.cc_top_btn).setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
				if (controlCenterOpen)
				{
					switch (event.getActionMasked())
					{
						case MotionEvent.ACTION_DOWN:
							controlCenterDragging = true;
							break;
						default:
							controlCenterDragging = false;
							break;
					}
				}
				return false;
			}
		});

		// When open and not being dragged, the control center consumes its touches so they do not
		// reach the outer wrapper, which would close it.
		controlCenter.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
				return controlCenterOpen && !controlCenterDragging;
			}
		});

		// Layers get exact screen sizes so moving them by margins shifts them without squeezing
		// them.
		LayoutParams params;
		params = (RelativeLayout.LayoutParams) innerWrapper.getLayoutParams();
		params.height = screenHeight;
		innerWrapper.setLayoutParams(params);

		params = (RelativeLayout.LayoutParams) lockscreenLayout.getLayoutParams();
		params.width = screenWidth;
		lockscreenLayout.setLayoutParams(params);

		// A top margin of screenHeight puts the control center just below the screen's bottom
		// edge.
		params = controlCenter.getLayoutParams();
		((RelativeLayout.LayoutParams) params).topMargin = screenHeight;
		controlCenter.setLayoutParams(params);
		controlCenter.setVisibility(View.VISIBLE);

		// The PIN pad is inflated only when a PIN is enabled; pinContainer stays null otherwise,
		// so every use of it is guarded by pinEnabled.
		if (pinEnabled)
		{
			View pinLayout = getLayoutInflater().inflate(R.layout.pin_unlock, null);
			scrollContainer.addView(pinLayout);

			pinContainer = ((RelativeLayout) rootView.findViewById(R.id.pin_container));

			// Margins of -screenWidth on the left and +screenWidth on the right park the pad one
			// screen width off to the left, from where it slides in with the lock layer.
			LayoutParams pinContainerParams = (RelativeLayout.LayoutParams) pinContainer.getLayoutParams();
			pinContainerParams.width = screenWidth;
			((RelativeLayout.LayoutParams) pinContainerParams).leftMargin = -screenWidth;
			((RelativeLayout.LayoutParams) pinContainerParams).rightMargin = screenWidth;
			pinContainer.setLayoutParams(pinContainerParams);
			pinContainer.setVisibility(View.VISIBLE);

			OnTouchListener pinListener = new OnTouchListener()
			{
				public boolean onTouch(View view, MotionEvent event)
				{
					Button btn = (Button) view;

					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						view.setAlpha(1.0f);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						view.setAlpha(0.4f);

						// Each button's label is its digit, so parsing the text gives the digit to
						// push.
						pinEntries.add(Integer.parseInt((String) btn.getText()));
						// At four digits the joined entries are compared with the stored PIN as a
						// string; a match unlocks, otherwise the entries are cleared for a new
						// try.
						if (pinEntries.size() >= 4)
						{
							if (joinPinDigits(pinEntries).equals(pinValue))
							{
								unlock();
							}
							else
							{
								showMessage("Wrong pin!");
								pinEntries.clear();
							}
						}
						updatePinDots();
					}
					return true;
				}
			};

			// Only views whose class is exactly Button get the thin font and the PIN listener;
			// subclasses are not matched.
			ArrayList<View> pinButtonViews = findViewsByClassName((ViewGroup) rootView.findViewById(R.id.pin_btn_container),
					Button.class.getName());
			Iterator<View> it = pinButtonViews.iterator();
			while (it.hasNext())
			{
				View btn = it.next();
				((Button) btn).setTypeface(thinTypeface);
				btn.setOnTouchListener(pinListener);
			}
		}

		// Central gesture handler; every branch returns true so the outer wrapper keeps receiving
		// the rest of each gesture.
		outerWrapper.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent event)
			{
				// While the control center is open and not being dragged, any touch on the outer
				// wrapper closes it.
				if (controlCenterOpen && !controlCenterDragging)
				{
					animateView(controlCenter, 0, screenHeight, true, hideControlCenterRunnable);
				}
				else
				{
					switch (event.getActionMasked())
					{
						case MotionEvent.ACTION_DOWN:
							// A sideways swipe only starts when no camera drag, control center
							// drag or PIN pad is in progress; the PIN pad is made visible so it
							// can slide in behind.
							if (!cameraPressed && !controlCenterDragging && !pinShowing)
							{
								swipeStarted = true;
								touchStartX = (int) event.getX();
								if (pinEnabled)
									pinContainer.setVisibility(View.VISIBLE);
							}
							// Makes the lock screen controls visible again, the ones the control
							// center button hides on its press.
							if (cameraPressed)
							{
								controlCenterButton.setVisibility(View.VISIBLE);
								animWrapper.setVisibility(View.VISIBLE);
								slideText.setVisibility(View.VISIBLE);
								rootView.findViewById(R.id.camera_btn).setVisibility(View.VISIBLE);
							}
							break;

						case MotionEvent.ACTION_UP:
							if (cameraPressed)
							{
								cameraPressed = false;
								// Released above 45% of screen height the camera opens: with 1920
								// pixels, past 864. The wallpaper layer is pushed fully off screen
								// and the overlay hidden until onResume or onActivityResult.
								if (cameraDragOffset > screenHeight * 0.45)
								{
									moveView(innerWrapper, 0, -screenHeight);

									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									startActivityForResult(intent, 0);
									rootView.setVisibility(View.INVISIBLE);
								}
								else
								{
									animateView(innerWrapper, 0, 0, true, null);
								}
							}
							else if (controlCenterDragging)
							{
								controlCenterDragging = false;
								// Opens when at least 70% of the panel is showing: with height
								// 1920 and panel 600, the top margin must be below 1920 - 420 =
								// 1500.
								if (screenHeight - controlCenterOffset > controlCenterHeight * 0.7)
								{
									controlCenterOpen = true;
									animateView(controlCenter, 0, screenHeight - controlCenterHeight, true, null);
								}
								else
								{ 
									animateView(controlCenter, 0, screenHeight, true,hideControlCenterRunnable);
								}
							}
							else if (swipeStarted)
							{
								swipeStarted = false;

								float delta = event.getX() - touchStartX;
								// Unlock or PIN reveal needs a rightward swipe of 60% of the
								// width, 648 pixels on a 1080-wide screen; shorter swipes ease
								// back to rest.
								if (delta >= screenWidth * 0.6)
								{
									if (pinEnabled)
									{
										pinShowing = true;
										animateView(lockscreenLayout, screenWidth, 0, true, null);
									}
									else
										unlock();
								}
								else
								{
									animateView(lockscreenLayout, 0, 0, true, pinEnabled ? idleRunnable : null);
								}
							}

							break;

						case MotionEvent.ACTION_MOVE:
							// Stops any easing thread so the view follows the finger.
							animating = false;

							if (cameraPressed)
							{
								// Distance from the screen bottom to the finger, less half the
								// camera button's height, so the wallpaper layer rises with the
								// finger.
								cameraDragOffset = (int) (screenHeight - event.getY() - cameraBtn.getHeight() / 2);
								if (cameraDragOffset < 0)
									cameraDragOffset = 0;

								moveView(innerWrapper, 0, -cameraDragOffset);
							}
							else if (controlCenterDragging)
							{
								// Puts the panel's top under the finger, minus half the button
								// height, clamped so it never rises past its fully open position.
								controlCenterOffset = (int) (event.getY() - controlCenterButton.getHeight() / 2);
								if (controlCenterOffset < (screenHeight - controlCenterHeight))
									controlCenterOffset = (screenHeight - controlCenterHeight);

								moveView(controlCenter, 0, controlCenterOffset);
							}
							else if (swipeStarted)
							{
								int delta = (int) event.getX() - touchStartX;
								// A leftward swipe may move the lock layer at most half a screen
								// width.
								if (delta < -screenWidth / 2)
									delta = -screenWidth / 2;

								if (delta > 0)
								{
									// Only rightward movement updates the wrapper ratio and pulls
									// the PIN pad in; ratio is delta over width, for example 540
									// of 1080 gives 0.5.
									float ratio = Math.min(screenWidth, Math.max(delta, 0)) / (float) screenWidth;
									innerWrapper.setRatio(ratio);

									if (pinEnabled)
										moveView(pinContainer, -screenWidth + delta, 0);
								}

								moveView(lockscreenLayout, delta, 0);
							}
							break;

						// Any other action, such as a cancel, snaps the active drag back to rest
						// without animation and clears its flag.
						default:
							if (cameraPressed)
							{
								moveView(innerWrapper, 0, 0);
								cameraPressed = false;
							}
							else if (controlCenterDragging)
							{
								moveView(controlCenter, 0, screenHeight);
								controlCenterDragging = false;
								controlCenter.setVisibility(View.GONE);
							}
							else if (swipeStarted)
							{
								swipeStarted = false;

								if (pinEnabled)
									pinContainer.setVisibility(View.GONE);

								moveView(lockscreenLayout, 0, 0);
							}
							break;
					}
				}
				return true;
			}
		});

		Typeface.createFromAsset(getAssets(), "fonts/HLUL_.ttf");

		timeText = (TextView) rootView.findViewById(R.id.clock_big);
		timeText.setTypeface(thinTypeface);

		Typeface.createFromAsset(getAssets(), "fonts/Helvetica LT 45 Light.ttf");

		dateText = (TextView) rootView.findViewById(R.id.date);
		dateText.setTypeface(lightTypeface);
		periodText = (TextView) rootView.findViewById(R.id.period);
		periodText.setTypeface(thinTypeface);

		if (pinEnabled)
		{
			TextView passcodeLabel = (TextView) rootView.findViewById(R.id.enter_passcode);
			passcodeLabel.setTypeface(lightTypeface);

			ImageView cancelButton = (ImageView) rootView.findViewById(R.id.cancel_btn);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onBackPressed();
				}
			});
		}

		Typeface.createFromAsset(getAssets(), "fonts/Helvetica LT 55 Roman.ttf");

		slideText = (TextView) rootView.findViewById(R.id.slide_text);
		slideText.setTypeface(lightTypeface);

		// The control center buttons each toggle one device setting and mark themselves selected
		// when it is on.
		final ImageView airBtn = (ImageView) rootView.findViewById(R.id.air_btn);
		airBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Writes the opposite of the current selection; below API 17 a broadcast announces
				// the change, from 17 on the system settings screen opens instead and the overlay
				// is hidden.
				Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, v.isSelected() ? 0 : 1);

				if (Build.VERSION.SDK_INT < 17)
				{
					Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
					intent.putExtra("state", !v.isSelected());
					sendBroadcast(intent);

					v.setSelected(!v.isSelected());
				}
				else
				{
					Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					rootView.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Initial selection reflects the stored airplane mode value, 0 when none is set.
		airBtn.setSelected(Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1);

		final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		final ImageView wifiBtn = (ImageView) rootView.findViewById(R.id.wifi_btn);
		wifiBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Any state but WIFI_STATE_ENABLED, including enabling or disabling, counts as
				// off, so a press turns Wi-Fi on.
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
				{
					wifiManager.setWifiEnabled(false);
					v.setSelected(false);
				}
				else
				{
					wifiManager.setWifiEnabled(true);
					v.setSelected(true);
				}
			}
		});

		wifiBtn.setSelected(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);

		final ImageView btBtn = (ImageView) rootView.findViewById(R.id.bt_btn);

		try
		{
			// On devices without Bluetooth getDefaultAdapter returns null, so the isEnabled call
			// throws and the catch hides the button.
			final BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
			btBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (defaultAdapter.isEnabled())
					{
						defaultAdapter.disable();
						v.setSelected(false);
					}
					else
					{
						defaultAdapter.enable();
						v.setSelected(true);
					}
				}
			});

			btBtn.setSelected(defaultAdapter.isEnabled());
		}
		catch (Exception e)
		{
			btBtn.setVisibility(View.GONE);
		}

		final AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);

		final ImageView silentBtn = (ImageView) rootView.findViewById(R.id.silent_btn);
		silentBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Normal ringer switches to silent; silent or vibrate both switch back to normal.
				if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
				{
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					v.setSelected(true);
				}
				else
				{
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					v.setSelected(false);
				}
			}
		});

		// Vibrate counts as silent for the selected state, matching the toggle above.
		silentBtn.setSelected(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);

		final SeekBar brightnessSlider = (SeekBar) rootView.findViewById(R.id.brightness_slider);
		brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch)
			{
				// Progress 0-100 maps to 0.01-1.0, stored as 0-255: 50 gives 0.5 and 127, 0 gives
				// 0.01 and 2. Automatic brightness is switched to manual first so the value
				// applies.
				float brightness = Math.max(0.01f, progress / 100.0f);
				try
				{
					int mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
					if (mode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
					{
						Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
								Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					}
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) (brightness * 255.0f));
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.screenBrightness = brightness;
					getWindow().setAttributes(lp);
				}
				catch (SettingNotFoundException e)
				{
				}
			}
		});

		try
		{
			int mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			// The slider is only set from the stored brightness in manual mode: 127 gives 49.
			if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
			{
				int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				brightnessSlider.setProgress((int) (brightness / 255.0f * 100.0f));
			}
		}
		catch (SettingNotFoundException e)
		{
		}

		final ImageView flashBtn = (ImageView) rootView.findViewById(R.id.flash_btn);
		flashBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
				{
					// The camera is opened on first use and held in the field until the torch goes
					// off or the activity is destroyed.
					if (camera == null)
						camera = Camera.open();

					// Torch state is read back from the held camera's flash mode, so it is off
					// whenever no camera is held.
					if (!isTorchOn(v.getContext()))
					{
						v.setSelected(true);
						Camera.Parameters params = camera.getParameters();
						params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						camera.setParameters(params);
						camera.startPreview();
					}
					else
					{
						v.setSelected(false);
						try
						{
							Camera.Parameters params = camera.getParameters();
							params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							camera.setParameters(params);
							camera.stopPreview();
						}
						finally
						{
							// Released in finally so the camera is freed even if turning the flash
							// off throws.
							camera.release();
							camera = null;
						}
					}
				}
				else
				{
					showMessage("Flash not available");
				}
			}

			public boolean isTorchOn(Context context)
			{
				return (camera != null) && (Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()));
			}
		});

		final ImageView cameraBtn2 = (ImageView) rootView.findViewById(R.id.camera_btn2);
		cameraBtn2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Closes the control center at once, without animation, and runs its hide runnable
				// before the camera starts.
				animateView(controlCenter, 0, screenHeight, false, hideControlCenterRunnable);

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, 0);
				rootView.setVisibility(View.INVISIBLE);
			}
		});

		final ImageView calcBtn = (ImageView) rootView.findViewById(R.id.calc_btn);
		calcBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					PackageManager pm = getPackageManager();
					// Launches the first installed package whose lower-cased name contains
					// "calcul"; any exception falls through to the message.
					Iterator<PackageInfo> it = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES).iterator();
					while (it.hasNext())
					{
						PackageInfo packageInfo = it.next();
						if (packageInfo.packageName.toLowerCase(Locale.ENGLISH).contains("calcul"))
						{
							Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
							if (launchIntent != null)
							{
								startActivity(launchIntent);
							}

							// Once a match is found the control center and overlay are hidden and
							// the method returns, whether or not the package had a launch intent.
							animateView(controlCenter, 0, screenHeight, false, hideControlCenterRunnable);

							rootView.setVisibility(View.INVISIBLE);
							return;
						}
					}
				}
				catch (Exception ex)
				{
				}

				showMessage("No calculator app found.");
			}
		});

		final ImageView stopwatchBtn = (ImageView) rootView.findViewById(R.id.stopwatch_btn);
		stopwatchBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					PackageManager pm = getPackageManager();
					Iterator<PackageInfo> it = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES).iterator();
					while (it.hasNext())
					{
						PackageInfo packageInfo = it.next();
						// Same search as the calculator button, matching "clock" in the package
						// name instead.
						if (packageInfo.packageName.toLowerCase(Locale.ENGLISH).contains("clock"))
						{
							Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
							if (launchIntent != null)
							{
								startActivity(launchIntent);
							}

							animateView(controlCenter, 0, screenHeight, false, hideControlCenterRunnable);

							rootView.setVisibility(View.INVISIBLE);
							return;
						}
					}
				}
				catch (Exception ex)
				{
				}

				showMessage("No clock app found.");
			}
		});

		// Posted so it runs after layout, when the buttons have real widths.
		airBtn.post(new Runnable()
		{
			public void run()
			{
				int btnWidth = airBtn.getWidth();
				// Four buttons and five equal gaps fill the width: 1080 wide with 200-pixel
				// buttons gives gaps of 56 and columns at 56, 312, 568 and 824. The second row
				// reuses these columns.
				int margin = (screenWidth - btnWidth * 4) / 5;

				airBtn.setX(margin);
				wifiBtn.setX(margin + margin + btnWidth);
				btBtn.setX(margin + margin + margin + btnWidth * 2);
				silentBtn.setX(margin + margin + margin + margin + btnWidth * 3);

				flashBtn.setX(margin);
				cameraBtn2.setX(margin + margin + margin + margin + btnWidth * 3);

				calcBtn.setX(margin + margin + btnWidth);
				stopwatchBtn.setX(margin + margin + margin + btnWidth * 2);
			}
		});

		app = (MyApplication) getApplication();
		// Set once the lock screen is built and cleared again in unlock.
		app.serviceRunning = true;

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		statusBarHelper.unregisterReceivers();
		// unlock removes the overlay before finishing; any other end of the activity removes it
		// here, and releases the camera that the torch holds.
		if (windowView.getParent() != null)
			windowManager.removeView(windowView);
		if (camera != null)
		{
			camera.release();
			camera = null;
		}

		// Marks this instance as destroyed.
		state = -1;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Starts an analytics session with the key from the app config; onStop ends it.
		FlurryAgent.onStartSession(this, app.getConfig().getString("flurry_key", "YOUR_FLURRY_API_KEY"));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// Marks this activity's window to dismiss and show over the keyguard, and turns the
		// keyguard off again, before marking the instance paused.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("keyguard");
		keyguardLock.disableKeyguard();
		state = 0;
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// Shows the overlay again after the camera, settings or another app was launched from it,
		// and turns the keyguard off.
		rootView.setVisibility(View.VISIBLE);
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("keyguard");
		keyguardLock.disableKeyguard();
		state = 1;

		// Each thread is started only if none is alive; otherwise the clock and animation are
		// refreshed at once instead.
		if (clockThread == null || !clockThread.isAlive())
		{
			clockThread = new ClockThread();
			clockThread.start();
		}
		else
		{
			updateClock();
		}

		if (animationThread == null || !animationThread.isAlive())
		{
			animationThread = new AnimationThread();
			animationThread.start();
		}
		else
		{
			rotateFrames();
		}
	}

	/**
	 * Gives the optional vibration and sound, then removes the overlay and finishes; onDestroy
	 * finds the overlay detached and does not remove it twice.
	 */
	public void unlock()
	{
		SharedPreferences pref = getSharedPreferences("gogonea", MODE_PRIVATE);

		// vibrator
		boolean vibrate = pref.getBoolean(getString(R.string.preferences_vibrate_key), false);
		if (vibrate)
		{
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(50);
		}

		// sound
		boolean playSound = pref.getBoolean(getString(R.string.preferences_sound_key), false);
		if (playSound)
		{
			// The player releases itself when playback completes, so it needs no field.
			final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.unlock);
			mediaPlayer.setOnCompletionListener(new OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp)
				{
					mp.release();
				}
			});
			mediaPlayer.start();
		}

		app.serviceRunning = false;
		windowManager.removeView(windowView);
		finish();
	}

	/**
	 * Lights the first N of the four PIN dots, N being the number of digits entered; does nothing
	 * without a PIN.
	 */
	public void updatePinDots()
	{
		if (pinEnabled)
		{
			if (pinEntries.size() > 0)
			{
				((ImageView) rootView.findViewById(R.id.pin_step_1)).setImageResource(R.drawable.pin_step_on);
			}
			else
			{
				((ImageView) rootView.findViewById(R.id.pin_step_1)).setImageResource(R.drawable.pin_step_off);
			}

			if (pinEntries.size() > 1)
			{
				((ImageView) rootView.findViewById(R.id.pin_step_2)).setImageResource(R.drawable.pin_step_on);
			}
			else
			{
				((ImageView) rootView.findViewById(R.id.pin_step_2)).setImageResource(R.drawable.pin_step_off);
			}

			if (pinEntries.size() > 2)
			{
				((ImageView) rootView.findViewById(R.id.pin_step_3)).setImageResource(R.drawable.pin_step_on);
			}
			else
			{
				((ImageView) rootView.findViewById(R.id.pin_step_3)).setImageResource(R.drawable.pin_step_off);
			}

			if (pinEntries.size() > 3)
			{
				((ImageView) rootView.findViewById(R.id.pin_step_4)).setImageResource(R.drawable.pin_step_on);
			}
			else
			{
				((ImageView) rootView.findViewById(R.id.pin_step_4)).setImageResource(R.drawable.pin_step_off);
			}
		}
	}

	private Runnable idleRunnable = new Runnable()
	{
		public void run()
		{
			if (animating)
			{
			}
		}
	};

	/**
	 * Run when the control center finishes closing: hides it and brings back the controls its
	 * button hid.
	 */
	private Runnable hideControlCenterRunnable = new Runnable()
	{
		public void run()
		{
			controlCenterOpen = false;
			controlCenter.setVisibility(View.GONE);
			controlCenterButton.setVisibility(View.VISIBLE);
			animWrapper.setVisibility(View.VISIBLE);
			slideText.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.camera_btn).setVisibility(View.VISIBLE);
			innerWrapper.invalidate();
		}
	};

	/**
	 * Puts the view's left and top margins at x and y at once and runs no callback.
	 */
	public void moveView(View view, int x, int y)
	{
		animateView(view, x, y, false, null);
	}

	/**
	 * Places a view by its margins: left x, top y, right -x and bottom 0. With animate false the
	 * margins are set at once; otherwise a new thread eases them towards those targets and posts
	 * each step to the UI thread. onComplete runs on the UI thread in both cases, after the view
	 * reaches its target.
	 */
	public void animateView(View view, final int x, final int y, final boolean animate, final Runnable onComplete)
	{
		MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();

		// A left shift is mirrored on the right so the view keeps its width while it slides.
		final int targetRight = -x;

		if (animate)
		{
			// Setting the flag lets this run go; an ACTION_MOVE clears it and stops the run.
			animating = true;
			// Each run takes a new number; an older thread sees the mismatch and stops, so only
			// the latest moves the view.
			final int animationNumber = ++animationCount;

			final View finalView = view;
			new Thread(new Runnable()
			{
				public void run()
				{
					MarginLayoutParams params = (MarginLayoutParams) finalView.getLayoutParams();
					int top = params.topMargin;
					int bottom = params.bottomMargin;
					int left = params.leftMargin;
					int right = params.rightMargin;

					// ease each margin towards its target, a quarter of the remaining distance per step
					while ((top != y || bottom != 0 || left != x || right != targetRight) && animating && animationNumber == animationCount)
					{
						// Rounding away from zero keeps every step at least one pixel, so the
						// values land exactly on target: top 100 to 0 goes 75, 56, 42, 31 and so
						// on down to 0.
						top -= roundAwayFromZero((top - y) / 4.0);
						bottom -= roundAwayFromZero(bottom / 4.0);
						left -= roundAwayFromZero((left - x) / 4.0);
						right -= roundAwayFromZero((right - targetRight) / 4.0);

						final int finalTop = top;
						final int finalLeft = left;
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								moveView(finalView, finalLeft, finalTop);

								// When the lock layer moves right, the wallpaper ratio and PIN pad
								// follow it as during a finger swipe.
								if (finalView.getId() == R.id.lockscreen)
								{
									if (finalLeft >= 0)
									{
										float ratio = Math.min(screenWidth, Math.max(finalLeft, 0)) / (float) screenWidth;
										innerWrapper.setRatio(ratio);

										if (pinEnabled)
											moveView(pinContainer, -screenWidth + finalLeft, finalTop);
									}
								}
							}
						});

						try
						{
							Thread.sleep(15);
						}
						catch (InterruptedException e)
						{
						}
					}
					// If the loop was cut short by the animating flag or a newer animation, the
					// view is snapped straight to its target so it never rests halfway.
					if (top != y || bottom != 0 || left != x || right != targetRight)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								moveView(finalView, x, y);

								if (finalView.getId() == R.id.lockscreen)
								{
									if (x >= 0)
									{
										float ratio = Math.min(screenWidth, Math.max(x, 0)) / (float) screenWidth;
										innerWrapper.setRatio(ratio);

										if (pinEnabled)
											moveView(pinContainer, -screenWidth + x, y);
									}
								}
							}

						});
					}
					// Runs even when the animation was cut short, after the final snap.
					if (onComplete != null)
						runOnUiThread(onComplete);
				}
			}).start();
		}
		else
		{
			// The right margin mirrors the left so the view keeps its set width while it shifts.
			params.setMargins(x, y, targetRight, 0);
			view.setLayoutParams(params);
			if (onComplete != null)
				onComplete.run();
		}

	}

	private final Matrix scaleMatrix = new Matrix();

	/**
	 * Draws the drawable at its intrinsic size into a new ARGB bitmap, using its current alpha.
	 */
	public Bitmap drawableToBitmap(Drawable drawable)
	{
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Gives child i the frame at index i, then moves the last of the 17 frames to the front, so
	 * the brightest frame advances one dot per call. Needs no more than 17 children in
	 * animWrapper.
	 */
	private void rotateFrames()
	{
		for (int i = 0; i < animWrapper.getChildCount(); i++)
		{
			ImageView iv = (ImageView) animWrapper.getChildAt(i);
			iv.setImageBitmap(frames.get(i));
		}

		Bitmap tmp = frames.remove(16);
		frames.add(0, tmp);
	}

	/**
	 * Refreshes time, period and date, and moves the weekday highlight only when the day has
	 * changed since the last call.
	 */
	private void updateClock()
	{
		int hour = 0;

		if (use24Hour)
			hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		else
			hour = Calendar.getInstance().get(Calendar.HOUR);

		int minute = Calendar.getInstance().get(Calendar.MINUTE);

		int period = Calendar.getInstance().get(Calendar.AM_PM);

		CharSequence date = android.text.format.DateFormat.format("MMMM d", new Date());

		// 24-hour mode shows two-digit hours and hides the period; 13:05 shows "13:05". In 12-hour
		// mode it shows "1:05" with "PM".
		if (use24Hour)
		{
			timeText.setText(String.format("%02d:%02d", hour, minute));
			periodText.setVisibility(View.GONE);
		}
		else
		{
			// In 12-hour mode Calendar.HOUR gives 0 for noon and midnight, so they show as 12.
			timeText.setText(String.format("%d:%02d", hour == 0 ? 12 : hour, minute));
			periodText.setText(period == Calendar.AM ? "AM" : "PM");
			periodText.setVisibility(View.VISIBLE);
		}

		dateText.setText(date);


		// On a new day every label is reset to light, unmarked and fully opaque before today's
		// label gets the bold, marker and fading neighbours used in onCreate.
		for (int i = 0; i < weekdayOrder.length; i++)
		{
			if (weekdayOrder[i] == Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
			{
				if (currentDay != i)
				{
					for (int j = 0; j < 7; j++)
					{
						dayLabels[j].setTypeface(lightTypeface);
						((ViewGroup) dayLabels[j].getParent()).getChildAt(0).setVisibility(View.INVISIBLE);
						dayLabels[j].setAlpha(1);
					}

					currentDay = i;
					dayLabels[currentDay].setTypeface(boldTypeface);

					((ViewGroup) dayLabels[currentDay].getParent()).getChildAt(0).setVisibility(View.VISIBLE);

					float alpha = 0.8f;
					for (int j = i - 1; j >= 0; j--)
					{
						dayLabels[j].setAlpha(alpha);
						if (alpha > 0.3f)
							alpha -= 0.2f;
					}

					alpha = 0.8f;
					for (int j = i + 1; j <= 6; j++)
					{
						dayLabels[j].setAlpha(alpha);
						if (alpha > 0.3f)
							alpha -= 0.2f;
					}
				}
				break;
			}
		}
	}


	/**
	 * Rounds up for positive values and down for negative ones, so any non-zero fraction gives at
	 * least 1 in size: 0.25 gives 1, -0.25 gives -1, 0 gives 0.
	 */
	public static int roundAwayFromZero(double d)
	{
		return (d == 0) ? 0 : ((d > 0) ? (int) Math.ceil(d) : (int) Math.floor(d));
	}

	/**
	 * Updates the clock on the UI thread, then sleeps until just after the next minute, until the
	 * activity is finishing or the thread is interrupted.
	 */
	public class ClockThread extends Thread
	{
		@Override
		public void run()
		{

			final Activity activity = IphoneLockscreenActivity.this;
			try
			{
				while (!activity.isFinishing())
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							updateClock();
						}
					});

					// wake up one second after the next full minute
					long now = new Date().getTime();
					// With 45 seconds into the minute, now % 60000 is 45000, so it sleeps 16000 ms
					// and wakes at one second past.
					Thread.sleep(60000 - (now % 60000) + 1000);
				}
			}
			catch (final InterruptedException e)
			{
			}
		}
	}

	/**
	 * Moves the circle animation one frame every 90 ms on the UI thread, until the activity is
	 * finishing; a full cycle of 17 frames takes 1530 ms.
	 */
	public class AnimationThread extends Thread
	{
		@Override
		public void run()
		{

			final Activity activity = IphoneLockscreenActivity.this;
			try
			{
				while (!activity.isFinishing())
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							rotateFrames();
						}
					});

					Thread.sleep(90);
				}
			}
			catch (final InterruptedException e)
			{
			}
		}
	}

	/**
	 * Walks the whole tree depth first and collects views whose class name equals className
	 * exactly; a matching group is added after its matching children. Returns an empty list when
	 * nothing matches.
	 */
	private static ArrayList<View> findViewsByClassName(ViewGroup parent, String className)
	{
		ArrayList<View> views = new ArrayList<View>();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View child = parent.getChildAt(i);

			if (child instanceof ViewGroup)
			{
				ArrayList<View> foundViews = findViewsByClassName((ViewGroup) child, className);

				if (foundViews != null)
					views.addAll(foundViews);
			}

			// Checked for every child, so a matching ViewGroup is itself collected as well as
			// searched.
			String c = child.getClass().getName();
			if (c != null && c.equals(className))
			{
				views.add(child);
			}
		}

		return views;
	}

	@SuppressLint("NewApi")
	public void onScreenFocus()
	{
	}

	/**
	 * The menu key is consumed; all other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stack iterates from the first pushed item, so digits join in entry order: 1, 2, 3, 4 gives
	 * "1234". An empty stack gives an empty string.
	 */
	private static String joinPinDigits(Stack<Integer> stack)
	{
		String result = "";

		Iterator<Integer> it = stack.iterator();
		while (it.hasNext())
			result += Integer.toString(it.next());

		return result;
	}

	/**
	 * Decodes the file at no more than the screen's larger side and pixel count, then forces the
	 * result to exactly the screen size.
	 */
	private Bitmap loadWallpaper(String path) throws IOException
	{
		int w = screenWidth;
		int h = screenHeight;

		Bitmap bmp = BitmapScaler.decodeFile(Math.max(screenWidth, screenHeight), screenWidth * screenHeight, path, null);

		// When decoding yields null a blank screen-sized bitmap is used, so a custom wallpaper
		// never throws for this.
		if (bmp == null)
		{
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		else
		{
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			// Only bitmaps whose size differs from the screen are scaled and cropped, reusing the
			// shared matrix.
			if (width != w || height != h)
			{
				bmp = BitmapScaler.scaleAndCrop(scaleMatrix, bmp, w, h, true, true);
			}
		}

		return bmp;

	}

	/**
	 * Scales by the horizontal DPI over 160 and rounds: 10 dp at 320 xdpi gives 20 px.
	 */
	public int dpToPx(int dp)
	{
		float px = dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
		return Math.round(px);
	}

	/**
	 * Shows a short message in the overlay: fades in over one second, then out over one second,
	 * then removes itself from rootView.
	 */
	private void showMessage(String msg)
	{
		final TextView toast = new TextView(getApplicationContext());
		toast.setText(msg);
		toast.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		toast.setGravity(Gravity.CENTER_HORIZONTAL);
		toast.setBackgroundColor(Color.WHITE);
		toast.setTextColor(Color.BLACK);
		toast.setTypeface(lightTypeface);
		toast.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Stays invisible until the posted runnable has measured and placed it, so it never
		// appears at the wrong spot.
		toast.setVisibility(View.INVISIBLE);

		rootView.addView(toast);

		final AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
		anim.setDuration(1000);
		anim.setFillAfter(true);
		anim.setAnimationListener(new AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{

			}

			public void onAnimationRepeat(Animation animation)
			{

			}

			public void onAnimationEnd(Animation animation)
			{
				AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
				anim2.setDuration(1000);
				anim2.setFillAfter(true);
				anim2.setAnimationListener(new AnimationListener()
				{
					public void onAnimationStart(Animation animation)
					{

					}

					public void onAnimationRepeat(Animation animation)
					{

					}

					public void onAnimationEnd(Animation animation)
					{

						rootView.removeView(toast);
					}
				});
				toast.startAnimation(anim2);
			}
		});

		// Runs after layout so the message's width is known: 1080 wide with a 300-pixel message
		// gives a left margin of 390, centred.
		toast.post(new Runnable()
		{
			public void run()
			{
				try
				{
					// Places the message just below the title area, at 1.1 times its height.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toast.getLayoutParams();
					params.setMargins(screenWidth / 2 - toast.getWidth() / 2,
							(int) (rootView.findViewById(R.id.title_container).getHeight() * 1.1f), 0, 0);
				}
				catch (Exception e)
				{
					// If the title area is missing, the message goes above the bottom instead, by
					// 1.4 times the control center's height.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toast.getLayoutParams();
					params.setMargins(screenWidth / 2 - toast.getWidth() / 2, screenHeight
							- (int) (rootView.findViewById(R.id.control_center_container).getHeight() * 1.4f), 0, 0);
				}

				toast.setPadding(8, 8, 8, 8);
				toast.requestLayout();
				toast.setVisibility(View.VISIBLE);
				toast.startAnimation(anim);

			}
		});
	}

}
