// Plain stand-in for the Baidu speech synthesis SDK (cannot be had here): the engine mode the app
// asks for. The host's TextToSpeech speaks in every mode.
package com.baidu.tts.client;

public enum TtsMode {
	/**
	 * The SDK also has MIX and OFFLINE modes; only ONLINE is here.
	 */
	ONLINE
}
