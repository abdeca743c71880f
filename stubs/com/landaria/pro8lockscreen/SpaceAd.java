// Stand-in for an ad screen that the settings screen opens after the splash: it shows no ad and
// closes itself.
package com.landaria.pro8lockscreen;

import android.app.Activity;
import android.os.Bundle;

public class SpaceAd extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
