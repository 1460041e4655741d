package com.talbemex.dms.payload;

/**
 * @brief RawPayload supports communicating with barcode, phone numbers, emails etc. and lets you know it is not Talbemex payload.
 * <p>RawPayload extends Payload, the superclass for all payloads. It provides methods for accessing payload details.
 *
 */
public class RawPayload extends Payload {

    /**
     * Constructor used internally
     * @hidden
     * @internal
     */
    public RawPayload(Payload payload) {
        // Builds from the other payload's string alone, so only what that string encodes carries
        // over to this object.
        super(payload.getPayloadString());
   }

    /**
     * Constructor 
     *
     * @param payloadString A String containing the payload data.
     */
    public RawPayload(String payloadString) {
        super(payloadString);
    }

    /**
     * Get the value of this payload
     * @return value as a string
     */
    @Override
    public String getBaseValue() {
        return mCpm.getValue();
    }

    /**
     * Get the grid string of this payload
     * @return grid as a string
     */
    @Override
    public String getGrid() {
        return mCpm.getGrid();
    }

    /**
     * Get the protocol string of this payload
     * @return protocol as a string
     */
    @Override
    public String getProtocol() {
        return mCpm.getProtocol();
    }

    /**
     * Get the subtype in String format of this payload
     * @return subtype as a string
     */
    @Override
    public String getSubType() {
        // The parser reports a missing subtype as -1. It is returned as null, not as "-1".
        int subtype = mCpm.getSubType();
        return (subtype != -1) ? Integer.toString(subtype) : null;
    }

    /**
     * Get the type of this payload
     * @return type as a string
     */
    @Override
    public String getType() {
        return mCpm.getTypeString();
    }

    /**
     * Get the value of this payload for a version and subtype
     * @param version
     * @param subtype
     * @return value as a string of the specified version and subtype
     */
    @Override
    public String getValueForVersionAndSubType(int version, int subtype) {
        // Delegates straight to the parsed CPM. No check is made that the version and subtype
        // match this payload's own.
        return mCpm.getValueForVersionAndSubtype(version, subtype);
    }

    /**
     * Get the version of this payload
     * @return version as a string
     */
    @Override
    public String getVersion() {
        return mCpm.getVersion();
    }

}
