/*
 * Moves payload-resolution outcomes onto the Android main looper and fans them out.
 * onPayloadResolved and onError post a Message carrying the resolved content or an ErrorData pair
 * to ResolveNotifyHandler. On the main thread the handler first calls the matching method on the
 * stored Resolver and then on each listener that the ProvideListenerInterface returns at delivery
 * time. Because the list is fetched per message, listener changes made before delivery take
 * effect. Exceptions thrown by a listener are swallowed so the remaining listeners still run.
 */
package com.talbemex.dms.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Responsible for the delivering any notifications back to the main/UI thread.
 */
public class ResolverNotify
{
    /**
     * These codes share values with ReaderNotify's, which causes no clash because each class posts
     * to its own handler.
     */
    public static final int MSG_NOTIFY_RESOLVE = 0x0001;
    public static final int MSG_NOTIFY_ERROR = 0x0002;

    public Resolver mResolver;
    public ProvideListenerInterface mListenerQuery;

    public ResolveNotifyHandler     mNotifyHandler;

    /**
     * Supplies the listener list on demand, so the handler reads the current listeners when each
     * message is handled, not when it is posted.
     */
    public interface ProvideListenerInterface
    {
        List<Resolver.ResolveListener> getListeners();
    }


    public ResolverNotify(Resolver resolver, ProvideListenerInterface listenerQuery)
    {
        mResolver = resolver;
        mListenerQuery = listenerQuery;
        mNotifyHandler = new ResolveNotifyHandler(this);
    }

    public void onError(Payload payload, Resolver.ResolveError errorCode)
    {
        // ErrorData pairs the payload with its error code because a Message holds a single object.
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_ERROR, new ErrorData(payload, errorCode));
        msg.sendToTarget();
    }

    public void onPayloadResolved(ResolvedContent resolvedContent)
    {
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_RESOLVE, resolvedContent);
        msg.sendToTarget();
    }

    public void setResolver(Resolver resolver)
    {
        mResolver = resolver;
    }

    public class ErrorData
    {
        public ErrorData(Payload payload, Resolver.ResolveError errorCode)
        {
            mPayload = payload;
            mErrorCode = errorCode;
        }
        public Payload mPayload;
        public Resolver.ResolveError mErrorCode;
    }

    public static class ResolveNotifyHandler extends Handler
    {
        public final static String TAG = "ResolveNotifyHandler";
        /**
         * Held weakly so queued messages do not keep the ResolverNotify alive; once it is
         * collected, later messages are skipped.
         */
        public final WeakReference<ResolverNotify> mNotify;
        public ResolveNotifyHandler(ResolverNotify notify)
        {
            // The main looper makes every Resolver and listener callback run on the UI thread.
            super(Looper.getMainLooper());
            mNotify = new WeakReference<>(notify);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ResolverNotify notify = mNotify.get();

            if (notify != null)
            {
                ResolvedContent resolvedContent;

                switch (msg.what)
                {
                    case MSG_NOTIFY_RESOLVE:
                        resolvedContent = null;

                        try
                        {
                            resolvedContent = (ResolvedContent) msg.obj;
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        // The Resolver is always called before any listener for the same result.
                        notify.mResolver.onPayloadResolved(resolvedContent);
                        // A missing provider or a null list just skips the fan-out; the Resolver
                        // has already been notified.
                        if (notify.mListenerQuery != null)
                        {
                            List<Resolver.ResolveListener> listeners = notify.mListenerQuery.getListeners();
                            if (listeners != null)
                            {
                                for (Resolver.ResolveListener listener : listeners)
                                {
                                    // Each listener call gets its own try, so an exception from
                                    // one listener neither skips the ones after it nor escapes
                                    // into the main looper.
                                    try
                                    {
                                        listener.onPayloadResolved(resolvedContent);
                                    }
                                    catch (Exception ex)
                                    {
                                    }
                                }
                            }
                        }
                        break;
                    case MSG_NOTIFY_ERROR:
                        ErrorData errorData = null;
                        try
                        {
                            // A payload that is not ErrorData throws ClassCastException here,
                            // which is caught and printed, leaving errorData null.
                            errorData = (ErrorData) msg.obj;
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        notify.mResolver.onError(errorData.mPayload, errorData.mErrorCode);
                        if (notify.mListenerQuery != null)
                        {
                            List<Resolver.ResolveListener> errorListeners = notify.mListenerQuery.getListeners();
                            if (errorListeners != null)
                            {
                                for (Resolver.ResolveListener listener : errorListeners)
                                {
                                    try
                                    {
                                        listener.onError(errorData.mPayload, errorData.mErrorCode);
                                    }
                                    catch (Exception ex)
                                    {
                                    }
                                }
                            }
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
