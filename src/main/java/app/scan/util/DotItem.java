package app.scan.util;

import android.graphics.Bitmap;

/**
 * One row of the scan history list (DOT_SCAN_HISTORY), filled by ScanHistoryActivity.loadHistory
 * and shown by HistoryAdapter.
 */
public class DotItem {
    public String seq;                // H_SEQ, the row's key
    public String label;
    public String contentType;
    public String code;
    public String fileUri;
    public String scanDate;
    public String displayOrientation;
    public String connectUri;
    public String actionType;
    public String filePath;
    public String description;        // readYn: "Y" once read
    public String subtitle;
    public String title;
    public Bitmap thumbnail;
    public boolean signalFlag = false; // selected for delete
    public boolean readFlag = false;   // edit mode: check box shown
}
