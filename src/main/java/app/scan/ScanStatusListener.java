/*
 * Status listener that ignores audio results and, after an image operation, shows a
 * temporary-failure message whenever the dictionary holds an ImageRec_Status value.
 */
package app.scan;

import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.StatusListenerInterface;

import com.eldazo.recipe.R;
import app.scan.util.CommonUtil;

public class ScanStatusListener implements StatusListenerInterface {

    public final ScanBaseActivity activity;

    public ScanStatusListener(ScanBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAudioOperationComplete(DataDictionary dataDictionary) {

    }

    @Override
    public void onImageOperationComplete(DataDictionary dataDictionary) {
        // Any non-null status brings up the message whatever its value; a missing key shows
        // nothing.
        String status = (String) dataDictionary.getValue("ImageRec_Status");
        if (status != null) {
            CommonUtil.showMessage(activity.hostContext, activity.getString(R.string.title_network),
                    activity.getString(R.string.temporary_failure));
        }
    }

}
