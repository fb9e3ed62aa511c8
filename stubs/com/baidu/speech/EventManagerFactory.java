// Plain stand-in for the Baidu speech recognition SDK (cannot be had here): makes the engines; only
// "asr" (recognition over the host's SpeechRecognizer) is here.
package com.baidu.speech;

import android.content.Context;

public class EventManagerFactory {
	private EventManagerFactory() {
	}

	/** The engine of that name, or null when there is none. */
	public static EventManager create(Context context, String name) {
		if ("asr".equals(name)) {
			return new AsrEventManager(context);
		}
		return null;
	}
}
