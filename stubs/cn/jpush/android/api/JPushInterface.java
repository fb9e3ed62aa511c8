// Plain stand-in for the JPush push service (cannot be had here): records the calls and does
// nothing else; no push message ever arrives.
package cn.jpush.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JPushInterface {
	/** Every call, in order, e.g. "setDebugMode true", "init". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private JPushInterface() {
	}

	public static void setDebugMode(boolean debug) {
		calls.add("setDebugMode " + debug);
	}

	public static void init(Context context) {
		calls.add("init");
	}
}
