/*
 * Stand-in for the update library com.allenliu.versionchecklib, which no registry here serves:
 * written from Main1Activity's calls, with only the members that it uses.
 */
package com.allenliu.versionchecklib.v2.callback;

import android.app.Dialog;
import android.content.Context;

import com.allenliu.versionchecklib.v2.builder.UIData;

/** Makes the dialog shown while the update downloads, and shows the progress (0 to 100) in it. */
public interface CustomDownloadingDialogListener {
    Dialog getCustomDownloadingDialog(Context context, int progress, UIData versionBundle);

    void updateUI(Dialog dialog, int progress, UIData versionBundle);
}
