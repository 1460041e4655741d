package com.talbemex.dms.readers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for storing and manipulating ImageFrame elements.
 * Such storage is prepared for freeing \ copying frame data.
 *
 * The class is not synchronized internally.
 */
public class ImageFrameStorage {

	//Buffer for store reading frames
	public static final int Max_Frame_Buffers = 8;

	/** Free buffers available for re-use */
	public final List<ImageFrame> mAvailableBuffers = new ArrayList<ImageFrame>();

	/** Active (used) frame buffers */
	public final Map<String, ImageFrame> mActiveBuffers = new HashMap<String, ImageFrame>();

	/** Maximum number of frames */
	public int mMaxFrames = Max_Frame_Buffers;

	/**
	 * Gets the current number of active buffers
	 * @return The number of active buffers
	 */
	public int getActiveBufferCount() {
		return mActiveBuffers.size();
	}

	/**
	 * Gets the number of available buffers
	 * @return The number of available buffers
	 */
	public int getAvailableBufferCount() {
		return  mAvailableBuffers.size();
	}

	/**
	 * Gets the frame identified as passed parameter.
	 * The frame will be returned if the one corresponding to
	 * this identifier still exists
	 * @param frameName Name of the frame
	 * @return The frame, or null if there is none with this name
	 */
	public ImageFrame getFrame(String frameName) {
		return mActiveBuffers.get(frameName);
	}

	/**
	 * Gets the total number of buffers, available + in-use
	 * @return The total number of buffers
	 */
	public int getTotalBufferCount() {

		int totalBufferCount = getActiveBufferCount();
		totalBufferCount += getAvailableBufferCount();

		return totalBufferCount;
	}

	/**
	 * Removes identified frame from the storage.
	 * @param frameName
	 * @return ImageFrame removed from the storage,
	 *         null if there is no frame identified by parameter
	 */
	public ImageFrame removeFrame(String frameName) {
		ImageFrame frame = mActiveBuffers.remove(frameName);
		if(frame != null){
			// The frame goes back to the pool for reuse, so the total buffer count does not
			// change.
			mAvailableBuffers.add(frame);
		}
		return frame;
	}

	/**
	 * Reset storage state, make it empty.
	 */
	public void resetStorage() {
		// Frames are dropped rather than pooled, so the total count becomes 0.
		mAvailableBuffers.clear();
		mActiveBuffers.clear();
	}

	/**
	 * This method stores new frame defined by frameName position.
	 * A free buffer that is large enough is reused; otherwise a copy is created
	 * if the maximum number of frames has not been reached.
	 * If frame name already occupied its copied inside repeated
	 * @param frameName - Name of frame which will be assigned with new coming one.
	 * @param newFrame frame to store
	 * @return true if the frame was saved otherwise false
	 */
	public boolean storeFrame(String frameName, ImageFrame newFrame) {
		boolean saved = false;
		// An existing name is overwritten in place, with no size or count check, so re-storing
		// under the same name never fails.
		ImageFrame frame = mActiveBuffers.get(frameName);
		ImageFrame removedFrame = null;
		if (frame == null) {
			// See if we have a scrap to use
			while (mAvailableBuffers.size() > 0) {
				// Scraps are taken from the front. Ones too small for newFrame leave the pool for
				// good, which lowers the total counted against mMaxFrames.
				removedFrame = mAvailableBuffers.remove(0);
				if (removedFrame.isLargeEnough(newFrame)) {
					break;
				}
				else removedFrame = null;

			}
			if (removedFrame == null) {
				// The total counts active plus available buffers. With mMaxFrames 8 and 8 active
				// frames, no copy is made and false is returned.
				if (getTotalBufferCount() < mMaxFrames) {
					frame = newFrame.createCopy();
				}
			} else {
				frame = removedFrame;
				frame.copy(newFrame);
			}
		}
		else {
			frame.copy(newFrame);
		}

		// frame is null only when no scrap fitted and the limit was reached.
		if(frame != null){
			//Store modified/added frame.
			mActiveBuffers.put(frameName,frame);
			saved = true;
		}
		return saved;
	}

	/**
	 * Initialize storage with default max capacity - Max_Frame_Buffers.
	 */
	public ImageFrameStorage(){
		mMaxFrames = Max_Frame_Buffers;
	}

	/**
	 * Initialize storage with defined max capacity
	 * @param framesCount Max storage capacity
	 */
	public ImageFrameStorage(int framesCount){
		mMaxFrames = framesCount;
	}
}
