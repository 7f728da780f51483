// Stand-in for the TTS Extended client library: each call hands on to the platform TextToSpeech.
package com.google.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public class TextToSpeechBeta extends TextToSpeech {

	/** The version this stand-in reports to its init listener. */
	public static final int VERSION = 1;

	public interface OnInitListener {
		void onInit(int status, int version);
	}

	public interface OnUtteranceCompletedListener {
		void onUtteranceCompleted(String utteranceId);
	}

	public TextToSpeechBeta(Context context, final OnInitListener listener) {
		super(context, status -> listener.onInit(status, VERSION));
	}

	public int setEngineByPackageNameExtended(String enginePackageName) {
		return setEngineByPackageName(enginePackageName);
	}

	public String getDefaultEngineExtended() {
		return getDefaultEngine();
	}

	public int setOnUtteranceCompletedListener(final OnUtteranceCompletedListener listener) {
		return setOnUtteranceCompletedListener(
				(TextToSpeech.OnUtteranceCompletedListener) listener::onUtteranceCompleted);
	}
}
