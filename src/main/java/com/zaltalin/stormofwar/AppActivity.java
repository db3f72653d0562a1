/*
 * Runs the game's single activity. It loads the native libraries, makes sure the game data is
 * unpacked, asks for storage permission, and then starts the OpenGL scene, sensors and screen-off
 * handling. Background work drives the activity through numbered messages on the static handler
 * and the static instance, while the lifecycle callbacks pass each state change to the media,
 * notification, store and SDK helpers. Callbacks set static flags such as exitRequested and
 * inventoryLoaded, and processPendingActions reads and clears them. Billing setup queries the
 * store and writes localized prices into the product map before that data is sent on.
 */
package com.zaltalin.stormofwar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.billing.v3.IabHelper;
import com.spx.smas.smasManager;
import com.tools.bridge.PicUploader;
import com.tools.input.TextInput;
import com.tools.localnotification.NotificationHelper;
import com.tools.network.CustomHttpConnection;
import com.tools.network.NetTools;
import com.tools.openGL.EglSurfaceView;
import com.tools.openGL.GL2JNILib;
import com.tools.routine.CommonTools;
import com.tools.routine.DataTools;
import com.tools.routine.DeviceInfo;
import com.tools.routine.LogTools;
import com.tools.sdk.CommonSDK;
import com.tools.sdk.GcloudVoice.GcloudVoiceMessage;
import com.tools.sdk.KTPlay.KTplay;
import com.tools.sdk.appsflyer.appsFlyerTrack;
import com.tools.sdk.cafe.CafeSDK;
import com.tools.sdk.facebook.facebookActivity;
import com.tools.sdk.flurry.FlurryTrack;
import com.tools.sdk.googleplus.GooglePlusTrack;
import com.tools.sdk.helpshift.helpshiftTrack;
import com.tools.sdk.jpush.JPushUtil;
import com.tools.sdk.mat.MatTrack;
import com.tools.store.GEStoreUtils;
import com.tools.video.MovieEngine;
import com.tools.video.SoundEngine;
import com.tools.view.CustomRelativeLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AppActivity extends FragmentActivity implements SensorEventListener, Thread.UncaughtExceptionHandler, CustomRelativeLayout.BackKeyListener
{
    

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class. Every
     * case goes through the static instance, so messages must only arrive while an activity is
     * alive; releaseResources sets both this handler and instance to null.
     */
    public static Handler messageHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            // 8000 opens the unpacking progress dialog, which cannot be cancelled.
            case 8000:
                instance.showUnzipDialog();
                break;
            // 8001 means unpacking failed. It closes the progress dialog and shows dialog 4, whose
            // only button finishes the activity.
            case 8001:

                instance.dismissUnzipDialog();
                instance.showDialog(4);
                break;
            // 8002 carries the progress value in arg1, and it is formatted into the dialog's
            // message.
            case 8002:
                instance.updateUnzipProgress(msg.arg1);
                break;
            // 8003 means unpacking finished. The game starts with the update copy only if storage
            // permission is already granted; otherwise ensurePermission has asked, and
            // onRequestPermissionsResult or the rationale buttons decide later.
            case 8003:
                instance.dismissUnzipDialog();

                  // This return leaves handleMessage entirely, so startGame is skipped until the
                  // permission outcome arrives.
                  if(!ensurePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2))
                      return;

                  instance.startGame(true);
                  break;
            // 8004 and 8005 go through acquireWakeLock and releaseWakeLock, so repeated messages
            // never stack holds on the lock.
            case 8004:
                instance.acquireWakeLock();
                break;
            case 8005:
                instance.releaseWakeLock();
                break;
            // 8006 and 8007 are accepted and ignored, so they never reach the default branch.
            case 8006:                  
                break;
            case 8007:         
                break;
            case 8008:
            {
                // A null obj is passed on as a null alias.
                JPushUtil.applyAlias(msg.obj != null ? (String)msg.obj : null);
                break;
            }
            case 8009:               
            {
                // obj must be an Integer. A result of 0 shows one toast text, and any other value
                // shows the other.
                int nResult = (Integer)msg.obj;
                if (nResult == 0)
                    Toast.makeText(instance, "支付成功", Toast.LENGTH_SHORT).show();
                else 
                    Toast.makeText(instance, "支付失败", Toast.LENGTH_SHORT).show();
                break;
            }
            default:
                super.handleMessage(msg);
                break;
            }
        }
    };
    
    
    /**
     * Maps ids 1 to 7 to dialogs. Id 1 asks before exiting, ids 2 to 4 are storage or unpacking
     * errors that finish the activity on OK, ids 5 and 6 are warnings with a help link, and id 7
     * is a plain purchase notice. Any other id goes to the superclass.
     */
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog dialog;
        switch (id) {
            case 1:
                dialog = (new android.app.AlertDialog.Builder(this))
                        .setMessage(R.string.dialog_msg_exit_game)
                        .setPositiveButton(R.string.yes,
                                createExitListener())
                        .setNegativeButton(R.string.no, null).create();
                break;

            case 2:
                dialog = createStorageDialog(R.string.dialog_msg_need_mount_sd);
                break;

            case 3:
                dialog = createStorageDialog(R.string.dialog_msg_sd_space_not_enough);
                break;

            case 4:
                dialog = createStorageDialog(R.string.dialog_msg_unzip_failed);
                break;

            case 5:
                dialog = createWarningDialog(
                        R.string.dialog_title_cannot_connect,
                        R.string.dialog_msg_cannot_connect);
                break;

            case 6:
                dialog = createWarningDialog(
                        R.string.dialog_title_billing_not_supported,
                        R.string.dialog_msg_billing_not_supported);
                break;

            case 7:
                dialog = (new android.app.AlertDialog.Builder(this))
                        .setMessage(R.string.dialog_msg_payment_purchased)
                        .setPositiveButton(R.string.ok, null).setCancelable(false)
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id, bundle);
                break;
        }
        return dialog;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Finishing the activity is the only action. Both the exit question and every storage dialog
     * use this listener.
     */
    private android.content.DialogInterface.OnClickListener createExitListener()
    {
        return new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
        };
    }

    /**
     * Fills the language and region placeholders from the default locale. For example,
     * "help/%lang%-%region%" becomes "help/en-us" under en_US, and "help/en-en" for a locale with
     * no country. A string with neither placeholder is returned unchanged.
     */
    private String localizeUrl(String s)
    {
        if(!s.contains("%lang%") && !s.contains("%region%")) return s;
        
        Locale locale = Locale.getDefault();
        // When the country is empty, the region falls back to the language code. Both values are
        // lowercased.
        return s.replace("%lang%", locale.getLanguage().toLowerCase()).replace("%region%", locale.getCountry().length() != 0 ? locale.getCountry().toLowerCase() : locale.getLanguage().toLowerCase());
    }

    private android.content.DialogInterface.OnClickListener createBillingHelpListener() {

        // The help URI is resolved when the listener is built, that is, when the warning dialog is
        // first created, and not at click time.
        final Uri helpUri = Uri.parse(localizeUrl(getString(R.string.google_billing_help_url)));

        return new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                startActivity(intent);
            }
        };
    }

    /**
     * The dialog cannot be cancelled and its OK button finishes the activity, so the user cannot
     * go on past a storage error.
     */
    private AlertDialog createStorageDialog(int messageId) {
        return (new android.app.AlertDialog.Builder(this))
                .setTitle(R.string.sorry).setIcon(android.R.drawable.stat_notify_sdcard_usb).setMessage(messageId)
                .setPositiveButton(R.string.ok, createExitListener()).setCancelable(false)
                .create();
    }

    /**
     * OK only closes the warning, while the negative button opens the localized billing help page
     * in a viewer activity.
     */
    private AlertDialog createWarningDialog(int titleId, int messageId) {
        return(new android.app.AlertDialog.Builder(this))
                .setTitle(titleId).setIcon(android.R.drawable.stat_sys_warning).setMessage(messageId)
                .setCancelable(false).setPositiveButton(
                        R.string.ok, null).setNegativeButton(
                        R.string.learn_more, createBillingHelpListener()).create();
    }

    
    /**
     * Runs once when the class is initialized, before any native call. If either library is
     * missing, System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
     */
    static
    {
        System.loadLibrary("aow");

        System.loadLibrary("GCloudVoice");
    }    

    
    /**
     * Set in initActivity and cleared in releaseResources. The static helpers, the handler and the
     * sensor and billing callbacks all go through it.
     */
    public static AppActivity instance = null;

    /**
     * Set by the back key and read and cleared by processPendingActions, so each back press
     * reaches the game once.
     */
    private static boolean exitRequested = false;
    /**
     * When true, ensureGameData unpacks without checking and then clears it.
     */
    private static boolean skipUnzipCheck = false;
    /**
     * Raised by processPendingActions each time it sends loaded product data.
     */
    public static boolean storeRefreshPending = false;
    /**
     * Set when an inventory query ends, whether it succeeded or failed, and consumed once by
     * processPendingActions.
     */
    public static boolean inventoryLoaded = false;
    /**
     * Limits the Play services error dialog to at most one showing per process.
     */
    static boolean showPlayServicesError = true;

    /**
     * Holds the handler that was in place before this activity installed itself, so crashes still
     * reach it.
     */
    private static Thread.UncaughtExceptionHandler systemExceptionHandler = null;

    /**
     * Stored so the rationale's OK button later requests the same permission and request code that
     * ensurePermission was given.
     */
    public static String pendingPermission = "";
    public static int pendingPermissionCode = 0;
    
    
    /**
     * The system back handling is never called, so back never finishes the activity here; it only
     * sets a flag for processPendingActions. With push on, the flag is set only when
     * Chartboost.onBackPressed() returns false.
     */
    public void onBackPressed(){
         if (ChannelConfig.isPushEnabled()) {
             if(!Chartboost.onBackPressed())
             {
                 exitRequested = true;
             }
         } else
             exitRequested = true;
    }

    
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private SensorEventListener accelerometerListener;
    private boolean accelerometerEnabled;
    private String sensorDelay = "300";

    
    /**
     * The rate is only logged, because listening always uses SENSOR_DELAY_GAME. The flag is
     * remembered so that updateAccelerometer(true) can restore this choice after a pause.
     */
    public void enableAccelerometer(boolean enable, float rate) {

        LogTools.logDebug("AppActivity", "enableAccelerometer " + enable
                + ": " + rate + " Hz");
        setAccelerometerListening(enable);
        accelerometerEnabled = enable;
    }

    /**
     * Unregistering first means repeated enables never register the listener twice. sensorManager
     * must already be set by startGame.
     */
    protected void setAccelerometerListening(boolean listen) {

        sensorManager.unregisterListener(accelerometerListener);

        if (listen)
            sensorManager.registerListener(accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Pausing forces listening off but leaves accelerometerEnabled untouched, so resuming brings
     * back whatever enableAccelerometer chose last.
     */
    protected void updateAccelerometer(boolean listen)
    {
        if (listen)
            setAccelerometerListening(accelerometerEnabled);
        else
            setAccelerometerListening(false);
    }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent intent)
     {        
         // When billingHelper exists and its handleActivityResult(...) returns true, the result
         // stops here and none of the other handlers below see it.
         if(!(billingHelper != null && billingHelper.handleActivityResult(requestCode, resultCode, intent)))
         { 
             // The remaining handlers all receive the same result in turn, starting with the
             // Facebook callback manager through forwardActivityResult.
             super.onActivityResult(requestCode, resultCode, intent);
             
             forwardActivityResult(requestCode, resultCode, intent);             
             
             PicUploader.onActivityResult(requestCode, resultCode, intent);
                          
             GooglePlusTrack.onActivityResult(requestCode, resultCode, intent);
             
             CommonSDK.onActivityResult(requestCode, resultCode, intent);
         }
    }
     
     protected void onNewIntent(Intent intent) 
     {
         super.onNewIntent(intent);
     }


    
    /**
     * No non-null value is assigned here; it is set through this public field. Until then,
     * onResume and onPause skip all game media and sensor work.
     */
    public EglSurfaceView gameScene = null;
    private CustomRelativeLayout gameLayout = null;
    private Bitmap splashBitmap = null;
    private ProgressDialog unzipDialog = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * WakeLock is reference-counted by default, so this flag keeps the lock held at most once and
     * makes extra release calls do nothing.
     */
    private boolean wakeLockHeld = false;
    private ScreenOffReceiver screenOffReceiver = null;
    public boolean stopNotified = false;
    /**
     * Cleared on the first onResume and not read anywhere else.
     */
    private boolean firstResume = true;

    
    public void onCreate(Bundle bundle)
    {
        // Analytics and push SDKs start first, each only when its channel flag is on.
        super.onCreate(bundle);
        
        if (ChannelConfig.isAnalyticsEnabled()) {
            smasManager.getInstance().onCreate(this);
        }

        if (ChannelConfig.isPushEnabled()) {
            Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID","YOUR_CHARTBOOST_APP_SIGNATURE");
            Chartboost.onCreate(this);
        }
        
        //Load view from XML file
        setContentView(R.layout.game_layout);
                      
        // Portrait is locked only on API 9 and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Catch in uncaughtException(), which hands on to the handler it replaces
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof AppActivity))
            systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        // initActivity must run before initSdks because it sets instance, which KTplay.attach and
        // the static permission helpers use.
        initActivity();

        initSdks();

        // Thanks to short-circuiting, permission is only asked once the data is ready. If
        // unpacking was started, the 8003 message picks up this path instead.
        if(ensureGameData() && ensurePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2))
        	startGame(false);

        // The Facebook callback manager is created here, after startGame, and
        // forwardActivityResult depends on it.
        initSocialSdks();

        // The battery broadcast is sticky, so registering delivers the current status right away
        // and batteryCharging is correct from the start.
        registerReceiver(batteryReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
    }

    
    private void initActivity() {
        instance = this;
        gameLayout = (CustomRelativeLayout)findViewById(R.id.gameLayout);
        gameLayout.setImeBackKeyListener(this);

        // keep screen on
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE,
                "MyWakeTag");

        acquireWakeLock();
        // Default config is applied after the layout and wake lock are set up, and before initSdks
        // in onCreate.
        DataTools.setDefaultConfig();
    }

    private void acquireWakeLock()
    {
        if (wakeLock != null && !wakeLockHeld)
        {
            wakeLockHeld = true;
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock()
    {
        if (wakeLock != null && wakeLockHeld)
        {
            wakeLockHeld = false;
            wakeLock.release();
        }
    }
    
    // Returns true when the game data is ready; otherwise starts unpacking it.
    private boolean ensureGameData() {
    	// Returns false whenever it starts unpacking, so the caller does not start the game. For
    	// example, on a fresh install the "KEY_HAS_UNZIP_DATA" preference defaults to false, so
    	// the data is unpacked and false is returned.
    	boolean ready = false;
    	
    	// The "test" gateway unpacks on every launch, whatever state the data is in.
    	if(skipUnzipCheck || "test".equals(ChannelConfig.getMetaData("GameGateway")))
    	{
    		DataTools.unzipGameData();
    		// The flag is cleared so that the next check follows the normal rules.
    		skipUnzipCheck = false;
    		ready = false;

    	}
    	else
    	{
	        ready = true;
	        final File installedDirectory = new File(DataTools.internalDataDir);
	        // Any one of these triggers unpacking: an upgrade is needed, the preference flag is
	        // missing, or the internal data directory is gone.
	        if (DataTools.needsUpgrade()
	                || !DataTools.getPrefs().getBoolean("KEY_HAS_UNZIP_DATA", false)
	                || !installedDirectory.exists())
	        {
	        	DataTools.unzipGameData();
	        	ready = false;	           
	        }
    	}
    	
    	return ready;
    }

    private void showUnzipDialog() {

        // Any earlier dialog reference is overwritten. dismissUnzipDialog only closes the dialog
        // that is referenced now.
        unzipDialog = new ProgressDialog(this);
        unzipDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        unzipDialog.setTitle(R.string.dialog_title_unzipping_file);

        // Shows the 0 value at once, so the message is set before the dialog first appears.
        updateUnzipProgress(0);

        unzipDialog.setCancelable(false);
        unzipDialog.show();

    }

    private void updateUnzipProgress(int i)
    {
        if (unzipDialog != null)
        {
            // The string resource is a format template that receives the int progress, so it must
            // contain a placeholder that accepts an int.
            unzipDialog
                    .setMessage(String.format(
                            getString(R.string.dialog_msg_unzipping_file), i));
        }
    }

    private void dismissUnzipDialog()
    {
        if (unzipDialog != null)
        {
            unzipDialog.dismiss();
            // Clearing the reference makes late progress messages do nothing after dismissal.
            unzipDialog = null;
        }
    }

    private void startGame(boolean bUnzip)
    {
    	// With bUnzip true, the update file is copied first. An IOException is only printed, and
    	// the game still starts.
    	if( bUnzip )	
    	{
			try {				
				copyUpdateData();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}

        LogTools.logDebug("AppActivity", "startGame");

        // Native initialization comes before any sensor or GL events can reach the native side.
        GL2JNILib.init();

        keepScreenOn();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        enableHardwareAcceleration();

        // Accelerometer
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        accelerometerListener = new AccelerometerListener();
        // This registers the activity itself, which detects shakes, and it is separate from
        // accelerometerListener, whose listening is controlled only by enableAccelerometer and
        // updateAccelerometer.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);

        // Register receiver for SCREEN_OFF action, to perform any necessary cleanup
        registerScreenOffReceiver();

        // FLAG_KEEP_SCREEN_ON, set by keepScreenOn above, keeps the screen on while the window is
        // shown.
        releaseWakeLock();

        // The splash background is dropped and replaced with black once the game starts.
        gameLayout.setBackgroundDrawable(null);
        gameLayout.setBackgroundColor(Color.BLACK);

        System.gc();
    }

    private void keepScreenOn(){
        getWindow().setFlags(
              WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
              WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Core helpers start first, then store and social helpers, then tracking SDKs. KTplay.attach
     * needs instance to be set already by initActivity.
     */
    private void initSdks() {
        DeviceInfo.init();
        CommonTools.init();
        CustomHttpConnection.init();
        NotificationHelper.init();
        NetTools.initialize();
        MovieEngine.init();
        SoundEngine.init();
        TextInput.initialize();

        appsFlyerTrack.initSdk();
        helpshiftTrack.init();

        GEStoreUtils.init();
        facebookActivity.init();
        GooglePlusTrack.init();        
        CafeSDK.init();       
        JPushUtil.initPush();       

        FlurryTrack.init();

        KTplay.attach(instance);

        initMoreSdks();
    }

    private void initMoreSdks()
    {
        MatTrack.init();

        GcloudVoiceMessage.init();

        CommonSDK.init();
    }

    /**
     * The flag is read by reflection, and -1 means it could not be read. In that case the failure
     * is logged and the window flags stay unchanged; otherwise the window is set with that flag
     * value.
     */
    private void enableHardwareAcceleration() {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int acceleratedFlag = -1;
            try {
                Field field = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED");
                acceleratedFlag = field.getInt(null);
            }
            catch(Exception e) {
                LogTools.logException("AppActivity", e);
            }

            if(acceleratedFlag != -1) {
                // This message is logged at error level even though it reports success.
                LogTools.logError("AppActivity", "Enabled Hardware Acceleration, acceleratedFlag: " + acceleratedFlag);
                getWindow().setFlags(acceleratedFlag, acceleratedFlag);
            }
        }
    }
    

    /**
     * Forwards each accelerometer reading to the native side while enableAccelerometer has
     * listening on. It ignores accuracy changes.
     */
    class AccelerometerListener implements SensorEventListener
    {
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        public void onSensorChanged(SensorEvent event)
        {            
            // Every axis is multiplied by the same negative constant. A reading of 10 on x, for
            // example, arrives as about -1.019.
            GL2JNILib.accelerometerEvent(-0.101936795f * event.values[0], -0.101936795f * event.values[1], -0.101936795f * event.values[2]);
        }
    }

    public CustomRelativeLayout getGameLayout()
    {
        return gameLayout;
    }

    /**
     * Configuration changes are only logged before being passed to the superclass.
     */
    public void onConfigurationChanged(Configuration configuration)
    {
        LogTools.logError("AppActivity", "AppActivity onConfigurationChanged");
        super.onConfigurationChanged(configuration);
    }

    protected void onRestart() {
        super.onRestart();
        CommonSDK.onRestart();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        CommonSDK.onStart();
    }
    
    protected void onResume()
    {
        // firstResume is cleared here and is not used for anything else.
        if (firstResume)
        {
            firstResume = false;
        }

        acquireWakeLock();

        // Game media and sensors resume only once gameScene exists. The wake lock is taken again
        // on every resume.
        if (gameScene != null)
            resumeGame();

        super.onResume();        

        // SDK resume hooks run after super.onResume. Chartboost and analytics only resume when
        // their channel flags are on.
        AppEventsLogger.activateApp(this);
        if (ChannelConfig.isPushEnabled()) {
            Chartboost.onResume(this);
        }
        KTplay.resume();
        if (ChannelConfig.isAnalyticsEnabled()) {
            smasManager.getInstance().onResume();
        }

        CommonSDK.onResume();
    }

    /**
     * Restores movie and sound playback, the GL view and native state, and then re-registers the
     * forwarding accelerometer listener only if it was enabled.
     */
    private void resumeGame()
    {
        // Clearing this lets the next stop or screen off start the notification service again.
        stopNotified = false;

        NotificationHelper.stopNotificationService();
        MovieEngine.resume();
        SoundEngine.resumeAll();
        gameScene.onResume();
        CommonTools.notifyResume();
        updateAccelerometer(true);
    }
        
    protected void onPause()
    {
        // The wake lock is released first, so it is never held while the activity is paused.
        releaseWakeLock();

        // Media and the forwarding listener pause only once gameScene exists.
        if (gameScene != null)
        {
            MovieEngine.pause();
            SoundEngine.pauseAll();
            CommonTools.notifyPause();
            updateAccelerometer(false);
        }

        super.onPause();

        KTplay.pause();
        if (ChannelConfig.isAnalyticsEnabled()) {
            smasManager.getInstance().onPause();
        }
        if (ChannelConfig.isPushEnabled()) {
            Chartboost.onPause(this);
        }
        CommonSDK.onPause();
    }
    
    @Override
    protected void onStop()
    {
        // Runs before super.onStop so the notification service is started before the activity is
        // stopped.
        onAppStopped();

        super.onStop();

        if (ChannelConfig.isPushEnabled()) {
            Chartboost.onStop(this);
        }
        if (ChannelConfig.isAnalyticsEnabled()) {
            smasManager.getInstance().onStop();
        }

        CommonSDK.onStop();
    }

    private void onAppStopped()
    {
        // Screen off and onStop can both land here; the flag starts the notification service only
        // once until resumeGame clears it.
        if (!stopNotified)
        {
            stopNotified = true;
            NotificationHelper.startNotificationService();
        }
    }
    
    protected void onDestroy()
    {
        // Releases everything before super.onDestroy runs. The billing helper is disposed
        // afterwards and set to null, so later result handling skips it.
        releaseResources();

        super.onDestroy();

        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }

        CommonTools.killProcess();

        if (ChannelConfig.isPushEnabled()) {
            Chartboost.onDestroy(this);
        }
        CommonSDK.onDestroy();
    }

    private void releaseResources()
    {
        // Only the field is cleared here; the wake lock itself is not released in this method.
        if (wakeLock != null)
            wakeLock = null;

        // The screen-off receiver is unregistered only if startGame registered it. The battery
        // receiver was always registered in onCreate.
        unregisterScreenOffReceiver();
        unregisterReceiver(batteryReceiver);
        accelerometerListener = null;
        sensorManager = null;
        accelerometer = null;

        CustomHttpConnection.release();
        MovieEngine.release();
        SoundEngine.release();
        TextInput.destroyEditor();
        DeviceInfo.release();

        DataTools.clearPrefs();
        CommonTools.notifyRelease();
        NetTools.releaseAsync();
        NotificationHelper.release();

        GEStoreUtils.release();

        // Detaching the game view below ends the GL thread, which drops the events still queued;
        // the native releases queued above run first.
        final CountDownLatch released = new CountDownLatch(1);
        // The queued no-op runs after every event queued before it, so counting down shows that
        // those native releases have run on the GL thread.
        gameScene.queueEvent(new Runnable() {
            public void run() {
                released.countDown();
            }
        });
        try {
            // The wait is capped at one second. On timeout, await returns false and teardown
            // continues anyway.
            released.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LogTools.logException("AppActivity", e);
        }

        // Static references are cleared so the destroyed activity is no longer reachable through
        // them.
        instance = null;
        gameScene = null;
        messageHandler = null;
        gameLayout = null;

        // clean up view dictionary
        ViewGroup vg = (ViewGroup) ((ViewGroup) this.getWindow()
                .getDecorView()).getChildAt(0);
        vg.destroyDrawingCache();
        vg.removeAllViews();

        System.gc();
    }

    /**
     * A new receiver instance is made each time, and unregisterScreenOffReceiver releases it.
     */
    private void registerScreenOffReceiver()
    {
        screenOffReceiver = new ScreenOffReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);
    }

    private void unregisterScreenOffReceiver()
    {
        if (screenOffReceiver != null)
        {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
    }

    /**
     * Treats screen off like onStop by starting the notification service, with the shared flag
     * that prevents duplicates.
     */
    private class ScreenOffReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            onAppStopped();
        }
    }

    /**
     * setupBilling picks between these two keys by package name.
     */
    String rsaPublicKey = "YOUR_BASE64_PUBLIC_KEY";
    String rsaPublicKeyAlt = "YOUR_ALT_BASE64_PUBLIC_KEY";

    public IabHelper billingHelper;
    /**
     * Runs when an inventory query finishes. A failure still sets inventoryLoaded, so
     * processPendingActions sends the product data with its prices unchanged.
     */
    protected IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(com.google.billing.v3.IabResult result, com.google.billing.v3.Inventory inventory) {
            Log.d("AppActivity", "Query inventory finished.");

            if (result.isFailure()) {
                inventoryLoaded = true;
                logBillingError("Failed to query inventory: " + result);
                return;
            }
            Log.d("AppActivity", "Query inventory was successful.");
            if (inventory != null) {
                // The map's keys are SKUs, and its values become the store's localized price
                // strings wherever the inventory has details for that key.
                Iterator<Map.Entry<String, String>> iterator = GEStoreUtils.productIds
                        .entrySet().iterator();
                // Values are replaced through Map.Entry.setValue, which changes no keys, so
                // iterating and writing together is allowed. Keys that inventory.hasDetails(...) rejects
                // keep their old value.
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Map.Entry<String, String> entry = iterator.next();
                    String s = (String) entry.getKey();
                    if (inventory.hasDetails(s)) {
                        entry.setValue(inventory.getSkuDetails(s).getPrice());
                    }
                } while (true);
            }

            inventoryLoaded = true;
        }
    };    
    
    /**
     * Without Play services, the product data is sent at once and no helper is created, so
     * billingHelper stays null and activity results skip it.
     */
    public void setupBilling(final List<String> skus) {
        if (!isPlayServicesAvailable()) {
            GEStoreUtils.sendProductData();
            return;
        }

        
        // The main package name uses rsaPublicKey, and any other package uses rsaPublicKeyAlt.
        if("com.zaltalin.stormofwar".equals(getPackageName()))
            billingHelper = new IabHelper(this, rsaPublicKey);
        else
            billingHelper = new IabHelper(this, rsaPublicKeyAlt);
        
        billingHelper.enableDebugLogging(false);
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            public void onIabSetupFinished(com.google.billing.v3.IabResult result) {
                Log.d("AppActivity", "Setup finished.");
                Thread.currentThread().getId();
                // Unlike a failed query, a failed setup leaves inventoryLoaded unset, so
                // processPendingActions sends no product data on this path.
                if (!result.isSuccess()) {
                    logBillingError("Problem setting up in-app billing: "
                            + result);
                    return;
                }
                Log.d("AppActivity", "Setup successful. Querying inventory.");
                // A query that throws is logged and, like a failed query, sets inventoryLoaded,
                // so the product data is sent unchanged.
                try {
                    billingHelper.queryInventoryAsync(true, skus, null,
                            inventoryListener);
                } catch (Exception e) {
                    inventoryLoaded = true;
                    logBillingError(
                            "Error querying inventory. Another async operation in progress.");
                }
            }

        });
    }

    /**
     * Logs the error, then queues a task on the GL thread that passes the message to Lua only for
     * the "en_android" gateway. instance and its gameScene must be non-null.
     */
    public void logBillingError(final String message) {
        Log.e("AppActivity", "**** aow iab Error: " + message);
        instance.gameScene.queueEvent(new Runnable() {
            @Override
            public void run() {
                if ("en_android".equals(ChannelConfig.getMetaData("GameGateway")))
                    CommonTools.SetErrorToLua("Android IAP:" + message);
            }
        });
    }

    /**
     * Returns false for any channel other than Google Play without checking anything. On that
     * channel, any status other than SUCCESS returns false and also posts an error dialog, at most
     * once per process.
     */
    public static boolean isPlayServicesAvailable() {
        boolean result = false;
        if (ChannelConfig.isGooglePlayChannel()) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            final int res = googleAPI.isGooglePlayServicesAvailable(instance);
            if (res != ConnectionResult.SUCCESS) {
                if (showPlayServicesError) {
                    showPlayServicesError = false;

                    // The dialog is built inside a task posted to messageHandler, so it runs on
                    // that handler's looper thread instead of the caller's.
                    messageHandler.post(new Runnable() {
                        public void run() {
                            Dialog dialog = GoogleApiAvailability.getInstance()
                                    .getErrorDialog(instance, res, 0);
                            // getErrorDialog may return null, and then nothing is shown.
                            // Cancelling the dialog just dismisses it.
                            if (dialog != null) {
                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    });
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Consumes each pending flag at most once per call. The back request reaches Lua before the
     * store data is sent. The transaction report, user info and upload checks run on every call.
     */
    public static void processPendingActions() {

        if (exitRequested) {
            exitRequested = false;
            CommonTools.callLuaPressBack();
        }

        // check status of google play billing
        if (inventoryLoaded) {
            // Product data is sent once per finished query. storeRefreshPending is then raised and
            // inventoryLoaded is cleared.
            GEStoreUtils.sendProductData();
            storeRefreshPending = true;
            inventoryLoaded = false;
        }

        GEStoreUtils.reportTransaction();
        GooglePlusTrack.sendUserInfo();        
        PicUploader.checkPending();
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it returns false and
     * either shows a rationale or requests the permission directly; the outcome arrives through
     * onRequestPermissionsResult or the rationale buttons.
     */
    public static boolean ensurePermission(final String permission, final int requestCode)
    {
        if (ContextCompat.checkSelfPermission(instance, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(instance, permission))
            {
                pendingPermission = permission;
                pendingPermissionCode = requestCode;

                // The rationale always shows the storage text, whatever permission is passed.
                // Declining it or cancelling it starts the game without the update copy.
                showPermissionRationale(instance.getString(R.string.storage_perimission), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Reads the stored fields, not the parameters, so the most recent
                        // ensurePermission call decides what is requested.
                        ActivityCompat.requestPermissions(instance, new String[] { pendingPermission }, pendingPermissionCode);
                    }
                }, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        instance.startGame(false);
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        instance.startGame(false);                        
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(instance,
                        new String[] { permission }, requestCode);
            }

            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Code 1 reports the outcome to the Google+ user-info fetch, and code 2 is the storage
        // permission that gates starting the game.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    GooglePlusTrack.fetchUserInfo(true);
                }
                else
                {
                    // permission denied
                    GooglePlusTrack.fetchUserInfo(false);
                }
                return;
            }

            case 2:
            {
                // A grant with ready data starts the game with the update file copied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // ensureGameData() is run again here and may itself start unpacking; the game
                    // starts with the copy only when it reports the data ready.
                    if (ensureGameData())
                    {
                    	LogTools.logError("AppActivity", "canStartGame");
                        startGame(true);
                    }
                }
                else
                {
                    // A denial asks again through the rationale, until the user grants or declines
                    // it. Without a rationale the system will not ask again, so the game starts
                    // without the copy, as when the rationale is declined.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        ensurePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2);
                    else
                        startGame(false);
                }
            }
        }
    }
    
    /**
     * The OK and Cancel labels are hard-coded. Backing out of the dialog or touching outside it
     * runs the cancel listener instead of the negative one.
     */
    private static void showPermissionRationale(String message, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, DialogInterface.OnCancelListener cancel)
    {
        new AlertDialog.Builder(instance)
                .setMessage(message)
                .setPositiveButton("OK", positive)
                .setNegativeButton("Cancel", negative)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // This action check has an empty body, so every intent received is handled the same
            // way.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
            {

            }
            // Only CHARGING counts as charging. BATTERY_STATUS_FULL, or a missing extra that
            // defaults to UNKNOWN, leaves batteryCharging false.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);

            if (status == BatteryManager.BATTERY_STATUS_CHARGING)
            {
                batteryCharging = true;
            }
            else
            {
                batteryCharging = false;
            }

        }
    };

	
    private static boolean batteryCharging = false;
    public static int newResponseCount = 0;
	/**
	 * msg.obj must be a Bundle. Bundle.getInt returns 0 when "value" is missing, so the count then
	 * drops to 0.
	 */
	public Handler newResponseCountHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Bundle bundle = (Bundle) msg.obj;
			newResponseCount = bundle.getInt("value");
		}
	};
    
    /**
     * Copies the update file from external to internal documents only when the external copy
     * exists and no internal copy exists yet, creating parent directories as needed.
     */
    public static void copyUpdateData() throws IOException
    {
    	File externalPath = new File(DataTools.externalDocsDir + "/UD.gec");
        File internalPath = new File(DataTools.internalDocsDir + "/UD.gec");
        
    	if (!externalPath.exists() || internalPath.exists())
    	    return;
    	
    	if (!internalPath.getParentFile().exists())
    	{
    	    internalPath.getParentFile().mkdirs();
    	}
        
    	// If another creator wins the race, createNewFile returns false and the copy is skipped.
    	// From here an empty file exists, which the catch below removes on failure.
    	if (!internalPath.createNewFile())
    	    return;
    	
        FileInputStream in = new FileInputStream(externalPath);
        BufferedInputStream bis = new BufferedInputStream(in);
        FileOutputStream out = new FileOutputStream(internalPath);
        BufferedOutputStream bos = new BufferedOutputStream(out);

        int buffer_size = 5120;
        byte[] b = new byte[buffer_size];
        int length;
        try
        {
            // Each write uses exactly the count returned by the read. A 12000-byte file could
            // arrive as 5120, 5120 and 1760 bytes before read returns -1.
            while ((length = bis.read(b)) != -1)
            {
                bos.write(b, 0, length);
            }
            bos.flush();
        }
        catch (IOException e)
        {
            // A partial copy is removed, so the next start copies again.
            internalPath.delete();
            throw e;
        }
        finally
        {
            bis.close();
            bos.close();
            out.close();
            in.close();
        }
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) { 
        Log.i("AAA", "uncaughtException   " + ex);    
        if (systemExceptionHandler != null)
            systemExceptionHandler.uncaughtException(thread, ex);
    }
    
    /**
     * Discards every message it receives.
     */
    public Handler emptyHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        }

    };   


    public static boolean isBatteryCharging()
    {
        return batteryCharging;
    }
    
    /**
     * Allows only one shake at a time. The GL-thread task sets it back to true after ShakeScreen
     * runs, so readings that arrive in the meantime are ignored.
     */
    private static boolean shakeEnabled = true;
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) 
        {
            float[] values = event.values;
            float x = values[0];
            float y = values[1];
            float z = values[2];
            // Any single axis above 17 in absolute value triggers a shake. For example, x = 18
            // triggers one, while exactly 17 on every axis does not.
            if ((Math.abs(x) > 17 || Math.abs(y) > 17 || Math.abs(z) > 17) && shakeEnabled)
            {
                shakeEnabled = false;
                instance.gameScene.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        CommonTools.ShakeScreen();
                        shakeEnabled = true;
                    }
                });
            }
        }
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        System.out.print("accuracy:" + accuracy);
    }
    

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private LoginButton loginButton;
    /**
     * One callback manager serves both the share dialog and the login button, and
     * forwardActivityResult feeds activity results into it. Share success is passed to the GL
     * thread, while login success calls dispatchState directly on the callback's thread.
     */
    private void initSocialSdks() {
        //facebook
        callbackManager = CallbackManager.Factory.create();
        loginButton = new LoginButton(this);
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));

        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onError(FacebookException error) {
                Toast.makeText(AppActivity.this, error.toString(), Toast.LENGTH_LONG).show();

            }

            @Override
            public void onCancel() {
                Toast.makeText(AppActivity.this, "Cancel", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onSuccess(Sharer.Result result) {
                instance.gameScene.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        facebookActivity.OnShareFacebookSucc();
                    }
                });
            }
        });

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onError(FacebookException error) {
                Toast.makeText(AppActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(LoginResult result) {
                facebookActivity.dispatchState();
            }

            @Override
            public void onCancel() {
            }

        });
	}

    /**
     * The login button is created but never added to a layout here, so its login flow starts only
     * through this method.
     */
    public void performLoginClick() {
        loginButton.performClick();
    }
    
    /**
     * Does nothing if the link share dialog cannot be shown. Otherwise the outcome comes back
     * through the share callback registered in initSocialSdks.
     */
    public void shareLink(String link, String text) {
        if (ShareDialog.canShow(ShareLinkContent.class))
        {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
            
            .setContentUrl(Uri.parse(link))
            .setQuote(text)
            .build();
            shareDialog.show(linkContent);
        }
    }

    protected void forwardActivityResult(int requestCode, int resultCode, Intent data) {
       // initSocialSdks must already have created callbackManager. onActivityResult calls this
       // only when billing did not handle the result.
       callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
