/*
 * Turns an integer HTTP request mode code into an enum constant.
 */
package com.tools.network;

public enum RequestMode {
	EXT_HTTP_MODE_NORMAL(0),
	EXT_HTTP_MODE_DOWNLOAD(1);
	
	private int code = 0;
	private RequestMode(int nCode){
		code = nCode;
	}
	
	/**
	 * Only 1 yields download mode; every other value falls back to normal.
	 */
	public static RequestMode modeFromValue(int nValue){
		RequestMode mode = EXT_HTTP_MODE_NORMAL;
		switch(nValue){
		case 1: mode = EXT_HTTP_MODE_DOWNLOAD;break;
		default:mode = EXT_HTTP_MODE_NORMAL;break;
		}
		return mode;
	}
}
