/*
 * Describes one engine: its name, title, whether it is current, and its voice, extra and
 * user-agent settings.
 */
package com.garsadex.plugin.capacitor.tts.entity;

public class TtsEngineOptions {
    public String               name;
    public String               title;
    public boolean              isCurrent;
    public VoiceSettings        voiceSettings;
    public TtsEngineExtraOptions extra;
    public String               edgeTtsUserAgent;

    /**
     * voiceSettings always starts with the VoiceSettings defaults, while extra and
     * edgeTtsUserAgent start null.
     */
    public TtsEngineOptions(String name, String title, boolean isCurrent) {
        this.name = name;
        this.title = title;
        this.isCurrent = isCurrent;
        this.voiceSettings = new VoiceSettings();
    }
}
