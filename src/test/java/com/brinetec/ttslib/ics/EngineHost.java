package com.brinetec.ttslib.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;

import com.brinetec.ttslib.engine.TTSEngineConnector;
import com.brinetec.ttslib.engine.TTSServiceActivation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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

	public static ServiceController<TTSServiceActivation> activation;

	private EngineHost() {
	}

	public static void useVoices(String... lines) {
		try {
			Files.write(Paths.get(System.getProperty("tts.voices.file")),
					(String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	public static void pumpUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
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
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, TTSServiceActivation.class), started.getComponent());
		activation = Robolectric.buildService(TTSServiceActivation.class, started).create().startCommand(0, 1);
		return activation.get();
	}

	/** Builds the TTS service, starts what it starts and waits until its engine is created. */
	public static ServiceController<BRINETECTextToSpeechService> startEngine() {
		ServiceController<BRINETECTextToSpeechService> tts =
				Robolectric.buildService(BRINETECTextToSpeechService.class).create();
		startActivation();
		pumpUntil(() -> BRINETECTextToSpeechService.engineCreatedSignal.getCount() == 0);
		return tts;
	}

	/** Destroys what is running and waits until the activation socket no longer answers. */
	public static void stopAll(ServiceController<BRINETECTextToSpeechService> tts) {
		if (tts != null) {
			tts.destroy();
		}
		if (activation != null) {
			activation.destroy();
			activation = null;
			pumpUntil(() -> !answers());
		}
	}

	public static boolean answers() {
		LocalSocket socket = new LocalSocket();
		try {
			socket.connect(new LocalSocketAddress(
					TTSEngineConnector.getSocketName(RuntimeEnvironment.getApplication())));
			socket.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
