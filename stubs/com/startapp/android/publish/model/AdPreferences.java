// Stand-in for the StartApp ads SDK's ad preferences: the app only passes a new one along.
package com.startapp.android.publish.model;

public class AdPreferences {
}
