// Stand-in for the StartApp ads SDK's splash listener: told when the splash is gone.
package com.startapp.android.publish.splash;

public interface SplashHideListener {
	void splashHidden();
}
