/*
 * Drives the CSJCordova ad plugin through Host against the stub ad SDK, whose loads and renders
 * post to the main looper. Because of that, tests idle the looper after a call before they poll.
 * The Config pins a 360x640 dp xxhdpi screen so that banner pixel sizes are fixed. Rewarded-video
 * tests tap the stub's Skip and Close buttons by their text, and banner tests take the banner to
 * be the content view's last child when that child is a FrameLayout.
 */
package cordova.plugins.ads.csj;

import static com.evrivio.example.Host.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrivio.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** CSJCordova as the page's script and its user drive it through Cordova's host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CSJCordovaTest {
    private final Host host = new Host();

    /**
     * Idling 10 ms runs the stub's posted load callback, so the result is the direct reply joined
     * with anything it queued.
     */
    private String playAD(String slotId) {
        String reply = host.call("CSJCordova", "playAD", "[\"" + slotId + "\"]");
        host.idle(10);
        return reply + host.poll();
    }

    private void showBanner(String adUnitId) {
        assertEquals("", host.call("CSJCordova", "showBanner",
                "[{\"adUnitId\":\"" + adUnitId + "\",\"width\":300,\"height\":75}]"));
    }

    private FrameLayout banner() {
        ViewGroup content = (ViewGroup) host.content();
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof FrameLayout ? (FrameLayout) last : null;
    }

    @Test
    public void startUpSetsTheSdkUpOnceWithTheAppIdAndLabel() {
        playAD("reward-1");
        showBanner("banner-1");

        // The stub logs once per init, so a single entry after both a rewarded load and a banner
        // load shows that the SDK was set up only once.
        assertEquals(1, ShadowLog.getLogsForTag("TTAdSdk").size());
        assertEquals("init appId=5000001 appName=Host Example", ShadowLog.getLogsForTag("TTAdSdk").get(0).msg);
    }

    @Test
    public void rewardedVideoWatchedToTheEndSucceeds() {
        assertEquals("", playAD("reward-1"));
        String screen = host.screen();
        assertTrue(screen, screen.contains("\"Skip\"") && screen.contains("\"Close\""));
        // Idling 5000 ms reaches the stub's VIDEO_MS timer, so the video counts as watched before
        // Close is tapped.
        host.idle(5000);

        host.tap("Close");
        assertEquals(replies("S01 CSJCordova1 sOK"), host.poll());
        screen = host.screen();
        assertTrue(screen, !screen.contains("\"Close\""));
    }

    @Test
    public void rewardedVideoSkippedOrClosedEarlyFails() {
        playAD("reward-1");
        host.tap("Skip");
        host.tap("Close");
        // Skipping and then closing gives -4, and closing before the timer gives -3; the second ad
        // is call 2.
        assertEquals(replies("F09 CSJCordova1 n-4"), host.poll());

        playAD("reward-2");
        host.tap("Close");
        assertEquals(replies("F09 CSJCordova2 n-3"), host.poll());
    }

    @Test
    public void rewardedVideoLoadFailureRepliesOnceWithBothCodes() {
        // An empty slot id makes the stub fail with 40001. The multipart reply holds the number -3
        // and the string "40001,code id is empty", each part prefixed by its length, and idling 10
        // s afterwards must add no second reply.
        assertEquals(replies("F09 CSJCordova1 M3 n-323 s40001,code id is empty"), playAD(""));
        host.idle(10000);
        assertEquals("", host.poll());
    }

    @Test
    public void bannerFillsTheWidthAtTheBottomKeepingItsRatio() {
        showBanner("banner-1");
        host.idle(10);

        FrameLayout banner = banner();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // 1080x1920 px at density 3: 360.5 dp wide, 360.5 / 300 * 75 = 90.125 dp high, top (640.5 - 90.125) * 3.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(1651, params.topMargin);
        TextView ad = (TextView) banner.getChildAt(0);
        assertEquals("AD", ad.getText().toString());
        // The stub sizes its view in whole pixels: 360.5 * 3 = 1081.5 truncates to 1081, and
        // 90.125 * 3 = 270.375 truncates to 270.
        assertEquals(1081, ad.getLayoutParams().width);
        assertEquals(270, ad.getLayoutParams().height);
        assertEquals("", host.poll());
    }

    @Test
    public void bannerShownAgainReplacesThePreviousOne() {
        showBanner("banner-1");
        host.idle(10);
        FrameLayout first = banner();
        showBanner("banner-2");
        host.idle(10);

        // The first container must be detached and the new one must hold a single ad view.
        assertNull(first.getParent());
        assertEquals(1, banner().getChildCount());
    }

    @Test
    public void bannerHiddenBeforeItsRenderStaysEmptyAndDetached() {
        showBanner("banner-1");
        FrameLayout banner = banner();
        // Hiding before the looper runs means the load and render callbacks fire afterwards, and
        // they must add nothing to the removed container.
        assertEquals("", host.call("CSJCordova", "hideBanner", "[]"));
        host.idle(10);

        assertNull(banner.getParent());
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void bannerLoadErrorRemovesTheContainer() {
        // An empty ad unit id makes the stub's load report an error, and the plugin must then
        // detach the container.
        showBanner("");
        FrameLayout banner = banner();
        host.idle(10);

        assertNull(banner.getParent());
    }

    @Test
    public void reloadDetachesTheBanner() {
        showBanner("banner-1");
        host.idle(10);
        FrameLayout banner = banner();

        // Reload must detach the banner without queueing a reply to the page.
        host.reload();
        assertNull(banner.getParent());
        assertEquals("", host.poll());
    }

    @Test
    public void unknownActionIsInvalid() {
        // F07 is Cordova's INVALID_ACTION status with no kept callback, on the first call of the
        // test.
        assertEquals(replies("F07 CSJCordova1 sInvalid action"), host.call("CSJCordova", "refresh", "[]"));
    }
}
