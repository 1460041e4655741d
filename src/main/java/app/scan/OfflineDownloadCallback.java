/*
 * Listener that holds everything needed to fetch a dot's offline content: the target folder and
 * file name, the read and dot record, and the download URL. onSuccess starts a DownloadTask that
 * writes into contentDir and passes it a DownloadHolder pointing back at this callback. onFailure
 * reports the dot as resolved with the record already known.
 */
package app.scan;

import com.talbemex.dms.readers.ReadResult;

import java.io.File;
import java.io.IOException;

import app.download.location.DownloadListener;
import app.download.location.DownloadMarker;
import app.download.location.DownloadTask;
import app.scanner.ScannerApi;
import app.scanner.response.KeyConvertingMap;

public class OfflineDownloadCallback implements DownloadListener {

    public final ScanBaseActivity activity;
    public final String contentDir;
    public final String fileName;
    public final ReadResult readResult;
    public final KeyConvertingMap dotInfo;

    public final String fileConnectUri;
    public final ScannerApi scanApi;
    public final String downloadUrl;

    public OfflineDownloadCallback(ScanBaseActivity activity, String contentDir, String fileName,
                                          ReadResult readResult, KeyConvertingMap dotInfo,
                                          String fileConnectUri, ScannerApi scanApi, String downloadUrl) {
        this.activity = activity;
        this.contentDir = contentDir;
        this.fileName = fileName;
        this.readResult = readResult;
        this.dotInfo = dotInfo;

        this.fileConnectUri = fileConnectUri;
        this.scanApi = scanApi;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void onSuccess() {
        // The download is refused, without any message, when fileName would land outside
        // contentDir.
        if (!isWithinContentDir())
            return;
        new DownloadTask(activity.hostContext, contentDir, fileName, new DownloadHolder(this)
        ).execute(downloadUrl);
    }

    /**
     * A null fileName passes. Otherwise both paths are made canonical, which resolves .. parts,
     * and the target must start with the folder plus a separator: for /files/contents/7, a.zip
     * gives /files/contents/7/a.zip and passes, while ../8/a.zip gives /files/contents/8/a.zip and
     * fails.
     */
    private boolean isWithinContentDir() {
        if (fileName == null)
            return true;
        try {
            String base = new File(contentDir).getCanonicalPath();
            String target = new File(contentDir, fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // If either path cannot be made canonical, the download is refused.
            return false;
        }
    }

    @Override
    public void onFailure() {
        // Without a read result there is nothing to report, so nothing happens.
        if (readResult != null)
            ScanBaseActivity.notifyDotResolved(activity, readResult, dotInfo);
    }

    /**
     * Progress hooks handed to DownloadTask; all three do nothing, and the callback field lets
     * other code reach the activity.
     */
    public static class DownloadHolder implements DownloadMarker {
        public final OfflineDownloadCallback callback;

        public DownloadHolder(OfflineDownloadCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onComplete() {
        }
    }
}
