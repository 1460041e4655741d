package com.talbemex.dms.helpers.camerahelper;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Sub-classed texture view for the camera preview.
 *
 */
public class CameraSurfaceView extends Camera2SurfaceView implements TextureView.SurfaceTextureListener
{
	/** Used in debug tracing to identify class. */
	public static final String TAG = "CameraSurfaceView";

	  /** SurfaceTextureListener to notify when ready. */
  public TextureView.SurfaceTextureListener mListener;

    /** Created from Java */
    public CameraSurfaceView (Context context)
    {
        // This constructor neither registers with CameraInstanceData nor listens to its own
        // texture, so the forwarding callbacks below are not wired up by it.
        super (context);
    }

    /**
	 * Constructor.
	 */
	public CameraSurfaceView (Context context, AttributeSet attrs)
	{
		super (context, attrs);

        // If Camera2 is not found, force operation on camera 1 API.
        CameraWrapperBase wrapper = CameraWrapperBase.get ();
        // If no wrapper exists yet, the Camera1 flag keeps the base class default.
        if (wrapper != null)
        {
            mForceUseOfCamera1Api = !wrapper.isCamera2WrapperObject ();
        }

		// Set this into the instance data
		CameraInstanceData instance = CameraInstanceData.getInstance ();
		if ( instance != null )
		{
			instance.setSurface( this );
			// The view listens to its own texture and forwards each event to mListener after its
			// own handling. addSurfaceTextureListener holds a single listener and replaces it
			// rather than adding another.
			setSurfaceTextureListener( this );
		}
	}


    /**
     * Constructor, allowing Camera2 to be explicitly be turned on and off.
     */
    public CameraSurfaceView (Context context, AttributeSet attrs, boolean forceUseOfCamera1Api)
    {
        super (context, attrs);

        // Set the Camera2 flag
        mForceUseOfCamera1Api = forceUseOfCamera1Api;

        // Set this into the instance data
        CameraInstanceData instance = CameraInstanceData.getInstance ();
        if ( instance != null )
        {
            instance.setSurface (this);
            setSurfaceTextureListener (this);
        }
    }

    /** Used to force a clear on surface on creation */
    private void clearSurface (SurfaceTexture surfaceTexture)
    {
        // Nothing to clear
        if ( surfaceTexture == null )
        {
            return;
        }

        // Get a typed reference to the current EGL instance.
        EGL10 egl = (EGL10)EGLContext.getEGL ();

        // And get access to the display ...
        EGLDisplay display = egl.eglGetDisplay ( EGL10.EGL_DEFAULT_DISPLAY );
        // A throwaway EGL display, context and window surface are built only to paint the texture
        // black once, then torn down. A SurfaceTexture takes one producer at a time, so the EGL
        // surface has to be gone before the camera can feed it.
        egl.eglInitialize ( display, null );

        // Build up a config spec for the surface
        int [] configSpec =
            {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE, // Termination spec ...
                EGL10.EGL_NONE
            };

        // Only the first matching config is kept.
        EGLConfig [] config = new EGLConfig[ 1 ];
        int [] numConfigs = new int[ 1 ];
        egl.eglChooseConfig ( display, configSpec, config, config.length, numConfigs );

        // Now get ourselves some OpenGL context ...
        EGLConfig fitted_config = config[ 0 ];
        int [] context_spec = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL10.EGL_NONE
        };
        EGLContext context = egl.eglCreateContext ( display, fitted_config, EGL10.EGL_NO_CONTEXT, context_spec );

        // Almost there, get a surface to hang all this on.
        EGLSurface surface = egl.eglCreateWindowSurface ( display, fitted_config, surfaceTexture, new int[]{ EGL10.EGL_NONE } );

        // Set this as current surface to render to and clear it
        egl.eglMakeCurrent ( display, surface, surface, context );

