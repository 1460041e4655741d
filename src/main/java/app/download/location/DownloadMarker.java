package app.download.location;

/** Marker interface for the listener handed to a download task. */
public interface DownloadMarker {
}
