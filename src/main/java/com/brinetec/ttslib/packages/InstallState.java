/*
 * Install states of a voice package, each tied to the integer code found in native voice entries.
 * fromCode returns null for an unknown code, and isUsable accepts only FILES_WITHOUT_APK or
 * FULL_INSTALLED.
 */
package com.brinetec.ttslib.packages;

public enum InstallState
{
	UNKNOWN(-1),
    FILES_WITHOUT_APK(2),
	APK_INSTALLED(1),
	FULL_INSTALLED(0);

    private int code;
    InstallState(int code)
    {
        this.code = code;
    }

    public static InstallState fromCode(int code)
    {
        for(InstallState state : InstallState.values())
        {
            if(state.code == code)
            {
                return state;
            }
        }

        return null;
    }

    public boolean isUsable()
    {
        return this == FILES_WITHOUT_APK || this == FULL_INSTALLED;
    }
}
