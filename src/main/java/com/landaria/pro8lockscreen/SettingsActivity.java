/*
 * Settings screen for the lock screen, backed by the shared preferences file "gogonea". On
 * creation it starts the StartApp SDK and splash, fills the wallpaper list from the config's
 * wallpapers object plus a custom entry, wires the share, rate, feedback and more-apps items, and
 * registers itself as a preference listener. Each preference change runs
 * onSharedPreferenceChanged, which starts or stops MainService, disables or re-enables the
 * keyguard, and keeps the PIN preferences consistent. Picking the custom wallpaper opens an image
 * chooser whose result is resolved to a file path and stored in the same file.
 */
package com.landaria.pro8lockscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.config.AssetConfig;
import com.flurry.android.FlurryAgent;
import com.landaria.pro8lockscreen.lock.MainService;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.model.AdPreferences;
import com.startapp.android.publish.splash.SplashConfig;
import com.startapp.android.publish.splash.SplashHideListener;

import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private MyApplication application;
	private AssetConfig config;
	/**
	 * Created with the activity object; the lifecycle overrides below forward resume, pause and
	 * back presses to it.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = ((MyApplication) getApplication());
		config = application.getConfig();
		// Must come before addPreferencesFromResource so the preference widgets read and write the
		// same "gogonea" file that the listener and the PIN dialog open directly.
		getPreferenceManager().setSharedPreferencesName("gogonea");
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.preferences_layout);

        // The StartApp ids are read from the asset config, which getConfig has already loaded at
        // this point.
        StartAppAd.init(this, config.getString("sa_dev_id"), config.getString("sa_app_id"));
        StartAppAd.showSplash(this, savedInstanceState,
                new SplashConfig().setTheme(SplashConfig.Theme.OCEAN)
                        .setAppName(config.getString("title", ".."))
                        .setLogo(R.drawable.ic_launcher)
                        .setOrientation(SplashConfig.Orientation.PORTRAIT),
                new AdPreferences(),
                new SplashHideListener() {

                    @Override
                    public void splashHidden() {

                        // Chooses one of two ad activities with even odds: nextInt(50) yields 0 to
                        // 49, of which 25 are even, so i=14 opens SpaceAd and i=7 opens
                        // BaseballAd.
                        Random rnd = new Random();
                        int i = rnd.nextInt(50);
                        Log.d("random", "i=" + i);
                        if (i % 2 == 0) {
                            Intent intent=new Intent(getApplicationContext(),SpaceAd.class);
                            startActivity(intent);
                        } else {
                            Intent intent=new Intent(getApplicationContext(),BaseballAd.class);
                            startActivity(intent);
                        }
                    }
                });
        StartAppAd.showSlider(this);
		
		SharedPreferences preferences = getSharedPreferences("gogonea", MODE_PRIVATE);
		preferences.registerOnSharedPreferenceChangeListener(this);
		// Calling the listener once with a null key applies the saved state at startup, so the
		// service, the keyguard and the PIN change item match the stored checkboxes before any
		// change is made.
		onSharedPreferenceChanged(preferences, null);

		findPreference(getString(R.string.preferences_lock_pin_change_key)).setOnPreferenceClickListener(pinClickListener);

		JSONObject json = config.getJSONObject("wallpapers", new JSONObject());
		// One extra slot holds the trailing custom entry; with three wallpapers, indices 0 to 2
		// hold config entries and index 3 holds "custom".
		String[] entries = new String[json.length() + 1];
		String[] values = new String[json.length() + 1];
		// Entries follow the JSONObject's key order; each JSON value becomes the shown label and
		// each key the stored value.
		Iterator<String> keys = json.keys();
		int i = 0;
		while (keys.hasNext()) {
			String k = keys.next();
			try {
				entries[i] = json.getString(k);
				values[i] = k;
			} catch (JSONException e) {
				// If reading the label fails, the label becomes "nill" and values[i] is left null.
				entries[i] = "nill";
				Log.e("CategoryAdapter", "category " + i + " missing/invalid.");
			}
			i++;
		}
		entries[json.length()] = "Custom wallpaper";
		values[json.length()] = "custom";

		ListPreference list = (ListPreference) findPreference(getString(R.string.preferences_lock_wallpaper_key));
		list.setEntries(entries);
		list.setEntryValues(values);
		list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Choosing "custom" opens an image picker with request code 1 and returns false,
				// so the list value is not saved yet; onActivityResult sets it only once a usable
				// path is found.
				if (((String) newValue).equals("custom")) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
	    			return false;	
				}
				return true;
			}
		});

		Preference pref = findPreference(getString(R.string.preferences_share_key));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {


                    // Each of the three buttons opens a URL carrying the store link for this
                    // package and the config title, both URI-encoded.
                    Dialog dialog = new Dialog(SettingsActivity.this);
                    dialog.setTitle("Share this app");
                    dialog.setContentView(R.layout.share);
                    dialog.findViewById(R.id.btn_twitter).setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(
                                    getString(R.string.share_twitter_url)
                                            + "?url=" + Uri.encode(getString(R.string.playstore_url) + "?id=" + getApplicationContext().getPackageName()) + "&text=" + Uri.encode(config.getString("title", "app title"))));
                            startActivity(i);
                        }

                    });
                    dialog.findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(getString(R.string.share_facebook_url)
                                    + "?u=" + Uri.encode(getString(R.string.playstore_url) + "?id=" + getApplicationContext().getPackageName()) + "&t=" + Uri.encode(config.getString("title", "default title"))));
                            startActivity(i);
                        }

                    });
                    dialog.findViewById(R.id.btn_email).setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("mailto:?subject=" + Uri.encode(config.getString("title", "app title")) + "&body=" + Uri.encode(getString(R.string.playstore_url)) + "?id=" + getApplicationContext().getPackageName()));
                            startActivity(i);
                        }

                    });
                    dialog.show();


				// Returning false leaves the click to the preference's default handling; the
				// dialog is already shown.
				return false;
			}
		});

		pref = findPreference(getString(R.string.preferences_rate_key));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				String packageName = getApplicationContext().getPackageName();
				// The market: scheme is tried first; if no activity handles it, the web store URL
				// built from playstore_url is opened instead.
				try {
					i.setData(Uri.parse("market://details?id=" + packageName));
					startActivity(i);
				} catch (ActivityNotFoundException anfe) {
					i.setData(Uri.parse(getString(R.string.playstore_url) + "?id=" + packageName));
					startActivity(i);
				}

				return false;
			}
		});

		pref = findPreference(getString(R.string.preferences_feedback_key));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				// Both the address and the subject fall back to config defaults when the keys are
				// missing.
				i.setData(Uri.parse("mailto:" + Uri.encode(config.getString("support_email", "support@example.com")) + "?subject=" + Uri.encode("Feedback " + config.getString("title", "app title"))));
				startActivity(i);

				return false;
			}
		});

		pref = findPreference(getString(R.string.preferences_more_apps_key));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// If starting the activity throws, for example for a URI no app handles, the click
				// simply does nothing.
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(config.getString("more_apps_uri", "market://")));
					startActivity(i);
				} catch (Exception e) {
				}
				return false;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each span in which the activity is visible forms
		// one analytics session.
		FlurryAgent.onStartSession(this, config.getString("flurry_key", "YOUR_FLURRY_API_KEY"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

    @Override
    public void onResume() {

        super.onResume();
        startAppAd.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        startAppAd.onPause();
    }
    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so a destroyed activity no longer receives
        // preference changes.
        getSharedPreferences("gogonea", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The ad SDK sees the back press before the activity handles it.
        startAppAd.onBackPressed();
        super.onBackPressed();
    }

	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only successful picks are handled; a cancelled chooser leaves the list value unchanged
		// because the change listener already returned false.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				Uri selectedImage = data.getData();
				String path = getPathFromUri(selectedImage);
				// A picture with no file path can't be loaded by the lock screen, so the wallpaper
				// stays as it was.
				if (path == null)
					break;
				((ListPreference) findPreference(getString(R.string.preferences_lock_wallpaper_key))).setValue("custom");
				// The image path goes under its own key; setting the list to "custom" just above
				// persists it and fires onSharedPreferenceChanged.
				SharedPreferences preferences = getSharedPreferences("gogonea", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(getString(R.string.preferences_lock_wallpaper_custom_key), path);
				editor.commit();
				break;
			case 2:
				break;
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Runs on every change of any key and once at startup with a null key, so each step below
		// must give the same outcome when repeated.
		Intent locker = new Intent(this, MainService.class);
		// With the lock enabled, the system keyguard is disabled through the shared lock and
		// MainService is started; otherwise the keyguard is re-enabled and the service stopped.
		if (preferences.getBoolean(getString(R.string.preferences_lock_enabled_key), false)) {
			application.getKeyguardLock().disableKeyguard();
			startService(locker);
		} else {
			application.getKeyguardLock().reenableKeyguard();
			stopService(locker);
		}

		if (preferences.getBoolean(getString(R.string.preferences_lock_pin_enabled_key), false)) {
			findPreference(getString(R.string.preferences_lock_pin_change_key)).setEnabled(true);
			// PIN enabled but none stored, as right after the checkbox is ticked, so the prompt
			// opens at once.
			if (preferences.getString(getString(R.string.preferences_lock_pin_value_key), null) == null) {
				pinClickListener.onPreferenceClick(null);
			}
		} else {
			findPreference(getString(R.string.preferences_lock_pin_change_key)).setEnabled(false);
			// Disabling the PIN deletes the stored value, so enabling it again forces a new
			// prompt; this commit notifies the listener once more, and on that pass the key is
			// already gone.
			SharedPreferences.Editor e = preferences.edit();
			e.remove(getString(R.string.preferences_lock_pin_value_key));
			e.commit();
		}

		if (key != null) {
			if (key.equals(getString(R.string.preferences_lock_wallpaper_key))) {
				if (preferences.getString(getString(R.string.preferences_lock_wallpaper_key), "").equals("custom")) {
				}
			}
		}
	}

	/**
	 * Shared PIN prompt, opened by the change-PIN item, by the listener when a PIN is required but
	 * missing, and by itself after invalid input.
	 */
	Preference.OnPreferenceClickListener pinClickListener = new Preference.OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference preference) {
			try {
				LayoutInflater layoutInflater = getLayoutInflater();
				View view = layoutInflater.inflate(R.layout.prompt, null);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
				alertDialogBuilder.setView(view);
				final TextView textView = (TextView) view.findViewById(R.id.textView1);
				textView.setText("Enter pin code (4 digits)");
				final EditText userInput = (EditText) view.findViewById(R.id.editTextDialogUserInput);
				alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						String pin = userInput.getText().toString();
						// Accepts exactly four ASCII digits: "0420" passes, while "42a0" or
						// "12345" fails and reopens the prompt.
						if (pin.length() == 4 && pin.matches("([0-9]{4})")) {
							Toast.makeText(SettingsActivity.this, "Pin changed", Toast.LENGTH_SHORT).show();
							SharedPreferences preferences = getSharedPreferences("gogonea", MODE_PRIVATE);
							SharedPreferences.Editor preferencesEditor = preferences.edit();
							preferencesEditor.putString(getString(R.string.preferences_lock_pin_value_key), pin);
							// This commit fires onSharedPreferenceChanged again, which now finds a
							// stored PIN and does not prompt.
							preferencesEditor.commit();
						} else {
							Toast.makeText(SettingsActivity.this, "Invalid pin!", Toast.LENGTH_SHORT).show();
							pinClickListener.onPreferenceClick(null);
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						final SharedPreferences preferences = getSharedPreferences("gogonea", MODE_PRIVATE);
						// Cancelling with no stored PIN unticks the PIN checkbox, which persists
						// false and, through the listener, disables the change item; an existing
						// PIN is kept.
						if (preferences.getString(getString(R.string.preferences_lock_pin_value_key), null) == null) {
							((CheckBoxPreference) findPreference(getString(R.string.preferences_lock_pin_enabled_key))).setChecked(false);
						}
						dialog.cancel();
					}
				});

				alertDialogBuilder.create().show();
				// True means the click was handled and the dialog is showing; any exception while
				// building it ends in false below.
				return true;
			} catch (Exception e) {
			}
			return false;
		}
	};

	// Resolves a content URI to a file path through the media data column, or gives null when the
	// provider returns no cursor, no data column or no row.
	public String getPathFromUri(Uri uri) {
		// managedQuery ties the cursor to this activity's lifecycle, which is why it is not closed
		// here.
		Cursor cursor = managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null)
			return null;
		int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (columnIndex < 0 || !cursor.moveToFirst())
			return null;
		return cursor.getString(columnIndex);
	}

}
