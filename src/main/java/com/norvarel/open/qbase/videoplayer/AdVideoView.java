/*
 * Plays an ad video through an embedded QkmPlayerView and exposes it through the TrdPlayerView
 * interface. init builds the player and wires its callbacks to the registered event listener. It
 * then inflates a bottom bar with a play/pause button, seek bar and time text, which stays hidden
 * until toggleProgressController shows it. Once rendering starts, a once-a-second RxJava poll
 * reads the play position and moves the seek bar unless the user is dragging it; seeks,
 * completion, recycle and destroyDrawingCache stop that poll. stopPlayback saves the current
 * position, and startPlayback resumes from it as long as the video path has not changed.
 */
package com.norvarel.open.qbase.videoplayer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iclicash.advlib.trdparty.components.TrdPlayerView;
import com.norvarel.framework.core.common.App;
import com.norvarel.framework.core.service.ServiceLocator;
import com.norvarel.open.qbase.R.IdRes;
import com.norvarel.open.qbase.R.LayoutRes;
import com.norvarel.open.qbase.player.PlayerService;
import com.norvarel.open.qbase.videoplayer.utils.TimeFormatter;
import com.norvarel.platform.log.Logger;
import com.qukan.media.player.QkmPlayData;
import com.qukan.media.player.QkmPlayerView;
import com.qukan.media.player.utils.IQkmPlayer;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Subscription;

public class AdVideoView extends TrdPlayerView {

    public static String LOG_TAG = "AdVideoView";
    QkmPlayerView player;
    ImageView actionButton;
    TextView timeText;
    LinearLayout bottomContainer;
    SeekBar seekBar;
    /**
     * True while the user holds the seek bar thumb; the poll then leaves the bar alone.
     */
    private boolean dragging;

    private String videoPath;
    /**
     * Player duration, set on prepare and on render start; it is the seek bar's maximum and the
     * right half of the time text.
     */
    private int durationMs;
    /**
     * Position saved by stopPlayback and handed to the next preload; reset to zero when a
     * different path is set.
     */
    private long resumePosition = 0;
    /**
     * Receives playback events; it stays null until a non-null listener is set, and every callback
     * checks for that.
     */
    TrdPlayerViewEventListener eventListener;
    /**
     * The running position poll, if any; replaced or disposed by startProgressUpdates and
     * stopProgressUpdates.
     */
    private Disposable progressDisposable;

    public AdVideoView(@NonNull Context context) {
        super(context);
    }

    public AdVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(@NonNull Context context) {
        // The player must exist before the bottom bar, because initBottomBar builds nothing when
        // player is null.
        initPlayer(context);
        initBottomBar(context);
    }

