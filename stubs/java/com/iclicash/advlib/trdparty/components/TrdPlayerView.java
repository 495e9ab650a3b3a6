// Stand-in for the CPC ad SDK's TrdPlayerView, not served by any registry: the base of a
// third-party video player that the SDK drives, with the component name it is registered under
// and the listener the SDK passes in. Every constructor calls init(context).
package com.iclicash.advlib.trdparty.components;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class TrdPlayerView extends FrameLayout {
    public static final String COMPONENT_NAME = "TrdPlayerView";

    public TrdPlayerView(Context context) {
        super(context);
        init(context);
    }

    public TrdPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrdPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected abstract void init(Context context);

    public abstract void setVideoPath(String videoPath);

    public abstract void setTrdPlayerViewEventListener(TrdPlayerViewEventListener listener);

    public abstract void startPlayback();

    public abstract void stopPlayback();

    public abstract void pause();

    public abstract void resume();

    public abstract void setVolume(int volume);

    public abstract void seekTo(long position);

    public abstract void recycle();

    public abstract boolean isPlaying();

    public abstract long getDuration();

    public abstract boolean toggleProgressController(boolean isShow);

    public abstract long getCurrentPosition();

    public abstract Object evaluateCommand(String command, Object... objects);

    public interface TrdPlayerViewEventListener {
        void onStartsPlayback(TrdPlayerView view, Bundle bundle);

        void onStopPlayback(TrdPlayerView view, Bundle bundle);

        void onMediaRenderingStart(TrdPlayerView view, Bundle bundle);

        void onMediaRenderingStop(TrdPlayerView view, Bundle bundle);

        void onCompletePlayback(TrdPlayerView view, Bundle bundle);

        void onErrorPlayback(TrdPlayerView view, String error, Bundle bundle);
    }
}
