package com.talbemex.dms.readers;

import com.talbemex.dms.internal.SdkInitProvider;

/**
 * The base exception class for all exceptions thrown by the
 * reader SDK extensions.
 */
public class ReaderException extends Exception {

    public ReaderException(String msg){
        super(msg);
    }

    /**
     * The message is resolved from a string resource id through the app context when the exception
     * is constructed.
     */
    public ReaderException(int resId){
        super(SdkInitProvider.getAppContext().getResources().getString(resId));
    }
}
