package com.dormevo.aireader;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.garsadex.plugin.capacitor.GarsadexCapacitorPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(GarsadexCapacitorPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * BridgeActivity hands the launch intent here as well, so an e-book opened from another app
     * reaches the plugin both at start and while the app runs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge != null && intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            ((GarsadexCapacitorPlugin) bridge.getPlugin("GarsadexCapacitor").getInstance()).handleOpenFileIntent(intent);
        }
    }
}
