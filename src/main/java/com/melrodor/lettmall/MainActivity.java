/*
 * Launcher entry that opens Main1Activity in its "normal" mode, the shop home page, and then
 * closes itself.
 */
package com.melrodor.lettmall;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 启动页：打开商城首页
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, Main1Activity.class);
        intent.putExtra("web_view_url", "normal");
        startActivity(intent);
        // Finishing here keeps the launcher off the back stack, so Back from the shop leaves the
        // app.
        finish();
    }
}
