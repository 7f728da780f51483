/*
 * Connects the native engine to Android's SynthesisCallback. speak stores the callback and
 * metrics, opens a 16-bit mono stream at the voice's sample rate, sizes a reusable buffer, sets
 * rate and pitch, then runs native synthesis. audioAvailableClbk forwards each non-empty chunk
 * written into audioBuffer and tracks timing metrics. Marks are passed through reflection only
 * when the platform callback has a mark-list overload and the request asks for marks.
 */
package com.brinetec.ttslib.ics;

import android.media.AudioFormat;
import android.os.Bundle;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;
import com.brinetec.ttslib.engine.CpuBenchmark;
import com.brinetec.ttslib.metrics.MetricCounter;
import com.brinetec.ttslib.metrics.MetricEventWrapper;
import com.brinetec.ttslib.metrics.MetricsFactoryWrapper;
import com.brinetec.ttslib.metrics.AmazonMetricsWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NativeBRINETECEngineICS extends NativeBRINETECEngine
{  
	/**
	 * Logging tag
	 */
	private static final String TAG = "NativeBRINETECEngineICS";
	/**
	 * Marks mode param
	 */
  private static final String GENERATE_MARKS_PARAM_KEY = "com.brinetec.tts.oem.GENERATE_MARKS";
  
  private static final String METRIC_NAME_SPEAK_TIME = "SpeakTime"; 

	/**
	 * Callback method passing audio together with marks, if available
	 */
  private static Method audioAvailableWithMarks = null;

	/**
	 * Receiver instance to use on callback avaialable Engine
	 */
  private SynthesisCallback callback = null;

	
  /**
   * Reused across speak calls; it grows to the callback's maximum buffer size and never shrinks.
   */
  private byte[] audioBuffer = null;
  private int audioBufferSize = 0;

  
  /**
   * Given to native synthesis in marks mode and sent along with each chunk; it is not cleared
   * here.
   */
  private final List marks = new ArrayList();
  private static int TTS_SYNTH_DONE = 0;
  private static CpuBenchmark cpuBenchmark;

  private MetricEventWrapper metricEvent;
  private MetricsFactoryWrapper metricsFactory;
  
  private boolean firstBytesTimerStopped;
  private long speakTimeMs; 
  private int sampleRateInHz;
  
  /**
   * Looks up the four-argument audioAvailable once by reflection. Null means the platform has no
   * marks overload, and plain audioAvailable is used.
   */
  static
  {
	Method m = null;
	try
	{
		m = SynthesisCallback.class.getMethod(
            "audioAvailable", byte[].class, int.class, int.class,
            List.class);
		
		if (CommonConfig.DEBUG)
		{
			Log.d(TAG, "using engine with marks");
		}
	} catch (NoSuchMethodException e)
	{
		if (CommonConfig.DEBUG)
		{
			Log.d(TAG, "using engine without marks");
		}
	}

	audioAvailableWithMarks = m;
  }
  
  public NativeBRINETECEngineICS()
  {
	if (CommonConfig.BENCHMARK)
	{
		cpuBenchmark = new CpuBenchmark();
		cpuBenchmark.start();
	}
  }
  
  /**
   * second part of speak
   * @param nSize size of buffer
   * @param nStatus audio byte stream status
   * @return 0 to continue, 1 when synthesis is done, -1 without callback
   */
  public int audioAvailableClbk( final int nSize, final int nStatus )
  { 
	// The first call, even an empty or done one, stops FirstBytesTime and records the speak event.
	if (!firstBytesTimerStopped)
	{
		firstBytesTimerStopped = true;
		if (metricEvent != null)
		{
			try
			{
				metricEvent.stopTimer("FirstBytesTime");
			} finally
			{
				metricsFactory.record(metricEvent);	
			}
		}
	}
	
	if (callback == null)
	{
		AmazonMetricsWrapper.sendErrorMetric(metricsFactory, MetricCounter.FrameworkErrorCount);
		// Returns -1 when no speak is in progress.
		return -1;
    }
	
    if( CommonConfig.DEBUG )
     Log.d( TAG, "aaclbk: ab:" + audioBuffer.toString() + " length: " + nSize + " status: " + nStatus );
    
    // On completion, the accumulated speak time is added and the event is recorded again before
    // returning 1.
    if( nStatus == TTS_SYNTH_DONE )
    {
		if(metricsFactory != null)		{
			if(metricEvent != null)			{
				try
				{					
					metricEvent.addTimer(METRIC_NAME_SPEAK_TIME, speakTimeMs, 1);
				} finally
				{
					metricsFactory.record(metricEvent);
				}
			}
		}
		return 1;
    }
    	
	// Audio duration in ms from a 16-bit mono byte count. For example, 4410 bytes at 22050 Hz
	// gives 4410*1000/2/22050 = 100 ms; integer division truncates each chunk.
	speakTimeMs = speakTimeMs + (nSize * 1000 / 2 /* bytes per channel*/ / sampleRateInHz);
  	if( nSize > 0 )
  	{
  		// only non-empty chunks are passed to the callback
  		if( marks != null &&
  			NativeBRINETECEngineICS.audioAvailableWithMarks != null )
  		{
  			try 
  			{
  				NativeBRINETECEngineICS.audioAvailableWithMarks.invoke( callback, audioBuffer, 0, nSize, marks );
			} catch (Exception e)
			{
				// If the reflective call fails, the chunk is still delivered without marks.
				e.printStackTrace();
				callback.audioAvailable( audioBuffer, 0, nSize );
			}
  		}
  		else
  		{
  			callback.audioAvailable( audioBuffer, 0, nSize );
  		}
  	}
  
    return 0;
  }

  /**
   * first part of speak
   */
  public void speak( final SynthesisRequest req, final SynthesisCallback clbk, MetricsFactoryWrapper metricsFct, MetricEventWrapper metricEvt )
  {
		// The only place callback is set; it is cleared after done, so chunk callbacks are
		// accepted only during speak.
		callback = clbk;
		metricEvent = metricEvt;
		metricsFactory = metricsFct;
		firstBytesTimerStopped = false;
	  
		sampleRateInHz = getSampleRate();
		// Declares 16-bit PCM mono, which the duration formula in audioAvailableClbk relies on.
		callback.start( sampleRateInHz, AudioFormat.ENCODING_PCM_16BIT, 1 );
		
		final int bufferSize = callback.getMaxBufferSize();
		
		int lMarksMode = 0;
		
		// Grows the buffer only when the callback allows more than the current size.
		if( bufferSize > audioBufferSize )
		{
			audioBuffer = new byte[bufferSize];
			audioBufferSize = bufferSize;
		}
		
		setProperty( "rate", String.valueOf( req.getSpeechRate() ) );
		setProperty( "pitch", String.valueOf( req.getPitch() ) );
		
		try
		{
		  final Bundle br = req.getParams();
		  // Marks mode comes from a string request param. A missing or non-numeric value leaves it
		  // at 0, which means no marks.
		  lMarksMode = Integer.parseInt(br.getString(GENERATE_MARKS_PARAM_KEY));
		} catch (final Exception e)
		{
		}
		speakTimeMs = 0l;
		if (CommonConfig.BENCHMARK)
		{
			cpuBenchmark.resumeBenchmark();
		}
		
		//receiving marks is needed
		if( NativeBRINETECEngineICS.audioAvailableWithMarks != null &&
			lMarksMode > 0 )
		{	
		  synthesizeText(req.getText(), audioBuffer, marks, lMarksMode);
		}
		else
		{
		  synthesizeText(req.getText(), audioBuffer);
		}
		if (CommonConfig.BENCHMARK)
		{
			cpuBenchmark.pause();
		}
	
	callback.done();
	// Nulling the callback makes any later chunk callback return -1.
	callback = null;
  }
  
  /**
   * Synths the text (called by speak)
   */
  private native int synthesizeText( String text, byte[] audioBuffer, List marks, int markMode );
  
  /**
   * Synths the text (called by speak)
   */
  private native int synthesizeText( String text, byte[] audioBuffer );
  
  /**
   * Sets the property value
   */
  private native int setProperty( String name, String value );
  
}
