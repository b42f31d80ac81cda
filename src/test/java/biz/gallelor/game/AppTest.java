/*
 * Robolectric tests of App's device services: the text-entry field with its soft keyboard, the
 * busy indicator, scheduled local notifications, and locale and model queries. Each test builds a
 * fresh Main and idles the main looper before checking views.
 */
package biz.gallelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import biz.gallelor.jeansboutiquefriends.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    Main main;

    @Before
    public void start() {
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the soft keyboard state from Robolectric's shadow of the input method service.
     */
    boolean softInputVisible() {
        return shadowOf((InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void textEntryOpensFiltersAndCloses() {
        App.showEditText(true, "abc");
        idle();
        App.TextField edit = App.app.edit;
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("abc", edit.getText().toString());
        assertTrue(App.app.keyboard);
        assertTrue(softInputVisible());

        // A text with a space is rejected as a whole and the field ends empty; pressing done on
        // the empty field keeps it open with the keyboard up.
        edit.setText("ab c");
        assertEquals("", edit.getText().toString());
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertTrue(App.app.keyboard);

        // Longer input is cut, here 20 characters down to the first 14; done with text closes the
        // field and hides the keyboard.
        edit.setText("abcdefghij0123456789");
        assertEquals("abcdefghij0123", edit.getText().toString());
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(View.GONE, edit.getVisibility());
        assertFalse(App.app.keyboard);
        assertFalse(softInputVisible());
    }

    @Test
    public void busyIndicatorShowsAndHides() {
        App.showActivityIndicator(1);
        idle();
        assertEquals(View.VISIBLE, App.app.indicator.getVisibility());
        assertTrue(App.app.indicator.isIndeterminate());
        assertEquals(App.app.layout, App.app.indicator.getParent());
        App.showActivityIndicator(0);
        idle();
        assertEquals(View.GONE, App.app.indicator.getVisibility());
    }

    @Test
    public void localNotificationIsScheduledAndPosted() throws Exception {
        long before = System.currentTimeMillis();
        // A second notification with the same tag replaces the first: one alarm remains, about 30
        // seconds ahead, carrying the later text.
        App.addLocalNotification(60, "daily", "Come back");
        App.addLocalNotification(30, "daily", "Come back now");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The trigger time is bounded by the clock read before scheduling and after it, each plus
        // 30000 ms.
        assertTrue(alarm.getTriggerAtMs() >= before + 30000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 30000);

        // Firing the alarm's pending intent posts the notification under tag daily and id 0, with
        // title Game.
        alarm.operation.send();
        idle();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getNotification("daily", 0);
        assertEquals("Game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void deviceFacts() {
        // Korean gives 1, Japanese 2 and English 0; the region is the locale's country code.
        RuntimeEnvironment.setQualifiers("ko-rKR");
        assertEquals(1, App.getLanguage());
        assertEquals("KR", App.getRegion());
        RuntimeEnvironment.setQualifiers("ja-rJP");
        assertEquals(2, App.getLanguage());
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals(0, App.getLanguage());
        ShadowBuild.setModel("Pixel Test");
        assertEquals("Pixel Test", App.getModel());
    }
}
