package com.brinetec.ttslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.SlidingDrawer;

import com.brinetec.tts.R;
import com.brinetec.ttslib.engine.TTSServiceActivation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrinetecGuiTest {

	@Test
	public void opensWithItsLayoutAndAsksForAVoiceWithoutVoicePackage() {
		Application app = RuntimeEnvironment.getApplication();
		TTSServiceActivation activation = Robolectric.buildService(TTSServiceActivation.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, TTSServiceActivation.class), activation.onBind(new Intent()));

		BrinetecGui gui = Robolectric.buildActivity(BrinetecGui.class).setup().get();

		assertEquals(2130903040, R.layout.main);
		assertNotNull((SlidingDrawer) gui.findViewById(ViewResources.drawer));
		assertEquals(app.getString(StringResources.startButtonText),
				((Button) gui.findViewById(ViewResources.start_button)).getText().toString());
		assertSame(activation, gui.ttsService);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(StringResources.install_voice_message), shadowOf(dialog).getMessage().toString());
	}
}
