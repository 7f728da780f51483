/*
 * Drives the install-referrer path the way Android would: a referrer broadcast must start
 * SendReferral, which runs until it stops itself, and the form it posted to a local
 * ReferralGateway is then checked together with the stored preferences and analytics state. The
 * gateway is created before each test and stopped after it. Cases cover a first and a repeated
 * campaign referral, an empty referrer, and a campaign that keeps the plain product.
 */
package com.brinetec.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.brinetec.host.ReferralGateway;
import com.brinetec.ttslib.ics.EngineHost;
import com.google.android.apps.analytics.AnalyticsReceiver;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

	private Application app;
	private ReferralGateway gateway;

	@Before
	public void startGateway() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		gateway = new ReferralGateway();
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	/** The broadcast as the store sends it, then the referral service started as Android would. */
	private Map<String, String> refer(String referrer) {
		// Counting forms first lets refer assert that exactly one new form arrived and return that
		// one, even across several calls in one test.
		int before = gateway.forms().size();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver must have started SendReferral; the service is then built from that very
		// intent and given start id 1.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SendReferral.class.getName(), started.getComponent().getClassName());
		ServiceController<SendReferral> service = Robolectric.buildService(SendReferral.class, started).create().startCommand(0, 1);
		// The form count is checked only after the service has stopped itself, so the post must be
		// complete by then.
		EngineHost.pumpUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals(before + 1, gateway.forms().size());
		service.destroy();
		return gateway.forms().get(before);
	}

	@Test
	public void externalCampaignIsStoredTrackedAndPosted() {
		String referrer = "utm_source=site&utm_medium=banner&utm_campaign=spring";
		Map<String, String> form = refer(referrer);
		SharedPreferences prefs = app.getSharedPreferences("brinetec_referrer", Context.MODE_PRIVATE);
		String uuid = prefs.getString("uuid", null);
		assertNotNull(uuid);
		assertEquals(referrer, prefs.getString("referrer", null));
		assertEquals("utm_source=site&utm_medium=banner&utm_campaign=spring", AnalyticsReceiver.getReferrer());
		// The tracked event names the product with the campaign appended after an underscore.
		assertTrue(GoogleAnalyticsTracker.getInstance().getEvents().contains("Application/installation/com.brinetec.tts_spring/0"));

		assertEquals(app.getString(com.brinetec.tts.R.string.language_param), form.get("lang"));
		assertEquals("0", form.get("upd"));
		assertEquals("purchase", form.get("action"));
		assertEquals("1", form.get("v"));
		assertEquals(referrer, form.get("referrer"));
		// Only the customer id's length of 32 characters is fixed, not its value.
		assertEquals(32, form.get("customer_id").length());
		assertEquals("com.brinetec.tts_spring", form.get("product"));
		assertEquals("1", form.get("versionCode"));

		// a second broadcast keeps the uuid and sends updated=true; a campaign nested in the first parameter is found
		form = refer("utm_source%3Dother%26utm_medium%3Dmail%26utm_campaign%3Dautumn");
		assertEquals(uuid, prefs.getString("uuid", null));
		assertEquals("1", form.get("upd"));
		// The percent-encoded campaign nested in the first parameter is decoded and yields the
		// autumn product.
		assertEquals("com.brinetec.tts_autumn", form.get("product"));
		assertEquals("utm_source=other&utm_medium=mail&utm_campaign=autumn", AnalyticsReceiver.getReferrer());
	}

	@Test
	public void emptyReferrerIsPostedWithTheDevicesOwnCustomerId() {
		// The customer id follows ANDROID_ID: changing it between two empty referrals must change
		// the posted id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7a8b");
		Map<String, String> form = refer("");
		assertEquals("", form.get("referrer"));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9f8e7d6c5b4a3f2e");
		assertNotEquals(form.get("customer_id"), refer("").get("customer_id"));
	}

	@Test
	public void nonReferralCampaignKeepsThePlainProduct() {
		Map<String, String> form = refer("utm_source=store&utm_medium=app&utm_campaign=search");
		assertEquals("com.brinetec.tts", form.get("product"));
		// A campaign that adds no product suffix leaves no referrer stored in the preferences.
		assertFalse(app.getSharedPreferences("brinetec_referrer", Context.MODE_PRIVATE).contains("referrer"));
	}
}
