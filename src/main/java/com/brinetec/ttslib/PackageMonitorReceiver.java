/*
 * Starts the activation service for every broadcast it receives, ignoring the intent's action and
 * data.
 */
package com.brinetec.ttslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;
import com.brinetec.ttslib.engine.TTSServiceActivation;

public class PackageMonitorReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (CommonConfig.DEBUG)
        {
            Log.d("PackageMonitorReceiver", "onReceive");
        }

        Intent serviceIntent = new Intent(context, TTSServiceActivation.class);
        // If the service is already running, this delivers another start command to the same
        // instance instead of creating a new one.
        context.startService(serviceIntent);
    }
}
