/*
 * Language, voice name, pitch and role and style maps for an engine.
 */
package com.garsadex.plugin.capacitor.tts.entity;

import java.util.Map;

public class VoiceSettings {
    public String                   lang;
    public String                   voiceName;
    public double                   pitch;
    public Map<String, String>         roleMap;
    public Map<String, String>         styleMap;

    /**
     * Defaults are pitch 1.0, lang en-us and a fixed voice name. roleMap and styleMap are left
     * null.
     */
    public VoiceSettings () {
        this.pitch = 1.0;
        this.lang = "en-us";
        this.voiceName = "en-US-AvaMultilingualNeural";
    }
}
