/*
 * Dialog that takes its theme and its whole content from the two resource ids passed to the
 * constructor.
 */
package com.melrodor.lettmall;

import android.app.Dialog;
import android.content.Context;

/**
 * 显示指定布局的对话框
 */
public class MyDialog extends Dialog {

    public MyDialog(Context context, int themeResId, int layoutResId) {
        super(context, themeResId);
        setContentView(layoutResId);
    }
}
