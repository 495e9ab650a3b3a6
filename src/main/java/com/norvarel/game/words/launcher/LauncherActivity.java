/*
 * Runs the app's entry screen. Once remote switches are loaded, it settles privacy consent. It
 * then either starts the login chain or, for a user already logged in, opens the game through
 * LauncherPresenter. The presenter calls back into onOpenGameWebOrCocosActivity to launch the game
 * and finish, or into onShowGameInfoErrorUI to show a retry screen. The privacyAgreed flag is
 * shared between the consent path and the onStart callback, so login never begins before consent
 * is settled. A launcher intent arriving on top of an existing task finishes at once without
 * registering anything.
 */
package com.norvarel.game.words.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinotia.innotechpush.BrinotiaPushManager;
import com.norvarel.framework.annotation.Route;
import com.norvarel.framework.core.utils.ActivityUtils;
import com.norvarel.game.common.CommonLogger;
import com.norvarel.game.common.SwitchManager;
import com.norvarel.game.common.startup.StartupReporter;
import com.norvarel.game.common.tracking.EventReporter;
import com.norvarel.game.common.tracking.PendingValue;
import com.norvarel.game.words.GameApplication;
import com.norvarel.game.words.R;
import com.norvarel.game.words.helper.DialogUtils;
import com.norvarel.game.words.helper.GameLauncher;
import com.norvarel.game.words.listeners.BasePresenter;
import com.norvarel.game.words.request.model.GameInfoNew;
import com.norvarel.game.words.ui.BaseActivity;
import com.norvarel.game.words.ui.DeepLinkActivity;
import com.norvarel.open.averse.PrivacyDialog;
import com.norvarel.open.averse.callback.PrivacyCallback;
import com.norvarel.open.qbase.account.LoginEvent;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.open.qbase.push.PushHelper;
import com.norvarel.qu.open.single.utils.PropertyUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route("/Game/LaunchActivity")
public class LauncherActivity extends BaseActivity implements LauncherView {

    private boolean privacyAgreed = false;
    private LaucherLifecycleObserver.OnStartCallback onStartCallback;

    /**
     * Delegates to initPresenter so a subclass can supply its own presenter; every cast in this
     * class assumes the result is a LauncherPresenter.
     */
    @Override
    protected BasePresenter createPresenter() {
        return initPresenter();
    }

    protected LauncherPresenter initPresenter() {
        return new LauncherPresenter();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing about privacy or login runs until the switch values are loaded, because the
        // privacy check reads the open_privacy_protect switch.
        SwitchManager.getLoadedNotifier().whenReady(new PendingValue.Callback<Void>() {
            @Override
            public void onResult(Void value) {
                checkPrivacyAndProceed();
            }
        });
    }

    private void checkPrivacyAndProceed() {
        // There are three outcomes. If the switch is off or consent is already stored, login
        // proceeds at once. Otherwise the dialog decides, and declining closes the screen without
        // ever setting privacyAgreed.
        boolean isOpenPrivacySwitch = SwitchManager.getInstance().isEnabled("open_privacy_protect");
        if (!isOpenPrivacySwitch) {
            privacyAgreed = true;
            proceedToLogin();
        } else if ("true".equals(PropertyUtil.getProperty(this, "system", "privacy"))) {
            privacyAgreed = true;
            proceedToLogin();
        } else {
            PrivacyDialog.show(this, new PrivacyCallback() {
                @Override
                public void onAgree(int version) {
                    privacyAgreed = true;
                    proceedToLogin();
                    // Storing the consent makes the next start take the stored-consent branch and
                    // skip the dialog.
                    PropertyUtil.setProperty(LauncherActivity.this, "system", "privacy", "true");
                }

                @Override
                public void onDisagree() {
                    finish();
                }
            });
        }
    }

