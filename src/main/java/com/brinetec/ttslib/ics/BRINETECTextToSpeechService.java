/*
 * Android text-to-speech service that sends framework requests to one native engine object shared
 * across the process. onCreate starts an activation service and, while the engine does not yet
 * exist, a background thread that polls a local socket. Once the socket answers, InitHandler
 * creates the engine and opens engineCreatedSignal, which every engine call here waits on.
 * Language state lives in static fields: initLanguage holds a voice chosen while super.onCreate is
 * still running, and currentLanguage holds the last voice the engine loaded successfully.
 * onSynthesizeText resolves the best voice for each request, reloads it only when it differs, sets
 * contrast from headphone state and then speaks.
 */
package com.brinetec.ttslib.ics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.util.Log;

import com.brinetec.tts.commonlib.AppUtils;
import com.brinetec.tts.commonlib.CommonConfig;
import com.brinetec.ttslib.AppBrinetecAndroidLib;
import com.brinetec.ttslib.HeadsetPlugReceiver;
import com.brinetec.ttslib.config.ConfigXMLDataSet;
import com.brinetec.ttslib.engine.TTSEngineConnector;
import com.brinetec.ttslib.engine.TTSServiceActivation;
import com.brinetec.ttslib.metrics.MetricCounter;
import com.brinetec.ttslib.metrics.MetricEventWrapper;
import com.brinetec.ttslib.metrics.MetricsFactoryWrapper;
import com.brinetec.ttslib.metrics.AmazonMetricsWrapper;
import com.brinetec.ttslib.packages.BrinetecPackagesInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Main service class
 */
public class BRINETECTextToSpeechService extends TextToSpeechService
{
	/**
	 * Last successfully loaded voice as {lang, country, variant}. Only loadLanguage sets it, on a
	 * non-negative engine result, and onDestroy clears it.
	 */
	private static volatile String[] currentLanguage = null;
	/**
	 * Startup timer event opened in onCreate. InitHandler records it and sets it to null once the
	 * engine exists; it stays null when metrics are unavailable.
	 */
	static MetricEventWrapper metricEventTtsEngine;
	/**
	 * Null when the metrics client could not be created, and metrics steps guarded by a null check
	 * are then skipped.
	 */
	static MetricsFactoryWrapper metricsFactory;
	
	
	private static final String TAG = "BRINETECTextToSpeechService";
	/**
	 * One engine for all service instances in the process; create runs from InitHandler and
	 * destroy from onDestroy.
	 */
	static final NativeBRINETECEngineICS brinetecEngine = new NativeBRINETECEngineICS();
	static final Handler initHandler = new InitHandler();
	private final HeadsetPlugReceiver recvHeadset = new HeadsetPlugReceiver();
	/**
	 * Set in onCreate and cleared in onDestroy, so setContrast reaches the engine only while a
	 * service is alive.
	 */
	private static NativeBRINETECEngineICS brinetecEngineInstance = null;
	private ConfigXMLDataSet cfgXML = null;
	/**
	 * Released exactly once by InitHandler after brinetecEngine.create(). Every engine call in this
	 * class waits on it, so none reaches the native engine before it exists. A new latch is made
	 * in each onCreate.
	 */
	static CountDownLatch engineCreatedSignal;
	/**
	 * Voice that onLoadLanguage picks during super.onCreate, before the engine exists. InitHandler
	 * loads it after create and then clears it; while it is non-null, onGetLanguage reports it.
	 */
	volatile static String[] initLanguage = null;
	static final int MSG_INIT = 1;
	/**
	 * True only while super.onCreate runs, so any onLoadLanguage call made from inside it stores
	 * initLanguage instead of waiting on the latch.
	 */
	private boolean createInProgress = false;
	/**
	 * Read and written only through isSpeaking, under its lock; onDestroy polls it so the engine
	 * is not destroyed during synthesis.
	 */
	private boolean speaking = false;

	/**
	 * Maps true to contrast 1 and false to 0, and does nothing when no service is alive.
	 */
	public static void setContrast(final boolean high)
	{
		if (brinetecEngineInstance != null)
		{
			brinetecEngineInstance.setContrast(high ? 1 : 0);
		}
	}

	/**
	 * Starts the activation service and, if the engine is not created yet, a thread that polls the
	 * activation socket and posts MSG_INIT. It reads the latch's count, so the latch must be made
	 * before this call.
	 */
	private void bindToActivationSrv()
	{
		this.startService(new Intent(this, TTSServiceActivation.class));

		if (engineCreatedSignal.getCount() > 0)
		{
			new Thread(new WaitForActivationInit(this)).start();
		}
	}

