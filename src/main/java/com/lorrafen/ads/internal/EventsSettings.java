/*
 * Keeps one on/off flag per analytics event in a named preferences file, keyed by the event's
 * constant name. A flag reads false until enable sets it, enable never sets false, and a null
 * event is ignored on both paths.
 */
package com.lorrafen.ads.internal;

import android.content.Context;

/**
 * Stores a boolean flag per {@link AnalyticsEvent} in preferences.
 */

public class EventsSettings extends PreferencesStore {

	private static final String PREFS_NAME = "com.lorrafen.ads.EVENTS_SETTINGS";

	private static EventsSettings instance;

	public EventsSettings(Context context) {
		super(context);
	}

	public static void init(Context context) {
		// Only the first call creates the instance.
		if (instance == null) {
			instance = new EventsSettings(context);
		}
	}

	public static EventsSettings getInstance() {
		return instance;
	}

	public void enable(AnalyticsEvent event) {
		if (event == null) {
			return;
		}

		commitBoolean(event.name(), true);
	}

	public boolean isEnabled(AnalyticsEvent event) {
		if (event == null) {
			return false;
		}

		return getBoolean(event.name(), false);
	}

	@Override
	protected String getPreferencesName() {
		return PREFS_NAME;
	}

}
