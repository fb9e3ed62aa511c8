// Plain stand-in for the Baidu speech synthesis SDK (cannot be had here): an error of the host's
// TextToSpeech, with its code (TextToSpeech.ERROR_*).
package com.baidu.tts.client;

public class SpeechError {
	public int code;
	public String description;

	public SpeechError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	@Override
	public String toString() {
		return "(" + code + ")" + description;
	}
}
