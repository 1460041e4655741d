/*
 * One-method interface, so a lambda can implement it; it receives the frame's DataDictionary.
 */
package com.talbemex.dms.internal;

import com.talbemex.dms.readers.DataDictionary;

/**
 * Called by ReaderNotify after the status listeners have been given a frame's metadata.
 */
public interface NotificationCompleteListener {
    void onStatusNotifyComplete(DataDictionary metadata);
}
