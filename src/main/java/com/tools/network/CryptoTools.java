/*
 * Wraps AES with a fixed 16-byte IV string, together with Base64, URL encoding and MD5 hex
 * hashing, for string and byte payloads. Decryption takes Base64 text, runs aesDecrypt with the
 * native key from NetTools.tempKey, then decodes the result as UTF-8. Encryption runs the same
 * path in reverse and can also URL-encode the Base64 output. aesEncrypt and aesDecrypt use CBC
 * when given an IV and ECB when it is null, and they return null instead of throwing. The string
 * helpers catch every exception and fall back to an empty string.
 */
package com.tools.network;

import android.util.Base64;

import com.tools.routine.LogTools;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoTools {
	/**
	 * Any failure is logged and leaves stData empty. This includes a null from aesDecrypt, which
	 * makes byText.length throw before the String is built.
	 */
	public static String decryptBase64Default(byte[] byText){
		String stData = "";
		try {
			byText = Base64.decode(byText, Base64.DEFAULT);
			byText = aesDecrypt(byText,NetTools.tempKey().getBytes(),"gamever933445527".getBytes());
			stData = new String(byText, 0, byText.length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogTools.logException("SecurityTools", e);
		} catch (NullPointerException e){
			LogTools.logException("SecurityTools", e);
		} catch (Exception e) {
			LogTools.logException("SecurityTools", e);
		}
		
		// A plaintext that is exactly the four characters null is treated as no data and returned
		// as an empty string.
		if(stData.equals("null"))
			stData = "";
		
		return stData;
	}
	
	/**
	 * Follows the same path as decryptBase64Default but skips the UTF-8 step and returns the raw
	 * decrypted bytes, or null on any failure.
	 */
	public static byte[] decryptDefault(byte[] byText){
		try {
			byText = Base64.decode(byText, Base64.DEFAULT);
			byText = aesDecrypt(byText,NetTools.tempKey().getBytes(),"gamever933445527".getBytes());
			return byText;
		} catch (NullPointerException e){
			LogTools.logException("SecurityTools", e);
		} catch (Exception e) {
			LogTools.logException("SecurityTools", e);
		}
		return null;
	}
	
	/**
	 * Bad input is logged and returns null before Cipher is touched. The key must be 16, 24 or 32
	 * bytes (AES-128/192/256), and a non-null IV must be exactly one 16-byte block.
	 */
	public static byte[] aesDecrypt(byte[] byData,byte[] byKey,byte[] byIV){
		if(byKey == null) {
			LogTools.logInfo("SecurityTools", "key's bit length is not 128/192/256");
			return null;
		}
		
		if(!(byKey.length == 16 || byKey.length == 24 || byKey.length == 32)) {
			LogTools.logInfo("SecurityTools", "key's bit length is not 128/192/256");
			return null;
		}
		
		if(byIV != null && byIV.length != 16) {
			LogTools.logInfo("SecurityTools", "iv's bit length is not 16");
			return null;
		}
		
		Cipher cipher = null;
		try{
			// A non-null IV selects CBC; passing null switches to ECB, which takes no IV.
			if(byIV != null){
				SecretKeySpec skeySpec = new SecretKeySpec(byKey,"AES/CBC/PKCS7Padding");
				cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(byIV));
			}else{
				SecretKeySpec skeySpec = new SecretKeySpec(byKey,"AES/ECB/PKCS7Padding");
				cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			}
			
			// doFinal removes the PKCS7 padding. A wrong key or corrupt data throws, and that is
			// logged and turned into a null return.
			return cipher.doFinal(byData);
		}catch (Exception e)
		{
			LogTools.logException("SecurityTools", e);
		}
		
		return null;
	}
	
	/**
	 * A null or empty stKey falls back to the native default key. The ciphertext is Base64 without
	 * line breaks and is then URL-encoded, so + / = become %2B %2F %3D.
	 */
	public static String encryptUrlSafe(String stData, String stKey){
		String stEncStr = "";
		String stNewKey = (stKey==null||stKey.length()==0) ? NetTools.tempKey() : stKey;
        try{
    	    // getBytes uses the platform default charset while decryption decodes as UTF-8. The
    	    // two agree because Android's default is UTF-8.
    	    stEncStr = encodeUrl(
    	    		Base64.encodeToString(
    	    				aesEncrypt(
    	    						stData.getBytes(),
    	    						stNewKey.getBytes(),
    	    						"gamever933445527".getBytes()), 
    	    				Base64.NO_WRAP));
        } catch (NullPointerException e) {
		     LogTools.logException("SecurityTools", e);
		}catch (Exception e){
			 LogTools.logException("SecurityTools", e);
		}
		
	    // Uses the same guard as decryption: a result equal to the text null is reported as empty.
	    if(stEncStr.equals("null"))
	    	return "";
	    
	    return stEncStr;
	}
	
	/**
	 * Works like encryptUrlSafe but leaves the NO_WRAP Base64 text unescaped, for callers that do
	 * not put it in a URL.
	 */
	public static String encryptBase64(String stData, String stKey){
		String stEncStr = "";
		String stNewKey = (stKey==null||stKey.length()==0) ? NetTools.tempKey() : stKey;
        try{
        	stEncStr = Base64.encodeToString(
    	    				aesEncrypt(stData.getBytes(),stNewKey.getBytes(),"gamever933445527".getBytes()), 
    	    				Base64.NO_WRAP);
        } catch (NullPointerException e) {
		     LogTools.logException("SecurityTools", e);
		}catch (Exception e){
			 LogTools.logException("SecurityTools", e);
		}
		
	    if(stEncStr.equals("null"))
	    	return "";
	    
	    return stEncStr;
	}
	
	/**
	 * Mirrors aesDecrypt: it applies the same key and IV length checks, returns null without
	 * logging, and uses CBC with an IV and ECB without. PKCS7 pads the input up to a whole 16-byte
	 * block, so 5 input bytes give 16 bytes of ciphertext and 16 bytes give 32.
	 */
	public static byte[] aesEncrypt(byte[] byData,byte[] byKey,byte[] byIV){
		byte[] byEncData = null;
		if(byKey == null) 
			return byEncData;
		
		if(!(byKey.length == 16 || byKey.length == 24 || byKey.length == 32))
			return null;
		
		if(byIV != null && byIV.length != 16)
			return byEncData;

		Cipher cipher = null;
		try{
			if(byIV != null){
				SecretKeySpec skeySpec = new SecretKeySpec(byKey, "AES/CBC/PKCS7Padding");
				cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			    cipher.init(Cipher.ENCRYPT_MODE, skeySpec,
			    		    new IvParameterSpec(byIV));
			}else{
				SecretKeySpec skeySpec = new SecretKeySpec(byKey, "AES/ECB/PKCS7Padding");
				cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
			    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			}

		    byEncData = cipher.doFinal(byData);
		}catch (Exception e){
		     LogTools.logException("SecurityTools", e);
		}
		
	    return byEncData;
	}
	
	/**
	 * The one-argument URLEncoder.encode uses the platform default charset. If it throws, the
	 * exception is logged and the unencoded input still goes through the space replacement.
	 */
	public static String encodeUrl(String stStr){
		try {
			stStr = URLEncoder.encode(stStr);
		} catch (Exception e) {
			LogTools.logException("SecurityTools",e);
		}
		
		// URLEncoder turns spaces into '+'; use %20 instead
		stStr = stStr.replaceAll("\\+", "%20");
		
		return stStr;
	}
	
	/**
	 * Turns %XX sequences back into characters and + into spaces. On failure the input is returned
	 * unchanged.
	 */
	public static String decodeUrl(String stStr){
		try {
			stStr = URLDecoder.decode(stStr);
		} catch (Exception e) {
			LogTools.logException("SecurityTools",e);
		}
		
		return stStr;
	}
	
	/** MD5 加密字符穿*/
	public static String md5Hex(String stInfo){
		 MessageDigest digest = null;
	     try {
	         // If no MD5 provider is available, an empty string is returned instead of a hash.
	         digest = MessageDigest.getInstance("MD5");
	     } catch (Exception e) {
	         LogTools.logException("SecurityTools",e);
	         return "";
	     }
	     // Each char is cast to a byte, keeping only its low 8 bits. For text in U+0000 to U+00FF
	     // this equals hashing the ISO-8859-1 bytes.
	     char[] chars = stInfo.toCharArray();
	     byte[] bytes = new byte[chars.length];
	   
	     for (int i = 0; i < chars.length; i++) {
	         bytes[i] = (byte) chars[i];
		 }
	        
	    byte[] md5 = digest.digest(bytes);
	   
	    StringBuffer hexValue = new StringBuffer();
	   
        // Each of the 16 digest bytes becomes two hex digits. & 0xff removes sign extension, and
        // values below 16 get a leading zero, so byte 0x0A gives 0a rather than a. The
        // 32-character result is then upper-cased.
        for (int i = 0; i < md5.length; i++) {
            int val = md5[i] & 0xff;
                
            if (val < 16) {
                hexValue.append("0");
            }
                
            hexValue.append(Integer.toHexString(val));
        }
   
        return hexValue.toString().toUpperCase();
	}
}
