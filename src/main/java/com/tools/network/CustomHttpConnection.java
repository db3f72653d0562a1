/*
 * Runs one HTTP or HTTPS request for native code and reports the result back through JNI
 * callbacks. The constructor normalizes the URL, opens the connection and applies cookies from a
 * static CookieManager shared by all instances, so init must run first. The setters then configure
 * mode, timeout, headers, method, format and body, and start performs the request on its own
 * thread. That thread either buffers the response and dispatches it by format or streams it to a
 * file, while an optional timeout Timer races it through the volatile finished and timedOut flags.
 */
package com.tools.network;

import android.content.Intent;
import android.net.Uri;

import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.R;
import com.tools.routine.LogTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class CustomHttpConnection {

	/**
	 * Shared by every connection: it is applied to each new connection, fed from Set-Cookie
	 * headers, and set to null by release.
	 */
	private static CookieManager cookieManager;
	private HttpURLConnection connection;
	private String connectionName = "";
	/**
	 * Volatile because the caller, the worker thread and the timeout Timer all read or write these
	 * flags.
	 */
	private volatile boolean canceled = false;
	private volatile boolean finished = false;
	private RequestMode requestMode = RequestMode.EXT_HTTP_MODE_NORMAL;
	private RequestFormat requestFormat = RequestFormat.EXT_HTTP_UNKNOWN;
	/**
	 * Stays 0 until the response code is read, so an error raised before that point is reported
	 * with status 0.
	 */
	private int statusCode = 0;
	private boolean hasAuthCallBack = false;
	private boolean hasProgressCallBack = false;
	private boolean hasCommonCallBack = false;
	private ByteArrayOutputStream requestBody = null;
	private String localPath;
	/**
	 * Zero means startTimeoutTimer starts no timer.
	 */
	private int timeOutMillis = 0;
	private Timer timeoutTimer = null;
	private TimerTask timeoutTask = null;
	private volatile boolean timedOut = false;

	public native void jniCallLuaErrorCallback(int statusCode, String errorMsg);
	public native void jniCallLuaJsonCallback(int statusCode, String json);
	public native void jniCallLuaTextCallback(int statusCode, String text);
	public native void jniCallLuaBinaryCallback(int statusCode,
			byte[] outputStream);
	public native void jniCallLuaDownloadCallback(int statusCode,
			String filePath);
	public native void jniCallLuaProgressCallback(float progress, byte[] data);
	public native void jniLuaLError(String errorMsg);

	public static void init() {
		cookieManager = new CookieManager();
		initJNI();
	}

	private static native void initJNI();

	private static String normalizeUrl(String source) {
		if (source.startsWith("http://") ||
        	source.startsWith("https://") ||
        	source.startsWith("market://")) {
			return source;
		}else{
			return String.format("http://%s", source);
		}
	}
	
	/** 
     * Installs a TLS socket factory that uses the system's default trust managers.
     **/  
    public static void initSslContext() {  
        try {  
            SSLContext sc = SSLContext.getInstance("TLS");  
            sc.init(null, null, new SecureRandom());  
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
    }  
      
	/** 
     * Verifies host names with the system's default verifier.
     **/  
    public static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {      
           public boolean verify(String hostname, SSLSession session) {  
              return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);  
           }           
     };    
             
	public CustomHttpConnection(String url, String connectionName) {

		String nurl = normalizeUrl(url);
		
		try {

			String protocolName = (new URL(nurl)).getProtocol().toUpperCase();
			
			// HTTPS connections reinstall the process-wide default socket factory before opening
			// and get the shared hostnameVerifier.
			if (protocolName.equals("HTTPS")) {
				
		        CustomHttpConnection.initSslContext();
		        
		        URL httpsUrl = new URL(nurl);
		        
		        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) httpsUrl
						.openConnection();
		        
				httpsURLConnection.setHostnameVerifier(hostnameVerifier);
				connection = httpsURLConnection;
			}else {
				URL httpUrl = new URL(nurl);
				connection = (HttpURLConnection) httpUrl.openConnection();
				
			}
			
			connection.setUseCaches(false);
			cookieManager.applyCookies(connection);
	        
			this.connectionName = connectionName;
			LogTools.logDebug("CustomHttpConnection",
					String.format("Init Connection with URL: %s, Name: %s",
							nurl, connectionName));
		} catch (MalformedURLException e) {
			// On a bad URL or a failure to open, the connection field stays null and the message
			// goes to native code through jniLuaLError.
			LogTools.logException("CustomHttpConnection", e);
			this.jniLuaLError(e.getMessage());
		} catch (IOException e) {
			LogTools.logException("CustomHttpConnection", e);
			this.jniLuaLError(e.getMessage());
		}
	}

	public void setRequestMode(int mode) {
		// Any other mode leaves the current mode unchanged.
		switch (RequestMode.modeFromValue(mode)) {
		case EXT_HTTP_MODE_NORMAL:
			requestMode = RequestMode.EXT_HTTP_MODE_NORMAL;
			break;
		case EXT_HTTP_MODE_DOWNLOAD:
			requestMode = RequestMode.EXT_HTTP_MODE_DOWNLOAD;
			break;
		default:
			break;
		}
		LogTools.logDebug("CustomHttpConnection",
				"Connection Set Mode: " + requestMode.name());
	}

	public void setTimeOut(double timeOut) {
		// Reads the current mode, so setRequestMode must come first; in download mode the timeout
		// is forced to 0 and no timer runs.
		switch (requestMode) {
		case EXT_HTTP_MODE_NORMAL:
			timeOutMillis = (int) timeOut * 1000;
			break;
		case EXT_HTTP_MODE_DOWNLOAD:
			// Download do not support Timeout
			timeOutMillis = 0;
			break;
		default:
			break;
		}
		LogTools.logDebug("CustomHttpConnection",
				"Connection Set timeout: " + timeOut);
	}

	public void setHeaderValue(String headerName, String headerValue) {
		LogTools.logDebug("CustomHttpConnection", String.format(
				"Connection Set Header: %s, Value: %s", headerName, headerValue));
		connection.setRequestProperty(headerName, headerValue);
		
	}

	public void setRequestMethod(String method) {
		try {
			connection.setRequestMethod(method.toUpperCase());
			LogTools.logDebug("CustomHttpConnection",
					"Connection set method: " + method.toUpperCase());
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
	}

	public void setRequsetFormat(int format) {
		// EXT_HTTP_UNKNOWN makes readNormalResponse pick a format from the Content-Type header.
		requestFormat = RequestFormat.formatFromValue(format);
		LogTools.logDebug("CustomHttpConnection",
				"Connection Set Format: " + requestFormat.name());
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
		LogTools.logDebug("CustomHttpConnection",
				"Connection Set LocalPath: " + this.localPath);
	}

	public void setRequestBody(byte[] requestBody) {
		// The body is kept only for POST, so setRequestMethod must be called before this; for any
		// other method it is dropped without notice.
		if (connection.getRequestMethod().equals("POST")) {
			connection.setDoOutput(true);
			// Declares the exact length, for example 512 bytes for a 512-byte array, so the body
			// is streamed rather than buffered by the connection.
			connection.setFixedLengthStreamingMode(requestBody.length);
			try {
				this.requestBody = new ByteArrayOutputStream(
						requestBody.length);
				this.requestBody.write(requestBody);
			} catch (IOException e) {
				this.requestBody = null;
				e.printStackTrace();
			}
		}
	}

	public void cancle() {
		// Disconnecting makes any pending read or write on the worker thread throw, which sends it
		// down the error path in start.
		connection.disconnect();
		LogTools.logError("CustomHttpConnection", String.format(
				"Canceling connection: Method: %s, URL: %s",
				connection.getRequestMethod(), connection.getURL()
						.toExternalForm()));
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setHasAuthCallBack(boolean hasAuthCallBack) {
		this.hasAuthCallBack = hasAuthCallBack;
	}

	public void setHasProgressCallBack(boolean hasProgressCallBack) {
		this.hasProgressCallBack = hasProgressCallBack;
	}

	public void setHasCommonCallBack(boolean hasCommonCallBack) {
		this.hasCommonCallBack = hasCommonCallBack;
	}

	public void start() {

		LogTools.logTrace("CustomHttpConnection", "Start to connnect "
				+ connectionName);

		// All network work runs on this thread, named after the connection; start returns without
		// waiting for it.
		new Thread(connectionName) {
			public void run() {

				try {
					connection.connect();

					// doOutput is set only by setRequestBody for POST, so other methods skip the
					// body write.
					if (connection.getDoOutput() && requestBody != null) {
						requestBody.writeTo(connection.getOutputStream());
						requestBody.close();
						requestBody = null;
					}

					int contentLength = connection.getContentLength();
					LogTools.logTrace("CustomHttpConnection",
							"Connection Content-Length is:" + contentLength);
					// HttpURLConnection gives -1 when the length is unknown; the request goes on,
					// and progress percentages then stay at 0.
					if (contentLength <= 0) {
						LogTools.logError("CustomHttpConnection",
								"Connection Content-Lenght Unknown");
					}

					// The status is read before getInputStream, so it is recorded even when
					// getInputStream throws for an error status of 400 or above, and the error
					// callback then carries it.
					statusCode = connection.getResponseCode();
					
					// Store the cookies sent by the server
	        		if(connection.getHeaderField("Set-Cookie") != null){
	        			CustomHttpConnection.cookieManager.saveCookies(connection);
	        		}
	        		
					InputStream in = connection.getInputStream();
					if (in == null) {
						throw new RuntimeException("Connection Content Null");
					}

					String encoding = connection.getContentEncoding();

					// A Content-Encoding containing gzip is unpacked here; other encodings are
					// passed through unchanged.
					if (encoding != null
							&& encoding.toLowerCase().contains("gzip")) {
						in = new GZIPInputStream(in);
					} else {
						if (encoding != null) {
							LogTools.logError("CustomHttpConnection",
									"Connection Content Not Gzipped");
						}
					}

					BufferedInputStream bIn = new BufferedInputStream(in);

					switch (requestMode) {
					case EXT_HTTP_MODE_NORMAL:
						readNormalResponse(contentLength, bIn);
						break;
					case EXT_HTTP_MODE_DOWNLOAD:
						downloadToFile(contentLength, bIn);
						break;
					default:
						break;
					}

				} catch (Exception e) {

					// After a timeout the timer task has already sent the error callback, so the
					// exception caused by its disconnect is not reported twice.
					if (!timedOut) {
						finishRequest();
						if (hasCommonCallBack) {
							callLuaErrorCallback(e.getMessage());
						} 
					} 
					
					// Releases a body that was never written, for example when connect failed.
					if (requestBody != null) {
						try {
							requestBody.close();
						} catch (IOException e1) {
							
						}
						requestBody = null;
					}
					
					LogTools.logException("CustomHttpConnection", e);
					e.printStackTrace();
					
				}

			}
		}.start();
		// The timer counts from here and covers connect, upload and the whole read.
		startTimeoutTimer();
	}

	private void readNormalResponse(int contentLength, InputStream in)
			throws IOException {
		// The whole body is held in memory before it is delivered.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;

		while ((len = in.read(buffer)) != -1) {
			// timedOut is checked only after a read returns, so a blocked read ends through the
			// timer's disconnect instead.
			if (timedOut) {
				break;
			}
			outputStream.write(buffer, 0, len);
			if (hasProgressCallBack) {
				// Each chunk sends a fresh copy of everything read so far, not just the new bytes.
				notifyProgressBytes(outputStream.toByteArray(), contentLength);
			}
		}

		// If Time Out, don't give response
		if (!timedOut) {
			// Marks the request finished and stops the timer before dispatching, so a timer firing
			// afterwards does not report a timeout for a completed request.
			finishRequest();
			if (hasCommonCallBack) {
				if (requestFormat.equals(RequestFormat.EXT_HTTP_UNKNOWN)) {
					detectFormat(connection.getHeaderField("Content-Type"));
				}
				handleResponse(outputStream.toByteArray());
			}
		}

		outputStream.close();
		in.close();
	}

	private void downloadToFile(int contentLength, InputStream in)
			throws IOException {
		
		// Data is written to localPath with a _temp suffix and renamed to localPath once the
		// stream is closed.
		File targetFile = new File(localPath + "_temp");
		
		File fileParentFile=targetFile.getParentFile();
		
		// Missing parent directories are created so FileOutputStream can open the file.
		if(!fileParentFile.exists())
			fileParentFile.mkdirs();
		
		if (!targetFile.exists()) {
			targetFile.createNewFile();
		}
		
		BufferedOutputStream bosDownload = new BufferedOutputStream(
				new FileOutputStream(targetFile));

		int downloadedLength = 0;
		
		// Reads in blocks of 100 KB, which is 102400 bytes.
		final int DOWNLOAD_BLOCK_SIZE = 100 * 1024;
		
		byte[] buffer = new byte[DOWNLOAD_BLOCK_SIZE];
		int len = 0;

		try {
			while ((len = in.read(buffer)) != -1) {
				if (timedOut) {
					break;
				}
				downloadedLength += len;
				bosDownload.write(buffer, 0, len);
				if (hasProgressCallBack) {
					notifyProgress(downloadedLength, contentLength);
				}
			}
		} finally {
			// Closing in finally releases the file and the stream even when a read fails; the
			// exception then reaches the catch in start.
			bosDownload.close();
			in.close();
		}
		
		File from = new File(localPath + "_temp");
		File to = new File(localPath);
		from.renameTo(to);
		LogTools.logDebug("CustomHttpConnection", String.format("Connection download file finished, file: %s", localPath));
		
		// If Time Out, don't give call back
		if (!timedOut) {
			finishRequest();
			if (hasCommonCallBack && !timedOut) {
				callLuaDownloadCallback();
			}
		}

	}

	private void startTimeoutTimer() {
		if (timeOutMillis > 0) {
			LogTools.logDebug("CustomHttpConnection", String.format(
					"%s Start Connection Timout Timer, for milliseconds: %d",
					connectionName, timeOutMillis));
			// Daemon Timer named after the connection; the task cancels its own Timer once it has
			// run, whether or not it timed out.
			final Timer timer = timeoutTimer = new Timer(connectionName + "_timeroutTimer", true);
			timeoutTask = new TimerTask() {

				@Override
				public void run() {
					// finished is set by finishRequest, so if the request completed first this
					// task does nothing.
					if (!finished) {
						// Set before disconnecting so that the worker, whose read then fails,
						// suppresses its own error callback.
						timedOut = true;
						LogTools.logInfo("CustomHttpConnection",
								String.format(
										"Connection Timout for milliseconds: %d, disconnect connection",
										timeOutMillis));
						
						connection.disconnect();
						
						if (hasCommonCallBack) {
							callLuaErrorCallback("Connection Timout");
						}
					}
					timer.cancel();
				}
			};
			timeoutTimer.schedule(timeoutTask, timeOutMillis);
		}
	}

	private void finishRequest() {
		// Set first so that a timer task already running sees the request as done.
		finished = true;
		
		LogTools.logDebug("CustomHttpConnection",
				"Cancel TimeOut Timer " + connectionName);
		
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}
	}

	/**
	 * image/, audio/ and application/octet-stream responses are delivered as raw bytes.
	 */
	private void detectFormat(String contentType) {
		// XML is delivered as text and JavaScript as JSON; a missing or unlisted type falls back
		// to text.
		if (contentType == null
				|| contentType.startsWith("application/xml")
				|| contentType.startsWith("text/xml")) {
			this.requestFormat = RequestFormat.EXT_HTTP_TEXT;
		} else if (contentType.startsWith("application/json")
				|| contentType.startsWith("text/json")
				|| contentType.startsWith("application/javascript")
				|| contentType.startsWith("text/javascript")) {
			this.requestFormat = RequestFormat.EXT_HTTP_JSON;
		} else if (contentType.startsWith("image/")
				|| contentType.startsWith("audio/")
				|| contentType.startsWith("application/octet-stream")) {
			this.requestFormat = RequestFormat.EXT_HTTP_BINARY;
		} else {
			this.requestFormat = RequestFormat.EXT_HTTP_TEXT;
		}
	}

	private void handleResponse(byte[] data) {
		// An empty body triggers no callback at all, only a log line.
		if (data.length == 0) {
			LogTools.logDebug("CustomHttpConnection",
					"Connection Get Null Content");
		} else {
			switch (requestFormat) {
			case EXT_HTTP_JSON:
				
				// JSON bodies are AES-decrypted through NetTools before delivery; an empty result
				// is reported as an error instead.
				String jsonStr = NetTools.aesDefaultDecrypt(data);
				LogTools.logDebug("CustomHttpConnection", "Connection Get JSON: " + jsonStr);
				
				if (jsonStr.length() == 0) {
					callLuaErrorCallback("Connection get null json, maybe AES Decryption Error");
				} else {
					callLuaJsonCallback(jsonStr);
				}
				break;

			case EXT_HTTP_TEXT:
				String text = null;
				try {
					text = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					LogTools.logError("CustomHttpConnection",
							"UTF-8 encoding is not supported, will use ISO-Latin-1 or ASCII");
					text = new String(data);
				}
				LogTools.logDebug("CustomHttpConnection",
						"Connection Get Text: \n" + text);
				callLuaTextCallback(text);
				break;

			case EXT_HTTP_BINARY:
				callLuaBinaryCallback(data);
				break;

			default:
				callLuaErrorCallback("Error format");
				break;
			}
		}
	}
	
	private void notifyProgressBytes(final byte[] data, int contentLength) {

		float percent = 0.0f;
		if (contentLength > 0) {
			// Multiplying by 100L keeps the product in long, since 30000000 bytes times 100 would
			// overflow an int; the division is integral, so 300 of 1200 gives 25.0.
			percent = (data.length * 100L) / contentLength;
		}

		LogTools.logDebug("CustomHttpConnection", String.format(
				"callLuaProgressCallback, progressPercent: %f", percent));

		final float progressPercent = percent;

		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			@Override
			public void run() {
				CustomHttpConnection.this.jniCallLuaProgressCallback(
						progressPercent, data);
			}
		});
		
	}

	private void notifyProgress(final int downloadedLength,
			final int contentLength) {
		float percent = 0.0f;
		if (contentLength > 0) {
			percent = (downloadedLength * 100L) / contentLength;
		}

		LogTools.logDebug("CustomHttpConnection", String.format(
				"callLuaProgressCallback, progressPercent: %f", percent));

		final float progressPercent = percent;

		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			@Override
			public void run() {
				// Download progress carries an empty array because the data itself goes to the
				// file.
				CustomHttpConnection.this.jniCallLuaProgressCallback(
						progressPercent, new byte[] {});
			}
		});
	}

	private void callLuaJsonCallback(final String information) {

		LogTools.logDebug("CustomHttpConnection", String.format(
				"%s callLuaJsonCallback, statusCode: %d", connectionName,
				statusCode));

		// Queued so that the native callback runs through gameScene's event queue rather than on
		// the worker thread; statusCode is read when the event runs.
		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			@Override
			public void run() {
				CustomHttpConnection.this.jniCallLuaJsonCallback(statusCode,
						information);
			}
		});
	}

	private void callLuaTextCallback(final String information) {
		LogTools.logDebug("CustomHttpConnection", String.format(
				"%s callLuaTextCallback, statusCode: %d", connectionName,
				statusCode));

		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			@Override
			public void run() {
				CustomHttpConnection.this.jniCallLuaTextCallback(statusCode,
						information);
			}
		});
	}

	private void callLuaBinaryCallback(final byte[] data) {
		LogTools.logDebug("CustomHttpConnection", String.format(
				"%s callLuaBinaryCallback, statusCode: %d", connectionName,
				statusCode));

		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			@Override
			public void run() {
				CustomHttpConnection.this.jniCallLuaBinaryCallback(statusCode,
						data);
			}
		});
	}

	private void callLuaDownloadCallback() {

		LogTools.logDebug("CustomHttpConnection", String.format(
				"%s callLuaDownloadCallback, statusCode: %d", connectionName,
				statusCode));

		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			@Override
			public void run() {
				CustomHttpConnection.this.jniCallLuaDownloadCallback(
						statusCode, localPath);
			}
		});
	}

	private void callLuaErrorCallback(final String errorMsg) {

		LogTools.logDebug("CustomHttpConnection", String.format(
				"%s callLuaErrorCallback, statusCode: %d", connectionName,
				statusCode));

		if (!canceled) {
			LogTools.logInfo("CustomHttpConnection",
					"Connection failed without initiative cancellation, errorMsg: "
							+ errorMsg);
		}

		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			@Override
			public void run() {
				// A null message, for example from an exception that has none, drops the callback
				// entirely.
				if (errorMsg != null) {
					CustomHttpConnection.this.jniCallLuaErrorCallback(
							statusCode, errorMsg);
				}
			}
		});
	}
	
	public static void openURL(String url) {
		LogTools.logTrace("CustomHttpConnection", "openURL: " + url);
		
		final String normalizedURL = normalizeUrl(url);
		
		// Runs through AppActivity.messageHandler rather than directly on the calling thread.
		AppActivity.messageHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalizedURL));
					if(normalizedURL.indexOf("market://") != -1){
						AppActivity.instance.startActivity(intent);
					}else{
						AppActivity.instance.startActivity(Intent.createChooser(intent, AppActivity.instance.getString(R.string.open_url_tip)));
					}
				} catch (Exception e) {
					if (normalizedURL.indexOf("market://") != -1) {
						String webUrl = "http://play.google.com/store/apps/details?"
								+ normalizedURL.substring("market://details?"
										.length());
						final Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(webUrl));
						AppActivity.instance.startActivity(Intent.createChooser(
								intent,
								AppActivity.instance
										.getString(R.string.open_url_tip)));
						
					}else{
						LogTools.logException("CustomHttpConnection", e);
					}
				}
			}
		});
	}
	
	public static void release(){
		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			@Override
			public void run() {
				releaseJNI();
			}
		});
		
		// After release cookieManager is null, so init must run again before any new connection is
		// constructed.
		cookieManager = null;
	}
	
	private static native void releaseJNI();
}
