// Stand-in for the QKM player SDK's IQkmPlayer, not served by any registry: the listener types and
// the aspect-ratio setting this app uses with QkmPlayerView.
package com.qukan.media.player.utils;

import com.qukan.media.player.QkmPlayData;

public interface IQkmPlayer {

    enum AspectRatio {
        AR_ASPECT_FILL_PARENT
    }

    interface OnErrorListener {
        void onError(int what);
    }

    interface OnRenderClickListener {
        void onRenderClick();
    }

    interface OnInfoListener {
        void onInfo(int what);

        void onPrepared();

        void onRenderStart();

        void onBufferingStart(int what);

        void onBufferingEnd(int what);

        void onSeekStart(int position);

        void onSeekLoadComplete(int position);

        void onBufferingUpdate(int percent);

        void onCompletion(boolean finished, int what);

        void onVideoSizeChanged(int width, int height, int sarNum, int sarDen);

        void onReportPlayData(QkmPlayData playData);

        void onReplay(boolean isReplay);
    }
}
