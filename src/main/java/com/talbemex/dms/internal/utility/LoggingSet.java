package com.talbemex.dms.internal.utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is used instead of HashMap<String,Float> to reduce added overhead
 * for logging time samples.   You can use it for logging times or other similar
 * values
 */
public class LoggingSet {
    /**
     * Parallel lists: index i of mTimes and mLabels belongs to the same logger, so both must
     * always grow together.
     */
    public List<Float> mTimes;  // datapoints
    public List<String> mLabels; // label for the datapoint

    public LoggingSet() {

        mTimes = new ArrayList<Float>();
        mLabels = new ArrayList<String>();

    }

    /**
     * addLogger
     *
     * @param name The name of the logger
     * @return the logger identifier
     */
    public int addLogger(final String name) {

        // The id is the next index in both lists. Ids are never reused, and a repeated name gets a
        // new id.
        final int loggerId = mLabels.size();
        mLabels.add(loggerId, name);
        mTimes.add(loggerId, 0.0f);
        return loggerId;

    }

    /**
     * addToValue
     *
     * @param loggerId identifier gotten from the addLogger call
     * @param value value to be added to the logger
     */
    public void addToValue(final int loggerId, final float value) {

        // Throws IndexOutOfBoundsException for an id not issued by addLogger.
        final float original = mTimes.get(loggerId);
        mTimes.set(loggerId, original + value);

    }

    /**
     * clearValue
     *
     * @param loggerId identifier gotten from the addLogger call
     */
    public void clearValue(final int loggerId) {

        mTimes.set(loggerId, 0.0f);

    }

    /**
     * getValue
     *
     * @param loggerId identifier gotten from the addLogger call
     * @return value from the logger
     */
    public float getValue(final int loggerId) {

        return mTimes.get(loggerId);
    }

    /**
     * listNames
     *
     * list names of loggers as a comma separated string
     */
    public String listNames() {

        final StringBuilder sb = new StringBuilder();
        for(String label : mLabels) {
            if(sb.length() != 0)
                sb.append(",");
            sb.append(label);
        }
        return sb.toString();

    }

    /**
     * listValues
     *
     * list values of loggers as a comma separated string; floating point is formated to 2 decimal places
     */
    public String listValues() {

        final StringBuilder sb = new StringBuilder();
        // Values come out in the same order as listNames.
        for(Float value : mTimes) {
            if(sb.length() != 0)
                sb.append(",");
            // Locale.US keeps '.' as the decimal mark so values never add extra commas; 3.14159
            // becomes "3.14".
            sb.append(String.format(Locale.US, "%.2f", value));

        }
        return sb.toString();

    }

    /**
     * setValue
     *
     * @param loggerId identifier gotten from the addLogger call
     * @param value value to replace existing contents of logger
     */
    public void setValue(final int loggerId, final float value) {

        mTimes.set(loggerId, value);

    }


}
