/*
 * Holds just the reader's name, fixed at construction; nothing is counted or computed here.
 */
package com.talbemex.dms.internal.utility;

/**
 * Frame-rate record of one reader, named after it.
 */
public class FrameRateCalc {
    public final String mReaderName;

    public FrameRateCalc(String readerName) {
        mReaderName = readerName;
    }
}