	@Override
	public void onCreate()
	{
		if (CommonConfig.DEBUG)
		{
			Log.d(TAG, "onCreate");
		}
		
		try
		{
			// If the client cannot be created, metrics stay off for the life of the service and
			// startup goes on.
			metricsFactory = AmazonMetricsWrapper.createClient(this);	
		} catch (Exception e)
		{
			metricsFactory = null;
			if (CommonConfig.DEBUG)
			{
				e.printStackTrace();
			}
		}		
		
		if (metricsFactory != null)
		{
			metricEventTtsEngine = metricsFactory.createMetricsEventWrapper(
					"BrinetecTtsAndroidOem", "ttsEngine");
			if (metricEventTtsEngine != null)
			{
				metricEventTtsEngine.startTimer("EngineStartupTime");
			}
		}
		
		// Made before bindToActivationSrv and super.onCreate, because the polling thread,
		// onLoadLanguage and every engine call read it.
		engineCreatedSignal = new CountDownLatch(1);
		brinetecEngineInstance = brinetecEngine;

		final IntentFilter intfil = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		this.registerReceiver(this.recvHeadset, intfil);

		// Read configuration
		if (BrinetecPackagesInfo.isOemInstalled())
		{
			try
			{
				// Tried only when the OEM package is installed. A failure is counted as a config
				// error and leaves cfgXML null.
				cfgXML = new ConfigXMLDataSet();
			} catch (Exception e)
			{
				AmazonMetricsWrapper.sendErrorMetric(metricsFactory, MetricCounter.ConfigErrorCount);

				if (CommonConfig.DEBUG)
				{
					e.printStackTrace();
				}
			}
		}
		bindToActivationSrv();

		// Brackets super.onCreate so any onLoadLanguage call made during it only records the voice
		// to load later.
		createInProgress = true;
		super.onCreate();
		createInProgress = false;
	}

