package com.talbemex.dms.readers;

import com.talbemex.dms.payload.Payload;

/**
 * An object containing a Payload object, metadata, and an image.
 */
public class ReadResult
{
    public Payload mDecodedPayload;
    public DataDictionary mMetadata;
    public boolean mIsNewRead;

    /**
     * Constructor.
     *
     * @param payload The decoded payload of the frame
     * @param metadata The metadata associated with the frame. If an image is to be provided, a "FrameNumber" key must be present
     * @param isNewRead If this reader has already returned a payload with this decoded value
     */
    public ReadResult(Payload payload, DataDictionary metadata, boolean isNewRead){
        mDecodedPayload = payload;
        mMetadata = metadata;
        mIsNewRead = isNewRead;
    }

    /**
     * Constructor.
     *
     * Build a new ReadResult from an existing one, possibly with a new value for isNewRead
     *
     * @param readResult The new read result
     * @param isNewRead If this reader has already returned a payload with this decoded value
     */
    public ReadResult(ReadResult readResult, boolean isNewRead){
        // The new result shares the same Payload and DataDictionary objects as the source, so
        // metadata changes show in both.
        mDecodedPayload = readResult.getDecodedPayload();
        mMetadata = readResult.getMetadata();
        mIsNewRead = isNewRead;
    }

    /**
     * Get the decoded Payload object.
     *
     * @return The decoded payload
     */
    public Payload getDecodedPayload(){
        return mDecodedPayload;        
    }

    /**
     * Get the frame number, if any, associated with this read.
     *
     * @return The frame number or 0 if no frame associated with this read.
     */
    public int getFrameNumber(){

        // Metadata must be non-null here, unlike in getImageFrame. The stored value must be an
        // Integer, or the cast throws ClassCastException.
        Integer current = (Integer) mMetadata.getValue(DataDictionary.FrameNumber);

        if (current != null) {
            return current.intValue();
        }
        else {
            return 0;
        }
    }

    /**
     * Get the image frame associated with this read, if any.
     *
     * @return The image frame or null if no frame associated with this read.
     */
    public ImageFrame getImageFrame() {
        if (mMetadata == null) return null;
        Integer current = (Integer) mMetadata.getValue(DataDictionary.FrameNumber);

        if (current != null) {
            // The key is built from the frame number, so FrameNumber 42 looks up
            // "Image_Frame#_42". The stored value must be an ImageFrame.
            String key = DataDictionary.ImageFrame + Integer.toString(current);
            return (ImageFrame)mMetadata.getValue(key);
        }
        return null;
    }

    /**
     * Get the metadata associated with the read.
     *
     * @return The metadata
     */
    public DataDictionary getMetadata(){
        return mMetadata;
    }

    /**
     * Get the symbology of the decoded value.
     *
     * @return The symbology value
     */
    public BaseReader.Symbology getSymbology(){
        // The payload must be non-null.
        return mDecodedPayload.getSymbology();
    }

    /**
     * Get the isNewRead flag.
     *
     * @return If the read matches the previous read(s)
     */
    public boolean isNewRead(){
        return mIsNewRead;
    }
    /**
     * Checks whether an image frame is stored with this read.
     *
     * @return true if an image frame is stored
     */
    public boolean isFrameStored(){
    	return getImageFrame() != null;
    }
    /**
     * Set the isNewRead flag.
     *
     * Allows a ReadResult to be modified to indicate whether
     * the current read matches a previous set of reads.
     *
     * This can be useful when the caller wants to match
     * on specific criteria and modify the ReadResult
     * object when their criteria is matched.
     * 
     * @param isNew Is the decoded value new?
     */
    public void setIsNewRead(boolean isNew){
        mIsNewRead = isNew;
    }

    /**
     * store frame image data into the ReadResult metadata.
     * 
     * @param imageBytes - the image bytes to store in metadata dictionary.
     */
    public void storeImageFrame(byte[] imageBytes) {
        // The metadata must be non-null.
        mMetadata.storeFrame(imageBytes);
    }
}
