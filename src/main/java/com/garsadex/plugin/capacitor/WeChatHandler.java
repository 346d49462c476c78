/*
 * Settles saved login and pay calls when a result message arrives. The plugin saves the call on
 * the bridge and records its callback id through initLoginHandler or initPayHandler. A message
 * with what 1 (login) or 5 (pay) then looks up that saved call, resolves or rejects it from the
 * bundle's errCode and errStr, and releases it. A message whose call is no longer saved is
 * ignored.
 */
package com.garsadex.plugin.capacitor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/**
 * Process-wide singleton bound to the newest bridge it receives, so a recreated activity's calls
 * are found. Keeps only the most recent login and pay callback ids.
 */
public class WeChatHandler extends Handler {
    /**
     * Replaced on every getWeChatHandler(bridge) call, so lookups always use the most recent
     * bridge.
     */
    private Bridge bridge;
    private static WeChatHandler weChatHandler;
    /**
     * A second login before the first finishes overwrites this id, and the earlier call can no
     * longer be reached from here.
     */
    private String lastWeChatLoginCallBackId;
    private String lastWeChatPayCallBackId;

    public static void initLoginHandler(Bridge bridge, String callBackId) {
        WeChatHandler handler = getWeChatHandler(bridge);
        handler.lastWeChatLoginCallBackId = callBackId;
    }

    public static void initPayHandler(Bridge bridge, String callBackId) {
        WeChatHandler handler = getWeChatHandler(bridge);
        handler.lastWeChatPayCallBackId = callBackId;
    }

    /**
     * Returns null until some call has passed a non-null bridge.
     */
    public static WeChatHandler getWeChatHandler() {
        return weChatHandler;
    }

    /**
     * A null bridge neither creates the instance nor rebinds it.
     */
    public static WeChatHandler getWeChatHandler(Bridge bridge) {
        if (weChatHandler == null && bridge != null) {
            weChatHandler = new WeChatHandler(bridge);
        } else if (bridge != null) {
            weChatHandler.bridge = bridge;
        }
        return weChatHandler;
    }

    /**
     * The implicit Handler() constructor binds to the calling thread's Looper, so the first
     * creation must happen on a thread that has one.
     */
    public WeChatHandler(Bridge bridge) {
        this.bridge = bridge;
    }

    // WeChat error codes: 0 = OK, -2 = user cancel, -4 = auth denied
    @Override
    public void handleMessage(@NonNull Message msg) {
        switch(msg.what) {
            case 1: {
                PluginCall call = bridge.getSavedCall(lastWeChatLoginCallBackId);

                if (call != null) {
                    Bundle data = msg.getData();
                    // Bundle.getInt returns 0 for a missing key, so a message without errCode is
                    // treated as success.
                    int errCode = data.getInt("errCode");
                    String code = data.getString("code");
                    String errStr = data.getString("errStr");
                    if (errCode == 0) {
                        JSObject object = new JSObject();
                        object.put("value", code);
                        call.resolve(object);
                    } else {
                        String errorMessage = "Login failed";
                        // errStr takes priority over the code mapping. With errStr null, -2 gives
                        // "USER CANCEL", while an unmapped code such as -1 keeps "Login failed".
                        if (errStr != null) {
                            errorMessage = errStr;
                        } else if (errCode == -4) {
                            errorMessage = "AUTH DENIED";
                        } else if (errCode == -2) {
                            errorMessage = "USER CANCEL";
                        }
                        call.reject(errorMessage);
                    }
                    // Releasing removes the saved call from the bridge once it is settled.
                    bridge.releaseCall(call);
                }
                break;
            }
            case 5: {
                // Pay follows the same lookup and error mapping; success resolves with {result:
                // "success"}.
                PluginCall call = bridge.getSavedCall(lastWeChatPayCallBackId);
                if (call != null) {
                    Bundle data = msg.getData();
                    int errCode = data.getInt("errCode");
                    String errStr = data.getString("errStr");
                    JSObject result = new JSObject();
                    if (errCode == 0) {
                        result.put("result", "success");
                        call.resolve(result);
                    } else {
                        String errorMessage = "Pay failed";
                        if (errStr != null) {
                            errorMessage = errStr;
                        } else if (errCode == -4) {
                            errorMessage = "AUTH DENIED";
                        } else if (errCode == -2) {
                            errorMessage = "USER CANCEL";
                        }
                        call.reject(errorMessage);
                    }
                    bridge.releaseCall(call);
                }
                break;
            }
        }
    }
}
