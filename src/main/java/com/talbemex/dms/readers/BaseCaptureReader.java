/*
 * Adds listener management and result routing to the reader base. Subclasses implement onRead and
 * onError. Status data goes to every registered listener, while read results and errors are
 * forwarded through the shared ReaderNotify, with a metric reported for each result first.
 */
package com.talbemex.dms.readers;

import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.ReaderNotify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract public class BaseCaptureReader extends BaseReader {

    /**
     * This is a plain ArrayList, so duplicate registrations are kept and each copy is notified.
     */
    public List<StatusListenerInterface> mStatusListeners = new ArrayList<StatusListenerInterface>();
    public ReaderNotify mNotifier = new ReaderNotify(this);

    public BaseCaptureReader(int symbologyMask, ReaderOptions options) throws ReaderException {
        super(symbologyMask, options);
    }

    public void addStatusListener(StatusListenerInterface listener) {
        mStatusListeners.add(listener);
    }

    @Override
    public void release() {
        super.release();
    }

    public void removeStatusListener(StatusListenerInterface listener) {
        mStatusListeners.remove(listener);
    }

    public void notifyListeners(DataDictionary data, boolean isImage) {
        if (mStatusListeners.size() != 0) {
            // One shallow copy is made per call and shared by all listeners, so keys they add or
            // remove do not reach the caller's dictionary. The stored values are still the same
            // objects.
            DataDictionary dataDictionary = new DataDictionary(data);
            Iterator<StatusListenerInterface> it = mStatusListeners.iterator();
            while(it.hasNext()) {
                mNotifier.notifyListener(it.next(), dataDictionary, isImage);
            }
        }
    }

    /**
     * @param resultList list of read results
     */
    public abstract void onRead(List<ReadResult> resultList);

    /**
     * @param error the error that occurred
     */
    public abstract void onError(ReaderError error);

    public void notifyOfError(ReaderError error) {
        mNotifier.notifyOfError(error);
    }

    public void notifyOfReadResults(List<ReadResult> results) {
        // A null list skips metrics but is still passed on to the notifier.
        if (results != null) {
            for (ReadResult result : results) {
                Metrics.getInstance().reportReadMetric(result.getDecodedPayload());
            }
        }
        mNotifier.notifyOfReadResults(results);
    }

}
