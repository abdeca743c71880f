/*
 * Finds the app's own MAIN/LAUNCHER activity through the package manager, starts it with the same
 * intent and walks its preference screen depth-first. Nothing is asserted: the run fails only if
 * no activity resolves, the class is not a PreferenceActivity, or setup throws.
 */
package com.landaria.pro8lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would, with Robolectric as the device: the manifest's MAIN/LAUNCHER
 * activity is opened and the preferences that it shows are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		// setPackage limits resolution to this app, so launchers of other installed packages
		// cannot answer.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(activityClass, intent).setup().get();
		System.out.println(screen.getTitle());
		print(screen.getPreferenceScreen(), "");
	}

	/**
	 * Each nesting level adds two spaces, and ": summary" is appended only when the summary is
	 * non-null; a group titled General holding Sound prints "General" then "  Sound".
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			System.out.println(indent + preference.getTitle()
					+ (preference.getSummary() != null ? ": " + preference.getSummary() : ""));
			if (preference instanceof PreferenceGroup) {
				print((PreferenceGroup) preference, indent + "  ");
			}
		}
	}
}
