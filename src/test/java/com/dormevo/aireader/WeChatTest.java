/*
 * Drives loginWeChat, weChatPay and isWXAppInstalled through a Page while the test acts as the
 * WeChat client. installWeChat registers the package, sentToWeChat collects the intent the SDK
 * started, and answer sends a response through MMessageActV2 so that the app's entry activity runs
 * with it. Calls that reach WeChat are made with post and read with await once the answer arrives,
 * while calls that fail first use call. The order matters: the first checks need the package
 * absent, and later logins rely on the appId given in the first one.
 */
package com.dormevo.aireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.dormevo.aireader.wxapi.WXEntryActivity;
import com.dormevo.aireader.wxapi.WXPayEntryActivity;
import com.getcapacitor.JSObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The tests play the WeChat app: installed with the signature the SDK checks, it receives the
 * SDK's requests and answers through the SDK's own channel, as WeChat does. One test, because
 * the shared IWXAPI, like the process, keeps the first activity.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    /**
     * Any id works here, since the test plays WeChat and only checks that PayReq carries it back.
     */
    private static final String APP_ID = "wx1234567890abcdef";
    /** WeChat's public signing certificate, as the WeChat SDK checks it. */
    private static final String WECHAT_SIGNATURE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    @Test
    public void loginAndPayGoThroughWeChat() throws Exception {
        Page page = new Page();
        // No WeChat package is installed yet, so installed is false.
        assertFalse(page.call("isWXAppInstalled", null).getJSObject("data").getBoolean("installed"));
        // Without an appId the login fails with the empty-appId message before anything is sent.
        assertEquals("微信AppId为空", error(page.call("loginWeChat", null)));
        // With an appId but no package, the not-installed error comes back.
        assertEquals("微信客户端未安装", error(page.call("loginWeChat", Page.options("appId", APP_ID))));

        installWeChat();
        assertTrue(page.call("isWXAppInstalled", null).getJSObject("data").getBoolean("installed"));

        // Login: the SDK's auth request reaches WeChat, whose answer resolves the same call.
        String login = page.post("loginWeChat", Page.options("appId", APP_ID));
        // The request is rebuilt from the sent bundle so that its scope can be checked.
        SendAuth.Req auth = new SendAuth.Req(sentToWeChat(page));
        assertEquals("snsapi_userinfo", auth.scope);
        SendAuth.Resp granted = new SendAuth.Resp();
        granted.code = "auth-code-1";
        // The answer goes to WXEntryActivity, which resolves the pending login with the code as
        // its value.
        answer(WXEntryActivity.class, granted);
        assertEquals("auth-code-1", page.await(login).getJSObject("data").getString("value"));

        // No appId is given this time, yet the request reaches WeChat, so the id from the first
        // login is still in use.
        String cancelled = page.post("loginWeChat", null);
        // The sent request is only drained here, not checked.
        sentToWeChat(page);
        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(WXEntryActivity.class, cancel);
        // ERR_USER_CANCEL comes back as the error message USER CANCEL.
        assertEquals("USER CANCEL", error(page.await(cancelled)));

        // Pay: the PayReq carries the order; WeChat's answer is unpaid unless this test pays.
        String order = "{\"partnerId\":\"p1\",\"prepayId\":\"wx-prepay\",\"packageValue\":\"Sign=WXPay\","
                + "\"nonceStr\":\"n1\",\"timeStamp\":\"1700000000\",\"sign\":\"s1\"}";
        String unpaid = page.post("weChatPay", Page.options("appId", APP_ID, "payRequestJson", order));
        PayReq pay = new PayReq();
        // fromBundle fills the PayReq from what the SDK sent, so each field of the order JSON can
        // be compared; appId comes from the call options, not the JSON.
        pay.fromBundle(sentToWeChat(page));
        assertEquals(APP_ID, pay.appId);
        assertEquals("p1", pay.partnerId);
        assertEquals("wx-prepay", pay.prepayId);
        assertEquals("Sign=WXPay", pay.packageValue);
        assertEquals("n1", pay.nonceStr);
        assertEquals("1700000000", pay.timeStamp);
        assertEquals("s1", pay.sign);
        PayResp failed = new PayResp();
        // An ERR_COMM answer fails the call, with errStr as its message.
        failed.errCode = BaseResp.ErrCode.ERR_COMM;
        failed.errStr = "余额不足";
        answer(WXPayEntryActivity.class, failed);
        assertEquals("余额不足", error(page.await(unpaid)));

        String paid = page.post("weChatPay", Page.options("appId", APP_ID, "payRequestJson", order));
        sentToWeChat(page);
        // A PayResp with its fields left unset has errCode at the int default of 0, and the call
        // answers result success.
        answer(WXPayEntryActivity.class, new PayResp());
        assertEquals("success", page.await(paid).getJSObject("data").getString("result"));

        // Swapping sign for an unknown key leaves the order without sign, so weChatPay fails at
        // once with the parameter error and call is used, not post.
        String partial = order.replace("\"sign\":\"s1\"", "\"other\":\"x\"");
        assertEquals("支付参数错误", error(page.call("weChatPay", Page.options("appId", APP_ID, "payRequestJson", partial))));

        // The activity is made anew, with a new bridge: WeChat's answer reaches the new call.
        Page again = new Page();
        String relogin = again.post("loginWeChat", null);
        sentToWeChat(again);
        SendAuth.Resp second = new SendAuth.Resp();
        second.code = "auth-code-2";
        answer(WXEntryActivity.class, second);
        assertEquals("auth-code-2", again.await(relogin).getJSObject("data").getString("value"));
    }

    private static String error(JSObject answer) throws Exception {
        // Asserts that the answer failed and returns its error message.
        assertFalse(answer.getBoolean("success"));
        return answer.getJSObject("error").getString("message");
    }

    private static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature(WECHAT_SIGNATURE)};
        // WeChat's manifest names the activity that takes pay requests.
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet.pay.ui.PayEntryUI");
        // Registering the package with Robolectric's package manager is what makes
        // isWXAppInstalled turn true.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** The next request the app started in WeChat, as the bundle WeChat reads. */
    private static Bundle sentToWeChat(Page page) {
        Intent sent = null;
        // Settles and polls up to 500 times, since the SDK starts the activity only after the
        // posted call has run.
        for (int i = 0; i < 500 && sent == null; i++) {
            Page.settle();
            sent = shadowOf(page.activity).getNextStartedActivity();
        }
        assertNotNull("nothing was sent to WeChat", sent);
        // Only an intent aimed at the WeChat package counts.
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // The extras are the bundle the SDK built from its request.
        return sent.getExtras();
    }

    /** WeChat answers through the SDK's channel; the system starts the app's entry activity with it. */
    private static void answer(Class<? extends Activity> entry, BaseResp resp) {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // A context reporting com.tencent.mm as its package, so MMessageActV2 sends as WeChat
        // would.
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        // send must report true; it starts the entry activity named in args.
        assertTrue(MMessageActV2.send(weChat, args));
        // Robolectric records the started activity instead of launching it, so the test builds it
        // from the delivered intent.
        Intent delivered = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(entry.getName(), delivered.getComponent().getClassName());
        // Runs the entry activity through its lifecycle with the delivered intent, then settles so
        // the response reaches the waiting call.
        Robolectric.buildActivity(entry, delivered).setup();
        Page.settle();
    }
}
