/*
 * Sets up the app's global services once per process and then watches activity changes to decide
 * when to show a full-screen ad. onCreate stores the instance in a static field, which the static
 * token and RxInfo helpers rely on, so those helpers only work after onCreate has run. It hands
 * the Network singleton suppliers that are evaluated on each request, then registers payment,
 * push, ads, X5 and question-bank hooks. A lifecycle callback counts visible activities to notice
 * when the app goes to the background; on return it either opens AdActivity or fetches an ad.
 * getResources keeps the font scale at its default.
 */
package com.ixdalio.rx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.listener.IInitCallback;
import com.ixdalio.adsmodule.AdsModule;
import com.ixdalio.adsmodule.AdsUtil;
import com.ixdalio.mediakit.MediaKit;
import com.ixdalio.questionbank.QuestionBankKt;
import com.ixdalio.qx.BuildConfig;
import com.ixdalio.qx.R;
import com.ixdalio.rx.activity.AdActivity;
import com.ixdalio.rx.activity.WebActivity;
import com.ixdalio.rx.activity.WelcomeActivity;
import com.ixdalio.rx.entity.RxInfo;
import com.ixdalio.rx.message.MessageDispatcher;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.NetworkConfig;
import com.ixdalio.rx.network.app.Token;
import com.ixdalio.rx.network.callback.RxCallback;
import com.ixdalio.rx.network.tangram.TangramApi;
import com.ixdalio.rx.payment.Payment;
import com.ixdalio.rx.push.Push;
import com.ixdalio.rx.push.PushMessageListener;
import com.ixdalio.rx.rongxueanalytics.RXAnalyties;
import com.ixdalio.rx.utils.DirUtils;
import com.ixdalio.rx.utils.NetUtil;
import com.ixdalio.rx.utils.PkgTool;
import com.ixdalio.rx.utils.PreferenceUtils;
import com.ixdalio.rx.utils.UserManager;
import com.ixdalio.rx.x5.X5;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.util.HashMap;

import okhttp3.ResponseBody;

/**
 * 改变应用程序的状态
 */
public class RxApplication extends Application {

    /**
     * Set in onCreate and passed to PreferenceUtils and UserManager by the static helpers, so
     * calling them earlier would pass null.
     */
    private static RxApplication context;
    /**
     * Cached token: setToken replaces it, and getTokenId loads it from preferences when it is
     * still null.
     */
    private static Token token; // 保存用户Token信息
    /**
     * Set to true only when the last visible activity stops and is neither AdActivity nor
     * WelcomeActivity; onActivityResumed reads it to decide whether to show a returning ad.
     */
    public static boolean isBack = false;
    public static long quitTime = 0; // 退出程序的时间，为0表示从未退出

    /**
     * Holds a push message that arrived while the app was not in the foreground, so it is still
     * available after WelcomeActivity starts.
     */
    private static  String bDPushCustomContent="";//百度透传消息
    public static String getbDPushCustomContent() {
        return bDPushCustomContent;
    }
    public static void setbDPushCustomContent(String bDPushCustomContent) {
        RxApplication.bDPushCustomContent = bDPushCustomContent;
    }

    public static void setToken(Token token) {
        RxApplication.token = token;
    }

    /**
     * Network calls this as its token supplier on every request. Once a token has been loaded it
     * is not read from preferences again until setToken changes it. With nothing stored, it
     * returns an empty string.
     */
    public static String getTokenId() {
        if (token == null) {
            token = new PreferenceUtils(context).getToken();
        }
        if (token != null) return token.getId();
        return "";
    }

