// Plain stand-in for the Baidu speech recognition SDK (cannot be had here): the engine the app
// drives by named commands ("asr.start", "asr.stop", "asr.cancel").
package com.baidu.speech;

public interface EventManager {
	void registerListener(EventListener listener);

	void unregisterListener(EventListener listener);

	void send(String name, String params, byte[] data, int offset, int length);
}
