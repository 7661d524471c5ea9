/*
 * Drives the page bridge of Main1Activity the way shop pages do, and checks what the app loads
 * back into the WebView, which intents it starts and what it stores. Each test starts the app
 * through AppTestBase and calls bridge methods by name. It then reads the outcome from the last
 * "javascript:" URL loaded, the next started intent or the latest toast. Robolectric has no
 * WebView engine, microphone or real location, so the tests supply these by hand: a proxy engine,
 * bytes written to the recording file, and simulated providers.
 */
package com.melrodor.lettmall;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class BridgeTest extends AppTestBase {

    /**
     * Takes a started intent off the shadow's record, so each call returns a different one, and
     * null once none is left.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksOpenInTheAppAndBackGoesBack() {
        start();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // true means the app took over the load; a same-host link is then loaded into the WebView
        // directly.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost/goods/3"));
        assertEquals("http://localhost/goods/3", lastUrl());
        // the pages that the engine has shown
        shadowOf(webView).pushEntryToHistory("http://localhost/");
        shadowOf(webView).pushEntryToHistory("http://localhost/goods/3");
        // With two history entries the WebView can go back, so Back steps back one page instead of
        // closing the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // The https form of the same host is also kept inside the app.
        client.shouldOverrideUrlLoading(webView, "https://localhost/cart");
        shadowOf(webView).pushEntryToHistory("https://localhost/cart");
        // A "back" string on EventBus has the same effect as the Back key, so the count becomes 2.
        EventBus.getDefault().post("back");
        idle();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        // a link to another site opens in the browser, away from the bridge
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
        assertEquals("https://elsewhere.example/page", nextStarted().getDataString());
        // The WebView itself did not move: the cart page is still the last one loaded.
        assertEquals("https://localhost/cart", lastUrl());
        // A Finish event copies its URL into the activity's returnUrl field.
        EventBus.getDefault().post(new AppEvent.Finish("http://localhost/order/1"));
        idle();
        assertEquals("http://localhost/order/1", activity.returnUrl);
    }

    /** Robolectric has no WebView engine: this one parses the chooser's answer, as the engine does. */
    private static void installWebViewEngine(Object engine) throws Exception {
        // Replaces the static provider that WebViewFactory hands to every WebView, through
        // reflection on its private field; passing null clears it again.
        Field instance = WebViewFactory.class.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, engine);
    }

    @Test
    public void aChosenFileReachesThePage() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // Answers any Statics method with the chosen Uri when args[0] is RESULT_OK and with null
        // otherwise, which matches the shape of parseFileChooserResult(resultCode, data).
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(loader,
                new Class<?>[]{WebViewFactoryProvider.Statics.class}, (proxy, method, args) ->
                        (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        // The provider proxy returns that object from getStatics and null from every other call.
        installWebViewEngine(Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null));
        start();
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        // Returning true means the activity keeps the callback and answers it later, once the
        // chooser returns.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback,
                new WebChromeClient.FileChooserParams() {
                    @Override
                    public Intent createIntent() {
                        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    }

                    @Override
                    public int getMode() {
                        return MODE_OPEN;
                    }

                    @Override
                    public String[] getAcceptTypes() {
                        return new String[]{"image/*"};
                    }

                    @Override
                    public boolean isCaptureEnabled() {
                        return false;
                    }

                    @Override
                    public CharSequence getTitle() {
                        return null;
                    }

                    @Override
                    public String getFilenameHint() {
                        return null;
                    }
                }));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for a result under the activity's own request code, which is how
        // the reply is routed back to the callback.
        assertEquals(Main1Activity.REQUEST_SELECT_FILE, chooser.requestCode);
        Uri photo = Uri.parse("content://media/external/images/media/12");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);
        // Clearing the engine keeps it from carrying over into tests that run later in the same
        // process.
        installWebViewEngine(null);
    }

    @Test
    public void aVoiceNoteIsRecordedAndUploaded() throws Exception {
        // One queued reply, "v42", serves the single upload this test expects.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("v42"));
        // Set after the base class's setup and before start, so it replaces the localhost default
        // for this run.
        Main1Activity.HTTP_API_URL = server.url("/api/").toString();
        start();
        String home = lastUrl();
        // Stopping before any start must neither crash nor upload; the request count checked at
        // the end shows that nothing went out.
        call("stopRecording", "stop"); // nothing was recorded
        call("startRecording");
        // Without RECORD_AUDIO the bridge asks for it and leaves the page untouched: no callback
        // URL is loaded.
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(home, lastUrl());

        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        call("startRecording");
        assertEquals("javascript:startRecordingCallback()", lastUrl());
        // Robolectric's recorder writes nothing: write what the microphone would
        Files.write(Paths.get(activity.filePath), "voice bytes".getBytes());
        call("stopRecording", "stop");
        // The upload runs off the main thread, so the test blocks up to 10 seconds for it to reach
        // the server.
        RecordedRequest upload = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/uploadvoice", upload.getPath());
        assertTrue(upload.getBody().readUtf8().contains("voice bytes"));
        // The server's body comes back to the page prefixed with "voiceid|", so v42 becomes
        // 'voiceid|v42'.
        waitFor(() -> "javascript:stopRecordingCallback('voiceid|v42')".equals(lastUrl()));

        call("startRecording");
        Files.write(Paths.get(activity.filePath), "cancelled".getBytes());
        // cancel clears filePath and skips the upload, so the server still counts only the first
        // request.
        call("stopRecording", "cancel");
        assertEquals("", activity.filePath);
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void localCachesAnswerWhatWasStored() throws Exception {
        start();
        // Each row names a setter, its getter and the page callback the getter loads; before the
        // setter runs, the getter answers NOTALLOW, and afterwards the stored value.
        String[][] caches = {
                {"setCameraPrivileves", "getCameraPrivileges", "androidCameraPCallBack"},
                {"setLOCPRIVILEGES", "getLOCPRIVILEGES", "androidGetLOCPCallBack"},
                {"setDISKRIVILEGES", "getDISKPRIVILEGES", "androidGetDISKCallBack"}};
        for (String[] cache : caches) {
            call(cache[1]);
            assertEquals("javascript:" + cache[2] + "('NOTALLOW')", lastUrl());
            call(cache[0], "ALLOW");
            call(cache[1]);
            assertEquals("javascript:" + cache[2] + "('ALLOW')", lastUrl());
        }
        call("getToken");
        // An unset token is reported as an empty string rather than skipped.
        assertEquals("javascript:callGetToken('')", lastUrl());
        call("setToken", "tk-9");
        call("getToken");
        assertEquals("javascript:callGetToken('tk-9')", lastUrl());

        String before = lastUrl();
        call("getRememberAP");
        // Unlike the token, an unset remembered value produces no callback at all, so the last URL
        // is unchanged.
        assertEquals(before, lastUrl());
        call("setRememberAP", "13800000000");
        call("getRememberAP");
        assertEquals("javascript:androidGetAPCallBack('13800000000')", lastUrl());
    }

    @Test
    public void pageHelpersAnswerThePage() throws Exception {
        start();
        call("getNowVersion");
        assertEquals("javascript:setNowVersion('1.3.3')", lastUrl());

        call("checkKeyboard");
        View root = webView.getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // Keyboard height is the root view's height minus the bottom of the visible frame, sent
        // together with the root height: a 1000 px root whose visible frame ends at 600 gives
        // '400','1000'.
        assertEquals("javascript:setKeybordHeight('" + (root.getHeight() - visible.bottom) + "','"
                + root.getHeight() + "')", lastUrl());

        call("refreshSite");
        // refreshSite loads the home URL again with its uuid and mr parameters, as at start.
        assertTrue(lastUrl(), lastUrl().startsWith("http://localhost/?uuid=" + ANDROID_ID + "&mr="));
    }

    @Test
    public void theLocationReachesThePage() throws Exception {
        start();
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, getLocation shows a toast, opens the location settings screen and asks for
        // ACCESS_FINE_LOCATION with request code 200.
        call("getLocation");
        assertEquals("请打开定位权限", ShadowToast.getTextOfLatestToast());
        nextStarted(); // the permission request, started after the settings
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", nextStarted().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // Every provider Robolectric reports as enabled is switched off, so the first granted
        // result finds none to use.
        for (String provider : ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getProviders(true)) {
            locations.setProviderEnabled(provider, false);
        }
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(200, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED}); // no provider on: no location yet

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Once GPS is on, a second granted result lets the app start listening, and the simulated
        // fix then reaches the page.
        activity.onRequestPermissionsResult(200, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(116.397);
        here.setLatitude(39.909);
        locations.simulateLocation(here);
        // The page gets longitude first, then latitude, joined by '|'.
        assertEquals("javascript:getLocationCallBack('116.397|39.909')", lastUrl());
    }

    @Test
    public void navigationOpensTheInstalledMapApp() throws Exception {
        start();
        // Each row gives the bridge's map key, the package the app looks for, the URI prefix
        // expected once that package is installed, and the toast shown while it is missing.
        String[][] maps = {
                {"gaode", "com.autonavi.minimap", "androidamap://route/plan/?dlat=39.9&dlon=116.4&dname=" + Uri.encode("天安门"), "尚未安装高德地图"},
                {"baidu", "com.baidu.BaiduMap", "baidumap://map/direction?", "尚未安装百度地图"},
                {"tengxun", "com.tencent.map", "qqmap://map/routeplan?", "尚未安装腾讯地图"}};
        for (String[] map : maps) {
            // Fields are split on '|'; the gaode row shows that the fifth field is the destination
            // name and the sixth and seventh are longitude and latitude.
            String nav = map[0] + "|1|门店|路线|天安门|116.4|39.9";
            call("openNav", nav);
            assertEquals(map[3], ShadowToast.getTextOfLatestToast());
            // With the app missing, only the toast appears and no intent is started.
            assertNull(nextStarted());

            PackageInfo app = new PackageInfo();
            app.packageName = map[1];
            // Registering the package with the shadow package manager is enough for the app to
            // treat that map app as installed.
            shadowOf(activity.getPackageManager()).installPackage(app);
            call("openNav", nav);
            Intent route = nextStarted();
            assertEquals(Intent.ACTION_VIEW, route.getAction());
            assertTrue(route.getDataString(), route.getDataString().startsWith(map[2]));
            assertTrue(route.getDataString(), route.getDataString().contains("39.9") && route.getDataString().contains("116.4"));
        }
    }

    @Test
    public void thePageSetsTheStatusBar() throws Exception {
        start();
        call("setBarColor", "colorWallet");
        assertTrue(activity.pdheight > 0);
        // colorWallet gives the WebView a top margin of pdheight and colours the status bar from
        // the colour resource of the same name.
        assertEquals(activity.pdheight, ((LinearLayout.LayoutParams) webView.getLayoutParams()).topMargin);
        assertEquals(ContextCompat.getColor(activity, R.color.colorWallet), activity.getWindow().getStatusBarColor());

        call("setBarColor", "colorHome");
        // colorHome removes the margin again, so the page runs up to the top edge.
        assertEquals(0, ((LinearLayout.LayoutParams) webView.getLayoutParams()).topMargin);
    }

    @Test
    public void copyDialAndBrowse() throws Exception {
        start();
        // tapCopy puts the given text on the primary clip as its first item.
        call("tapCopy", "订单 2024-001");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("订单 2024-001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // callPhone only opens the dialer with a tel: URI; no call is placed.
        call("callPhone", "10086");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // Unlike a link tapped in the page, tapOpenUrl sends even a same-host URL out through
        // ACTION_VIEW.
        call("tapOpenUrl", "http://localhost/help");
        Intent browse = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://localhost/help", browse.getDataString());
    }

    @Test
    public void aScanIsHandedToThePage() throws Exception {
        start();
        // scanQrcode starts the scanning library's CaptureActivity for a result, using the
        // integrator's request code.
        call("scanQrcode");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The Java literal is the text it's a\b%27, which holds a quote, a backslash and a percent
        // sign, each of which the app escapes.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "it's a\\b%27"));
        // The quote becomes \', the backslash becomes \\ and % becomes %25, so it's a\b%27 turns
        // into it\'s a\\b%2527 and decodes back to %27 in the page.
        String url = lastUrl();
        // the engine percent-decodes a javascript: URL
        assertTrue(url, url.startsWith("javascript:androidScanCallBack('it\\'s a\\\\b%2527"));

        // A cancelled scan with no data shows a toast and loads nothing.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("没有扫码到任何内容", ShadowToast.getTextOfLatestToast());
        assertEquals(url, lastUrl());
    }
}
