// Stand-in for the Google Analytics EasyTracker library, which can't be had here: it sends no
// analytics, it only writes each event to the log.
package com.google.android.apps.analytics.easytracking;

import android.util.Log;

//************************************************************************
public class EasyTracker
{
	static EasyTracker	m_tracker = new EasyTracker();

	public static EasyTracker getTracker()
	{
		return m_tracker;
	}

	public void trackEvent(String category, String action, String label, int value)
	{
		Log.i("EasyTracker", category + "/" + action + "/" + label + "/" + value);
	}
}
