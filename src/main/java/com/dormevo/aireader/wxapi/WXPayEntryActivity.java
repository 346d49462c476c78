/*
 * Receives WeChat payment results and passes them on to the shared handler. onCreate and
 * onNewIntent give each intent to the static API from GarsadexCapacitor, with this activity as the
 * event handler. onResp turns a pay response into a Message with what 5 carrying errCode and
 * errStr, sends it to WeChatHandler, and then finishes.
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
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends ComponentActivity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a registered API the activity closes at once, because nothing could dispatch the
        // intent.
        if (GarsadexCapacitor.getWxApi() != null)
            GarsadexCapacitor.getWxApi().handleIntent(getIntent(), this);
        else {
            this.finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later intents to a reused instance are dispatched the same way as the first.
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
        // If no handler exists the result is lost, but the activity still finishes.
        if (WeChatHandler.getWeChatHandler() != null) {
            switch (baseResp.getType()) {
                // Unlike the login result, no code field is added, because only the error fields
                // are read from a pay response.
                case ConstantsAPI.COMMAND_PAY_BY_WX:
                    Message msg = Message.obtain();
                    // payment result message
                    msg.what = 5;
                    Bundle bundle = new Bundle();
                    bundle.putInt("errCode", baseResp.errCode);
                    bundle.putString("errStr", baseResp.errStr);
                    // The handler tells payment results apart by what value 5.
                    msg.setData(bundle);
                    WeChatHandler.getWeChatHandler().sendMessage(msg);
                    break;
                default:
                    break;
            }
        }
        // The activity closes after every response, including types it ignores.
        this.finish();
    }
}
