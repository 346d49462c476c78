package com.garsadex.plugin.capacitor;

import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * Native implementation of methods supported by the Garsadex Capacitor plugin.
 * <p>
 * This class contains the implementations for WeChat login, WeChat Pay and
 * device pixel ratio.
 * <p>
 * The {@link #getWxApi()} accessor exposes the shared IWXAPI instance to other
 * classes.
 */
public class GarsadexCapacitor {

    private final AppCompatActivity activity;

    /**
     * Shared WeChat API instance, created lazily on first use.
     */
    private static IWXAPI wxApi;

    public static IWXAPI getWxApi() {
        return wxApi;
    }

    /**
     * Creates a new GarsadexCapacitor with the given activity.
     *
     * @param activity the AppCompatActivity for context and lifecycle
     */
    public GarsadexCapacitor(AppCompatActivity activity) {
        this.activity = activity;
    }


    /**
     * Initiates WeChat login authorization. Lazily initializes the IWXAPI instance
     * if not already created. Sends a SendAuth.Req with scope "snsapi_userinfo" and
     * state "capacitor-wechat".
     *
     * @param call the Capacitor plugin call; requires an "appId" option
     */
    public void loginWeChat(PluginCall call) {

        // The appId option is read only while no API instance exists; afterwards the shared
        // instance is reused and appId may be omitted.
        if (wxApi == null) {
            String appId = call.getString("appId");
            if (appId == null) {
                call.reject("微信AppId为空");
                return;
            }
            // The instance must exist and be registered under the appId before any install check
            // or request can use it.
            wxApi = WXAPIFactory.createWXAPI(activity, appId, true);
            wxApi.registerApp(appId);
        }
        if (!wxApi.isWXAppInstalled()) {
            call.reject("微信客户端未安装");
            return;
        }
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "capacitor-wechat";
        // A false return means the request never left; on success the call is neither resolved nor
        // rejected here.
        if (!wxApi.sendReq(req)) {
            call.reject("发送微信登录请求失败");
        }

    }

    /**
     * Resolves with `{ installed }` from the WeChat SDK's own check, made with the shared IWXAPI
     * or, while none exists, with one created for the check.
     *
     * @param call the Capacitor plugin call; "appId" is optional
     */
    public void isWXAppInstalled(PluginCall call) {
        IWXAPI api = wxApi != null ? wxApi : WXAPIFactory.createWXAPI(activity, call.getString("appId"), true);
        JSObject ret = new JSObject();
        ret.put("installed", api.isWXAppInstalled());
        call.resolve(ret);
    }

    /**
     * Initiates a WeChat payment request. Lazily initializes the IWXAPI instance
     * if not already created. Creates a PayReq from the parsed payment JSON with
     * fields: partnerId, prepayId, packageValue, nonceStr, timeStamp, and sign.
     *
     * @param call the Capacitor plugin call; requires "appId" and "payRequestJson" options
     */
    public void weChatPay(PluginCall call) {
        // Read outside the null check because the PayReq below always carries this appId, even
        // when the shared instance already exists.
        String appId = call.getString("appId");
        if (wxApi == null) {
            if (appId == null) {
                call.reject("微信AppId为空");
                return;
            }
            wxApi = WXAPIFactory.createWXAPI(activity, appId, true);
            wxApi.registerApp(appId);
        }
        if (!wxApi.isWXAppInstalled()) {
            call.reject("微信客户端未安装");
            return;
        }
        final PayReq req = new PayReq();
        req.appId = appId;
        String payRequestJson = call.getString("payRequestJson");
        // A null or malformed JSON string, or any missing field, falls into the catch and rejects
        // with the parameter error.
        try {
            JSONObject json = new JSONObject(payRequestJson);
            req.partnerId = json.getString("partnerId");
            req.prepayId = json.getString("prepayId");
            req.packageValue = json.getString("packageValue");
            req.nonceStr = json.getString("nonceStr");
            req.timeStamp = json.getString("timeStamp");
            req.sign = json.getString("sign");
            if (!wxApi.sendReq(req)) {
                call.reject("发送微信支付请求失败");
            }
        } catch (Exception e) {
            call.reject("支付参数错误");
        }

    }

    /**
     * Returns the device pixel ratio: the display density from display metrics,
     * physical pixels per density-independent pixel. Resolves with
     * `{ density }`.
     *
     * @param call the Capacitor plugin call
     */
    public void devicePixelRatio(PluginCall call) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Example: a 420 dpi screen gives 2.625.
        double density = displayMetrics.density;
        JSObject ret = new JSObject();
        ret.put("density", density);
        call.resolve(ret);
    }


}
