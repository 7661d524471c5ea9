/*
 * Downloads an image URL with OkHttp and writes the body unchanged into the shared Pictures
 * folder, then asks the media scanner to index the file. The download and the write both run on
 * the OkHttp callback thread, so every toast goes through showToast to the main looper. Network
 * errors, non-2xx replies and file errors all end in the same failure toast.
 */
package com.melrodor.lettmall;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载网页中的图片并保存到相册
 */
public class SaveImageUtils {

    public static void donwloadImg(final Context context, String url) {
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once; the caller gets no result, only the toast shown later.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("saveImage", e.toString());
                showToast(context, "图片保存失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A 404 or any other non-2xx code is routed into the catch below, so it is
                        // reported exactly like a network failure.
                        throw new IOException("HTTP " + response.code());
                    }
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    // The millisecond clock makes names differ between saves made at different
                    // moments; the .jpg suffix is fixed whatever the server sent.
                    File file = new File(dir, "lettmall_" + System.currentTimeMillis() + ".jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(response.body().bytes());
                    }
                    //通知相册扫描新图片
                    MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                    showToast(context, "图片已保存到相册");
                } catch (IOException e) {
                    Log.e("saveImage", e.toString());
                    showToast(context, "图片保存失败");
                } finally {
                    // Closing in finally releases the connection on every path, including the
                    // error ones.
                    response.close();
                }
            }
        });
    }

    /**
     * Toast needs a thread with a looper, which the OkHttp thread lacks, so the text is posted to
     * the main one.
     */
    private static void showToast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
