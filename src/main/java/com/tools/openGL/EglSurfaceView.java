/*
 * Wraps a GL surface view that runs the native game renderer, sends its touch input to the native
 * side and sets up extra EGL contexts. The native side asks for a number of extra contexts, and
 * ContextFactory builds that many shared contexts on pbuffer surfaces next to the main one.
 * WindowSurfaceFactory and ContextFactory both fill the shared contexts/surfaces arrays, where
 * slot 0 is the main window context, and makeCurrent later binds any slot by index. ConfigChooser
 * picks the main config from color sizes, depth and stencil minimums and coverage settings read
 * after the native init calls. Renderer hands the surface lifecycle and each frame to GL2JNILib.
 */
package com.tools.openGL;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.EGL14;
import android.util.Log;
import android.view.MotionEvent;

import com.zaltalin.stormofwar.AppActivity;

import java.util.HashMap;
import java.util.StringTokenizer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class EglSurfaceView extends BaseGLSurfaceView {	
	/**
	 * Every log call in this class uses this empty tag.
	 */
	private static String tag = "";

    /**
     * Asks the base view to keep the EGL context over a pause, so the main and extra contexts stay
     * alive while paused.
     */
    public EglSurfaceView(Context context, boolean translucent) {
        super(context);
        
        setPreserveEGLContextOnPause(true);
        
        configure(translucent);
    }
     
    /**
     * The translucent pixel format is set on the holder here, before any surface exists, and the
     * three EGL hooks are installed before the renderer.
     */
    private void configure(boolean translucent) {
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setEGLContextFactory(new ContextFactory());
        setEGLWindowSurfaceFactory(new WindowSurfaceFactory());
        setEGLConfigChooser(new ConfigChooser());
        setRenderer(new Renderer());
    }
 
    /*
     * Last reported position per pointer id (offset by 100)
     */
    private static HashMap<String, Point> touchPoints = new HashMap<>();
    /**
     * Always returns true, so the view takes every touch event. Pointer ids go to native code
     * offset by 100, and the same offset id is the touchPoints key.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Phase 1: get data from event /////////////////////////
        int action = event.getActionMasked();
        int count = event.getPointerCount();
        long time = event.getEventTime();
        
        // Moves are only forwarded once a pointer has travelled far enough
        if (action == MotionEvent.ACTION_MOVE) {
        	// One MOVE event carries every active pointer, so each one is checked against its own
        	// last forwarded position.
        	for (int i = 0; i < count; ++i) {
        		int tabletId = event.getPointerId(i) + 100;

        		String key = tabletId + "";
        		Point current = new Point((int)event.getX(i), (int)event.getY(i));    
        		Point last = touchPoints.get(key);
        		
        		int distX = Math.abs(last.x - current.x);
        		int distY = Math.abs(last.y - current.y);
        		
        		// The same width scale sets the limit on both axes: with scale 1.5 a pointer must
        		// move more than 30 pixels in x or y from its last forwarded point. Smaller moves
        		// add up until they pass that limit.
        		if (last == null 
        			|| distX > 20 * com.tools.routine.DeviceInfo.getWidthScale() 
        			|| distY > 20 * com.tools.routine.DeviceInfo.getWidthScale()
        		) {        		
	        		// Stored before forwarding, so the next MOVE is measured from this point and
	        		// not from the raw previous sample.
	        		touchPoints.put(key, current);
	                GL2JNILib.touchEvent(MotionEvent.ACTION_MOVE, current.x, current.y, event.getPointerId(i) + 100);
        		}
        	}
        } else {
			switch (action) {
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_POINTER_DOWN:
	            case MotionEvent.ACTION_POINTER_UP:
	            case MotionEvent.ACTION_UP:
	            	// getActionIndex names the pointer that went down or up; for ACTION_DOWN and
	            	// ACTION_UP it is the only pointer, at index 0.
	            	int pointer = event.getActionIndex();
	            	boolean down = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
	            	
	            	// Only a press records a start point, so a later MOVE of that id is measured
	            	// from where it touched down. A release leaves the entry, and the next press
	            	// of the same id overwrites it.
	            	if (down) {
	            		String key = (event.getPointerId(pointer) + 100) + "";
	            		Point point = new Point((int)event.getX(pointer), (int)event.getY(pointer));
	            		touchPoints.put(key, point);
	            	}
	    	    	
	    	    	// The native side expects 1 for a press and 0 for a release
	    	    	GL2JNILib.touchEvent(down ? 1 : 0, (int)event.getX(pointer), (int)event.getY(pointer), event.getPointerId(pointer) + 100);
	    	    	break;
	            default:
	            	break;
	    	}
        }
    	
        return true;
    }
   
    /**
     * Binds slot i (0 is the main window context, 1 and up are the extras) to this thread, using
     * its surface for both draw and read; a negative i unbinds any context. Returns false before
     * createContext has run, after destroyContext, on EGL failure, or when an exception such as a
     * bad index is caught and logged.
     */
    public boolean makeCurrent(int i) {
    	boolean ok = false;
    	try {
    		if (this.display != null) {
	    		if (i < 0) {
	    			ok = egl.eglMakeCurrent(
	    					this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT); 
	
	    		} else {
		    		ok = egl.eglMakeCurrent(this.display, surfaces[i], surfaces[i], contexts[i]);
		    		
		    		// Drains the EGL error queue so errors from this call are not reported by a
		    		// later check.
		    		checkEglError("setCurrentContext(" + i + ")", egl);
		    		if (!ok) Log.e(tag, "setCurrentContext(" + i + ") failed");
	    		}
    		}
    	} catch (Exception exc) {
    		Log.e(tag, "exception caught in setCurrentContext:");
    		Log.e(tag, Log.getStackTraceString(exc));
    	}
    	return ok;
	}
    
    private class ContextFactory implements BaseGLSurfaceView.EGLContextFactory {

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        	android.util.Log.w(tag, "creating OpenGL ES 2.0 context(s)");
        	checkEglError("Before eglCreateContext", egl);
        	int[] attrib_list = {contextClientVersionAttrib, 2, EGL10.EGL_NONE };
        	
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);


            // Saved so makeCurrent can bind slots later, outside this callback.
            EglSurfaceView.this.display = display;
            EglSurfaceView.this.egl = egl;
            
        	int numExtra = GL2JNILib.getNumExtraContext();
            if (   checkEglError("After eglCreateContext", egl)
            	&& context != null
            ) {
            	contexts = new EGLContext[numExtra + 1];
            	surfaces = new EGLSurface[numExtra + 1];
            	contexts[0] = context;
            	// windowSurface is still null if the window surface is made after this context;
            	// createWindowSurface then fills slot 0 itself.
            	surfaces[0] = windowSurface;

            	int[] count = new int[1];
            	// Pairs of attribute and value. The zero values are filled from the main config
            	// below; the last pair asks for pbuffer support.
            	int[] attribs = new int[] { EGL10.EGL_RED_SIZE, 0, EGL10.EGL_GREEN_SIZE, 0, EGL10.EGL_BLUE_SIZE, 0, EGL10.EGL_ALPHA_SIZE, 0, EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE, 0, EGL10.EGL_RENDERABLE_TYPE, 0, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE };

            	// Fill in the values of the main config for each listed attribute
            	int pos = 1;
            	// Trace: pos goes 1, 3, ..., 13, filling red through renderable type from the main
            	// config. It stops at 15, whose value is the nonzero PBUFFER_BIT, so pos ends at
            	// 15.
            	while (attribs[pos] == 0) {
            		egl.eglGetConfigAttrib(display, config, attribs[pos-1], count);
            		attribs[pos] = count[0];
            		pos += 2;                		
            	}
            		
            	// The first call passes no array and only counts the configs that match.
            	egl.eglChooseConfig(display, attribs, null, 0, count);
            	EGLConfig extraConfig = null;
            	if (   checkEglError("After count config for extra", egl)
            		&& count[0] > 0
            	) {
            		EGLConfig[] configs = new EGLConfig[count[0]];
            		egl.eglChooseConfig(display, attribs, configs, configs.length, count);            		
            		if (   checkEglError("After choose config for extra", egl)
            			&& count[0] == configs.length
            		) {
            			boolean ok;
                		for (int i = 0; i < configs.length; ++i) {
                			ok = true;
                			// j runs 1..11 (j < pos-2 = 13), so red, green, blue, alpha, depth and
                			// stencil must equal the main config exactly.
                			for (int j = 1; j < pos-2 && ok; j += 2) {
                        		egl.eglGetConfigAttrib(display, configs[i], attribs[j-1], count);
                        		ok = count[0] == attribs[j];
                			}
                			if (ok) {
                        		// The last attribute is matched as a bit mask
                        		egl.eglGetConfigAttrib(display, configs[i], attribs[pos-3], count);

                        		// attribs[12]/[13] hold renderable type: a candidate only needs
                        		// one renderable bit in common with the main config. Surface type
                        		// was already filtered by eglChooseConfig.
                        		if ((attribs[pos-2] & count[0]) != 0) {
                        			extraConfig = configs[i];
                        			break;
                        		}
                			}
                		}
            		} else throw new RuntimeException("something is terribly wrong");
            	} else numExtra = 0;
            	if (extraConfig == null) numExtra = 0;
            	int i = 0;
        		// i only moves on success, and each failure lowers numExtra. The working extras
        		// fill slots 1..i with no gaps, and the loop ends once successes plus failures
        		// reach the request.
        		while (i < numExtra) {
        			boolean failed = false;
        			// No attributes are passed, so the pbuffer gets EGL's default size.
        			EGLSurface surface = egl.eglCreatePbufferSurface(display, extraConfig, emptyAttribs);
        			EGLContext myContext = null;
        			
            		if (   checkEglError("After eglCreatePbufferSurface for extra " + i, egl)
    					&& surface != null
    					&& surface != EGL10.EGL_NO_SURFACE
            		) {
    		        	// Passing the main context as share context lets the extras see the main
    		        	// context's textures and buffers.
    		        	myContext = egl.eglCreateContext(display, config, context, attrib_list);

    		            if (   checkEglError("After eglCreateContext extra " + i, egl)
    		            	&& myContext != null
    		            	&& myContext != EGL10.EGL_NO_CONTEXT
    		            ) {
    			            // A trial bind shows that the surface and context really work together
    			            // before they are kept.
    			            boolean ok = EglSurfaceView.this.egl.eglMakeCurrent(EglSurfaceView.this.display, surface, surface, myContext);
    			            if (   checkEglError("After try eglMakeCurrent for extra " + i, egl)
    			            	&& ok
    			            ) {
    			            	contexts[1 + i] = myContext;
    			            	surfaces[1 + i] = surface;
    			            	++i;
    			            	failed = false; // all OK!
    			            } else failed = true;
    		            } else failed = true;
            		} else failed = true;
            		
            		// Frees whatever part of this attempt was created, so a failed extra leaks
            		// nothing.
            		if (failed) {
        				if (surface != null) egl.eglDestroySurface(display, surface);
        				if (myContext != null) egl.eglDestroyContext(display, myContext);
        				--numExtra;
            		}
        		}
        		// Example: 3 asked for, 1 failed, so numExtra is 2 and arrays of length 4 shrink
        		// to 3. The native side is told the new count.
        		if (numExtra != contexts.length - 1) {
            		EGLContext[] contexts2 = new EGLContext[1 + numExtra];
            		EGLSurface[] surfaces2 = new EGLSurface[1 + numExtra];
            		System.arraycopy(contexts, 0, contexts2, 0, 1 + numExtra);
            		System.arraycopy(surfaces, 0, surfaces2, 0, 1 + numExtra);
            		contexts = contexts2;
            		surfaces = surfaces2;
                	GL2JNILib.setNumExtraContext(numExtra);            		
            	}
        		// Leaves no context current on this thread after the trial binds.
        		EglSurfaceView.this.egl.eglMakeCurrent(EglSurfaceView.this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            }
            	
            android.util.Log.w(tag, String.format(
                  "created 1 main OpenGL ES 2.0 context and %d extra OpenGL ES 2.0 context(s)",
                  numExtra 
            ));

            return context;
        }

        /**
         * Tells the native side first, while the contexts still exist, then frees the extras with
         * their pbuffers and then the main context. Clearing display makes later makeCurrent calls
         * return false.
         */
        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        	GL2JNILib.stateChanged(false);
        	for (int i = 1; i < contexts.length; ++i) {
                android.util.Log.w(tag, String.format("destroying extra OpenGL ES 2.0 context number %d / %d", i, contexts.length - 1));
                egl.eglDestroyContext(display, contexts[i]);
                egl.eglDestroySurface(display, surfaces[i]);
        	}
            android.util.Log.w(tag, "destroying main OpenGL ES 2.0 context");
            egl.eglDestroyContext(display, context);
            contexts = null;
            surfaces = null;
            EglSurfaceView.this.display = null;
            EglSurfaceView.this.egl = null;
            
            android.util.Log.w(tag, "Done destroying contexts");
        }
    }
 
    private class WindowSurfaceFactory implements BaseGLSurfaceView.EGLWindowSurfaceFactory {
    	
        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
        	// Clears any earlier error so the check after creation only reports this call.
        	checkEglError("Before create window", egl);

            EGLSurface surface = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            
            checkEglError("After create window", egl);

            // Kept so createContext can use it for slot 0 if the contexts are made after this
            // surface.
            windowSurface = surface;
            if (surfaces != null) surfaces[0] = surface;
            return surface;
        }
                 
        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        	egl.eglDestroySurface(display, surface);
        	// Cleared in both places so makeCurrent never binds a destroyed window surface.
        	windowSurface = null;
            if (surfaces != null) surfaces[0] = null;
        }
    }
    private EGLSurface windowSurface = null;
    /**
     * Parallel to surfaces: slot 0 is the main window context, slots 1.. are the shared pbuffer
     * extras.
     */
    private EGLContext[] contexts = null;
    private EGLSurface[] surfaces = null;
    private EGL10 egl = null;
    private EGLDisplay display = null;
    
    private static int coverageBuffersAttrib = 0x30E0;
    private static int coverageSamplesAttrib = 0x30E1;
    private static int minDepthAttrib = 0x30E2; 
    private static int minStencilAttrib = 0x30E3;
    private static int renderableTypeAttrib = EGL14.EGL_OPENGL_ES2_BIT;
    private static int contextClientVersionAttrib = EGL14.EGL_CONTEXT_CLIENT_VERSION;					
    /**
     * Passed to eglCreatePbufferSurface for every extra.
     */
    private static int[] emptyAttribs = new int[] { };
    
    private static class ConfigChooser
    implements BaseGLSurfaceView.EGLConfigChooser {

    	/**
    	 * Only used when selectEmpty is true in chooseConfig; otherwise every config is listed and
    	 * filtered by selectConfig.
    	 */
    	private static int[] configSpec = new int[] {
    		EGL10.EGL_RED_SIZE, 4,
    		EGL10.EGL_GREEN_SIZE, 4,
    		EGL10.EGL_BLUE_SIZE, 4,
    		EGL10.EGL_RENDERABLE_TYPE, renderableTypeAttrib,
    		minDepthAttrib, minStencilAttrib,
    		EGL10.EGL_NONE 
        };
    	private static int[] emptyConfigSpec = new int[] {  };
    	private static final int[] noAttributes = new int[] {  };
    	/**
    	 * One reused slot that every getConfigAttrib call writes into.
    	 */
    	private int[] valueBuffer = new int[1];

    	/**
    	 * Runs the native init and settings calls before reading the GL2JNILib fields that set the
    	 * wanted color sizes and thresholds.
    	 */
    	@Override
    	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
    		GL2JNILib.initGL();
    		GL2JNILib.getViewSettings();

    		android.util.Log.w(tag, "EGL Vendor" + egl.eglQueryString(display, EGL10.EGL_VENDOR));
    		android.util.Log.w(tag, "EGL Version: " + egl.eglQueryString(display, EGL10.EGL_VERSION));
    		String extensions = egl.eglQueryString(display, EGL10.EGL_EXTENSIONS);
    		android.util.Log.w(tag, "EGL Extensions:");
    		// The extension string is split on whitespace, and coverage is only queried later if
    		// one token equals the coverage-sample extension name exactly.
    		StringTokenizer tokens = new StringTokenizer(extensions);
    		boolean hasNV_coverage_Sample = false;
    		while (tokens.hasMoreTokens()) {
    			String extension = tokens.nextToken();
    			android.util.Log.w(tag, '\t' + extension);
    			hasNV_coverage_Sample = hasNV_coverage_Sample || extension.equals("EGL_NV_coverage_sample");
    		}

    		checkEglError("chooseConfig (init)", egl);

    		// 24 gives RGB 8/8/8 with no alpha, 32 gives RGBA 8/8/8/8, and any other value gives
    		// RGB 5/6/5.
    		switch (GL2JNILib.depthBits) {
    		case 24:
    			redSize = 8;
    			greenSize = 8; 
    			blueSize = 8;
    			alphaSize = 0;
    			break;
    		case 32:
    			alphaSize = 8; 
    			redSize = 8;
    			greenSize = 8; 
    			blueSize = 8;
    			break;
    		default:
    			redSize = 5;
    			greenSize = 6; 
    			blueSize = 5;
    			alphaSize = 0;
    			break;
    		}

    		// These three values become the depth minimum, stencil minimum and coverage target
    		// that selectConfig uses.
    		minDepthSize = GL2JNILib.stencilBits;
    		minStencilSize = GL2JNILib.multisampleBuffers;
    		targetCoverage = GL2JNILib.multisampleSamples;

    		// configSpec is only tried when contextVersion is 1. If it matches nothing, or in any
    		// other case, every config on the display is listed instead.
    		boolean selectEmpty = GL2JNILib.contextVersion == 1;
    		int[] num_configs = new int[1]; 
 
    		egl.eglChooseConfig(display, configSpec, null, 0, num_configs);
    		checkEglError("chooseConfig (get)", egl);

    		int numConfigs = num_configs[0];

    		if (numConfigs <= 0 || !selectEmpty) {
    			selectEmpty = false;
    			egl.eglChooseConfig(display, emptyConfigSpec, null, 0, num_configs);
    			checkEglError("chooseConfig (get)", egl);
    			numConfigs = num_configs[0];
    		}

    		// Only thrown when the display reports no configs at all.
    		if (numConfigs <= 0) throw new IllegalArgumentException("No configs match configSpec");

    		EGLConfig[] configs = new EGLConfig[numConfigs];
    		if (selectEmpty) egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_configs);
    		else egl.eglChooseConfig(display, emptyConfigSpec, configs, numConfigs, num_configs);

    		checkEglError("chooseConfig (list)", egl);

    		// Can return null when no config has exactly the wanted color sizes.
    		EGLConfig config = selectConfig(egl, display, configs, hasNV_coverage_Sample);

    		checkEglError("chooseConfig (end)", egl);

    		return config;
        }
        
        protected int redSize;
        protected int greenSize;
        protected int blueSize;
        protected int alphaSize;
        protected int minDepthSize;
        protected int minStencilSize;
        protected int targetCoverage;
        
        /**
         * Keeps configs whose color sizes match exactly and whose depth and stencil reach the
         * minimums, then picks among them by coverage. Returns null if none qualify.
         */
        public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs, boolean hasCoverageSamples) {
        	EGLConfig[] matchingConfigs = new EGLConfig[configs.length];   
        	int numConfigs = 0;
        	for (EGLConfig config : configs) {
        		int depth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
        		int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
        		if (depth >= minDepthSize) {
        			if (stencil >= minStencilSize) {        				
        				int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
        				int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
        				int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
        				int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
        				if (   r == redSize 
        					&& g == greenSize 
        					&& b == blueSize 
        					&& a == alphaSize
        				) {
        					matchingConfigs[numConfigs++] = config;
        				}
        			}
        		}
            }
        	// Example: target 4 and coverages 0, 2, 8. Zero is skipped, 2 has delta 2, 8 has delta
        	// 4, so 2 wins. An exact match returns at once. Without the extension every coverage
        	// is 0, so a target of 0 returns the first match and any other target keeps
        	// matchingConfigs[0].
        	if (numConfigs != 0) {
        		// Pick the config whose coverage sampling is closest to the target
        		int delta = Integer.MAX_VALUE;  
        		EGLConfig config = matchingConfigs[0];
        		for (int i = 0; i < numConfigs; ++i) {
        			EGLConfig current = matchingConfigs[i];

        			int coverage = 0;
        			if (hasCoverageSamples) {
            			int bufferCount = getConfigAttrib(egl, display, current, coverageBuffersAttrib, 0);
            			int sampleCount = getConfigAttrib(egl, display, current, coverageSamplesAttrib, 0);
        				coverage = bufferCount * sampleCount;
        			}

        			if (targetCoverage == coverage) return current;
        			if (   coverage > 0 
        				&& Math.abs(coverage - targetCoverage) < delta
        			) {
    					delta = Math.abs(coverage - targetCoverage);
    					config = current;
        			}
        		}
        		return config;
        	} else return null;
    	} 

     	/**
     	 * Returns defaultValue when the query fails, so a missing attribute reads as 0 in the
     	 * checks above.
     	 */
     	private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
     		return egl.eglGetConfigAttrib(display, config, attribute, valueBuffer)? valueBuffer[0]:defaultValue;
     	}

    	private static final String[] attributeNames = {   
			"EGL_BUFFER_SIZE",
			"EGL_ALPHA_SIZE",
			"EGL_BLUE_SIZE",
			"EGL_GREEN_SIZE",
			"EGL_RED_SIZE",
			"EGL_DEPTH_SIZE",
			"EGL_STENCIL_SIZE",
			"EGL_CONFIG_CAVEAT",
			"EGL_CONFIG_ID",
			"EGL_LEVEL",
			"EGL_MAX_PBUFFER_HEIGHT",
			"EGL_MAX_PBUFFER_PIXELS",
			"EGL_MAX_PBUFFER_WIDTH",
			"EGL_NATIVE_RENDERABLE",
			"EGL_NATIVE_VISUAL_ID",
			"EGL_NATIVE_VISUAL_TYPE",
			"EGL_PRESERVED_RESOURCES",
			"EGL_SAMPLES",
			"EGL_SAMPLE_BUFFERS",
			"EGL_SURFACE_TYPE",
			"EGL_TRANSPARENT_TYPE",
			"EGL_TRANSPARENT_RED_VALUE",
			"EGL_TRANSPARENT_GREEN_VALUE",
			"EGL_TRANSPARENT_BLUE_VALUE",
			"EGL_BIND_TO_TEXTURE_RGB",
			"EGL_BIND_TO_TEXTURE_RGBA",
			"EGL_MIN_SWAP_INTERVAL",
			"EGL_MAX_SWAP_INTERVAL",
			"EGL_LUMINANCE_SIZE",
			"EGL_ALPHA_MASK_SIZE",
			"EGL_COLOR_BUFFER_TYPE",
			"EGL_RENDERABLE_TYPE",
			"EGL_CONFORMANT",
			
			"EGL_COVERAGE_BUFFERS_NV",
			"EGL_COVERAGE_SAMPLES_NV"
        };
    }

    /**
     * Reads eglGetError until it reports success, logs each code and returns false if any came up.
     * After more than 100 errors in one call it returns true and leaves errorCount set, so the
     * next call skips polling and only resets the count.
     */
    private static boolean checkEglError(String prompt, EGL10 egl) {
    	boolean success = true;
    	if (errorCount == 0) {
	    	int error;
	        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
	            Log.e(tag, String.format("%s: EGL error: 0x%x", prompt, error));
	            success = false;
	            if (++errorCount > 100) {
	            	Log.e(tag, "eglGetError() bug detected! Further calls will be ignored (forced success)");
	            	return true;
	            }
	        }
    	} else success = true;
    	errorCount = 0;
        return success;
    }
    private static int errorCount = 0;
    
    /**
     * Passes the surface lifecycle to native code: creation marks the GL state active, size
     * changes go to resize, and each frame runs one native step.
     */
    private static class Renderer implements BaseGLSurfaceView.Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Log.e(tag, String.format("Renderer::onSurfaceCreated()"));            
            GL2JNILib.stateChanged(true);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
            Log.e(tag, String.format("Renderer::onSurfaceChanged(%d, %d)", width, height));
            GL2JNILib.resize(width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {	
			// Queued activity actions run in the same call as the frame, just before the native
			// step.
			AppActivity.processPendingActions();
            GL2JNILib.step();
		}
	}
}
