/*
 * Static file helpers for naming capture files, making folders and removing trees.
 */
package app.scan.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** File helpers of the scan screens. */
public class FileUtil {

    /** prefix + "_" + yyyyMMddHHmmssSSS + "." + ext, e.g. DOT_20240101120000000.tag. */
    public static String makeFileName(String prefix, String ext) {
        // Time is taken to the millisecond in the device's time zone, so two calls within the same
        // millisecond return the same name.
        return prefix + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + "." + ext;
    }

    /** Creates the folder and its parents; true when it exists afterwards. */
    public static boolean makeDirectory(String dir) {
        File file = new File(dir);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        return file.isDirectory() || file.mkdirs();
    }

    /** Deletes the file, or the folder with everything under it. */
    public static void deleteRecursively(String path) {
        File file = new File(path);
        // listFiles gives null for a plain file or a missing path, so only the final delete runs.
        // Children go first because a folder must be empty before it can be deleted. Failed
        // deletes are not reported.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child.getPath());
            }
        }
        file.delete();
    }
}
