/*
 * Runs the app end to end under Robolectric: starts the engine's TTS service through EngineHost,
 * speaks one text over its binder while every AudioTrack write is collected, and saves that PCM as
 * a WAV file. It then opens BrinetecGui for the voice the engine actually loaded, with the
 * activation binder registered, reports TextToSpeech init itself, types the text and presses
 * Start. The audio stream and rate are shared with the listener under the stream's lock, and GUI
 * and engine are torn down on both exit paths.
 */
package com.brinetec.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinetec.tts.R;
import com.brinetec.ttslib.BrinetecGui;
import com.brinetec.ttslib.engine.TTSServiceActivation;
import com.brinetec.ttslib.ics.BRINETECTextToSpeechService;
import com.brinetec.ttslib.ics.EngineHost;
import com.brinetec.ttslib.packages.VoicePackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: boots the app under Robolectric, its host here, speaks -Dtext in -Dlanguage through
 * the engine's TTS service and writes the audio to -Dwav, then types the same text into the GUI
 * and presses Start. It does the host's part only and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		String text = System.getProperty("text", "Hello from the Brinetec text to speech engine.");
		// Pads the split to three parts with nulls: "eng-GBR" gives [eng, GBR, null], and any
		// further hyphen stays inside the last part.
		String[] language = Arrays.copyOf(System.getProperty("language", "eng-GBR").split("-", 3), 3);
		Path wav = Paths.get(System.getProperty("wav", "target/speech.wav"));
		Application app = RuntimeEnvironment.getApplication();

		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		int[] rate = new int[1];
		// Every buffer written to any AudioTrack is appended; the lock pairs with the read at the
		// end so the byte count and the rate belong together.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (audio) {
				audio.write(data, 0, data.length);
				rate[0] = format.getSampleRate();
			}
		});

		ServiceController<BRINETECTextToSpeechService> service = EngineHost.startEngine();
		ITextToSpeechService binder = ITextToSpeechService.Stub.asInterface(
				service.get().onBind(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)));
		System.out.println();
		System.out.println("Engine started; voice loaded at start: " + Arrays.toString(binder.getLanguage()));
		// Missing country or variant parts are passed as empty strings, never null.
		EngineHost.Caller caller = EngineHost.speak(binder, text, language[0],
				language[1] == null ? "" : language[1], language[2] == null ? "" : language[2]);
		// Read after speaking; the GUI below is opened for this voice, not for the parsed
		// -Dlanguage.
		String[] voice = binder.getLanguage();
		System.out.println();
		System.out.println("Spoke \"" + text + "\" in " + String.join("-", language[0],
				language[1] == null ? "" : language[1]) + ": " + (caller.end == null ? "error" : caller.end)
				+ ", voice " + Arrays.toString(voice) + ", " + caller.chunks.size() + " chunks");
		synchronized (audio) {
			writeWav(wav, audio.toByteArray(), rate[0]);
			// Duration counts two bytes per mono sample: 88200 bytes at 44100 Hz give 1.00 s; a
			// rate still 0 means the listener never ran, and 0 is printed instead of dividing.
			System.out.println("Audio: " + rate[0] + " Hz, " + audio.size() + " bytes, "
					+ String.format(Locale.US, "%.2f s", rate[0] == 0 ? 0.0 : audio.size() / 2.0 / rate[0])
					+ ", written to " + wav.toAbsolutePath());
		}

		// Assumes getLanguage returned at least three parts; the same locale is made available to
		// the shadow TextToSpeech.
		String voicePackage = VoicePackage.buildPackageName(new Locale(voice[0], voice[1], voice[2]));
		ShadowTextToSpeech.addLanguageAvailability(new Locale(voice[0], voice[1], voice[2]));
		// Binding to TTSServiceActivation yields the binder of EngineHost.activation, so GUI and
		// engine share one activation service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TTSServiceActivation.class),
				EngineHost.activation.get().onBind(new Intent()));
		ActivityController<BrinetecGui> gui = Robolectric.buildActivity(BrinetecGui.class,
				new Intent(Intent.ACTION_MAIN).putExtra("VoicePackage", voicePackage)).setup();
		BrinetecGui screen = gui.get();
		// A screen already finishing after setup means the voice is not fully installed; engine
		// and GUI are still shut down before returning.
		if (screen.isFinishing()) {
			System.out.println("GUI with VoicePackage " + voicePackage + " closed at once: the voice is not fully installed");
			gui.destroy();
			EngineHost.stopAll(service);
			return;
		}
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Init is reported by hand as the host's part, then queued main-looper work runs before
		// the text is typed.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) screen.findViewById(R.id.text_field)).setText(text);
		Button start = screen.findViewById(R.id.start_button);
		start.performClick();
		System.out.println("GUI with VoicePackage " + voicePackage + " after Start:");
		printScreen(screen);
		Bundle params = ReflectionHelpers.getField(tts, "mParams");
		System.out.println("  platform TTS asked to speak \"" + shadowOf(tts).getLastSpokenText() + "\" in "
				+ shadowOf(tts).getCurrentLanguage() + ", rate " + params.getInt("rate") + ", pitch " + params.getInt("pitch"));
		// Idling again lets the utterance completion reach the GUI, so the printed button text is
		// the one after speech.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("  button when the utterance completed: " + start.getText());

		gui.destroy();
		EngineHost.stopAll(service);
	}

	private static void printScreen(BrinetecGui screen) {
		System.out.println("  text field: \"" + ((EditText) screen.findViewById(R.id.text_field)).getText() + "\"");
		System.out.println("  button: " + ((Button) screen.findViewById(R.id.start_button)).getText());
		System.out.println("  rate bar: " + ((SeekBar) screen.findViewById(R.id.rate_bar)).getProgress()
				+ " (" + ((TextView) screen.findViewById(R.id.speed_value)).getText() + ")");
		System.out.println("  pitch bar: " + ((SeekBar) screen.findViewById(R.id.pitch_bar)).getProgress()
				+ " (" + ((TextView) screen.findViewById(R.id.pitch_value)).getText() + ")");
	}

	/** 16-bit mono PCM in a WAV file. */
	private static void writeWav(Path path, byte[] pcm, int sampleRate) throws IOException {
		// 44-byte little-endian header: RIFF size is 36 plus the data length, format 1 (PCM), one
		// channel, byte rate twice the sample rate, block align 2, 16 bits; 1000 data bytes give a
		// RIFF size of 1036.
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
		header.put("data".getBytes()).putInt(pcm.length);
		// Creates missing parent folders so the default target/speech.wav works in a fresh tree.
		Files.createDirectories(path.toAbsolutePath().getParent());
		Files.write(path, concat(header.array(), pcm));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
