/*
 * Routes a page's ad request by its type name. A banner is laid into the listener's container, a
 * rewarded video opens as a full-screen dialog, and an unknown name goes back as
 * ERROR_UNKNOWN_TYPE. The static showAd and hideAd go through one lazily made instance, which owns
 * the handler and the one current video dialog, so a new video replaces an open one and hideAd can
 * close it. Banners are found again by their view tag rather than by a field, and every video
 * close is reported by the dialog's dismiss listener.
 */
package com.norvarel.game.words.ad;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvarel.bridge.permission.PermissionHelper;
import com.norvarel.game.words.R;
import com.norvarel.platform.log.Logger;

/**
 * Shows the Pangolin ads a page asks for, in place of the Pangolin ad SDK: a banner is a plain
 * view laid into the host's ad container, and a rewarded video is a plain full-screen page with a
 * countdown. Like the SDK's callbacks it reports load, show, click, close and error to the page's
 * listener.
 */
public class PangolinAdManager {

    private static final String TAG = "PangolinAdManager";

    /**
     * These are distinct codes handed to onAdError: one for an unrecognised type name, one for a
     * banner with no container, and one for a video without an activity.
     */
    public static final int ERROR_UNKNOWN_TYPE = 40001;
    public static final int ERROR_NO_CONTAINER = 40002;
    public static final int ERROR_NO_ACTIVITY = 40003;

    /**
     * Seconds a rewarded video plays before it earns the reward.
     */
    private static final int VIDEO_SECONDS = 5;

    private static final int PERMISSION_REQUEST_CODE = 0x4e41;
    private static final String[] AD_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static PangolinAdManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Dialog videoDialog;

    private PangolinAdManager() {
    }

    /**
     * True once the ad manager has been started, i.e. after its first use.
     */
    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized PangolinAdManager getAdManager() {
        // The instance is created on first use under the class lock, so concurrent callers share
        // one instance, and isInitialized turns true at the first showAd, hideAd or getAdManager.
        if (instance == null) {
            instance = new PangolinAdManager();
        }
        return instance;
    }

    /**
     * Asks for the permissions the ads use that are not granted yet. Only an activity can ask; for
     * any other context nothing is asked.
     */
    public void requestPermissionIfNecessary(Context context) {
        if (!(context instanceof Activity)) {
            Logger.debug(TAG, "permissions can only be asked from an activity");
            return;
        }
        PermissionHelper.requestPermissions((Activity) context, AD_PERMISSIONS, PERMISSION_REQUEST_CODE,
                new PermissionHelper.Callback() {
                    @Override
                    public void onResult(boolean granted) {
                        Logger.debug(TAG, "ad permissions granted: " + granted);
                    }
                });
    }

    public static void showAd(Context context, PangolinAdParam param, AdEventListener listener) {
        getAdManager().show(context, param, listener);
    }

    public static void hideAd(Context context, PangolinAdParam param, AdEventListener listener) {
        getAdManager().hide(context, param, listener);
    }

    private void show(Context context, PangolinAdParam param, AdEventListener listener) {
        String type = param.adType;
        PangolinAdConstants.PangolinAdType adType = PangolinAdConstants.PangolinAdType.fromType(type);
        if (adType == PangolinAdConstants.PangolinAdType.AD_BANNER) {
            showBanner(context, type, listener);
        } else if (adType == PangolinAdConstants.PangolinAdType.AD_ENCOURAGE_VIDEO) {
            showVideo(context, type, listener);
        } else {
            listener.onAdError(type, ERROR_UNKNOWN_TYPE, "unknown ad type: " + type);
        }
    }