    private void initPlayer(@NonNull Context context) {
        PlayerService playerService = ServiceLocator.getService(PlayerService.class);
        // Initializes the player service before the QkmPlayerView is created.
        playerService.init();
        player = new QkmPlayerView(context);
        // Configured with MediaCodec disabled, fill-parent scaling, no looping and half volume;
        // the log level is 3 in debug builds and 88 otherwise.
        player
                .QkmSetVerion(15)
                .QkmEnableMediaCodec(false)
                .QkmSetAspectRatio(IQkmPlayer.AspectRatio.AR_ASPECT_FILL_PARENT)
                .QkmSetLoop(false)
                .QkmSetLogLevel(App.isDebug() ? 3 : 88)
                .QkmSetVolume(50.0F)
                .QkmInitPlayer("cpc");
        player.QkmSetExtraInfo("cpc");
        // Player errors reach the listener with the error code as a string.
        player.setOnErrorListener(new IQkmPlayer.OnErrorListener() {
            @Override
            public void onError(int what) {
                if (eventListener != null) {
                    eventListener.onErrorPlayback(AdVideoView.this, what + "", new Bundle());
                }
            }
        });
        player.setOnRenderClickListener(new IQkmPlayer.OnRenderClickListener() {
            @Override
            public void onRenderClick() {
            }
        });
        player.setOnInfoListener(new IQkmPlayer.OnInfoListener() {

            @Override
            public void onInfo(int what) {
                Logger.debug(LOG_TAG, "onInfo: " + what);
            }

            @Override
            public void onPrepared() {
                Logger.debug(LOG_TAG, "onPrepared: ");
                if (eventListener != null) {
                    eventListener.onMediaRenderingStop(AdVideoView.this, new Bundle());
                }
                // Duration is read once prepared, so the seek bar has its range before rendering
                // starts.
                durationMs = (int) player.QkmGetDuration();
                if (seekBar != null) {
                    seekBar.setMax(durationMs);
                }
            }

            @Override
            public void onRenderStart() {
                Logger.debug(LOG_TAG, "onRenderStart: ");
                if (eventListener != null) {
                    eventListener.onMediaRenderingStart(AdVideoView.this, new Bundle());
                }
                // Read again at render start; polling then begins, but only when the bottom bar
                // exists.
                durationMs = (int) player.QkmGetDuration();
                if (seekBar != null) {
                    seekBar.setMax(durationMs);
                    startProgressUpdates();
                }
            }

            @Override
            public void onBufferingStart(int what) {
                Logger.debug(LOG_TAG, "onBufferingStart: " + what);
            }

            @Override
            public void onBufferingEnd(int what) {
                Logger.debug(LOG_TAG, "onBufferingEnd: " + what);
            }

            @Override
            public void onSeekStart(int position) {
                Logger.debug(LOG_TAG, "onSeekStart: " + position);
                // Polling pauses during a seek and restarts in onSeekLoadComplete once the seek
                // has loaded.
                stopProgressUpdates();
            }

            @Override
            public void onSeekLoadComplete(int position) {
                startProgressUpdates();
                Logger.debug(LOG_TAG, "onSeekLoadComplete: " + position);
            }

            @Override
            public void onBufferingUpdate(int percent) {
                Logger.debug(LOG_TAG, "onBufferingUpdate: " + percent);
                if (seekBar != null) {
                    seekBar.setSecondaryProgress(percent);
                }
            }

            @Override
            public void onCompletion(boolean finished, int what) {
                Logger.debug(LOG_TAG, "onCompletion: " + finished + "," + what);
                if (eventListener != null) {
                    eventListener.onCompletePlayback(AdVideoView.this, new Bundle());
                }
                // Polling stops and the bar is filled to its maximum, so it shows the end of the
                // video.
                stopProgressUpdates();
                if (seekBar != null) {
                    seekBar.setProgress(seekBar.getMax());
                }
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
                Logger.debug(LOG_TAG, "onVideoSizeChanged: width=" + width + ",height=" + height + ",sarNum=" + sarNum + ",sarDen=" + sarDen);
            }

            @Override
            public void onReportPlayData(QkmPlayData qkmPlayData) {
                Logger.debug(LOG_TAG, "onReportPlayData: " + qkmPlayData.toString());
            }

            @Override
            public void onReplay(boolean isReplay) {
                Logger.debug(LOG_TAG, "onReplay: " + isReplay);
            }
        });
        // Adds the player filling this view in both directions.
        addView(player, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        player.setFocusable(false);
    }

    private void initBottomBar(@NonNull Context context) {
        if (player != null) {
            // Inflated without a parent, so the layout params below are set by hand before adding
            // it.
            bottomContainer = (LinearLayout) LayoutInflater.from(context).inflate(LayoutRes.layout_advideo_view_bottom_container, null);
            actionButton = bottomContainer.findViewById(IdRes.btn_action);
            seekBar = bottomContainer.findViewById(IdRes.sb_progress);
            timeText = bottomContainer.findViewById(IdRes.tv_time);
            actionButton.setOnClickListener(this::onActionClick);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Shows position and duration, both in the player's units, as formatted by
                    // TimeFormatter; this runs for user drags and polled updates alike.
                    String time = String.format("%s/%s", TimeFormatter.formatTime(progress), TimeFormatter.formatTime(durationMs));
                    timeText.setText(time);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    dragging = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    dragging = false;
                    // Seeks only when the finger lifts, to the bar's final progress. That value is
                    // in the player's position units, since the bar's max is the player's
                    // duration.
                    player.QkmSeekTo(seekBar.getProgress());
                }
            });
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // Pinned to the bottom edge over the full-size player.
            layoutParams.gravity = Gravity.BOTTOM;
            bottomContainer.setLayoutParams(layoutParams);
            addView(bottomContainer);
            // Hidden until toggleProgressController(true).
            bottomContainer.setVisibility(View.GONE);
        }
    }

    private void onActionClick(View view) {
        // The selected state marks the paused look: it is set after pausing and cleared after
        // starting.
        if (player.QkmIsPlaying()) {
            player.QkmPause();
            actionButton.setSelected(true);
        } else {
            player.QkmStart();
            actionButton.setSelected(false);
        }
    }

    @Override
    public void setVideoPath(String videoPath) {
        // TextUtils.equals treats two nulls as equal, so setting null twice keeps the saved
        // position.
        if (!TextUtils.equals(this.videoPath, videoPath)) {
            // A position saved for another video does not carry over.
            resumePosition = 0;
        }
        this.videoPath = videoPath;
    }

    @Override
    public void setTrdPlayerViewEventListener(TrdPlayerViewEventListener listener) {
        // A null listener is ignored, so the previous listener stays.
        if (listener != null) {
            this.eventListener = listener;
        }
    }

    @Override
    public void startPlayback() {
        // Preloads from the saved position and starts. Nothing plays when the player is gone or
        // the path is empty, yet the listener still gets the start event.
        if (player != null && !TextUtils.isEmpty(videoPath)) {
            player.QkmPreload(videoPath, 0, resumePosition);
            player.QkmStart();
        }
        if (eventListener != null) {
            eventListener.onStartsPlayback(this, new Bundle());
        }
    }

    @Override
    public void stopPlayback() {
        if (player != null) {
            // The position is read before QkmReset, so the next startPlayback can resume there.
            resumePosition = player.QkmGetCurrentPos();
            player.QkmReset();
        }
        if (eventListener != null) {
            eventListener.onStopPlayback(this, new Bundle());
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.QkmPause();
        }
    }

    @Override
    public void resume() {
        if (player != null) {
            player.QkmResume();
        }
    }

    @Override
    public void setVolume(int volume) {
        if (player != null) {
            player.QkmSetVolume(volume);
        }
    }

    @Override
    public void seekTo(long second) {
        if (player != null) {
            // The value goes to QkmSeekTo unchanged.
            player.QkmSeekTo(second);
        }
    }

    @Override
    public void recycle() {
        // Polling stops first because each tick reads the position from player, which is set to
        // null just below.
        stopProgressUpdates();
        if (player != null) {
            player.QkmDestroy();
            player = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.QkmIsPlaying();
    }

    @Override
    public long getDuration() {
        // Returns zero once recycled.
        return player != null ? player.QkmGetDuration() : 0;
    }

    @Override
    public boolean toggleProgressController(boolean isShow) {
        if (bottomContainer != null) {
            if (isShow) {
                bottomContainer.setVisibility(View.VISIBLE);
            } else {
                bottomContainer.setVisibility(View.GONE);
            }
        }
        // Reports true whether or not the bar exists.
        return true;
    }

    @Override
    public long getCurrentPosition() {
        return player != null ? player.QkmGetCurrentPos() : 0;
    }

    @Override
    public Object evaluateCommand(String command, Object... objects) {
        if (!TextUtils.isEmpty(command)) {
            if ("QKM_SET_AUTO_AUDIO_FOCUS".equals(command)) {
                if (player != null) {
                    if (objects == null || objects.length <= 0) {
                        Logger.error(LOG_TAG, "QKM_SET_AUTO_AUDIO_FOCUS  error,the array is null");
                    } else {
                        // The first argument must be a Boolean; anything else is logged and
                        // ignored.
                        if (objects[0] != null && objects[0] instanceof Boolean) {
                            player.QkmSetAutoAudioFocus((Boolean) objects[0]);
                        } else {
                            Logger.error(LOG_TAG, "QKM_SET_AUTO_AUDIO_FOCUS  error,the first bit of the array is not boolean");
                        }
                    }
                }
            } else if ("QKM_GET_IS_AUTO_AUDIO_FOCUS".equals(command)) {
                if (player != null) {
                    return player.QkmGetIsAutoAudioFocus();
                }
            } else if ("QKM_REQUEST_AUDIO_FOCUS".equals(command)) {
                if (player != null) {
                    player.QkmRequestAudioFocus();
                }
            } else if ("QKM_RELEASE_AUDIO_FOCUS".equals(command)) {
                if (player != null) {
                    player.QkmReleaseAudioFocus();
                }
            } else if ("QKM_MUTE".equals(command)) {
                if (player != null) {
                    player.QkmMute();
                }
            } else if ("QKM_UNMUTE".equals(command)) {
                if (player != null) {
                    player.QkmUnMute();
                }
            } else if ("QkmSetVerion".equals(command)) {
                if (player != null) {
                    if (objects == null || objects.length <= 0) {
                        Logger.error(LOG_TAG, "QkmSetVerion  error,the array is null");
                    } else {
                        if (objects[0] != null && objects[0] instanceof Integer) {
                            player.QkmSetVerion(15);
                        } else {
                            Logger.error(LOG_TAG, "QkmSetVerion  error,the first bit of the array is not Integer");
                        }
                    }
                }
            } else if ("QKM_GET_PLAY_DATA".equals(command)) {
                if (player != null) {
                    return player.getPlayDat();
                }
            } else if ("QKM_GET_SDK_REPORT".equals(command)) {
                if (player != null) {
                    return player.QkmGetSdkReport();
                }
            }
        }
        return null;
    }

    private void startProgressUpdates() {
        if (seekBar != null) {
            // Ends any earlier poll so only one runs at a time. In the chain below, interval ticks
            // run on RxJava's computation scheduler, so the position is read there and only the
            // seek bar update moves to the main thread. Ticks the main thread cannot keep up with
            // are dropped, and errors are only printed.
            stopProgressUpdates();
            // poll the playback position every second and push it to the seek bar
            progressDisposable = Flowable.interval(0, 1000, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .map(this::currentPosition)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::updateProgress, Throwable::printStackTrace, AdVideoView::noop, AdVideoView::requestAll);
        }
    }

    /**
     * The tick number is ignored; the player's long position is cast to int to match the seek bar.
     */
    private Integer currentPosition(Long tick) throws Exception {
        return (int) player.QkmGetCurrentPos();
    }

    private void updateProgress(Integer position) throws Exception {
        // A thumb the user is dragging stays where the finger puts it.
        if (!dragging) {
            seekBar.setProgress(position);
        }
    }

    /**
     * Asks for unlimited ticks as soon as the subscription starts; with an onSubscribe handler
     * given, no tick would be delivered without this request.
     */
    private static void requestAll(Subscription subscription) throws Exception {
        subscription.request(Long.MAX_VALUE);
    }

    /**
     * Completion handler; an interval source never completes, so it does nothing.
     */
    static void noop() throws Exception {
        // No operations.
    }

    private void stopProgressUpdates() {
        // Does nothing when no poll is running or it is already disposed.
        if (progressDisposable != null && !progressDisposable.isDisposed()) {
            progressDisposable.dispose();
        }
    }

    @Override
    public void destroyDrawingCache() {
        super.destroyDrawingCache();
        // The poll is stopped here as well as in recycle and on completion.
        stopProgressUpdates();
    }
}
