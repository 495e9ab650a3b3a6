package com.norvarel.game.words;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinotia.innotechpush.receiver.PushReciver;
import com.norvarel.framework.core.service.ServiceLocator;
import com.norvarel.framework.core.utils.AppUtils;
import com.norvarel.game.common.SwitchManager;
import com.norvarel.game.common.base.BaseApplication;
import com.norvarel.game.common.provider.LoginProvider;
import com.norvarel.game.common.provider.ShareProvider;
import com.norvarel.game.common.provider.ShellAdProvider;
import com.norvarel.game.common.provider.VideoPlayerProvider;
import com.norvarel.game.words.ad.SplashAdManager;
import com.norvarel.game.words.cocos.CocosHelper;
import com.norvarel.game.words.helper.ActivityTracker;
import com.norvarel.game.words.preload.GamePreloader;
import com.norvarel.open.qbase.abswitch.SwitchManagerImpl;
import com.norvarel.open.qbase.config.AppConfig;
import com.norvarel.open.qbase.init.InitHelper;
import com.norvarel.open.qbase.player.PlayerManager;
import com.weltaro.lib.AWScreenReceiver;

/**
 * The application of the game app. Before the base start chain runs it registers the services the
 * chain looks up and gives the base library its settings (app id, channel, and the switch
 * listener that releases the launcher). After it, it starts the parts nothing else starts: usage
 * tracking, the screen receiver, and in the Cocos process the Cocos helper. The launcher calls
 * makeSureApplicationInit, which starts the preloads and marks the app's init as finished.
 */
public class GameApplication extends BaseApplication {
    private static final String APP_ID = "YOUR_APP_ID";

    private CompositePreloader compositePreloader;
    private boolean applicationInitDone;

    public static GameApplication getInstance() {
        return (GameApplication) BaseApplication.getInstance();
    }

    @Override
    public void onCreate() {
        registerServices();
        AppConfig.init(getAppId(), getChannelId(), SwitchManager.getInstance().getSwitchListener());
        super.onCreate();

        ActivityTracker.getInstance().register(this);
        registerScreenReceiver();
        if (isCocosProcess()) {
            CocosHelper.init(this, getProcessName(android.os.Process.myPid()));
        }
    }

    private void registerServices() {
        ServiceLocator.register(SwitchManagerImpl.class);
        ServiceLocator.register(VideoPlayerProvider.class);
        ServiceLocator.register(PlayerManager.class);
        ServiceLocator.register(ShellAdProvider.class);
        ServiceLocator.register(ShareProvider.class);
        ServiceLocator.register(LoginProvider.class);
    }

    /**
     * SCREEN_ON, SCREEN_OFF and USER_PRESENT reach only receivers registered at run time.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(AWScreenReceiver.getInstance(), filter);
    }

    /**
     * Runs once, when the launcher starts: starts the preloads and tells InitHelper's waiters
     * that the app's init is done.
     */
    public void makeSureApplicationInit() {
        if (applicationInitDone) {
            return;
        }
        applicationInitDone = true;
        compositePreloader = new CompositePreloader(this);
        InitHelper.onInitFinished(getChannelId());
    }

    /**
     * Null until makeSureApplicationInit has run.
     */
    public CompositePreloader getCompositePreloader() {
        return compositePreloader;
    }

    @Override
    protected PushReciver getPushReceiver() {
        return PushReciver.getPushReciver();
    }

    @Override
    protected String getChannelId() {
        return AppUtils.getDtu(this);
    }

    @Override
    protected String getAppId() {
        return APP_ID;
    }

    /**
     * The launch-time preloads: the logged-in user's game info, and the start config with its
     * splash ad.
     */
    public static class CompositePreloader {
        private final GamePreloader gamePreloader;

        CompositePreloader(Context context) {
            gamePreloader = new GamePreloader(context);
            new SplashAdManager().loadSplashAd(context);
        }

        public GamePreloader getGamePreloader() {
            return gamePreloader;
        }
    }
}