    /**
     * Keeps any stored RxInfo fields, overwrites only the login name with the current one, and
     * saves the result back.
     */
    public static void setRxInfo() {
        PreferenceUtils preferenceUtils = new PreferenceUtils(context);
        RxInfo rxInfo = preferenceUtils.getRxInfo();
        if (rxInfo == null) {
            rxInfo = new RxInfo();
        }
        rxInfo.setLogin_name(UserManager.INSTANCE.getLoginName(context));
        preferenceUtils.setKeyRxInfo(rxInfo);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this); // 5.0以下拆包问题
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Log.i("RxApplication", "onCreate");
        // Each setter below takes a lambda rather than a value, so the user id, connectivity and
        // cache directory are read when a request runs, not at startup.
        final NetworkConfig networkConfig = new NetworkConfig();
        networkConfig.setServerUrl(getString(R.string.server_url));
        networkConfig.setToken(RxApplication::getTokenId);
        networkConfig.setSharedPreferencesForApi(() -> getSharedPreferences("cacheForApi", MODE_PRIVATE));
        networkConfig.setCacheFile(() -> new File(getApplicationContext().getExternalCacheDir(), "api"));
        networkConfig.setNetworkAvailable(() -> NetUtil.isNetworkAvalibleService(getApplicationContext()));
        // Example: a user id of "42" gives {user_id=42, userId=42, webPlatformId=12}, so the same
        // id is sent under both key spellings.
        networkConfig.setDefaultArgs(() -> {
            String userId = UserManager.INSTANCE.getUserId(context);
            HashMap<String, String> args = new HashMap<>();
            args.put("user_id", userId);
            args.put("userId", userId);
            args.put("webPlatformId", BuildConfig.PlatformId);
            return args;
        });
        Network.INSTANCE.setNetworkConfig(networkConfig);
        // page events are ignored. A click opens the consultation page in WebActivity, and
        // NEW_TASK is required because the start comes from the application context rather than an
        // activity.
        Payment.setCustomerServeiceInterface(new Payment.PaymentCustomerServeiceInterface() {
            @Override
            public void page(String page, String param1, String param2) {

            }

            @Override
            public void click(String content) {
                Intent intent = new Intent(context, WebActivity.class); // 进入webView
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Url", Network.INSTANCE.getH5Url() + "/h5/app/consultation.html?from=payment");
                startActivity(intent);
            }
        });

