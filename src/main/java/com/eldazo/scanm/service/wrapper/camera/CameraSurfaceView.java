/*
 * Extends the camera preview view so that the view registers itself with the CameraHolder
 * singleton and handles its own surface-texture events before passing each one on to the holder's
 * listener. When a surface becomes available, the view stores it on CameraBase.instance and clears
 * it to black once with a short-lived EGL context. It then runs the superclass and the external
 * listener. When the surface is destroyed, the stored texture is dropped before the same two
 * calls. Size and frame-update events go only to the external listener.
 */
package com.eldazo.scanm.service.wrapper.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import app.camera.camera2.Camera2SurfaceView;
import app.camera.camera2.CameraHolder;
import app.camera.camera2.CameraBase;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class CameraSurfaceView extends Camera2SurfaceView implements TextureView.SurfaceTextureListener
{
    /**
     * Receives every surface event after this view's own handling. While it is null, events stop
     * here and onSurfaceTextureDestroyed returns true.
     */
    public TextureView.SurfaceTextureListener externalListener;

    /**
     * This constructor does no holder registration, so the view's own listener overrides are not
     * set up by it.
     */
    public CameraSurfaceView(Context context)
    {
        super(context);
    }

    // Registers with the camera holder without touching the camera instance
    public CameraSurfaceView(Context context, AttributeSet attrs, boolean skipCameraCheck)
    {
        super(context, attrs);

        // Without a CameraHolder instance the view is not registered with the holder.
        CameraHolder holder = CameraHolder.getInstance();
        if(holder != null)
        {
            holder.surfaceView = this;

            setExternalListener(holder.surfaceListener);
            // Making the view its own listener routes events through the overrides below, which
            // then forward them to the holder's listener.
            setSurfaceTextureListener(this);
        }
    }

    public CameraSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        CameraBase camera = CameraBase.instance;
        if(camera != null)
        {
            camera.isZoomSupported();
        }

        CameraHolder holder = CameraHolder.getInstance();
        if(holder != null)
        {
            // A later-built view replaces any earlier one in the holder.
            holder.surfaceView = this;

            setExternalListener(holder.surfaceListener);
            setSurfaceTextureListener(this);
        }
    }

    public void setExternalListener(TextureView.SurfaceTextureListener externalListener)
    {
        this.externalListener = externalListener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        Log.i("CameraSurfaceView", "SURF: onSurfaceTextureAvailable");
        CameraBase camera = CameraBase.instance;
        if(camera != null)
        {
            // Set before the superclass and external listener run, so any code they call that
            // reads the camera's surfaceTexture sees the new surface.
            camera.surfaceTexture = surface;
        }

        // Clear the new surface to black once
        if(surface != null)
        {
            // Each EGL object made here is destroyed again before the method goes on, so the EGL
            // state exists only for this one clear.
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, null);

            // Asks for 8-bit RGBA that can render OpenGL ES 2. EGL stops reading at the first
            // EGL_NONE, so the entries after it are not used.
            int[] attribList = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE, 0,
                EGL10.EGL_NONE
            };

            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Asks for at most one matching config and takes the first slot.
            egl.eglChooseConfig(display, attribList, configs, configs.length, numConfigs);
            EGLConfig config = configs[0];
            
            // Create a new context for this EGL window
            int[] attrib_list = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
            };
            // Client version 2 matches the ES2 renderable bit requested in the config.
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);

            EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, surface, new int[] { EGL10.EGL_NONE });
            // The context must be current on this window surface for the GLES20 clear below to
            // draw into it.
            egl.eglMakeCurrent(display, eglSurface, eglSurface, context);

            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // The swap posts the black frame to the texture; the window surface is destroyed only
            // after that.
            egl.eglSwapBuffers(display, eglSurface);
            egl.eglDestroySurface(display, eglSurface);
            // The context is unbound before it is destroyed.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }

        super.onSurfaceTextureAvailable(surface, width, height);

        if(externalListener != null)
        {
            externalListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        Log.i("CameraSurfaceView", "SURF: onSurfaceTextureSizeChanged");
        if(externalListener != null)
        {
            externalListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        Log.i("CameraSurfaceView", "SURF: onSurfaceTextureDestroyed");
        CameraBase camera = CameraBase.instance;
        if(camera != null)
        {
            camera.surfaceTexture = null;
        }

        // The camera reference is cleared before the superclass runs.
        super.onSurfaceTextureDestroyed(surface);

        // Returning true tells TextureView to release the SurfaceTexture itself. The external
        // listener's answer takes over when one is set.
        boolean returnValue = true;
        if(externalListener != null)
        {
            returnValue = externalListener.onSurfaceTextureDestroyed(surface);
        }

        return returnValue;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
        // Not logged like the other events, since this runs once for each new frame.
        if(externalListener != null)
        {
            externalListener.onSurfaceTextureUpdated(surface);
        }
    }
}
