/*
 * Holds one scan result in public fields with empty or zero defaults. The setters only assign
 * values, and id and qrCode have no setter, so they are set directly.
 */
package app.scanner.response;

/**
 * The result handed to a scan screen: the resolved dot and the QR text read with it. Strings
 * start empty, never null.
 */
public class DotInfo {
    public String id = "";
    public String qrCode = "";
    public String symbology = "";
    public String title = "";
    public String subtitle = "";
    public String desc = "";
    public String serviceTarget = "";
    /**
     * Stays 0 until setSequence is called.
     */
    public int seq = 0;
    public String dotType = "";
    public String contentType = "";
    public String actionType = "";
    public String fileConnectUri = "";
    public String displayOrientation = "";
    public String odroidSignalYn = "";
    public String usePasswd = "";
    public String projectName = "";
    public String sampleImgPath = "";

    /**
     * Each setter stores its argument as given. A null argument replaces the empty default, so the
     * no-null rule lasts only while callers pass non-null values.
     */
    public void setSymbology(String value) { symbology = value; }
    public void setSubtitle(String value) { subtitle = value; }
    public void setSequence(int value) { seq = value; }
    public void setTitle(String value) { title = value; }
    public void setDesc(String value) { desc = value; }
    public void setDotType(String value) { dotType = value; }
    public void setContentType(String value) { contentType = value; }
    public void setActionType(String value) { actionType = value; }
    public void setFileConnectUri(String value) { fileConnectUri = value; }
    public void setDisplayOrientation(String value) { displayOrientation = value; }
    public void setOdroidSignalYn(String value) { odroidSignalYn = value; }
    public void setUsePasswd(String value) { usePasswd = value; }
    public void setProjectName(String value) { projectName = value; }
    public void setSampleImgPath(String value) { sampleImgPath = value; }
}
