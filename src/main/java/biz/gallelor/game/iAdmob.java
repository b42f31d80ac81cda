/*
 * Wraps AdMob's three ad formats for App: a banner view added to App's layout, plus interstitial
 * and rewarded ads loaded into fields that are cleared once shown. Each show method returns at
 * once while its ad has not loaded; otherwise it shows the ad, nulls the field and starts loading
 * the next one, so the availability checks tell whether a show would do anything. Rewarded state
 * passes from showVideo to its dismiss callback through playingVideo and rewarded, and the result
 * reaches the engine through Native.videoCB. The constructor needs Main.main and App.app.layout to
 * exist already.
 */
package biz.gallelor.game;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import biz.gallelor.jeansboutiquefriends.Main;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * AdMob banner, interstitial and rewarded video for App, shown on Main.main; key is the ad unit id
 * of each format. Created and used on the UI thread.
 */
public class iAdmob {
    /**
     * Ad unit id given to the banner and to every interstitial and rewarded load request.
     */
    String key;
    AdView banner;
    /**
     * Last loaded interstitial; null until onAdLoaded runs and again right after each show.
     */
    InterstitialAd interstitial;
    /**
     * Last loaded rewarded ad; null until onAdLoaded runs and again right after each show.
     */
    RewardedAd video;
    /**
     * True from showVideo until the dismiss callback runs; isPlayingVideo reads it.
     */
    boolean playingVideo = false;
    /**
     * Set by the reward listener during playback, so a video dismissed before the reward is earned
     * reports 0.
     */
    boolean rewarded = false;

    public iAdmob(String key) {
        this.key = key;
        // The banner sits at the bottom of App's layout, loaded at once and hidden until shown.
        banner = new AdView(Main.main);
        banner.setAdSize(AdSize.BANNER);
        banner.setAdUnitId(key);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        App.app.layout.addView(banner, params);
        banner.setVisibility(View.GONE);
        banner.loadAd(new AdRequest.Builder().build());
        // Both full-screen formats start loading here; only onAdLoaded is handled, so a failed
        // load leaves its field null.
        loadInterstitial();
        loadVideo();
    }

    /**
     * Asynchronous: the field is filled only on a successful load, so isAvailInterstitial stays
     * false until then.
     */
    void loadInterstitial() {
        InterstitialAd.load(Main.main, key, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitial = ad;
            }
        });
    }

    void loadVideo() {
        RewardedAd.load(Main.main, key, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                video = ad;
            }
        });
    }

    /**
     * Follows the activity life cycle: true pauses the banner, false resumes it.
     */
    public void pause(boolean pause) {
        if (pause)
            banner.pause();
        else
            banner.resume();
    }

    /**
     * Only 1 shows the banner; any other value, such as 0 or 2, hides it with GONE, which also
     * frees its layout space.
     */
    public void showBannerView(int show) {
        banner.setVisibility(show == 1 ? View.VISIBLE : View.GONE);
    }

    public boolean isAvailInterstitial() {
        return interstitial != null;
    }

    public void showInterstitial() {
        if (interstitial == null)
            return;
        interstitial.show(Main.main);
        // Cleared right after show so a second call cannot show the same ad twice, and a fresh
        // load takes its place.
        interstitial = null;
        loadInterstitial();
    }

    public boolean isAvailable() {
        return video != null;
    }

    /**
     * Plays until the video is dismissed; then Native.videoCB gets 1 if the reward was earned,
     * else 0, and the next video loads.
     */
    public void showVideo() {
        if (video == null)
            return;
        // Attached before show so this ad's dismissal is caught; it reports the reward and then
        // loads the next video.
        video.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                playingVideo = false;
                Native.videoCB(rewarded ? 1 : 0);
                loadVideo();
            }
        });
        playingVideo = true;
        // Reset before each show so a reward from an earlier video is not reported again.
        rewarded = false;
        video.show(Main.main, rewardItem -> rewarded = true);
        video = null;
    }

    public boolean isPlayingVideo() {
        return playingVideo;
    }

    void free() {
        // Releases the banner and detaches it from App's layout; the full-screen ads are left as
        // they are.
        banner.destroy();
        App.app.layout.removeView(banner);
    }
}
