/*
 * Drives the settings screen under Robolectric as a user would, tapping list rows, typing into the
 * latest dialog and pressing its buttons. It then checks what lands in the "gogonea" preferences
 * file, which services and activities start, and which links open. Each test gets a fresh activity
 * from setUp, and every helper that clicks idles the main looper afterwards so dialogs, toasts and
 * writes posted by the click are visible to the assertions.
 */
package com.landaria.pro8lockscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.landaria.pro8lockscreen.lock.MainService;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private Application app;
	private SharedPreferences prefs;
	private SettingsActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Assertions read this file directly, so they prove values were persisted and not just
		// held by the Preference objects.
		prefs = app.getSharedPreferences("gogonea", Context.MODE_PRIVATE);
		// setup() drives create, start and resume, so the preference list exists before any test
		// touches it.
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private Preference preference(String key) {
		return activity.findPreference(key);
	}

	/** Taps a row of the preference list, as the user would. */
	private void click(String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by identity with the Preference object, and the index found is the
			// adapter position that performItemClick needs.
			if (list.getAdapter().getItem(i) == preference(key)) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	private static AlertDialog enterPin(String pin) {
		// Takes the most recent AlertDialog, so it must run after the click or press that opened
		// the prompt.
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText(pin);
		return prompt;
	}

	private static void press(AlertDialog dialog, int button) {
		// Idling after the click lets the button's effects, such as a toast, a stored value or a
		// newly shown prompt, settle before the caller asserts.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void opensWithPreferencesAndStartsAnAdScreen() {
		assertTrue(activity.getListView().getAdapter().getCount() > 10);
		assertNotNull(preference("lock_enabled"));
		// getNextStartedActivity removes the entry it returns; later tests drain this ad start
		// first so their own reads get the next intent.
		String started = shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
		assertTrue(started, started.equals(SpaceAd.class.getName()) || started.equals(BaseballAd.class.getName()));
	}

	@Test
	public void lockEnabledDisablesKeyguardAndStartsService() {
		MyApplication application = (MyApplication) app;
		((CheckBoxPreference) preference("lock_enabled")).setChecked(true);
		// The keyguard and service checks follow setChecked directly, with no looper idle in
		// between.
		assertTrue(prefs.getBoolean("lock_enabled", false));
		assertFalse(shadowOf(application.getKeyguardLock()).isEnabled());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());

		((CheckBoxPreference) preference("lock_enabled")).setChecked(false);
		// Unchecking re-enables the keyguard and stops the same service class.
		assertTrue(shadowOf(application.getKeyguardLock()).isEnabled());
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void enablingPinPromptsAndStoresFourDigits() {
		click("lock_pin_enabled");
		// Four digits are accepted: the toast confirms, the PIN is stored as text and the change
		// row becomes usable.
		press(enterPin("2468"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Pin changed", ShadowToast.getTextOfLatestToast());
		assertEquals("2468", prefs.getString("lock_pin_value", null));
		assertTrue(preference("lock_pin_change").isEnabled());

		click("lock_pin_change");
		// The change row reopens the prompt and the new PIN replaces the old one.
		press(enterPin("1357"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("1357", prefs.getString("lock_pin_value", null));

		// A second tap on the checked row turns PIN off: the stored value is removed, not blanked,
		// and the change row is disabled again.
		click("lock_pin_enabled");
		assertNull(prefs.getString("lock_pin_value", null));
		assertFalse(preference("lock_pin_change").isEnabled());
	}

	@Test
	public void invalidPinPromptsAgainAndCancelWithoutPinUnchecks() {
		click("lock_pin_enabled");
		// "12a4" fails for its letter and "123" for having three digits; each rejection shows the
		// toast, stores nothing and opens a new dialog object rather than reshowing the first.
		AlertDialog first = enterPin("12a4");
		press(first, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Invalid pin!", ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getString("lock_pin_value", null));

		AlertDialog again = enterPin("123");
		assertTrue(again != first);
		press(again, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Invalid pin!", ShadowToast.getTextOfLatestToast());

		// Cancelling the prompt while no PIN is stored leaves PIN off.
		press(enterPin(""), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(((CheckBoxPreference) preference("lock_pin_enabled")).isChecked());
		// The default true makes this pass only if false was actually written.
		assertFalse(prefs.getBoolean("lock_pin_enabled", true));
	}

	@Test
	public void customWallpaperOpensPickerAndStoresPickedFilePath() {
		ListPreference list = (ListPreference) preference("lock_wallpaper");
		// Entries and values are parallel arrays: index 3, "Custom wallpaper", maps to the value
		// "custom".
		assertArrayEquals(new CharSequence[] { "Green", "Purple", "Orange", "Custom wallpaper" }, list.getEntries());
		assertArrayEquals(new CharSequence[] { "wallpaper1.png", "wallpaper2.png", "wallpaper3.png", "custom" },
				list.getEntryValues());

		click("lock_wallpaper");
		// clickOnItem(3) picks the custom entry from the list dialog.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
		ShadowLooper.idleMainLooper();
		// Picking custom alone does not change the stored choice; it stays "wallpaper1.png" until
		// a usable picture comes back.
		assertEquals("wallpaper1.png", list.getValue());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started intent is a chooser whose EXTRA_INTENT carries the GET_CONTENT request for
		// any image type.
		Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());

		// the gallery answers with a content URI that its provider resolves to a file
		ShadowContentResolver.registerProviderInternal("gallery", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			// Traces: images/42 gives one row "/sdcard/DCIM/42.jpg" under the caller's projection,
			// documents/7 gives a row under "_display_name" only, and images/none gives no row;
			// the one-value row fits only a one-column projection, since MatrixCursor rejects rows
			// of another length.
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// documents have no data column; "none" matches no row
				boolean document = uri.getPathSegments().get(0).equals("documents");
				MatrixCursor cursor = new MatrixCursor(document ? new String[] { "_display_name" } : projection);
				if (!uri.getLastPathSegment().equals("none")) {
					cursor.addRow(new Object[] { "/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg" });
				}
				return cursor;
			}

			// The remaining overrides exist because ContentProvider declares them abstract; only
			// query returns data here.
			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		// a picture with no file path (no data column, no row, no provider) leaves the wallpaper as it was
		for (String picked : new String[] { "content://gallery/documents/7", "content://gallery/images/none", "content://cloud/7" }) {
			// receiveResult delivers the picked URI as the reply to the chooser intent, as
			// onActivityResult would receive it from the picker.
			shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
			assertEquals("wallpaper1.png", list.getValue());
			assertNull(prefs.getString("lock_wallpaper_custom", null));
		}
		shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://gallery/images/42")));
		// A resolvable picture switches both the list and the stored choice to "custom" and stores
		// the resolved path under its own key.
		assertEquals("custom", list.getValue());
		assertEquals("custom", prefs.getString("lock_wallpaper", null));
		assertEquals("/sdcard/DCIM/42.jpg", prefs.getString("lock_wallpaper_custom", null));
	}

	@Test
	public void plainPreferencesAreStoredForTheLockScreen() {
		((ListPreference) preference("time_format")).setValue("12");
		((CheckBoxPreference) preference("lock_status_bar_disabled")).setChecked(true);
		((CheckBoxPreference) preference("vibrate")).setChecked(true);
		((CheckBoxPreference) preference("sound")).setChecked(true);
		// setValue and setChecked persist at once, so the file holds each value under the same key
		// without any click.
		assertEquals("12", prefs.getString("time_format", null));
		assertTrue(prefs.getBoolean("lock_status_bar_disabled", false));
		assertTrue(prefs.getBoolean("vibrate", false));
		assertTrue(prefs.getBoolean("sound", false));
		assertArrayEquals(new CharSequence[] { "12", "24" }, ((ListPreference) preference("time_format")).getEntryValues());
	}

	@Test
	public void shareDialogButtonsOpenTheirLinks() {
		// Drains the ad screen started on open, so the next reads return the share links.
		shadowOf(activity).getNextStartedActivity();
		click("share");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The store link is percent-encoded once as a query value, so ":", "/", "?" and "=" appear
		// as escapes in the expected URLs.
		String store = Uri.encode("https://play.google.com/store/apps/details?id=" + app.getPackageName());

		dialog.findViewById(R.id.btn_twitter).performClick();
		assertEquals("https://twitter.com/intent/tweet?url=" + store + "&text=Lock%20Screen",
				shadowOf(activity).getNextStartedActivity().getDataString());
		dialog.findViewById(R.id.btn_facebook).performClick();
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + store + "&t=Lock%20Screen",
				shadowOf(activity).getNextStartedActivity().getDataString());
		dialog.findViewById(R.id.btn_email).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:?subject=Lock%20Screen&body="));
	}

	@Test
	public void rateFeedbackAndMoreAppsOpenTheirLinks() {
		shadowOf(activity).getNextStartedActivity();
		click("rate");
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
		click("feedback");
		assertEquals("mailto:support%40example.com?subject=Feedback%20Lock%20Screen",
				shadowOf(activity).getNextStartedActivity().getDataString());
		click("more_apps");
		assertEquals("market://search?q=pub:Landaria", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void rateFallsBackToWebStoreWithoutMarketApp() {
		shadowOf(activity).getNextStartedActivity();
		shadowOf(app).checkActivities(true);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("https");
		// CATEGORY_DEFAULT is needed because implicit startActivity calls only match filters
		// declaring it.
		web.addCategory(Intent.CATEGORY_DEFAULT);
		android.content.ComponentName browser = new android.content.ComponentName("com.example.browser", "com.example.browser.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

		click("rate");
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
				shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
