/*
 * Downloads one URL, preferring DownloadManager and falling back to an ACTION_VIEW intent when the
 * download directory is not writable, the service is missing or enqueueing throws. The constructor
 * derives the file name and local path from the URL. start() launches the download and registers
 * the task in DownloadCenter.tasks under its URL. currentStatus() and computeStatus() then report
 * its state, reusing DownloadManager's status codes plus 0 for an installed pkgName.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.network.NetworkUtils;

import java.io.File;

/** Download task of a single URL. */
public class DownloadTask {
    /**
     * Marks a download that has no DownloadManager id because it went to an intent; after start(),
     * requestId holds this value in that case.
     */
    private static final long INVALID_ID = -1;

    final String url;
    long requestId;
    String filePath;
    String fileName;
    String pkgName;

    /**
     * 1 and 2 match DownloadManager.STATUS_PENDING and STATUS_RUNNING; 0, returned for an
     * installed package, is not a DownloadManager code.
     */
    int status = 1;

    DownloadTask(@NonNull String url) {
        this.url = url;
        // Takes everything after the last slash: a URL ending in /files/game.apk gives game.apk,
        // and a URL with no slash gives the whole string because lastIndexOf returns -1.
        fileName = url.substring(url.lastIndexOf('/') + 1);
        filePath = AppContext.options().downloadDir() + File.separator + fileName;
    }

    public void start() {
        // Prefer DownloadManager, else hand the URL to the system.
        requestId = StorageUtils.isWritable(AppContext.options().downloadDir())
                ? enqueueDownload(url, fileName)
                : openWithIntent(url);
        // Set even when the intent fallback ran, so status 2 with a requestId of INVALID_ID means
        // the URL was handed to another app.
        status = 2;
        DownloadCenter.tasks.put(url, this);
        Logger.info("Download start: %s, %s, %s", url, requestId, fileName);
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public int currentStatus() {
        if (!TextUtils.isEmpty(pkgName) && AppUtils.isPackageInstalled(pkgName))
            return 0/*installed*/;

        // A finished download whose file is gone falls back to the initial status.
        if (status == DownloadManager.STATUS_SUCCESSFUL && (filePath == null || !new File(filePath).exists()))
            return 1;
        return status;
    }

    public String getUrl() {
        return url;
    }

    @NonNull
    @Override
    public String toString() {
        return "DownloadTask{" +
                "url='" + url + '\'' +
                ", requestId=" + requestId +
                ", filepath='" + filePath + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", status=" + status +
                '}';
    }

    private static long enqueueDownload(String url, String filename) {
        // Get service of DownloadManager.
        final DownloadManager dm = (DownloadManager) AppContext.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        // Request for downloading.
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // Uses the same fileName the constructor computed, inside the downloadDirName subfolder of
        // the app's external files directory.
        request.setDestinationInExternalFilesDir(AppContext.getContext(),
                File.separator + AppContext.options().downloadDirName + File.separator, filename);
        request.setDescription(
                ResourceUtils.getStringById(
                        ResourceUtils.getStringResId("m4399_download_message_download_dir")
                )
        );
        request.addRequestHeader("User-Agent", NetworkUtils.getUserAgent());
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                                              | DownloadManager.Request.NETWORK_WIFI);
        request.setVisibleInDownloadsUi(true);

        long requestId = INVALID_ID;

        // A null service and any exception from enqueue both route to the view intent, so the
        // caller always gets either a real id or INVALID_ID.
        try {
            if (dm != null) {
                requestId = dm.enqueue(request);
            } else {
                Logger.warn("DownloadManager invalid, use system intent instead");
                requestId = openWithIntent(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn("Downloading by DownloadManager failed, use system intent instead");
            requestId = openWithIntent(url);
        }

        return requestId;
    }

    private static long openWithIntent(String url) {
        // Download with system browser
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed when startActivity is called from a context that is not an Activity;
        // NO_HISTORY keeps the opened activity out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
        return INVALID_ID;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Applies the same rules as currentStatus(), which behaves like computeStatus(false); passing
     * true skips the installed check so a caller sees the download state of an installed package.
     */
    public int computeStatus(boolean ignoreInstalled) {
        if (!ignoreInstalled && !TextUtils.isEmpty(pkgName) && AppUtils.isPackageInstalled(pkgName))
            return 0/*installed*/;

        // A finished download whose file is gone falls back to the initial status.
        if (status == DownloadManager.STATUS_SUCCESSFUL && (filePath == null || !new File(filePath).exists()))
            return 1;
        return status;
    }
}
