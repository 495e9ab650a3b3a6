/*
 * Shows a splash ad over a progress bar and decides when the splash ends. start() either calls
 * showSplashAd() or finishes at once. showSplashAd() reads timing limits from the session's start
 * model, resets the timers and hands a container to AdLoader. reset() starts a 100 ms polling loop
 * in updateProgress() that grows the bar toward 95% and swaps the hint text until finished is set
 * or maxWaitMillis passes, then calls skip(). skip() waits out minSkipMillis, then either shows
 * the close control and auto-finishes after skipDelayMillis or finishes at once. finishSplash()
 * fills the bar and runs the stored callback once after 300 ms.
 */
package com.norvarel.game.words.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvarel.game.ad.AdLoader;
import com.norvarel.game.common.startup.StartupReporter;
import com.norvarel.game.words.R;
import com.norvarel.game.words.UserSessionManager;
import com.norvarel.game.words.request.model.GameStartModel;
import com.scwang.smartrefresh.layout.d.b;

public class ADSplashView extends RelativeLayout {

    /**
     * Wall-clock start of the current splash, set at construction and again by reset(); every
     * timing check in this class measures from it.
     */
    private long startTimeMillis = 0;
    /**
     * Delay in ms between a successful skip() and the automatic finish; zero or less finishes at
     * once. Overwritten from the start model.
     */
    private long skipDelayMillis = 8000;
    /**
     * Elapsed time after which a polling tick forces skip(); also the time scale of the 95%
     * progress ramp in updateProgress().
     */
    private long maxWaitMillis = 15000;
    /**
     * skip() is deferred until at least this many ms have passed since startTimeMillis.
     */
    private long minSkipMillis = 6000;

    /**
     * Set by skip() and finishSplash(); makes the next polling tick call skip() and pins the bar
     * at 100.
     */
    private boolean finished = false;
    /**
     * Records a skip() that came too early, so updateProgress() can retry it once minSkipMillis is
     * reached.
     */
    private boolean skipPending = false;
    /**
     * Cleared after its first run, so later finishSplash() calls don't run it again.
     */
    private Runnable finishCallback = null;
    /**
     * autoSkipped and userClosed together keep the auto-skip event from being reported twice or
     * after a manual close.
     */
    private boolean autoSkipped = false;
    private boolean userClosed = false;

    /**
     * Last target passed to animateProgress(); the next animation starts from it.
     */
    private int progress = 0;

    /**
     * An empty ad id or "0" means no ad, the same check showSplashAd() makes, and the position id
     * is built from appId the same way.
     */
    public static void preloadAd(Context context, GameStartModel model) {
        if (model != null && model.config != null) {
            if (!TextUtils.isEmpty(model.config.splashAdId) && !"0".equals(model.config.splashAdId)) {
                String positionId = "gmc.gapp." + model.config.appId + ".YOUR_APP_KEY.kp.YOUR_SLOT_ID";
                AdLoader.preload(context, model.config.splashAdId, model.config.splashAdType, positionId);
            }
        }
    }

    public ADSplashView(Context context) {
        this(context, null);
    }

