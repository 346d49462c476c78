/*
 * Checks that a Page starts a bridge holding the GarsadexCapacitor plugin and the app name, and
 * that devicePixelRatio and setSystemMenuDisabled answer with success.
 */
package com.dormevo.aireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import com.getcapacitor.JSObject;
import com.garsadex.plugin.capacitor.GarsadexCapacitorPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsTheBridgeWithThePlugin() {
        Page page = new Page();
        assertTrue(page.activity.getBridge().getPlugin("GarsadexCapacitor").getInstance() instanceof GarsadexCapacitorPlugin);
        assertEquals("AI Reader", page.activity.getString(R.string.app_name));
    }

    @Test
    public void answersDevicePixelRatioAndSystemMenu() throws Exception {
        Page page = new Page();
        JSObject ratio = page.call("devicePixelRatio", null);
        assertTrue(ratio.getBoolean("success"));
        DisplayMetrics metrics = page.activity.getResources().getDisplayMetrics();
        // The density answered must equal the activity's DisplayMetrics density within 1e-6.
        assertEquals(metrics.density, ratio.getJSObject("data").getDouble("density"), 1e-6);
        assertTrue(page.call("setSystemMenuDisabled", Page.options("disabled", true)).getBoolean("success"));
    }
}
