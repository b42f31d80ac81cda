/*
 * Robolectric tests of the ad flow as driven through App's static calls, each starting a fresh
 * Main and clearing the engine log. They check that the ad calls do nothing before initAdmob, that
 * the banner is added hidden and toggles its visibility, and that interstitial and rewarded ads
 * are consumed on show and reloaded once the main looper runs. Engine callbacks are checked as
 * text lines in EngineLog.
 */
package biz.gallelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import biz.gallelor.jeansboutiquefriends.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void start() {
        Robolectric.buildActivity(Main.class).setup();
        EngineLog.clear();
    }

    /**
     * Runs all tasks queued on the main looper; the tests call it before checking any effect of
     * App's ad calls.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nothingBeforeInit() throws Exception {
        assertFalse(App.isAvailInterstitial());
        assertFalse(App.isAvailVideo());
        assertFalse(App.showVideo());
        assertFalse(App.isPlayingVideo());
        App.showBannerView(true);
        App.showInterstitial();
        idle();
        // Two children, the game view and the text field, so no banner was added without
        // initAdmob.
        assertEquals(2, App.app.layout.getChildCount());
        assertTrue(EngineLog.lines().isEmpty());
    }

    @Test
    public void bannerShowsAndHides() {
        App.initAdmob("unit");
        idle();
        View banner = App.app.admob.banner;
        assertEquals(App.app.layout, banner.getParent());
        assertEquals(View.GONE, banner.getVisibility());
        App.showBannerView(true);
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        App.showBannerView(false);
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        App.app.freeAdMob();
        assertEquals(null, banner.getParent());
        assertFalse(App.isAvailInterstitial());
    }

    @Test
    public void interstitialLoadsAndShows() {
        App.initAdmob("unit");
        idle();
        assertTrue(App.isAvailInterstitial());
        App.showInterstitial();
        // Running one task lets the show take effect while the reload has not yet delivered, so
        // availability reads false until the next idle.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(App.isAvailInterstitial());
        idle();
        assertTrue(App.isAvailInterstitial());
    }

    @Test
    public void rewardedVideoPlaysAndReportsReward() throws Exception {
        App.initAdmob("unit");
        idle();
        assertTrue(App.isAvailVideo());
        assertTrue(App.showVideo());
        // After one task the video is playing; the following idle lets it be dismissed with the
        // reward earned, giving videoCB 1 and a new load.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(App.isPlayingVideo());
        idle();
        assertFalse(App.isPlayingVideo());
        assertEquals("videoCB 1", EngineLog.lines().get(0));
        assertTrue(App.isAvailVideo());
    }
}