	@Override
	public void onDestroy()
	{		
		super.onDestroy();
		if (CommonConfig.DEBUG)
		{
			Log.d(TAG, "onDestroy");
		}
		this.unregisterReceiver(this.recvHeadset);
		// Cleared before teardown so setContrast stops reaching the engine.
		brinetecEngineInstance = null;

		// Polls every 100 ms until onSynthesizeText clears the speaking flag. An interrupt is
		// logged and the wait goes on.
		while (isSpeaking(false, false))
		{
			try
			{
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		BRINETECTextToSpeechService.currentLanguage = null;

		try
		{
			// Waits for creation so destroy never runs before create, even when the service is
			// destroyed during startup.
			engineCreatedSignal.await();

			BRINETECTextToSpeechService.brinetecEngine.destroy();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		if (CommonConfig.DEBUG)
		{
			Log.d(TAG, "onDestroy - done");
		}
	}
	
	/**
	 * Looks up the pid among running app processes and returns its process name. Returns null when
	 * there is no app context or no process matches.
	 */
	private static String getPackageName(final int pid)
	{
		String package_name = null;
		
		final Context ctx = AppBrinetecAndroidLib.getAppContext();
		if (ctx != null)
		{
			final ActivityManager am = (ActivityManager) ctx
					.getSystemService(Context.ACTIVITY_SERVICE);
			final List<ActivityManager.RunningAppProcessInfo> pids =
					am.getRunningAppProcesses();
			Iterator<ActivityManager.RunningAppProcessInfo> i = pids.iterator();
			while (i.hasNext())
			{
				ActivityManager.RunningAppProcessInfo info = i.next();
				if (info.pid == pid)
				{
					package_name = info.processName;
					break;
				}
			}
			
			if (CommonConfig.DEBUG)
			{
				Log.d(TAG, "Process name: " + package_name); 
			}
		}
		return package_name;
	}

	@Override
	protected String[] onGetLanguage()
	{
		// Priority order: the pending startup voice, then the last loaded voice, then whatever the
		// native engine reports.
		if (initLanguage != null)
		{
			return initLanguage;
		}
		if (currentLanguage != null)
		{
			return currentLanguage;
		}
		return BRINETECTextToSpeechService.brinetecEngine.onGetLanguage();
	}

	@Override
	protected int onIsLanguageAvailable(final String lang,
		final String country, final String variant)
	{
		if (CommonConfig.DEBUG)
		{
			Log.d(TAG, "onIsLanguageAvailable: " + lang + "/" + country + "/"
					+ variant);
		}

		// Answers from the app's voice model without touching the engine, so it does not wait on
		// the latch.
		final AppBrinetecAndroidLib appl = (AppBrinetecAndroidLib) getApplication();
		return appl.getModel().getVoiceByLocale(lang, country, variant);
	}

	/**
	 * Loads a voice into the engine and times the load with the caller's package attached. On
	 * success it stores currentLanguage and returns LANG_AVAILABLE, otherwise LANG_NOT_SUPPORTED.
	 * It is synchronized on the class, so InitHandler and service threads never load at the same
	 * time.
	 */
	static synchronized int loadLanguage(final String lang,
		final String country, final String variant, final boolean testForced)
	{
		int result = TextToSpeech.LANG_NOT_SUPPORTED;
		// With testForced, the load is skipped when a voice is already current, so the deferred
		// startup voice cannot replace one loaded in the meantime. Without testForced, the load
		// always runs.
		if (!(testForced && currentLanguage != null))
		{
			String packageName = null;
			MetricEventWrapper metricEvtOnLoadLanguage = null;

			// Binder.getCallingPid gives the remote caller only inside a binder transaction;
			// elsewhere it gives this process's own pid.
			packageName = getPackageName(Binder.getCallingPid());
			if (CommonConfig.DEBUG)
			{
				Log.d(TAG, "loadLanguage() -- callerPackageName: " + packageName);
			}
			if (metricsFactory != null)
			{
				metricEvtOnLoadLanguage = metricsFactory.createMetricsEventWrapper(
						"BrinetecTtsAndroidOem", "loadLanguage");
				if (metricEvtOnLoadLanguage != null)
				{
					if (packageName != null)
					{
						metricEvtOnLoadLanguage.addString("callerPackage", packageName);
					}
					metricEvtOnLoadLanguage.startTimer("VoiceInitializationTime");
				}
			}			
			final int res = BRINETECTextToSpeechService.brinetecEngine.onLoadLanguage(
					lang, country, variant);

			if (metricEvtOnLoadLanguage != null)
			{
				// A failed load drops the timer and records nothing. A success stops the timer and
				// records the event in finally, so it is recorded even if stopTimer throws.
				if (res < 0)
				{
					metricEvtOnLoadLanguage.removeTimer("VoiceInitializationTime");
				} else
				{
					try
					{
						metricEvtOnLoadLanguage.stopTimer("VoiceInitializationTime");
					} finally
					{
						metricsFactory.record(metricEvtOnLoadLanguage);
					}
				}
			}

			if (res >= 0)
			{
				BRINETECTextToSpeechService.currentLanguage = new String[]
				{
					lang, country, variant
				};
				if (CommonConfig.DEBUG)
				{
					Log.d(TAG, "loadLanguage, currentLanguage:" + (currentLanguage == null ? "null" : 
								   AppUtils.arrayToString(currentLanguage)));
				}
				result = TextToSpeech.LANG_AVAILABLE;
			}
		}
		
		return result;
	}

	/**
	 * Asks the engine for candidate voices and parses only the first, in the form
	 * lang-country-variant;level. For example, "eng-USA-x;1" gives the locale {eng, USA, x} with
	 * support level 1. Returns null when there are no candidates or the entry is malformed.
	 */
	private VoiceEvaluation getBestVoice(final String lang,
		final String country, final String variant)
	{
		final String[] voices = BRINETECTextToSpeechService.brinetecEngine
			.evaluateVoiceByLanguage(lang, country, variant);
		if ((voices == null) || voices.length == 0)
		{
			return null;
		}

		// value format: lang-country-variant;supportlevel
		final String[] values = voices[0].split(";");
		if (values.length < 2)
		{
			if (CommonConfig.DEBUG)
			{
				Log.d(TAG, "Returned array has wrong size:" + values.length);
			}
		} else
		{

			// A non-numeric level throws NumberFormatException up to the caller.
			final int supportLevel = Integer.parseInt(values[1]);
			final String[] ns = values[0].split("-");
			// Callers index parts [0], [1] and [2], so fewer than three parts are rejected.
			if (ns.length < 3)
			{
				if (CommonConfig.DEBUG)
				{
					Log.d(TAG, "Returned voice name has wrong elements:" + values[0]);
				}
			} else
			{
				return new VoiceEvaluation(ns, supportLevel);
			}

		}
		return null;
	}

	/**
	 * Returns the voice's support level when that voice is already loaded or loads now, and
	 * LANG_NOT_SUPPORTED otherwise. During super.onCreate it only sets initLanguage and returns
	 * LANG_NOT_SUPPORTED.
	 */
	@Override
	protected int onLoadLanguage(final String lang, final String country,
		final String variant)
	{
		if (CommonConfig.DEBUG)
		{
			Log.d(TAG, "onLoadLanguage: " + lang + "/" + country + "/" + variant);
		}

		int result = TextToSpeech.LANG_NOT_SUPPORTED;

		final VoiceEvaluation bestVoiceName = getBestVoice(lang, country, variant);

		if (CommonConfig.DEBUG)
		{
			Log.d(TAG, "bestVoiceName:" + (bestVoiceName == null ? "null" : AppUtils.arrayToString(bestVoiceName.getLocISO3Name())));	
			Log.d(TAG, "currentLanguage:" + (currentLanguage == null ? "null" : AppUtils.arrayToString(currentLanguage)));
		}
		
		if (bestVoiceName != null)
		{

			if (createInProgress)
			{
				initLanguage = bestVoiceName.getLocISO3Name();
			} else
			{
				// Compares the resolved voice rather than the requested locale, so requests that
				// map to the same voice cause no reload.
				if (currentLanguage != null &&
					java.util.Arrays.equals(currentLanguage,
						bestVoiceName.getLocISO3Name()))
				{
					result = bestVoiceName.getSupportLevel();
				} else
				{

					// We want to be sure that engine has been already created
					// before language is being loaded
					try
					{
						engineCreatedSignal.await();
					} catch (InterruptedException e)
					{
						AmazonMetricsWrapper.sendErrorMetric(metricsFactory, MetricCounter.InterruptedErrorCount);

						e.printStackTrace();
						// An interrupt is counted and reported as not supported, with no load.
						return result;
					}
					final String[] n = bestVoiceName.getLocISO3Name();
					result = loadLanguage(n[0], n[1], n[2], false);

					if (CommonConfig.DEBUG)
					{
						Log.d(TAG, "loadLanguage (after reload) res:" + result);
					}

					// Maps loadLanguage's status back to the support level parsed from the
					// engine's answer.
					if (result == TextToSpeech.LANG_AVAILABLE)
					{
						result = bestVoiceName.getSupportLevel();
					} else
					{
						result = TextToSpeech.LANG_NOT_SUPPORTED;
					}
				}
			}
		}

		return result;
	}

	@Override
	protected void onStop()
	{
		if (CommonConfig.DEBUG)
		{
			Log.d(TAG, "onStop");
		}
		try
		{
			engineCreatedSignal.await(); // don't stop before engine is properly
											// created
			BRINETECTextToSpeechService.brinetecEngine.stop();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * One synchronized accessor for the flag: when set is true it stores s, and in every case it
	 * returns the current value.
	 */
	private synchronized boolean isSpeaking(final boolean set, final boolean s)
	{
		if (set)
		{
			this.speaking = s;
		}
		return this.speaking;
	}

	/**
	 * Synchronized on the service, so requests are synthesized one at a time. Steps: record
	 * request metrics, wait for the engine, resolve and if needed load the best voice, set
	 * contrast, then speak. The early error returns come before the speaking flag is set.
	 */
	@Override
	protected synchronized void onSynthesizeText(final SynthesisRequest request,
			final SynthesisCallback callback)
	{
		if (CommonConfig.DEBUG)
		{
			Log.d(TAG, "onSynthesizeText (" + request.getLanguage() + "/" + request.getCountry() + "/" + request.getVariant() + ")");
		}		
		
		String packageName = null;
		// Without callerPid, the metrics carry no caller package.
		if (request.getParams().containsKey("callerPid"))
		{
			packageName = getPackageName(request.getParams().getInt("callerPid"));
			if (CommonConfig.DEBUG)
			{
				Log.d(TAG, "onSynthesizeText() -- callerPackageName: " + packageName);
			}
		} else
		{
			if (CommonConfig.DEBUG)
			{
				Log.d(TAG, "callerPid not available!");
			}
		}
		MetricEventWrapper metricEvtSpeak = null;
		if (metricsFactory != null)
		{
			final MetricEventWrapper metricEvtOnSynthesizeText =
					metricsFactory.createMetricsEventWrapper(
						"BrinetecTtsAndroidOem",
						"onSynthesizeText");
			if (metricEvtOnSynthesizeText != null)
			{
				try
				{
					metricEvtOnSynthesizeText.addCounter("RequestCount", 1.0);
					if (packageName != null)
					{
						metricEvtOnSynthesizeText.addString("callerPackage", packageName);
						// Per-package counter named with the process name as suffix, for example
						// RequestCount.com.example.app.
						metricEvtOnSynthesizeText.addCounter("RequestCount." + packageName, 1.0);
					}
					metricEvtOnSynthesizeText.addCounter("InputTextCharacterCount", 
							(request != null && request.getText() != null ? request.getText().length() : 0));
				} finally
				{
					// Recorded in finally so the request is counted even if adding a field throws.
					metricsFactory.record(metricEvtOnSynthesizeText);
				}
			}

			metricEvtSpeak = metricsFactory.createMetricsEventWrapper(
					"BrinetecTtsAndroidOem", "speak");
			if (metricEvtSpeak != null)
			{
				if (packageName != null)
				{
					metricEvtSpeak.addString("callerPackage", packageName);
				}
				// The engine stops this timer when the first audio chunk arrives.
				metricEvtSpeak.startTimer("FirstBytesTime");
			}
		}
		
		try
		{
			engineCreatedSignal.await();

			final VoiceEvaluation bestVoiceName = getBestVoice(request.getLanguage(), request.getCountry(), request.getVariant());
			if (bestVoiceName == null)
			{
				callback.error();
				return;
			}
			if (currentLanguage == null ||
				!java.util.Arrays.equals(currentLanguage,
					bestVoiceName.getLocISO3Name()))
			{
				final String[] n = bestVoiceName.getLocISO3Name();
				final int lr = loadLanguage(n[0], n[1], n[2], false);
				// LANG_NOT_SUPPORTED is negative, so any failed load makes this check report an
				// error.
				if (lr < 0)
				{
					AmazonMetricsWrapper.sendErrorMetric(metricsFactory, MetricCounter.LoadLanguageErrorCount);
					
					Log.e(TAG,
							"Failed to load language. Voice not updated?");
					callback.error();
					return;
				}
			}

			final AudioManager audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			// Bluetooth A2DP or wired headphones select contrast 0 (low); the built-in speaker
			// selects 1 (high).
			if (audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn())
			{
				if (CommonConfig.DEBUG)
				{
					Log.d(TAG, "speak with headphones");
				}
				BRINETECTextToSpeechService.brinetecEngine.setContrast(0);
			} else
			{
				if (CommonConfig.DEBUG)
				{
					Log.d(TAG, "speak without headphones");
				}
				BRINETECTextToSpeechService.brinetecEngine.setContrast(1);
			}
			isSpeaking(true, true);
			// The engine calls callback.done before returning, then the speaking flag is cleared
			// below.
			brinetecEngine.speak(request, callback, metricsFactory, metricEvtSpeak);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		isSpeaking(true, false);
		if (CommonConfig.DEBUG)
		{
			Log.d(TAG, "onSynthesizeText - done");
		}
	}

	/**
	 * Polls the activation socket until it accepts an "exists" request and two reads of its reply
	 * succeed, then posts MSG_INIT once and exits.
	 */
	class WaitForActivationInit implements Runnable
	{
		final BRINETECTextToSpeechService service;

		WaitForActivationInit(final BRINETECTextToSpeechService service)
		{
			this.service = service;
		}

		public void run()
		{
			while (true)
			{
				if (CommonConfig.DEBUG)
				{
					Log.d(TAG, "waiting for socket");
				}
				final LocalSocket socket = new LocalSocket();
				try
				{
					socket.connect(new LocalSocketAddress(TTSEngineConnector.getSocketName(this.service.getApplicationContext())));

					final OutputStream outputStream = socket.getOutputStream();
					final InputStream inputStream = socket.getInputStream();
					outputStream.write("exists".getBytes());
					inputStream.read();
					inputStream.read();
					socket.close();
					if (CommonConfig.DEBUG)
					{
						Log.d(TAG, "socket is ok");
					}

					initHandler.sendMessage(Message.obtain(initHandler, MSG_INIT));

					return;
				} catch (final IOException e)
				{
					try
					{
						socket.close();
					} catch (final IOException ce)
					{
					}
					try
					{
						engineCreatedSignal
								.await(100, TimeUnit.MILLISECONDS);
					} catch (final InterruptedException ie)
					{
					}
				}
			}
		}
	}

	/**
	 * Pairs a parsed voice locale triple with the engine's support level for it. The array is
	 * stored and returned as is, without a copy.
	 */
	static class VoiceEvaluation
	{
		private final String[] locISO3Name;
		private final int supportLevel;

		public VoiceEvaluation(final String[] locName, final int sl)
		{
			this.locISO3Name = locName;
			this.supportLevel = sl;
		}

		public final String[] getLocISO3Name()
		{
			return this.locISO3Name;
		}

		public final int getSupportLevel()
		{
			return this.supportLevel;
		}

	}
}
