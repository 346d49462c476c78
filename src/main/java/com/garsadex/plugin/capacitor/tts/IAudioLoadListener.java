/*
 * Callbacks that report whether an utterance's audio finished loading or failed, with a message.
 */
package com.garsadex.plugin.capacitor.tts;

import com.garsadex.plugin.capacitor.tts.entity.Utterance;

public interface IAudioLoadListener {
    void onAudioLoadedSuccess(Utterance utterance);

    void onAudioLoadedFail(Utterance utterance, String errorMsg);
}
