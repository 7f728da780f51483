/*
 * Tests the activation service's local-socket listener end to end under Robolectric. Each test
 * connects as the engine does, writes length-prefixed command packets, then checks the answer
 * byte, the toasts shown and the metrics recorded. Setup imitates a package replacement, starts
 * the service the code asked for and waits until the socket answers. Teardown waits until the
 * socket is silent again, so every test meets a fresh listener.
 */
package com.brinetec.ttslib.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.brinetec.ttslib.ics.EngineHost.nextRead;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.brinetec.tts.R;
import com.brinetec.ttslib.BrinetecGui;
import com.brinetec.ttslib.PackageMonitorReceiver;
import com.brinetec.ttslib.ics.EngineHost;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

	private Application app;
	private TTSServiceActivation activation;

	@Before
	public void startActivation() {
		app = RuntimeEnvironment.getApplication();
		// The receiver is expected to ask for TTSServiceActivation; startActivation takes that
		// queued start and fails if it is missing or names another service.
		new PackageMonitorReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
		activation = EngineHost.startActivation();
		// No test connects before the socket replies to the "exists" probe.
		EngineHost.pumpUntil(EngineHost::answers);
	}

	@After
	public void stopActivation() {
		EngineHost.stopAll(null);
	}

	/** Connects to the activation socket as the engine does and takes the listener's greeting. */
	private LocalSocket connect() throws Exception {
		LocalSocket socket = new LocalSocket();
		socket.connect(new LocalSocketAddress(TTSEngineConnector.getSocketName(app)));
		// Every accepted connection is first greeted with 0xBB; tests that end listening see end
		// of stream here instead.
		assertEquals(0xBB, nextRead(socket.getInputStream()));
		return socket;
	}

	/** Writes a packet; when an answer is due, waits for it and for the listener to close the socket. */
	private void send(byte[] packet, boolean answered) throws Exception {
		LocalSocket socket = connect();
		socket.getOutputStream().write(packet);
		if (answered) {
			// Any single answer byte is accepted; the -1 after it shows the connection is closed
			// after one command.
			assertTrue(nextRead(socket.getInputStream()) >= 0);
			assertEquals(-1, nextRead(socket.getInputStream()));
		}
		socket.close();
	}

	private static byte[] command(int type, int messageId) {
		// Big-endian length prefix counting the 8 bytes that follow, then type and message id:
		// command(1, 2) gives 00 00 00 08 00 00 00 01 00 00 00 02.
		return ByteBuffer.allocate(12).putInt(8).putInt(type).putInt(messageId).array();
	}

	@Test
	public void commandsWithoutObserverShowNotices() throws Exception {
		send(command(1, 1), true);
		// Toasts appear only as the main looper runs, so each notice is awaited with pumpUntil
		// rather than asserted at once.
		EngineHost.pumpUntil(() -> app.getString(R.string.engine_notice_one).equals(ShadowToast.getTextOfLatestToast()));
		send(command(1, 2), true);
		EngineHost.pumpUntil(() -> app.getString(R.string.engine_notice_two).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, ShadowToast.shownToastCount());

		// other types and messages show nothing: only the notice sent after them follows
		send(command(2, 1), true);
		send(command(1, 3), true);
		send(command(1, 1), true);
		// Three toasts in all, the last being notice one, means type 2 and message 3 added none.
		EngineHost.pumpUntil(() -> ShadowToast.shownToastCount() == 3);
		assertEquals(app.getString(R.string.engine_notice_one), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commandsFromAnotherUidGetNoAnswerAndNoNotice() throws Exception {
		int uid = Process.myUid();
		// The uid is foreign only while connecting and is restored before writing: the greeting
		// still comes, but the command gets no answer byte.
		ShadowProcess.setUid(uid + 1);
		LocalSocket socket = connect();
		ShadowProcess.setUid(uid);
		socket.getOutputStream().write(command(1, 1));
		assertEquals(-1, nextRead(socket.getInputStream()));
		socket.close();
		send(command(1, 2), true);
		EngineHost.pumpUntil(() -> ShadowToast.shownToastCount() == 1);
		// Notice two being the only toast proves the foreign command showed nothing.
		assertEquals(app.getString(R.string.engine_notice_two), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theConnectionThatEndsListeningIsClosed() throws Exception {
		// Cleared before connecting, the flag makes this connection end listening: no greeting, a
		// closed socket, then a probe that no longer answers.
		TTSEngineConnector.listening = false;
		LocalSocket socket = new LocalSocket();
		socket.connect(new LocalSocketAddress(TTSEngineConnector.getSocketName(app)));
		assertEquals(-1, nextRead(socket.getInputStream()));
		socket.close();
		EngineHost.pumpUntil(() -> !EngineHost.answers());
		listensAgainWhenStarted();
	}

	@Test
	public void listeningThatEndsDuringAConnectionClosesTheSocket() throws Exception {
		LocalSocket socket = connect();
		// Cleared after the greeting, the flag still lets this one command be answered before
		// listening ends.
		TTSEngineConnector.listening = false;
		socket.getOutputStream().write(command(1, 1));
		assertTrue(nextRead(socket.getInputStream()) >= 0);
		assertEquals(-1, nextRead(socket.getInputStream()));
		socket.close();
		EngineHost.pumpUntil(() -> !EngineHost.answers());
		listensAgainWhenStarted();
	}

	/** Once the ended listener has finished, a new start of the service listens again. */
	private void listensAgainWhenStarted() {
		// startCommand is repeated every round, so the check does not depend on when the ended
		// listener finishes.
		EngineHost.pumpUntil(() -> {
			EngineHost.activation.startCommand(0, 2);
			return EngineHost.answers();
		});
	}

	@Test
	public void malformedPacketIsCountedAndTheListenerGoesOn() throws Exception {
		// Counts are relative because the stub recorder is a static singleton that keeps events
		// from earlier tests.
		int errors = count("ActivationServiceErrorCount");
		// Declares 9 bytes but carries 4; the next packet declares 4, too few for type and message
		// id. Neither waits for an answer, and each must add one error point.
		send(new byte[] {0, 0, 0, 9, 0, 0, 0, 1}, false);
		EngineHost.pumpUntil(() -> count("ActivationServiceErrorCount") == errors + 1);
		send(ByteBuffer.allocate(8).putInt(4).putInt(1).array(), false);
		EngineHost.pumpUntil(() -> count("ActivationServiceErrorCount") == errors + 2);

		send(command(1, 1), true);
		EngineHost.pumpUntil(() -> app.getString(R.string.engine_notice_one).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void commandsGoToTheBoundGui() throws Exception {
		// Any bindService to TTSServiceActivation gets this instance's own binder, so the GUI
		// binds to the running listener.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, TTSServiceActivation.class), activation.onBind(new Intent()));
		ActivityController<BrinetecGui> gui = Robolectric.buildActivity(BrinetecGui.class).setup();
		assertEquals(1, activation.getConnector().countObservers());

		String notice = app.getString(R.string.engine_notice_one);
		send(command(1, 1), true);
		EngineHost.pumpUntil(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(notice, ShadowToast.getTextOfLatestToast());

		// with the GUI gone, the listener shows the next notice itself
		gui.destroy();
		assertEquals(0, activation.getConnector().countObservers());
		send(command(1, 1), true);
		EngineHost.pumpUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(notice, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Number of data points with this name across all events recorded so far; 0 when none.
	 */
	private static int count(String name) {
		int count = 0;
		for (String recorded : AndroidMetricsFactoryImpl.recordedNames()) {
			if (recorded.equals(name)) {
				count++;
			}
		}
		return count;
	}
}
