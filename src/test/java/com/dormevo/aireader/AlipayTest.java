package com.dormevo.aireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlipayTest {

    /** One test: the handler, like the process, lives on from one activity to the next. */
    @Test
    public void anOrderReachesTheSdkAndIsRejectedUnpaid() throws Exception {
        Page page = new Page();
        JSObject noOrder = page.call("aliPay", null);
        assertFalse(noOrder.getBoolean("success"));
        assertEquals("支付宝订单信息为空", noOrder.getJSObject("error").getString("message"));

        // The SDK refuses a second request within 3 s of device time; the clock starts near 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        JSObject answer = page.call("aliPay", Page.options("orderInfo", "app_id=2021000000000000&biz_content=%7B%7D&sign=abc"));
        assertFalse(answer.getBoolean("success"));
        String message = answer.getJSObject("error").getString("message");
        // The SDK's own memo for an unpaid order (resultStatus 4000), not a local text.
        assertFalse(message.isEmpty());
        assertFalse(message.startsWith("Pay failed"));

        // The activity is made anew, with a new bridge: the SDK's answer reaches the new call.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        JSObject again = new Page().call("aliPay", Page.options("orderInfo", "app_id=2021000000000000&biz_content=%7B%7D&sign=abc"));
        assertEquals(message, again.getJSObject("error").getString("message"));
    }
}
