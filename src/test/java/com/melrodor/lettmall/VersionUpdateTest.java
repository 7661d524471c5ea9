package com.melrodor.lettmall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class VersionUpdateTest extends AppTestBase {
    private static final byte[] APK = "PK\3\4 the new version".getBytes();
    private final MockWebServer updateServer = new MockWebServer();
    private final MockWebServer apkServer = new MockWebServer();

    /** Serves the update answer over HTTPS, as checkVersion casts its connection to HttpsURLConnection. */
    private void serveEdition(int edition) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        updateServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        apkServer.enqueue(new MockResponse().setBody(new Buffer().write(APK)));
        final String answer = "{\"status\":200,\"data\":{\"edition\":" + edition + ",\"url\":\""
                + apkServer.url("/lettmall.apk") + "\"}}";
        updateServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(answer);
            }
        });
        Main1Activity.HTTP_UPDATE_URL = updateServer.url("/api/edition").toString().replace("127.0.0.1", "localhost");
    }

    @After
    public void stopServers() throws Exception {
        updateServer.shutdown();
        apkServer.shutdown();
    }

    @Test
    public void aNewVersionIsOfferedDownloadedAndInstalled() throws Exception {
        serveEdition(134);
        start();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("/api/edition?edition=133", updateServer.takeRequest().getPath());
        assertEquals("134", ((TextView) dialog.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals("请升级版本", ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.versionchecklib_version_dialog_cancel).getVisibility());

        dialog.findViewById(R.id.versionchecklib_version_dialog_commit).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.melrodor.lettmall.versionProvider", install.getData().getAuthority());
        assertEquals("/lettmall.apk", apkServer.takeRequest().getPath());
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getCacheDir(), "update.apk").toPath()));
    }

    @Test
    public void checkingByHandWhenUpToDateSaysSo() throws Exception {
        serveEdition(133);
        start();
        call("tapCheckVer");
        // the start's check and this one
        waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()) && updateServer.getRequestCount() == 2);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
