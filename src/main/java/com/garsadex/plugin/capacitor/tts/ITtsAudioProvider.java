/*
 * Contract for a speech source that turns text into audio asynchronously, lists its voices and
 * accepts new engine options. Through IDispose it also releases itself with a future.
 */
package com.garsadex.plugin.capacitor.tts;

import com.garsadex.plugin.capacitor.tts.entity.TtsAudioResult;
import com.garsadex.plugin.capacitor.tts.entity.TtsEngineOptions;
import com.garsadex.plugin.capacitor.tts.entity.TtsVoice;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface ITtsAudioProvider extends IDispose {
    CompletableFuture<TtsAudioResult> getAudio(String text);

    List<TtsVoice> getVoices();

    void resetProviderOptions(TtsEngineOptions ttsEngineOptions);
}
