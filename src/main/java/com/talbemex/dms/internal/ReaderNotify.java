/*
 * Moves read results, reader errors and listener status callbacks from the calling thread onto the
 * Android main looper. Each notify method wraps its argument in a Message tagged with a type code
 * and posts it to a ReaderNotifyHandler bound to the main looper. The handler later casts the
 * payload back according to that code and calls the base reader's onRead or onError, or the image
 * or audio listener followed by the optional completion listener. The handler holds this object
 * only weakly and drops messages when it has been collected or when no base reader is set, so a
 * base reader must be present by the time messages are delivered.
 */
package com.talbemex.dms.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.StatusListenerInterface;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Responsible for the delivering any notifications back to the main/UI thread.
 */
public class ReaderNotify
{
    /**
     * These codes go in msg.what and choose the branch in handleMessage; they only need to be
     * distinct within this handler.
     */
    public static final int MSG_NOTIFY_READ = 0x0001;
    public static final int MSG_NOTIFY_ERROR = 0x0002;
    public static final int MSG_NOTIFY_LISTENER = 0x0003;

    public BaseCaptureReader       mBaseReader;
    public ReaderNotifyHandler     mNotifyHandler;
    public boolean                 readerEnabled = true;

    public NotificationCompleteListener mCompleteListener;

    public ReaderNotify()
    {
        // With this constructor no base reader is set, so the handler discards every message until
        // setBaseReader is called.
        mNotifyHandler = new ReaderNotifyHandler(this);
    }

    public ReaderNotify(BaseCaptureReader baseReader)
    {
        mBaseReader = baseReader;
        mNotifyHandler = new ReaderNotifyHandler(this);
    }

    public boolean isReaderEnabled()
    {
        return readerEnabled;
    }

    /**
     * When called, notifyListener will run on the main/UI thread.
     */
    public void notifyListener(StatusListenerInterface listener, DataDictionary metaData, boolean isImage)
    {
        ListenerData listenerData = new ListenerData(listener, metaData, isImage);
        // obtainMessage returns a pooled Message already aimed at the handler, and sendToTarget
        // only enqueues it, so the listener runs later on the main thread, not before this method
        // returns.
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_LISTENER, listenerData);
        msg.sendToTarget();
    }

    /**
     * When called, this will run on the main/UI thread
     */
    public void notifyOfReadResults(List<ReadResult> results)
    {
        // The list object itself goes into the message, so the main thread sees whatever the list
        // holds at delivery time.
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_READ, results);
        msg.sendToTarget();
    }

    /**
     * When called, this will run on the main/UI thread
     */
    public void notifyOfError(BaseReader.ReaderError error)
    {
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_ERROR, error);
        msg.sendToTarget();
    }

    public void readerEnable(boolean enable)
    {
        readerEnabled = enable;
    }

    public void setBaseReader(BaseCaptureReader baseReader)
    {
        mBaseReader = baseReader;
    }

    /**
     * Bundles the three listener arguments because a Message carries only one object payload.
     */
    public class ListenerData
    {
        public ListenerData(StatusListenerInterface listener, DataDictionary metaData, boolean isImage)
        {
            mListener = listener;
            mMetadata = metaData;
            mIsImage = isImage;
        }
        public StatusListenerInterface mListener;
        public DataDictionary mMetadata;
        public boolean mIsImage;
    }

    public void setNotificationCompleteListener(NotificationCompleteListener listener)
    {
        mCompleteListener = listener;
    }

    public static class ReaderNotifyHandler extends Handler
    {
        public final static String TAG = "ReaderNotifyHandler";
        /**
         * A weak reference keeps a pending message in the main queue from holding the ReaderNotify
         * alive; messages that arrive after it is collected are ignored.
         */
        public final WeakReference<ReaderNotify> mNotify;
        public ReaderNotifyHandler(ReaderNotify notify)
        {
            // Binding to the main looper makes handleMessage run on the UI thread whichever thread
            // built this handler.
            super(Looper.getMainLooper());
            mNotify = new WeakReference<>(notify);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ReaderNotify notify = mNotify.get();
            // A missing base reader drops every message type, including listener notifications
            // that never use the base reader.
            if (notify != null && notify.mBaseReader != null)
            {

                switch (msg.what)
                {
                    case MSG_NOTIFY_READ:
                        List<ReadResult> results = null;
                        try
                        {
                            // A cast to a generic List is unchecked, so a list with other element
                            // types passes here; a non-List payload throws ClassCastException,
                            // which is caught, leaving results null, and onRead is still called
                            // with that null.
                            @SuppressWarnings("unchecked")
                            List<ReadResult> result = (List<ReadResult>) msg.obj;
                            results = result;
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        notify.mBaseReader.onRead(results);
                        break;
                    case MSG_NOTIFY_ERROR:
                        BaseReader.ReaderError error;
                        error = (BaseReader.ReaderError)msg.obj;
                        notify.mBaseReader.onError(error);
                        break;
                    case MSG_NOTIFY_LISTENER:
                        ListenerData listenerData = null;
                        try
                        {
                            listenerData = (ListenerData)msg.obj;
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        StatusListenerInterface listener = listenerData.mListener;
                        if(listener != null)
                        {
                            // mIsImage selects the image or the audio callback; the completion
                            // listener below runs after either one, and it runs even when no
                            // listener was given.
                            if (listenerData.mIsImage)
                                listener.onImageOperationComplete(listenerData.mMetadata);
                            else
                                listener.onAudioOperationComplete(listenerData.mMetadata);
                        }
                        if(notify.mCompleteListener != null)
                        {
                            notify.mCompleteListener.onStatusNotifyComplete(listenerData.mMetadata);
                        }

                        break;
                    default:
                        Log.d(TAG, "unknown msg received");
                        super.dispatchMessage(msg);
                }
            }
        }
    }
}
