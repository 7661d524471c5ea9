/*
 * Stand-in for the update library com.allenliu.versionchecklib, which no registry here serves:
 * written from Main1Activity's calls, with only the members that it uses.
 */
package com.allenliu.versionchecklib.v2.builder;

/** What the update dialogs show, and where the APK is downloaded from. */
public class UIData {
    private String downloadUrl;
    private String content;
    private String title;

    public static UIData create() {
        return new UIData();
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
