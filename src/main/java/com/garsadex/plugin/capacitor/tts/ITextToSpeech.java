/*
 * Declares the plugin-facing text-to-speech operations. Each takes a Capacitor PluginCall that
 * carries its arguments and must be resolved or rejected. There is also a setter for the listener
 * sink that receives state events, and one for the app's foreground flag.
 */
package com.garsadex.plugin.capacitor.tts;

import com.getcapacitor.PluginCall;
import com.garsadex.plugin.capacitor.INotifyListeners;

public interface ITextToSpeech {
    void setNotifyListeners(INotifyListeners notifyListeners);

    void setAppInForeground(boolean isAppInForeground);

    void ttsProviderInitialize(PluginCall call);

    void ttsGetVoices(PluginCall call);

    void ttsChangeProviderOptions(PluginCall call);

    void ttsSetSettings(PluginCall call);

    void ttsDispose(PluginCall call);

    void ttsPlayerSetMetaData(PluginCall call);

    void ttsPlayerStartPlay(PluginCall call);

    void ttsPlayerAction(PluginCall call);

    void ttsPlayerGetState(PluginCall call);

    void resetTextAudios(PluginCall call);
}
