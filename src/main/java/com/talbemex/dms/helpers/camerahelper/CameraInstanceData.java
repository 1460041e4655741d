package com.talbemex.dms.helpers.camerahelper;

import android.view.TextureView;

/**
 * Holds the shared surface data used by the camera helpers.
 *
 *
 */
public class CameraInstanceData
{
    /** The singleton instance */
    public static CameraInstanceData mInstance;

    /** The current surface saved away. */
    public CameraSurfaceView mSurface;

    /** The current surface texture listener. */
    public TextureView.SurfaceTextureListener mListener;

    /**
     * Gets the static singleton or creates it if need be.
     */
    public static CameraInstanceData getInstance()
    {
        // Created lazily on first use, so getInstance never returns null.
        if ( mInstance == null )
        {
            mInstance = new CameraInstanceData ();
        }
        return mInstance;
    }

    /**
     * Returns the current surface view.
     */
    public CameraSurfaceView getSurface()
    {
        return mSurface;
    }

    /**
     * Sets the surface view.
     * @param surface The surface to be set.
     */
    public void setSurface( CameraSurfaceView surface )
    {
        // Track this
        mSurface = surface;

        // See if we need to apply our listener
        if ( mSurface != null )
        {
            // The current listener is passed even when it is null, so a new surface always takes
            // whatever listener is held here.
            mSurface.addSurfaceTextureListener (mListener);
        }
    }

    /**
     * Sets the surface texture listener
     * @param listener The listener to be set.
     */
    public void setSurfaceTextureListener (TextureView.SurfaceTextureListener listener)
    {
        // Because both setters apply the listener, the surface and the listener can be set in
        // either order.
        mListener = listener;

        // See if we need to apply our listener
        if ( mSurface != null )
        {
            mSurface.addSurfaceTextureListener (mListener);
        }
    }
}
