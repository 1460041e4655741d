package com.talbemex.dms.helpers.camerahelper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * This class is a subclass of the Camera1API surface view that runs the preview through the
 * Camera 2 API, falling back to Camera 1 if the Camera 2 preview can't be started.
 *
 * Frames delivered by the camera are converted and passed on to the camera helper on a
 * background thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2SurfaceView extends Camera1SurfaceView implements TextureView.SurfaceTextureListener {

    public static String TAG = Camera2SurfaceView.class.getName();

    public Camera2Wrapper mPreviewer;

    public Surface mSurface = null;

    public Handler mFrameHandler;
    public HandlerThread mFrameThread;

    public boolean mCamera2Success = false;
    public boolean mIsSurfaceDestroyed = false;

    public Camera2SurfaceView(Context context) {
        super(context);
        // Runs this class's own setup, which installs the texture listener only on the Camera2
        // path.
        setup();
    }

    public Camera2SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    @Override
    public void initializeSurface() {
        super.initializeSurface();
        // The parent setup marks the view initialized only for Camera1. If that did not happen,
        // try the Camera2 setup.
        if (!mInitialized) { setup(); }
    }

    @Override
    public boolean isCameraRunning() {
        return mCameraRunning;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The parent registers the screen receiver and, on the Camera1 path, queues the Camera1
        // start.
        super.onSurfaceTextureAvailable(surface, width, height);

        //reset the success flag going in
        mCamera2Success = false;

        // A new Surface wraps each texture. It is released when the texture is destroyed.
        mSurface = new Surface(surface);
        if (!mCameraRunning && CameraWrapperBase.useCamera2()) {
            if (startPreview()) {
                Log.i(TAG, "Using Camera2 API");
                mCamera2Success = true;
            }
        }

        mIsSurfaceDestroyed = false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        boolean releaseTexture =  super.onSurfaceTextureDestroyed(surface);

        // On the Camera2 path the texture is always released after this returns, and the preview
        // is stopped here.
        if (CameraWrapperBase.useCamera2()) {
            if (mPreviewer != null) { mPreviewer.stopPreview(); }
            releaseTexture = true;
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        // Marks the camera stopped on both paths.
        mCameraRunning = false;
        mIsSurfaceDestroyed = true;

        return releaseTexture;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        super.onSurfaceTextureUpdated(surface);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Visibility changes only restart or stop a Camera2 preview that once started successfully
        // and whose surface still exists.
        if (!mCamera2Success || mIsSurfaceDestroyed) {
            return;
        }

        // Only INVISIBLE stops the preview here. GONE is not handled.
        if (View.INVISIBLE == visibility) {
            if (mCameraRunning) {
                stopPreview();
            }
        } else if (visibility == View.VISIBLE) {
            if (!mCameraRunning) {
                startPreview();
            }
        }
    }

    /**
     * Starts the Camera 2 preview when Camera 2 is in use, falling back to
     * the Camera 1 start if the preview could not be started.
     *
     * @return false if the Camera 2 preview was started, otherwise the result of the Camera 1 start
     */
    @Override
    public synchronized boolean startCamera() {
        // This path is reached through the handler, for example after a screen-on broadcast.
        if (CameraWrapperBase.useCamera2()) {
            boolean couldNotSwitch = !startPreview();
            if (couldNotSwitch) {
                //if camera 2 fails, fall back to using camera 1
                mForceUseOfCamera1Api = true;
                return super.startCamera();
            } else {
                return false;
            }
        }

        return super.startCamera();
    }

    /**
     * Runs the stop method on the camera
     */
    @Override
     public synchronized void stopCamera() {
        if (CameraWrapperBase.useCamera2()) {
            stopPreview();
        } else {
            super.stopCamera();
        }
    }

    private void setup() {
        if (!isInEditMode()) {
            if (CameraWrapperBase.useCamera2() && haveCameraObject()) {
                setSurfaceTextureListener(this);
                mInitialized = true;
            }
        }
    }

    /**
     * Plane 0 is Y, plane 1 is U and plane 2 is V. For example, 1280x720 with a U row stride of
     * 640 and a capacity of 640*360 gives chromaWidth 640 and chromaHeight 360.
     */
    private byte[] packYVU(Image image) {
        int height = image.getHeight();
        int width = image.getWidth();

        //get the shared conversion buffer
        ByteBuffer yvuBuffer = Camera2Wrapper.get().getConversionBuffer(width, height);
        yvuBuffer.clear();

        Image.Plane[] planes = image.getPlanes();
        int chromaPixelStride = planes[1].getPixelStride();
        int chromaRowStride = planes[1].getRowStride();

        //pack the YUV planes into the buffer as interleaved YVU (NV21)
        int chromaWidth;

        //a chroma row stride smaller than the image width means the chroma plane is half width
        if (chromaRowStride < width) {
            chromaWidth = width / 2;
        } else {
            chromaWidth = width;
        }

        int chromaHeight = planes[1].getBuffer().capacity() / planes[1].getRowStride();

        Planar.packYvuInterleaved(
                (ByteBuffer)yvuBuffer.flip(),
                planes[0].getBuffer(),
                planes[1].getBuffer(),
                planes[2].getBuffer(),
                width,
                height,
                chromaWidth,
                chromaHeight,
                chromaPixelStride,
                chromaRowStride);

        return yvuBuffer.array();
    }

    private boolean startPreview() {
        mPreviewer = Camera2Wrapper.get();

        if (mPreviewer == null) {
            return false;
        }

        mPreviewer.setCameraListener(mNotify);

        // The frame thread is created once and reused across restarts until stopPreview() quits
        // it.
        if (mFrameThread == null) {
            mFrameThread = new HandlerThread(TAG);
            mFrameThread.start();

            mFrameHandler = new Handler(mFrameThread.getLooper());
        }

        mPreviewer.setSurface(mSurface);

        final CameraHelperAdaptive helper = (CameraHelperAdaptive)Camera2Wrapper.get().getCameraObject();

        mPreviewer.setImageReceiver(new Camera2Wrapper.ImageReceiver(mPreviewer.getMaxImageBuffers()) {
                @Override
                public void receiveImage(final Image image) {
                    if (image == null) {
                        return;
                    }

                    // The frame is counted as in progress before it is posted and released after
                    // its Image is closed.
                    addInProgress();

                    final int width = image.getWidth();
                    final int height = image.getHeight();

                    mFrameHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                byte[] frame = packYVU(image);

                                // The Image is closed before the helper runs, so its buffer slot
                                // is free while the frame is processed.
                                image.close();

                                releaseInProgress();

                                helper.onPreviewFrame(frame, width, height);
                            } catch (IllegalStateException iex) {
                                //the image can no longer be processed, so drop this frame
                            }
                        }
                    });
                }
            });

            mCameraRunning = mPreviewer.startPreview();

            return mCameraRunning;
    }

    private void stopPreview() {
        if (mPreviewer != null) {
            mPreviewer.stopPreview();

            mPreviewer.removeCameraListener(mNotify);
        }

        if (mFrameThread != null) {
            // quitSafely() lets frames already posted finish before the thread ends.
            mFrameThread.quitSafely();
            mFrameThread = null;
            mFrameHandler = null;
        }

        mCameraRunning = false;
    }
}
