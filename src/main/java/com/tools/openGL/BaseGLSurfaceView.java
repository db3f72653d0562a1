/*
 * Lets callers give a GLSurfaceView a renderer of the project's own Renderer type. It wraps that
 * renderer in an anonymous GLSurfaceView.Renderer that passes each of the three callbacks on
 * unchanged, on the thread where the view calls them.
 */
package com.tools.openGL;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView whose renderer is the project's own Renderer interface.
 */
public class BaseGLSurfaceView extends GLSurfaceView {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	public BaseGLSurfaceView(Context context) {
		super(context);
	}

	/**
	 * Like the platform method it wraps, this is meant to be called once per view, before the view
	 * is shown.
	 */
	public void setRenderer(final Renderer renderer) {
		super.setRenderer(new GLSurfaceView.Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				renderer.onSurfaceCreated(gl, config);
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				renderer.onSurfaceChanged(gl, width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				renderer.onDrawFrame(gl);
			}
		});
	}
}
