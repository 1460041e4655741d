package com.talbemex.dms.helpers.camerahelper;

import android.graphics.Point;
import com.talbemex.dms.internal.SdkInitProvider;

/**
 * Adaptive implementation of camera helper base that will use Camera2 if possible, otherwise
 * Camera1.
 */
abstract public class CameraHelperAdaptive extends CameraHelper
{
    /**
     * Constructor, will check to see if this version of the Android/hardware will support Camera2
     * API. If not, it will default to Camera1.
     */
    public CameraHelperAdaptive ()
    {
        // Create the 'raw' camera wrapper class, passing the application context (from our
        // init provider).
        if (CameraWrapperBase.isCamera2Available ())
        {
            // Reached only when camera "0" can be driven through Camera2. The base constructor
            // skipped wrapper setup, so this constructor does it instead.
            Camera2Wrapper.create (SdkInitProvider.getAppContext ());
        }
        else
        {
            CameraWrapper.create (SdkInitProvider.getAppContext ());
        }

        // Set the camera object within the wrapper class
        CameraWrapperBase wrapper = CameraWrapperBase.get ();
        wrapper.setCameraObject (this);

        // Initialize the surface held in the instance data if that hasn't happened yet
        CameraInstanceData instance = CameraInstanceData.getInstance ();
        if (instance != null)
        {
            CameraSurfaceView surface = instance.getSurface ();
            if (surface != null)
            {
                if (!surface.isSurfaceInitialized ())
                {
                    surface.initializeSurface ();
                }
            }
        }
    }
    
    public abstract Point onConfigureResolution (int initialResolution);

    /**
     * By default this hook returns null. Subclasses override it to supply a value.
     */
    public String onConfigureCamera2 (int initType, String previewSizes)
    {
        return null;
    }

    /**
     * Sets the number of Camera2 images that can be in flight at any point in time - only affects
     * Camera2 not Camera 1 operations
     * @param maxBuffers Max buffers that may be in play.
     */
    public void setCamera2ImageBufferCount (int maxBuffers)
    {
        // Set the values
        CameraWrapperBase wrapper = CameraWrapperBase.get ();
        // instanceof is false for a null wrapper or a Camera1 wrapper, so the call is then a
        // no-op.
        if ((wrapper instanceof Camera2Wrapper))
        {
            ((Camera2Wrapper)wrapper).setMaxImageBuffers (maxBuffers);
        }
    }
    
    /**
     * Determines if the current device has a known camera on it.
     *
     * @return {@code true} if the device likely has a camera, {@code false} otherwise.
     */
    public static boolean deviceHasCamera()
    {
        // Default to returning 'no camera found' on any failure.
        try 
        {
            // Returns true when a camera can be opened, unless the active wrapper is Camera2 and
            // camera "0" is not acceptable to it. Only SecurityException is caught here.
            if ( CameraHelper.deviceHasCamera () )
            {
                CameraWrapperBase wrapper = CameraWrapperBase.get ();
                if ( wrapper != null && wrapper.isCamera2WrapperObject() )
                {
                    return Camera2Wrapper.isCamera2Acceptable("0");
                }
                return true;
            }
        }
        catch (SecurityException ignored)
        {
            // False is returned in all failure cases.
        }
        return false;
    }
}
