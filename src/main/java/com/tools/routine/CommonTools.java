/*
 * Static bridge through which the game reads device and app facts, triggers platform actions and
 * hears back from the Android side; most getters simply return what DeviceInfo returns. UI work is
 * posted to AppActivity.instance's UI thread, and the alert and webview helpers block their caller
 * until the posted runnable has run, using the shared lock and uiCallbackDone flag. Results meant
 * for Lua are queued on gameScene so the native callbacks run on that thread instead of the UI
 * thread. AppActivity.instance must be set before any method here is called, and init() registers
 * the native side.
 */
package com.tools.routine;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.ChannelConfig;
import com.zaltalin.stormofwar.R;
import com.tools.bridge.PicUploader;
import com.tools.view.MessageDialog;
import com.tools.view.WebViewTools;

public class CommonTools {
	private static final String TAG = "CommonTools";
	/**
	 * Monitor shared by every blocking UI helper; the UI runnable and the waiting caller both hold
	 * it, so the flag and notify/wait pair cannot interleave.
	 */
	private static final Object lock = new Object();
	/**
	 * Set false by the caller before posting and true by the UI runnable; volatile, and also only
	 * touched under lock.
	 */
	private static volatile boolean uiCallbackDone = false;
	/**
	 * Divisor for GetMaxFPS; the default of 1 gives 60.
	 */
	private static int frameInterval = 1;

	/**
	 * Registers the native side; notifyRelease is the counterpart that queues releaseJNI.
	 */
	public static void init() {
		initJNI();
	}

	public static native void SetErrorToLua( String sErrorInfo);

	/**
	 * Ends the whole process at once, unlike ExitGame, which only finishes the activity.
	 */
	public static void killProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static String Gelib_GetAppVersion() {
		return DeviceInfo.getVersionName();
	}
	
	public static String Gelib_SysTimeZone() {
		return DeviceInfo.getTimeZone();
	}
	
	public static String getUDID( ) {
		return DeviceInfo.getUdid();
	}
	
	public static String getDeviceToken() {
		return DeviceInfo.getPushToken();
	}
	
	public static String getSDKUseID() {
		return DeviceInfo.getAndroidId();
	}
	
	public static String getDeviceID() {
		return DeviceInfo.getImei();
	}
	
	public static String getMacAddress() {
		return DeviceInfo.getMacAddress();
	}
	
	public static String getGoogleADID() {
		return DeviceInfo.getAdvertisingId();
	}
	
	public static int getDragPixes() {
		DisplayMetrics dm = new DisplayMetrics();
		AppActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Scales a fixed length by vertical density: with ydpi 440, range is 2640 and 2640 / 132
		// gives 20 pixels, truncated toward zero by the int cast.
		float range=dm.ydpi*6;
		float dps=range/132;
		return (int)dps;
	}
	
	public static String Gelib_SysAPPName() {
		return DeviceInfo.getAppName();
	}

	public static String Gelib_SysLanguage() {
		return DeviceInfo.getLanguage();
	}
	
	public static String Gelib_SysCountry() {
		return DeviceInfo.getCountry();
	}

	public static String Gelib_AppBundleIdentifier() {
		return DeviceInfo.getPackageName();
	}
	
	public static String Gelib_SysDeviceVersion(){
		return DeviceInfo.getDeviceModel();
	}

	public static String Gelib_SysOSVersion() {
		return DeviceInfo.getOsVersion();
	}
	
	/** Opens this app's page in the Google Play store.
	 */
	public static void OpenGooglePlayStore()
	{
		String appPackageName = AppActivity.instance.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The market scheme needs an installed app that handles it; with none, startActivity
		// throws ActivityNotFoundException.
		intent.setData(Uri.parse("market://details?id=" + appPackageName));
		AppActivity.instance.startActivity(intent);
	}

	/** Sends the idle timer message to the activity's handler.
	 * 
	 * @param disable
	 *            Selects which of the two idle timer messages is sent.
	 */
	public static void Gelib_DisableIdleTimer(final boolean disable) {
		// Only posts the code to AppActivity.messageHandler and returns; the handler does the
		// actual work.
		if (disable) {
			AppActivity.messageHandler.sendEmptyMessage(8004);
		} else {
			AppActivity.messageHandler.sendEmptyMessage(8005);
		}
	}
	
	/**The method is to check whether wifi is available.
	 */
	
	public static int Gelib_IsAviableWifi() {
		 int type = ConnectivityManager.TYPE_WIFI;
		if (ConnectivityManager.isNetworkTypeValid(type)) {
	        // getNetworkInfo returns null when the device has no such network, hence the null
	        // check.
	        NetworkInfo info = DeviceInfo.getConnectivityManager().getNetworkInfo(type);
	        if (info != null && info.isConnected()) {
	            return 1;
	        }
	    }
		
		return 0;
	}
	