    private void hide(Context context, PangolinAdParam param, AdEventListener listener) {
        String type = param.adType;
        PangolinAdConstants.PangolinAdType adType = PangolinAdConstants.PangolinAdType.fromType(type);
        if (adType == PangolinAdConstants.PangolinAdType.AD_BANNER) {
            ViewGroup container = listener.getAdContainer();
            // onAdClosed fires only when a banner was really removed, so hiding twice reports
            // once; with no container nothing is reported at all.
            if (container != null && removeBanner(container)) {
                listener.onAdClosed(type, false);
            }
        } else if (adType == PangolinAdConstants.PangolinAdType.AD_ENCOURAGE_VIDEO) {
            // There is no close call here: dismiss fires the dialog's dismiss listener, which
            // reports onAdClosed with the reward state.
            if (videoDialog != null && videoDialog.isShowing()) {
                videoDialog.dismiss();
            }
        } else {
            listener.onAdError(type, ERROR_UNKNOWN_TYPE, "unknown ad type: " + type);
        }
    }

    private void showBanner(Context context, final String type, final AdEventListener listener) {
        ViewGroup container = listener.getAdContainer();
        if (container == null) {
            listener.onAdError(type, ERROR_NO_CONTAINER, "no ad container");
            return;
        }
        // Removing first keeps at most one tagged banner in the container across repeated shows.
        removeBanner(container);
        View banner = View.inflate(context, R.layout.pangolin_banner_ad, null);
        banner.setTag(R.id.pangolin_ad_banner, type);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked(type);
            }
        });
        // Loaded is reported before the view is added, and shown only after the container is made
        // visible.
        listener.onAdLoaded(type);
        container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.pangolin_banner_height)));
        container.setVisibility(View.VISIBLE);
        listener.onAdShown(type);
    }

    /**
     * True when the container held a banner.
     */
    private static boolean removeBanner(ViewGroup container) {
        boolean removed = false;
        // Walking from the last index down keeps each removal from shifting children not yet
        // visited, and every tagged child goes, not just the first.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i).getTag(R.id.pangolin_ad_banner) != null) {
                container.removeViewAt(i);
                removed = true;
            }
        }
        return removed;
    }

    private void showVideo(Context context, final String type, final AdEventListener listener) {
        // A dialog needs an activity window, so any other context ends with ERROR_NO_ACTIVITY.
        if (!(context instanceof Activity)) {
            listener.onAdError(type, ERROR_NO_ACTIVITY, "a rewarded video needs an activity");
            return;
        }
        // Dismissing an open video reports its close, with its own reward state, to its own
        // listener.
        if (videoDialog != null && videoDialog.isShowing()) {
            videoDialog.dismiss();
        }
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.pangolin_reward_video_ad);
        // The dialog is not cancelable, so the back key cannot end the video; only the close
        // button, hideAd or a newer video does.
        dialog.setCancelable(false);
        final TextView countdown = dialog.findViewById(R.id.pangolin_video_countdown);
        // A one-element array lets the tick and the dismiss listener share a count they can both
        // change from inside anonymous classes.
        final int[] left = {VIDEO_SECONDS};
        countdown.setText(context.getString(R.string.pangolin_video_countdown, left[0]));
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // With VIDEO_SECONDS at 5, the first tick at one second leaves 4; the fifth tick,
                // at five seconds, reaches 0, shows the rewarded text and posts no more.
                left[0]--;
                if (left[0] > 0) {
                    countdown.setText(countdown.getContext().getString(R.string.pangolin_video_countdown, left[0]));
                    handler.postDelayed(this, 1000);
                } else {
                    countdown.setText(R.string.pangolin_video_rewarded);
                }
            }
        };
        dialog.findViewById(R.id.pangolin_video_body).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked(type);
            }
        });
        dialog.findViewById(R.id.pangolin_video_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // This stops a pending tick, so a closed dialog's count no longer changes.
                handler.removeCallbacks(tick);
                // If a replaced dialog's dismiss arrives after the newer one is stored, this check
                // keeps it from clearing the newer field.
                if (videoDialog == dialog) {
                    videoDialog = null;
                }
                // The reward is earned only once the count has reached 0: closing after three
                // seconds leaves 2 and reports false.
                listener.onAdClosed(type, left[0] <= 0);
            }
        });
        videoDialog = dialog;
        listener.onAdLoaded(type);
        dialog.show();
        listener.onAdShown(type);
        handler.postDelayed(tick, 1000);
    }
}
