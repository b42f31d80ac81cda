/*
 * Robolectric tests of Gamecenter, driven through sendMessage with a HANDLER code and a string or
 * byte payload, then idling the main looper so the handler runs. They cover sign-in and the player
 * name, leaderboard and achievement submission and screens, sharing to a named app or a chooser,
 * saving a screenshot image, and cloud save and load through snapshots. The Games client classes
 * expose static fields (declined, offline, scores, unlocked, steps) that the tests set or read,
 * and online resets the two flags after each test so later tests start signed in and online. Cloud
 * results appear in EngineLog as cloudCB lines.
 */
package biz.gallelor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import biz.gallelor.jeansboutiquefriends.Main;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GamecenterTest {
    Gamecenter main;
    ShadowActivity shadow;

    @Before
    public void start() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        shadow = shadowOf(main);
        EngineLog.clear();
    }

    @After
    public void online() {
        GamesSignInClient.declined = false;
        PlayersClient.offline = false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInSetsPlayerAndSignsInAgain() {
        // Setup alone signs in, so the name is already set; HANDLER_SIGN with 1 signs in again and
        // reloads it.
        assertTrue(main.isSignedIn());
        assertEquals("Player One", Gamecenter.playerName);
        Gamecenter.playerName = null;
        main.sendMessage(Gamecenter.HANDLER_SIGN, "1");
        idle();
        assertEquals("Player One", Gamecenter.playerName);
        // With players offline the sign-in still holds but the name stays null, so the name comes
        // from a separate player lookup.
        PlayersClient.offline = true;
        Gamecenter.playerName = null;
        main.sendMessage(Gamecenter.HANDLER_SIGN, "1");
        idle();
        assertTrue(main.isSignedIn());
        assertNull(Gamecenter.playerName);
    }

    @Test
    public void scoresAreSubmittedAndShown() {
        // Scores go as id/value, so board/250 records 250 under board.
        main.sendMessage(Gamecenter.HANDLER_SEND_LEADERBOARD, "board/250");
        main.sendMessage(Gamecenter.HANDLER_SHOW_LEADERBOARD, "all");
        // The two show requests start one activity each: one names the board through
        // leaderboardId, the other opens the list of all leaderboards.
        main.sendMessage(Gamecenter.HANDLER_SHOW_LEADERBOARD, "board");
        idle();
        assertEquals(Collections.singletonList(250L), LeaderboardsClient.scores.get("board"));
        assertEquals("board", shadow.getNextStartedActivityForResult().intent.getStringExtra("leaderboardId"));
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", shadow.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void achievementsUnlockIncrementAndShow() {
        // Achievement payloads are id/amount: -1 unlocks first, while 3 records three steps under
        // steps.
        main.sendMessage(Gamecenter.HANDLER_SEND_ACHIEVEMENT, "first/-1");
        main.sendMessage(Gamecenter.HANDLER_SEND_ACHIEVEMENT, "steps/3");
        // A show request opens the achievements screen whatever id it carries, here none.
        main.sendMessage(Gamecenter.HANDLER_SHOW_ACHIEVEMENT, "none");
        idle();
        assertTrue(AchievementsClient.unlocked.contains("first"));
        assertEquals(Integer.valueOf(3), AchievementsClient.steps.get("steps"));
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadow.getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Builds a share target whose activity name is the package name plus .Share, ready to register
     * with the package manager.
     */
    static ResolveInfo target(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        return info;
    }

    @Test
    public void shareTextAndSavedImage() throws Exception {
        // Registers one app for plain text and one for PNG images, so share requests naming them
        // can be matched.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target("com.twitter.android"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/png"), target("com.example.gallery"));
        // Share payloads are target@image@text; twitter matches the registered package and is
        // started directly, while mail matches none and gets a chooser wrapping the same text.
        main.sendMessage(Gamecenter.HANDLER_SHARE, "twitter@null@hello");
        idle();
        Intent text = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.twitter.android", text.getComponent().getPackageName());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));
        main.sendMessage(Gamecenter.HANDLER_SHARE, "mail@null@hello");
        idle();
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // A 2 by 2 all-red image with stride 2 is written to shot.png on external storage and
        // decoded back to check a pixel.
        int[] pixels = new int[4];
        Arrays.fill(pixels, 0xffff0000);
        main.saveDataImage(pixels, 2, 2, 2, "shot.png");
        File file = new File(Environment.getExternalStorageDirectory(), "shot.png");
        assertEquals(0xffff0000, BitmapFactory.decodeFile(file.getPath()).getPixel(1, 1));
        // Naming the saved file sends it as a content Uri with read permission granted, and
        // reading it through the resolver gives the same pixels.
        main.sendMessage(Gamecenter.HANDLER_SHARE, "gallery@shot.png@hello");
        idle();
        Intent image = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.example.gallery", image.getComponent().getPackageName());
        assertEquals("image/png", image.getType());
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(0xffff0000, BitmapFactory.decodeStream(main.getContentResolver().openInputStream(stream)).getPixel(1, 1));
    }

    @Test
    public void cloudSaveAndLoad() throws Exception {
        // The first load finds no snapshot and reports 1 with null; each save reports 0 success,
        // and each later load returns the last saved bytes, level=3 then level=4.
        main.sendMessage(Gamecenter.HANDLER_CALL_DATA, (byte[]) null);
        idle();
        main.sendMessage(Gamecenter.HANDLER_SAVE_DATA, "level=3".getBytes());
        idle();
        main.sendMessage(Gamecenter.HANDLER_CALL_DATA, (byte[]) null);
        idle();
        main.sendMessage(Gamecenter.HANDLER_SAVE_DATA, "level=4".getBytes());
        idle();
        main.sendMessage(Gamecenter.HANDLER_CALL_DATA, (byte[]) null);
        idle();
        assertEquals(Arrays.asList("cloudCB 1 null", "cloudCB 0 success", "cloudCB 1 level=3",
                "cloudCB 0 success", "cloudCB 1 level=4"), EngineLog.lines());
    }

    @Test
    public void cloudLoadWhileSignedOutAndConflictsReachEngine() throws Exception {
        // Main is rebuilt while sign-in is declined, so the first load runs signed out; it still
        // answers cloudCB 1 null, and the save and load after it succeed.
        GamesSignInClient.declined = true;
        main = Robolectric.buildActivity(Main.class).setup().get();
        main.snapshotName = "held";
        EngineLog.clear();
        GamesSignInClient.declined = false;
        main.sendMessage(Gamecenter.HANDLER_CALL_DATA, (byte[]) null);
        idle();
        main.sendMessage(Gamecenter.HANDLER_SAVE_DATA, "a".getBytes());
        idle();
        main.sendMessage(Gamecenter.HANDLER_CALL_DATA, (byte[]) null);
        idle();
        // A second client opens held and keeps it, so the next load answers 1 null and the save
        // answers 0 null; discarding afterwards releases it.
        SnapshotsClient other = new SnapshotsClient();
        Snapshot held = other.open("held", false).getResult().getData();
        main.sendMessage(Gamecenter.HANDLER_CALL_DATA, (byte[]) null);
        idle();
        main.sendMessage(Gamecenter.HANDLER_SAVE_DATA, "b".getBytes());
        idle();
        other.discardAndClose(held);
        assertEquals(Arrays.asList("cloudCB 1 null", "cloudCB 0 success", "cloudCB 1 a",
                "cloudCB 1 null", "cloudCB 0 null"), EngineLog.lines());
    }
}
