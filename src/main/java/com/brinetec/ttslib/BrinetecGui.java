/*
 * Activity that lets the user try out a voice package. It takes the voice from saved state or from
 * the launching intent, checks that the voice is installed and that its version matches the
 * engine's, and only then creates a speech object. Once that object reports success,
 * refreshTtsState runs a silent priming speak to apply engine, locale, rate and pitch. It then
 * shows any engine warning dialog and unlocks the text field and start button. When any override
 * extra is present, intent values replace the UI values, speech starts by itself and the activity
 * finishes after the utterance completes.
 */
package com.brinetec.ttslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.brinetec.tts.R;
import com.google.tts.TextToSpeechBeta;
import com.brinetec.tts.commonlib.AppUtils;
import com.brinetec.tts.commonlib.CommonConfig;
import com.brinetec.ttslib.engine.ServiceCommand;
import com.brinetec.ttslib.engine.TTSServiceActivation;
import com.brinetec.ttslib.packages.InstallState;
import com.brinetec.ttslib.packages.VoicePackage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements both utterance listener interfaces because refreshTtsState registers this activity
 * with whichever speech class initTts created.
 */
public class BrinetecGui extends Activity
        implements
            TextToSpeech.OnUtteranceCompletedListener,
            View.OnClickListener,
            TextToSpeechBeta.OnUtteranceCompletedListener,
            Observer
{
    ImageView iconView;

    /**
     * Id of the dialog currently on screen, 0 when none. onCreateDialog builds no other dialog
     * while it is nonzero, and onPause and onResume use it to remove the dialog and request it
     * again.
     */
    int dialogId = 0;
    /**
     * Receives the id of a dialog that was requested while another dialog was on screen.
     */
    int pendingDialogId = 0;

    /**
     * Arguments for launch dialogs 14 and 17. It must be filled before showDialog, because
     * onCreateDialog reads app_package and marketLink from here. Either key may be absent, and
     * then it reads as null.
     */
    private Bundle dialogArgs = null;

    private TextToSpeech tts = null;

    /**
     * True from a start click that began speech until the next stop click; onClick uses it to
     * toggle between speaking and stopping.
     */
    boolean speaking = false;
    /**
     * Starts as ERROR; refreshTtsState does nothing until this equals SUCCESS.
     */
    int ttsInitStatus = TextToSpeech.ERROR;
    /**
     * Set in onCreate when any override extra is present and never cleared afterwards.
     */
    private boolean overrideMode = false;
    /**
     * Package name of the voice being tried, or null when none was given; it is saved across
     * recreation under useDefltVPkg.
     */
    String voicePackage = null;

    /**
     * Receives message 0 from finishSpeaking, so the UI reset after speech runs on the handler's
     * thread.
     */
    private final Handler handler = new StatusUpdateHandler(this);

    /**
     * Stays null until bound; onDestroy only unregisters the observer when this has been set.
     */
    TTSServiceActivation activationService = null;

    private final ServiceConnection serviceConnection = new ActivationServiceConnection(
            this);

    /**
     * Builds an HTML anchor whose query carries the localized language_param. LinkMovementMethod
     * is needed so that tapping the text follows the link.
     */
    private void setHowToLink(TextView view)
    {
        view.setText(Html.fromHtml("<a href=\"http://mobile.tts-vendor.example/howto.php?set_lang="
                + getString(R.string.language_param) + "\">"
                + getString(R.string.howto_link_text) + "</a>"));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Same pattern as setHowToLink, but pointing at the FAQ and using the FAQ link label.
     */
    private void setFaqLink(TextView view)
    {
        view.setText(Html.fromHtml("<a href=\"http://mobile.tts-vendor.example/faq/android?lang="
                + getString(R.string.language_param) + "\">"
                + getString(R.string.faq_link_text) + "</a>"));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (CommonConfig.DEBUG)
        {
            Log.d("BrinetecGui", "onCreate");
        }

        setContentView(ResourceIds.layout);

        SlidingDrawer drawer = (SlidingDrawer)findViewById(R.id.drawer);
        iconView = (ImageView)findViewById(R.id.icon_view);

        // Each listener gets the activity so it can reach iconView and swap the handle image.
        drawer.setOnDrawerOpenListener(new DrawerOpenListener(this));
        drawer.setOnDrawerCloseListener(new DrawerCloseListener(this));

        setHowToLink((TextView)findViewById(R.id.howto_link_view));
        setFaqLink((TextView)findViewById(R.id.faq_link_view));

        // The presence of any one of these extras switches on override mode, whatever its value.
        // Each getter below still reads its value from the intent only if that particular extra
        // exists.
        String[] param_names = {"engine", "file", "language", "pitch", "rate",
                "text", "ttsextended"};

        for (String p : param_names)
        {
            if (hasIntentExtra(p))
            {
                overrideMode = true;
                break;
            }
        }

        EditText text = getTextField();
        // Stays disabled, together with the start button, until refreshTtsState confirms the
        // engine is ready. onResume treats this disabled state as its not-ready-yet flag.
        text.setEnabled(false);
        {
            String welcome_text = getIntentExtra("welcome_text");

            if (welcome_text != null)
            {
                text.setText(welcome_text);
            }

            String app_name = getIntentExtra("app_name");

            if (app_name != null)
            {
                TextView app_name_view = (TextView)findViewById(R.id.app_name_view);
                app_name_view.setText(app_name);
            }

            String voice_info = getIntentExtra("voice_info");

            if (voice_info != null)
            {
                TextView voice_info_view = (TextView)findViewById(R.id.voice_info_view);
                voice_info_view.setText(voice_info);
            }

            // app_icon carries a language code that selects the flag image.
            setFlagForLanguage(getIntentExtra("app_icon"));
        }

        Button button = getStartButton();
        button.setOnClickListener(this);
        button.setClickable(false);
        button.setEnabled(false);

        {
            SeekBar seekBar = getRateBar();
            seekBar.setOnSeekBarChangeListener(new SpeedSeekBarListener(this));
            seekBar.setMax(100);
            // Starting at the midpoint 50 of 0..100 gives a rate of exactly 1.0 in getSpeechRate.
            seekBar.setProgress(seekBar.getMax() / 2);
        }

        {
            SeekBar seekBar = getPitchBar();
            seekBar.setOnSeekBarChangeListener(new PitchSeekBarListener(this));
            seekBar.setMax(100);
            // The midpoint 50 gives a pitch of 50/51, about 0.98, in getPitch.
            seekBar.setProgress(seekBar.getMax() / 2);
        }

        String voice_package = getIntentExtra("VoicePackage");

        // Saved state wins over the intent so a recreated activity keeps its choice. Because
        // onSaveInstanceState always writes the key, a saved null also wins and leads back to the
        // install dialog.
        if ((savedInstanceState != null)
                && savedInstanceState.containsKey("useDefltVPkg"))
        {
            voicePackage = savedInstanceState.getString("useDefltVPkg");
        }
        else if (voice_package != null)
        {
            voicePackage = voice_package;
        }
        else
        {
            voicePackage = null;
        }

        // Starting the service as well as binding it keeps it running after onDestroy unbinds. The
        // binding is what gives this activity access while it is open.
        Intent intent = new Intent(this, TTSServiceActivation.class);
        startService(intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // With no voice package, dialog 14 is shown with only a market search link; app_package
        // stays unset and reads as null.
        if (voicePackage == null)
        {
            dialogArgs = new Bundle();
            dialogArgs.putInt("dlg", 14);
            dialogArgs.putString("marketLink",
                    "search?q=pub:\"Sample Voice Publisher\"");

            showDialog(14);
        }
        else
        {
            Map<String, VoicePackage> map = ((AppBrinetecAndroidLib)getApplication()).getModel().loadVoicePackages();
            VoicePackage vp = map.get(voicePackage);
            if (vp == null)
            {
                Log.e("BrinetecGui", "Failed to get voice data");
                finish();
            }
            else if (vp.getState() != InstallState.FULL_INSTALLED)
            {
                // The voice is present but not fully installed. When versions match, control
                // passes to the voice package's own launcher activity; otherwise the user is asked
                // to update whichever side is older.
                Intent in = new Intent("android.intent.action.MAIN");
                // A leading dot is expanded with the package, so com.example.voice/.BrinetecVoice
                // targets the class com.example.voice.BrinetecVoice.
                in.setComponent(ComponentName.unflattenFromString(voicePackage
                        + "/.BrinetecVoice"));
                in.addCategory("android.intent.category.LAUNCHER");
                PackageInfo voiceInfo = AppUtils
                        .getPackageInfo(this, voicePackage),
                engineInfo = AppUtils.getBrinetecPackageInfo(this);
                if ((voiceInfo != null) && (engineInfo != null))
                {
                    if (voiceInfo.versionCode == engineInfo.versionCode)
                    {
                        // Forwards the caller's dont_return_to_gui flag unchanged, defaulting to
                        // false, then closes this activity so only the voice activity remains.
                        in.putExtra("dont_return_to_gui",
                                getIntent().getBooleanExtra(
                                        "dont_return_to_gui", false));
                        startActivity(in);
                        finish();
                    }
                    else
                    {
                        dialogArgs = new Bundle();
                        // Example: a voice at version 3 and an engine at version 5 open dialog 14
                        // for the voice package, while a voice at 5 and an engine at 3 open dialog
                        // 17 for the engine package.
                        if (voiceInfo.versionCode < engineInfo.versionCode)
                        {
                            dialogArgs.putInt("dlg", 14);
                            dialogArgs.putString("app_package", voicePackage);
                        }
                        else
                        {// engineInfo.versionCode < voiceInfo.versionCode
                            dialogArgs.putInt("dlg", 17);
                            dialogArgs.putString("app_package", engineInfo.packageName);
                        }
                        showDialog(dialogArgs.getInt("dlg"));
                    }
                }
                else
                {
                    Log.e("BrinetecGui", "Failed to read packages data");
                    finish();
                }
            }
            else
            {
                // Only a fully installed voice reaches the speech object; every other path ends in
                // a dialog or in finish.
                initTts();
            }
        }
    }

    /**
     * Matches case-insensitively, so EN_US and en_us pick the same flag. A null or unlisted code
     * leaves the layout's image unchanged.
     */
    private void setFlagForLanguage(String language)
    {
        if (language == null)
        {
            return;
        }

        ImageView imageView = (ImageView)findViewById(R.id.flag_view);

        if (language.equalsIgnoreCase("en_us"))
        {
            imageView.setImageResource(R.drawable.flag_en_us);
        }
        else if (language.equalsIgnoreCase("en_gb"))
        {
            imageView.setImageResource(R.drawable.flag_en_gb);
        }
        else if (language.equalsIgnoreCase("pl"))
        {
            imageView.setImageResource(R.drawable.flag_pl);
        }
        else if (language.equalsIgnoreCase("de"))
        {
            imageView.setImageResource(R.drawable.flag_de);
        }
        else if (language.equalsIgnoreCase("es"))
        {
            imageView.setImageResource(R.drawable.flag_es);
        }
        else if (language.equalsIgnoreCase("es_us"))
        {
            imageView.setImageResource(R.drawable.flag_es_us);
        }
        else if (language.equalsIgnoreCase("fr"))
        {
            imageView.setImageResource(R.drawable.flag_fr);
        }
        else if (language.equalsIgnoreCase("ro"))
        {
            imageView.setImageResource(R.drawable.flag_ro);
        }
        else if (language.equalsIgnoreCase("cy"))
        {
            imageView.setImageResource(R.drawable.flag_cy);
        }
        else if (language.equalsIgnoreCase("en_wls"))
        {
            imageView.setImageResource(R.drawable.flag_en_wls);
        }
        else if (language.equalsIgnoreCase("en_au"))
        {
            imageView.setImageResource(R.drawable.flag_en_au);
        }
        else if (language.equalsIgnoreCase("it"))
        {
            imageView.setImageResource(R.drawable.flag_it);
        }
        else if (language.equalsIgnoreCase("is"))
        {
            imageView.setImageResource(R.drawable.flag_is);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Requests again the dialog that onPause removed, so a dialog survives the activity being
        // paused.
        if (dialogId != 0)
        {
            showDialog(dialogId);
        }

        if (CommonConfig.DEBUG)
        {
            Log.d("BrinetecGui", "onResume");
        }

        // A still-disabled text field means the engine was not yet ready, so the readiness check
        // is repeated on every resume until it succeeds.
        if (!getTextField().isEnabled())
        {
            refreshTtsState();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (CommonConfig.DEBUG)
        {
            Log.d("BrinetecGui", "onPause");
        }

        if (dialogId != 0)
        {
            // Removing the dialog here avoids keeping a window attached while paused; dialogId
            // stays set so onResume can request it again.
            removeDialog(dialogId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        if (CommonConfig.DEBUG)
        {
            Log.d("BrinetecGui", "onSavedInstanceState");
        }

        // Written even when null, which makes onCreate's containsKey check true on restore.
        state.putString("useDefltVPkg", voicePackage);
        super.onSaveInstanceState(state);
    }

    /**
     * Creates the speech object at most once. The constructor variant depends on isExtendedEngine
     * and on the platform level, and each variant gets a different init listener.
     */
    private void initTts()
    {
        if (tts == null)
        {
            if (isExtendedEngine())
            {
                tts = new TextToSpeechBeta(this, new TtsEngineListener(this));
            }
            else if (AppUtils.isIceCreamSandwichMr1OrNewer()
                    || AppUtils.isIceCreamSandwich())
            {
                // On Ice Cream Sandwich and later, the engine package is fixed here at
                // construction, which is why speak skips setEngineByPackageName on these versions.
                tts = new TextToSpeech(this, new TtsInitListener(this),
                        "com.brinetec.tts");
            }
            else
            {
                tts = new TextToSpeech(this, new TtsRetryInitListener(this));
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (CommonConfig.DEBUG)
        {
            Log.d("BrinetecGui", "onDestroy");
        }

        if (tts != null)
        {
            // Shutting down releases the engine connection before the activity goes away.
            tts.shutdown();
        }

        if (activationService != null)
        {
            // Unregisters before unbinding so the connector no longer calls update on a destroyed
            // activity.
            activationService.getConnector().deleteObserver(this);
        }
        unbindService(serviceConnection);

        super.onDestroy();
    }

    /**
     * Builds at most one dialog at a time. While dialogId is nonzero, the request is only recorded
     * in pendingDialogId and null is returned. Unknown ids also yield null and leave dialogId
     * untouched.
     */
    @Override
    protected Dialog onCreateDialog(int message_id)
    {
        Dialog result = null;

        if (dialogId != 0)
        {
            pendingDialogId = message_id;
        }
        else
        {
            switch (message_id)
            {
                case 10 :
                    result = ProgressDialog.show(this, "",
                            getString(R.string.loading_message));
                    break;

                case 13 :
                    // Passing false means cancelling this warning keeps the activity open; dialogs
                    // 15 and 16 pass true.
                    result = createInfoDialog(
                            R.string.foreign_engine_message, false);
                    break;

                case 14 :
                    // Used both with a market search link and no package (no voice given) and with
                    // a package and no link (voice older than engine).
                    result = createLaunchDialog(
                            R.string.install_voice_message,
                            dialogArgs.getString("app_package"),
                            dialogArgs.getString("marketLink"));
                    break;

                case 17 :
                    result = createLaunchDialog(
                            R.string.update_voice_message,
                            dialogArgs.getString("app_package"),
                            dialogArgs.getString("marketLink"));
                    break;

                case 15 :
                    result = createInfoDialog(
                            R.string.old_engine_message, true);
                    break;

                case 16 :
                    result = createInfoDialog(
                            R.string.engine_disabled_message, true);
                    break;

                case 11 :
                    // Exit confirmation: the positive button goes to LauncherClickListener and the
                    // negative button to ExitClickListener.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(
                            getString(R.string.exit_confirm_message))
                            .setCancelable(false)
                            .setPositiveButton(
                                    getString(R.string.positive_button),
                                    new LauncherClickListener(this))
                            .setNegativeButton(
                                    getString(R.string.cancel_button),
                                    new ExitClickListener(this));
                    result = builder.create();
                    break;
            }

            if (result != null)
            {
                // Recording the id here is what blocks further dialogs until this one is gone.
                dialogId = message_id;
                result.setOnDismissListener(new DialogDismissListener(this));
            }
        }

        return result;
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. OK hands the package and market
     * link to MarketClickListener (either may be null, see dialogArgs), and Cancel goes to
     * FinishClickListener.
     */
    public Dialog createLaunchDialog(int messageId, String packageName,
            String marketLink)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(messageId))
                .setCancelable(false)
                .setPositiveButton("OK",
                        new MarketClickListener(this, packageName, marketLink))
                .setNegativeButton(getString(R.string.cancel_button),
                        new FinishClickListener(this));
        return builder.create();
    }

    /**
     * The finish flag is handed to ConditionalFinishClickListener for the cancel button; the
     * positive button goes to TtsSettingsClickListener.
     */
    public Dialog createInfoDialog(int messageId, boolean finish)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(
                        getString(R.string.open_settings_button),
                        new TtsSettingsClickListener(this))
                .setNegativeButton(getString(R.string.cancel_button),
                        new ConditionalFinishClickListener(this, finish));
        return builder.create();
    }

    private boolean isOverrideMode()
    {
        return overrideMode;
    }

    private boolean hasIntentExtra(String name)
    {
        return getIntent().hasExtra(name);
    }

    private String getIntentExtra(String name)
    {
        return getIntent().getStringExtra(name);
    }

    /**
     * Only a case-insensitive true gives true; an absent extra, null or any other text gives
     * false.
     */
    private boolean getBooleanIntentExtra(String name)
    {
        return "true".equalsIgnoreCase(getIntentExtra(name));
    }

    /**
     * Falls back to 1.0 when the text does not parse. For example, fast logs an error and yields
     * 1.0, while 1.5 yields 1.5.
     */
    private float getFloatIntentExtra(String name)
    {
        String value = getIntentExtra(name);
        float result = 1.0f;

        try
        {
            result = Float.parseFloat(value);
        }
        catch (NumberFormatException e)
        {
            Log.e("BrinetecGui", "Invalid value " + value);
        }

        return result;
    }

    /**
     * Gate that runs until the engine is usable. With a speech object whose init succeeded, it
     * primes the engine with speak(true) and then either shows a blocking dialog or unlocks the
     * UI. Dialog 15 means locale data is missing, dialog 16 means the engine failed to load or is
     * not enabled, and dialog 13 is only a warning that another engine is the default.
     */
    final void refreshTtsState()
    {
        if (CommonConfig.DEBUG)
        {
            String log_message = "tts:";
            if (tts != null)
            {
                log_message += "ok";
            }
            else
            {
                log_message += "null";
            }
            log_message += " ttsInitStatus:" + ttsInitStatus;
            Log.d("BrinetecGui", log_message);
        }
        if ((tts != null) && (ttsInitStatus == TextToSpeech.SUCCESS))
        {
            GuiState result = speak(true);

            if (result.status == 3)
            {
                Log.e("BrinetecGui",
                        "Old engine is loaded. It is required to reload it.");

                // Dialog 15 is shown only when no other dialog is up, so an earlier dialog is not
                // replaced.
                if (dialogId == 0)
                {
                    showDialog(15);
                }
            }
            else if ((result.status == 1) || (getEngineEnabledStatus() == 0))
            {
                // getEngineEnabledStatus returns -1 for the extended engine, so only a reported 0
                // opens this dialog.
                showDialog(16);
            }
            else
            {
                // A different default engine only triggers a warning; the UI is still unlocked
                // below.
                if ((result.defaultEngine != null)
                        && !result.defaultEngine.equalsIgnoreCase(getPackageName()))
                {
                    showDialog(13);
                }

                getTextField().setEnabled(true);

                Button button = getStartButton();
                button.setClickable(true);
                button.setEnabled(true);

                int listener_result = TextToSpeech.ERROR;
                // Registers through the interface that matches the created class, which is why
                // this activity implements both listener types.
                if (tts instanceof TextToSpeechBeta)
                {
                    listener_result = ((TextToSpeechBeta)tts)
                            .setOnUtteranceCompletedListener((TextToSpeechBeta.OnUtteranceCompletedListener)this);
                }
                else
                {
                    listener_result = tts
                            .setOnUtteranceCompletedListener(this);
                }

                // On failure, utterance completion never reaches finishSpeaking, so only the stop
                // click ends the speaking state.
                if (listener_result != TextToSpeech.SUCCESS)
                {
                    Log.e("BrinetecGui",
                            "Could not install the OnUtteranceCompletedListener");
                }

                if (isOverrideMode())
                {
                    // In override mode, speech starts as soon as the engine is ready, with no user
                    // click.
                    speak(false);
                }
            }
        }
        else
        {
            Log.e("BrinetecGui", "Could not initialize TextToSpeech");
        }
    }

    /**
     * Returns 1 when enabled and 0 when not. On Ice Cream Sandwich and later it always returns 1,
     * and for the extended engine it returns -1, which refreshTtsState does not treat as disabled.
     * Otherwise it looks for this package as an exact token in the space-separated
     * TTS_ENABLED_PLUGINS setting; a null setting gives 0.
     */
    public int getEngineEnabledStatus()
    {
        int retVal = 0;
        if (AppUtils.isIceCreamSandwich()
                || AppUtils.isIceCreamSandwichMr1OrNewer())
        {
            retVal = 1;
        }
        else
        {
            if (isExtendedEngine())
            {
                retVal = -1;
            }
            else
            {
                ContentResolver contentResolver = getContentResolver();
                String engines_str = Settings.Secure.getString(
                        contentResolver, Settings.Secure.TTS_ENABLED_PLUGINS);

                if (engines_str != null)
                {
                    String[] engines = engines_str.split(" ");

                    for (int i = 0; i < engines.length; ++i)
                    {
                        if (engines[i].equals(getPackageName()))
                        {
                            retVal = 1;
                            break;
                        }
                    }
                }

            }
        }
        return retVal;
    }

    /**
     * Defaults to true before Froyo; in override mode the ttsextended extra replaces that default,
     * using getBooleanIntentExtra rules.
     */
    private boolean isExtendedEngine()
    {
        boolean result = AppUtils.isBeforeFroyo();

        if (isOverrideMode() && hasIntentExtra("ttsextended"))
        {
            result = getBooleanIntentExtra("ttsextended");
        }

        return result;
    }

    /**
     * Maps the bar piecewise so the midpoint is normal speed. With max 100, i is progress/50.
     * Below 1 the rate runs from 0.5 to 1.0 (progress 0 gives 0.5, 25 gives 0.75), and from there
     * up it runs from 1.0 to 3.0 (75 gives 2.0, 100 gives 3.0).
     */
    private float getSpeechRate()
    {
        float result;

        if (isOverrideMode() && hasIntentExtra("rate"))
        {
            result = getFloatIntentExtra("rate");
        }
        else
        {
            SeekBar seekBar = getRateBar();
            int progress = seekBar.getProgress();

            // max/2 is integer division, done before the float division.
            float i = (float)progress / (seekBar.getMax() / 2);

            if (i < 1.0f)
            {
                result = 0.5f * i + 0.5f;
            }
            else
            {
                result = (i - 1.0f) * 2.0f + 1.0f;
            }
        }

        return result;
    }

    /**
     * Uses the hyperbolic mapping (max/2)/(101-progress). With max 100, progress 0 gives 50/101,
     * about 0.50; 50 gives about 0.98; and 100 gives 50. Clamping progress at 100 keeps the
     * divisor at least 1.
     */
    private float getPitch()
    {
        float result;

        if (isOverrideMode() && hasIntentExtra("pitch"))
        {
            result = getFloatIntentExtra("pitch");
        }
        else
        {
            SeekBar seekBar = getPitchBar();

            int progress = seekBar.getProgress();

            if (progress > 100)
            {
                progress = 100;
            }

            result = (float)(seekBar.getMax() / 2) / (float)(101 - progress);
        }

        return result;
    }

    final Button getStartButton()
    {
        return (Button)findViewById(R.id.start_button);
    }

    final SeekBar getRateBar()
    {
        return (SeekBar)findViewById(R.id.rate_bar);
    }

    final SeekBar getPitchBar()
    {
        return (SeekBar)findViewById(R.id.pitch_bar);
    }

    private EditText getTextField()
    {
        return (EditText)findViewById(R.id.text_field);
    }

    private String getTextToSpeak()
    {
        String result = getTextField().getText().toString();

        // In override mode, the text extra replaces whatever is in the field.
        if (isOverrideMode() && hasIntentExtra("text"))
        {
            result = getIntentExtra("text");
        }

        return result;
    }

    private String getEnginePackage()
    {
        // Defaults to this application's own package, so without an engine extra the activity
        // targets itself.
        String result = getApplication().getPackageName();

        if (isOverrideMode() && hasIntentExtra("engine"))
        {
            result = getIntentExtra("engine");
        }

        return result;
    }

    /**
     * In override mode, en_US becomes Locale(en, US, ""). The split limit of 3 keeps further
     * separators inside the variant, so de-DE-x-y gives the variant x-y. Returns null when there
     * is no override and the voice is not in the model, and speak then leaves the language alone.
     */
    private Locale getLocale()
    {
        Locale result = null;

        if (isOverrideMode() && hasIntentExtra("language"))
        {
            String value = getIntentExtra("language");
            String[] split = value.split("[-_]", 3);
            String lang = split.length > 0 ? split[0] : "";
            String country = split.length > 1 ? split[1] : "";
            String variant = split.length > 2 ? split[2] : "";

            result = new Locale(lang, country, variant);
        }
        else if (voicePackage != null)
        {
            Map<String, VoicePackage> map = ((AppBrinetecAndroidLib)getApplication())
                    .getModel().loadVoicePackages();
            if (map.containsKey(voicePackage))
            {
                result = map.get(voicePackage).getLocale();
            }
        }

        return result;
    }

    /**
     * Applies engine, locale, rate and pitch to the speech object, then speaks or writes to a
     * file. With prepare true it speaks empty text, so it only pushes settings and reports engine
     * state in the returned GuiState. Status 2 or 1 means the extended engine was set or failed,
     * and 3 means locale data is missing; otherwise status keeps GuiState's starting value.
     */
    private GuiState speak(boolean prepare)
    {
        GuiState result = new GuiState(this);
        String text = getTextToSpeak();

        {
            String engine = getEnginePackage();

            if (engine != null)
            {
                int engine_result = TextToSpeech.ERROR;

                if (isExtendedEngine())
                {
                    if (tts instanceof TextToSpeechBeta)
                    {
                        TextToSpeechBeta ttsb = (TextToSpeechBeta)tts;
                        engine_result = ttsb
                                .setEngineByPackageNameExtended(engine);

                        if (engine_result == TextToSpeech.SUCCESS)
                        {
                            result.status = 2;
                        }
                        else
                        {
                            result.status = 1;
                        }

                        result.defaultEngine = ttsb.getDefaultEngineExtended();
                    }
                    else
                    {
                        Log.e("BrinetecGui", "Current tts is not TextToSpeechBeta");
                    }
                }
                else
                {
                    try
                    {
                        // The engine was fixed when initTts constructed the object, so the result
                        // is simply treated as success.
                        if (AppUtils.isIceCreamSandwichMr1OrNewer()
                                || AppUtils.isIceCreamSandwich())
                        {
                            engine_result = TextToSpeech.SUCCESS;
                        }
                        else
                        {
                            engine_result = tts.setEngineByPackageName(engine);
                        }
                        // Any exception here is logged, and engine_result keeps whatever value it
                        // reached, ERROR if setting the engine threw.
                        result.defaultEngine = tts.getDefaultEngine();
                    }
                    catch (Exception e)
                    {
                        Log.e("BrinetecGui",
                                "Could not call setEngineByPackageName():"
                                        + e.getMessage());
                    }
                }

                if (engine_result == TextToSpeech.ERROR)
                {
                    Log.e("BrinetecGui", "Could not set engine to " + engine);
                }
            }
        }

        {
            Locale locale = getLocale();

            if (locale != null)
            {
                int i = tts.setLanguage(locale);

                // An unsupported language is only logged and speech continues with the engine's
                // current language.
                if (i == TextToSpeech.LANG_NOT_SUPPORTED)
                {
                    Log.e("BrinetecGui", "Language '" + locale
                            + "' is not supported");
                }
                else if (i == TextToSpeech.LANG_MISSING_DATA)
                {
                    Log.e("BrinetecGui", "Language '" + locale
                            + "' has missing data");

                    result.status = 3;

                    // Missing data returns before rate, pitch and speech are applied, and callers
                    // react to status 3 with dialog 15.
                    return result;
                }
            }
        }

        {
            float rate = getSpeechRate();

            if (tts.setSpeechRate(rate) != TextToSpeech.SUCCESS)
            {
                Log.e("BrinetecGui", "Could not set speech rate " + rate);
            }
        }

        {
            float pitch = getPitch();

            if (tts.setPitch(pitch) != TextToSpeech.SUCCESS)
            {
                Log.e("BrinetecGui", "Could not set ptich to " + pitch);
            }
        }

        {
            HashMap<String, String> params = new HashMap<String, String>();
            // An utterance id must be present for the engine to report completion through
            // onUtteranceCompleted.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");

            String file = null;

            if (prepare)
            {
                // Priming never writes a file and speaks nothing audible; it only applies the
                // settings above.
                text = "";
            }
            else
            {
                // Read without checking overrideMode, but the presence of a file extra already
                // turns that mode on.
                file = getIntentExtra("file");
            }

            if (file != null)
            {
                tts.synthesizeToFile(text, params, file);
            }
            else
            {
                // QUEUE_FLUSH drops anything still queued, so each click starts fresh.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
            }
        }

        return result;
    }

    /**
     * Toggles between stopping and starting speech. Starting locks the sliders because rate and
     * pitch are applied only when speak runs.
     */
    public synchronized void onClick(View view)
    {
        Button button = getStartButton();
        SeekBar rate_bar = getRateBar();
        SeekBar pitch_bar = getPitchBar();

        if (speaking)
        {
            tts.stop();
            finishSpeaking();
        }
        else
        {
            GuiState result = speak(false);

            // Missing locale data leaves the button and sliders unchanged and does not enter the
            // speaking state.
            if (result.status == 3)
            {
                if (dialogId == 0)
                {
                    showDialog(15);
                }
            }
            else
            {
                button.setText(R.string.stop_button);
                rate_bar.setEnabled(false);
                pitch_bar.setEnabled(false);

                speaking = true;
            }
        }
    }

    /**
     * Called both from the stop click and from the utterance callback, which may arrive on a
     * non-UI thread, so the UI reset goes through the handler as message 0. In override mode, the
     * activity closes after a single utterance.
     */
    private synchronized void finishSpeaking()
    {
        handler.sendEmptyMessage(0);

        if (isOverrideMode())
        {
            finish();
        }
    }

    public void onUtteranceCompleted(String utteranceId)
    {
        finishSpeaking();
    }

    /**
     * Observer callback from the activation service's connector. data must be a ServiceCommand or
     * the cast throws.
     */
    public void update(Observable observable, Object data)
    {
        ((ServiceCommand) data).showNotice(this);
    }
}
