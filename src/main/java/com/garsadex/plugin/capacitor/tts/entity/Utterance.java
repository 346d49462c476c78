/*
 * Holds one piece of text to speak, with its audio sources, timing chunks, position, index and an
 * optional extra range. deepCopy builds a copy whose nested objects are separate.
 */
package com.garsadex.plugin.capacitor.tts.entity;

import java.util.ArrayList;
import java.util.List;

public class Utterance {
    public String audioUrl;
    public String text;
    public String rawText;
    public String textId;
    public String textSourceId;
    public String audio;
    public String filePath;
    public List<TtsChunk> chunks;
    public boolean isLast;
    public UtteranceExtra extra;
    public double currentTime;
    public long index;

    /**
     * Strings, primitives and boxed offsets are assigned directly because they are immutable.
     * extra and each chunk are rebuilt, so changing the copy's offsets or chunk fields leaves the
     * original unchanged.
     */
    public Utterance deepCopy() {
        Utterance clone = new Utterance();
        clone.text = this.text;
        clone.rawText = this.rawText;
        clone.audioUrl = this.audioUrl;
        clone.textId = this.textId;
        clone.textSourceId = this.textSourceId;
        clone.audio = this.audio;
        clone.filePath = this.filePath;
        clone.isLast = this.isLast;
        clone.currentTime = this.currentTime;
        clone.index = this.index;
        // A null extra stays null in the copy.
        if (this.extra != null) {
            UtteranceExtra extraCopy = new UtteranceExtra();
            extraCopy.url = this.extra.url;
            extraCopy.offset = this.extra.offset;
            extraCopy.endOffset = this.extra.endOffset;
            clone.extra = extraCopy;
        }
        if (this.chunks != null) {
            List<TtsChunk> chunksCopy = new ArrayList<>(this.chunks.size());
            for (TtsChunk chunk : this.chunks) {
                // Null entries are kept as nulls, so the copy keeps the same size and indexes. For
                // example, [a, null, b] copies to three entries with null in the middle.
                if (chunk == null) {
                    chunksCopy.add(null);
                    continue;
                }
                chunksCopy.add(new TtsChunk(chunk.type, chunk.offset, chunk.duration, chunk.text));
            }
            clone.chunks = chunksCopy;
        }
        return clone;
    }

}
