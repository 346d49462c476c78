/*
 * Declares one method for sending a named event with a JSObject payload to listeners.
 */
package com.garsadex.plugin.capacitor;

import com.getcapacitor.JSObject;

public interface INotifyListeners {
    void notifyListeners(String eventName, JSObject data);
}
