/*
 * Checks the three payment routes started by the bridge's tapBuy: in-app Alipay and WeChat through
 * NullActivity, and the Alipay mini program through an alipays: link. The in-app tests build
 * NullActivity by hand from the intent Main1Activity started, since Robolectric only records
 * started intents. Success shows as the WebView loading the return_url given to tapBuy.
 */
package com.melrodor.lettmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppTestBase {

    private static String request(String result) {
        // Wraps the order object in a "result" field, the shape tapBuy is given here.
        return "{\"result\":" + result + "}";
    }

    private NullActivity payInApp(String data) throws Exception {
        call("tapBuy", request("{\"pay_type\":1,\"return_url\":\"http://localhost/order/7\","
                + "\"user_url\":\"http://localhost/user\",\"data\":" + data + "}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NullActivity.class.getName(), intent.getComponent().getClassName());
        // The "data" object is passed on as text, unchanged, under the "json" extra.
        assertEquals(data, intent.getStringExtra("json"));
        ActivityController<NullActivity> pay = Robolectric.buildActivity(NullActivity.class, intent).setup();
        return pay.get();
    }

    @Test
    public void alipayInTheAppEndsOnTheOrderPage() throws Exception {
        start();
        NullActivity pay = payInApp("{\"type\":1,\"orderInfo\":\"app_id=2021&biz_content=%7B%7D&sign=x\"}");
        assertEquals(1, DisplayUtil.type);
        // The payment thread posts payOver, whose "start" event makes the page load return_url;
        // waitFor covers the time that thread takes.
        waitFor(() -> "http://localhost/order/7".equals(lastUrl()));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void wechatPayWithoutWechatSaysSoAndStays() throws Exception {
        start();
        String before = lastUrl();
        NullActivity pay = payInApp("{\"type\":2,\"appid\":\"wx01\",\"partnerid\":\"1900\",\"prepayid\":\"wx2\","
                + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1700000000\",\"sign\":\"s\"}");
        assertEquals(2, DisplayUtil.type);
        // Robolectric has no WeChat installed, so sendReq fails and the activity closes with a
        // toast and no event.
        assertTrue(pay.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("微信"));
        assertEquals(before, lastUrl());
    }

    @Test
    public void alipayMiniProgramOpensAlipayAndTheUserPage() throws Exception {
        start();
        // pay_type arrives as the string "8" and is still read as 8, the mini-program route.
        call("tapBuy", request("{\"pay_type\":\"8\",\"miniAppId\":\"2021001\",\"path\":\"pages/pay?id=5&n=1\","
                + "\"user_url\":\"http://localhost/user\",\"return_url\":\"http://localhost/order/5\"}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The path goes into the page parameter percent-encoded: pages/pay?id=5&n=1 becomes
        // pages%2Fpay%3Fid%3D5%26n%3D1.
        assertEquals("alipays://platformapi/startapp?appId=2021001&page=pages%2Fpay%3Fid%3D5%26n%3D1",
                intent.getDataString());
        assertEquals("http://localhost/user", lastUrl());
        // The page shows user_url at once, while return_url is kept in DisplayUtil for later.
        assertEquals("http://localhost/order/5", DisplayUtil.return_url_1);
    }
}
