/*
 * Callback pair signalling whether a download succeeded or failed.
 */
package app.download.location;

public interface DownloadListener {
    public void onSuccess();
    public void onFailure();
}
