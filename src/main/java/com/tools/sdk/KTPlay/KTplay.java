/*
 * Connects the KTPlay SDK to native code. attach registers JNI and stores the activity, which init
 * then passes to KTPlay when it starts it with the key pair chosen by the GameGateway metadata.
 * show and login sign the game user in and push the nickname, avatar and gender. They then report
 * 1 or 0 through notifyCallback, which queues the native callback onto the game scene. Static
 * fields carry the profile values into the asynchronous listeners, and started gates resume and
 * pause.
 */
package com.tools.sdk.KTPlay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.ChannelConfig;
import com.ktplay.open.KTAccountManager;
import com.ktplay.open.KTError;
import com.ktplay.open.KTPlay;
import com.ktplay.open.KTUser;

public class KTplay {

    private static AppActivity activity;
    private static int callbackCode;

    public static String nickname = null;
    public static String avatarUrl = null;
    public static int gender = 0;
    /**
     * Only init sets this flag, and nothing in this class sets it back to false.
     */
    public static boolean started = false;

    public static String enAppId = "YOUR_KTPLAY_EN_APP_KEY";
    public static String enAppKey =  "YOUR_KTPLAY_EN_APP_SECRET";
    public static  String appId =  "YOUR_KTPLAY_APP_KEY";
    public static String appKey =  "YOUR_KTPLAY_APP_SECRET";


    /**
     * Must run before init, because init hands this stored activity to startWithAppKey.
     */
    public static void attach(AppActivity activity)
    {
    	initJNI();
        KTplay.activity = activity;
    }

    public static void init()
    {
         // Only the exact value en_android selects the en key pair; any other value, including
         // null, uses appId and appKey.
         if ("en_android".equals(ChannelConfig.getMetaData("GameGateway"))) {
            KTPlay.startWithAppKey(activity, enAppId, enAppKey);
        } else {
            KTPlay.startWithAppKey(activity, appId, appKey);
        }
        registerActivityListener();

        // Any session left logged in is logged out here, so the next show or login goes through
        // loginWithGameUser.
        if (KTAccountManager.isLoggedIn()) {
            KTplay.logout();
        }


        // Checked by resume, pause, show and login.
        started = true;
    }

    private static void onActivityShown() {
    }

    private static void onActivityHidden() {
    }

    private static void registerActivityListener()
    {

        KTPlay.setOnActivityStatusChangedListener(new KTPlay.OnActivityStatusChangedListener() {

            @Override
            public void onActivityChanged(final boolean visible) {
                // A Handler on the main looper moves the visibility change onto the main thread.
                // Both targets have empty bodies, and returning false leaves the message
                // unconsumed.
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (visible) {
                            KTplay.onActivityShown();
                        } else {
                            KTplay.onActivityHidden();
                        }
                        return false;
                    }
                }).sendEmptyMessage(0);
            }
        });
    }


    public static void resume()
    {
        if (started) {
            KTPlay.onResume(activity);
        }
    }

    public static void pause()
    {
        if (started) {
            KTPlay.onPause(activity);
        }

    }

    /**
     * If the user is already logged in, the arguments are ignored and 1 is reported at once.
     * Otherwise the steps are login, profile update and then show, and 0 is reported if either
     * step fails.
     */
    public static void show(String google_id,String nickname,String image_url, int gender)
    {
        if(!started)
        {
            KTplay.init();
        }
        if(KTAccountManager.isLoggedIn())
        {
            KTPlay.show();
            KTplay.notifyCallback(1);
        }
        else {
            KTplay.loginAndShow(google_id,nickname,image_url,gender);
        }
    }

    public static void logout(){
        KTAccountManager.logout();
    }

    public static void loginAndShow(String google_id,String nickname,String image_url, int gender)
    {
        KTplay.nickname = nickname;
        // An empty image_url is stored as null. gender is shifted by one, so a game value of 0 is
        // sent as 1 and 1 as 2.
        KTplay.avatarUrl = image_url.equals("")?null:image_url;
        KTplay.gender = gender+1;
        // The listener reads the static fields, not the arguments, so another login call before
        // this result arrives changes the profile that gets sent.
        KTAccountManager.loginWithGameUser(google_id, new KTAccountManager.KTGameUserLoginListener() {
            @Override
            public void onLoginResult(boolean success, String playerID,
                    KTUser user, KTError error) {
                if(success)
                {
                    KTplay.updateProfileAndShow(KTplay.nickname,KTplay.avatarUrl,KTplay.gender);
                }
                else
                {
                    KTplay.notifyCallback(0);
                }
            }
        });

    }

    /**
     * Unlike loginAndShow, this never opens the KTPlay UI. It reports 1 only when both the login
     * and the profile update succeed.
     */
    public static void login(String google_id,String nickname,String image_url, int gender)
    {
        if(!started)
        {
            KTplay.init();
        }
        KTplay.nickname = nickname;
        KTplay.avatarUrl = image_url.equals("")?null:image_url;
        KTplay.gender = gender+1;
        KTAccountManager.loginWithGameUser(google_id, new KTAccountManager.KTGameUserLoginListener() {
            @Override
            public void onLoginResult(boolean success, String s, KTUser ktUser, KTError ktError) {
                if(success)
                {
                    KTAccountManager.updateProfile(KTplay.nickname, KTplay.avatarUrl,KTplay.gender,  new KTAccountManager.OnUpdateProfileListener() {
                        @Override
                        public void onUpdateProfileResult(boolean success, KTUser user, KTError error) {
                            KTplay.notifyCallback(success?1:0);
                        }
                    });
                }
                else
                {
                    KTplay.notifyCallback(0);
                }
            }
        });
    }

    public static void updateProfileAndShow(String nickname,final String imageUrl,int gender){
        // The KTPlay UI opens only after the profile update succeeds, and 1 is reported after it
        // opens.
        KTAccountManager.updateProfile(nickname, imageUrl,gender,  new KTAccountManager.OnUpdateProfileListener() {
            @Override
            public void onUpdateProfileResult(boolean success, KTUser user, KTError error) {
                if(success)
                {
                    KTPlay.show();
                    KTplay.notifyCallback(1);
                }
                else
                {
                    KTplay.notifyCallback(0);
                }
            }
        });
    }

    public static void notifyCallback(int code)
    {
        KTplay.callbackCode = code;
        // The native callback runs later from gameScene's queue, not on the thread that received
        // the KTPlay result; callbackCode keeps the last code sent.
        AppActivity.instance.gameScene.queueEvent(new Runnable() { public void run()  {
            KTplay.callback(code);
        } });
    }

    private static native void callback(int code);

    private static native void initJNI();
}
