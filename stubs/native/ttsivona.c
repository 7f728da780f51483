/*
 * Stand-in for the native engine library that the app loads with System.loadLibrary: a small JNI
 * library that hands synthesis to espeak-ng. Its voices come from the text file named by the
 * environment variable TTS_ENGINE_VOICES, one voice a line:
 *   package name;voice id;install state code;display name;espeak voice
 * Lines of the form name=value are settings; a line holding only a package name is a configured
 * voice whose data is not installed (in the packages config, not among the OEM entries); lines
 * starting with '#' are comments. The file is read afresh by each call that needs it; without it
 * there are no voices.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <espeak-ng/speak_lib.h>

#define MAX_VOICES 64
#define MAX_LINE 512

typedef struct {
    char package[MAX_LINE];
    char id[32];
    int state;
    char display[MAX_LINE];
    char espeak[128];
    /* language, country and variant as VoicePackage.toLocaleKey gives them */
    char lang[32];
    char country[32];
    char variant[64];
} Voice;

typedef struct {
    Voice voices[MAX_VOICES];
    int count;
    char configured[MAX_VOICES][MAX_LINE];
    int configuredCount;
    char settings[MAX_VOICES][MAX_LINE];
    int settingsCount;
} VoiceFile;

static int sampleRate = 0;
static volatile int stopRequested = 0;
static int contrast = 1;
static char loaded[3][64];
static int hasLoaded = 0;

static void trim(char *s) {
    size_t n = strlen(s);
    while (n > 0 && (s[n - 1] == '\n' || s[n - 1] == '\r' || s[n - 1] == ' ')) {
        s[--n] = 0;
    }
}

/* Splits a package name such as com.brinetec.tts.oem.voicebeta.eng.gbr.amy into its locale parts, as
 * VoicePackage.toLocaleKey does: parts 5 to 7, the country in upper case; empty parts count. */
static int parseLocale(Voice *v) {
    char copy[MAX_LINE];
    char *parts[16];
    int n = 0;
    char *rest = copy;
    strncpy(copy, v->package, sizeof(copy) - 1);
    copy[sizeof(copy) - 1] = 0;
    while (rest != NULL && n < 16) {
        parts[n++] = strsep(&rest, ".");
    }
    if (n < 8) {
        return 0;
    }
    snprintf(v->lang, sizeof(v->lang), "%s", parts[5]);
    snprintf(v->country, sizeof(v->country), "%s", parts[6]);
    for (char *c = v->country; *c; ++c) {
        *c = (char)toupper((unsigned char)*c);
    }
    snprintf(v->variant, sizeof(v->variant), "%s", parts[7]);
    return 1;
}

static void readVoices(VoiceFile *file) {
    file->count = 0;
    file->configuredCount = 0;
    file->settingsCount = 0;
    const char *path = getenv("TTS_ENGINE_VOICES");
    if (path == NULL) {
        return;
    }
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        return;
    }
    char line[MAX_LINE];
    while (fgets(line, sizeof(line), f) != NULL) {
        trim(line);
        if (line[0] == 0 || line[0] == '#') {
            continue;
        }
        if (strchr(line, ';') == NULL) {
            if (strchr(line, '=') != NULL) {
                if (file->settingsCount < MAX_VOICES) {
                    strcpy(file->settings[file->settingsCount++], line);
                }
            } else if (file->configuredCount < MAX_VOICES) {
                strcpy(file->configured[file->configuredCount++], line);
            }
            continue;
        }
        if (file->count >= MAX_VOICES || file->configuredCount >= MAX_VOICES) {
            continue;
        }
        Voice *v = &file->voices[file->count];
        char *fields[5];
        int n = 0;
        char *p = line;
        while (n < 5) {
            fields[n++] = p;
            char *sep = strchr(p, ';');
            if (sep == NULL) {
                break;
            }
            *sep = 0;
            p = sep + 1;
        }
        if (n < 5) {
            continue;
        }
        snprintf(v->package, sizeof(v->package), "%s", fields[0]);
        snprintf(v->id, sizeof(v->id), "%s", fields[1]);
        v->state = atoi(fields[2]);
        snprintf(v->display, sizeof(v->display), "%s", fields[3]);
        snprintf(v->espeak, sizeof(v->espeak), "%s", fields[4]);
        if (!parseLocale(v)) {
            v->lang[0] = v->country[0] = v->variant[0] = 0;
        }
        strcpy(file->configured[file->configuredCount++], v->package);
        file->count++;
    }
    fclose(f);
}

