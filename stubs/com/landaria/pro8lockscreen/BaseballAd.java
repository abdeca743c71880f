// Stand-in for the second ad screen that the settings screen opens after the splash: like
// SpaceAd, it shows no ad and closes itself.
package com.landaria.pro8lockscreen;

public class BaseballAd extends SpaceAd {
}
