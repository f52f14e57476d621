package com.vellatro.carddav;

import android.content.Context;

/**
 * Holds the application context for the app's classes.
 */
public class Config {

	private static Context sContext;

	public static void setConfig(Context context) {
		sContext = context.getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}
}
