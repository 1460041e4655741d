package app.download.location;

/** The listener handed to a download task: start, progress in percent, completion. */
public interface DownloadMarker {
    void onStart();

    void onProgress(int progress);

    void onComplete();
}
