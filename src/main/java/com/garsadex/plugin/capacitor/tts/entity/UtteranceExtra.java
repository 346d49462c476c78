/*
 * A URL with boxed start and end offsets, so either offset may be null.
 */
package com.garsadex.plugin.capacitor.tts.entity;

public class UtteranceExtra {
    public String url;
    public Long offset;
    public Long endOffset;
}
