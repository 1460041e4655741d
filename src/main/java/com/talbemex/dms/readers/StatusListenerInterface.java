/*
 * Both methods must be implemented, even by a listener that only cares about one kind of reader.
 */
package com.talbemex.dms.readers;

/**
 * Receives the metadata of each processed frame (image) or sample block (audio), on the main thread.
 */
public interface StatusListenerInterface {
    void onImageOperationComplete(DataDictionary metadata);

    void onAudioOperationComplete(DataDictionary metadata);
}