    private void proceedToLogin() {
        // This guard matters because the onStart callback also calls here, and it can fire while
        // the privacy dialog is still open.
        if (!privacyAgreed) return;
        if (!UserSession.isLoggedIn()) {
            ((LauncherPresenter) getBasePresenter()).requestLoginFlow();
        } else {
            ((LauncherPresenter) getBasePresenter()).openGameAfterInit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        StartupReporter.onWarmStart();
        StartupReporter.reportEvent("Game/LaunchActivity", "view_page", "start");
    }

    @Override
    protected void setupViews() {
        // Application setup is forced before the launch check, so everything below, including the
        // presenter's requests, can rely on it.
        GameApplication.getInstance().makeSureApplicationInit();
        final Intent intent = getIntent();
        // A launcher start on top of an existing task only brings that task forward.
        if (DialogUtils.isInternalLaunch(intent) || isTaskRoot()) {
        } else {
            // Reached only for an unmarked intent when this activity is not the task root; any
            // other action or category falls through and runs the normal setup.
            final String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                finish();
                return;
            }
        }
        LaucherLifecycleObserver lifecycleObserver = LaucherLifecycleObserver.getInstance();
        lifecycleObserver.addOnStartCallback(onStartCallback = new LaucherLifecycleObserver.OnStartCallback() {
            @Override
            public void onStart() {
                EventReporter.trackPageShow("/Game/LaunchActivity", "/Game/LaunchActivity");
                CommonLogger.logEvent("START_APP");
                // Runs on each start reported by the observer, so coming back to the foreground
                // retries login or game opening, for example after a launch was skipped while in
                // the background.
                proceedToLogin();
            }
        });
        getLifecycle().addObserver(lifecycleObserver);

        // Registered last, so an early finish above skips it; onDestroy therefore checks
        // isRegistered before unregistering.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(LauncherActivity.this)) {
            EventBus.getDefault().unregister(this);
        }
        LaucherLifecycleObserver.getInstance().removeOnStartCallback(onStartCallback);
        super.onDestroy();
    }

    private View errorView;

    @Override
    public void onOpenGameWebOrCocosActivity(GameInfoNew gameInfo) {
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
        // The game launches only when the app is in the foreground and the activity is alive.
        // Otherwise nothing is launched and the screen stays until a later start retries.
        synchronized (LauncherActivity.class) {
            if (!LaucherLifecycleObserver.getInstance().isBackground() && ActivityUtils.isActivityAlive(this)) {
                GameLauncher.launchGame(this, gameInfo);
                // A link that started the app (DeepLinkActivity) opens its screen over the game.
                String schemaUri = getIntent().getStringExtra("schemaUri");
                if (!TextUtils.isEmpty(schemaUri)) {
                    DeepLinkActivity.routeDeepLink(this, schemaUri);
                }
                overridePendingTransition(0, 0);
                finish();
            }
        }
    }

    @Override
    public void onShowGameInfoErrorUI(final String token, int errorType) {
        if (errorView == null) {
            // Inflated once into the decor view and reused, so repeated errors only toggle
            // visibility and refresh the text and the retry listener.
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            errorView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_launcher, decorView, false);
            decorView.addView(errorView);
        }

        errorView.setVisibility(View.VISIBLE);
        TextView errorTv = errorView.findViewById(R.id.error_tv);
        // The error code is appended in parentheses on a new line after the network error text,
        // for example -11 as sent by the presenter.
        errorTv.setText(getString(R.string.net_error_text) + "\n(错误码:" + errorType + ")");
        TextView retryTv = errorView.findViewById(R.id.retry_tv);
        retryTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides the error view and reloads with the same argument the failed request
                // used.
                errorView.setVisibility(View.GONE);
                ((LauncherPresenter) getBasePresenter()).loadGameInfo(token);
            }
        });
    }

    @Override
    public Context getContext() {
        // Returns the application context, so the presenter's request and token calls get a
        // context that outlives this activity.
        return getApplicationContext();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginEvent event) {
        // Each login event rebinds push to the current user; a logged-out session leaves push
        // untouched.
        setupPushIcon();
    }

    private void setupPushIcon() {
        if (UserSession.isLoggedIn()) {
            PushHelper.bindUser(LauncherActivity.this, UserSession.getUserId());
            BrinotiaPushManager.pushIcon = R.mipmap.app_launcher_icon;
        }
    }
}
