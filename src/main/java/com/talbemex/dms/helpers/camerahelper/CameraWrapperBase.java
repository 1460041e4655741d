package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import com.talbemex.dms.internal.SdkInitProvider;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base wrapper. Every camera operation here is a default that does nothing or returns false, 0 or
 * -1, for the Camera1 and Camera2 subclasses to override.
 */
@SuppressWarnings ( {"unused", "WeakerAccess"} )
public class CameraWrapperBase
{
    public enum FocusState
    {
        Inactive,
        Focusing,
        Focused,
        Unfocused
    }

    /** The camera helper object attached to this wrapper. */
    public CameraHelper mCameraHelperObject;

    /** Objects who have indicated that the wish to be notified of camera callbacks.  */
    public List<CameraNotify> mCameraListeners = new ArrayList<> ();

    /** A handler to post the listener results on so they get on the UI thread. */
    public Handler mUIHandler = null;

    /** Locally held reference to a SurfaceTexture */
    public SurfaceTexture mSurfaceTexture;

    /** Flag indicating we're in the middle of an autofocus. */
    public FocusState mFocusState;

    /** Preview Size */
    public static Point mPreviewSize;
    // Preview size and format are static, so they are shared by all wrapper instances rather than
    // held per object.
    public static int mPreviewFormat;

    /** This is declared specifically. It is the *only* location that the instance of the class is held. */
    public static CameraWrapperBase mThis;

    public static boolean haveCameraPermission()
    {
        Context context = SdkInitProvider.getAppContext();
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    // The base create builds nothing and returns null. It does not set mThis, so get() stays null
    // unless a subclass assigns it.
    public static CameraWrapperBase create (Context context)
    {
        return null;
    }

    /** Returns the (since we're a singleton) instance of this class. */
    public static CameraWrapperBase get()
    {
        return mThis;
    }

    /** Closes the given camera of the given index. */
    public void close (String cameraId)
    {
    }

    /** Sets the core camera object for this wrapper class. */
    public void setCameraObject (CameraHelper object)
    {
        mCameraHelperObject = object;
    }

    /** Gets the core camera object for this wrapper class. */
    public CameraHelper getCameraObject()
    {
        return mCameraHelperObject;
    }

    /** Gets a flag indicating if this object was created from a Camera2 source or not */
    public boolean isCamera2WrapperObject()
    {
        return false;
    }

    /** Called when the camera has been closed. */
    public void onCameraClosed()
    {
    }

    /** Called when an error is encountered. */
    public void onError (Throwable e, CameraHelper.CameraError errorType)
    {
    }

    /** Returns the last fetched camera orientation. */
    public static int getCameraOrientation()
    {
        CameraWrapperBase wrapper = get ();
        // 90 is returned only when no wrapper exists; a base-class wrapper reports 0.
        return wrapper != null ? wrapper.getOrientation () : 90;
    }

    /** Returns the last fetched camera orientation. */
    public int getOrientation()
    {
        // No idea what we'll really be
        return 0;
    }

    /** Gets the rotation from the sensor orientation to the device orientation. */
    public int getSensorToDeviceRotation (int orientation)
    {
        // No idea what we'll really do here
        return 0;
    }

    /** Gets the current adjusted rotation. */
    public int getAdjustedRotation()
    {
        // No idea what we'll really do here
        return 0;
    }

    /** All implementations must be able to start the preview */
    public boolean startPreview()
    {
        // No functionality at this level
        return false;
    }

    /** All implementations must be able to stop the preview */
    public void stopPreview()
    {
        // No functionality at this level
    }

    /** Determines if the camera has focused yet. */
    public boolean isFocusing()
    {
        // mFocusState starts as null, which reads as not focusing.
        return (mFocusState == FocusState.Focusing);
    }

    /** Sets the parameters of the preview frame. */
    public void setPreviewSize (Point size)
    {
        mPreviewSize = size;
    }

    /** Gets the preview parameters of the previews frame. */
    public int getPreviewFormat()
    {
        return -1;
    }

    /** Gets the preview size of the previews frame. */
    public Point getPreviewSizeAsPoint()
    {
        return mPreviewSize;
    }

    /** Handles the setting of the handler of the UI thread. */
    public void setUIHandler (Handler handler)
    {
        mUIHandler = handler;
    }

    /** Trigger focus instance. */
    @Deprecated
    public void TriggerAutoFocus()
    {
        // The capitalised name only forwards to triggerAutoFocus.
        triggerAutoFocus ();
    }

    public void triggerAutoFocus()
    {
        // This is unsupported, must resort to subclass
    }

    /** Trigger focus instance. */
    @Deprecated
    public void TriggerCenterFocus()
    {
        triggerCenterFocus ();
    }

    public void triggerCenterFocus()
    {
        // This is unsupported, must resort to subclass
    }

    /** Determines if the current torch is currently on or not. */
    public boolean isTorchOn()
    {
        // Not much we can do to determine this
        return false;
    }

    /** Determines if the torch is supported by the currently running camera. */
    public boolean isTorchSupported()
    {
        // Not much that we can do here
        return false;
    }

    /** Sets the torch on or off. */
    public void setTorch (boolean torchOn)
    {
        // Don't really know what to do here, leave to sub-classes.
    }

    /** Adds a listener for messages being sent out by the camera */
    public void setCameraListener (CameraNotify listener)
    {
        // Appends without a duplicate check, so a listener added twice is stored twice.
        // removeCameraListener drops one occurrence per call.
        mCameraListeners.add (listener);
    }

    /** Removes a listener for messages being sent out by the camera */
    public void removeCameraListener (CameraNotify listener)
    {
        mCameraListeners.remove (listener);
    }

    /** Sets the surface texture into the class. */
    public void setSurfaceTexture (SurfaceTexture surface)
    {
        mSurfaceTexture = surface;
    }

    /** Determines if the passed surface texture is the one current or not. */
    public boolean isCurrentTexture (SurfaceTexture surfaceTexture)
    {
        // This is a reference comparison. A null argument matches when no texture is held.
        return mSurfaceTexture == surfaceTexture;
    }

    /** Checks to see if the device supports Camera2 API or not. **/
    public static boolean isCamera2Available()
    {
        // Check whether camera "0" can be driven through the Camera2 API.
        return Camera2Wrapper.canUseCamera2( "0" );
    }

    /** Checks to see if the device supports Camera2 API or not. **/
    public static boolean useCamera2()
    {
        // Ugly mechanism to test what we're set to...
        CameraWrapperBase wrapper = get();
        // Requires both a Camera2 wrapper and that camera "0" still passes the Camera2 check. A
        // null wrapper yields false.
        if ( wrapper instanceof Camera2Wrapper )
        {
            return isCamera2Available();
        }

        // Definitely is not
        return false;
    }
}
