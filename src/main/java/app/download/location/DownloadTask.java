/*
 * Downloads one file on a background thread while a non-cancelable progress dialog shows the
 * percent done, saves it under a folder, and unpacks it when it is a zip. Results flow through the
 * DownloadMarker, which must also be a DownloadHolder. On success, the callback's DOT_INFO row and
 * dot info get the new service target and a timestamp preference is stored, then the UI thread is
 * told. On any exception in the download, the UI thread gets either the pending read result or a
 * failure toast.
 */
package app.download.location;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eldazo.recipe.R;
import app.scan.DownloadFailToast;
import app.scan.DownloadSuccessToast;
import app.scan.OfflineDownloadCallback;
import app.scan.OfflineDownloadCallback.DownloadHolder;
import app.scan.ScanBaseActivity;
import app.scan.util.CommonUtil;
import app.scan.util.FileUtil;
import app.util.CommonUtils;

import com.talbemex.dms.imported.utils.ServerSetting;
import com.talbemex.dms.readers.ReadResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    private Context context;
    private ProgressDialog progressDialog;


    private DownloadMarker listener;
    private String saveFolder = "";
    /**
     * An empty fileName means the name is taken from the last path segment of the URL inside
     * doInBackground.
     */
    private String fileName = "";

    public DownloadTask(Context context, String saveFolder, String fileName, DownloadMarker listener) {
        this.context = context;
        this.listener = listener;
        this.saveFolder = saveFolder;
        this.fileName = fileName;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);  //이벤트 창을 띄어준다.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(context.getString(R.string.content_downloading_msg));
        // Not cancelable, so it stays up until onPostExecute dismisses it after doInBackground
        // returns.
        progressDialog.setCancelable(false);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... urls) {
        int count;
        try {
            URL url = new URL(ServerSetting.resolve(urls[0])); //문자열을 이용해서 Url 객체를 만들어 주는 과정  ( index 0 )
            URLConnection connection = url.openConnection();
            connection.connect();
            // This is -1 when the server sends no length; the read loop below handles that case.
            int length = connection.getContentLength();  //실제 다운로드 되는  length를 담아두는 곳

            InputStream input = new BufferedInputStream(url.openStream(), 8192);//inputStream  과 outputStream은 바이트 쌍이다.

            String urlPath = urls[0];

            File targetDir = new File(saveFolder);
            if (!targetDir.isDirectory()) {
                FileUtil.makeDirectory(saveFolder);
            }
            // When fileName is empty after CommonUtils.trimSafe, a URL ending in /files/data.zip
            // yields the name data.zip.
            if (CommonUtils.trimSafe(fileName).equals("")) {
                fileName = urlPath.substring(urlPath.lastIndexOf("/") + 1);
            }
            // Both paths are resolved canonically, so a name such as ../x.zip that would land
            // outside saveFolder is rejected before any file is opened; the input stream is closed
            // here because the catch below does not close it.
            if (!isInsideFolder(new File(saveFolder + "/"), new File(saveFolder + "/" + fileName))) {
                input.close();
                throw new IOException("Invalid file name: " + fileName);
            }
            OutputStream output = new FileOutputStream(saveFolder + "/" + fileName);


            byte data[] = new byte[1024]; //input 스트림으로부터 실제로 바이트스로 읽어올 버퍼다(1024byte) (buffer: 한번에 1024씩만 읽어온다)
            long total = 0; // 카운터

            // Reads up to 1024 bytes at a time, and each chunk reports progress to both the
            // listener and the dialog before it is written.
            while ((count = input.read(data)) != -1) {
                total += count;//총합
                // Percent of the known length: 512 of 2048 bytes gives 51200 / 2048 = 25. Because
                // total is a long, the multiply by 100 cannot overflow int for large files.
                int progress = (int) (total * 100 / length); //progress
                if(length == -1 ) {
                    // unknown content length: report the byte count instead
                    progress = (int) total;
                }
                listener.onProgress(progress);
                progressDialog.setProgress(progress);
                output.write(data, 0, count); //바이트 배열에 있는 읽은 만큼 파일에 업데이트 시켜준다.
            }


            output.flush();
            output.close();
            input.close();

            String filePath = saveFolder + "/" + fileName;
            // Takes everything after the last dot and lowercases it, so DATA.ZIP counts as zip; a
            // name with no dot yields the whole path.
            String ext = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();

            if (ext.equals("zip")) {
                // Every entry name is checked before anything is unzipped, and the archive is
                // deleted only after CommonUtils.unzipArchive reports success.
                checkArchiveEntries(new File(saveFolder + "/" + fileName), new File(saveFolder));
                if (!CommonUtils.unzipArchive(saveFolder+ "/" + fileName,saveFolder)) throw new IOException("Unzip failed: " + fileName);
                new File(saveFolder+ "/" + fileName).delete();
            }

            // Called before the database and preference updates below, which run only when this
            // try block finishes without throwing.
            listener.onComplete();
        } catch (Exception e) {
            // A bad file name, an unsafe archive entry, an unzip failure or a network error all
            // end here; the listener must be a DownloadHolder or the cast below throws.
            Log.e("DownloadAsyncListener", e.toString());
            // On failure a pending read result is delivered unchanged; otherwise a failure toast
            // is posted to the UI thread. Either way nothing below runs.
            OfflineDownloadCallback callback = ((DownloadHolder) listener).callback;
            ReadResult readResult = callback.readResult;
            if (readResult != null) {
                callback.activity.runOnUiThread(() -> ScanBaseActivity.notifyDotResolved(callback.activity, readResult, callback.dotInfo));
            } else {
                callback.activity.runOnUiThread(new DownloadFailToast((DownloadHolder) listener));
            }
            return null;
        }

        // Runs after a successful download
        OfflineDownloadCallback callback = ((DownloadHolder) listener).callback;
        // Strips the asset-URI prefix from fileConnectUri and roots the rest at contentDir, so an
        // asset path a/b.html with contentDir /c gives /c/a/b.html.
        String serviceTarget = callback.contentDir + "/" + callback.fileConnectUri.replaceAll("file:///android_asset/", "");

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("serviceTarget", serviceTarget);

        HashMap<String, String> where = new HashMap<String, String>();
        where.put("dotSeq", String.valueOf(callback.dotInfo.get("dotSeq")));
        // Writes the new target to the DOT_INFO row whose dotSeq matches, then also stores it in
        // the in-memory dotInfo.
        callback.scanApi.update("DOT_INFO", values, where);

        callback.dotInfo.putRaw("serviceTarget", serviceTarget);

        Context context = callback.activity.hostContext;

        String currentDate = "";
        try {
            // If formatting fails, the preference is still written, with an empty string.
            currentDate = CommonUtils.currentDateTime("yyyyMMddHHmmss");
        } catch (Exception e) {
            Log.e("getCurrentDateTime", e.toString());
        }

        CommonUtil.putStringPref(context, "offlineDataChangeLastUpdateDate", currentDate);


        ReadResult readResult = callback.readResult;
        if (readResult != null) {
            // A pending read result is resolved with the updated dotInfo; otherwise only a success
            // toast is shown.
            callback.activity.runOnUiThread(() -> callback.activity.onDotResolved(readResult, callback.dotInfo));
        } else {
            callback.activity.runOnUiThread(new DownloadSuccessToast((DownloadHolder) listener));
        }

        return null;
    }

    /**
     * True when target is the folder itself or lies beneath it; adding the separator keeps
     * /data/dl2/x from matching the folder /data/dl.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return targetPath.equals(folderPath) || targetPath.startsWith(prefix);
    }

    /**
     * Throws on the first entry whose resolved path escapes the folder, so such an archive is
     * never extracted; the ZipFile is closed either way.
     */
    private static void checkArchiveEntries(File archive, File folder) throws IOException {
        ZipFile zipFile = new ZipFile(archive);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!isInsideFolder(folder, new File(folder, entry.getName()))) {
                    throw new IOException("Invalid archive entry: " + entry.getName());
                }
            }
        } finally {
            zipFile.close();
        }
    }

    @Override
    protected void onPostExecute(String o) {
        super.onPostExecute(o);
        // Both doInBackground paths return null, so the dialog is dismissed after success and
        // after failure alike.
        progressDialog.dismiss();
    }

}
