/*
 * Holds one voice package as an immutable value whose locale is always derived from its package
 * name. Both constructors call parseLocale, which reads language, country and variant from
 * dot-separated parts 5 to 7 and throws InvalidParameterException when there are fewer than eight
 * parts. buildPackageName goes the other way, and toLocaleKey gives a string form of the same
 * three parts.
 */
package com.brinetec.ttslib.packages;

import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.Locale;

public class VoicePackage
{
    private final String packageName;
    private final String displayName;
    private final Locale locale;
    private final int voiceId;
    private final int versionCode;
    private final InstallState state;
    private final String sourceDir;


    /**
     * Returns null unless language, country and variant are all non-empty. For example,
     * cym/GBR/geraint gives com.brinetec.tts.oem.voicebeta.cym.gbr.geraint.
     */
    public static String buildPackageName(Locale locale)
    {
        final StringBuilder packageName;
        final String language = locale.getISO3Language();
        final String country, variant;

        // Country and variant are assigned inside the condition; short-circuiting sets each only
        // if the earlier checks passed, so all three are set before the appends.
        if(!TextUtils.isEmpty(language)
                && !TextUtils.isEmpty(country = locale.getISO3Country())
                && !TextUtils.isEmpty(variant = locale.getVariant()))
        {
            packageName = new StringBuilder(32);
            packageName.append("com.brinetec.tts.oem.voicebeta.")
                    .append(language)
                    .append(".")
                    .append(country.toLowerCase(Locale.ENGLISH))
                    .append(".")
                    .append(variant);

            return packageName.toString();

        }

        return null;
    }

    /**
     * For the example name, parts 5 to 7 are cym, gbr and geraint. Only the part count is checked,
     * so any extra parts are ignored, and the Locale constructor upper-cases the country.
     */
    public static Locale parseLocale(String packageName)
    {
        // e.g. com.brinetec.tts.oem.voicebeta.cym.gbr.geraint
        final String parts[] = packageName.split("\\.");
        if(parts.length < 8)
        {
            throw new InvalidParameterException("Failed to parse package name");
        }
        final String language, country, variant;
        language = parts[5];
        country = parts[6];
        variant = parts[7];
        return new Locale(language, country, variant);
    }

    public static String toLocaleKey(String packageName)
    {
        // e.g. com.brinetec.tts.oem.voicebeta.cym.gbr.geraint
        final String parts[] = packageName.split("\\.");
        if(parts.length < 8)
        {
            throw new InvalidParameterException("Failed to parse package name");
        }

        // For example, com.brinetec.tts.oem.voicebeta.cym.gbr.geraint gives "cym-GBR-geraint".
        return parts[5] + "-" + parts[6].toUpperCase(Locale.ENGLISH) + "-" + parts[7];
    }

    /**
     * Used for catalog entries: voice id and version code are -1, the source directory is null and
     * the state is UNKNOWN.
     */
    public VoicePackage(final String packageName, final String displayName)
    {
        this.voiceId = -1;
        this.packageName = packageName;
        this.locale = parseLocale(packageName);
        this.displayName = displayName;
        this.sourceDir = null;
        this.versionCode = -1;
        state = InstallState.UNKNOWN;
    }

    /**
     * Every field comes from the caller except the locale, which is parsed from the name.
     */
    public VoicePackage(String packageName, String displayName, int voiceId, String sourceDir, int versionCode, InstallState state)
    {
        this.voiceId = voiceId;
        this.packageName = packageName;
        this.locale = parseLocale(packageName);
        this.displayName = displayName;
        this.sourceDir = sourceDir;
        this.versionCode = versionCode;
        this.state = state;
    }

    public String getSourceDir()
    {
        return sourceDir;
    }

    public int getVersionCode()
    {
        return versionCode;
    }

    public int getVoiceId()
    {
        return voiceId;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public Locale getLocale()
    {
        return locale;
    }

    /**
     * Drops the variant and builds a new Locale on each call. Locale compares by value, so voices
     * that share language and country fall into one group in groupByLocale.
     */
    public Locale getBaseLocale()
    {
        return new Locale(locale.getISO3Language(), locale.getISO3Country());
    }

    public InstallState getState()
    {
        return state;
    }

}
