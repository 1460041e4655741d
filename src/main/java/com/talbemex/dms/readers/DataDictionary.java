/*
 * Holds string-keyed values that callbacks pass along, with helpers for frames. storeFrame puts
 * the buffer into the shared FrameStorage under the entry's FrameNumber and records an ImageFrame
 * under the ImageFrame prefix plus that number. clear(true) finds those keys and releases the
 * matching frames before emptying the map. Both copy paths copy only the map, so the values are
 * shared between dictionaries.
 */
package com.talbemex.dms.readers;

import com.talbemex.dms.internal.FrameStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The DataDictionary provides a convenient and flexible way to pass information between callbacks in the DM SDK.
 */
public class DataDictionary {

    /**
     * This map is public and mutable, and getMap and getKeys expose the same map, so changes made
     * through them write through.
     */
    public HashMap<String, Object> mEntries = new HashMap<String, Object>();

    /**
     * Constructor
     */
    public DataDictionary() {}

    /**
     * Constructor for creating a data dictionary from another
     *
     * @param copyFrom the dictionary to copy
     */
    public DataDictionary(DataDictionary copyFrom) {
        mEntries.putAll(copyFrom.mEntries);
    }

    /**
     * Clear the DataDictionary
     *
     * @param shouldClose true if frames should be released
     */
    public void clear(boolean shouldClose) {
        if (shouldClose) {
            for (String key : mEntries.keySet()) {
                if (key.startsWith(ImageFrame)) {
                    // Example: key "Image_Frame#_12" becomes "12" and releases frame 12. A suffix
                    // that Integer.decode cannot read throws NumberFormatException before the map
                    // is cleared.
                    int frameNumber = Integer.decode(key.replace(ImageFrame, ""));
                    FrameStorage.getInstance().releaseFrame(frameNumber);
                }
            }
        }
        mEntries.clear();
    }

    public DataDictionary copy() {
        DataDictionary copy = new DataDictionary();
        // HashMap.clone copies the table but not the keys or values, so frames and other objects
        // stay shared with this dictionary.
        copy.mEntries = (HashMap<String, Object>)mEntries.clone();
        return copy;
    }

    public int getFrameNumber() {
        Object value = getValue(FrameNumber);
        // An absent value gives 0, and a value under FrameNumber that is not an Integer throws
        // ClassCastException.
        return (value != null) ? ((Integer)value).intValue() : 0;
    }

    public Set<String> getKeys() {
        return mEntries.keySet();
    }

    public Map<String, Object> getMap() {
        return mEntries;
    }

    public Object getValue(String key) {
        return mEntries.get(key);
    }

    public void merge(DataDictionary toAppend) {
        // On duplicate keys, the appended dictionary's value wins.
        mEntries.putAll(toAppend.mEntries);
    }

    public void setValue(String key, Object value) {
        mEntries.put(key, value);
    };

    public boolean storeFrame(byte[] buffer) {
        // Returns false with nothing stored if no FrameNumber is set or FrameStorage returns no
        // buffer.
        Integer frameNumber = (Integer) getValue(FrameNumber);
        if (frameNumber != null) {
            FrameStorage storage = FrameStorage.getInstance();
            byte[] frame = storage.storeFrame(frameNumber, buffer);
            if (frame != null) {
                ImageFrame imageFrame = new ImageFrame(   frame,
                        storage.getFrameWidth(),
                        storage.getFrameHeight(),
                        storage.getFrameFormat());
                // Example: frame number 7 is stored under "Image_Frame#_7", the form clear(true)
                // looks for.
                setValue(ImageFrame + Integer.toString(frameNumber), imageFrame);
                return true;
            }
        }
        return false;
    }

    /**
     * clear(true) checks for this prefix, and the rest of the key must be a frame number.
     */
    static public final String ImageFrame = "Image_Frame#_"; //postfix contains frame number
    /**
     * Read by getFrameNumber and storeFrame, both of which cast it to Integer.
     */
    static public final String FrameNumber = "FrameNumber"; //of type Integer
    static public final String FrameDropped = "FrameDropped";

    static public final String Scale = "_Scale";
    static public final String Rotation = "_Rotation";
    static public final String Decode = "Decode_"; //postfix contains frame number and ":" then a
                                                   // unique desciptive
                                                   // element, like Symbology type. data

    static public final String Decoder_Barcode= "Barcode";
    static public final String Decoder_SmartLabel= "SmartLabel";
    static public final String Decoder_ImageTalbemex= "ImageTalbemex";
    @Deprecated
    static public final String Decoder_ImageRecognition= "ImageRecognition";
    static public final String Decoder_AudioTalbemex= "AudioTalbemex";

    static public final String SmartLabelDetected = "LogoPresent"; //boolean
    static public final String SymbologiesProcessed = "SymbologiesProcessed";

    //Deprecated image rec keys
    /**
     * @deprecated
     */
    @Deprecated
    static public final String ImageRecognitionStatus = "ImageRec_Status";
    /**
     * @deprecated
     */
    @Deprecated
    static public final String ImageRecognitionResult = "ImageRec_Result";
    /**
     * @deprecated
     */
    @Deprecated
    static public final String ImageRecognitionError = "ImageRec_Error";
    /**
     * @deprecated
     */
    @Deprecated
    static public final String ImageRec_Result_Match = "Match";
    /**
     * @deprecated
     */
    @Deprecated
    static public final String ImageRec_Result_NoMatch = "No Match";
    /**
     * @deprecated
     */
    @Deprecated
    static public final String ImageRec_Status_Paused = "Paused";
    /**
     * @deprecated
     */
    @Deprecated
    static public final String ImageRec_Status_Running = "Running";
    /**
     * @deprecated
     */
    @Deprecated
    static public final String ImageRecognitionElapsedTime = "ImageRec_ElapsedTime";
}
