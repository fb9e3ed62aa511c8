// Plain stand-in for the Baidu speech synthesis SDK (cannot be had here): speaks through the host's
// android.speech.tts.TextToSpeech in Chinese and tells the listener onSpeechStart, onSpeechFinish
// and onError. There is no credential check, so setAppId and setApiKey always succeed.
package com.baidu.tts.client;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

public class SpeechSynthesizer {
	public static final String PARAM_MIX_MODE = "mix_mode";
	public static final String PARAM_SPEAKER = "spk";
	public static final String MIX_MODE_DEFAULT = "DEFAULT";

	private static SpeechSynthesizer instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Context context;
	private volatile SpeechSynthesizerListener listener;
	private TextToSpeech tts;
	private int streamType = -1;
	private int nextUtteranceId;

	private SpeechSynthesizer() {
	}

	public static synchronized SpeechSynthesizer getInstance() {
		if (instance == null) {
			instance = new SpeechSynthesizer();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/** Replaces the listener; the one set last is told. */
	public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
		this.listener = listener;
	}

	public int setAppId(String appId) {
		return 0;
	}

	public int setApiKey(String apiKey, String secretKey) {
		return 0;
	}

	/**
	 * The service's mixed mode and speaker choice have no counterpart on the host engine, which
	 * speaks with its own voice.
	 */
	public int setParam(String key, String value) {
		return 0;
	}

	/** An AudioManager.STREAM_* the speech plays on. */
	public void setAudioStreamType(int streamType) {
		this.streamType = streamType;
	}

	/** Binds the host engine (setContext first); 0 when started. */
	public int initTts(TtsMode mode) {
		// mode is ignored, and 0 comes back at once, before the host engine has bound.
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					tts.setLanguage(Locale.CHINA);
				}
			}
		});
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(final String utteranceId) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						SpeechSynthesizerListener l = listener;
						if (l != null) {
							l.onSpeechStart(utteranceId);
						}
					}
				});
			}

			@Override
			public void onDone(final String utteranceId) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						SpeechSynthesizerListener l = listener;
						if (l != null) {
							l.onSpeechFinish(utteranceId);
						}
					}
				});
			}

			@Override
			public void onError(String utteranceId) {
				onError(utteranceId, TextToSpeech.ERROR);
			}

			@Override
			public void onError(final String utteranceId, final int errorCode) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						SpeechSynthesizerListener l = listener;
						if (l != null) {
							l.onError(utteranceId, new SpeechError(errorCode, "speech error " + errorCode));
						}
					}
				});
			}
		});
		return 0;
	}

	/** Queues text after what is being spoken; 0 when queued, -1 (TextToSpeech.ERROR) when not. */
	public int speak(String text) {
		Bundle params = new Bundle();
		if (streamType >= 0) {
			params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
		}
		String utteranceId = String.valueOf(nextUtteranceId++);
		return tts.speak(text, TextToSpeech.QUEUE_ADD, params, utteranceId);
	}

	/** Stops speaking and drops what is queued. */
	public int stop() {
		return tts.stop();
	}
}
