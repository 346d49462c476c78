/*
 * A timed text segment with a type, an offset, a duration and its text.
 */
package com.garsadex.plugin.capacitor.tts.entity;

public class TtsChunk {
    public  String  type;
    public  long    offset;
    public  long    duration;
    public  String  text;

    /**
     * Leaves every field at its default: the strings are null and offset and duration are zero.
     */
    public TtsChunk() {

    }

    public TtsChunk(String type, long offset, long duration, String text) {
        this.type = type;
        this.offset = offset;
        this.duration = duration;
        this.text = text;
    }
}
