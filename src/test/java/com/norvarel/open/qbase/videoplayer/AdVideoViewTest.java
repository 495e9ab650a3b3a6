/*
 * Creates the ad SDK's player view through Components by AdVideoView.COMPONENT_NAME and plays
 * videos that ShadowMediaPlayer serves. It checks the listener's callbacks, the time text, seeking
 * by drag, pause and resume, completion, and a switch to a second video.
 */
package com.norvarel.open.qbase.videoplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iclicash.advlib.trdparty.components.Components;
import com.iclicash.advlib.trdparty.components.TrdPlayerView;
import com.norvarel.game.words.AppCase;
import com.norvarel.open.qbase.R.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdVideoViewTest {

    @Test
    public void theAdSdksVideoViewPlaysALocalVideoWithProgressAndSeek() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A String instead of a Context yields no view.
        assertNull(Components.getInstance().newInstance(AdVideoView.COMPONENT_NAME, "no context"));
        TrdPlayerView view = Components.getInstance().newInstance(AdVideoView.COMPONENT_NAME, app);
        String video = new File(app.getFilesDir(), "ad.mp4").getPath();
        // A 10000 ms video that takes 100 ms to prepare and reports rendering start 10 ms in.
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(10000, 100);
        media.scheduleInfoAtOffset(10, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video)), media);
        List<String> heard = new ArrayList<>();
        // A proxy records the name of every listener method called, in order.
        view.setTrdPlayerViewEventListener((TrdPlayerView.TrdPlayerViewEventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{TrdPlayerView.TrdPlayerViewEventListener.class},
                (proxy, method, args) -> heard.add(method.getName())));
        view.setVideoPath(video);
        view.startPlayback();
        idle(200);
        assertTrue(view.isPlaying());
        assertEquals(Arrays.asList("onStartsPlayback", "onMediaRenderingStop", "onMediaRenderingStart"), heard.subList(0, 3));

        assertTrue(view.toggleProgressController(true));
        TextView time = view.findViewById(IdRes.tv_time);
        assertEquals(View.VISIBLE, ((View) time.getParent()).getVisibility());
        idle(3000);
        // The text shows position and length as mm:ss, so 3 s into a 10 s video reads 00:03/00:10.
        AppCase.idleUntil(5000, () -> "00:03/00:10".contentEquals(time.getText()));

        SeekBar seek = view.findViewById(IdRes.sb_progress);
        SeekBar.OnSeekBarChangeListener finger = shadowOf(seek).getOnSeekBarChangeListener();
        // The listener's own callbacks stand in for a finger dragging the bar.
        finger.onStartTrackingTouch(seek);
        seek.setProgress(7000);
        Thread.sleep(1500);
        // While the finger holds the bar, playback updates leave 7000 in place.
        idle(0);
        assertEquals(7000, seek.getProgress());
        finger.onStopTrackingTouch(seek);
        idle(0);
        // Letting go seeks the player to the bar's position.
        assertEquals(7000, view.getCurrentPosition());

        View action = view.findViewById(IdRes.btn_action);
        // The button toggles: the first click pauses and the second resumes.
        action.performClick();
        assertFalse(view.isPlaying());
        action.performClick();
        // 3500 ms covers the 3000 ms left after the seek to 7000, so playback completes.
        idle(3500);
        assertEquals("onCompletePlayback", heard.get(heard.size() - 1));
        assertEquals("00:10/00:10", time.getText().toString());

        view.stopPlayback();
        String next = new File(app.getFilesDir(), "ad2.mp4").getPath();
        // A second video of 20000 ms; playback restarts near its start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(next)), new ShadowMediaPlayer.MediaInfo(20000, 100));
        view.setVideoPath(next);
        view.startPlayback();
        idle(200);
        assertTrue(view.isPlaying());
        assertTrue(view.getCurrentPosition() < 1000);
    }

    /**
     * Moves the clock in one step, unlike frame-sized steps.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
