/*
 * Replaces createGL, which on Android wraps the context's GL, with null.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.microedition.khronos.opengles.GL;

/**
 * Part of the GPU stand-in (see com.google.android.gles_jni.EGLImpl): GLSurfaceView's EGL helper
 * hands the renderer no GL interface, since the host cannot link the framework's GL classes
 * across its class loaders; the project's renderer draws through the engine instead.
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class Gpu {
	@Implementation
	protected GL createGL() {
		return null;
	}
}
