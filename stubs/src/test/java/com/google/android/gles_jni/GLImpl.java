package com.google.android.gles_jni;

/**
 * Stand-in for the GPU's GL interface, which needs the device's native GL library: EGLContextImpl
 * makes one per context. It comes before the framework's class on the test class path; the
 * project's renderer draws through the engine, never through this object.
 */
public class GLImpl {
}
