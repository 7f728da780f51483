/*
 * Reacts to headset plug broadcasts by turning the speech service's contrast setting on when the
 * state extra is 0, which means unplugged, and off for any other state.
 */
package com.brinetec.ttslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;
import com.brinetec.ttslib.ics.BRINETECTextToSpeechService;

public class HeadsetPlugReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        if (CommonConfig.DEBUG)
        {
            if (intent.hasExtra("state"))
            {
                Log.d("HeadsetPlugReceiver", "onReceive - state "
                        + intent.getIntExtra("state", 0));
            }
            else
            {
                Log.d("HeadsetPlugReceiver", "onReceive - no state");
            }
        }

        // Intents without a state extra are ignored, so the default 0 passed to getIntExtra never
        // switches contrast on by itself.
        if (intent.hasExtra("state"))
        {
            BRINETECTextToSpeechService.setContrast(0 == intent.getIntExtra("state",
                    0));
        }
    }
}
