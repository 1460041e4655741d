/*
 * A lazily created singleton keeps each report as a line of text in mReports, in call order, while
 * reporting is enabled; turning reporting off stops new lines but keeps those already stored. The
 * synchronized methods let several threads report at the same time.
 */
package com.talbemex.dms.imported.utils;

import android.content.Context;

import com.talbemex.dms.imported.Version;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the SDK's usage metrics: the app's one-time check-in and each read payload. No metrics
 * server address exists for this SDK, so they are kept here.
 */
public class Metrics {
    public static Metrics mInstance;

    public final Context mContext;
    public boolean mReportingEnabled = true;
    public final List<String> mReports = new ArrayList<>();

    public Metrics(Context context) {
        mContext = context;
    }

    /** Null while there is no context to create it from. */
    public static synchronized Metrics getInstance(Context context) {
        // A null context never replaces an existing instance, and once one exists the argument is
        // ignored.
        if (mInstance == null && context != null) {
            mInstance = new Metrics(context);
        }
        return mInstance;
    }

    /**
     * Returns null until SdkInitProvider has stored the application context.
     */
    public static Metrics getInstance() {
        return getInstance(SdkInitProvider.getAppContext());
    }

    public synchronized void enableMetricReporting(boolean enable) {
        mReportingEnabled = enable;
    }

    public synchronized void reportOneTimeAppMetrics() {
        if (mReportingEnabled) {
            mReports.add("App " + mContext.getPackageName() + " SDK " + Version.VERSION_STRING);
        }
    }

    public synchronized void reportReadMetric(Payload payload) {
        // A null payload is skipped and adds no line.
        if (mReportingEnabled && payload != null) {
            mReports.add("Read " + payload.getPayloadString());
        }
    }
}
