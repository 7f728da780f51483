/*
 * Tests the rebuild of the voice list that a package-added broadcast triggers: the file
 * brinetec_pkgs.csv, each voice's install state and the per-locale default-voice files. Voice
 * configuration comes from EngineHost.useVoices and is reset after each test; package presence and
 * uid ownership come from the shadow package manager. Three rebuilds in turn check a full rewrite,
 * no rewrite when nothing changed, and a fallback to the catalog when the configured data
 * disagrees.
 */
package com.brinetec.ttslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.brinetec.tts.commonlib.AppUtils;
import com.brinetec.ttslib.ics.EngineHost;
import com.brinetec.ttslib.packages.InstallState;
import com.brinetec.ttslib.packages.VoiceCatalog;
import com.brinetec.ttslib.packages.VoicePackage;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefreshVoiceListTest {

	static final String AMY = "com.brinetec.tts.oem.voicebeta.eng.gbr.amy";
	static final String NICOLE = "com.brinetec.tts.oem.voicebeta.eng.aus.nicole";

	@BeforeClass
	public static void voices() {
		EngineHost.useVoices(EngineHost.VOICES);
	}

	/**
	 * Restores the standard list because the test replaces it.
	 */
	@After
	public void restoreVoices() {
		EngineHost.useVoices(EngineHost.VOICES);
	}

	/**
	 * Broadcasts to this app only and runs the main looper, so the receiver's rebuild finishes
	 * before the asserts.
	 */
	private static void packageAdded(Application app) throws InterruptedException {
		Thread.sleep(5); // a new timestamp for each rebuild
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED)
				.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Map<String, VoicePackage> model(Application app) {
		return ((AppBrinetecAndroidLib) app).getModel().loadVoicePackages();
	}

	@Test
	public void refreshRewritesTheListAndTheDefaultVoices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the files are private to the app, as platforms from N on require
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		// Changes one field of the second configured line and adds NICOLE, giving four lines to
		// rebuild.
		EngineHost.useVoices(EngineHost.VOICES[0], EngineHost.VOICES[1].replace(";2;2;", ";2;0;"),
				NICOLE + ";5;2;BRINETEC Nicole;en", EngineHost.VOICES[2]);
		packageAdded(app);

		String[] lines = AppUtils.readFile(app, "brinetec_pkgs.csv").split("\n");
		// The first line is a number; every other line is a configured line with a 0 field
		// inserted after the package name.
		assertTrue(lines[0].matches("\\d+"));
		assertArrayEquals(new String[] {
			"com.brinetec.tts.oem.voicebeta.eng.usa.joey;0;1;0;BRINETEC Joey;en-us",
			AMY + ";0;2;0;BRINETEC Amy;en",
			NICOLE + ";0;5;2;BRINETEC Nicole;en",
			"com.brinetec.tts.oem.voicebeta.pol.pol.ewa;0;3;1;BRINETEC Ewa;pl"}, java.util.Arrays.copyOfRange(lines, 1, lines.length));
		// The same rebuild gives AMY full installation while NICOLE has files but no APK.
		assertEquals(InstallState.FULL_INSTALLED, model(app).get(AMY).getState());
		assertEquals(InstallState.FILES_WITHOUT_APK, model(app).get(NICOLE).getState());
		// Country-level files name a single package, the language-only file some eng voice, and
		// POL gets no file.
		assertEquals(NICOLE, AppUtils.readFile(app, AppUtils.localeSuffix(new Locale("eng", "AUS"))));
		assertEquals(AMY, AppUtils.readFile(app, AppUtils.localeSuffix(new Locale("eng", "GBR"))));
		String language = AppUtils.readFile(app, AppUtils.localeSuffix(new Locale("eng")));
		assertTrue(language, language.contains(".eng."));
		assertEquals(null, AppUtils.readFile(app, AppUtils.localeSuffix(new Locale("pol", "POL"))));

		// nothing changed for this uid's packages: nothing is rewritten
		String before = AppUtils.readFile(app, "brinetec_pkgs.csv");
		String[] packages = model(app).keySet().toArray(new String[0]);
		for (String name : packages) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.versionCode = model(app).get(name).getVersionCode();
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		// Every model package is now installed at its own version and owned by this uid; the file
		// must stay byte-for-byte equal, first-line number included, which a rewrite after the
		// sleep in packageAdded would change.
		shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), packages);
		packageAdded(app);
		assertEquals(before, AppUtils.readFile(app, "brinetec_pkgs.csv"));

		// a configured voice without OEM data: the counts disagree, only the catalog remains
		shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
		EngineHost.useVoices(EngineHost.VOICES[0], "com.brinetec.tts.oem.voicebeta.deu.deu.marlene");
		// This rebuild must record exactly one more VoiceDataErrorCount metric.
		int errors = Collections.frequency(AndroidMetricsFactoryImpl.recordedNames(), "VoiceDataErrorCount");
		packageAdded(app);
		assertEquals(errors + 1, Collections.frequency(AndroidMetricsFactoryImpl.recordedNames(), "VoiceDataErrorCount"));
		// Only the first line remains, and the model falls back to the catalog's known voices, all
		// in unknown state.
		assertEquals(1, AppUtils.readFile(app, "brinetec_pkgs.csv").split("\n").length);
		assertEquals(VoiceCatalog.getKnownVoices().keySet(), model(app).keySet());
		assertEquals(InstallState.UNKNOWN, model(app).get(AMY).getState());
		// NICOLE may be absent from the catalog; if present it must be unknown too.
		assertFalse(model(app).containsKey(NICOLE) && model(app).get(NICOLE).getState() != InstallState.UNKNOWN);
	}
}
