package app.camera.camera2;

import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

/**
 * Implementation of a PreviewCallback that pushes the most recent frame data to a synchronized FrameQueue.
 */
public class PreviewFrameCallback implements Camera.PreviewCallback {
	private static class PreviewSettings {
		int format;
		Camera.Size size;
	}
	private final FrameQueue frameBuffer = FrameQueue.getInstance();
	/**
	 * previewSettings is static, so every new PreviewFrameCallback replaces the settings that all
	 * instances share.
	 */
	private static PreviewSettings previewSettings;

	public PreviewFrameCallback() {
		previewSettings = new PreviewSettings();
	}

	/** Sets the preview camera size and format. */
	public void setPreviewSize(int imageFormat, Camera.Size size) {
		previewSettings.size = size;
		previewSettings.format = imageFormat;
		Log.v("PreviewCallback", "Preview size: " + size.width + "x" + size.height);
	}

	/** Called when a new camera frame is available.  Will place the image in the FrameQueue and
	 * add the old buffer to the camera's frame buffer.
	 */
	public void onPreviewFrame(byte[] frame, Camera camera) {
		FrameQueue queue = frameBuffer;
		// setPreviewSize must run before the first frame arrives, or size is null here.
		Camera.Size size = previewSettings.size;
		int width = size.width;
		int height = size.height;
		byte[] old_frame;

		// The size and the frame are updated under one lock so a reader never pairs a new frame
		// with an old size.
		queue.lock.lock();
		try {
			Point frameSize = queue.previewSize;
			// A size change is only logged; the new size is stored either way.
			if (frameSize.x != width || frameSize.y != height) {
				Log.v("FrameQueue", "***** image parameters changed!!!!! ******");
			}
			frameSize.x = width;
			frameSize.y = height;

			// Swap in the new frame and signal that a frame is available
			old_frame = queue.latestFrame;
			queue.latestFrame = frame;
			// One permit per delivered frame tells the worker a frame is waiting.
			queue.frameAvailable.release();
		} finally {
			queue.lock.unlock();
		}

		// Add the old frame to the camera frame buffer
		if (old_frame != null)
			camera.addCallbackBuffer(old_frame);

		// Find any remaining old camera frame buffers and include them in the camera's frame buffer
		while ((old_frame = frameBuffer.frameQueue.poll()) != null)
			camera.addCallbackBuffer(old_frame);
	}
}
