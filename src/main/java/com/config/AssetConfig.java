/*
 * Reads the whole JSON file from the assets on each load call and answers key lookups from the
 * parsed object, giving the caller's default when a key is absent (or, for objects, holds no
 * object). A failed read or parse is only logged and keeps the previous content, which is empty
 * before the first success.
 */
package com.config;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings (title, ad and analytics ids, wallpapers, links) read from a JSON file
 * in the assets.
 */
public class AssetConfig {

	private static final String FILE_NAME = "config.json";

	private final AssetManager assets;
	private JSONObject json = new JSONObject();

	public AssetConfig(AssetManager assets) {
		this.assets = assets;
	}

	public void load() {
		try (InputStream in = assets.open(FILE_NAME)) {
			json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			Log.e("AssetConfig", "cannot read " + FILE_NAME, e);
		}
	}

	public String getString(String key) {
		// A null default makes absent keys return null.
		return getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		return json.optString(key, defaultValue);
	}

	public JSONObject getJSONObject(String key, JSONObject defaultValue) {
		JSONObject value = json.optJSONObject(key);
		return value != null ? value : defaultValue;
	}
}
