/*
 * Contract for the component that manages utterance audio on disk. reset selects the engine, cache
 * path and options. Utterances are then looked up by file and text id, or by index. Caching is
 * started from a given index, and cached text audio or single files can be cleared.
 */
package com.garsadex.plugin.capacitor.tts;

import com.garsadex.plugin.capacitor.tts.entity.TtsEngineOptions;
import com.garsadex.plugin.capacitor.tts.entity.TtsVoice;
import com.garsadex.plugin.capacitor.tts.entity.Utterance;

import java.util.List;

public interface ITtsFileHandler {
    void reset(String engineName, String cachePath, TtsEngineOptions ttsEngineOptions);

    void resetProviderOptions(String engineName, TtsEngineOptions ttsEngineOptions);

    List<TtsVoice> getVoices();

    Utterance getUtterance(String filePath, String textId);

    Utterance getUtteranceByIndex(long currentIndex);

    void startCachingAudio(long currentIndex);

    void resetTextAudios();

    void removeFile(String filePath);

    void dispose();
}
