// Plain stand-in for the Baidu speech recognition SDK (cannot be had here): what an EventManager
// tells, on the main thread: name is the event ("asr.ready", "asr.begin", "asr.end", "asr.partial",
// "asr.finish") and params its JSON text.
package com.baidu.speech;

public interface EventListener {
	void onEvent(String name, String params, byte[] data, int offset, int length);
}
