/*
 * One method gives AudioFlow a new buffer each time it preallocates one.
 */
package com.talbemex.dms.imported.audioflow;

/**
 * Creates the buffers that AudioFlow preallocates.
 */
public interface AudioBufferFactory {
    AudioBufferBase newInstance();
}
