/*
 * Runs the mall's web front end inside one full-screen WebView and links its pages to native phone
 * features. onCreate builds a start URL from the device's Android ID and a random number, tunes
 * the WebView, and sets a client that routes links: payment URLs go to PayTask, same-host pages
 * stay in the view, and other hosts open outside. A bridge object named "PingShopping" lets page
 * scripts record and upload audio, keep small values in private files, request location, scan
 * codes, copy text, dial, start navigation or payment apps, and change the status bar. Answers go
 * back to the page as "javascript:" URLs, posted to the WebView's thread when produced elsewhere.
 * A background version check and the bridge's status-bar requests both pass through the
 * main-thread handler. EventBus delivers back and payment-return events between register in
 * onCreate and unregister in onDestroy.
 */
package com.melrodor.lettmall;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.allenliu.versionchecklib.callback.APKDownloadListener;
import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.CustomDownloadingDialogListener;
import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gyf.immersionbar.ImmersionBar;
import com.melrodor.lettmall.utils.ExtendMap;
import com.melrodor.lettmall.utils.FileUtils;
import com.melrodor.lettmall.utils.ResponseParse;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class Main1Activity extends AppCompatActivity {

    /**
     * Request code for the single-Uri openFileChooser overloads; onActivityResult checks it only
     * below Lollipop.
     */
    private static final int FILECHOOSER_RESULTCODE = 2;
    /**
     * Base page address: onCreate and refreshSite append the query to it, and
     * shouldOverrideUrlLoading compares link hosts with its host.
     */
    public static String HOST_DOMAIN = "https://app.mall-demo.example/";
    /**
     * SHOW_LOADING and HIDE_LOADING, like FAIL_REQUEST, are message codes the handler takes and
     * ignores.
     */
    public static final int SHOW_LOADING = 3;
    /**
     * Base for the voice upload endpoint; uploadFile appends "uploadvoice".
     */
    public static String HTTP_API_URL = "https://api.mall-demo.example/api/";
    /**
     * checkVersion appends the edition query to this address before each GET.
     */
    public static String HTTP_UPDATE_URL = "https://api.mall-demo.example/api/edition";
    public static final int HIDE_LOADING = 4;
    /**
     * Each LOCAL_CACHE_* value is a file name passed to openFileInput/openFileOutput, so the
     * values sit in the app's private storage and last across launches until overwritten. This
     * file holds the token for getToken and setToken.
     */
    public static String LOCAL_CACHE_TOKEN = "lettmall_token_cache";
    /**
     * onActivityResult uses this to tell a scan result from a file-chooser result.
     */
    private static final int QRCODE_SCAN_RESULTCODE = IntentIntegrator.REQUEST_CODE;
    /**
     * File written by setRememberAP and read by getRememberAP.
     */
    public static String LOCAL_CACHE_USERNAME = "lettmall_username_cache";
    /**
     * File written by setCameraPrivileves and read by getCameraPrivileges; if it is missing, the
     * reader answers 'NOTALLOW'.
     */
    public static String LOCAL_CACHE_CAMERA = "lettmall_camera_cache";
    /**
     * File written by setLOCPRIVILEGES and read by getLOCPRIVILEGES.
     */
    public static String LOCAL_CACHE_PRIVILEGES = "lettmall_localprivileges_cache";
    //存储手机存储权限的变量
    public static String LOCAL_CACHE_DISKALLOW = "lettmall_diskallow_cache";
    //存储权限请求码
    private static int REQUEST_PERMISSION_CODE = 1;

    /**
     * When it is 1, the handler shows an "already latest" toast if no newer edition is found.
     * tapCheckVer sets it, and nothing here sets it back to 0, so later automatic checks toast as
     * well.
     */
    public int SHOW_CHECKVER = 0;
    public String PAY_BACK_URL = "";
    /**
     * The one WebView; every page callback is delivered through loadUrl on it.
     */
    WebView web_view;
    /**
     * Request code for onShowFileChooser on Lollipop and later; onActivityResult answers
     * uploadMessage with it.
     */
    public final static int REQUEST_SELECT_FILE = 100;
    DownloadBuilder builder;

    /**
     * System LocationManager, used by getLocation to test whether GPS is on; startLocation fetches
     * its own local copy.
     */
    private LocationManager lm;
    int startX = 0;
    /**
     * Status bar height, used by setStatusBarColor as the WebView's top margin for every style
     * except code 923.
     */
    public int pdheight = 0;
    /**
     * Last location sent to the page, in the "longitude|latitude" form built by updateShow.
     */
    public String PublocationString = "";

    /**
     * Callback from the older openFileChooser overloads; it is answered and cleared in
     * onActivityResult below Lollipop.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending multi-file callback; onShowFileChooser answers any earlier one with null before
     * replacing it, so only one request is open at a time.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private String token;
    /**
     * 录音设备
     */

    public MediaRecorder mMediaRecorder = null;
    /**
     * Name of the current recording; startRecord derives it from the time to the second, so two
     * starts in the same second reuse one name.
     */
    public String fileName = "";
    /**
     * 音频储存文件路径
     */
    public String filePath = "";
    /**
     * 音频文件夹名
     */
    public String audioSaveDir = "audiotmp";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "web_view_url" extra selects the start page: "normal" opens the home page, and any
        // other value adds "/#/msg/list" after the random number. For example, with ID abc and
        // random 0.42 the query becomes "?uuid=abc&mr=0.42/#/msg/list". Because of the random
        // part, every launch requests a different URL.
        super.onCreate(savedInstanceState);
        //设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        String nextPageUrl;
        String webUrl = intent.getStringExtra("web_view_url");
        if (webUrl.equals("normal")) {
            nextPageUrl = HOST_DOMAIN + "?uuid=" + getAndroidID(this) + "&mr=" + Math.random();
        } else {
            nextPageUrl = HOST_DOMAIN + "?uuid=" + getAndroidID(this) + "&mr=" + Math.random() + "/#/msg/list";
        }
        setContentView(R.layout.activity_main);
        // The version check runs on its own thread and reports through handler, which already
        // exists because fields are set up before onCreate runs, so any result arrives later on
        // the main thread.
        checkVersion();
        // Registers onAction and onFinish; onDestroy unregisters them.
        EventBus.getDefault().register(this);
        getWindowManager().getDefaultDisplay();
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Read before any setStatusBarColor call, because that method uses it as the top margin.
        pdheight = DisplayUtil.getStatusBarHeight(this);
        web_view = findViewById(R.id.web_view);
        //设置状态栏为透明
        ImmersionBar.with(this).navigationBarEnable(false)
                .statusBarDarkFont(false)
                .navigationBarDarkIcon(false)
                .init();
        // Scripts must be on for the page and for the "PingShopping" bridge added below.
        web_view.getSettings().setJavaScriptEnabled(true);
        // A page loaded over https is not allowed to load http subresources.
        web_view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web_view.getSettings().setBlockNetworkImage(false);
        web_view.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web_view.getSettings().setUseWideViewPort(true);
        web_view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        web_view.getSettings().setLoadWithOverviewMode(true);
        web_view.getSettings().setSupportZoom(false);
        //开启 DOM storage API 功能
        web_view.getSettings().setDomStorageEnabled(true);
        //设置缓存大小
        web_view.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
        //设置 Application Caches 缓存目录
        web_view.getSettings().setAppCachePath(cacheDirPath);
        web_view.getSettings().setAllowFileAccess(true);
        //开启 Application Caches 功能
        web_view.getSettings().setAppCacheEnabled(true);
        //设置字体缩放
        web_view.getSettings().setTextZoom(100);
        /*设置与js交互*/
        web_view.addJavascriptInterface(new JavaScriptInterface(), "PingShopping");
        web_view.loadUrl(nextPageUrl);
        web_view.setWebViewClient(new WebViewClient() {

            // Always returns true, so the WebView never follows a link on its own. Every http or
            // https URL is first offered to PayTask.payInterceptorWithUrl. If PayTask does not
            // take it, a URL whose host equals HOST_DOMAIN's host loads in this view, and any
            // other host goes to tapOpenUrl. URLs with other schemes, such as tel:, are consumed
            // and do nothing.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String requestUrl) {
                if (requestUrl.startsWith("http") || requestUrl.startsWith("https")) {
                    PayTask task = new PayTask(Main1Activity.this);
                    boolean isIntercepted = task.payInterceptorWithUrl(requestUrl, true, new H5PayCallback() {
                        @Override
                        public void onPayResult(final H5PayResultModel result) {
                            // A payment result without a return URL leaves the page as it is.
                            // Otherwise the load is moved to the UI thread, since WebView calls
                            // must run on its own thread.
                            final String url = result.getReturnUrl();
                            if (!TextUtils.isEmpty(url)) {

                                Main1Activity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.loadUrl(url);
                                    }
                                });

                            }
                        }
                    });
                    if (!isIntercepted) {
                        // The host check is an exact string match, so a subdomain of HOST_DOMAIN's
                        // host counts as outside and opens externally.
                        if (Uri.parse(HOST_DOMAIN).getHost().equals(Uri.parse(requestUrl).getHost())) {
                            view.loadUrl(requestUrl);
                        } else {
                            //站外链接用浏览器打开，不把JS接口交给外部页面
                            new JavaScriptInterface().tapOpenUrl(requestUrl);
                        }
                    }
                }
                return true;
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("appdebugurl", url + "---");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("appdebugurl", url + "---");
                // Keeps the address of the last page that finished loading.
                currentUrl = url;
            }
        });


        // The three openFileChooser overloads have no @Override. Each one stores a single-Uri
        // callback and opens an image-only GET_CONTENT chooser that reports with
        // FILECHOOSER_RESULTCODE.
        web_view.setWebChromeClient(new WebChromeClient() {
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                Main1Activity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The earlier request is finished with null before this callback replaces it.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;
                // The intent is built from the file input's own settings, such as its accepted
                // types.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    uploadMessage = null;
                    Toast.makeText(getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                Main1Activity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {

                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                Main1Activity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }
        });

    }

    /**
     * Called from the bridge's startRecording, off the main thread. The recorder is created only
     * if none exists. Its setup follows the order MediaRecorder requires: source, format, encoder,
     * output file, prepare, start. A step out of order throws IllegalStateException, and an I/O
     * problem in prepare throws IOException; both are only logged, and the page gets no
     * startRecordingCallback. On success the recording goes to an .m4a file named from the current
     * time in app-private storage. The page is told through a load posted to the WebView.
     */
    public void startRecord() {

        if (mMediaRecorder == null)
            mMediaRecorder = new MediaRecorder();
        try {
            // 设置声音来源为麦克风
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            // 设置输出文件的格式
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 设置 文件名
            fileName = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".m4a";
            File dir = getFilesDir();

            // audioSaveDir is replaced by the private files directory path, so the initial
            // "audiotmp" value is never used as a path.
            audioSaveDir = dir.getPath();
            FileUtils.createOrExistsDir(audioSaveDir);
            filePath = audioSaveDir + "/" + fileName;
            // 设置输出文件
            mMediaRecorder.setOutputFile(filePath);
            // 准备并启动
            mMediaRecorder.prepare();
            Log.e("string........... info=>", filePath);
            mMediaRecorder.start();
            Log.e("startRecordingCallback info=>", "startRecordingCallback");
            web_view.post(new Runnable() {
                @Override
                public void run() {
                    web_view.loadUrl("javascript:startRecordingCallback()");
                }
            });
        } catch (IllegalStateException e) {
            Log.i("audiorecording", "call startAmr(File mRecAudioFile) failed!" + e.getMessage());
        } catch (IOException e) {
            Log.i("audiorecording", "call startAmr(File mRecAudioFile) failed!" + e.getMessage());
        }
    }

    /**
     * stop() throws a RuntimeException when nothing usable was recorded, for example right after
     * start. A missing recorder throws NullPointerException, which is also a RuntimeException. In
     * that case the catch resets and releases any recorder, deletes the partial file and clears
     * filePath. Only the state "stop" uploads; any other value stops the recording and keeps the
     * file without sending it.
     */
    public void stopRecord(String state) {

        try {
            mMediaRecorder.stop();
            mMediaRecorder.release();
            if (state.equals("stop"))
                uploadFile(filePath);

            mMediaRecorder = null;
            filePath = "";
        } catch (RuntimeException e) {
            Log.e("audiorecording", e.toString());
            if (mMediaRecorder != null) {
                mMediaRecorder.reset();
                mMediaRecorder.release();
            }
            mMediaRecorder = null;
            File mRecAudioFile = new File(filePath);
            if (mRecAudioFile.exists()) {
                mRecAudioFile.delete();
            }
            filePath = "";
        }

    }

    /**
     * Sends one multipart form part named "file" with the audio file, asynchronously. OkHttp runs
     * the callbacks on its own worker thread, so the page call is posted to the WebView. The local
     * file is deleted after success or failure, and the activity field filePath, not this
     * parameter, is reset.
     */
    private void uploadFile(String filePath) {
        OkHttpClient okHttpClient = new OkHttpClient();
        File file = new File(filePath);
        RequestBody body = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), body) //file是服务器的字段，file.getName()是文件名称
                .build();

        Request request = new Request.Builder()
                .url(HTTP_API_URL + "uploadvoice")
                .post(requestBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("上传失败", e.toString());
                if (file.exists()) {
                    file.delete();
                }
                Main1Activity.this.filePath = "";
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("res", "上传成功");
                // OkHttp calls onResponse for any HTTP reply, including error statuses, so the raw
                // body text is treated as the voice id whatever the status. For example, a body of
                // 57 produces stopRecordingCallback('voiceid|57').
                String voiceid = response.body().string();

                Log.e("stopRecordingCallback info=>", "stopRecordingCallback=>voiceid" + voiceid);
                final String url = "javascript:stopRecordingCallback('voiceid|" + voiceid + "')";
                web_view.post(new Runnable() {
                    @Override
                    public void run() {
                        web_view.loadUrl(url);
                    }
                });
                if (file.exists()) {
                    file.delete();
                }
                Main1Activity.this.filePath = "";
            }
        });
    }

    private void startLocation() {
        // The criteria leave altitude and bearing out and allow cost; getBestProvider chooses the
        // provider from them.
        Criteria criteria = new Criteria(); //资源精细度
        criteria.setAltitudeRequired(false);//不要求海拔
        criteria.setBearingRequired(false);//不要求方位
        criteria.setCostAllowed(true);//允许有花费
        // 获取位置管理服务
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {//地理位置发生改变
                updateShow(location); //更新所在位置
                // The listener removes itself after the first fix, so each startLocation call
                // sends at most one location to the page.
                lm.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                //位置状态发生改变
            }

            @Override
            public void onProviderEnabled(String provider) {
                //provider被用户打开
            }

            @Override
            public void onProviderDisabled(String provider) {
                //provider被用户关闭
            }
        };
        String provider = lm.getBestProvider(criteria, true);
        // With enabledOnly true, getBestProvider returns null when no matching provider is on;
        // then nothing is requested and the page gets no getLocationCallBack.
        if (provider != null) {
            // Asks for updates every 1000 ms with no minimum distance; with the self-removal
            // above, only the first fix matters.
            lm.requestLocationUpdates(provider, 1000, 0, listener);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 200, the location request from getLocation, is acted on. The audio request
        // (code 10) and the storage request (REQUEST_PERMISSION_CODE) go only to super, so after a
        // grant the page must call startRecording again. Index 0 is read because each request asks
        // for a single permission.
        if (requestCode == 200) {
            //权限通过
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocation();//启动定位
            } else {
                Toast.makeText(this, "未开启定位权限,请手动到设置去开启权限", Toast.LENGTH_LONG).show();
            }
        }
    }

    public static boolean isKeyboardShown(View rootView) {

        // Compares the bottom of the visible window area with the full root height. For example,
        // with height 2000 and a visible bottom of 1200, the difference is 800, which is above 300
        // (15%), so the result is true. With a bottom of 1950 the difference is 50, so it is
        // false.
        Rect r = new Rect();


        rootView.getWindowVisibleDisplayFrame(r);

        int screenHeight = rootView.getRootView().getHeight();
        int heightDiff = screenHeight - r.bottom;
        return heightDiff > screenHeight * 0.15;
    }

    public static int getKeyboardHeight(View rootView) {
        // Same difference as isKeyboardShown but without the 15% threshold; in the 2000/1200
        // example it returns 800.
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int screenHeight = rootView.getRootView().getHeight();
        return screenHeight - r.bottom;

    }

    private void updateShow(Location location) {
        // A null location sends nothing. Longitude is sent without its sign: a fix at -3.5
        // longitude and 40.1 latitude becomes "3.5|40.1". The value is stored in PublocationString
        // and delivered to getLocationCallBack on the WebView's thread.
        if (location != null) {
            double longitude = location.getLongitude();
            if (longitude <= 0) {
                longitude = location.getLongitude() * -1;
            }

            String locationString = longitude + "|" + location.getLatitude();
            Log.i("callbacklocation", locationString);
            this.PublocationString = locationString;
            final String url = "javascript:getLocationCallBack('" + locationString + "')";
            web_view.post(new Runnable() {
                @Override
                public void run() {
                    web_view.loadUrl(url);
                }
            });

        }
    }

    //打开定位设置
    private void openGPS() {  //不带监听的启动
        // Opens the system location settings. Request code 0 matches no branch of onActivityResult
        // on Lollipop and later, so the result is ignored.
        Intent gpsIntent = new Intent();
        gpsIntent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
        startActivityForResult(gpsIntent, 0);
    }

    //确认gps可用
    private boolean isGpsAble(LocationManager locationManager) {
        // Only the GPS provider is checked, so a device with only network location on counts as
        // off.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    //对要传递的参数进行URLEncoer.encode编码
    public String urlEncode(String url) {
        // UTF-8 is always supported, so the catch branch returning the raw text does not run in
        // practice. Example: "a b&c" becomes "a+b%26c".
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return url;
        }
    }

    //转义反斜杠、单引号和百分号（javascript:链接会先做百分号解码），供拼入javascript:链接的单引号字符串
    private static String escapeJs(String value) {
        // Backslashes must be doubled first; otherwise the backslashes added before quotes would
        // be doubled again. Example: it's 50% becomes it\'s 50%25.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("%", "%25");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);

    }

    //扫一扫start
    public void doScan() {
        // Starts the scanner activity; its result arrives in onActivityResult under
        // QRCODE_SCAN_RESULTCODE.
        new IntentIntegrator(this)
                .initiateScan();

    }

    //判断应用是否已安装
    private boolean isAvailable(String packageName) {
        Log.e("packageName", packageName);
        final PackageManager packageManager = getPackageManager();//获取packagemanager
        // Lists every installed package and checks for an exact name match in that list.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();//用于存储所有已安装程序的包名
        //从pinfo中将包名字逐一取出，压入pName list中
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                pName.add(pinfo.get(i).packageName);
            }
        }
        return pName.contains(packageName);//判断对应的包名是否存在于该list中
    }

    /**
     * 高德地图导航
     */
    private void openGaode(String address, double lon, double lat) {
        Log.e("in open", "gd");
        // Opens the route planner by URI. The method takes (address, lon, lat), but the URI puts
        // latitude in dlat and longitude in dlon, and the place name is URL-encoded.
        if (isAvailable("com.autonavi.minimap")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            String uri = "androidamap://route/plan/?dlat=" + lat
                    + "&dlon=" + lon + "&dname=" + urlEncode(address) + "&dev=0&t=0";
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        } else {
            Toast.makeText(this, "尚未安装高德地图", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 百度地图导航
     */
    private void openBaidu(String address, double lon, double lat) {
        Log.e("in open", "gd");
        // Destination is built as the encoded name plus "latlng:lat,lon", with coord_type
        // declaring the coordinates as WGS84.
        if (isAvailable("com.baidu.BaiduMap")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            String uri = "baidumap://map/direction?" +
                    "origin=我的位置" +
                    "&destination=name:" + urlEncode(address) + "|latlng:" + lat + "," + lon +
                    "&coord_type=wgs84&mode=driving" +
                    "&src=andr.baidu.openAPIdemo";
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        } else {
            Toast.makeText(this, "尚未安装百度地图", Toast.LENGTH_LONG).show();
        }
    }

    private void openTengxun(String address, double lon, double lat) {
        Log.e("in open", "tx");
        // The destination coordinate is "lat,lon" in tocoord, and the encoded address goes in
        // "to".
        if (isAvailable("com.tencent.map")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            String uri = "qqmap://map/routeplan?type=drive&policy=0" +
                    "&from=我的位置&fromcoord=CurrentLocation" +
                    "&to=" + urlEncode(address) + "&tocoord=" + lat + "," + lon +
                    "&referer=YOUR_TENCENT_MAP_KEY";
            intent.setData(Uri.parse(uri));
            startActivity(intent);
        } else {
            Toast.makeText(this, "尚未安装腾讯地图", Toast.LENGTH_LONG).show();
        }
    }

    //处理返回上一页和支付回跳事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAction(String action) {
        // Every String posted on the default EventBus reaches this method on the main thread.
        // "back" moves the WebView back one page if it has history. "start" loads
        // DisplayUtil.return_url_1, which tapBuy sets from the payment JSON. Other strings are
        // ignored.
        if (action.equals("back")) {
            Log.e("appdebug", "back");
            if (web_view.canGoBack()) {
                web_view.goBack();
            }
        }
        if (action.equals("start")) {
            Log.d("payreturn", "DisplayUtil.return_url_1=" + DisplayUtil.return_url_1);
            web_view.loadUrl(DisplayUtil.return_url_1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)//必须加 必须加
    public void onFinish(final AppEvent.Finish finish) {
        Log.e("appdebug", finish.returnUrl + "gggg");
        // Stores the return URL carried by the finish event.
        this.returnUrl = finish.returnUrl;
    }


    //重写onKeyDown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when there is none does the default
        // handling apply.
        if (keyCode == KeyEvent.KEYCODE_BACK && web_view.canGoBack()) {  //表示按返回键 时的操作
            web_view.goBack();   //后退
            return true;    //已处理
        }
        return super.onKeyDown(keyCode, event);
    }

    // 检查新版本
    public void checkVersion() {
        // Each call starts a new thread. The GET sends edition 133 with 5-second connect and read
        // timeouts. The body is read line by line and joined without line breaks. Only when the
        // JSON's "status", turned into a string, equals "200" (so a number 200 or a string "200"
        // both pass) is its "data" string sent to handler as message 10. Any exception is only
        // logged, so a manual check that fails shows no toast.
        Log.e("statusbar------------>", "staring checkVersion------------");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL geturl = new URL(HTTP_UPDATE_URL + "?edition=133");
                    Log.e("geturl", HTTP_UPDATE_URL);
                    HttpsURLConnection connection = (HttpsURLConnection) geturl.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("GET");
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    int code = connection.getResponseCode();
                    if (code == 200) {
                        System.out.println(code);
                        InputStream is = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuffer sb = new StringBuffer();
                        String str = null;
                        while ((str = reader.readLine()) != null) {
                            sb.append(str);
                        }
                        Log.i("jsondata", sb.toString());
                        JSONObject jsonObject = new JSONObject(sb.toString());
                        if (jsonObject.get("status").toString().equals("200")) {
                            Message msg = Message.obtain(handler, 10, jsonObject.getString("data"));
                            handler.sendMessage(msg);
                        }
                    } else {
                        System.out.println(code);
                    }
                    connection.disconnect();

                } catch (Exception e) {
                    Log.e("e:", String.valueOf(e));
                }

            }
        }).start();
    }

    /**
     * Handled by handler as a no-op, together with SHOW_LOADING and HIDE_LOADING.
     */
    public static final int FAIL_REQUEST = 0x2;

    /**
     * Built during field setup on the thread that creates the activity, so messages are handled on
     * the main thread. Codes 2, 3 and 4 are ignored, and 10 carries version data. Every other code
     * goes to setStatusBarColor, including 918, which setBarColor sends for unknown names.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HIDE_LOADING:
                case SHOW_LOADING:
                case FAIL_REQUEST:
                    break;
                case 10:
                    resultMap = ResponseParse.parseMapData(msg.obj.toString());
                    // An edition above 133 opens the update flow. For example, 134 shows the
                    // dialog, while 133 or less shows the "latest" toast only when SHOW_CHECKVER
                    // is 1.
                    if (resultMap.getInt("edition") > 133) {
                        DownloadBuilder builder = AllenVersionChecker
                                .getInstance()
                                .downloadOnly(
                                        createUIData("请升级版本",
                                                resultMap.getString("url"),
                                                resultMap.getString("edition"))
                                );

                        // Uses the custom version dialog with isForce false and the custom
                        // progress dialog. The download listener callbacks are empty.
                        // executeMission then starts the library's flow from this activity.
                        builder.setCustomVersionDialogListener(createCustomDialog(false))
                                .setCustomDownloadingDialogListener(createCustomDownloadingDialog())
                                .setDirectDownload(false).setForceRedownload(true)
                                .setApkDownloadListener(
                                        new APKDownloadListener() {
                                            @Override
                                            public void onDownloading(int progress) {
                                            }

                                            @Override
                                            public void onDownloadSuccess(File file) {

                                            }

                                            @Override
                                            public void onDownloadFail() {

                                            }

                                        }
                                ).setShowDownloadingDialog(true);
                        builder.executeMission(Main1Activity.this);


                    } else if (SHOW_CHECKVER == 1) {
                        Log.e("checkver", "is new");
                        Toast.makeText(Main1Activity.this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                    }

                    break;
                default:
                    // Unmatched codes such as 918 land here and get the default style, as in case
                    // 919.
                    setStatusBarColor(Main1Activity.this, msg.what);

            }
        }
    };

    public void setStatusBarColor(Activity activity, int status) {
        // The defaults are colorUser with light icons, so any code not listed behaves like 919.
        // Codes 919 to 922 pick a color with light icons, and 924 picks white with dark icons. 923
        // keeps the defaults but skips the color, because it takes the full-screen branch.
        int statusBarColor = R.color.colorUser;
        boolean isFullScreen = false;
        switch (status) {
            case 919:
                statusBarColor = R.color.colorUser;
                isFullScreen = false;
                break;
            case 920:
                statusBarColor = R.color.colorCulture;
                isFullScreen = false;
                break;
            case 921:
                statusBarColor = R.color.colorWallet;
                isFullScreen = false;
                break;
            case 922:
                statusBarColor = R.color.colorTeam;
                isFullScreen = false;
                break;
            case 923:
                break;
            case 924:
                statusBarColor = R.color.colorWhite;
                isFullScreen = true;
                break;
            default:

        }
        //全屏
        if (status == 923) {
            //正确的参数写法，防止类型转换失败
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) web_view.getLayoutParams();
            // The cast requires the WebView's parent in activity_main to be a LinearLayout. A
            // margin of 0 lets the page reach the top edge, under a status bar that is given no
            // color.
            layoutParams.topMargin = 0;

            web_view.setLayoutParams(layoutParams);
            ImmersionBar.with(activity)
                    .reset()
                    .navigationBarEnable(false)
                    .statusBarDarkFont(false)
                    .navigationBarDarkIcon(false)
                    .init();
            Log.e("statusbar", "home");
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) web_view.getLayoutParams();
            // The margin keeps the page below the status bar. Each branch starts with reset(), so
            // a color set earlier does not carry over.
            layoutParams.topMargin = pdheight;
            Log.e("height", "" + pdheight);
            web_view.setLayoutParams(layoutParams);
            ImmersionBar.with(activity)
                    .reset()
                    .statusBarColor(statusBarColor)
                    .navigationBarEnable(false)
                    .statusBarDarkFont(isFullScreen)
                    .navigationBarDarkIcon(isFullScreen)
                    .init();
        }

    }

    /**
     * 自定义版本更新
     */
    private CustomVersionDialogListener createCustomDialog(final boolean isForce) {
        // isForce sets both cancel flags. The handler passes false, so the dialog cannot be closed
        // by touching outside or pressing back, and the cancel view is made visible as the way to
        // decline. The content and title come from createUIData.
        return (context, versionBundle) -> {

            Dialog dialog = new MyDialog(context, R.style.MyDialog, R.layout.dialog_my_layout);
            TextView textView = dialog.findViewById(R.id.tv_msg);
            textView.setText(versionBundle.getContent());
            TextView textVersion = dialog.findViewById(R.id.tvVersion);
            textVersion.setText(versionBundle.getTitle());
            dialog.setCanceledOnTouchOutside(isForce);
            dialog.setCancelable(isForce);
            TextView txtCancel = dialog.findViewById(R.id.versionchecklib_version_dialog_cancel);
            txtCancel.setVisibility(View.VISIBLE);
            return dialog;
        };
    }

    /**
     * 自定义下载中对话框
     */
    private CustomDownloadingDialogListener createCustomDownloadingDialog() {
        return new CustomDownloadingDialogListener() {
            @Override
            public Dialog getCustomDownloadingDialog(Context context, int progress, UIData versionBundle) {
                // The progress dialog allows closing by an outside touch.
                Dialog dialog = new MyDialog(context, R.style.MyDialog,
                        R.layout.dialog_my_progress);
                dialog.setCanceledOnTouchOutside(true);
                return dialog;
            }

            @Override
            public void updateUI(final Dialog dialog, int progress, UIData versionBundle) {

                // Called with the download percentage; for example, 42 shows "42%" and fills the
                // bar to 42. The "jump" view is hidden, so its dismiss listener cannot be clicked.
                TextView textView = dialog.findViewById(R.id.tv_msg);
                ProgressBar pb = dialog.findViewById(R.id.pb);
                pb.setProgress(progress);
                textView.setText(progress + "%");
                TextView jump = dialog.findViewById(R.id.jump);
                jump.setVisibility(View.GONE);
                jump.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        };
    }

    public void sendHandlerMessage(int code, Handler handler) {
        // Sends a message with only its code, so bridge methods running off the main thread can
        // have the handler restyle the UI on the main thread.
        Message msg = new Message();
        msg.what = code;
        handler.sendMessage(msg);
    }

    private UIData createUIData(String title, String downloadUrl, String edition) {
        // The strings are swapped on purpose: the edition number becomes the title shown in
        // tvVersion, and the "please upgrade" text becomes the content shown in tv_msg.
        UIData uiData = UIData.create();
        uiData.setDownloadUrl(downloadUrl);
        uiData.setContent(title);
        uiData.setTitle(edition);
        return uiData;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the EventBus registration made in onCreate, so the bus no longer delivers events to
        // this activity once it is destroyed.
        EventBus.getDefault().unregister(this);//注销EventBus
    }

    private void checkPermission() {
        // On Android 11 and later, without all-files access, the system settings screen opens; the
        // method does not wait for the user before continuing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //判断是否有存储权限
            if (!Environment.isExternalStorageManager()) {
                //如果没有存储权限，请求打开存储权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivity(intent);
            }
        }

        // WRITE_EXTERNAL_STORAGE is also requested at runtime. The explanation toast appears only
        // when the system says a rationale should be shown, and the grant result goes only to
        // super in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请允许访问存储，方便保存图片", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
        } else {
            Log.e("appdebug", "checkPermission: 已经授权！");
        }
    }

    /**
     * 供网页调用的JS接口
     */
    private class JavaScriptInterface {

        /**
         * One instance is given to the WebView in onCreate, and shouldOverrideUrlLoading makes
         * extra instances only to call tapOpenUrl. Annotated methods run on the WebView's own
         * script thread, not the main thread, so their page callbacks are posted to web_view.
         */
        JavaScriptInterface() {
        }

        /**
         * 处理网页发起的支付请求
         */
        @JavascriptInterface
        public void tapBuy(String result) {
            // The argument is JSON whose "result" field is itself a JSON string, so it is parsed
            // twice. The return and user URLs and pay_type are stored in DisplayUtil for the later
            // "start" event. Type 1 opens NullActivity with the "data" JSON, type 7 launches a
            // mini program through IWXAPI, and type 8 opens an alipays: URI and then loads
            // user_url. Other types only store the URLs.
            Log.e("tapbuy", result);
            ExtendMap tbMap = ResponseParse.parseMapData(result);
            ExtendMap payMap = ResponseParse.parseMapData(tbMap.getString("result"));
            DisplayUtil.return_url_1 = payMap.getString("return_url");
            DisplayUtil.return_url_s = payMap.getString("user_url");
            DisplayUtil.pay_type_v = payMap.getInt("pay_type");
            PAY_BACK_URL = payMap.getString("return_url");
            if (DisplayUtil.pay_type_v == 1) {
                Intent intent = new Intent(Main1Activity.this, NullActivity.class);
                ExtendMap dataMap = ResponseParse.parseMapData(payMap.getString("data"));
                // DisplayUtil.type is taken from the nested "data" JSON before NullActivity
                // starts.
                DisplayUtil.type = dataMap.getInt("type");
                intent.putExtra("json", payMap.getString("data"));
                Log.e("gotopay:", payMap.getString("data"));
                startActivity(intent);
            } else if (DisplayUtil.pay_type_v == 7) {
                //微信小程序跳转
                final IWXAPI msgApi = WXAPIFactory.createWXAPI(Main1Activity.this, payMap.getString("appId"));
                final  WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = payMap.getString("miniAppId"); // 小程序原始id
                req.path = payMap.getString("path");           //拉起小程序页面的可带参路径，不填默认拉起小程序首页
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 打开正式版
                msgApi.sendReq(req);
            } else if (DisplayUtil.pay_type_v == 8) {//支付宝小程序跳转
                try {
                    // The page path is URL-encoded, so "pages/pay?id=5" becomes
                    // "pages%2Fpay%3Fid%3D5". If no app handles the scheme, startActivity throws
                    // and the catch shows the install toast.
                    Uri uri = Uri.parse("alipays://platformapi/startapp?appId=" + payMap.getString("miniAppId") + "&page=" + urlEncode(payMap.getString("path")));
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                    web_view.post(new Runnable() {
                        @Override
                        public void run() {
                            web_view.loadUrl(payMap.getString("user_url"));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(Main1Activity.this, "请先安装支付宝客户端", Toast.LENGTH_SHORT).show();
                }
            }

        }

        @JavascriptInterface
        public void tapQuit() {
            // Ends the whole process at once, so lifecycle callbacks such as onDestroy do not run.
            System.exit(0);
        }

        /**
         * 模拟按钮点击，检测软件版本
         */
        @JavascriptInterface
        public void tapCheckVer() {
            // Setting the flag before checking makes the handler report "already latest" to the
            // user.
            SHOW_CHECKVER = 1;
            checkVersion();
        }

        /*开始录音，未授权时先申请录音权限*/
        @JavascriptInterface
        public void startRecording() {
            Log.i("startRecording", "开始录音");
            // Without the permission, the method only requests it with code 10 and returns;
            // onRequestPermissionsResult does not start recording for that code.
            if (ActivityCompat.checkSelfPermission(Main1Activity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Main1Activity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 10);
            } else {
                startRecord();
            }
        }

        /*停止录音*/
        @JavascriptInterface
        public void stopRecording(String state) {
            Log.i("stopRecording", "停止录音");
            // Passing "stop" uploads the recording; any other value only ends it.
            stopRecord(state);
        }

        /*客户查询时取用户名*/
        @JavascriptInterface
        public void getRememberAP() {
            // Reads the whole file, joining lines without line breaks, escapes the text and sends
            // it to androidGetAPCallBack. Unlike the other getters, a missing file only prints a
            // trace, so the page gets no callback.
            BufferedReader br = null;
            try {
                FileInputStream fis = openFileInput(LOCAL_CACHE_USERNAME);
                br = new BufferedReader(new InputStreamReader(fis));
                StringBuffer sb = new StringBuffer();
                String tmpString = "";
                while ((tmpString = br.readLine()) != null) {
                    sb.append(tmpString);
                }
                if (sb.toString() != "") {
                    Log.e("androidGetAPCallBack", "read");
                    final String url = "javascript:androidGetAPCallBack('" + escapeJs(sb.toString()) + "')";
                    web_view.post(new Runnable() {
                        @Override
                        public void run() {
                            web_view.loadUrl(url);
                        }
                    });
                }


            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                if (br != null) {
                    try {
                        br.close();
                        br = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }



        /*客户查询时保存用户名*/
        @JavascriptInterface
        public void setRememberAP(String username) {

            Log.e("cacheUsername", LOCAL_CACHE_USERNAME);
            try {
                // MODE_PRIVATE replaces the file's contents on every call. Text is written with
                // the platform default charset, which the reader's InputStreamReader also uses.
                FileOutputStream out = openFileOutput(LOCAL_CACHE_USERNAME, MODE_PRIVATE);
                out.write(username.getBytes());
                out.close();
                Log.e("write", LOCAL_CACHE_USERNAME);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /*客户查询时取得摄像头权限*/
        @JavascriptInterface
        public void getCameraPrivileges() {
            // Same read pattern as getRememberAP, but a missing file sends 'NOTALLOW' to
            // androidCameraPCallBack. Other I/O errors send nothing.
            BufferedReader br = null;
            try {
                FileInputStream fis = openFileInput(LOCAL_CACHE_CAMERA);
                br = new BufferedReader(new InputStreamReader(fis));
                StringBuffer sb = new StringBuffer();
                String tmpString = "";
                while ((tmpString = br.readLine()) != null) {
                    sb.append(tmpString);
                }
                if (sb.toString() != "") {
                    Log.e("androidCameraPCallBack", sb.toString());
                    final String url = "javascript:androidCameraPCallBack('" + escapeJs(sb.toString()) + "')";
                    web_view.post(new Runnable() {
                        @Override
                        public void run() {
                            web_view.loadUrl(url);
                        }
                    });
                }


            } catch (FileNotFoundException e) {
                e.printStackTrace();
                final String url = "javascript:androidCameraPCallBack('NOTALLOW')";
                web_view.post(new Runnable() {
                    @Override
                    public void run() {
                        web_view.loadUrl(url);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                if (br != null) {
                    try {
                        br.close();
                        br = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        /*客户查询时保存摄像头权限*/
        @JavascriptInterface
        public void setCameraPrivileves(String cp) {
            try {
                // Overwrites the stored camera value with whatever text the page passes;
                // getCameraPrivileges sends it back unchanged.
                FileOutputStream out = openFileOutput(LOCAL_CACHE_CAMERA, MODE_PRIVATE);
                out.write(cp.getBytes());
                out.close();
                Log.e("write", cp);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /*客户查询时取得位置权限*/
        @JavascriptInterface
        public void getLOCPRIVILEGES() {
            // A missing file sends 'NOTALLOW' to androidGetLOCPCallBack; otherwise the stored text
            // is sent escaped.
            BufferedReader br = null;
            try {
                FileInputStream fis = openFileInput(LOCAL_CACHE_PRIVILEGES);
                br = new BufferedReader(new InputStreamReader(fis));
                StringBuffer sb = new StringBuffer();
                String tmpString = "";
                while ((tmpString = br.readLine()) != null) {
                    sb.append(tmpString);
                }
                if (sb.toString() != "") {
                    Log.e("androidGetLOCPCallBack", sb.toString());
                    final String url = "javascript:androidGetLOCPCallBack('" + escapeJs(sb.toString()) + "')";
                    web_view.post(new Runnable() {
                        @Override
                        public void run() {
                            web_view.loadUrl(url);
                        }
                    });
                }


            } catch (FileNotFoundException e) {
                e.printStackTrace();
                final String url = "javascript:androidGetLOCPCallBack('NOTALLOW')";
                web_view.post(new Runnable() {
                    @Override
                    public void run() {
                        web_view.loadUrl(url);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                if (br != null) {
                    try {
                        br.close();
                        br = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        /*客户查询时保存位置权限*/
        @JavascriptInterface
        public void setLOCPRIVILEGES(String lp) {
            try {
                // Overwrites the stored location value; getLOCPRIVILEGES returns it.
                FileOutputStream out = openFileOutput(LOCAL_CACHE_PRIVILEGES, MODE_PRIVATE);
                out.write(lp.getBytes());
                out.close();
                Log.e("write", lp);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        /*客户查询时取得存储权限*/
        @JavascriptInterface
        public void getDISKPRIVILEGES() {
            // Storage-permission value read back to androidGetDISKCallBack, with 'NOTALLOW' when
            // nothing has been saved yet.
            BufferedReader br = null;
            try {
                FileInputStream fis = openFileInput(LOCAL_CACHE_DISKALLOW);
                br = new BufferedReader(new InputStreamReader(fis));
                StringBuffer sb = new StringBuffer();
                String tmpString = "";
                while ((tmpString = br.readLine()) != null) {
                    sb.append(tmpString);
                }
                if (sb.toString() != "") {
                    Log.e("androidGetDISKCallBack", sb.toString());
                    final String url = "javascript:androidGetDISKCallBack('" + escapeJs(sb.toString()) + "')";
                    web_view.post(new Runnable() {
                        @Override
                        public void run() {
                            web_view.loadUrl(url);
                        }
                    });
                }


            } catch (FileNotFoundException e) {
                e.printStackTrace();
                final String url = "javascript:androidGetDISKCallBack('NOTALLOW')";
                web_view.post(new Runnable() {
                    @Override
                    public void run() {
                        web_view.loadUrl(url);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                if (br != null) {
                    try {
                        br.close();
                        br = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        /*客户查询时保存存储权限*/
        @JavascriptInterface
        public void setDISKRIVILEGES(String cp) {
            try {
                // Overwrites the stored storage-permission value that getDISKPRIVILEGES reads.
                FileOutputStream out = openFileOutput(LOCAL_CACHE_DISKALLOW, MODE_PRIVATE);
                out.write(cp.getBytes());
                out.close();
                Log.e("write", cp);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /*刷新当前页面时获取上次token值*/
        @JavascriptInterface
        public void getToken() {
            // A missing token file answers callGetToken with an empty string, so the page hears
            // back before any token is saved. A read error after opening sends nothing.
            BufferedReader br = null;
            try {

                FileInputStream fis = openFileInput(LOCAL_CACHE_TOKEN);
                br = new BufferedReader(new InputStreamReader(fis));
                StringBuffer sb = new StringBuffer();
                String tmpString = "";
                while ((tmpString = br.readLine()) != null) {
                    sb.append(tmpString);
                }
                if (sb.toString() != "") {
                    Log.e("callGetToken", "read");
                    final String url = "javascript:callGetToken('" + escapeJs(sb.toString()) + "')";
                    web_view.post(new Runnable() {
                        @Override
                        public void run() {
                            web_view.loadUrl(url);
                        }
                    });
                }


            } catch (FileNotFoundException e) {
                e.printStackTrace();
                web_view.post(new Runnable() {
                    @Override
                    public void run() {
                        web_view.loadUrl("javascript:callGetToken('')");
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                if (br != null) {
                    try {
                        br.close();
                        br = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /*当前页面存入token值*/
        @JavascriptInterface
        public void setToken(String token) {
            try {
                // The token lasts across app restarts in private storage until the next setToken.
                FileOutputStream out = openFileOutput(LOCAL_CACHE_TOKEN, MODE_PRIVATE);
                out.write(token.getBytes());
                out.close();
                Log.e("write", LOCAL_CACHE_TOKEN);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 模拟按钮点击，刷新页面
         */
        @JavascriptInterface
        public void refreshSite() {
            // A new random number is added each time, and clearCache(true) also removes
            // disk-cached files before the start page reloads. Unlike onCreate, this never adds
            // the message-list fragment.
            final String url = HOST_DOMAIN + "?uuid=" + getAndroidID(Main1Activity.this) + "&mr=" + Math.random();
            web_view.post(new Runnable() {
                @Override
                public void run() {
                    web_view.clearCache(true);
                    web_view.loadUrl(url);
                }
            });

        }

        /*扫描二维码*/
        @JavascriptInterface
        public void scanQrcode() {
            // The scan result comes back through onActivityResult to androidScanCallBack.
            doScan();


        }

        @JavascriptInterface
        public void checkKeyboard() {//获取窗口的根视图
            // Both heights are measured on the WebView's window and passed to setKeybordHeight as
            // strings, for example '800','2000'.
            View rootView = getWindow().getDecorView().findViewById(R.id.web_view);
            int screenHeight = rootView.getRootView().getHeight();
            boolean isVisible = isKeyboardShown(rootView);
            int keyboardHeight = getKeyboardHeight(rootView);
            Log.e("keyboard info=>", "keyboardHeight=>" + keyboardHeight + " isKeyboardShown=>" + isVisible);
            final String url = "javascript:setKeybordHeight('" + keyboardHeight + "','" + screenHeight + "')";
            web_view.post(new Runnable() {
                @Override
                public void run() {
                    web_view.loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void getNowVersion() {
            web_view.post(new Runnable() {
                @Override
                public void run() {
                    // The version string is fixed here, apart from the edition number 133 used by
                    // checkVersion and the handler.
                    web_view.loadUrl("javascript:setNowVersion('1.3.3')");
                }
            });
        }

        @JavascriptInterface
        public void hiddenKeyboard() {
            //隐藏键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Does nothing when no view has focus.
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                //关闭软键盘
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }

        /*获取地址信息*/
        @JavascriptInterface
        public void getLocation() {
            Log.e("startlocation", "-->");
            // When GPS is off, a toast appears and the settings open, but the method still goes on
            // to the permission step.
            if (!isGpsAble(lm)) {

                Toast.makeText(Main1Activity.this, "请打开定位权限", Toast.LENGTH_SHORT).show();
                openGPS();
            }
            // With permission, location starts now. Otherwise request code 200 leads to
            // startLocation in onRequestPermissionsResult once granted.
            if (ContextCompat.checkSelfPermission(Main1Activity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                //申请权限，第三个参数为请求码
                ActivityCompat.requestPermissions(Main1Activity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
            } else {
                startLocation();
            }
        }

        /*调用地图导航*/
        @JavascriptInterface
        public void openNav(String navtext) {
            Log.e("navtext", navtext);
            // The text is split on "|", which is escaped because split takes a regular expression.
            // Field 0 picks the app, 4 is the place name, 5 the longitude and 6 the latitude;
            // fields 1 to 3 are not read. Example: "gaode|x|x|x|Station|116.4|39.9" calls
            // openGaode("Station", 116.4, 39.9). Fewer than seven fields throws an index error,
            // and an unknown type does nothing.
            String[] nav = navtext.split("\\|");
            String type = nav[0];
            if (type.equals("gaode")) {
                openGaode(nav[4], Double.parseDouble(nav[5]), Double.parseDouble(nav[6]));
            } else if (type.equals("baidu")) {
                openBaidu(nav[4], Double.parseDouble(nav[5]), Double.parseDouble(nav[6]));
            } else if (type.equals("tengxun")) {
                openTengxun(nav[4], Double.parseDouble(nav[5]), Double.parseDouble(nav[6]));
            }
        }

        /*设置状态栏颜色*/
        @JavascriptInterface
        public void setBarColor(String colortext) {
            Log.e("colortext", colortext);
            // Maps names to handler codes: colorUser 919, colorCulture 920, colorWallet 921,
            // colorTeam 922, colorHome 923, colorWhite 924. Any other name sends 918, which takes
            // the default style.
            if (colortext.equals("colorCulture")) {
                Log.e("culture", "2");
                sendHandlerMessage(920, handler);
            } else if (colortext.equals("colorWallet")) {
                sendHandlerMessage(921, handler);
            } else if (colortext.equals("colorTeam")) {
                sendHandlerMessage(922, handler);
            } else if (colortext.equals("colorUser")) {
                Log.e("user", "2");
                sendHandlerMessage(919, handler);
            } else if (colortext.equals("colorWhite")) {
                Log.e("user", "2");
                sendHandlerMessage(924, handler);
            }else if(colortext.equals("colorHome")){
                Log.e("user", "home");
                sendHandlerMessage(923, handler);
            }else {
                sendHandlerMessage(918, handler);
            }
        }

        /*复制*/
        @JavascriptInterface
        public void tapCopy(String textv) {
            ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); // 获取剪贴板管理器
            // Replaces the clipboard's main clip with the plain text under the label "label".
            clip.setPrimaryClip(ClipData.newPlainText("label", textv));
            Toast.makeText(Main1Activity.this, "内容已复制到粘贴板", Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void callPhone(String number) {
            Log.e("callPhone", number);

            // ACTION_DIAL only opens the dialer with the number filled in; it places no call and
            // needs no call permission.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);

        }

        //用浏览器打开网页地址
        @JavascriptInterface
        public void tapOpenUrl(String url) {
            // Any failure, such as no app for the URI, is printed and otherwise ignored.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        //微信小程序
        @JavascriptInterface
        public void tapWeixinPay( String appid,String username,String path) {
            Log.e("wxpay",appid+" >> "+username+" >> "+path);
            // Does the same mini-program launch as tapBuy's pay_type 7, but takes the app id,
            // original id and path straight from the page.
            final IWXAPI msgApi = WXAPIFactory.createWXAPI(Main1Activity.this, appid);

            final WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();

            req.userName = username; // 小程序原始id
            req.path = path;          //拉起小程序页面的可带参路径，不填默认拉起小程序首页
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 打开正式版
            msgApi.sendReq(req);
            Log.e("minifq", "end");
        }

        public boolean hasPreferredApplication(Context context, Intent intent) {
            final PackageManager pm = context.getPackageManager();
            ResolveInfo pi = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return !"android".equals(pi.activityInfo.packageName);
        }

        @JavascriptInterface
        public void openTeam(String string) {
            // Only logs; the argument is not used.
            Log.e("appdebug", "vaule2");
        }

        @JavascriptInterface
        public void saveImage(String url) {
            Log.e("appdebug", url);
            // Null or empty URLs stop with a toast. Otherwise the download starts right after
            // checkPermission, without waiting for the user's answer.
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(Main1Activity.this, "图片链接为空", Toast.LENGTH_SHORT).show();
                return;
            }
            checkPermission();
            SaveImageUtils.donwloadImg(Main1Activity.this, url);
        }
    }

    /**
     * Set by onFinish from the event's return URL.
     */
    String returnUrl = "";

    /**
     * Holds the latest version data parsed by the handler.
     */
    private ExtendMap<String, Object> resultMap = new ExtendMap<>();
    String currentUrl;

    @SuppressLint("HardwareIds")
    public String getAndroidID(Context context) {
        // A null ID becomes an empty string, so start URLs then carry an empty uuid.
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidID == null) {
            androidID = "";
        }
        return androidID;
    }

    /**
     * 扫描二维码/条码及文件选择回传
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null when this result isn't the scanner's, and null contents
        // mean the scan ended without data. The scan text is escaped together with the appended
        // newline. Since this runs on the main thread, loadUrl is called directly.
        if (requestCode == QRCODE_SCAN_RESULTCODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(
                    requestCode, resultCode, intent);
            if (result != null) {
                if (result.getContents() == null) {
                    Toast.makeText(this, "没有扫码到任何内容", Toast.LENGTH_SHORT).show();
                } else {
                    //扫描完成后可以在这里进行系统其他操作
                    String scanResult = result.getContents() + '\n';
                    // 转义后再拼入脚本，防止扫码内容注入脚本
                    scanResult = escapeJs(scanResult);
                    final String url = "javascript:androidScanCallBack('" + scanResult + "')";
                    web_view.loadUrl(url);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
            // On Lollipop and later, parseResult gives null for a cancelled pick, and that null
            // still answers the pending callback. Clearing uploadMessage afterwards keeps
            // onShowFileChooser from answering it again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if (requestCode == REQUEST_SELECT_FILE) {
                    if (uploadMessage == null) return;
                    uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    uploadMessage = null;
                }
            } else {
                // Below Lollipop only FILECHOOSER_RESULTCODE is handled. Any other request code,
                // such as openGPS's 0, shows the upload-failure toast.
                if (requestCode == FILECHOOSER_RESULTCODE) {
                    if (null == mUploadMessage) return;
                    Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;

                } else
                    Toast.makeText(getBaseContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
            }
        }
    }


}
