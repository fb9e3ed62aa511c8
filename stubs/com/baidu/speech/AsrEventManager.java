// Plain stand-in for the Baidu speech recognition SDK (cannot be had here): "asr" over the host's
// android.speech.SpeechRecognizer, in Mandarin (the engine's pid 1536). asr.start listens; the
// recognizer's steps come back as asr.ready, asr.begin, asr.end, then asr.partial
// {"result_type":"final_result","best_result":..,"results_recognition":[..]} and asr.finish
// {"error":0,"desc":"Speech Recognize success."}, or on an error only asr.finish with the error's
// code and desc. asr.stop ends the recording (the result still comes), asr.cancel drops the session.
package com.baidu.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class AsrEventManager implements EventManager {
	private final Context context;
	private final List<EventListener> listeners = new ArrayList<EventListener>();
	private SpeechRecognizer recognizer;
	/** Between asr.start and asr.finish (or asr.cancel). */
	private boolean active;

	AsrEventManager(Context context) {
		this.context = context;
	}

	@Override
	public void registerListener(EventListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(EventListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void send(String name, String params, byte[] data, int offset, int length) {
		// params is ignored: the language is always zh-CN and no volume or audio events come,
		// whatever pid or accept-audio-* the JSON asks for.
		if ("asr.start".equals(name)) {
			if (recognizer == null) {
				recognizer = SpeechRecognizer.createSpeechRecognizer(context);
				recognizer.setRecognitionListener(recognitionListener);
			}
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
			active = true;
			recognizer.startListening(intent);
		} else if ("asr.stop".equals(name)) {
			if (active) {
				recognizer.stopListening();
			}
		} else if ("asr.cancel".equals(name)) {
			if (active) {
				active = false;
				recognizer.cancel();
			}
		}
	}

	private final RecognitionListener recognitionListener = new RecognitionListener() {
		@Override
		public void onReadyForSpeech(Bundle params) {
			if (active) {
				tell("asr.ready", "{}");
			}
		}

		@Override
		public void onBeginningOfSpeech() {
			if (active) {
				tell("asr.begin", "{}");
			}
		}

		@Override
		public void onRmsChanged(float rmsdB) {
			// volume events are not asked for ("accept-audio-volume" false)
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			// audio data is not asked for ("accept-audio-data" false)
		}

		@Override
		public void onEndOfSpeech() {
			if (active) {
				tell("asr.end", "{}");
			}
		}

		@Override
		public void onError(int error) {
			if (active) {
				finishWithError(error);
			}
		}

		@Override
		public void onResults(Bundle results) {
			if (!active) {
				return;
			}
			ArrayList<String> words = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (words == null || words.isEmpty()) {
				finishWithError(SpeechRecognizer.ERROR_NO_MATCH);
				return;
			}
			Map<String, Object> partial = new LinkedHashMap<String, Object>();
			partial.put("result_type", "final_result");
			partial.put("best_result", words.get(0));
			partial.put("results_recognition", new JSONArray(words));
			tell("asr.partial", new JSONObject(partial).toString());
			Map<String, Object> finish = new LinkedHashMap<String, Object>();
			finish.put("error", 0);
			finish.put("desc", "Speech Recognize success.");
			active = false;
			tell("asr.finish", new JSONObject(finish).toString());
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
			// partial results are not asked for
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
			// the host's own events have no counterpart
		}
	};

	/** asr.finish with the host's error code (1 to 9 are the engine's own) and the engine's text. */
	private void finishWithError(int error) {
		Map<String, Object> finish = new LinkedHashMap<String, Object>();
		finish.put("error", error);
		finish.put("desc", describe(error));
		active = false;
		tell("asr.finish", new JSONObject(finish).toString());
	}

	private static String describe(int error) {
		switch (error) {
		case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			return "Network operation timed out";
		case SpeechRecognizer.ERROR_NETWORK:
			return "Network is not available";
		case SpeechRecognizer.ERROR_AUDIO:
			return "Audio recording error";
		case SpeechRecognizer.ERROR_SERVER:
			return "Server error";
		case SpeechRecognizer.ERROR_CLIENT:
			return "Client side error";
		case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
			return "No speech input";
		case SpeechRecognizer.ERROR_NO_MATCH:
			return "No recognition result matched";
		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
			return "Recognizer busy";
		case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
			return "No recorder permission";
		default:
			return "Recognition error " + error;
		}
	}

	/** Tells every listener; a listener may unregister itself meanwhile. */
	private void tell(String name, String params) {
		for (EventListener l : new ArrayList<EventListener>(listeners)) {
			l.onEvent(name, params, null, 0, 0);
		}
	}
}
