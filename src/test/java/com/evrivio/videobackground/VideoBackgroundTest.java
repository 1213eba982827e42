/*
 * Drives the VideoBackground plugin through the Host bridge and checks three things: the VideoView
 * it places in the activity's content, the bridge replies, and the playback state that
 * Robolectric's shadow records. Replies use Cordova's encoding: S or F, then 1 or 0 for a kept
 * callback, then the status (1 OK, 9 ERROR), the callback id, and the typed message. Callback ids
 * count this Host's calls, so "VideoBackground3" is the third call of a test. Replies that come
 * from the watcher's timer thread are fetched by sleeping in real time and then polling.
 */
package com.evrivio.videobackground;

import static com.evrivio.example.Host.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.evrivio.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** VideoBackground as the page's script drives it through Cordova's host. */
@RunWith(RobolectricTestRunner.class)
public class VideoBackgroundTest {
    private static final int SECURE = 0x80; // SurfaceControl.SECURE

    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh activity and a
     * callback counter that starts again at 1.
     */
    private final Host host = new Host();

    /**
     * Returns the first VideoView directly under the content view, or null when none is attached;
     * the stop and reload tests rely on that null.
     */
    private VideoView video() {
        ViewGroup content = (ViewGroup) host.content();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof VideoView) {
                return (VideoView) content.getChildAt(i);
            }
        }
        return null;
    }

    private String play(String url, boolean loop) {
        return host.call("VideoBackground", "play", "[\"" + url + "\"," + loop + "]");
    }

    /** Waits for the watcher's next replies from its timer thread. */
    private String nextTicks() throws InterruptedException {
        String reply = "";
        // Gives up after 100 rounds of 20 ms, about two seconds, and then returns an empty string;
        // each round runs due UI work before it polls.
        for (int i = 0; i < 100 && reply.isEmpty(); i++) {
            Thread.sleep(20);
            host.idle(0);
            reply = host.poll();
        }
        return reply;
    }

    private void assertTheTimerRepliesNoMore() throws InterruptedException {
        // Gives a timer that is still running 300 ms of real time to queue a reply, so an empty
        // poll afterwards shows the timer has stopped.
        Thread.sleep(300);
        host.idle(0);
        assertEquals("", host.poll());
    }

    private static boolean looping(VideoView video) {
        // The plugin's prepared listener sets up whichever player it is handed, so passing it a
        // fresh MediaPlayer and reading isLooping shows the loop flag it applies.
        MediaPlayer player = new MediaPlayer();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return player.isLooping();
    }

    @Test
    public void playPutsTheAssetVideoBehindTheWebView() {
        // This is the first call of the test, so the callback id is 1, and S01 means success with
        // OK status and no kept callback.
        assertEquals(replies("S01 VideoBackground1 sOK"), play("file:///android_asset/www/video/intro.mp4", true));

        VideoView video = video();
        ViewGroup content = (ViewGroup) host.content();
        // The video at index 0 and the web view at index 1 put the video behind the page, and the
        // transparent background of 0 lets it show through.
        assertEquals(0, content.indexOfChild(video));
        assertEquals(1, content.indexOfChild(host.webView));
        assertEquals(0, shadowOf(host.webView).getBackgroundColor());
        assertEquals("android.resource://" + host.activity.getPackageName() + "/www/video/intro",
                shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Masking mSurfaceFlags with SECURE shows whether the video's surface was marked secure;
        // an asset video must be.
        assertEquals(SECURE, (int) ReflectionHelpers.getField(video, "mSurfaceFlags") & SECURE);
        assertTrue(looping(video));
    }

    @Test
    public void lobbyVideoIsNotSecureAndOtherUrlsStayAsGiven() {
        // A URL outside the assets is expected unchanged, with no secure flag, and with loop false
        // passed through to the player.
        play("https://localhost/lobby/loop.mp4", false);

        VideoView video = video();
        assertEquals("https://localhost/lobby/loop.mp4", shadowOf(video).getVideoURIString());
        assertEquals(0, (int) ReflectionHelpers.getField(video, "mSurfaceFlags") & SECURE);
        assertFalse(looping(video));
    }

    @Test
    public void secondPlayIsRefusedWhileOnePlays() {
        play("https://localhost/a.mp4", true);
        VideoView first = video();

        // As the second call, the refusal has callback id 2; F09 is ERROR status with no kept
        // callback, and the first view stays in place.
        assertEquals(replies("F09 VideoBackground2 scannot play:already has a video playing"),
                play("https://localhost/b.mp4", true));
        assertEquals(first, video());
    }

    @Test
    public void pauseAndResumeNeedAVideo() {
        // Both calls fail before any video exists and use ids 1 and 2, so after play takes id 3
        // the pause and resume calls are 4 and 5.
        assertEquals(replies("F09 VideoBackground1 sno video playing"), host.call("VideoBackground", "pause", "[]"));
        assertEquals(replies("F09 VideoBackground2 sno video playing"), host.call("VideoBackground", "resume", "[]"));
        play("https://localhost/a.mp4", true);

        assertEquals(replies("S01 VideoBackground4 sOK"), host.call("VideoBackground", "pause", "[]"));
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video()).getCurrentVideoState());
        assertEquals(replies("S01 VideoBackground5 sOK"), host.call("VideoBackground", "resume", "[]"));
        assertEquals(ShadowVideoView.START, shadowOf(video()).getCurrentVideoState());
    }

    @Test
    public void stopRemovesTheVideoAndEndsTheTicks() throws InterruptedException {
        play("https://localhost/a.mp4", true);
        host.call("VideoBackground", "watch", "[]");

        // The watch call took id 2 and is still running, so the stop is id 3; the timer must end
        // along with the removed view.
        assertEquals(replies("S01 VideoBackground3 sOK"), host.call("VideoBackground", "stop", "[]"));
        assertNull(video());
        assertTheTimerRepliesNoMore();
        assertEquals(replies("F09 VideoBackground4 salready stopped"), host.call("VideoBackground", "stop", "[]"));
        play("https://localhost/b.mp4", true);
        // After a new play, watch gets no immediate refusal, which shows that stop cleared the old
        // watcher.
        assertEquals("", host.call("VideoBackground", "watch", "[]"));
    }

    @Test
    public void watchTicksThePositionInSecondsUntilCompletion() throws InterruptedException {
        assertEquals(replies("F09 VideoBackground1 sthere are no video current playing"),
                host.call("VideoBackground", "watch", "[]"));
        play("https://localhost/a.mp4", false);
        // Seeking to 2500 ms means the first tick should report 2.5 seconds.
        video().seekTo(2500);

        // This is call 3 and replies nothing at once because its ticks come later under id 3; the
        // repeat is call 4 and is refused.
        assertEquals("", host.call("VideoBackground", "watch", "[]"));
        assertEquals(replies("F09 VideoBackground4 salready has watcher"), host.call("VideoBackground", "watch", "[]"));
        // S11 keeps the callback so the page goes on receiving ticks; startsWith allows for
        // several ticks having queued.
        assertTrue(nextTicks().startsWith(replies("S11 VideoBackground3 n2.5")));

        shadowOf(video()).getOnCompletionListener().onCompletion(null);
        // Ticks may still be queued ahead of the final "stopped" error on id 3, hence endsWith.
        assertTrue(host.poll().endsWith(replies("F09 VideoBackground3 sstopped")));
        assertTheTimerRepliesNoMore();
    }

    /** The app goes to the background and back; the system stops the hidden video and loses its place. */
    private void backgroundAndReturn(VideoView video) {
        // The controller pause and resume run the plugin's lifecycle hooks around a simulated
        // system stop that also rewinds the video to 0.
        host.controller.pause();
        video.pause();
        video.seekTo(0);
        host.controller.resume();
    }

    @Test
    public void returningFromTheBackgroundSeeksBackAndRestartsUnlessTheScriptPaused() {
        play("https://localhost/a.mp4", true);
        VideoView video = video();
        video.seekTo(1500);

        backgroundAndReturn(video);
        // The plugin must have saved 1500 on pause and sought back to it on resume, then restarted
        // playback.
        assertEquals(1500, video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        video.seekTo(2000);
        // When the script itself paused, the position is still restored but the video must stay
        // paused.
        host.call("VideoBackground", "pause", "[]");
        backgroundAndReturn(video);
        assertEquals(2000, video.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void reloadRemovesTheVideoWithoutAReply() {
        play("https://localhost/a.mp4", true);

        // Reload must remove the view without queueing any reply, and the next play, as id 2, must
        // succeed, which shows the playing state was reset.
        host.reload();
        assertNull(video());
        assertEquals("", host.poll());
        assertEquals(replies("S01 VideoBackground2 sOK"), play("https://localhost/b.mp4", true));
    }

    @Test
    public void unknownOrFailingActionsReplyWithTheTag() {
        // An unknown action fails with the plugin's tag in front of the message.
        assertEquals(replies("F09 VideoBackground1 sBACKGROUND_VIDEO: INVALID ACTION"),
                host.call("VideoBackground", "rewind", "[]"));
        // Play with no arguments fails on reading index 0, and the JSON exception's message
        // follows the tag.
        assertEquals(replies("F09 VideoBackground2 sBACKGROUND_VIDEO: Index 0 out of range [0..0)"),
                host.call("VideoBackground", "play", "[]"));
    }
}
