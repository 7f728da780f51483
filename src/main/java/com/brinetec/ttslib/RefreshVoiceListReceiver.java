/*
 * Rebuilds the application's voice package model whenever its broadcast arrives.
 */
package com.brinetec.ttslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brinetec.tts.commonlib.CommonConfig;

public class RefreshVoiceListReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (CommonConfig.DEBUG)
        {
            Log.d("RefreshVoiceListReceiver", "onHandleIntent");
        }

        ((AppBrinetecAndroidLib)context.getApplicationContext()).getModel()
                .rebuild();
    }

}
