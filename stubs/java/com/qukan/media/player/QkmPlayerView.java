// Stand-in for the QKM player SDK's QkmPlayerView, not served by any registry: only the members
// this app calls, under their names. It hands playback on to android.media.MediaPlayer, drawing
// into a TextureView that fills the view, and reports the player's events to the QKM listeners.
// A network address is first passed through HttpManager.resolveUrl, the app's one server setting.
package com.qukan.media.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.norvarel.framework.http.napi.HttpManager;
import com.qukan.media.player.utils.IQkmPlayer;

public class QkmPlayerView extends FrameLayout {
    private static final String TAG = "QkmPlayer";

    private static String cacheDir;
    private static int cacheSize;

    private final TextureView textureView;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS && QkmIsPlaying()) {
                QkmPause();
            }
        }
    };

    private IQkmPlayer.OnErrorListener errorListener;
    private IQkmPlayer.OnInfoListener infoListener;
    private IQkmPlayer.OnRenderClickListener renderClickListener;

    private int version;
    private boolean mediaCodec;
    private IQkmPlayer.AspectRatio aspectRatio;
    private boolean loop;
    private int logLevel;
    private float volume = 100f;
    private boolean muted;
    private boolean autoAudioFocus;
    private String playerType;
    private String extraInfo;

    private boolean prepared;
    private boolean startRequested;
    private long startPosition;
    private QkmPlayData playData = new QkmPlayData();

    public QkmPlayerView(Context context) {
        super(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surface = new Surface(texture);
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(null);
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (renderClickListener != null) {
                    renderClickListener.onRenderClick();
                }
            }
        });
    }

    public static void QkmSetCache(String dir, int sizeMb) {
        cacheDir = dir;
        cacheSize = sizeMb;
    }

    public QkmPlayerView QkmSetVerion(int version) {
        this.version = version;
        return this;
    }

    public QkmPlayerView QkmEnableMediaCodec(boolean enable) {
        this.mediaCodec = enable;
        return this;
    }

    public QkmPlayerView QkmSetAspectRatio(IQkmPlayer.AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
        return this;
    }

    public QkmPlayerView QkmSetLoop(boolean loop) {
        this.loop = loop;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(loop);
        }
        return this;
    }

    public QkmPlayerView QkmSetLogLevel(int level) {
        this.logLevel = level;
        return this;
    }

    public QkmPlayerView QkmSetVolume(float volume) {
        this.volume = volume;
        applyVolume();
        return this;
    }

    public void QkmInitPlayer(String type) {
        this.playerType = type;
        log("init " + type + " version=" + version + " mediaCodec=" + mediaCodec + " aspect=" + aspectRatio
                + " cache=" + cacheDir + " (" + cacheSize + " MB)");
    }

    public void QkmSetExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setOnErrorListener(IQkmPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnRenderClickListener(IQkmPlayer.OnRenderClickListener listener) {
        this.renderClickListener = listener;
    }

    public void setOnInfoListener(IQkmPlayer.OnInfoListener listener) {
        this.infoListener = listener;
    }

    public void QkmPreload(String path, int type, long position) {
        releasePlayer();
        String url = path.startsWith("http://") || path.startsWith("https://") ? HttpManager.resolveUrl(path) : path;
        playData = new QkmPlayData();
        playData.url = url;
        startPosition = position;
        prepared = false;
        startRequested = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(loop);
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        listenTo(mediaPlayer);
        try {
            mediaPlayer.setDataSource(getContext(), Uri.parse(url));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            log("preload failed: " + e);
            reportError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
    }

    private void listenTo(final MediaPlayer player) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                applyVolume();
                playData.duration = mp.getDuration();
                if (startPosition > 0) {
                    mp.seekTo((int) startPosition);
                }
                if (infoListener != null) {
                    infoListener.onPrepared();
                }
                if (startRequested) {
                    startPlayer();
                }
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (infoListener == null) {
                    return false;
                }
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    infoListener.onRenderStart();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    playData.bufferingCount++;
                    infoListener.onBufferingStart(extra);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    infoListener.onBufferingEnd(extra);
                } else {
                    infoListener.onInfo(what);
                }
                return true;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (infoListener != null) {
                    infoListener.onBufferingUpdate(percent);
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (infoListener != null) {
                    infoListener.onSeekLoadComplete(mp.getCurrentPosition());
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (infoListener != null) {
                    infoListener.onVideoSizeChanged(width, height, 1, 1);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playData.completed = true;
                playData.position = playData.duration;
                if (autoAudioFocus) {
                    QkmReleaseAudioFocus();
                }
                if (infoListener != null) {
                    infoListener.onCompletion(true, 0);
                    infoListener.onReportPlayData(playData);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                reportError(what);
                return true;
            }
        });
    }

    private void reportError(int what) {
        playData.errorCode = what;
        if (errorListener != null) {
            errorListener.onError(what);
        }
    }

    public void QkmStart() {
        startRequested = true;
        if (prepared) {
            startPlayer();
        }
    }

    private void startPlayer() {
        if (autoAudioFocus) {
            QkmRequestAudioFocus();
        }
        mediaPlayer.start();
    }

    public void QkmPause() {
        startRequested = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void QkmResume() {
        QkmStart();
    }

    public boolean QkmIsPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public long QkmGetDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    public long QkmGetCurrentPos() {
        if (mediaPlayer != null && prepared) {
            playData.position = mediaPlayer.getCurrentPosition();
        }
        return playData.position;
    }

    public void QkmSeekTo(long position) {
        if (mediaPlayer != null && prepared) {
            playData.seekCount++;
            if (infoListener != null) {
                infoListener.onSeekStart((int) position);
            }
            mediaPlayer.seekTo((int) position);
        } else {
            startPosition = position;
        }
    }

    public void QkmReset() {
        releasePlayer();
        playData = new QkmPlayData();
    }

    public void QkmDestroy() {
        releasePlayer();
        QkmReleaseAudioFocus();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        startRequested = false;
    }

    public void QkmSetAutoAudioFocus(boolean auto) {
        this.autoAudioFocus = auto;
    }

    public boolean QkmGetIsAutoAudioFocus() {
        return autoAudioFocus;
    }

    @SuppressWarnings("deprecation")
    public void QkmRequestAudioFocus() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @SuppressWarnings("deprecation")
    public void QkmReleaseAudioFocus() {
        audioManager.abandonAudioFocus(focusListener);
    }

    public void QkmMute() {
        muted = true;
        applyVolume();
    }

    public void QkmUnMute() {
        muted = false;
        applyVolume();
    }

    private void applyVolume() {
        if (mediaPlayer != null && prepared) {
            float level = muted ? 0f : Math.max(0f, Math.min(1f, volume / 100f));
            mediaPlayer.setVolume(level, level);
        }
    }

    public QkmPlayData getPlayDat() {
        QkmGetCurrentPos();
        return playData;
    }

    public String QkmGetSdkReport() {
        return "{\"player\":\"" + playerType + "\",\"extra\":\"" + extraInfo + "\",\"play\":" + getPlayDat() + "}";
    }

    private void log(String msg) {
        if (logLevel <= Log.DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
