/*
 * String constants for the player. They cover intent actions under one package prefix, an event
 * name, and the state strings reported with it.
 */
package com.garsadex.plugin.capacitor.tts.entity;

public class TtsDefinitionsType {

    /**
     * TtsMediaButtonReceiver matches only these five transport actions. The settings, metadata and
     * start-play actions below are not handled there.
     */
    public static final String ACTION_PLAY = "com.garsadex.plugin.PLAY";
    public static final String ACTION_PAUSE = "com.garsadex.plugin.PAUSE";
    public static final String ACTION_STOP = "com.garsadex.plugin.STOP";
    public static final String ACTION_NEXT = "com.garsadex.plugin.NEXT";
    public static final String ACTION_PREVIOUS = "com.garsadex.plugin.PREVIOUS";

    public static final String ACTION_SET_AUDIO_SETTINGS = "com.garsadex.plugin.SETSETTINGS";

    public static final String ACTION_UPDATE_METADATA = "com.garsadex.plugin.UPDATEMETADATA";
    public static final String ACTION_START_PLAY = "com.garsadex.plugin.STARTPLAY";

    /**
     * The seven state strings below are the values expected alongside this event name.
     * TtsPlaybackCallbacks.onNotifyState takes the state as a plain String.
     */
    public static final String notify_event_name = "ttsPlayerStateChanged";

    public static final String notify_state_start = "start";
    public static final String notify_state_end = "end";
    public static final String notify_state_stop = "stop";
    public static final String notify_state_pause = "pause";
    public static final String notify_state_error = "error";
    public static final String notify_state_loading = "loading";
    public static final String notify_state_timeupdate = "timeupdate";
}
