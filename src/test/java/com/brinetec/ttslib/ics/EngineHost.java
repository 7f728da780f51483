/*
 * Does the host's part of the Robolectric tests: writes the voice list to the file named by the
 * tts.voices.file property, starts the services the code queued, and talks to them as their
 * clients do. The static activation controller is shared state: startActivation sets it, stopAll
 * destroys and clears it, and stopAll then waits on the answers probe until the socket is silent.
 * All waiting goes through pumpUntil, bounded at 20 s, and all socket reads go through nextRead,
 * bounded at 5 s, so a silent peer fails a test instead of hanging it.
 */
package com.brinetec.ttslib.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.speech.tts.ITextToSpeechCallback;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.TextToSpeech;

import com.brinetec.ttslib.engine.TTSEngineConnector;
import com.brinetec.ttslib.engine.TTSServiceActivation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part for the tests: the engine's voice file, starting what the code starts,
 * registering real binders and pumping the main looper.
 */
public final class EngineHost {

	/** Voices in different states: 0 full, 2 files without apk, 1 apk only; hans's espeak voice is missing. */
	public static final String[] VOICES = {
		"com.brinetec.tts.oem.voicebeta.eng.usa.joey;1;0;BRINETEC Joey;en-us",
		"com.brinetec.tts.oem.voicebeta.eng.gbr.amy;2;2;BRINETEC Amy;en",
		"com.brinetec.tts.oem.voicebeta.pol.pol.ewa;3;1;BRINETEC Ewa;pl",
		"com.brinetec.tts.oem.voicebeta.deu.deu.hans;4;0;BRINETEC Hans;no-such-voice",
	};

	/**
	 * Null when nothing is running, which makes stopAll skip both the destroy and the wait;
	 * ActivationTest calls startCommand on it to listen again.
	 */
	public static ServiceController<TTSServiceActivation> activation;

	private EngineHost() {
	}

	/**
	 * Replaces the whole file; lines are joined with "\n" and end with one, so a single line gives
	 * that line plus "\n". An IOException fails the calling test.
	 */
	public static void useVoices(String... lines) {
		try {
			Files.write(Paths.get(System.getProperty("tts.voices.file")),
					(String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	public static void pumpUntil(BooleanSupplier condition) {
		// A condition that already holds returns without pumping; the deadline is checked before
		// each pass.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			// idle() runs what is due on the main looper; the 5 ms sleep gives other threads time
			// to progress between checks.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the activation service the code asked for, as Android would. */
	public static TTSServiceActivation startActivation() {
		Application app = RuntimeEnvironment.getApplication();
		// Consumes one queued start; a null intent, when nothing was started, fails at
		// getComponent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, TTSServiceActivation.class), started.getComponent());
		// Created, then given startId 1 with the intent the code sent, as the first start from the
		// system.
		activation = Robolectric.buildService(TTSServiceActivation.class, started).create().startCommand(0, 1);
		return activation.get();
	}

	/** Builds the TTS service, starts what it starts and waits until its engine is created. */
	public static ServiceController<BRINETECTextToSpeechService> startEngine() {
		// Creating the TTS service must queue the activation start that startActivation takes
		// next.
		ServiceController<BRINETECTextToSpeechService> tts =
				Robolectric.buildService(BRINETECTextToSpeechService.class).create();
		startActivation();
		pumpUntil(() -> BRINETECTextToSpeechService.engineCreatedSignal.getCount() == 0);
		return tts;
	}

	/** Destroys what is running and waits until the activation socket no longer answers. */
	public static void stopAll(ServiceController<BRINETECTextToSpeechService> tts) {
		// The TTS service goes first; the activation wait then ensures the next start meets no
		// running listener.
		if (tts != null) {
			tts.destroy();
		}
		if (activation != null) {
			activation.destroy();
			activation = null;
			pumpUntil(() -> !answers());
		}
	}

	/** What the TTS service tells its caller about one utterance. */
	public static class Caller extends ITextToSpeechCallback.Stub {
		/**
		 * Lengths of the audio chunks in arrival order; sampleRate stays 0 and end stays null
		 * until the matching callback, which speak relies on.
		 */
		public final List<Integer> chunks = new ArrayList<Integer>();
		public volatile int sampleRate = 0;
		public volatile String end = null;

		public void onStart(String id) {}
		public void onSuccess(String id) { end = "success"; }
		public void onStop(String id, boolean started) { end = "stop"; }
		public void onError(String id, int code) { end = "error"; }
		public void onBeginSynthesis(String id, int rate, int format, int channels) { sampleRate = rate; }
		public void onAudioAvailable(String id, byte[] audio) { chunks.add(audio.length); }
		public void onRangeStart(String id, int start, int end, int frame) {}
	}

	/**
	 * Speaks through the TTS service's binder as TextToSpeech.speak does; waits for the queue's end,
	 * and for the utterance's end when audio began.
	 */
	public static Caller speak(ITextToSpeechService binder, String text, String language, String country,
			String variant) throws RemoteException {
		Caller caller = new Caller();
		Binder callerToken = new Binder();
		// The same token is passed to speak below, so this utterance's callbacks reach this
		// caller.
		binder.setCallback(callerToken, caller);
		Bundle params = new Bundle();
		params.putString("language", language);
		params.putString("country", country);
		params.putString("variant", variant);
		Application app = RuntimeEnvironment.getApplication();
		// Counted before speaking, so only a queue-end broadcast sent after this request ends the
		// wait.
		int queueEnds = queueEnds(app);
		assertEquals(TextToSpeech.SUCCESS, binder.speak(callerToken, text, TextToSpeech.QUEUE_ADD, params, "u1"));
		// Returns once the queue has ended and either the utterance ended or audio never began; a
		// request that fails before start() leaves end null and sampleRate 0, so the queue end
		// alone releases it.
		pumpUntil(() -> queueEnds(app) > queueEnds && (caller.end != null || caller.sampleRate == 0));
		return caller;
	}

	/**
	 * The shadow keeps every broadcast sent, so this count only grows.
	 */
	private static int queueEnds(Application app) {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED.equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}

	/** What the next read gives; fails when nothing comes within 5 s, so that no read waits for ever. */
	public static int nextRead(InputStream input) throws IOException {
		ExecutorService reader = Executors.newSingleThreadExecutor();
		try {
			// Gives -1 at end of stream as InputStream.read does; a failed read comes back as an
			// IOException with the same cause.
			return reader.submit(() -> input.read()).get(5, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw new IOException(e.getCause());
		} catch (InterruptedException | TimeoutException e) {
			throw new AssertionError("nothing read within 5 s", e);
		} finally {
			reader.shutdownNow();
		}
	}

	/** Asks the activation socket "exists" as the engine's TTS service does. */
	public static boolean answers() {
		LocalSocket socket = new LocalSocket();
		try {
			socket.connect(new LocalSocketAddress(
					TTSEngineConnector.getSocketName(RuntimeEnvironment.getApplication())));
			socket.getOutputStream().write("exists".getBytes(StandardCharsets.UTF_8));
			InputStream input = socket.getInputStream();
			// Expects 0xBB and then ASCII '8'; a missing greeting skips the second read. A peer
			// that connects but stays silent fails the test through nextRead rather than giving
			// false.
			boolean answered = nextRead(input) == 0xBB && nextRead(input) == '8';
			socket.close();
			return answered;
		} catch (IOException e) {
			// A refused connection lands here, which is how stopAll sees the listener gone.
			return false;
		}
	}
}
