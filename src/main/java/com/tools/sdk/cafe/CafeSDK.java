/*
 * Exposes init, which registers native hooks through initJNI.
 */
package com.tools.sdk.cafe;

public class CafeSDK {
    
    private static native void initJNI();
    
    public static void init(){
        initJNI();
    }
    
    public static void InitCafeSDK(){
    }
}
