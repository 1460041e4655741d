package com.talbemex.dms.resolver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.imported.resolver.ResolverService;
import com.talbemex.dms.internal.ResolverNotify;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the central interface for resolving raw payload data to associated content.
 *
 * This class manages the process of connecting with the resolver service. Instantiate this class to enable or initialize the process
 * of resolving payloads. Most payloads will contain actionable content which can be presented as interactive content or directly
 * accessed through this class.
 *
 */
public abstract class Resolver {

    /**
     * Represents that callback interface for listening to resolve responses.
     */
    public interface ResolveListener {

        /**
         * This function will get called if there is an error in performing the resolve operation
         * @param rawPayload
         *      This is the raw payload data for the watermark that one attempted to resolve or {@code null} if there is none
         * @param resolveError
         *      This represents a given error code
         */
        void onError(Payload rawPayload, ResolveError resolveError);

        /**
         * This callback is triggered when a resolve operation has successfully completed
         * @param content
         *      The content associated with the request resolve
         */
        void onPayloadResolved(ResolvedContent content);
    }

    /**
     * Enumeration representing potential responses back from the resolver services
     */
    public enum ResolveError {
        /**
         * This is the default value for any errors and should not be reported to the user
         */
        None,

        /**
         * The resolver was not started when a resolve or report operation was requested
         */
        Error_Not_Started,

        /**
         * The resolver could not authenticate the user credentials.
         * The credentials are the default values
         */
        Error_Default_Credentials,

        /**
         * The resolver could not authenticate the user credentials
         */
        Error_Invalid_Credentials,

        /**
         * The resolver platform was was not able to properly access the network
         */
        Error_Network,

        /**
         * The resolver did not get a valid JSON object in return
         */
        Error_Invalid_Response,

        /**
         * The resolver service could not be started
         */
        Error_Service_Not_Available,
    }

    public static final String TAG = "Resolver";

    // Placeholder username; treated as the default credentials
    public static final String DEFAULT_USERNAME = "your-user-string";

    // Placeholder password; treated as the default credentials
    public static final String DEFAULT_PASSWORD = "your-user-password";

    /**
     * This is the only message id StartupHandler acts on. It is posted once the service connection
     * has finished setup.
     */
    public static final int MSG_RESOLVER_READY = 1;

    // Members that will be assigned during init (constructor)
    public String mUsername;
    public String mPassword;
    public boolean mUseLabs;
    public String mResolverURL;

    public boolean mResolverStarted;
    /**
     * After one successful start, resolve and reportAction calls made while not started are
     * dropped silently. Error_Not_Started is reported only before the first start.
     */
    public boolean mStartedOnce = false;
    public boolean mResolverReady;

    // Helper objects
    public CopyOnWriteArrayList<ResolveListener> mListeners = new CopyOnWriteArrayList<ResolveListener>();

    public ResolverNotify mNotify;

    /**
     * Holds requests made after binding but before the service connects. The queue is drained in
     * order on the main thread.
     */
    public ConcurrentLinkedQueue<ResolverAction> mPendingQueue = new ConcurrentLinkedQueue<ResolverAction>();

    public Context mContext;

    public ResolverService mResolver;

    /**
     * The handler is created on the main looper, so queued requests are replayed on the main
     * thread.
     */
    public StartupHandler mHandler = new StartupHandler(this);

    public ResolverService.OnResolvedListener mResolveListener = new ResolverService.OnResolvedListener() {
        @Override
        public void onResolvedWithPayoff(ResolvedContent resolvedContent) {
            dispatchOnPayloadResolved(resolvedContent);
        }

        @Override
        public void onError(Payload payload, ResolveError error) {
            // Invalid credentials are reported as Error_Default_Credentials when the placeholder
            // username and password are still in use.
            if (error == ResolveError.Error_Invalid_Credentials) {
                if (isDefaultCredentials()) {
                    error = ResolveError.Error_Default_Credentials;
                }
            }
            dispatchOnError(payload, error);
        }

        // Unknown resolves are ignored, so neither the subclass nor the listeners hear about them.
        @Override
        public void onResolvedUnknown(ResolvedContent content) {
        }
    };

    public ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                Log.d(TAG, "RES: onServiceConnected");
                // Init and listener registration must happen before mResolverReady is set.
                // Otherwise drained requests would reach an uninitialised service.
                mResolver = ((ResolverService.ResolverBinder) binder).getService();
                mResolver.init(mUsername, mPassword, mUseLabs, mResolverURL);
                Log.d(TAG, "RES: Listener set");
                mResolver.setOnResolvedListener(mResolveListener);

