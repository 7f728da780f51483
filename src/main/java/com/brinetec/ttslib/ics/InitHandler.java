/*
 * Handles MSG_INIT on the handler's thread after the activation socket answers: it creates the
 * shared engine, loads any startup voice kept in initLanguage, and only then releases the
 * service's latch. So callers that were waiting already see that voice as currentLanguage.
 */
package com.brinetec.ttslib.ics;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;

final class InitHandler extends Handler 
{

	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		
		switch (msg.what)
		{
			case BRINETECTextToSpeechService.MSG_INIT:
				
				if (CommonConfig.DEBUG)
				{
					Log.d("BRINETECTextToSpeechService", "MSG_INIT");
				}
				BRINETECTextToSpeechService.brinetecEngine.create();
				if(BRINETECTextToSpeechService.initLanguage != null)
				{
					BRINETECTextToSpeechService.loadLanguage(
						BRINETECTextToSpeechService.initLanguage[0],
						BRINETECTextToSpeechService.initLanguage[1],
						BRINETECTextToSpeechService.initLanguage[2], true);
					BRINETECTextToSpeechService.initLanguage = null;
				}
				// Counted down after create and the deferred load, so no engine call gets past the
				// latch early.
				BRINETECTextToSpeechService.engineCreatedSignal.countDown();
				
				if (BRINETECTextToSpeechService.metricEventTtsEngine != null)
				{
					try
					{
						BRINETECTextToSpeechService.metricEventTtsEngine.stopTimer("EngineStartupTime"); 
					} finally
					{
						BRINETECTextToSpeechService.metricsFactory.record(BRINETECTextToSpeechService.metricEventTtsEngine);
					}
					// Nulled after recording so the startup metric is recorded only once.
					BRINETECTextToSpeechService.metricEventTtsEngine = null;
				}
				
				break;
				
			default:
				break;
		}
	}
}
