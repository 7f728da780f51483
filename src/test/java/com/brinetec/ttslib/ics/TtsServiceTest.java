/*
 * Tests BRINETECTextToSpeechService through its AIDL binder under Robolectric. Setup writes the
 * four VOICES lines, registers a ShadowAudioTrack listener that measures what is played, starts
 * the engine with EngineHost and binds as TextToSpeech does. Teardown removes the listener, whose
 * registration is static and would otherwise outlive the test, and stops everything. The tests
 * cover chunked speech, language queries, restart, headset-driven contrast, the package monitor,
 * metrics and edge rules of voice choice.
 */
package com.brinetec.ttslib.ics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.TextToSpeech;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.brinetec.ttslib.ics.EngineHost.Caller;
import com.brinetec.ttslib.PackageMonitorReceiver;
import com.brinetec.ttslib.engine.TTSServiceActivation;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {

	private ServiceController<BRINETECTextToSpeechService> tts;
	private ITextToSpeechService binder;
	/**
	 * Sum of bytes written to any AudioTrack and the sample rate of the last write; speak resets
	 * the sum.
	 */
	private final AtomicInteger audioBytes = new AtomicInteger();
	private final AtomicInteger audioRate = new AtomicInteger();
	private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener = (track, audio, format) -> {
		audioBytes.addAndGet(audio.length);
		audioRate.set(format.getSampleRate());
	};

	@Before
	public void startEngine() {
		EngineHost.useVoices(EngineHost.VOICES);
		ShadowAudioTrack.addAudioDataListener(audioListener);
		tts = EngineHost.startEngine();
		binder = ITextToSpeechService.Stub.asInterface(
				tts.get().onBind(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)));
	}

	@After
	public void stopEngine() {
		ShadowAudioTrack.removeAudioDataListener(audioListener);
		EngineHost.stopAll(tts);
	}

	private Caller speak(String text, String language, String country) throws Exception {
		audioBytes.set(0);
		// The variant is always empty, so the voice is chosen by language and country.
		return EngineHost.speak(binder, text, language, country, "");
	}

	@Test
	public void speaksInChunksAtTheEngineRateAndFailsWithoutAVoice() throws Exception {
		Caller shortText = speak("Hello.", "eng", "GBR");
		assertEquals("success", shortText.end);
		assertEquals(22050, shortText.sampleRate);
		int shortBytes = audioBytes.get();
		assertTrue(shortBytes > 0);
		// 22050 Hz is both reported to the caller and used by the track.
		assertEquals(22050, audioRate.get());
		int sum = 0;
		for (int chunk : shortText.chunks) {
			// Chunks of 1 to 8192 bytes that sum to what the track played: the caller receives
			// exactly the audio that is played.
			assertTrue(chunk > 0 && chunk <= 8192);
			sum += chunk;
		}
		assertEquals(shortBytes, sum);
		// amy is the only eng-GBR voice, so an empty variant loads it.
		assertArrayEquals(new String[] {"eng", "GBR", "amy"}, binder.getLanguage());

		Caller longText = speak("Hello. This is a much longer sentence, spoken by the engine.", "eng", "GBR");
		assertEquals("success", longText.end);
		// A longer text must give more than twice the short one's audio.
		assertTrue(audioBytes.get() > 2 * shortBytes);

		// callback.error() before start(): the request ends with no audio and no success
		Caller noVoice = speak("Hello.", "fin", "FIN");
		// speak still returns, because the queue ends while sampleRate stays 0.
		assertNull(noVoice.end);
		assertEquals(0, noVoice.sampleRate);
		assertEquals(0, audioBytes.get());
	}

	@Test
	public void answersLanguageQueriesFromTheModelAndTheEngine() throws Exception {
		// the voice deferred from onCreate (the default locale, en-US) was loaded after create()
		assertArrayEquals(new String[] {"eng", "USA", "joey"}, binder.getLanguage());
		assertArrayEquals(new String[] {"eng", "USA", "joey"}, BRINETECTextToSpeechService.brinetecEngine.onGetLanguage());

		// the model counts voices whose files are present without an apk: amy only
		assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, binder.isLanguageAvailable("eng", "GBR", "amy"));
		assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, binder.isLanguageAvailable("eng", "GBR", ""));
		assertEquals(TextToSpeech.LANG_AVAILABLE, binder.isLanguageAvailable("eng", "USA", ""));
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, binder.isLanguageAvailable("pol", "POL", ""));

		// The level is returned at once, but getLanguage can still show joey until the load has
		// run, hence the wait for amy.
		assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, binder.loadLanguage(new Binder(), "eng", "GBR", ""));
		EngineHost.pumpUntil(() -> {
			try {
				return "amy".equals(binder.getLanguage()[2]);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, binder.loadLanguage(new Binder(), "pol", "POL", ""));

		// the engine's own answer: the best usable voice's support level
		BRINETECTextToSpeechService service = tts.get();
		// joey, with state 0, is usable; eng-AUS falls back to the language; ewa has only an apk;
		// hans's espeak voice is missing, so deu is unsupported.
		assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, service.onLoadLanguage("eng", "USA", "joey"));
		assertEquals(TextToSpeech.LANG_AVAILABLE, service.onLoadLanguage("eng", "AUS", ""));
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onLoadLanguage("pol", "POL", ""));
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onLoadLanguage("deu", "DEU", ""));
	}

	@Test
	public void stopsDestroysAndStartsAgain() throws Exception {
		// onStop before destruction, so that a stop followed by a destroy still leaves the engine
		// able to start again and speak.
		tts.get().onStop();
		EngineHost.stopAll(tts);
		assertFalse(EngineHost.answers());

		tts = EngineHost.startEngine();
		binder = ITextToSpeechService.Stub.asInterface(
				tts.get().onBind(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)));
		assertTrue(EngineHost.answers());
		assertEquals("success", speak("Again.", "eng", "USA").end);
	}

	@Test
	public void headsetPlugSetsTheLiveEngineContrast() {
		Application app = RuntimeEnvironment.getApplication();
		// State 1 means plugged; the looper pass lets the receiver run before the engine is read.
		app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The same setContrast(7) returns 0 after a plug-in and 1 after an unplug.
		assertEquals(0, BRINETECTextToSpeechService.brinetecEngine.setContrast(7));
		app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, BRINETECTextToSpeechService.brinetecEngine.setContrast(7));
	}

	@Test
	public void packageMonitorStartsTheActivationService() {
		Application app = RuntimeEnvironment.getApplication();
		// ACTION_PACKAGE_ADDED must also queue the activation start, as ACTION_PACKAGE_REPLACED
		// does in ActivationTest.
		new PackageMonitorReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED));
		assertEquals(new ComponentName(app, TTSServiceActivation.class),
				shadowOf(app).getNextStartedService().getComponent());
	}

	@Test
	public void recordsMetricsOfStartLoadAndSpeech() throws Exception {
		speak("Metrics.", "eng", "GBR");
		// Names from every event recorded since the stub singleton was created.
		List<String> names = AndroidMetricsFactoryImpl.recordedNames();
		for (String name : new String[] {"EngineStartupTime", "VoiceInitializationTime", "RequestCount",
				"FirstBytesTime", "SpeakTime"}) {
			assertTrue(name, names.contains(name));
		}
		assertFalse(names.contains("LoadLanguageErrorCount"));
		// hans fails to load, which must record LoadLanguageErrorCount and end the request without
		// success.
		assertNull(speak("Hallo.", "deu", "DEU").end);
		assertTrue(AndroidMetricsFactoryImpl.recordedNames().contains("LoadLanguageErrorCount"));
	}

	@Test
	public void rulesOfVoiceChoiceLoadingAndChunks() throws Exception {
		// a voice whose name has an empty part reads as two name parts: no voice
		EngineHost.useVoices("com.brinetec.tts.oem.voicebeta.eng.gbr..amy;2;0;Amy;en");
		// The bad record yields no voice, so even eng-GBR is unsupported; the next line restores
		// the full list.
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, tts.get().onLoadLanguage("eng", "GBR", ""));
		EngineHost.useVoices(EngineHost.VOICES);

		// testForced loads nothing while a language is current
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, BRINETECTextToSpeechService.loadLanguage("eng", "GBR", "amy", true));
		assertArrayEquals(new String[] {"eng", "USA", "joey"}, binder.getLanguage());
		// Without testForced the load goes ahead, yet it reports only LANG_AVAILABLE although amy
		// matches in full.
		assertEquals(TextToSpeech.LANG_AVAILABLE, BRINETECTextToSpeechService.loadLanguage("eng", "GBR", "amy", false));
		assertArrayEquals(new String[] {"eng", "GBR", "amy"}, binder.getLanguage());

		// audio outside a request has nowhere to go
		assertEquals(-1, new NativeBRINETECEngineICS().audioAvailableClbk(2, 1));
	}
}
