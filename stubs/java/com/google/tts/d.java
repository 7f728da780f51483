// Stand-in for the TTS Extended client library: its init listener.
package com.google.tts;

public interface d {
	void a(int status, int version);
}
