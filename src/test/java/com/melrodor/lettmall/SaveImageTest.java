/*
 * Calls the bridge's saveImage against a local MockWebServer and waits for the toast that
 * SaveImageUtils posts from the OkHttp thread. One test checks that the bytes land unchanged as
 * the only file in the shared Pictures folder; the other checks that a 404 gives the failure
 * toast.
 */
package com.melrodor.lettmall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

public class SaveImageTest extends AppTestBase {
    /**
     * A fresh server for each test, shut down after it even when the test fails.
     */
    private final MockWebServer server = new MockWebServer();

    /** The device's shared storage, which checkPermission's Environment.isExternalStorageManager() asks about. */
    @Before
    public void mountSharedStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void anImageIsSavedToThePicturesFolder() throws Exception {
        // The bytes are compared as they are; nothing on the saving path checks that they form a
        // valid image.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x00, 0x11, (byte) 0xD9};
        server.enqueue(new MockResponse().setBody(new Buffer().write(image)));
        start();
        call("saveImage", server.url("/goods/1.jpg").toString());
        // The latest toast stays null until the first one shows, which marks the end of the
        // download.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file is expected, which relies on each test starting with empty shared
        // storage.
        assertEquals(1, saved.length);
        assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void aMissingImageIsReported() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        start();
        call("saveImage", server.url("/goods/none.jpg").toString());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("图片保存失败", ShadowToast.getTextOfLatestToast());
    }
}
