package com.talbemex.dms.imported.resolver;

import com.talbemex.dms.payload.Payload;

/**
 * ResolveItem for storing information about a payload submitted to the watermark resolver
 */
public class ResolveItem {

    /**
     * Holds the payload as given; it is not copied or checked for null.
     */
    public Payload mPayload;

    /**
     * Construct a new instance for the given payload
     */
    public ResolveItem(Payload payload) {
        mPayload = payload;
    }

    public Payload getPayload() {
        return mPayload;
    }
}
