package com.talbemex.dms.helpers.camerahelper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;
import com.talbemex.dms.internal.SdkInitProvider;

/**
 * The base class for the camera helper.
 *
 *
 */
abstract public class CameraHelper
{
    public enum CameraError
    {
        None,
        Error_IO_Exception,
        Error_Camera_Not_Available,
        Error_Camera_Access_Exception,
        Error_No_Cameras_Available,
        Error_Camera_Already_Open,
        Error_Camera_Disconnected,
        Error_Camera_Capture_Session_Configuration_Failed,
        Error_Camera_Not_Have_Full_Support,
    }

    public static final String TAG = "CameraHelper";

    /**
     * Subclasses of CameraHelperAdaptive skip this block. Java runs this constructor first, so
     * without the check a Camera1 wrapper would be created before the adaptive constructor chooses
     * between Camera1 and Camera2 itself.
     */
    public CameraHelper()
    {
        if (!(this instanceof CameraHelperAdaptive))
        {
            // Create the 'raw' camera wrapper class, passing the application context (from our
            // init provider).
            CameraWrapper.create(SdkInitProvider.getAppContext());

            // Set the camera object within the wrapper class
            CameraWrapperBase wrapper = CameraWrapperBase.get();
            wrapper.setCameraObject(this);

            // Initialize the surface held in the instance data if that hasn't happened yet
            CameraInstanceData instance = CameraInstanceData.getInstance();
            if (instance != null)
            {
                CameraSurfaceView surface = instance.getSurface();
                if (surface != null)
                {
                    // The surface is initialized only once, so a surface already set up by an
                    // earlier helper is left as it is.
                    if (!surface.isSurfaceInitialized())
                    {
                        surface.initializeSurface();
                    }
                }
            }
        }
    }

    /**
     * Below Android M the permission is granted at install time. The short-circuit also keeps
     * checkSelfPermission, which was added in M, from being called on older versions.
     */
    public static boolean haveCameraPermission()
    {
        // Get the application context ...
        Context context = SdkInitProvider.getAppContext();

        // We check the above context with the core permission checking code.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Probes by actually opening the default camera. Camera.open returns null when there is no
     * back-facing camera and throws when the camera is in use or fails, so a busy camera also
     * reports false.
     */
    public static boolean deviceHasCamera()
    {
        boolean bResult = false;

        try
        {
            // Try to open the camera, see if it fails or not.
            Camera camera = Camera.open();
            if (camera != null)
            {
                // The camera is released at once so the probe does not keep it open for anyone
                // else.
                camera.release();
                bResult = true;
            }
        }
        catch ( RuntimeException e )
        {
            Log.i(TAG, "deviceHasCamera fault - no camera found");
        }

        return bResult;
    }

    abstract public void onPreviewFrame(byte[] data, int width, int height);
    abstract public void onError(CameraError errorType);
    abstract public Camera.Parameters onConfigureCamera(int cameraIndex, Camera.Parameters oldParams);

    /**
     * Forwards to the subclass's onConfigureCamera and returns its parameters unchanged.
     */
    public Camera.Parameters configureCamera(int cameraIndex, Camera.Parameters oldParams)
    {
        return onConfigureCamera (cameraIndex, oldParams);
    }

    /**
     * This and the forwarding methods below do nothing, or return false, when no wrapper has been
     * created.
     */
    public void setUIHandler( Handler handler )
    {
        // Forward to low level wrapper.
        CameraWrapperBase wrapper = CameraWrapperBase.get ();
        if ( wrapper != null )
        {
            wrapper.setUIHandler (handler);
        }
    }

    public void startPreview()
    {
        // Forward to low level wrapper.
        CameraWrapperBase wrapper = CameraWrapperBase.get ();
        if ( wrapper != null )
        {
            wrapper.startPreview ();
        }
    }

    public void stopPreview()
    {
        // Forward to low level wrapper.
        CameraWrapperBase wrapper = CameraWrapperBase.get ();
        if ( wrapper != null )
        {
            wrapper.stopPreview ();
        }
    }

    public int getCameraRotation()
    {
        // Forward to low level wrapper.
        CameraWrapperBase wrapper = CameraWrapperBase.get ();
        // Falls back to 90 degrees when no wrapper exists yet.
        return wrapper != null ? wrapper.getOrientation() : 90;
    }

    public void triggerCenterFocus()
    {
        // Forward to low level wrapper.
        CameraWrapperBase wrapper = CameraWrapperBase.get ();
        if ( wrapper != null )
        {
            wrapper.triggerCenterFocus ();
        }
    }

    public boolean isCameraFocusing()
    {
        // Forward to low level wrapper.
        CameraWrapperBase wrapper = CameraWrapperBase.get ();
        if ( wrapper != null )
        {
            return wrapper.isFocusing ();
        }

        return false;
    }

    public boolean isTorchOn()
    {
        // Forward to low level wrapper.
        CameraWrapperBase wrapper = CameraWrapperBase.get ();
        if ( wrapper != null )
        {
            return wrapper.isTorchOn ();
        }

        return false;
    }

    public boolean isTorchSupported()
    {
        // Forward to low level wrapper.
        CameraWrapperBase wrapper = CameraWrapperBase.get ();
        if ( wrapper != null )
        {
            return wrapper.isTorchSupported ();
        }

        return false;
    }

    public void setTorch( boolean on )
    {
        // Forward to low level wrapper.
        CameraWrapperBase wrapper = CameraWrapperBase.get ();
        if ( wrapper != null )
        {
            wrapper.setTorch (on);
        }
    }

    public void setCameraListener(CameraNotify listener)
    {
        // Forward to low level wrapper.
        CameraWrapperBase wrapper = CameraWrapperBase.get ();
        if ( wrapper != null )
        {
            wrapper.setCameraListener (listener);
        }
    }

    public void setSurfaceTextureListener (TextureView.SurfaceTextureListener listener)
    {
        // Forward to the shared instance data, which hands the listener on to the surface view.
        CameraInstanceData instance_data = CameraInstanceData.getInstance();
        if ( instance_data != null )
        {
            instance_data.setSurfaceTextureListener (listener);
        }
    }

    /**
     * None, Error_IO_Exception and Error_No_Cameras_Available have no text of their own and get
     * the unknown-error message. A null code throws NullPointerException from the switch.
     */
    public static String getDescriptionForErrorCode(CameraError errorCode)
    {
        int messageId;

        switch (errorCode)
        {
            case Error_Camera_Not_Available:
                messageId = R.string.error_camera_text_no_camera;
                break;
            case Error_Camera_Access_Exception:
                messageId = R.string.error_camera_text_permission_error;
                break;
            case Error_Camera_Already_Open:
                messageId = R.string.error_camera_text_already_open;
                break;
            case Error_Camera_Disconnected:
                messageId = R.string.error_camera_text_disconnected;
                break;
            case Error_Camera_Capture_Session_Configuration_Failed:
                messageId = R.string.error_camera_text_configuration_failed;
                break;
            case Error_Camera_Not_Have_Full_Support:
                messageId = R.string.error_camera_text_no_full_support;
                break;
            default:
                messageId = R.string.error_camera_text_unknown;
                break;
        }

        return SdkInitProvider.getAppContext().getString(messageId);
    }
}