	/**The method is to check whether a mobile or wifi connection is available.
	 */
	public static int Gelib_IsNetWorking() 
 	{       
 		// Mobile data is checked first and returns 1 at once; wifi is only queried when mobile is
 		// not connected.
 		boolean connected = false;        
 		int iType = ConnectivityManager.TYPE_MOBILE;        
 		if(ConnectivityManager.isNetworkTypeValid(iType))
 		{            
 			NetworkInfo info = DeviceInfo.getConnectivityManager().getNetworkInfo(iType);            
 			if(info != null && info.isConnected())
 			{                
 				connected = true;            
 			}        
 		} 
 		if (connected)
 		{
 			return 1;
 		}
		 iType = ConnectivityManager.TYPE_WIFI;       
		 if(ConnectivityManager.isNetworkTypeValid(iType))
		 {         
			 NetworkInfo info = DeviceInfo.getConnectivityManager().getNetworkInfo(iType);            
			 if(info != null && info.isConnected())
			 {               
				 connected = true;            
			 }        
		 } 
	 	// Returns 1 if either mobile or wifi is connected, else 0.
	 	return connected ? 1 : 0;  
	}	

	/** The method shows a message dialog on the UI thread and blocks until it is shown.
	 * Pressing its button reports the dialog's type to Lua.
	 * 
	 * @param message
	 *            Message to be displayed.
	 * @param code
	 *            Type of the dialog.
	 */
	public static void showAlertView(final String message, final int code) {
		// Reset before posting, so a true value left by an earlier call cannot end this call's
		// wait early.
		uiCallbackDone = false;
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (lock) {
					MessageDialog dialog = new MessageDialog(AppActivity.instance);
					// A null message is shown as an empty string.
					dialog.withType(code).withMessage((message == null) ? "" : message)
							.withButton(AppActivity.instance.getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The type is read from the dialog when clicked, and the Lua
									// callback is queued on gameScene, so it runs on that thread
									// rather than the UI thread.
									final int type = ((MessageDialog) dialog).getType();
									AppActivity.instance.gameScene.queueEvent(new Runnable() {
										@Override
										public void run() {
											callLuaOnAlertViewCanceled(type);
										}
									});
								}
							}).setCancelable(false);
					dialog.show();