        // The init result is only logged, so a failed face SDK setup does not stop the rest of
        // startup.
        FaceSDKManager.getInstance().initialize(context,
                "zkzx-face-android",
                "idl-license.face-android", new IInitCallback() {
                    @Override
                    public void initSuccess() {
                        Log.e("RxApplication", "初始化成功");
                    }

                    @Override
                    public void initFailure(int errCode, String errMsg) {
                        Log.e("RxApplication", "初始化失败 = "+errCode+" "+errMsg);
                    }
                });
        UMConfigure.init(this, BuildConfig.UmengAppKey, BuildConfig.UmengChannelValue, UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.openActivityDurationTrack(false);
        RXAnalyties.init(this);
        // Must run before initX5 below, which builds its cache path from DirUtils.cacheDir. If the
        // order were swapped, the x5 directory would be created with a null parent.
        initDir();
        Push.registerMessageListener(new PushMessageListener() {
            @Override
            public void onMessage(String message) {
                // In the foreground, a non-empty message becomes a notification. Otherwise the
                // message, even an empty one, is stored and WelcomeActivity is brought forward,
                // reusing an existing task where possible.
                if (PkgTool.isRunningForeground(context)) {//后台:false,前台:true,锁屏:false
                    if (!TextUtils.isEmpty(message)) {
                        MessageDispatcher.notificationMessage(context, message);
                    }
                } else {
                    setbDPushCustomContent(message);
                    Intent intentWelcome = new Intent(context.getApplicationContext(), WelcomeActivity.class);
                    intentWelcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.getApplicationContext().startActivity(intentWelcome);
                }
            }

            @Override
            public void onPushInfoUpdated() {
                // Tells any registered receivers that the push registration data changed.
                context.sendBroadcast(new Intent("PUSH_ACTION"));
            }
        });
        AdsModule.setContextListener(() -> context);
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        MediaKit.config(this);
        // X5 fetches its files through the app's own network stack. Stream or read errors report
        // -1, while HTTP failures pass their status code on to the listener.
        X5.INSTANCE.initX5(this,
                new File(DirUtils.cacheDir, "x5"),
                (url, streamListener) ->
                Network.INSTANCE.load(TangramApi.Api.class).get(url)
                        .enqueue(new RxCallback<ResponseBody>() {
                            @Override
                            public void onResponse(ResponseBody body) {
                                try {
                                    streamListener.success(body.byteStream(), body.contentLength());
                                } catch (Exception e) {
                                    streamListener.failed(-1);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String msg) {
                                streamListener.failed(statusCode);
                            }
                        }));
        // The question bank gets suppliers rather than values, so it always sees the current login
        // state.
        QuestionBankKt.setUserId(() -> UserManager.INSTANCE.getUserId(this));
        QuestionBankKt.setUserNickName(() -> UserManager.INSTANCE.getNickName(this));
        QuestionBankKt.setUserAvatar(() -> UserManager.INSTANCE.getAvatarUrl(this));
        QuestionBankKt.setLogin(UserManager.INSTANCE::isLogin);
        // The Kotlin callback type expects a return value, so the Java lambda returns null.
        QuestionBankKt.setAdClick((adsModel, activity) -> {
            WelcomeActivity.Companion.adClick(adsModel, activity);
            return null;
        });
        QuestionBankKt.setAppApplication(() -> this);
    }

    private void initDir() {
        File file = getExternalFilesDir(null);
        DirUtils.cacheDir = getExternalCacheDir();
        DirUtils.appFileDir = new File(file, "rongxue");
        if (!DirUtils.appFileDir.exists()) {
            // A failed mkdirs is only logged, and startup carries on.
            if (!DirUtils.appFileDir.mkdirs()) {
                Log.d("RxApplication", "initDir: make appFileDir fail");
            }
        }
    }

    private final ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        // Counts activities that have started but not yet stopped; 0 means nothing from the app is
        // visible.
        private int onScreenActivityCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Creating any new activity clears the background flag, so an activity launched fresh
            // does not trigger the returning ad.
            isBack = false;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            onScreenActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (isBack && !(activity instanceof AdActivity)) { // 对退出时间和是否正在显示广告的记录
                // Example: with quitTime non-zero and 36060001 ms having passed since quitting,
                // the ad branch runs; at exactly 36060000 ms it does not. A quitTime of 0 always
                // passes this check.
                if (0 == quitTime || System.currentTimeMillis() - quitTime > 36060000L) { // 距离退出超过一定时间后刷新广告
                    // A cached full-screen ad is shown at once; the animation is applied to the
                    // activity being left.
                    if (AdsUtil.INSTANCE.getFullscreenAd().size() > 0) {
                        Intent intent = new Intent(activity, AdActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.activity_enter, R.anim.activity_out);
                    } else { // 没有广告缓存则直接请求
                        WelcomeActivity.Companion.getAdByNet(activity);
                    }
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            onScreenActivityCount--;
            // Clamps the counter at zero so that unbalanced stop events cannot push it negative
            // and delay background detection.
            if (onScreenActivityCount < 1) {
                onScreenActivityCount = 0;
                isBack = true;
                // 如果当前访问的是启动或广告 则退出时间不做记录，目的是点击广告再回来不会因为退出时间久而再次进入广告
                if (activity instanceof AdActivity || activity instanceof WelcomeActivity) {
                    quitTime = 0;
                    isBack = false;
                } else {
                    quitTime = System.currentTimeMillis(); // 获得退出时间
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    @Override
    public void onTerminate() {
        super.onTerminate();

        Log.i("[Application]", "onTerminate");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.i("[Application]", "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        // The level is appended with no separator, for example "onTrimMemory20".
        super.onTrimMemory(level);

        Log.i("[Application]", "onTrimMemory" + level);
    }

    /**
     * 影响字体缩放
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources here makes its override reset the font scale as soon as the system
        // setting changes.
        if (newConfig.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 影响字体缩放
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Example: with a system font scale of 1.3, the resources are updated with a default
        // Configuration, so text is laid out at scale 1. At scale 1 they are returned unchanged.
        if (resources.getConfiguration().fontScale!=1){//非默认值

            Configuration configuration = new Configuration();
            configuration.setToDefaults();//设置默认
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }
}
