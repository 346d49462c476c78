package com.garsadex.plugin.capacitor.tts;

/**
 * Hooks a player calls to report state and time and to request neighbouring items.
 */
public interface TtsPlaybackCallbacks {
    void onNotifyState(String state);
    void onNotifyTimeUpdate(long timeOffset);
    void requestPlayPreviousFromPlayer();
    void requestPlayNextFromPlayer();
}
