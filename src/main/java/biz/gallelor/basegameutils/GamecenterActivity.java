package biz.gallelor.basegameutils;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;

import biz.gallelor.game.Native;
import biz.gallelor.jeansboutiquefriends.Main;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Activity that owns the Games API client and turns native-side requests, delivered as handler
 * messages, into sign-in, leaderboard, achievement, share and snapshot calls. Requests that need a
 * connection while signed out are stored in pendingAction and replayed after onConnected.
 */
public class GamecenterActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Message codes for handler
	 */
    public static final int MSG_TOGGLE_SIGN_IN = 0;
    public static final int MSG_SUBMIT_SCORE = 1;
    public static final int MSG_SHOW_LEADERBOARD = 2;
    public static final int MSG_UNLOCK_ACHIEVEMENT = 3;
    public static final int MSG_SHOW_ACHIEVEMENTS = 4;
    public static final int MSG_SHARE = 5;
    public static final int MSG_COMMIT_SNAPSHOT = 6;
    public static final int MSG_OPEN_SNAPSHOT = 7;
    
    
    private static final int REQUEST_ACHIEVEMENTS = 5000;
    private static final int REQUEST_UI = 5001;
    private static final int REQUEST_SIGN_IN_RESOLUTION = 9001;
    private static final int REQUEST_SHARE = 2005;
    
    GoogleApiClient apiClient;

    /**
     * Set when the user asked to sign in; a connection failure is then
     * resolved instead of ignored.
     */
    boolean signInRequested = false;

    /**
     * True while a connection failure resolution is in progress.
     */
    boolean resolvingError = false;
    
    /**
     * Keeps the player's name
     */
    String playerName = null;
    
    /**
     * Pending leaderboard to show (if it was requested but we weren't connected
     * yet and the user needed to be signed in.)
     */
    String pendingLeaderboardId;
    
    /**
     * Pending data to be committed (either to be saved, or was requested but we weren't connected
     * yet and the user needed to be signed in.)
     */
    byte[] pendingSnapshotData;


    /**
     * Messages for handler
     */
    MessageHandler handler = new MessageHandler(this);
    
    /**
     * Action to be taken as soon as we are signed in:
     * 0 none, 1 show leaderboard, 2 show achievements, 3 commit snapshot, 4 open snapshot.
     */
    int pendingAction = 0;

    /**
     * Snapshots
     * 	- snapshotName constant is used for all Game Snapshots.
     */
    String snapshotName = "snapshotName";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        buildApiClient();
    }

    private void buildApiClient(){
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .a(Games.e)
                .a(Games.d)
                .build();
    }
	
	/**
     * Handles the APIClient connected event: loads the player's name and
     * runs any pending action.
     */
	@Override
	public void onConnected(Bundle hint) {
    	//load player's name
        Player player = Games.q.b(apiClient);
        // With no player available the name stays null, and getPlayerName returns null.
        if (player == null) {
            playerName = null;
        } else {
            playerName = player.d();
        }
        
        // if we have a pending action, take it now
        runPendingAction();
        
		// native callback
        Native.nativeSigninCB(1);
	}
	
    @Override
    public void onConnectionSuspended(int cause) {
    	apiClient.connect();
	}

    /**
     * Handles the APIClient connection failure by attempting to resolve the error
     * we got, but only if the user asked to sign in and no resolution is running yet.
     */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only resolve once per user request: signInRequested is consumed here, so later failures
        // are ignored until signIn is called again.
        if (!resolvingError) { // Not resolved yet and user wants to sign-in : 
            if (signInRequested) {
                // If we haven't previously tried to resolve the error, reset the flag and try to resolve it.
                signInRequested = false;
                resolvingError = true;

                // A false return means no resolution activity was started, so the flag is reset to
                // allow a later attempt.
                if (!ResolutionHelper.resolveConnectionFailure(this, apiClient, connectionResult, REQUEST_SIGN_IN_RESOLUTION,
                        "다시 시도하니, 또 에러가 나네")) {
                    // If that didn't work reset resolvingError.
                    resolvingError = false;
                }
            }
        }
	}
	
    /**
     * Called when an activity we launched exits, giving us the requestCode we started it with,
     * the resultCode it returned, and any additional data from it.
     * 
     * If the requestCode is REQUEST_SIGN_IN_RESOLUTION, we try to connect the apiclient again.
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both flags are cleared whatever the result, so the next failure is only resolved after a
		// new sign-in request.
		if (requestCode == REQUEST_SIGN_IN_RESOLUTION) {
			signInRequested = false;
			resolvingError = false;
			
			if (resultCode == RESULT_OK) {
				// resolve succeeded. Try connecting again.
				apiClient.connect();
			}
			else {
				// notify the native side of the sign-in failure
                Native.nativeSigninCB(0);
			}
		}
		else if (requestCode == REQUEST_UI) {
			if (resultCode != RESULT_OK){
				// On this result code the client is dropped. onStart then skips connecting, and
				// signIn rebuilds the client.
				if (resultCode == 10001)
					apiClient = null;
			}
		}
		else if (requestCode == REQUEST_SHARE)
		{
            if (resultCode == RESULT_OK)
            {
                Native.nativeFBPublishCB(1);
            }
            else
            {
                Native.nativeFBPublishCB(0); // failure
            }
		}
	}
	
	/*
	 * Android App life cycle: onStart(), onStop(), onDestroy() connect and disconnect the API client
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (apiClient != null)
			apiClient.connect();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		
		// Disconnect only if connected.
		if (apiClient != null && apiClient.isConnected()) 
			apiClient.disconnect();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        
        if (apiClient != null && apiClient.isConnected()) 
           apiClient.disconnect();
	}
	
    /**
     * Start the sign-in flow.
     */
    public void signIn() {
        // check if sign-client was build  
        if (apiClient==null)
        	buildApiClient();
        
    	// Must be set before connecting so that a failure from this connect is resolved.
    	signInRequested = true;
        apiClient.connect();
    }
    
    /**
     * Sign out by disconnecting the APIClient.
     */
    public void signOut() {
        signInRequested = false;
        // With no client (never built, or dropped after a reconnect-required result) there is
        // nothing to sign out of.
        if (apiClient == null)
            return;
        Games.e(apiClient);
        if(apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    
    /**
     * Check the apiClient
     * 
     * @return True if we're connected to the play services. False othewise.
     */
    private boolean isApiConnected(){
    	return (apiClient != null && apiClient.isConnected());
    }
    
    /**
     * Returns the player's name loaded when the client connected, or null.
     */

    String getPlayerName() {
    	return playerName;
	}
    
    /**
     * Displays leaderboard UI.
     */
    public void showAllLeaderboards() {
    	startActivityForResult(Games.l.a(apiClient), REQUEST_UI);
    }

    /**
     * Displays leaderboard for the specified leaderboard ID.
     */
    public void showLeaderboard(String id) {
        startActivityForResult(Games.l
                .a(apiClient, id),
                REQUEST_UI);
    }
    
    /** 
     * Submit new Scoring results to a specific leaderboard
     * @param id
     * 		the leaderboard specific id
     * @param score
     * 		the new score to submit
     */
    public void submitScore(String id,int score) {
    	Games.l
        .a(apiClient, id, score);
    }


    //////////////////////    Achievement APIs. //////////////////////
    /** 
     * Display the All achievements Fragment progress.
     */
    public void showAchievements() {
    	startActivityForResult(Games.i
                    .a(apiClient),
                    REQUEST_UI);	
    }
    
    /** 
     * Unlocks the achievement with the given ID.
     */
    void unlockAchievement(String id) {
    	Games.i.c(apiClient, id);
    }
    
    /** 
     * Increment achievement
     */
    void incrementAchievement(String id, int numSteps) {
    	Games.i.a(apiClient, id, numSteps);
    }
	

    /**
     * Send a message.
     *
     * @param what The 'what' value to pass in to {@link android.os.Message}
     * @param str The 'string' value to pass in to {@link android.os.Message}
     */
    public void sendMessage(int what, final String str) {
        Message msg = new Message();
        msg.what = what;
        // Copies the string, so a null str throws NullPointerException here.
        msg.obj = new String(str);
        handler.sendMessage(msg);
    }

    // The bytes are kept in pendingSnapshotData; the message only carries 'what'
    public void sendMessageWithBytes(int what, final byte[] snapshot)
    {
        Message msg = new Message();
        msg.what = what;
        // A null snapshot leaves the previous pendingSnapshotData in place, so the later commit
        // reuses older bytes.
        if(snapshot != null) {
            // android java deep clone
            int length = snapshot.length;
            pendingSnapshotData = new byte[length];
            for(int i = 0; i < length; i++)
                pendingSnapshotData[i]= snapshot[i];
        }
        handler.sendMessage(msg);
    }

    public void dispatchMessage(Message msg){
        switch (msg.what) {
            case MSG_TOGGLE_SIGN_IN:
                // The payload is a decimal string: "0" signs out and any other number signs in. A
                // non-numeric string throws NumberFormatException here.
                if(Integer.parseInt((String)msg.obj) == 0){
                    signOut();
                }else{
                    // Clearing pendingAction means a plain sign-in request drops any show or
                    // snapshot request still waiting for a connection.
                    pendingAction = 0;
                    signIn();
                }
                break;

            case MSG_SUBMIT_SCORE:
                if(isApiConnected())
                {
                    String payload = (String)msg.obj;
                    // Payload format is "id/score", for example "board1/250" gives id "board1" and
                    // score 250. A missing '/' throws ArrayIndexOutOfBoundsException.
                    String[] data = payload.split("/");// id score
                    submitScore(data[0], Integer.parseInt(data[1]));
                }
                break;

            case MSG_SHOW_LEADERBOARD:
                String id = (String)msg.obj;
                if(isApiConnected()) {
                    if (id.equals("all"))
                        showAllLeaderboards();
                    else
                        showLeaderboard(id);
                }
                else{
                    // Remember the leaderboard and sign in; runPendingAction replays this request
                    // from onConnected.
                    pendingAction = 1;
                    pendingLeaderboardId = id;
                    signIn();
                }
                break;
                //////////////////////////////    Achievement messages. ////////////////////////////////////////////
            case MSG_UNLOCK_ACHIEVEMENT:
                if(isApiConnected()) {
                    String payload = (String)msg.obj;
                    // Payload format is "id/steps". A steps value of -1 unlocks the achievement
                    // outright, and any other value increments it by that many steps.
                    String[] data = payload.split("/");// id steps
                    int numSteps = Integer.parseInt(data[1]);
                    if(numSteps == -1){
                        // HINT: Unlock achievements in the Game Center
                        unlockAchievement(data[0]);
                    }
                    else{
                        // HINT: Increment achievements in the Game Center
                        incrementAchievement(data[0], numSteps);
                    }
                }
                break;
            case MSG_SHOW_ACHIEVEMENTS:
                if(isApiConnected()){
                    showAchievements();
                }else{
                    pendingAction = 2;
                    signIn();
                }
                break;
                /////////////////////////////    Social messages. /////////////////////////////////////////////////
            case MSG_SHARE:
            {
                String payload = (String)msg.obj;
                // Payload format is "destination@fileName@text". A file name of "null" shares the
                // text instead of an image. Fewer than three parts throws
                // ArrayIndexOutOfBoundsException.
                String[] message = payload.split("@");
                share(message[0],// destination
                        message[1],// file name
                        message[2]);// text
            }
            break;

            ///////////////////////////// Save/restore game   ///////////////////////////////////
            case MSG_COMMIT_SNAPSHOT:
                if(isApiConnected()){
                    // Data comes from pendingSnapshotData, filled by sendMessageWithBytes, because
                    // the message itself carries no bytes.
                    commitSnapshot(pendingSnapshotData);
                }else{
                    pendingAction = 3;
                    signIn();
                }
                break;
            case MSG_OPEN_SNAPSHOT:
                if(isApiConnected()){
                    openSnapshot();
                }else{
                    pendingAction = 4;
                    signIn();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Replays the stored request as a fresh message so it goes through the same connected check.
     * Any value other than 1 to 3 is treated as open snapshot. The commit branch dereferences
     * pendingSnapshotData, so it must be non-null by then; the open branch passes a null one on.
     * The action is cleared afterwards in every case.
     */
    void runPendingAction() {
        if (pendingAction != 0) {
            if (pendingAction == 1) {
                sendMessage(MSG_SHOW_LEADERBOARD, pendingLeaderboardId);
            } else if (pendingAction == 2) {
                sendMessage(MSG_SHOW_ACHIEVEMENTS, "none");
            }else if (pendingAction == 3) {
                // Copy first, because sendMessageWithBytes overwrites pendingSnapshotData with its
                // argument.
                int length = pendingSnapshotData.length;
                byte[] snapshot = new byte[length];

                for(int i = 0; i < length; i++)
                    snapshot[i]= pendingSnapshotData[i];

                sendMessageWithBytes(MSG_COMMIT_SNAPSHOT, snapshot);

            } else if (pendingSnapshotData == null) {
                sendMessageWithBytes(MSG_OPEN_SNAPSHOT, null);
            } else {
                int length = pendingSnapshotData.length;
                byte[] snapshot = new byte[length];

                for(int i = 0; i < length; i++)
                    snapshot[i]= pendingSnapshotData[i];

                sendMessageWithBytes(MSG_OPEN_SNAPSHOT, snapshot);
            }
    	}
        pendingAction = 0;
    }
      
    /////////// PNG image /////////////

    void saveBitmap(Bitmap bitmap,String filename) {  
        File file = new File(filename);
        try (OutputStream fout = new FileOutputStream(file)) {
        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
        	fout.flush();
        } catch (Exception e){
        		e.printStackTrace();
        }
    }
    
    void saveDataImage (int [] data,int width,int height,int pixelWidth,String filename)
    {
    	// loadpixels values to bitmap
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// stride = pixel width
		bitmap.setPixels(data, 0, pixelWidth, 0, 0, width, height);

		// Files are read from and written to the root of external storage, using the given name as
		// a relative path.
		String filepath = Environment.getExternalStorageDirectory() + "/"+filename;

		saveBitmap(bitmap, filepath);
		// Safe to recycle because saveBitmap has finished writing synchronously.
		bitmap.recycle();
    }
    
    /**
     * Start new share action with spicified file name or some text or image
     * @param dest
     * 		name of destination application
     * @param fileName
     * 		name of the file|image, or "null" to share text
     * @param text
     * 		some additional text information
   */
    
    void share(String dest, String fileName, String text){
        if(fileName.equals("null"))
        	shareText(dest, text);
        else{
        	String filepath = Environment.getExternalStorageDirectory() + "/"+fileName;
        	shareImage(dest, filepath);
        }
    }
	
    
	/** share some text with an external app
	 */
	void shareText(String dest, String content)
	{
		try{
	       	Intent intent = new Intent(Intent.ACTION_SEND);
	    	intent.setType("text/plain");
	    	List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(intent, 0) ;
	    	if(!resInfo.isEmpty())
	    	{
	    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    		intent.putExtra(Intent.EXTRA_TEXT, content);
	    		for(ResolveInfo info : resInfo)
	    		{
	    			// Match is a substring test on lowercased names, so dest should be lowercase.
	    			// The first matching app is launched directly, otherwise a chooser is shown.
	    			if(info.activityInfo.packageName.toLowerCase(Locale.ENGLISH).contains(dest) || info.activityInfo.name.toLowerCase(Locale.ENGLISH).contains(dest))
	    			{
	    				intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    			    intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
	    			    // Started from Main.main, so the result is delivered to that activity's
	    			    // onActivityResult.
	    			    Main.main.startActivityForResult(intent, REQUEST_SHARE);
	    			    return;
	    			}
	    		}
                Main.main.startActivityForResult(Intent.createChooser(intent, "Select app to share"), REQUEST_SHARE);
	    	}
		}catch(Exception e){
			 Log.e("VM","Exception while sending image on"+ dest+" " + e.getMessage());
		}
	}
	
	/**
	 * Share image with external as exists for file with path [filepath]
	 * @param dest
	 * 		name of the destination application
	 * @param filepath
	 * 		path of the saved file
	 */
	void shareImage(String dest, String filepath)
	{
		 try{
			 Intent intent = new Intent(Intent.ACTION_SEND);
			 intent.setType("image/png");
			 List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(intent, 0) ;
			 if(!resInfo.isEmpty()){
				 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				 intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(filepath)));
				for(ResolveInfo info : resInfo)
				 {
					if(info.activityInfo.packageName.toLowerCase(Locale.ENGLISH).contains(dest) || info.activityInfo.name.toLowerCase(Locale.ENGLISH).contains(dest))
					{
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
					    intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
					    Main.main.startActivityForResult(intent, REQUEST_SHARE);
						return;
					}
				 }
				// Create new chooser ...
				Main.main.startActivityForResult(Intent.createChooser(intent, "Select app to share"), REQUEST_SHARE);
			 }
		 }catch(Exception e){
			  Log.e("VM","Exception while sending image on"+ dest+" " + e.getMessage());
		 }
	}
	
    /**
     * The third argument, false, means the snapshot is not created if it is missing.
     */
    void openSnapshot(){
        // open the named snapshot; the result goes to SnapshotOpenCallback.
        Games.u.a(apiClient, snapshotName, false)
                .a(new SnapshotOpenCallback(this));
    }

    // Perform snapshot write in background thread.
    void commitSnapshot(byte[] saveBytes){
        new SnapshotCommitTask(this, saveBytes).execute();
    }
}
