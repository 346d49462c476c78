/*
 * Stands in for ServiceWorkerController.getInstance during tests, answering a controller whose
 * settings are null and whose client setter ignores its argument, so the bridge's service worker
 * setup runs without effect.
 */
package com.dormevo.aireader;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no service worker controller; the bridge gets one that does nothing. */
@Implements(ServiceWorkerController.class)
public class NoServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
