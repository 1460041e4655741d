package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Stands in, on the host only, for the platform's javax.microedition.khronos.egl.EGLContext, whose
 * getEGL() is the device's EGL driver (com.google.android.gles_jni.EGLImpl, natives in libEGL).
 * Robolectric loads javax.* from the plain class path, uninstrumented, so the platform class fails
 * with UnsatisfiedLinkError; this one (ahead of android-all on the test class path) answers as a
 * device without a GPU: no display, no config, no context, no surface, every call false.
 */
public abstract class EGLContext {
    /**
     * Methods returning int, eglGetError among them, answer EGL_SUCCESS, and every other
     * non-boolean result, whether String or handle, is null.
     */
    private static final EGL NO_GPU = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) ->
                    method.getReturnType() == boolean.class ? Boolean.FALSE
                            : method.getReturnType() == int.class ? Integer.valueOf(EGL10.EGL_SUCCESS) : null);

    public static EGL getEGL() {
        return NO_GPU;
    }

    public abstract GL getGL();
}
