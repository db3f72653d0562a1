/*
 * Holds one name-to-value cookie map shared by all hosts. saveCookies fills it from a response's
 * Set-Cookie headers, and applyCookies writes it back as a single Cookie header on the next
 * request. Attributes such as path, domain and expiry are dropped, and both methods lock the
 * instance.
 */
package com.tools.network;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies servers set and sends them back on later requests.
 */
public class CookieManager {
	/**
	 * Insertion order is kept, so the header lists cookies in the order they were first seen.
	 */
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();

	public synchronized void applyCookies(HttpURLConnection connection) {
		StringBuilder header = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			if (header.length() > 0) {
				header.append("; ");
			}
			header.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		if (header.length() > 0) {
			connection.setRequestProperty("Cookie", header.toString());
		}
	}

	/** Keeps name=value of every Set-Cookie header; a later value replaces an earlier one. */
	public synchronized void saveCookies(HttpURLConnection connection) {
		for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(field.getKey())) {
				continue;
			}
			for (String value : field.getValue()) {
				// Only the text before the first ';' counts, and the name ends at the first '=':
				// "sid=a=b; Path=/" stores sid with the value "a=b".
				String pair = value.split(";", 2)[0];
				int separator = pair.indexOf('=');
				if (separator > 0) {
					cookies.put(pair.substring(0, separator).trim(), pair.substring(separator + 1).trim());
				}
			}
		}
	}
}