        // Clear it in black
        GLES20.glClearColor ( 0.0f, 0.0f, 0.0f, 1.0f );
        GLES20.glClear ( GLES20.GL_COLOR_BUFFER_BIT );

        // Mark the place
        egl.eglSwapBuffers ( display, surface );

        // Done - clean up
        egl.eglDestroySurface ( display, surface );
        // Unbinding before destroying the context and terminating leaves no EGL state current on
        // this thread.
        egl.eglMakeCurrent ( display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT );

        egl.eglDestroyContext ( display, context );
        egl.eglTerminate ( display );
    }

	/**
	 * Set the surface listener for our internal events.
	 */
	public void addSurfaceTextureListener (TextureView.SurfaceTextureListener listener)
	{
		// Export from the inside
		mListener = listener;
	}

    /**
     * Posts the surface texture available callback to the camera handler if the surface is
     * already available.
     * @return A flag indicating if the callback was posted or not.
     */
    public boolean notifySurfaceTextureAvailable()
	{
        // Surface texture has already been initialized, post the callback on the camera handler.
        if (isAvailable())
        {
            // TextureView reports availability only once. This replays the callback on the camera
            // handler for a texture that is already available.
            Camera1SurfaceView.mCameraHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onSurfaceTextureAvailable(getSurfaceTexture(), getWidth(), getHeight());
                }
            });
        }
        return isAvailable();
	}

	/**
	 * Override to notify the camera manager when the surface is available
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
	{
		Log.i (TAG, "SURF: onSurfaceTextureAvailable");

		// Notify camera manager of the new surface texture.
		CameraWrapperBase wrapper = CameraWrapperBase.get();
		if ( wrapper != null )
		{
			// The wrapper gets the texture before the clear, and before the base class or any
			// outside listener sees it.
			wrapper.setSurfaceTexture( surfaceTexture );
		}

        // Clear the surface to black.
        clearSurface(surfaceTexture);

		// Allow default surface listener in sub class to proceed
		super.onSurfaceTextureAvailable (surfaceTexture, width, height);

		// Call our listener if specified.
		if ( mListener != null )
		{
			mListener.onSurfaceTextureAvailable( surfaceTexture, width, height );
		}
	}

	/**
	 * Override to notify the camera manager when surface is destroyed.
	 *
	 * @return The base class result or'ed with the listener's result.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed (SurfaceTexture surface)
	{
		Log.i (TAG, "SURF: onSurfaceTextureDestroyed");

		// Update camera manager
		CameraWrapperBase wrapper = CameraWrapperBase.get();
		if ( wrapper != null )
		{
			// The texture is dropped from the wrapper before the base class and the listener run.
			wrapper.setSurfaceTexture( null );
		}

		// Do base class
		boolean ret = super.onSurfaceTextureDestroyed (surface);

		// Call our listener if specified.
		if ( mListener != null )
		{
			// Because the results are OR-ed, TextureView releases the texture if either the base
			// class or the listener returns true.
			ret |= mListener.onSurfaceTextureDestroyed( surface );
		}

		return ret;
	}

	/**
	 * Override to signal sub-class if texture size changes.
	 */
	@Override
	public void onSurfaceTextureSizeChanged (SurfaceTexture surface, int width, int height)
	{
		Log.i (TAG, "SURF: onSurfaceTextureSizeChanged");

		// Allow base class processing
		super.onSurfaceTextureSizeChanged (surface, width, height);

		// Call our listener if specified.
		if ( mListener != null )
		{
			mListener.onSurfaceTextureSizeChanged( surface, width, height );
		}
	}

	/**
	 * Called when the surface texture has been updated.
	 */
	@Override
	public void onSurfaceTextureUpdated (SurfaceTexture surfaceTexture)
	{
		// Call base class
		super.onSurfaceTextureUpdated( surfaceTexture );

		// Call our listener if specified.
		if ( mListener != null )
		{
			mListener.onSurfaceTextureUpdated( surfaceTexture );
		}
	}
}
