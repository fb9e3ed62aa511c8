package com.belmedor.areabusassistant.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open activities, in the order they were created; the last one is the current one.
 */
public class ActivityStackControlUtil {

	/**
	 * Made once, when the class loads; all activities share this one list.
	 */
	private static ActivityStackControlUtil instance = new ActivityStackControlUtil();

	/**
	 * Holds each activity until remove is called, so every add needs a matching remove.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();

	private ActivityStackControlUtil() {
	}

	public static ActivityStackControlUtil getActivityStackControlUtil() {
		return instance;
	}

	public void add(Activity activity) {
		activities.add(activity);
	}

	public void remove(Activity activity) {
		// Removes the first equal entry; an activity not in the list is ignored.
		activities.remove(activity);
	}

	/** The most recently created activity that is still open, or null. */
	public Activity currentActivity() {
		if (activities.isEmpty()) {
			return null;
		}
		return activities.get(activities.size() - 1);
	}

	/** The most recent open activity of the given class, or null. */
	public Activity getActivity(Class<?> cls) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i);
			// The class must match exactly; a subclass of cls is not returned.
			if (activity.getClass().equals(cls)) {
				return activity;
			}
		}
		return null;
	}
}
