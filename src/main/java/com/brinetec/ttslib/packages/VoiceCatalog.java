/*
 * Builds, once at class load, an unmodifiable map from package name to a VoicePackage that carries
 * only that name and a display name. All 37 entries get voice id and version code -1, a null
 * source directory and state UNKNOWN. Each entry parses its locale from its name, so a name with
 * fewer than eight dot-separated parts would fail class initialization. Callers that change
 * entries copy the map first, as loadVoicePackages and rebuild do, because put on the returned map
 * throws.
 */
package com.brinetec.ttslib.packages;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Fixed list of known voices, keyed by package name. It seeds the map that BrinetecPackagesInfo
 * fills.
 */
public class VoiceCatalog {
	/**
	 * Raw map of package name to VoicePackage, shared by every caller and never replaced after the
	 * static block.
	 */
	private static final Map KNOWN_VOICES;

    static {
        // Filled through putVoice and then wrapped; a repeated package name would replace the
        // earlier entry.
        final Map voices = new HashMap();
        
        // Each name follows the eight-part pattern that parseLocale reads, with language, country
        // and variant as its last three parts.
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.cym.gbr.geraint","BRINETEC Geraint");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.cym.gbr.gwyneth","BRINETEC Gwyneth");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.dan.dnk.mads","BRINETEC Mads");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.dan.dnk.naja","BRINETEC Naja");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.deu.deu.hans","BRINETEC Hans");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.deu.deu.marlene","BRINETEC Marlene");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.eng.aus.nicole","BRINETEC Nicole");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.eng.aus.russell","BRINETEC Russell");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.eng.gbr.amy","BRINETEC Amy");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.eng.gbr.brian","BRINETEC Brian");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.eng.usa.joey","BRINETEC Joey");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.eng.usa.salli","BRINETEC Salli");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.spa.esp.conchita","BRINETEC Conchita");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.spa.esp.enrique","BRINETEC Enrique");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.spa.usa.miguel","BRINETEC Miguel");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.spa.usa.penelope","BRINETEC Penélope");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.fra.can.chantal","BRINETEC Chantal");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.fra.fra.celine","BRINETEC Céline");
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.fra.fra.mathieu","BRINETEC Mathieu");        
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.isl.isl.dora","BRINETEC Dora");        
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.isl.isl.karl","BRINETEC Karl");    
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.ita.ita.carla","BRINETEC Carla");        
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.ita.ita.giorgio","BRINETEC Giorgio"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.nld.nld.lotte","BRINETEC Lotte"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.nld.nld.ruben","BRINETEC Ruben"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.pol.pol.agnieszka","BRINETEC Agnieszka"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.pol.pol.ewa","BRINETEC Ewa"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.pol.pol.jacek","BRINETEC Jacek"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.pol.pol.jan","BRINETEC Jan"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.pol.pol.maja","BRINETEC Maja"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.por.bra.ricardo","BRINETEC Ricardo"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.por.bra.vitoria","BRINETEC Vitoria"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.por.prt.cristiano","BRINETEC Cristiano"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.ron.rou.carmen","BRINETEC Carmen"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.rus.rus.tatyana","BRINETEC Tatyana"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.swe.swe.astrid","BRINETEC Astrid"); 
        putVoice(voices, "com.brinetec.tts.oem.voicebeta.tur.tur.filiz","BRINETEC Filiz"); 

        // Only the wrapper is kept, so the HashMap cannot be changed after this point.
        KNOWN_VOICES = Collections.unmodifiableMap(voices);
    }

	/**
	 * Uses the two-argument VoicePackage constructor, which derives the locale and fills in the
	 * defaults.
	 */
	private static void putVoice(final Map voices, final String packageName, final String displayName) {
        voices.put(packageName, new VoicePackage(packageName, displayName));
    }
	
	/**
	 * Returns the same unmodifiable instance on every call; put or remove on it throws
	 * UnsupportedOperationException.
	 */
	public static Map getKnownVoices() {
        return KNOWN_VOICES;
    }
}