    public ADSplashView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ADSplashView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        setupViews(context);
    }


    private void setupViews(Context context) {
        // Gives a timing base before any ad is shown; reset() replaces it when an ad starts.
        startTimeMillis = System.currentTimeMillis();
        LayoutInflater.from(context).inflate(R.layout.view_ad_splash, this);

        findViewById(R.id.ad_splash_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets a pending auto-skip runnable see the manual close and skip its auto-skip
                // report.
                userClosed = true;
                long now = SystemClock.elapsedRealtime();
                // Delta from the ad load mark; if the mark is absent it counts as 0, so the
                // reported value is the raw elapsedRealtime.
                Long adLoadTime = (Long) StartupReporter.getDurations().get("splash_ad_load");
                adLoadTime = adLoadTime == null ? 0 : adLoadTime;
                StartupReporter.reportEvent(
                        "Game/SplashAd", 
                        "view_ad_container_skip", 
                        "click",
                        now - adLoadTime);

                finishSplash();
            }
        });

        animateProgress(0, false);
    }

    public void start(Runnable runnable) {
        this.finishCallback = runnable;

        // Without a ready session there is no config to read, so the splash ends straight away and
        // the callback still runs.
        if (UserSessionManager.getInstance().isGameStartReady()) {
            GameStartModel model = UserSessionManager.getInstance().getStartModel();
            showSplashAd(model);
        } else {
            finishSplash();
        }
    }

    private void showSplashAd(GameStartModel model) {
        if (model != null && model.config != null) {
            if (!TextUtils.isEmpty(model.config.splashAdId) && !"0".equals(model.config.splashAdId)) {
                // Config values replace the defaults; a zero max wait or min skip falls back to
                // 6000 ms, but a zero skip delay is kept and makes skip() finish immediately.
                skipDelayMillis = model.config.splashSkipDelay;
                minSkipMillis = model.config.splashMinShowTime;
                maxWaitMillis = model.config.splashMaxWaitTime;

                if (maxWaitMillis == 0) {
                    maxWaitMillis = 6000;
                }
                if (minSkipMillis == 0) {
                    minSkipMillis = 6000;
                }

                // Must run before the ad is requested: it restarts the clock and starts the
                // polling loop that later calls skip().
                reset();

                LinearLayout container = findViewById(R.id.ad_splash_view);
                String posId = "gmc.gapp." + model.config.appId + ".YOUR_APP_KEY.kp.YOUR_SLOT_ID";
                // The load mark uses elapsedRealtime, the same clock every later event delta
                // subtracts it from.
                StartupReporter.getDurations().put("splash_ad_load", SystemClock.elapsedRealtime());
                StartupReporter.reportEvent("Game/SplashAd",
                        "view_ad_container",
                        "show",
                        0);
                AdLoader.show(getContext(), model.config.splashAdId, model.config.splashAdType, posId, container,
                        new AdLoader.AdListener() {
                            @Override
                            public void onAdLoaded() {

                            }

                            @Override
                            public void onAdClosed() {
                                // The polling loop may still call finishSplash() later;
                                // finishCallback is cleared after its first run, so it runs only
                                // once.
                                finishSplash();
                            }

                            @Override
                            public void onAdClicked() {
                                // The durations map doubles as a once-only flag: only the first
                                // click after the mark is stored gets reported.
                                if (StartupReporter.getDurations()
                                        .containsKey("splash_ad_click")) {
                                    return;
                                }
                                long now = SystemClock.elapsedRealtime();
                                Long adLoadTime = (Long) StartupReporter.getDurations()
                                        .get("splash_ad_load");
                                adLoadTime = adLoadTime == null ? 0 : adLoadTime;
                                StartupReporter.getDurations().put("splash_ad_click", now);
                                StartupReporter.reportEvent("Game/SplashAd",
                                        "view_ad_container",
                                        "click",
                                        now - adLoadTime);
                            }

                            @Override
                            public void onAdFailed() {
                                finishSplash();
                            }
                        });
            } else {
                finishSplash();
            }
        } else {
            finishSplash();
        }
    }


    public void animateProgress(final int progress, boolean animate) {
        // Starts from the previous target rather than the on-screen width, and stores the new
        // target at once so back-to-back calls chain.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(this.progress, progress);
        this.progress = progress;
        valueAnimator.setDuration(300);
        valueAnimator.setRepeatCount(0);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (Integer) animation.getAnimatedValue();
                View progressView = findViewById(R.id.ad_splash_progress);
                // A full bar uses a separate background.
                if (progress == 100) {
                    progressView.setBackgroundResource(R.mipmap.q_progress_con_100);
                } else {
                    progressView.setBackgroundResource(R.mipmap.q_progress_con);
                }
                RelativeLayout.LayoutParams params = (LayoutParams) progressView.getLayoutParams();
                // Width is a percentage of b.a(280.0F), multiplied before dividing in integer
                // math; progress 50 gives half of that value.
                params.width = progress * b.a(280.0F) / 100;
                progressView.setLayoutParams(params);
                invalidate();
            }
        });

        valueAnimator.start();
    }

    public void skip() {

        // Too early: only remember the request, and updateProgress() retries it once minSkipMillis
        // has passed.
        if (System.currentTimeMillis() - startTimeMillis < minSkipMillis) {
            skipPending = true;
        } else {
            TextView tv = findViewById(R.id.ad_splash_close);
            tv.setText("跳过");
            finished = true;
            animateProgress(100, true);

            // Positive delay: report that the skip control appeared, show it, and end
            // automatically after skipDelayMillis.
            if (skipDelayMillis > 0) {
                long now = SystemClock.elapsedRealtime();
                Long adLoadTime = (Long) StartupReporter.getDurations().get("splash_ad_load");
                adLoadTime = adLoadTime == null ? 0 : adLoadTime;
                StartupReporter.reportEvent(
                        "Game/SplashAd",
                        "view_ad_container_skip",
                        "show",
                        now - adLoadTime);
                tv.setVisibility(VISIBLE);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reports only if there was no manual close and no earlier auto-skip.
                        if (!autoSkipped && !userClosed) {
                            autoSkipped = true;
                            long now = SystemClock.elapsedRealtime();
                            Long adLoadTime = (Long) StartupReporter.getDurations()
                                    .get("splash_ad_load");
                            adLoadTime = adLoadTime == null ? 0 : adLoadTime;
                            StartupReporter.reportEvent(
                                    "Game/SplashAd",
                                    "view_ad_container_autoskip",
                                    "close",
                                    now - adLoadTime);
                        }

                        // This runs even after a user close, so finishSplash() can be called more
                        // than once; finishCallback runs only the first time.
                        finishSplash();
                    }
                }, skipDelayMillis);
            } else {
                // No delay: report the auto-skip, hide the control and end now.
                if (!autoSkipped && !userClosed) {
                    autoSkipped = true;
                    long now = SystemClock.elapsedRealtime();
                    Long adLoadTime = (Long) StartupReporter.getDurations().get("splash_ad_load");
                    adLoadTime = adLoadTime == null ? 0 : adLoadTime;
                    StartupReporter.reportEvent(
                            "Game/SplashAd",
                            "view_ad_container_autoskip",
                            "close",
                            now - adLoadTime);
                }

                tv.setVisibility(GONE);
                finishSplash();
            }
        }
    }

    /**
     * Re-arms a splash: clears the deferred skip and the finished flag, restarts the clock, hides
     * the close control, zeroes the bar and starts polling.
     */
    private void reset() {
        skipPending = false;
        startTimeMillis = System.currentTimeMillis();
        finished = false;
        findViewById(R.id.ad_splash_close).setVisibility(GONE);
        animateProgress(0, false);
        setVisibility(VISIBLE);
        updateProgress();
    }


    /**
     * The 300 ms delay matches the animation duration, so the bar reaches 100 before the callback
     * runs and the view hides.
     */
    private void finishSplash() {
        finished = true;
        animateProgress(100, true);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finishCallback != null) {
                    finishCallback.run();
                    finishCallback = null;
                }
                setVisibility(GONE);
            }
        }, 300);
    }

    @SuppressLint("SetTextI18n")
    private void updateProgress() {
        // Retries a deferred skip() once minSkipMillis has elapsed.
        if (skipPending && System.currentTimeMillis() - startTimeMillis >= minSkipMillis) {
            skip();
        }

        // Polls every 100 ms until finished or the maxWaitMillis limit is reached
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once finished is set, skip() runs on the next tick.
                if (finished || System.currentTimeMillis() - startTimeMillis >= maxWaitMillis) {
                    // The tick that calls skip() does not reschedule, so the polling loop ends
                    // here.
                    skip();
                } else {
                    updateProgress();
                }
            }
        }, 100);

        // Ramps toward 95% across maxWaitMillis; with a 6000 ms max wait and 3000 ms elapsed,
        // 95*3000/6000 gives 47. The cap at 95 leaves 100 for the finished state.
        int progress = (int) (95 * (System.currentTimeMillis() - startTimeMillis) / maxWaitMillis);
        progress = progress <= 95 ? progress : 95;
        animateProgress(finished ? 100 : progress, true);

        long loadTime = System.currentTimeMillis() - startTimeMillis;
        String text = "";
        // The hint alternates between messages in time bands ending at 500, 2500, 4000, 5500 and
        // 7000 ms after startTimeMillis.
        if (loadTime < 500) {
            text = "正在连接服务器";
        } else if (loadTime < 2500) {
            text = "游戏正在努力加载...";
        } else if (loadTime < 4000) {
            text = "努力加载中，看看广告休息一会儿~";
        } else if (loadTime < 5500) {
            text = "游戏正在努力加载...";
        } else if (loadTime < 7000) {
            text = "努力加载中，看看广告休息一会儿~";
        } else {
            text = "游戏正在努力加载...";
        }

        TextView tvHint = findViewById(R.id.ad_splash_text);
        tvHint.setText(text);
    }
}