                // The flag is set before the ready message is posted. The drain then sends queued
                // requests straight to the service instead of queueing them again.
                mResolverReady = true;
                Message msg = mHandler.obtainMessage(MSG_RESOLVER_READY);
                msg.sendToTarget();
            } catch (Exception e) {
                Log.e(TAG, "Resolver.ServiceConnection.onServiceConnected", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "RES: onServiceDisconnected");
            // Clearing mResolverStarted means later requests are dropped, or reported as not
            // started if start never succeeded, until start() is called again.
            mResolverStarted = false;
            mResolverReady = false;
            mResolver = null;
        }
    };

    /**
     * Default constructor
     *
     * @param linkServiceUrl
     *          Base URL for link service. Null or empty string means use default
     */
    public Resolver(String username, String password, boolean useLabs, String linkServiceUrl) {
        mContext = SdkInitProvider.getAppContext();
        mUsername = username;
        mPassword = password;
        mUseLabs = useLabs;
        mResolverURL = linkServiceUrl;

        // A non-empty link service URL always disables labs, whatever useLabs says.
        if ((mResolverURL != null) && (!mResolverURL.isEmpty())) {
            // override use labs if base URL specified
            mUseLabs = false;
        }

        mResolverReady = false;

        mResolverStarted = false;

        ResolverNotify.ProvideListenerInterface provider = new ResolverNotify.ProvideListenerInterface() {
            public List<ResolveListener> getListeners() {
                return mListeners;
            }
        };

        // ResolverNotify delivers callbacks raised off the main thread. The provider gives it the
        // live listener list.
        mNotify = new ResolverNotify(this, provider);
    }

    /**
     * Add a listener to this class
     */
    public void addListener(ResolveListener listener) {
        mListeners.add(listener);
    }

    /**
     * Bind this resolver to a service
     */
    private boolean bindService() {
        Log.d(TAG, "RES: resolver bound");
        return mContext.bindService(new Intent(mContext, ResolverService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * On the main thread the subclass callback runs first, then each listener. An exception from
     * one listener is swallowed so the rest are still called. Off the main thread the event goes
     * to mNotify instead.
     */
    public void dispatchOnError(Payload payload, ResolveError error) {
        if (isOnMainThread()) {
            onError(payload, error);

            final List<ResolveListener> listeners = mListeners;
            if (listeners != null) {
                for (ResolveListener listener : listeners) {
                    try {
                        listener.onError(payload, error);
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            Log.d(TAG, "RES: Moving to main thread for onError");
            mNotify.onError(payload, error);
        }
    }

    public void dispatchOnPayloadResolved(ResolvedContent content) {
        if (isOnMainThread()) {
            onPayloadResolved(content);

            final List<ResolveListener> listeners = mListeners;
            if (listeners != null) {
                for (ResolveListener listener : listeners) {
                    try {
                        listener.onPayloadResolved(content);
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            // This log line dereferences the content's payload, so content arriving off the main
            // thread must carry a non-null payload.
            Log.d(TAG, "RES: Moving to main thread for onPayloadResolved, payload: " + content.getPayload().getRepresentation(Payload.BasicRepresentation.Description));
            mNotify.onPayloadResolved(content);
        }
    }

    /**
     * This will be true if the credentials being tested are the default values. These will always return
     * Error_Invalid_Credentials and will be capture at the resolve layer and returned as Error_Default_Credentials instead
     *
     * @return true is this class instance was passed default credentials
     */
    public boolean isDefaultCredentials() {
        // Both mUsername and mPassword must be non-null here. The comparison is exact and
        // case-sensitive.
        return (mUsername.compareTo(DEFAULT_USERNAME) == 0) && (mPassword.compareTo(DEFAULT_PASSWORD) == 0);
    }

    private boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * This is a test-function to check the state of this object at any given time. It should generally not be used by developers,
     * though is made public for efficiency purposes.
     *
     * @return true if the resolver has been correctly initialized
     */

    public boolean isResolverStarted() {
        return mResolverStarted;
    }

    /**
     * This function will get called if a resolve or report operation fails
     *
     * @param payload
     *          A {@link Payload} object for the failed operation, or {@code null} if there is none
     * @param errorCode
     *          This represents a given error code
     */
    public abstract void onError(Payload payload, ResolveError errorCode);

    /**
     * This function will get called once an associated payload succeeds in resolving with the resolve web service.
     *
     * @param content
     *          The content associated with the request resolve
     */
    public abstract void onPayloadResolved(ResolvedContent content);

    /**
     * This function will terminate the service and stop the resolver. This will need to be called in order to reinitialize the resolver after a
     * successful call
     */
    public void release() {
        // Does nothing unless started. Afterwards start() must bind again, which gives a new
        // service connection.
        if (mResolverStarted) {
            mResolverStarted = false;
            mResolverReady = false;

            if (mResolver != null) {
                Log.d(TAG, "RES: Listener removed");
                mResolver.removeOnResolvedListener(mResolveListener);
            }

            unbindService();
        }
    }

    /**
     * Remove a listener to this class
     */
    public void removeListener(ResolveListener listener) {
        mListeners.remove(listener);
    }

    /**
     * This function will report an action token back to the service
     *
     * @param actionToken
     *          The action token of a content item
     */
    public void reportAction(String actionToken) {
        if (mResolverStarted) {
            // Before the service connects, the token is queued and sent when the ready message is
            // handled.
            if (mResolverReady) {
                mResolver.reportAction(actionToken);
            } else {
                mPendingQueue.add(new ResolverAction(actionToken));
            }
        } else {
            Log.v(TAG, "RES: reportAction - not started");
            if (!mStartedOnce) {
                dispatchOnError(null, ResolveError.Error_Not_Started);
            }
        }
    }

    /**
     * This function will initiate a resolve operation with the associated payload. This process must be called once payload data has
     * been detected to determine associated content
     *
     * @param payloadData
     *          The {@link Payload} to resolve
     *
     */
    public void resolve(Payload payloadData) {
        if (mResolverStarted) {
            if (mResolverReady) {
                mResolver.resolve(payloadData);
            } else {
                mPendingQueue.add(new ResolverAction(payloadData));
            }
        } else {
            if (!mStartedOnce) {
                dispatchOnError(payloadData, ResolveError.Error_Not_Started);
            }
        }
    }

    /**
     * This function will initialize the resolver service and enable the resolver for usage
     */
    public void start() {
        try {
            if (!mResolverStarted) {
                // mResolverStarted records whether bindService succeeded, not whether the service
                // has connected yet.
                mResolverStarted = bindService();
            } else {
                // Already bound. This re-attaches the listener that stop() removed, without
                // binding again.
                Log.d(TAG, "RES: Listener set");
                mResolver.setOnResolvedListener(mResolveListener);
            }

            if (!mResolverStarted) {
                dispatchOnError(null, ResolveError.Error_Service_Not_Available);
            } else {
                mStartedOnce = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Resolver.start", e);
        }
    }

    /**
     * This function will stop the service temporarily until restarted. This will need to be called after each Pause sequence in Android
     */
    public void stop() {
        try {
            // Only detaches the result listener. The binding, the started flag and the ready flag
            // are kept, so requests still reach the service but their results are not delivered
            // here.
            if (mResolver != null) {
                Log.d(TAG, "RES: Listener removed");
                mResolver.removeOnResolvedListener(mResolveListener);
            }
        } catch (Exception e) {
            Log.e(TAG, "Resolver.stop", e);
        }
    }

    /**
     * Unbind this resolver from the service
     */
    private void unbindService() {
        Log.d(TAG, "RES: resolver unbound");
        mContext.unbindService(mConnection);
        mResolver = null;
    }

    /*
     * Static handler holding a weak reference to the resolver so the resolver is not leaked
     */
    public static class StartupHandler extends Handler {

        public final WeakReference<Resolver> mResolver;

        public StartupHandler(Resolver resolver) {
            // Uses the main looper whatever thread constructs the Resolver.
            super(Looper.getMainLooper());
            // A weak reference, so pending messages do not keep a discarded Resolver alive. If it
            // has been collected, the message is ignored.
            mResolver = new WeakReference<Resolver>(resolver);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                final Resolver resolver = mResolver.get();
                if (resolver != null) {
                    switch (msg.what) {
                        case MSG_RESOLVER_READY:
                            // Each replay goes through resolve or reportAction again. If the
                            // service disconnected in between, the items are dropped, or reported
                            // as not started if start never succeeded.
                            while (resolver.mPendingQueue.size() != 0) {
                                ResolverAction action = resolver.mPendingQueue.remove();
                                if (action.mResolve) {
                                    resolver.resolve(action.mPayload);
                                } else {
                                    resolver.reportAction(action.mToken);
                                }
                            }
                            break;
                        default:
                            super.dispatchMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * mResolve decides which field is meaningful. The other one stays null.
     */
    public class ResolverAction {

        public String mToken;
        public Payload mPayload;
        public boolean mResolve;

        public ResolverAction(String actionToken) {
            mToken = actionToken;
            mResolve = false;
        }

        public ResolverAction(Payload payloadData) {
            mPayload = payloadData;
            mResolve = true;
        }
    }
}
