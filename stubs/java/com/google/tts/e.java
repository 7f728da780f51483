// Stand-in for the TTS Extended client library: its utterance-completed listener.
package com.google.tts;

public interface e {
	void onUtteranceCompleted(String utteranceId);
}
