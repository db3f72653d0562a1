/*
 * Maps integer codes for the server's response data format to enum constants.
 */
package com.tools.network;

// 服务器返回数据格式
public enum RequestFormat {
	EXT_HTTP_UNKNOWN(0),
	EXT_HTTP_TEXT(1),
	EXT_HTTP_BINARY(2),
	EXT_HTTP_JSON(3);
	
	/**
	 * Holds the same integer that formatFromValue maps to this constant, so keep both in step when
	 * adding a format.
	 */
	private int code = 0;
	private RequestFormat(int _code)
	{
		code = _code;
	}
	
	/**
	 * Codes 1 to 3 map to their constants; 0, negatives and anything above 3 give
	 * EXT_HTTP_UNKNOWN.
	 */
	public static RequestFormat formatFromValue(int nValue){
		RequestFormat format = EXT_HTTP_UNKNOWN;
		switch(nValue){
		case 1: format = EXT_HTTP_TEXT; break;
		case 2: format = EXT_HTTP_BINARY; break;
		case 3: format = EXT_HTTP_JSON; break;
		default: format = EXT_HTTP_UNKNOWN; break;
		}
		return format;
	}
}
