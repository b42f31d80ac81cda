/*
 * Connects the game to Play Games services: sign-in, leaderboards, achievements and saved-game
 * snapshots, plus sharing text or an image through other apps. Requests are posted as Messages to
 * AppHandler and carried out in handleMessage. A request that needs an account while the player is
 * signed out is stored as a pending code in actionWhenSignIn, sign-in is started, and doWhenSignIn
 * reposts the request once sign-in succeeds. Byte payloads don't travel in msg.obj but in the
 * shared dataWhenSignIn field, which sendMessage fills and the save case reads. Snapshot loads and
 * saves report to native code through Native.cloudCB, with mode 1 for loads and mode 0 for saves.
 */
package biz.gallelor.game;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import biz.gallelor.jeansboutiquefriends.Main;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class Gamecenter extends AppCompatActivity
{

    /**
     * Holds the bytes of the latest save or load request; sendMessage(int, byte[]) writes it, and
     * the HANDLER_SAVE_DATA case and doWhenSignIn read it.
     */
    byte [] dataWhenSignIn;
    static private final int RC_ACHIEVEMENT_UI = 9003;
    static private final int RC_LEADERBOARD_UI = 9004;
    /**
     * Request code for share launches, which start from Main.main rather than from this activity.
     */
    private static final int RC_SHARE = 2005;
    String leaderboardIdWhenSignIn;
    /**
     * Every save and load uses this one snapshot name, so each save overwrites the same snapshot.
     */
    String snapshotName = "snapshotName";
    /**
     * Static and initially null; set by the player lookup started after a successful sign-in.
     */
    static String playerName;

    public static final int HANDLER_SIGN = 0;
    public static final int HANDLER_SEND_LEADERBOARD = 1;
    public static final int HANDLER_SHOW_LEADERBOARD = 2;
    public static final int HANDLER_SEND_ACHIEVEMENT = 3;
    public static final int HANDLER_SHOW_ACHIEVEMENT = 4;
    public static final int HANDLER_SHARE = 5;
    public static final int HANDLER_SAVE_DATA = 6;
    public static final int HANDLER_CALL_DATA = 7;

    public static final String tag = "Gamecenter";
    /**
     * Shared by callData's failure listener, continuation and completion listener; a false value
     * at completion makes the load be reported as failed.
     */
    boolean resultOfCallData;

    public Gamecenter() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sign-in starts as soon as the activity is created.
        initGC();
    }

    @NonNull
    Activity getActivity() {
        return this;
    }

    /**
     * Set true only by an authenticated sign-in; the handler cases use it to choose between acting
     * and deferring.
     */
    boolean bLogin = false;
    boolean isSignedIn()
    {
        return bLogin;
    }

    /**
     * Pending action codes: 0 none, 1 show leaderboard, 2 show achievements, 3 save data, 4 load
     * data.
     */
    int actionWhenSignIn = 0;
    /**
     * Reposts the pending request; since bLogin is already true, the handler now runs it instead
     * of deferring. The code is reset to 0 in every case, so a deferred request runs at most once
     * per sign-in.
     */
    void doWhenSignIn() {
        if (actionWhenSignIn != 0) {
            if (actionWhenSignIn == 1)
                sendMessage(HANDLER_SHOW_LEADERBOARD, leaderboardIdWhenSignIn);
            else if (actionWhenSignIn == 2)
                sendMessage(HANDLER_SHOW_ACHIEVEMENT, "none");
            else if (actionWhenSignIn == 3) {
                // Copies the stored bytes before posting, because sendMessage copies its argument
                // back into dataWhenSignIn, which the save case then reads.
                int length = dataWhenSignIn.length;
                byte [] param = new byte [length];
                for (int i = 0; i < length; i ++)
                    param[i] = dataWhenSignIn[i];
                sendMessage(HANDLER_SAVE_DATA, param);
            }
            else if (dataWhenSignIn == null)
                sendMessage(HANDLER_CALL_DATA, (byte []) null);
            else {
                int length = dataWhenSignIn.length;
                byte [] param = new byte [length];
                for (int i = 0; i < length; i ++)
                    param[i] = dataWhenSignIn[i];
                sendMessage(HANDLER_CALL_DATA, param);
            }
        }
        actionWhenSignIn = 0;
    }

    void initGC() {
        PlayGamesSdk.initialize(this);
        signIn();
    }

    void signIn() {
        // The listener runs on both success and failure; only an authenticated result marks the
        // player as signed in.
        PlayGames.getGamesSignInClient(getActivity())
         .signIn()
                .addOnCompleteListener(task -> {
         if (task.isSuccessful() && task.getResult().isAuthenticated()) {
             bLogin = true;
             Log.d(tag, "isAuthenticated true");
             // The player lookup is asynchronous and doWhenSignIn below doesn't wait for it, so
             // playerName may still be unset when the pending request runs.
             PlayGames.getPlayersClient(getActivity()).getCurrentPlayer()
             .addOnCompleteListener(task2 -> {
                 // A failed player lookup leaves playerName as it was.
                 if (!task2.isSuccessful()) return;
                 Log.e(tag, "id " + task2.getResult().getPlayerId() + ", name " + task2.getResult().getDisplayName());
                 playerName = task2.getResult().getDisplayName();
             });
             doWhenSignIn();
         }
         else
         {
             // bLogin and the pending code are left as they were, so a later successful sign-in
             // still replays the request.
             Log.e(tag, "isAuthenticated false");
             Log.d(tag, "signIn");
         }
     });
    }

    void signOut() {
    }

    void showLeaderboards() {
        // Only the success path launches the combined leaderboard screen.
        PlayGames.getLeaderboardsClient(this)
                .getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                });
    }

    void showLeaderboards(String leaderboardId) {
        PlayGames.getLeaderboardsClient(this)
                .getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                });
    }

    void sendLeaderboards(String leaderboardId, int score) {
        // The submission task isn't observed, so a failed submit goes unreported.
        PlayGames.getLeaderboardsClient(this)
                .submitScore(leaderboardId, score);
    }

    void showAchievements() {
        PlayGames.getAchievementsClient(this)
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                });
    }

    void unlockAchievement(String achievementId) {
        // Unlocks outright, unlike sendAchievement below, which adds count steps.
        PlayGames.getAchievementsClient(this)
                .unlock(achievementId);
    }

    void sendAchievement(String achievementId, int count) {
        PlayGames.getAchievementsClient(this)
                .increment(achievementId, count);
    }

    static class AppHandler extends android.os.Handler {
        WeakReference<Gamecenter> appReference;

        AppHandler(Gamecenter app) {
            appReference = new WeakReference<Gamecenter>(app);
        }

        public void handleMessage(Message msg) {
            Gamecenter app = appReference.get();
            if (app != null) {
                app.handleMessage(msg);
            }
        }

    }

    /**
     * Built when the activity object is constructed, so it binds to the looper of the constructing
     * thread.
     */
    AppHandler aHandler = new AppHandler(this);
    public void  sendMessage(int msgId, String param) {
        Message msg = new Message();
        msg.what = msgId;
        // The String overload is the one that fills msg.obj, with a copy of param.
        msg.obj = new String(param);
        aHandler.sendMessage(msg);
    }
    /**
     * Leaves msg.obj empty and stores a copy of param in dataWhenSignIn instead; a null param
     * leaves the previous bytes in place.
     */
    public void  sendMessage(int msgId, byte[] param) {
        Message msg = new Message();
        msg.what = msgId;
        if (param != null) {
            dataWhenSignIn = new byte[param.length];
            for (int i = 0; i < param.length; i++)
                dataWhenSignIn[i] = param[i];

        }
        aHandler.sendMessage(msg);
    }

    public void  handleMessage(Message msg) {
        // Leaderboard submits and achievement updates made while signed out are dropped; shows,
        // saves and loads are deferred through actionWhenSignIn.
        switch (msg.what) {
            case HANDLER_SIGN:
            {
                // "0" calls signOut; any other number clears the pending code and starts sign-in
                // again.
                if (Integer.parseInt((String)msg.obj) == 0) {
                    signOut();
                } else {
                    actionWhenSignIn = 0;
                    signIn();
                }
            }
            break;
            case HANDLER_SEND_LEADERBOARD:
            {
                if (!isSignedIn()) return;
                String param = (String)msg.obj;
                // Format is id/score: "board/120" submits 120 to leaderboard "board".
                String[] split = param.split("/");
                sendLeaderboards(split[0], Integer.parseInt(split[1]));
            }
            break;
            case HANDLER_SHOW_LEADERBOARD:
            {
                String leaderboardId = (String)msg.obj;
                if (!isSignedIn()) {
                    actionWhenSignIn = 1;
                    leaderboardIdWhenSignIn = leaderboardId;
                    signIn();
                    break;
                }
                // "all" opens the list of every leaderboard; any other value is taken as a single
                // leaderboard id.
                if (leaderboardId.equals("all"))
                    showLeaderboards();
                else
                    showLeaderboards(leaderboardId);
            }
            break;
            case HANDLER_SEND_ACHIEVEMENT:
            {
                if (!isSignedIn()) return;
                String param = (String)msg.obj;
                String []data = param.split("/");
                int steps = Integer.parseInt(data[1]);
                // A step count of -1 unlocks the achievement; any other count increments it, so
                // "ach/3" adds 3 steps.
                if (steps == -1) {
                    unlockAchievement(data[0]);
                } else {
                    sendAchievement(data[0], steps);
                }
            }
            break;
            case HANDLER_SHOW_ACHIEVEMENT:
                if (!isSignedIn()) {
                    actionWhenSignIn = 2;
                    signIn();
                    break;
                }
                showAchievements();
                break;
            case HANDLER_SHARE: {
                String params = (String) msg.obj;
                // Format is where@file@text, split on "@", so none of the three parts may contain
                // "@".
                String[] split = params.split("@");
                share(split[0], split[1], split[2]);
            }
            break;
            case HANDLER_SAVE_DATA: {
                if (!isSignedIn()) {
                    actionWhenSignIn = 3;
                    signIn();
                    break;
                }
                // Saves from dataWhenSignIn, not msg.obj, so it writes the bytes of the latest
                // byte-array sendMessage.
                saveData(dataWhenSignIn);
            }
            break;

            case HANDLER_CALL_DATA: {
                if (!isSignedIn()) {
                    actionWhenSignIn = 4;
                    signIn();
                    break;
                }
                callData();
            }
            break;

        }
    }

    void saveBitmapImage(Bitmap bm, String filename) {
        File filePath = new File(filename);
        // The stream is closed by try-with-resources; any error is printed and the method returns
        // normally. PNG is lossless, so the quality value 100 doesn't change the output.
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void saveDataImage(int []pixel, int width, int height, int stride, String filename) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // stride is the number of ints per row in pixel and may exceed width; for a 100-pixel-wide
        // image stored in 128-int rows, stride is 128.
        bitmap.setPixels(pixel, 0, stride, 0, 0, width, height);
        saveBitmapImage(bitmap, Environment.getExternalStorageDirectory() + "/" + filename);
        // Recycled right after the write, since the bitmap is used only for it.
        bitmap.recycle();
    }

    void share(String where, String tmpFilename, String text) {  // null 문자열인 경우 text 공유 아닌 경우 image 공유
        if (tmpFilename.equals("null")) {
            shareWithMsg(where, text);
        } else {
            shareWithImg(where, Environment.getExternalStorageDirectory() + "/" + tmpFilename);
        }
    }

    void shareWithImg(String where, String path)
    {
        try{
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            // Lists activities that accept an image/png send; if there are none, nothing is
            // shared.
            List<ResolveInfo> resInfo =  getPackageManager().queryIntentActivities(intent, 0);
            if(!resInfo.isEmpty())
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The file is exposed through FileProvider with the package name plus
                // ".fileprovider" as authority, and the read grant lets the receiving app open it.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path)));
                for (ResolveInfo info : resInfo) {
                    // where is compared with the lowercased package and activity names but isn't
                    // lowercased itself, so it must be given in lower case; the first match is
                    // launched directly.
                    if (info.activityInfo.packageName.toLowerCase(Locale.ENGLISH).contains(where) || info.activityInfo.name.toLowerCase(Locale.ENGLISH).contains(where)) {
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                        Main.main.startActivityForResult(intent, RC_SHARE);
                        return;
                    }
                }
                // With no match, the system chooser lets the user pick the target app.
                Intent chooser = Intent.createChooser(intent, "Select app to share");
                Main.main.startActivityForResult(chooser, RC_SHARE);
            }
        }catch(Exception e){
            Log.e("VM","Exception while sending image on" + where + " "+ e.getMessage());
        }
    }

    void shareWithMsg(String where, String text)
    {
        try{
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // Same lookup as shareWithImg, but for text/plain; the text goes in EXTRA_TEXT and no
            // URI grant is needed.
            List<ResolveInfo> resInfo =  getPackageManager().queryIntentActivities(intent, 0);
            if(!resInfo.isEmpty())
            {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.putExtra(Intent.EXTRA_TEXT, text);

                for (ResolveInfo info : resInfo) {
                    if (info.activityInfo.packageName.toLowerCase(Locale.ENGLISH).contains(where) || info.activityInfo.name.toLowerCase(Locale.ENGLISH).contains(where)) {
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                        Main.main.startActivityForResult(intent, RC_SHARE);
                        return;
                    }
                }
                Intent chooser = Intent.createChooser(intent, "Select app to share");
                Main.main.startActivityForResult(chooser, RC_SHARE);
            }
        }catch(Exception e){
            Log.e("VM","Exception while sending image on" + where + " "+ e.getMessage());
        }
    }

    void callData() {
        // Checked again because the handler can call this after a deferral.
        if (!isSignedIn()) return;
        PlayGames.getSnapshotsClient(this)
                .open(snapshotName, false)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        resultOfCallData = false;
                    }
                })
                .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                    @Override
                    public byte[] then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                        Snapshot snapshot = task.getResult().getData();
                        try {
                            // Set before reading; an IOException sets it back to false and returns
                            // null.
                            resultOfCallData = true;
                            return snapshot.getSnapshotContents().readFully();
                        } catch (IOException e) {
                            resultOfCallData = false;
                            return null;
                        } finally {
                            // The snapshot is discarded in finally on both paths, so a load never
                            // writes anything back.
                            PlayGames.getSnapshotsClient(Gamecenter.this).discardAndClose(snapshot);
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(@NonNull Task<byte[]> task) {
                        // A false flag or a failed task reports mode 1 with null; otherwise the
                        // bytes read are passed on.
                        if (!resultOfCallData || !task.isSuccessful()) {
                            Native.cloudCB(1, null);
                            return;
                        }
                        Native.cloudCB(1, task.getResult());
                    }
                });
    }

    /**
     * The listeners below capture data, so replacing dataWhenSignIn with a new array later doesn't
     * change what this save writes.
     */
    void saveData(byte []data) {
        if (!isSignedIn()) return;

        SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(this);
        // true creates the snapshot if it doesn't exist yet.
        snapshotsClient.open(snapshotName, true)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Native.cloudCB(0, null);
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        // A failed open was reported by the failure listener; a conflict is
                        // reported here as a failed save.
                        if (!task.isSuccessful()) return;
                        // A conflict is reported as a failed save and leaves the snapshot
                        // unwritten.
                        if (task.getResult().isConflict()) {
                            Native.cloudCB(0, null);
                            return;
                        }
                        Snapshot snapshot = task.getResult().getData();
                        snapshot.getSnapshotContents().writeBytes(data);
                        // An empty metadata change, so only the contents are updated.
                        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().build();
                        snapshotsClient.commitAndClose(snapshot, metadataChange)
                                .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                    @Override
                                    public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                        if (task.isSuccessful()) {
                                            // Success is reported with the bytes of "success"; a
                                            // failed commit passes null.
                                            Native.cloudCB(0, "success".getBytes());
                                        } else {
                                            Native.cloudCB(0, null);
                                        }
                                    }
                                });
                    }
                });
    }
}
