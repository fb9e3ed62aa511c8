// Plain stand-in for the Umeng analytics service (cannot be had here): records the calls and does
// nothing else; nothing is sent.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {
	/** Every call, in order, e.g. "onEvent search 1路". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private MobclickAgent() {
	}

	public static void onEvent(Context context, String eventId, String label) {
		calls.add("onEvent " + eventId + " " + label);
	}
}