					// Set only after show() returns, so the caller is released once the dialog is
					// on screen, not when it is dismissed.
					uiCallbackDone = true;
					lock.notify();
				}
			}
		});

		// If the runnable has already run, the flag is true and no wait happens; this includes
		// calls made on the UI thread, where runOnUiThread runs the runnable inline. The loop
		// rechecks after spurious wakeups, and an interrupt is only logged before waiting resumes,
		// so the method returns only once the flag is set.
		synchronized (lock) {
			while (!uiCallbackDone) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
	                LogTools.logException(TAG, e);
				}
			}
		}
	}
	public static native void callLuaPressBack();
	/**
	 * Opens a chooser for a plain-text send intent and returns true whether or not a mail is sent.
	 */
	public static boolean sendMail(String mail, String title, String mainbody) {
	    
	    Intent email = new Intent(android.content.Intent.ACTION_SEND);  
	    email.setType("plain/text");  
	    String[] emailReceiver = new String[]{mail};  
	    email.putExtra(android.content.Intent.EXTRA_EMAIL, emailReceiver);  
	    email.putExtra(android.content.Intent.EXTRA_SUBJECT, title);  
	    email.putExtra(android.content.Intent.EXTRA_TEXT, mainbody);
	    
	    AppActivity.instance.startActivity(Intent.createChooser(email, AppActivity.instance.getString(R.string.send_mail_tip)));
	

	    return true;
	}
	
	/**
	 * Stores the language chosen by the user.
	 *
	 * @param langCode
	 */
	public static void setLocale(String langCode) {
		// Converts the code with LocaleHelper.toLocaleCode before storing it.
		setLocale(AppActivity.instance, LocaleHelper.toLocaleCode(langCode));
	}

	public static void setLocale(Activity activity, String newLocale) {

		// Writes only when the value differs from getUserLanguage, which falls back to the default
		// language, so choosing the default on a fresh install stores nothing. newLocale must be
		// non-null.
		if (!newLocale.equals(DataTools.getUserLanguage())) {
			DataTools.saveString("KEY_USER_SET_LANGUAGE", newLocale);
		}
	}
	
	/** The method triggers a webview showing on the screen.
	 * 
	 * @param url
	 *            url to get from .
	 * @param x
	 *            x of webview position.
	 * @param y
	 *            y of webview position.
	 * @param width
	 *            width of webview position.
	 * @param height
	 *            height of webview position.
	 */	
	public static boolean createWebview(final String url, final int x, final int y, final int width, final int height) {
		// Uses the same post-and-wait handshake as showAlertView and always returns true once the
		// webview call has run.
		uiCallbackDone = false;
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (lock) {
					WebViewTools.showWebView(url, x, y, width, height);
					uiCallbackDone = true;
					lock.notify();
				}
			}
		});
		
		synchronized (lock) {
			while (!uiCallbackDone) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
	                LogTools.logException(TAG, e);
				}
			}
		}

		return true;
	}

    public static boolean CreateWebviewForCash(final String url, final int x, final int y, final int width, final int height)
    {
        // Same body as createWebview: the same WebViewTools.showWebView call behind the same
        // blocking handshake.
        uiCallbackDone = false;
        AppActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (lock) {
                    WebViewTools.showWebView(url, x, y, width, height);
                    uiCallbackDone = true;
                    lock.notify();
                }
            }
        });

        synchronized (lock) {
            while (!uiCallbackDone) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    LogTools.logException(TAG, e);
                }
            }
        }

        return true;

    }

	/** The method passes the webview visibility to the UI thread.
	 */
	public static void hideWebview(final boolean visible) {
		// The flag passes straight to setWebViewVisible, so true makes the webview visible despite
		// the method name.
		uiCallbackDone = false;
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (lock) {
					WebViewTools.setWebViewVisible(visible);
					uiCallbackDone = true;
					lock.notify();
				}
			}
		});
		
		synchronized (lock) {
			while (!uiCallbackDone) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
	                LogTools.logException(TAG, e);
				}
			}
		}
	}
	
	/** The method removes the webview on the UI thread.
	 */
	public static void destroyWebview() {
		// Blocks until WebViewTools.hideWebView has run on the UI thread.
		uiCallbackDone = false;
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (lock) {
					WebViewTools.hideWebView();
					uiCallbackDone = true;
					lock.notify();
				}
			}
		});
		
		synchronized (lock) {
			while (!uiCallbackDone) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
	                LogTools.logException(TAG, e);
				}
			}
		}
	}
	/** Tells Lua on the GL thread that the game resumed.
	 */
	public static void notifyResume() {
		// Returns at once; callLuaOnResume runs later on gameScene's thread.
		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			public void run() {
				callLuaOnResume();
			}
		});
	}

	/** Tells Lua on the GL thread that the game paused.
	 */
	public static void notifyPause() {
		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			public void run() {
				callLuaOnPause();
			}
		});
	}

	/** Releases the native side on the GL thread.
	 */
	public static void notifyRelease() {
		// Queued like the pause and resume notices, so releaseJNI runs on gameScene's thread, not
		// the caller's.
		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			public void run() {
				releaseJNI();
			}
		});
	}
	
	public static int getByteLength(String str) {
		// Uses the platform default charset, UTF-8 on Android, so "é" counts as 2 bytes; a null
		// str throws NullPointerException.
		return str.getBytes().length;
	}

	public static void OpenUploadPic() {
		PicUploader.openUploadPic();
	}

	private static native void callLuaOnResume();

	private static native void callLuaOnPause();

	private static native void callLuaOnAlertViewCanceled(int type);

	public static native void RefreshFirebaseToken();
	
	public static native void ShakeScreen();

	public static native void UploadCustomizedPortrait(byte[] data);
	private static native void releaseJNI();

	public static void ExitGame() {

		AppActivity.instance.finish();
	}
	
	public static void AddToPasteboard(final String text) {
		// Posted without waiting, so the clipboard may not yet be set when this returns.
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				ClipboardManager clip = (ClipboardManager) AppActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE); 
				clip.setPrimaryClip(ClipData.newPlainText(null, text));
			}
		});
	}
		
	public static String GetValueFromPlist(String key) {

		String value = ChannelConfig.getMetaData(key);
		// A missing key yields the four-letter string "null", not a null reference.
		return (value != null) ? value : "null";
	}
	
	private static native void initJNI();
	public static void SetFrameInterval(int value){
		frameInterval = value;
	}
	
	public static boolean IsChargingBattery(){
		return AppActivity.isBatteryCharging();
	}
	
	public static int GetMaxFPS(){
		// Integer division: SetFrameInterval(2) gives 30 and SetFrameInterval(7) gives 8.
		return 60 / frameInterval;
	}
}
