/*
 * Two handlers split the work: resolve and reportAction only queue messages for the
 * ResolverThread, which resolves over the network or by simulation one message at a time and in
 * order, then posts each ResolvedContainer to a main-looper handler that hands it to every
 * registered listener. init must run before a resolvable payload or an action token reaches the
 * thread, because the TalbemexResolver is created only there. onCreate starts the thread, and
 * onDestroy queues its exit behind any work already waiting.
 */
package com.talbemex.dms.imported.resolver;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bound service behind {@link Resolver}: a resolver thread resolves payloads (locally through
 * ResolveUtils.simulateResolver when they are not resolvable, else through TalbemexResolver) and
 * reports action tokens; the results reach the listeners on the main thread.
 */
public class ResolverService extends Service {

    /**
     * Compared with the container's result text; any other result, null included, counts as
     * resolved but unknown.
     */
    public static final String RESULT_RESOLVED = "RESOLVED";

    public interface OnResolvedListener {
        void onResolvedWithPayoff(ResolvedContent content);

        void onError(Payload payload, Resolver.ResolveError error);

        void onResolvedUnknown(ResolvedContent content);
    }

    /**
     * For clients in the same process: they cast the IBinder from onBind to this class and call
     * the service's methods directly.
     */
    public class ResolverBinder extends Binder {
        public ResolverService getService() {
            return ResolverService.this;
        }
    }

    private final IBinder mBinder = new ResolverBinder();
    /**
     * Copy-on-write, so the main thread iterates a snapshot while other threads add or remove
     * listeners, and a listener may remove itself from inside a callback.
     */
    private final CopyOnWriteArrayList<OnResolvedListener> mListeners = new CopyOnWriteArrayList<OnResolvedListener>();
    private TalbemexResolver mTalbemexResolver;
    private HandlerThread mThread;
    private Handler mThreadHandler;

    // Receives the resolver thread's results on the main thread
    private final Handler mServiceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MessageID.resolverservice_handler_payloadresolved_message) {
                ResolvedContainer result = (ResolvedContainer) msg.obj;
                // Each listener gets exactly one callback per result; failure is checked first, so
                // a failed container never reaches the two resolved branches.
                for (OnResolvedListener listener : mListeners) {
                    if (!result.isSuccessful()) {
                        listener.onError(result.getPayload(), result.getError());
                    } else if (RESULT_RESOLVED.equals(result.getResult())) {
                        listener.onResolvedWithPayoff(result.getContentData());
                    } else {
                        listener.onResolvedUnknown(result.getContentData());
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread("ResolverThread");
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MessageID.resolverthreadhandler_resolve_message) {
                    ResolveItem item = (ResolveItem) msg.obj;
                    // Items that are not resolvable never touch the network; only their payload
                    // goes to ResolveUtils.simulateResolver.
                    ResolvedContainer result = ResolveUtils.isResolvable(item)
                            ? mTalbemexResolver.resolve(item) : ResolveUtils.simulateResolver(item.getPayload());
                    mServiceHandler.obtainMessage(MessageID.resolverservice_handler_payloadresolved_message, result).sendToTarget();
                } else if (msg.what == MessageID.resolverthreadhandler_reportaction_message) {
                    Resolver.ResolveError error = mTalbemexResolver.reportAction((String) msg.obj);
                    // A report that succeeds posts nothing, so listeners hear only about failed
                    // reports, as onError with a null payload.
                    if (error != Resolver.ResolveError.None) {
                        ResolvedContainer result = new ResolvedContainer(null, null, error, (int) new Date().getTime());
                        mServiceHandler.obtainMessage(MessageID.resolverservice_handler_payloadresolved_message, result).sendToTarget();
                    }
                } else if (msg.what == MessageID.resolverthreadhandler_exit_thread_message) {
                    // Runs on the thread itself; quitting drops any messages still queued behind
                    // the exit.
                    mThread.quit();
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Queued rather than quitting at once, so resolves already waiting still run, and their
        // results can reach listeners after the service has been destroyed.
        mThreadHandler.sendEmptyMessage(MessageID.resolverthreadhandler_exit_thread_message);
        super.onDestroy();
    }

    public void init(String user, String password, boolean useLabs, String url) {
        mTalbemexResolver = new TalbemexResolver(this, user, password, useLabs, url);
    }

    public void setOnResolvedListener(OnResolvedListener listener) {
        // addIfAbsent keeps a listener registered twice from hearing each result twice.
        mListeners.addIfAbsent(listener);
    }

    public void removeOnResolvedListener(OnResolvedListener listener) {
        mListeners.remove(listener);
    }

    public void resolve(Payload payload) {
        mThreadHandler.obtainMessage(MessageID.resolverthreadhandler_resolve_message, new ResolveItem(payload)).sendToTarget();
    }

    public void reportAction(String actionToken) {
        mThreadHandler.obtainMessage(MessageID.resolverthreadhandler_reportaction_message, actionToken).sendToTarget();
    }
}
