// Plain stand-in for the Baidu speech synthesis SDK (cannot be had here): what SpeechSynthesizer
// tells, on the main thread. This stand-in tells onSpeechStart, onSpeechFinish and onError; the
// synthesis steps happen inside the host engine and are not told.
package com.baidu.tts.client;

public interface SpeechSynthesizerListener {
	void onSynthesizeStart(String utteranceId);

	void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress);

	void onSynthesizeFinish(String utteranceId);

	void onSpeechStart(String utteranceId);

	void onSpeechProgressChanged(String utteranceId, int progress);

	void onSpeechFinish(String utteranceId);

	void onError(String utteranceId, SpeechError error);
}
