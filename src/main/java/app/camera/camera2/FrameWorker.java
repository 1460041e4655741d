package app.camera.camera2;

import android.graphics.Point;

/**
 * A worker thread to process frames from the temporally synchronized FrameQueue.
 */
public final class FrameWorker extends Thread {
	private CameraController consumer = null;
	public boolean stopped = false;
	public final FrameQueue frameBuffer = FrameQueue.getInstance();

	public FrameWorker() {
		stopped = false;
	}

	public void run() {
		// If no controller is known at start, each loop retries through CameraBase.instance.
		consumer = CameraWrapper.getExistingInstance().listener;

		while (!stopped) {
			final byte[] frameData = frameBuffer.pollFrame();
			final Point frameSize = frameBuffer.previewSize;

			if (consumer == null)
				consumer = ((CameraWrapper) CameraBase.instance).listener;

			// Frames taken after the queue is released are dropped and not recycled.
			if (frameData != null && !frameBuffer.released) {
				try {
					consumer.onFrame(frameData, frameSize.x, frameSize.y);
				} catch (Exception e) { /* errors while processing a frame are ignored */ }
				// Runs even when onFrame throws, so the buffer still goes back to the camera.
				frameBuffer.frameQueue.add(frameData);
			}
		}
	}
}