static VoiceFile *loadVoices(void) {
    VoiceFile *file = malloc(sizeof(VoiceFile));
    if (file != NULL) {
        readVoices(file);
    }
    return file;
}

static jobjectArray toStringArray(JNIEnv *env, int count, char **values) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray result = (*env)->NewObjectArray(env, count, stringClass, NULL);
    for (int i = 0; i < count; ++i) {
        jstring s = (*env)->NewStringUTF(env, values[i]);
        (*env)->SetObjectArrayElement(env, result, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return result;
}

static int sameText(const char *a, const char *b) {
    return strcasecmp(a == NULL ? "" : a, b == NULL ? "" : b) == 0;
}

/* ---- ConfigXMLDataSet ---- */

static jobjectArray linesToStringArray(JNIEnv *env, char lines[][MAX_LINE], int count) {
    char *values[MAX_VOICES];
    for (int i = 0; i < count; ++i) {
        values[i] = lines[i];
    }
    return toStringArray(env, count, values);
}

JNIEXPORT jobjectArray JNICALL Java_com_brinetec_ttslib_config_ConfigXMLDataSet_getSettingsCfg(JNIEnv *env, jclass cls) {
    VoiceFile *file = loadVoices();
    jobjectArray result = linesToStringArray(env, file->settings, file->settingsCount);
    free(file);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_com_brinetec_ttslib_config_ConfigXMLDataSet_getPackagesCfg(JNIEnv *env, jclass cls) {
    VoiceFile *file = loadVoices();
    jobjectArray result = linesToStringArray(env, file->configured, file->configuredCount);
    free(file);
    return result;
}

/* ---- BrinetecPackagesInfo ---- */

JNIEXPORT jobjectArray JNICALL Java_com_brinetec_ttslib_packages_BrinetecPackagesInfo_getOEMpackages(JNIEnv *env, jclass cls) {
    VoiceFile *file = loadVoices();
    static char entries[MAX_VOICES][MAX_LINE * 2];
    char *values[MAX_VOICES];
    for (int i = 0; i < file->count; ++i) {
        Voice *v = &file->voices[i];
        snprintf(entries[i], sizeof(entries[i]), "%s;%d;%s;%s", v->id, v->state, v->display, v->espeak);
        values[i] = entries[i];
    }
    jobjectArray result = toStringArray(env, file->count, values);
    free(file);
    return result;
}

JNIEXPORT jint JNICALL Java_com_brinetec_ttslib_packages_BrinetecPackagesInfo_isoemn(JNIEnv *env, jclass cls) {
    VoiceFile *file = loadVoices();
    int result = file->count > 0 ? 1 : 0;
    free(file);
    return result;
}

/* ---- NativeBRINETECEngine ---- */

JNIEXPORT jobjectArray JNICALL Java_com_brinetec_ttslib_ics_NativeBRINETECEngine_evaluateVoiceByLanguage(
        JNIEnv *env, jobject self, jstring jl, jstring jc, jstring jv) {
    const char *l = jl ? (*env)->GetStringUTFChars(env, jl, NULL) : NULL;
    const char *c = jc ? (*env)->GetStringUTFChars(env, jc, NULL) : NULL;
    const char *v = jv ? (*env)->GetStringUTFChars(env, jv, NULL) : NULL;
    VoiceFile *file = loadVoices();
    int best = -1;
    int bestLevel = -1;
    for (int i = 0; i < file->count; ++i) {
        Voice *voice = &file->voices[i];
        /* usable states, as InstallState.isUsable: FULL_INSTALLED (0) and FILES_WITHOUT_APK (2) */
        if ((voice->state != 0 && voice->state != 2) || voice->lang[0] == 0 || l == NULL || l[0] == 0) {
            continue;
        }
        if (!sameText(voice->lang, l)) {
            continue;
        }
        int level = 0;
        if (c != NULL && c[0] != 0 && sameText(voice->country, c)) {
            level = 1;
            if (v != NULL && v[0] != 0 && sameText(voice->variant, v)) {
                level = 2;
            }
        }
        if (level > bestLevel) {
            best = i;
            bestLevel = level;
        }
    }
    char entry[MAX_LINE];
    char *values[1] = { entry };
    jobjectArray result;
    if (best >= 0) {
        Voice *voice = &file->voices[best];
        snprintf(entry, sizeof(entry), "%s-%s-%s;%d", voice->lang, voice->country, voice->variant, bestLevel);
        result = toStringArray(env, 1, values);
    } else {
        result = toStringArray(env, 0, values);
    }
    free(file);
    if (l) (*env)->ReleaseStringUTFChars(env, jl, l);
    if (c) (*env)->ReleaseStringUTFChars(env, jc, c);
    if (v) (*env)->ReleaseStringUTFChars(env, jv, v);
    return result;
}

JNIEXPORT jint JNICALL Java_com_brinetec_ttslib_ics_NativeBRINETECEngine_onLoadLanguage(
        JNIEnv *env, jobject self, jstring jl, jstring jc, jstring jv) {
    const char *l = jl ? (*env)->GetStringUTFChars(env, jl, NULL) : NULL;
    const char *c = jc ? (*env)->GetStringUTFChars(env, jc, NULL) : NULL;
    const char *v = jv ? (*env)->GetStringUTFChars(env, jv, NULL) : NULL;
    VoiceFile *file = loadVoices();
    int result = -1;
    for (int i = 0; i < file->count; ++i) {
        Voice *voice = &file->voices[i];
        if (voice->lang[0] != 0 && sameText(voice->lang, l) && sameText(voice->country, c) && sameText(voice->variant, v)) {
            if (espeak_SetVoiceByName(voice->espeak) == EE_OK) {
                snprintf(loaded[0], sizeof(loaded[0]), "%s", voice->lang);
                snprintf(loaded[1], sizeof(loaded[1]), "%s", voice->country);
                snprintf(loaded[2], sizeof(loaded[2]), "%s", voice->variant);
                hasLoaded = 1;
                result = 0;
            } else {
                result = -2;
            }
            break;
        }
    }
    free(file);
    if (l) (*env)->ReleaseStringUTFChars(env, jl, l);
    if (c) (*env)->ReleaseStringUTFChars(env, jc, c);
    if (v) (*env)->ReleaseStringUTFChars(env, jv, v);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_com_brinetec_ttslib_ics_NativeBRINETECEngine_onGetLanguage(JNIEnv *env, jobject self) {
    if (!hasLoaded) {
        return NULL;
    }
    char *values[3] = { loaded[0], loaded[1], loaded[2] };
    return toStringArray(env, 3, values);
}

JNIEXPORT jint JNICALL Java_com_brinetec_ttslib_ics_NativeBRINETECEngine_getSampleRate(JNIEnv *env, jobject self) {
    return sampleRate;
}

/* espeak-ng (1.51) hangs when it is terminated a second time in one process, so it is started once,
 * by the first create(), and destroy() ends the engine's own state: no voice stays loaded. */
JNIEXPORT void JNICALL Java_com_brinetec_ttslib_ics_NativeBRINETECEngine_create(JNIEnv *env, jobject self) {
    if (sampleRate <= 0) {
        sampleRate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL, 0);
    }
    stopRequested = 0;
    hasLoaded = 0;
}

JNIEXPORT void JNICALL Java_com_brinetec_ttslib_ics_NativeBRINETECEngine_destroy(JNIEnv *env, jobject self) {
    stopRequested = 1;
    hasLoaded = 0;
}

JNIEXPORT void JNICALL Java_com_brinetec_ttslib_ics_NativeBRINETECEngine_stop(JNIEnv *env, jobject self) {
    stopRequested = 1;
}

/* Keeps the contrast; answers the one it replaces. */
JNIEXPORT jint JNICALL Java_com_brinetec_ttslib_ics_NativeBRINETECEngine_setContrast(JNIEnv *env, jobject self, jint value) {
    int previous = contrast;
    contrast = value;
    return previous;
}

JNIEXPORT jobjectArray JNICALL Java_com_brinetec_ttslib_ics_NativeBRINETECEngine_getVersion(JNIEnv *env, jobject self) {
    const char *espeakVersion = espeak_Info(NULL);
    char *values[2] = { "ttsivona stand-in 1.0", (char *)(espeakVersion ? espeakVersion : "") };
    return toStringArray(env, 2, values);
}

/* ---- NativeBRINETECEngineICS ---- */

typedef struct {
    JNIEnv *env;
    jobject self;
    jbyteArray buffer;
    jint bufferSize;
    jmethodID callback;
    int aborted;
} Synthesis;

/* Hands each block of espeak-ng's samples to audioAvailableClbk in chunks no larger than the buffer. */
static int onSamples(short *wav, int numSamples, espeak_EVENT *events) {
    Synthesis *s = (Synthesis *)events->user_data;
    if (s == NULL || wav == NULL) {
        return 0;
    }
    if (s->aborted || stopRequested) {
        s->aborted = 1;
        return 1;
    }
    int bytes = numSamples * 2;
    int offset = 0;
    while (offset < bytes) {
        int chunk = bytes - offset;
        if (chunk > s->bufferSize) {
            chunk = s->bufferSize & ~1;
        }
        (*s->env)->SetByteArrayRegion(s->env, s->buffer, 0, chunk, (const jbyte *)((const char *)wav + offset));
        jint answer = (*s->env)->CallIntMethod(s->env, s->self, s->callback, chunk, 1);
        offset += chunk;
        if (answer == -1 || stopRequested || (*s->env)->ExceptionCheck(s->env)) {
            s->aborted = 1;
            return 1;
        }
    }
    return 0;
}

static jint synthesize(JNIEnv *env, jobject self, jstring text, jbyteArray buffer) {
    Synthesis s;
    s.env = env;
    s.self = self;
    s.buffer = buffer;
    s.bufferSize = (*env)->GetArrayLength(env, buffer);
    s.callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "audioAvailableClbk", "(II)I");
    s.aborted = 0;
    stopRequested = 0;
    if (s.callback == NULL || s.bufferSize < 2) {
        return -1;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    espeak_SetSynthCallback(onSamples);
    espeak_ERROR error = espeak_Synth(chars, strlen(chars) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, &s);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallIntMethod(env, self, s.callback, 0, 0);
    }
    return error == EE_OK ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_brinetec_ttslib_ics_NativeBRINETECEngineICS_synthesizeText__Ljava_lang_String_2_3B(
        JNIEnv *env, jobject self, jstring text, jbyteArray buffer) {
    return synthesize(env, self, text, buffer);
}

JNIEXPORT jint JNICALL Java_com_brinetec_ttslib_ics_NativeBRINETECEngineICS_synthesizeText__Ljava_lang_String_2_3BLjava_util_List_2I(
        JNIEnv *env, jobject self, jstring text, jbyteArray buffer, jobject marks, jint mode) {
    return synthesize(env, self, text, buffer);
}

JNIEXPORT jint JNICALL Java_com_brinetec_ttslib_ics_NativeBRINETECEngineICS_setProperty(
        JNIEnv *env, jobject self, jstring jname, jstring jvalue) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *value = (*env)->GetStringUTFChars(env, jvalue, NULL);
    int percent = atoi(value);
    int result = -1;
    if (percent > 0) {
        if (strcmp(name, "rate") == 0) {
            /* espeak-ng speaks 175 words a minute at normal rate */
            result = espeak_SetParameter(espeakRATE, 175 * percent / 100, 0) == EE_OK ? 0 : -1;
        } else if (strcmp(name, "pitch") == 0) {
            int pitch = 50 * percent / 100;
            result = espeak_SetParameter(espeakPITCH, pitch > 100 ? 100 : pitch, 0) == EE_OK ? 0 : -1;
        }
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    (*env)->ReleaseStringUTFChars(env, jvalue, value);
    return result;
}
