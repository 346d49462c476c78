/*
 * Contract for releasing resources asynchronously, with completion signalled by a future.
 */
package com.garsadex.plugin.capacitor.tts;

import java.util.concurrent.CompletableFuture;

public interface IDispose {
    CompletableFuture<Void> dispose();
}
