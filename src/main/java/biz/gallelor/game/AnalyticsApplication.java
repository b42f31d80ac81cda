/*
 * Builds a Google Analytics tracker on the application object and sends events through it.
 * onCreate(Activity, id) has the activity's application build its tracker once and then sends a
 * first hit on that tracker. onStart and onStop report the activity's visibility to
 * GoogleAnalytics. send records category, action and label events on this instance's own tracker
 * field.
 */
package biz.gallelor.game;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
	Tracker tracker=null;

	public void onCreate(Activity act, String trackingId){
		// Builds the application's tracker first; the local variable hides the field.
		((AnalyticsApplication) act.getApplication()).analyticsID(trackingId);
		Tracker tracker = ((AnalyticsApplication) act.getApplication()).tracker;
			
	    tracker.b(trackingId);
		tracker.send(new com.google.android.gms.analytics.p().a());
	}

	// activity life cycle must be maintained please.
	public void onStart(Activity act) {
        GoogleAnalytics.getInstance(act.getApplicationContext()).reportActivityStart(act);
	}
	
	public void onStop(Activity act) {
        GoogleAnalytics.getInstance(act.getApplicationContext()).reportActivityStop(act);
	}
	
	// Local Analytics settings.
	private void analyticsID(String analyticsID)
	{
		// Returns once a tracker exists, so repeated calls keep the first tracker even if a
		// different id is passed.
		if (tracker != null) return;
	
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.newTracker(analyticsID);
		tracker.a(true);
		tracker.e(true);
		tracker.b(true);
	}
	
	// tracking events inside the application
	public void send(String category, String action, String label)
	{
		// Uses this instance's field, which only analyticsID on this same instance sets.
		tracker.send(
			 new HitBuilders.EventBuilder()
				.setCategory(category)  
				.setAction(action)
				.setLabel(label)
				.build());
	}
}
