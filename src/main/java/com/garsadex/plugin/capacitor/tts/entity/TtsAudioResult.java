/*
 * Mutable result holder with success defaulting to false, an optional code and description, audio
 * bytes and timed chunks.
 */
package com.garsadex.plugin.capacitor.tts.entity;

import java.util.List;

public class TtsAudioResult {
    public boolean success = false;
    public Integer code;
    public String description;
    public byte[] audio;
    public List<TtsChunk> chunks;
}
