/*
 * Stand-in for the update library com.allenliu.versionchecklib, which no registry here serves:
 * written from Main1Activity's calls, with only the members that it uses.
 */
package com.allenliu.versionchecklib.callback;

import java.io.File;

/** Hears how the update's download goes. */
public interface APKDownloadListener {
    void onDownloading(int progress);

    void onDownloadSuccess(File file);

    void onDownloadFail();
}
