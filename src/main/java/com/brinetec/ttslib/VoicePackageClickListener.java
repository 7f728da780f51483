/*
 * Preference click handler that opens a voice package's own launcher activity and then closes the
 * download screen behind it.
 */
package com.brinetec.ttslib;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.Preference;

import com.brinetec.ttslib.packages.VoicePackage;

class VoicePackageClickListener implements Preference.OnPreferenceClickListener
{
    final DownloadVoiceData downloadActivity;
    final VoicePackage voicePackage;

    VoicePackageClickListener(DownloadVoiceData activity,
            VoicePackage voicePackage)
    {
        this.downloadActivity = activity;
        this.voicePackage = voicePackage;
    }

    public boolean onPreferenceClick(Preference preference)
    {
        Intent in = new Intent("android.intent.action.MAIN");
        in.setComponent(ComponentName.unflattenFromString(voicePackage
                .getPackageName() + "/.BrinetecVoice"));
        in.addCategory("android.intent.category.LAUNCHER");
        // Falls back to the BrinetecKendra component when canStart rejects BrinetecVoice; the
        // fallback is started without a second check.
        if (!downloadActivity.canStart(in))
        {
            in.setComponent(ComponentName.unflattenFromString(voicePackage
                    .getPackageName() + "/.BrinetecKendra"));
        }
        downloadActivity.startActivity(in);
        downloadActivity.finish();

        // Returning true tells the preference framework the click was handled.
        return true;
    }
}
