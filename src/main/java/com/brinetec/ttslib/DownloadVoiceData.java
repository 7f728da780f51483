/*
 * Builds a preference screen in code with one entry per voice package in the application's model,
 * titled by display name; tapping an entry runs a VoicePackageClickListener given this activity
 * and that package. canStart tells whether some component resolves an intent.
 */
package com.brinetec.ttslib;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.brinetec.tts.commonlib.AppUtils;
import com.brinetec.ttslib.packages.VoicePackage;

import java.util.Collection;

/**
 * Lists the voice packages; a tap starts the voice's app.
 */
public class DownloadVoiceData extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        // The cast requires the application to be AppBrinetecAndroidLib; entries appear in the
        // model map's iteration order.
        for (VoicePackage voicePackage : (Collection<VoicePackage>)((AppBrinetecAndroidLib)getApplication())
                .getModel().loadVoicePackages().values())
        {
            Preference preference = new Preference(this);
            preference.setTitle(voicePackage.getDisplayName());
            preference.setOnPreferenceClickListener(new VoicePackageClickListener(this, voicePackage));
            screen.addPreference(preference);
        }
        setPreferenceScreen(screen);
    }

    boolean canStart(Intent intent)
    {
        return AppUtils.canResolveIntent(this, intent);
    }
}
