/*
 * Runnable that shows a long toast with the download-success text, reaching the host context
 * through the holder's callback and its activity; running it does nothing else.
 */
package app.scan;

import android.widget.Toast;

import com.eldazo.recipe.R;

public class DownloadSuccessToast implements Runnable {

    public final OfflineDownloadCallback.DownloadHolder holder;

    public DownloadSuccessToast(OfflineDownloadCallback.DownloadHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        Toast.makeText(holder.callback.activity.hostContext,
                holder.callback.activity.hostContext.getString(R.string.download_success), Toast.LENGTH_LONG).show();
    }
}
