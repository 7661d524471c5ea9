/*
 * Runs an in-app payment from the JSON in the "json" extra, choosing the Alipay or WeChat SDK by
 * the static DisplayUtil.type set before this activity starts. Both payment paths end in payOver,
 * which posts "start" on EventBus and closes the activity. The exceptions are a WeChat request
 * that cannot be sent, which ends with a toast and no event, and any other type, which closes at
 * once.
 */
package com.melrodor.lettmall;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.melrodor.lettmall.utils.ExtendMap;
import com.melrodor.lettmall.utils.ResponseParse;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

/**
 * 应用内支付：按 DisplayUtil.type 调起支付宝（1）或微信（2），支付结束后回到订单页面
 */
public class NullActivity extends AppCompatActivity {

    //微信支付请求已发出，等用户回到应用
    private boolean wxPaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or non-object extra yields an empty map, so each field read below becomes "".
        ExtendMap<String, Object> data = ResponseParse.parseMapData(getIntent().getStringExtra("json"));
        if (DisplayUtil.type == 1) {
            aliPay(data.getString("orderInfo"));
        } else if (DisplayUtil.type == 2) {
            wxPay(data);
        } else {
            finish();
        }
    }

    /**
     * payV2 blocks until the Alipay screens return, so it runs off the main thread; its result is
     * only logged, and payOver runs whatever the result says.
     */
    private void aliPay(final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(NullActivity.this).payV2(orderInfo, true);
                Log.i("alipay", String.valueOf(result));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        payOver();
                    }
                });
            }
        }).start();
    }

    private void wxPay(ExtendMap<String, Object> data) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, data.getString("appid"));
        PayReq req = new PayReq();
        req.appId = data.getString("appid");
        req.partnerId = data.getString("partnerid");
        req.prepayId = data.getString("prepayid");
        req.packageValue = data.getString("package");
        req.nonceStr = data.getString("noncestr");
        req.timeStamp = data.getString("timestamp");
        req.sign = data.getString("sign");
        // sendReq reports whether the request reached WeChat; remembering that lets onRestart tell
        // a return from WeChat apart from any other restart.
        wxPaying = api.sendReq(req);
        if (!wxPaying) {
            Toast.makeText(this, "无法调起微信支付，请确认已安装微信", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Coming back to this activity after WeChat was opened counts as the end of the payment, with
     * no check of its outcome.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (wxPaying) {
            payOver();
        }
    }

    //支付结束：通知 Main1Activity 打开订单页面
    private void payOver() {
        EventBus.getDefault().post("start");
        finish();
    }
}
