/*
 * Stand-in for the update library com.allenliu.versionchecklib, which no registry here serves:
 * written from Main1Activity's calls, with only the members that it uses.
 */
package com.allenliu.versionchecklib.v2.callback;

import android.app.Dialog;
import android.content.Context;

import com.allenliu.versionchecklib.v2.builder.UIData;

/** Makes the dialog that offers the update; its commit view starts the download, its cancel view closes it. */
public interface CustomVersionDialogListener {
    Dialog getCustomVersionDialog(Context context, UIData versionBundle);
}
