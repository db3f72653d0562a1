/*
 * Only configs, handle numbers and each thread's current context are tracked. Destroy, terminate,
 * release and wait calls return true and change nothing, and eglGetError always gives EGL_SUCCESS,
 * whereas a real driver frees the objects and reports the last failure.
 */
package com.google.android.gles_jni;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the GPU's EGL driver, which is native on a device. It comes before the framework's
 * class on the test class path, so EGLContext.getEGL() hands it to GLSurfaceView's GL thread: one
 * display, a few configs with plain attribute values, contexts and surfaces as handles, and buffer
 * swaps paced like a 60 Hz display.
 */
public class EGLImpl implements EGL10 {
	private static final int[] ATTRIBUTES = { EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE,
			EGL_DEPTH_SIZE, EGL_STENCIL_SIZE, EGL_RENDERABLE_TYPE, EGL_SURFACE_TYPE };
	/** Values in the order of ATTRIBUTES; OpenGL ES 2 renderable (4), window and pbuffer surfaces (5). */
	private static final int[][] CONFIGS = { { 5, 6, 5, 0, 16, 0, 4, 5 }, { 8, 8, 8, 0, 24, 8, 4, 5 },
			{ 8, 8, 8, 8, 24, 8, 4, 5 } };
	/** From this index on, attributes are bit masks. */
	private static final int MASKS_FROM = 6;
	private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);

	private final ThreadLocal<EGLContext> current = new ThreadLocal<EGLContext>();
	private long handles = 0;

	static class Config extends EGLConfig {
		final int[] values;

		Config(int[] values) {
			this.values = values;
		}
	}

	private synchronized long nextHandle() {
		return ++handles;
	}

	private static int index(int attribute) {
		for (int i = 0; i < ATTRIBUTES.length; i++) {
			if (ATTRIBUTES[i] == attribute) {
				return i;
			}
		}
		return -1;
	}

	/** Sizes match when at least the asked value, the types as bit masks; other attributes pass. */
	private static boolean matches(int[] values, int[] spec) {
		for (int i = 0; i + 1 < spec.length && spec[i] != EGL_NONE; i += 2) {
			int at = index(spec[i]);
			if (at >= 0 && spec[i + 1] != EGL_DONT_CARE && (at >= MASKS_FROM
					? (values[at] & spec[i + 1]) != spec[i + 1] : values[at] < spec[i + 1])) {
				return false;
			}
		}
		return true;
	}

	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return DISPLAY;
	}

	public boolean eglInitialize(EGLDisplay display, int[] version) {
		if (version != null) {
			version[0] = 1;
			version[1] = 4;
		}
		return display == DISPLAY;
	}

	public boolean eglChooseConfig(EGLDisplay display, int[] spec, EGLConfig[] configs, int size, int[] count) {
		List<Config> found = new ArrayList<Config>();
		for (int[] values : CONFIGS) {
			if (matches(values, spec)) {
				found.add(new Config(values));
			}
		}
		count[0] = configs == null ? found.size() : Math.min(size, found.size());
		for (int i = 0; configs != null && i < count[0]; i++) {
			configs[i] = found.get(i);
		}
		return true;
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
		return eglChooseConfig(display, new int[] { EGL_NONE }, configs, size, count);
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		int at = index(attribute);
		if (at < 0 || !(config instanceof Config)) {
			return false;
		}
		value[0] = ((Config) config).values[at];
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
		return config instanceof Config ? new EGLContextImpl(nextHandle()) : EGL_NO_CONTEXT;
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
		return config instanceof Config ? new EGLSurfaceImpl(nextHandle()) : EGL_NO_SURFACE;
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
		return config instanceof Config ? new EGLSurfaceImpl(nextHandle()) : EGL_NO_SURFACE;
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
		return EGL_NO_SURFACE;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		if (display != DISPLAY || (context != EGL_NO_CONTEXT && (draw == null || draw == EGL_NO_SURFACE))) {
			return false;
		}
		current.set(context);
		return true;
	}

	public EGLContext eglGetCurrentContext() {
		EGLContext context = current.get();
		return context != null ? context : EGL_NO_CONTEXT;
	}

	public EGLDisplay eglGetCurrentDisplay() {
		return DISPLAY;
	}

	/**
	 * eglMakeCurrent keeps no surfaces, so this is always EGL_NO_SURFACE, while EGL returns the
	 * surface bound to the calling thread.
	 */
	public EGLSurface eglGetCurrentSurface(int readDraw) {
		return EGL_NO_SURFACE;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		try {
			// Nothing is shown and the surface is not checked; all that remains of a real swap is
			// the wait for a frame.
			Thread.sleep(16);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		switch (name) {
		case EGL_VENDOR:
			return "Stand-in GPU";
		case EGL_VERSION:
			return "1.4";
		case EGL_EXTENSIONS:
			return "EGL_KHR_image_base EGL_KHR_fence_sync";
		default:
			return "";
		}
	}

	public int eglGetError() {
		return EGL_SUCCESS;
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		return false;
	}

	/**
	 * Always fails, where EGL fills in the surface's width, height or other asked attribute.
	 */
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		return false;
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
		return false;
	}

	public boolean eglReleaseThread() {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
