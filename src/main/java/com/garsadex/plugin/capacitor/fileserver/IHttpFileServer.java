package com.garsadex.plugin.capacitor.fileserver;

import com.getcapacitor.PluginCall;

/**
 * A local HTTP server for the page to read files from; each method answers its call.
 */
public interface IHttpFileServer {
    void startServer(PluginCall call);

    void stopServer(PluginCall call);

    void readFileChunk(PluginCall call);

    void isServerRunning(PluginCall call);
}
