package javax.microedition.khronos.egl;

/**
 * Stands in, on the host only, for the platform's javax.microedition.khronos.egl.EGL10, whose
 * EGL_NO_* constants are objects of the device's EGL driver (com.google.android.gles_jni, natives
 * in libEGL/libGLESv1) and cannot be made off a device. Same methods; the EGL_NO_* handles are
 * null and the int constants are the platform's (the app's code has them compiled in).
 * See EGLContext for why the host needs it.
 */
public interface EGL10 extends EGL {
    /**
     * Of the platform interface's many int constants, only EGL_SUCCESS is declared here, so code
     * compiled against this interface can name no other.
     */
    int EGL_SUCCESS = 0x3000;

    Object EGL_DEFAULT_DISPLAY = null;
    EGLContext EGL_NO_CONTEXT = null;
    EGLDisplay EGL_NO_DISPLAY = null;
    EGLSurface EGL_NO_SURFACE = null;

    boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig);

    boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap);

    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList);

    EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList);

    EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList);

    EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList);

    boolean eglDestroyContext(EGLDisplay display, EGLContext context);

    boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);

    boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);

    boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig);

    EGLContext eglGetCurrentContext();

    EGLDisplay eglGetCurrentDisplay();

    EGLSurface eglGetCurrentSurface(int readdraw);

    EGLDisplay eglGetDisplay(Object nativeDisplay);

    int eglGetError();

    boolean eglInitialize(EGLDisplay display, int[] majorMinor);

    boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);

    boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value);

    String eglQueryString(EGLDisplay display, int name);

    boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value);

    boolean eglReleaseThread();

    boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);

    boolean eglTerminate(EGLDisplay display);

    boolean eglWaitGL();

    boolean eglWaitNative(int engine, Object bindTarget);
}
