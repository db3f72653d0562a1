/*
 * Connects the game's native rendering code to the Android view. Native methods handle init,
 * per-frame steps, resizing, focus, touch and accelerometer input. Static Java helpers pass data
 * paths to native code, create the EglSurfaceView that AppActivity keeps as gameScene, store view
 * settings, load classpath resources and switch GL contexts. createView must run before
 * setCurrentContext, because that call goes through gameScene.
 */
package com.tools.openGL;

import com.zaltalin.stormofwar.AppActivity;
import com.tools.routine.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GL2JNILib {
	public static native void init();
	
	public static native void initGL();
	
	public static native void resize(int nWidth,int nHeight);
	
	public static native void step();
	
	public static native void stateChanged(boolean focusState);

	//accelerometerEvent
	public static native void accelerometerEvent(float accX, float accY, float accZ);
	
	public static native void setNumExtraContext(int numcontext);
	
	public static native int getNumExtraContext();
	
	public static native void setPaths(String appDataPath, String documentsPath);
	
	public static native void touchEvent(int type, int px, int py, int id);
	
	
	/**
	 * Passes the app data and documents directories from DeviceInfo into native code.
	 */
	public static void setupPaths()
	{
		String stRoot = DeviceInfo.getAppDataPath();
		String stDocuments = DeviceInfo.getDocumentsPath();
		setPaths(stRoot,stDocuments);
	}

	//! 打开游戏画面
	public static void createView(){
		// gameScene is assigned before the view joins the layout, so calls that go through
		// AppActivity.instance.gameScene can reach it.
		AppActivity.instance.gameScene = new EglSurfaceView(AppActivity.instance.getApplication(), false);
		AppActivity.instance.getGameLayout().addView(AppActivity.instance.gameScene);
	}
	
	/**
	 * These defaults apply until setViewSettings overwrites them: 16-bit depth and stencil, no
	 * multisampling and context version 0.
	 */
	public static int depthBits = 16;
	public static int stencilBits = 16;
	public static int multisampleBuffers = 0;
	public static int multisampleSamples = 0;
	public static int contextVersion = 0;

	public static void setViewSettings(int depth, int stencil, int multiBuf, int multiSamp,
			int contextVer) {	
		depthBits = depth;
		stencilBits = stencil;
		multisampleBuffers = multiBuf;
		multisampleSamples = multiSamp;

		contextVersion = contextVer;
	}
	
	public static native void getViewSettings();
	
	/**
	 * Drops a leading dot, so ./a.png becomes /a.png, which getResourceAsStream resolves from the
	 * classpath root. Names without a leading slash resolve relative to this class's package.
	 * Returns the whole content, or null if the resource is missing or reading fails.
	 */
	public static byte[] getResource(String name){
		try {
			if(name.startsWith("."))
				name = name.substring(1);
			
			InputStream raw = GL2JNILib.class.getResourceAsStream(name);
			if(raw != null){
				DataInputStream in = new DataInputStream(raw);
				System.out.print("getResource " + name + ": " + in.available() + " bytes");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte [] buffer = new byte[4096];
				// Copies in 4096-byte chunks until read returns -1, because available only gives
				// an estimate and is used just for the log line.
				for (int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
				byte [] bytes = out.toByteArray();
				in.close();
				return bytes;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns whatever gameScene.makeCurrent reports for the given context index.
	 */
	public static boolean setCurrentContext(int index){
		return AppActivity.instance.gameScene.makeCurrent(index);
	}

	public static void enableAccelerometer(boolean enabled, float interval){
		AppActivity.instance.enableAccelerometer(enabled, interval);
	}
}
