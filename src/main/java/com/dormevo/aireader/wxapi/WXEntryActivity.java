/*
 * Receives the results the WeChat SDK sends back to this app and passes a login result on to a
 * shared handler. Both onCreate and onNewIntent give the intent to the static API from
 * GarsadexCapacitor and pass this activity as the event handler. onResp then packs errCode, code
 * and errStr into a Message with what 1, sends it to the static WeChatHandler, and finishes the
 * activity.
 */
package com.dormevo.aireader.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.activity.ComponentActivity;

import com.garsadex.plugin.capacitor.GarsadexCapacitor;
import com.garsadex.plugin.capacitor.WeChatHandler;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends ComponentActivity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If no API is registered there is nothing to dispatch the intent to, so the activity
        // closes at once instead of staying open.
        if (GarsadexCapacitor.getWxApi() != null)
            GarsadexCapacitor.getWxApi().handleIntent(getIntent(), this);
        else {
            this.finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance gets later callbacks here, so the new intent is dispatched the same
        // way as in onCreate.
        if (GarsadexCapacitor.getWxApi() != null)
            GarsadexCapacitor.getWxApi().handleIntent(intent, this);
        else {
            this.finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // With no handler registered the result is dropped, but the activity still finishes below.
        if (WeChatHandler.getWeChatHandler() != null) {
            switch (baseResp.getType()) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    Message msg = Message.obtain();
                    // login result message
                    msg.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putInt("errCode", baseResp.errCode);
                    // The cast holds because only COMMAND_SENDAUTH responses reach this case.
                    bundle.putString("code", ((SendAuth.Resp)baseResp).code);
                    bundle.putString("errStr", baseResp.errStr);
                    msg.setData(bundle);
                    WeChatHandler.getWeChatHandler().sendMessage(msg);
                    break;
                default:
                    break;
            }
        }
        // The activity finishes on every response, whatever its type or outcome.
        this.finish();
    }
}
