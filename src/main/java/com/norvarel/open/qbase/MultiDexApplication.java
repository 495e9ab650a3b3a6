/*
 * Base Application that brings up the app's SDKs at process start in a fixed order, with
 * subclasses supplying the process check, channel, app id and push receiver through abstract
 * methods. attachBaseContext installs MultiDex and publishes the context. onCreate then
 * initializes, in order: tracking and the user session, the Inno SDK and push, the video cache and
 * player, the router, sharing, QApp and ad components. Perf monitoring and shell ads follow in the
 * main process only, then login, AB switches and lifecycle callbacks. ColdStartReporter is called
 * between steps to record checkpoints, and its version switches pick how QApp, DataTracker and
 * login start. Several steps can move work to ThreadPool and report their elapsed time through
 * ColdStartReporter.putAsyncParam.
 */
package com.norvarel.open.qbase;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;

import com.iclicash.advlib.core.ICliFactory;
import com.iclicash.advlib.trdparty.components.Components;
import com.inno.innosdk.pb.InnoMain;
import com.brinotia.innotechpush.receiver.PushReciver;
import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.service.ServiceLocator;
import com.norvarel.framework.core.thread.ThreadPool;
import com.norvarel.framework.core.utils.PreferenceUtil;
import com.norvarel.framework.router.Configuration;
import com.norvarel.framework.router.Router;
import com.norvarel.open.manager.JFIdentifierManager;
import com.norvarel.open.qbase.abswitch.SwitchConfigLoader;
import com.norvarel.open.qbase.applifecycle.AppLifeBroker;
import com.norvarel.open.qbase.config.AppConfig;
import com.norvarel.open.qbase.qapp.QAppBridge;
import com.norvarel.open.qbase.shellad.ShellAdConfig;
import com.norvarel.open.qbase.sparkreport.ActivityLifecycleReporter;
import com.norvarel.open.qbase.sparkreport.ColdStartReporter;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.open.qbase.videoplayer.AdVideoView;
import com.norvarel.platform.datatracker.DataTracker;
import com.norvarel.platform.log.Logger;
import com.norvarel.qu.open.QApp;
import com.norvarel.qu.open.share.QShareApi;
import com.norvarel.qu.open.share.ShareAppidConfig;
import com.qukan.media.player.QkmPlayerView;
import com.ttshell.sdk.api.config.TTObConfig;
import com.ttshell.sdk.api.config.TTObSdk;

import java.io.File;

public abstract class MultiDexApplication extends Application {

