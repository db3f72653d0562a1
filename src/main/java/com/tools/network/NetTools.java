/*
 * Passes calls straight through to CryptoTools and manages a native library's lifecycle.
 * initialize calls initJNI, tempKey supplies the default AES key from native code, and
 * releaseAsync schedules releaseJNI through the game view.
 */
package com.tools.network;

import com.zaltalin.stormofwar.AppActivity;
import com.tools.routine.GzipTools;

import java.io.UnsupportedEncodingException;

public class NetTools {
	public static void initialize(){
		initJNI();
	}
	
	public static String aesDefaultDecrypt(byte[] byText){
		return CryptoTools.decryptBase64Default(byText);
	}
	
	/**
	 * Takes the UTF-8 bytes of the Base64 text and decrypts them to raw bytes, giving null on
	 * failure.
	 */
	public static byte[] aesDefaultDecryptC(String sData){
		byte[] btData = null;
		try {
			btData = sData.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return CryptoTools.decryptDefault(btData);
	}
	
	/**
	 * ISO-8859-1 maps each char from 0 to 255 back to exactly one byte, so a string holding raw
	 * gzip bytes converts without loss before gunzip. The inflated bytes are then read as UTF-8.
	 */
	public static final String UnGZIP(String pData,int nLength)
	{
		String stData = null;
		try {
			byte[] btUnGzipData = GzipTools.gunzip(pData.getBytes("ISO-8859-1"));
			stData = new String(btUnGzipData, 0, btUnGzipData.length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return stData;
	}
	
	/** Default AES key supplied by the native library */
	public static native String tempKey();
	
	public static String aesDefaultEncrypt(String stData, String stKey){
		return CryptoTools.encryptUrlSafe(stData, stKey);
	}
	
	public static String aesDefaultEncryptNoURL(String stData, String stKey){
		return CryptoTools.encryptBase64(stData, stKey);
	}
	
	public static String urlEncode(String stStr){
		return CryptoTools.encodeUrl(stStr);
	}
	
	public static String urlDecode(String stStr){
		return CryptoTools.decodeUrl(stStr);
	}
	
	public static String md5Encode(String stStr){
		return CryptoTools.md5Hex(stStr);
	}

	/**
	 * Needs AppActivity.instance.gameScene to exist. releaseJNI is handed to gameScene.queueEvent
	 * rather than called here, so it runs on whatever schedule that queue follows.
	 */
	public static void releaseAsync(){
		AppActivity.instance.gameScene.queueEvent(new Runnable(){
			@Override
			public void run() {
				releaseJNI();
			}
		});
	}

	private static native void initJNI();
	
	private static native void releaseJNI();
}
