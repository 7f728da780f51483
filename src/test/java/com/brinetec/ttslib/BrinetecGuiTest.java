/*
 * Robolectric tests of BrinetecGui and DownloadVoiceData against the EngineHost voice list. Each
 * test gets a fresh activation service whose binder answers binds to TTSServiceActivation, and the
 * JOEY locale is made available to the shadow TextToSpeech. Every screen opened through open is
 * destroyed afterwards, and the activation connector must then have no observers left.
 * TextToSpeech init and main-looper idling are done by hand through init and idle, so each test
 * decides when callbacks run; the voice is chosen by the VoicePackage extra.
 */
package com.brinetec.ttslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.brinetec.tts.R;
import com.brinetec.ttslib.engine.TTSServiceActivation;
import com.brinetec.ttslib.ics.EngineHost;
import com.google.tts.TextToSpeechBeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrinetecGuiTest {

	static final String JOEY = "com.brinetec.tts.oem.voicebeta.eng.usa.joey";
	static final String EWA = "com.brinetec.tts.oem.voicebeta.pol.pol.ewa";

	private Application app;
	private TTSServiceActivation activation;

	@BeforeClass
	public static void voices() {
		// Loads the standard voice list once for the class so every test sees the same voice
		// packages.
		EngineHost.useVoices(EngineHost.VOICES);
	}

	@Before
	public void registerActivationBinder() {
		app = RuntimeEnvironment.getApplication();
		// Created per test and registered for binds, so a screen's activationService is this very
		// object, as the first test checks.
		activation = Robolectric.buildService(TTSServiceActivation.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, TTSServiceActivation.class), activation.onBind(new Intent()));
		ShadowTextToSpeech.addLanguageAvailability(new Locale("eng", "USA", "joey"));
	}

	/**
	 * Every controller from open is kept here so destroyScreens can tear it down, even when an
	 * assertion failed midway.
	 */
	private final List<ActivityController<BrinetecGui>> opened = new ArrayList<ActivityController<BrinetecGui>>();

	private ActivityController<BrinetecGui> open(Intent intent) {
		// setup drives the screen through create, start, resume and visible before the test
		// touches it.
		ActivityController<BrinetecGui> controller = Robolectric.buildActivity(BrinetecGui.class, intent).setup();
		opened.add(controller);
		return controller;
	}

	/** Android destroys the screens; each stops observing the activation service. */
	@After
	public void destroyScreens() {
		for (ActivityController<BrinetecGui> controller : opened) {
			controller.destroy();
		}
		// Destroying each screen must have removed its observer from the connector; a leaked
		// observer leaves a nonzero count.
		assertEquals(0, activation.getConnector().countObservers());
	}

	private static Intent voice(String voicePackage) {
		return new Intent(Intent.ACTION_MAIN).putExtra("VoicePackage", voicePackage);
	}

	/** The host's part: the platform TextToSpeech reports its init. */
	private static TextToSpeech init() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		return tts;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithItsLayoutAndAsksForAVoiceWithoutVoicePackage() {
		// An intent without VoicePackage must lead to the install-voice dialog, whose positive
		// button opens a publisher search in the store and closes the screen.
		BrinetecGui gui = open(new Intent()).get();

		assertEquals(2130903040, R.layout.main);
		assertNotNull((SlidingDrawer) gui.findViewById(R.id.drawer));
		assertEquals(app.getString(R.string.start_button),
				((Button) gui.findViewById(R.id.start_button)).getText().toString());
		assertSame(activation, gui.activationService);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.install_voice_message), shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://search?q=pub:\"Sample Voice Publisher\"",
				shadowOf(app).getNextStartedActivity().getData().toString());
		assertTrue(gui.isFinishing());
	}

	@Test
	public void speaksTheTypedTextWithTheBarsRateAndPitch() {
		BrinetecGui gui = open(voice(JOEY)).get();
		EditText text = gui.findViewById(R.id.text_field);
		Button start = gui.findViewById(R.id.start_button);
		// The text field stays disabled until TextToSpeech init succeeds.
		assertFalse(text.isEnabled());
		TextToSpeech tts = init();
		assertTrue(text.isEnabled());
		assertTrue(start.isEnabled());

		((SeekBar) gui.findViewById(R.id.rate_bar)).setProgress(100);
		((SeekBar) gui.findViewById(R.id.pitch_bar)).setProgress(75);
		// Bar progress maps to shown and sent values: rate 100 shows 3.0 and is sent as 300; pitch
		// 75 shows 1.9 yet is sent as 192, so the label is rounded to one decimal while the
		// request keeps 1.92.
		assertEquals("3.0", ((TextView) gui.findViewById(R.id.speed_value)).getText().toString());
		assertEquals("1.9", ((TextView) gui.findViewById(R.id.pitch_value)).getText().toString());

		text.setText("Hello from the screen");
		start.performClick();
		assertEquals("Hello from the screen", shadowOf(tts).getLastSpokenText());
		assertEquals(new Locale("eng", "USA", "joey"), shadowOf(tts).getCurrentLanguage());
		Bundle params = ReflectionHelpers.getField(tts, "mParams");
		assertEquals(300, params.getInt("rate"));
		assertEquals(192, params.getInt("pitch"));
		// While speaking the button reads Stop; idling delivers the utterance completion and turns
		// it back to Start.
		assertEquals(app.getString(R.string.stop_button), start.getText().toString());
		idle(); // the utterance completes
		assertEquals(app.getString(R.string.start_button), start.getText().toString());

		// Two quick clicks start and then stop: the second click calls stop on TextToSpeech, and
		// no dialog results.
		start.performClick();
		start.performClick(); // while speaking: stops
		assertTrue(shadowOf(tts).isStopped());
		// After stopping, idling returns the button to Start.
		idle();
		assertEquals(app.getString(R.string.start_button), start.getText().toString());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void extrasFillTheScreenAndTheDrawerHandleFollows() {
		// Extras fill the text field, name, voice info and flag; app_icon en_us selects the
		// drawable flag_en_us.
		BrinetecGui gui = open(voice(JOEY).putExtra("welcome_text", "Welcome").putExtra("app_name", "Joey")
				.putExtra("voice_info", "US English").putExtra("app_icon", "en_us")).get();
		assertEquals("Welcome", ((EditText) gui.findViewById(R.id.text_field)).getText().toString());
		assertEquals("Joey", ((TextView) gui.findViewById(R.id.app_name_view)).getText().toString());
		assertEquals("US English", ((TextView) gui.findViewById(R.id.voice_info_view)).getText().toString());
		assertEquals(R.drawable.flag_en_us,
				shadowOf(((ImageView) gui.findViewById(R.id.flag_view)).getDrawable()).getCreatedFromResId());

		SlidingDrawer drawer = gui.findViewById(R.id.drawer);
		drawer.open();
		// The handle icon's background follows the drawer: drawer_handle_open when open,
		// drawer_closed when closed.
		assertEquals(R.drawable.drawer_handle_open, shadowOf(gui.iconView.getBackground()).getCreatedFromResId());
		drawer.close();
		assertEquals(R.drawable.drawer_closed, shadowOf(gui.iconView.getBackground()).getCreatedFromResId());
	}

	@Test
	public void overrideExtrasSpeakAtOnceAndFinish() throws Exception {
		// With a text extra the screen speaks at once after init, taking rate and pitch from
		// string extras (2.0 gives 200, 0.5 gives 50), and finishes when the utterance is done.
		BrinetecGui gui = open(voice(JOEY).putExtra("text", "Override").putExtra("language", "eng-USA-joey")
				.putExtra("rate", "2.0").putExtra("pitch", "0.5")).get();
		TextToSpeech tts = init();
		assertEquals("Override", shadowOf(tts).getLastSpokenText());
		assertEquals(200, ((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt("rate"));
		assertEquals(50, ((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt("pitch"));
		idle();
		assertTrue(gui.isFinishing());

		String file = app.getCacheDir() + "/override.wav";
		// A file extra turns the request into synthesizeToFile at that path instead of speaking.
		open(voice(JOEY).putExtra("text", "To a file").putExtra("file", file));
		tts = init();
		assertEquals("To a file", shadowOf(tts).getLastSynthesizeToFileText());
		assertEquals(file, shadowOf(tts).getLastSynthesizeToFile().getPath());

		// ttsextended set to true makes the screen create a TextToSpeechBeta instead of the plain
		// class.
		open(voice(JOEY).putExtra("text", "Extended").putExtra("ttsextended", "true"));
		tts = init();
		assertTrue(tts instanceof TextToSpeechBeta);
		assertEquals("Extended", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void voiceNotFullyInstalledStartsItsAppOrAsksForAnUpdate() {
		installVoice(1); // the engine's own version
		// With EWA installed at version 1 the screen starts the voice's own BrinetecVoice activity
		// and finishes.
		BrinetecGui gui = open(voice(EWA)).get();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(EWA + "/.BrinetecVoice", started.getComponent().flattenToShortString());
		assertTrue(gui.isFinishing());

		installVoice(2); // newer than the engine: update the engine
		open(voice(EWA));
		// At version 2 the update dialog's positive button opens the store page of the engine
		// package.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.update_voice_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.brinetec.tts", shadowOf(app).getNextStartedActivity().getData().toString());

		installVoice(0); // older than the engine: install the voice
		open(voice(EWA));
		// At version 0 the install dialog opens the store page of the voice package itself.
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.install_voice_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=" + EWA, shadowOf(app).getNextStartedActivity().getData().toString());
	}

	/**
	 * Registers EWA with the given version code in the shadow package manager.
	 */
	private void installVoice(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = EWA;
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void foreignEngineDialogOpensTheTtsSettings() {
		// Makes another package's TTS service resolvable, names it the default synthesizer and
		// gives the TTS settings intent a handler, so init finds a foreign default engine.
		ComponentName engine = new ComponentName("com.other.tts", "com.other.tts.Service");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(engine);
		IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForService(engine, filter);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, "com.other.tts");
		ResolveInfo settings = new ResolveInfo();
		settings.activityInfo = new ActivityInfo();
		settings.activityInfo.packageName = "com.android.settings";
		settings.activityInfo.name = "TextToSpeechSettings";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.settings.TTS_SETTINGS"), settings);

		BrinetecGui gui = open(voice(JOEY)).get();
		init();
		// The foreign-engine dialog appears once init has run; its positive button opens the TTS
		// settings and the text field stays usable.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.foreign_engine_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(((EditText) gui.findViewById(R.id.text_field)).isEnabled());
	}

	@Test
	public void exitConfirmDialogStartsTheVoiceLauncherOrFinishes() {
		BrinetecGui gui = open(voice(JOEY)).get();
		// The exit-confirm dialog: its positive button starts JOEY's BrinetecKendra activity, its
		// negative one finishes the screen.
		gui.showDialog(11);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.exit_confirm_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(JOEY + "/.BrinetecKendra", shadowOf(app).getNextStartedActivity().getComponent().flattenToShortString());

		gui.showDialog(11);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(gui.isFinishing());
	}

	@Test
	public void voicePackageSurvivesRecreation() {
		ActivityController<BrinetecGui> controller = open(voice(JOEY));
		// Recreation must bring back the VoicePackage value on the new instance.
		controller.recreate();
		assertEquals(JOEY, controller.get().voicePackage);
	}

	@Test
	public void downloadVoiceDataStartsTheTappedVoiceApp() {
		ActivityController<DownloadVoiceData> controller = Robolectric.buildActivity(DownloadVoiceData.class).setup();
		DownloadVoiceData screen = controller.get();
		// One preference per voice package in the model.
		assertEquals(((AppBrinetecAndroidLib) app).getModel().loadVoicePackages().size(),
				screen.getPreferenceScreen().getPreferenceCount());
		// With no launcher activity registered for BrinetecVoice, the tap starts BrinetecKendra
		// and finishes the list.
		tap(screen, "BRINETEC Joey");
		assertEquals(JOEY + "/.BrinetecKendra", shadowOf(app).getNextStartedActivity().getComponent().flattenToShortString());
		assertTrue(screen.isFinishing());

		Intent voiceApp = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(ComponentName.unflattenFromString(JOEY + "/.BrinetecVoice"));
		// Once JOEY's BrinetecVoice answers the launcher intent, a tap on a fresh list starts that
		// instead.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(voiceApp.getComponent());
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(voiceApp.getComponent(),
				launcher);
		screen = Robolectric.buildActivity(DownloadVoiceData.class).setup().get();
		tap(screen, "BRINETEC Joey");
		assertEquals(JOEY + "/.BrinetecVoice", shadowOf(app).getNextStartedActivity().getComponent().flattenToShortString());
	}

	/**
	 * Runs the click listener of the first entry whose title matches, failing if none does.
	 */
	private static void tap(DownloadVoiceData screen, String title) {
		for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++) {
			android.preference.Preference preference = screen.getPreferenceScreen().getPreference(i);
			if (title.contentEquals(preference.getTitle())) {
				preference.getOnPreferenceClickListener().onPreferenceClick(preference);
				return;
			}
		}
		throw new AssertionError("no " + title);
	}
}