    /**
     * Log tag used by reportSavedCrash and readSign.
     */
    public static final String TAG = MultiDexApplication.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context base) {
        ColdStartReporter.recordColdStart();
        super.attachBaseContext(base);
        ColdStartReporter.recordColdStart();
        // MultiDex is installed before App.setApplicationContext and before onCreate runs, so
        // every later step can load classes from secondary dex files.
        MultiDex.install(base);
        App.setApplicationContext(this);
        ColdStartReporter.recordColdStart();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ColdStartReporter.recordColdStart();

        // initConfig runs before any step that reads ColdStartReporter's version switches.
        ColdStartReporter.initConfig();
        ColdStartReporter.recordColdStart();

        // 初始化 DataTracker（包含身份识别、用户初始化、上报之前保存的crash）
        initDataTracker();
        // initDataTracker has now created the UserSession that initInnoMain reads for the user id,
        // so this step must stay ahead of initInnoSdk.
        ColdStartReporter.recordColdStart();

        // 初始化 Inno SDK
        initInnoSdk();
        ColdStartReporter.recordColdStart();

        // 初始化视频播放器
        initVideoCache();
        initPlayer();
        ColdStartReporter.recordColdStart();

        // 初始化路由
        initRouter();
        ColdStartReporter.recordColdStart();

        // 初始化分享组件
        initShare();
        ColdStartReporter.recordColdStart();

        // 初始化 QApp
        initQApp();
        ColdStartReporter.recordColdStart();

        // 广告相关初始化
        initAdComponents();

        // Steps outside this block run in every process that creates this Application;
        // isMainProcess is supplied by the subclass.
        if (isMainProcess()) {// 仅主进程
            // perf初始化
            ColdStartReporter.recordColdStart();
            initPerfMonitor();

            // 初始化 shell ad
            ColdStartReporter.recordColdStart();
            initShellAd();
        }

        // 初始化登录
        ColdStartReporter.recordColdStart();
        initLogin();

        // 初始化AB开关
        initAbSwitch();

        ColdStartReporter.recordColdStart();
        // ActivityLifecycleReporter is registered before AppLifeBroker, and Application dispatches
        // callbacks in registration order, so the reporter sees each activity event first.
        registerActivityLifecycleCallbacks(new ActivityLifecycleReporter());

        // 监听activity生命周期
        registerActivityLifecycleCallbacks(AppLifeBroker.getInstance());
    }

    /**
     * Receives the attributed sub-channel from the Inno SDK, logs it and persists it under the key
     * inno_main_call_back_info, overwriting any earlier value.
     */
    public void attributionCallback(String info) {
        Logger.info("InnoMainCallBack", info);
        PreferenceUtil.putString(this, "inno_main_call_back_info", info);
    }

    private void reportSavedCrash() {
        Log.d(TAG, "reportSavedCrash() called");
        com.norvarel.open.qbase.crash.CrashReporter.reportSavedCrash(this);
    }

    /**
     * The cold-start switch is set before DataTracker.init so that init can read it; saved crashes
     * are reported only after the tracker is up, then identifiers and the user session follow.
     */
    private void initDataTracker() {
        DataTracker.setColdApplicationSwitch(ColdStartReporter.isVersionOne());
        DataTracker.init(this);

        reportSavedCrash();   //上报之前保存的crash
        ColdStartReporter.recordColdStart();
        JFIdentifierManager.getInstance().initIdentifier(this);

        ColdStartReporter.recordColdStart();
        UserSession.init(this);
    }

    /**
     * AppConfig decides whether the Inno SDK starts on the calling thread or on ThreadPool; in the
     * async case, code after this step may run before Inno or push is ready.
     */
    private void initInnoSdk() {
        if (AppConfig.isInnoSdkInitAsync()) {
            initInnoSdkAsync();
        } else {
            initInnoMain();
        }
    }

    private void initInnoSdkAsync() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Elapsed wall time is reported as a decimal string, e.g. a start at 1000 and an
                // end at 1035 gives "35".
                long tm = System.currentTimeMillis();
                initInnoMain();
                ColdStartReporter.putAsyncParam("inno_sdk_async", System.currentTimeMillis() - tm + "");
            }
        });
    }

    private void initInnoMain() {
        // Push is initialized from the Inno result callback whatever status it reports, so push
        // depends on Inno init finishing; the second callback forwards attribution to
        // attributionCallback.
        com.norvarel.open.qbase.inno.InnoInitializer.init(this, UserSession.getUser().getUserId(), new com.norvarel.open.qbase.inno.InnoInitializer.InitCallback() {
            @Override
            public void onInitResult(String namedStatus, int what, String errorInfo) {
                com.norvarel.open.qbase.push.PushInitializer.init(MultiDexApplication.this, getPushReceiver()); //初始化Innotech-Push
            }
        }, new InnoMain.SubChannelReturn() {
            @Override
            public void getResult(String resultSubChannel) {
                //归因回传
                MultiDexApplication.this.attributionCallback(resultSubChannel);
            }
        });
    }

    /**
     * Only isVersionZero without isVersionOne selects the fully synchronous QApp init; every other
     * case, including neither switch set, takes the fast path.
     */
    private void initQApp() {
        if (ColdStartReporter.isVersionOne()) {
            fastInitQApp();
        } else if(ColdStartReporter.isVersionZero()) {
            initQAppSync();
        } else {
            fastInitQApp();
        }
    }

    /**
     * Subclasses may return their own bridge; a fresh instance is created on each call, so sync
     * and fast init each build one.
     */
    protected QAppBridge createQAppConfig() {
        return new QAppBridge();
    }


    private void initQAppSync() {
        String autoRecycle = AppConfig.getAutoRecycle();
        QApp.init(this, createQAppConfig(), autoRecycle);
        com.norvarel.open.qbase.qapp.QAppSetup.init(this);
    }

    /**
     * fastInit and QAppSetup run on the main thread, while QApp.lateInit is handed to ThreadPool
     * and timed, so code after onCreate must not rely on late init having finished.
     */
    private void fastInitQApp() {
        String autoRecycle = AppConfig.getAutoRecycle();
        QApp.fastInit(this, createQAppConfig(), autoRecycle);
        com.norvarel.open.qbase.qapp.QAppSetup.init(this);

        // QApp异步初始化
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                long tm = System.currentTimeMillis();
                QApp.lateInit(MultiDexApplication.this);
                ColdStartReporter.putAsyncParam("qruntime_late_init", System.currentTimeMillis() - tm + "");
            }
        });
    }

    /**
     * Any Throwable from creating the ad factory or registering the video component is printed and
     * swallowed, so ad setup failing does not stop the rest of onCreate.
     */
    private void initAdComponents() {
        try {
            new ICliFactory(this);
            Components.getInstance().putComponents(AdVideoView.COMPONENT_NAME, new Components.ComponentCallback() {
                @Override
                public <T> T newInstance(Object... params) {
                    // The factory needs a Context as first argument; with no arguments or a
                    // non-Context first argument it returns null instead of a view.
                    if (params != null && params.length > 0
                            && params[0] instanceof Context) {
                        Context context = (Context) params[0];
                        return (T) new AdVideoView(context);
                    } else {
                        return null;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Called only in the main process, and it returns early if PerfMonitor is already initialized,
     * so repeated calls do not add collectors twice.
     */
    private void initPerfMonitor() {
        if (com.qtt.perfmonitor.PerfMonitor.isInitialized()) {
            return;   //已经初始化
        }
        com.norvarel.open.qbase.perf.PerfConfig config = new com.norvarel.open.qbase.perf.PerfConfig(getAppId(), getChannelId(), getSampleInterval(),
                getLogServerHost());
        boolean isTraceCollectEnabled = config.isTraceCollectEnabled();
        boolean isMemoryCollectEnabled = config.isMemoryCollectEnabled();
        boolean isCpuCollectEnabled = config.isCpuCollectEnabled();
        com.qtt.perfmonitor.PerfMonitor.Builder builder = new com.qtt.perfmonitor.PerfMonitor.Builder(this);

        // Both flags default to false here, so unless a subclass overrides them, the
        // PerfDataCollector is skipped and network tracing is off.
        boolean isPerfEnabled = isPerfEnabled();
        boolean isNetTraceEnabled = isNetworkTraceEnabled();

        // 耗时信息采集
        if(isPerfEnabled) {
            builder.addCollector(new com.qtt.perfmonitor.biz.collector.PerfDataCollector(this));
        }

        // 网络相关
        com.qtt.perfmonitor.net.collector.NetDataCollector netDataCollector = com.qtt.perfmonitor.net.collector.NetDataCollector.getInstance();
        netDataCollector.setTraceConfig(new com.qtt.perfmonitor.net.config.NetTraceConfig(config, isNetTraceEnabled));
        // The network collector is always added; whether it traces depends only on the flag passed
        // in NetTraceConfig.
        builder.addCollector(netDataCollector);

        // 其他信息采集
        com.qtt.perfmonitor.trace.config.TraceConfig traceConfig = new com.qtt.perfmonitor.trace.config.TraceConfig.Builder().perfConfig(config).traceEnabled(isTraceCollectEnabled)
                .memoryEnabled(isMemoryCollectEnabled).cpuEnabled(isCpuCollectEnabled).
                netTraceEnabled(isNetTraceEnabled).build();
        com.qtt.perfmonitor.trace.TraceCollector perfDataTraceCollector = new com.qtt.perfmonitor.trace.TraceCollector(traceConfig);
        builder.addCollector(perfDataTraceCollector);
        com.qtt.perfmonitor.PerfMonitor.init(builder.build());
        // DefaultPlugin is installed only when network tracing is off, and only after
        // PerfMonitor.init.
        if (!isNetTraceEnabled) {
            com.qtt.perfmonitor.PerfMonitor.install(new com.qtt.perfmonitor.utils.DefaultPlugin());
        }
        // The trace collector is started only after PerfMonitor.init has received it through the
        // builder.
        perfDataTraceCollector.start();
    }

    private void initShellAd() {
        if (AppConfig.isShellSdkInitAsync()) {
            initShellAdAsync();
        } else {
            initTTShellSdk();
        }
    }

    private void initShellAdAsync() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                long tm = System.currentTimeMillis();
                initTTShellSdk();
                ColdStartReporter.putAsyncParam("shell_ad_init_async", System.currentTimeMillis() - tm + "");
            }
        });
    }

    /**
     * If ShellAdConfig cannot be obtained from ServiceLocator, the SDK is silently left
     * uninitialized.
     */
    private void initTTShellSdk() {
        ShellAdConfig aConfig;
        try {
            aConfig = ServiceLocator.getService(ShellAdConfig.class);
        } catch (Exception e) {
            return;
        } catch (Throwable t) {
            return;
        }
        // An empty or null app id also skips init, so a config without an app id leaves shell ads
        // off.
        if (TextUtils.isEmpty(aConfig.getAppId())) {
            return;
        }
        TTObSdk.init(this,
                new TTObConfig.Builder()
                        .appId(aConfig.getAppId())
                        .useTextureView(false)
                        .appName(aConfig.getAppName())
                        .titleBarTheme(-1)
                        .allowShowNotify(true)
                        .allowShowPageWhenScreenLock(true)
                        .debug(aConfig.isDebug())
                        .directDownloadNetworkType(4, 3)
                        .supportMultiProcess(true)
                        .build());
    }

    /**
     * Semicolon-separated host list passed to PerfConfig as its fourth argument.
     */
    private String getLogServerHost() {
        return "test-logserver.analytics.example;ddd.collector.example;";
    }


    /**
     * 采样间隔
     */
    protected int getSampleInterval() {
        // Passed to PerfConfig as the sampling interval; subclasses may override.
        return 1000;
    }

    /**
     * Perf是否开启
     */
    protected boolean isPerfEnabled() {
        // Override to return true to add the PerfDataCollector.
        return false;
    }

    /**
     * 网络采集是否开启
     */
    protected boolean isNetworkTraceEnabled() {
        // Override to return true to enable network tracing and skip DefaultPlugin.
        return false;
    }

    /**
     * Gates perf monitoring and shell ad init in onCreate.
     */
    protected abstract boolean isMainProcess();

    /**
     * Called from the Inno init callback, which may run on a ThreadPool thread when Inno starts
     * async.
     */
    protected abstract PushReciver getPushReceiver();

    /**
     * Used here only to build PerfConfig, and so only in the main process.
     */
    protected abstract String getChannelId();

    protected abstract String getAppId();

    /**
     * Login receives the version-zero switch before LoginManager.init, so the switch is in place
     * when init runs.
     */
    private void initLogin() {
        com.norvarel.open.biz.login.config.LoginConfig.getInstance().setColdStartSwitch(ColdStartReporter.isVersionZero());
        com.norvarel.open.biz.login.LoginManager.getInstance().init(this);
    }

    private void initAbSwitch() {
        SwitchConfigLoader.load(this);
    }

    private void initPlayer() {
        com.norvarel.open.qbase.player.PlayerManager.getInstance().init();
    }

    /**
     * The three platform app ids come from the ShareConfig service and are passed to QShareApi
     * through one builder.
     */
    private void initShare() {
        com.norvarel.open.qbase.share.ShareConfig aConfig = ServiceLocator.getService(com.norvarel.open.qbase.share.ShareConfig.class);
        QShareApi.init(new ShareAppidConfig.Builder().qqAppid(aConfig.getQqAppId())
                .sinaAppid(aConfig.getSinaAppId())
                .wxAppid(aConfig.getWxAppId()).build());
    }

    private void initRouter() {
        // Registers the module_allspark routes; this runs before QApp and login init, which come
        // later in onCreate.
        Router.initialize(new Configuration.Builder().registerModules("module_allspark").build());
    }

    private void initVideoCache() {
        // Creates the cache directory if missing, ignoring the mkdirs result, then hands its
        // absolute path and the value 100 to the player.
        File cacheDir = com.norvarel.open.qbase.videoplayer.cache.VideoCacheUtil.getCacheDir(this);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        QkmPlayerView.QkmSetCache(cacheDir.getAbsolutePath(), 100);
    }

    /**
     * 获取app签名
     */
    public static String readSign(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            String charsString = signatures[0].toCharsString();
            Logger.debug(TAG, "签名: " + charsString);
            return charsString;
        } catch (Throwable t) {
            Logger.info(TAG, "出错了:   " + t.toString());
            return "error";
        }
    }
}
