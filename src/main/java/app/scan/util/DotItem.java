/*
 * One plain holder per history row. The adapter reads it directly, so a change to selected or
 * checkBoxShown shows only after the list is redrawn.
 */
package app.scan.util;

import android.graphics.Bitmap;

/**
 * One row of the scan history list (DOT_SCAN_HISTORY), filled by ScanHistoryActivity.loadHistory
 * and shown by HistoryAdapter.
 */
public class DotItem {
    public String seq;                // H_SEQ, the row's key
    public String dotId;
    public String actionTy;
    public String serviceTarget;
    public String contentTy;
    public String scanDate;
    public String displayOrientation;
    public String dotSeq;
    public String fileConnectUri;
    public String fileName;
    public String readYn;             // "Y" once read
    public String subtitle;
    public String title;
    /**
     * A null bitmap leaves the row's thumbnail empty.
     */
    public Bitmap thumbnail;
    public boolean selected = false;  // selected for delete
    public boolean checkBoxShown = false; // edit mode: check box shown
}
