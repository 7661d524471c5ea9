/*
 * Checks what the launcher hands to Main1Activity and which URL the shop first loads in each start
 * mode.
 */
package com.melrodor.lettmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebSettings;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensTheShopHomePage() {
        Intent intent = launch();
        assertEquals(Main1Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("normal", intent.getStringExtra("web_view_url"));

        start(intent);
        String url = lastUrl();
        // The home URL carries the device id as uuid and, as mr, a decimal that begins with 0., so
        // only its shape is matched.
        assertTrue(url, url.matches("http://localhost/\\?uuid=" + ANDROID_ID + "&mr=0\\.\\d+(E-\\d+)?"));
        assertNotNull(bridge);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void anotherStartOpensTheMessageList() {
        // A "msg" extra in place of "normal" opens the same home URL followed by the message list
        // route.
        start(new Intent(launch()).putExtra("web_view_url", "msg"));
        String url = lastUrl();
        assertTrue(url, url.startsWith("http://localhost/?uuid=" + ANDROID_ID + "&mr="));
        assertTrue(url, url.endsWith("/#/msg/list"));
    }
}
