package com.garsadex.plugin.capacitor.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Map;

/**
 * Process-wide singleton bound to the newest bridge it receives, like WeChatHandler. The Alipay
 * SDK pays on a worker thread; its result comes back to the main thread and answers the saved call.
 */
public class AlipayHandler extends Handler {
    private static final int SDK_PAY_FLAG = 1;
    private static AlipayHandler aliPayHandler;
    private Bridge bridge;

    public static AlipayHandler getAliPayHandler(Bridge bridge) {
        if (aliPayHandler == null && bridge != null) {
            aliPayHandler = new AlipayHandler(bridge);
        } else if (bridge != null) {
            aliPayHandler.bridge = bridge;
        }
        return aliPayHandler;
    }

    public AlipayHandler(Bridge bridge) {
        super(Looper.getMainLooper());
        this.bridge = bridge;
    }

    /**
     * Reads the signed order string ("orderInfo") and starts the payment; the call must already be
     * saved on the bridge.
     */
    public void execute(PluginCall call) {
        String orderInfo = call.getString("orderInfo");
        if (orderInfo == null || orderInfo.isEmpty()) {
            call.reject("支付宝订单信息为空");
            return;
        }
        final String callbackId = call.getCallbackId();
        final Activity activity = bridge.getActivity();
        new Thread(() -> {
            Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
            Message msg = obtainMessage(SDK_PAY_FLAG, result);
            msg.getData().putString("callbackId", callbackId);
            sendMessage(msg);
        }).start();
    }

    // resultStatus 9000 = paid; anything else (4000 failed, 5000 duplicate, 6001 cancel, ...) rejects
    @Override
    public void handleMessage(@NonNull Message msg) {
        if (msg.what != SDK_PAY_FLAG) {
            return;
        }
        PluginCall call = bridge.getSavedCall(msg.getData().getString("callbackId"));
        if (call == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> result = (Map<String, String>) msg.obj;
        String resultStatus = result.get("resultStatus");
        if ("9000".equals(resultStatus)) {
            JSObject ret = new JSObject();
            ret.put("resultStatus", resultStatus);
            ret.put("result", result.get("result"));
            ret.put("memo", result.get("memo"));
            call.resolve(ret);
        } else {
            String memo = result.get("memo");
            call.reject(memo != null && !memo.isEmpty() ? memo : "Pay failed: " + resultStatus);
        }
        bridge.releaseCall(call);
    }
}
