/*
 * Streams one audio source through an Android MediaPlayer and reports its events to native code
 * through JNI callbacks tagged with audioId and streamId. create() sets up the player and starts
 * asynchronous preparation. A play() call made before preparation only sets pendingStart;
 * onPrepared then starts playback and reports the duration. Buffering, completion and errors are
 * reported as numeric codes, and a stored seekSeconds is applied on the next start.
 */
package com.cocos.game;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public final class AudioStreamPlayer implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * create() still returns the player if setDataSource throws; preparation then never starts and
     * only the error listener is attached.
     */
    MediaPlayer mediaPlayer;
    private String logTag = "AudioEngineStream";
    int audioId = -1;
    int bufferPercent = 0;
    private boolean prepared;
    boolean pendingStart;
    /**
     * Seconds to jump to on the next start in play(); reset to 0 once applied, and 0 or less means
     * no seek.
     */
    int seekSeconds;
    private int streamId;

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        bufferPercent = percent;

        // MediaPlayer reports the buffered share as 0 to 100; event 2 goes out only while playback
        // is stopped.
        if(!mediaPlayer.isPlaying())
            JNI.onExecuteAudioEngineStreamCallback(audioId, 2);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        JNI.onExecuteAudioEngineStreamCallback(audioId, 1);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Set before play() so the deferred start below really calls start().
        prepared = true;

        if(pendingStart)
            play();

        JNI.onExecuteAudioEngineStreamCallback(audioId, 3);
        JNI.onExecuteAudioEngineStreamPraparedCallback(streamId, prepared, pendingStart, getDuration(), 0, "");
        // Cleared only after the callback, so native code learns whether the start had been
        // deferred.
        pendingStart = false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int errCategory, int platErrorCode) {
        int artErrorCode = 10001;
        String artErrorInfo = "unknown error occurred";

        // The first matching branch wins: timeout and Integer.MIN_VALUE keep code 10001, and
        // anything unmatched reports -1 with the default text.
        if(platErrorCode == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            artErrorInfo = "system error: timeout";
        } else if(platErrorCode == Integer.MIN_VALUE)
        {
            artErrorInfo = "system error: not exit resource or format error";
        }
        else if(errCategory == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
        {
            artErrorCode = 10002;
            artErrorInfo = "network error: server died";
        }
        else if(platErrorCode == -1005)
        {
            artErrorCode = 10002;
            artErrorInfo = "network error: connect server error";
        }
        else if(platErrorCode == MediaPlayer.MEDIA_ERROR_IO)
        {
            artErrorCode = 10003;
            artErrorInfo = "file error: read file error";
        }
        else if(platErrorCode == MediaPlayer.MEDIA_ERROR_MALFORMED)
        {
            artErrorCode = 10004;
            artErrorInfo = "file format error";
        }
        else
        {
            artErrorCode = -1;
        }

        JNI.onExecuteAudioEngineStreamErrorCallback(audioId, streamId, artErrorCode, artErrorInfo);
        // Returning false makes MediaPlayer also call the completion listener, so an error is
        // followed by event 1.
        return false;
    }

    public static AudioStreamPlayer create(String filePath, int streamId) {
        AudioStreamPlayer player = new AudioStreamPlayer();
        player.streamId = streamId;

        try {
            player.mediaPlayer = new MediaPlayer();
            player.mediaPlayer.setOnErrorListener(player);
            player.mediaPlayer.setDataSource(filePath);
            player.mediaPlayer.prepareAsync();
            player.mediaPlayer.setOnPreparedListener(player);
            player.mediaPlayer.setOnCompletionListener(player);
            player.mediaPlayer.setOnBufferingUpdateListener(player);
        } catch (IOException ex) {
            Log.w(player.logTag, "Unable to open content: ", ex);
        }

        return player;
    }

    public void play() {
        if(!prepared)
            pendingStart = true;
        else
        {
            mediaPlayer.start();
            if(seekSeconds > 0)
            {
                // seekTo takes milliseconds, so seekSeconds 5 becomes 5000.
                mediaPlayer.seekTo(seekSeconds * 1000);
                seekSeconds = 0;
            }
        }
    }

    public float getDuration() {
        // Converts milliseconds to seconds, so 2500 gives 2.5f.
        return mediaPlayer.getDuration() / 1000.0f;
    }
}
