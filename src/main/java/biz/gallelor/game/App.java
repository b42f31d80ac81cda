/*
 * Bridges static calls from game code to Android UI and ad work on a single App instance. Each
 * static entry point posts a Message with a numeric code and a string parameter to AppHandler, and
 * handleMessage later runs the matching action on that handler's thread. The constructor must run
 * before any static method, because they all go through the static app field it sets. A hidden
 * text field built once in setEditText is shown and hidden by the keyboard messages, and a
 * progress spinner is created on first use. Local notifications are scheduled through AlarmManager
 * and posted by LocalNotificationReceiver when the alarm fires.
 */
package biz.gallelor.game;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import biz.gallelor.jeansboutiquefriends.Main;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class App {
    /**
     * Created during field initialization with Handler's no-argument constructor, so it binds to
     * the looper of the thread that constructs App, and every queued action runs there.
     */
    AppHandler aHandler = new AppHandler(this);
    /**
     * True while the text field is open; only the open and close keyboard cases of handleMessage
     * change it.
     */
    public boolean keyboard = false;
    /**
     * The last constructed instance; the static entry points dereference it without a null check.
     */
    static App app;
    Main main;
    RelativeLayout layout;
    TextField edit;
    ProgressBar indicator;
    public static final int HANDLER_OPEN_IME_KEYBOARD = 2;
    public static final int HANDLER_REOPEN_IME_KEYBOARD = 3;
    public static final int HANDLER_CLOSE_IME_KEYBOARD = 4;
    public static final int HANDLER_IAP_SEARCH = 5;
    public static final int HANDLER_IAP_PURCHASE = 6;
    public static final int HANDLER_ACTIVITYINDICATOR = 7;
    public static final int HANDLER_KILLACTIVITY = 8;
    public static final int HANDLER_BANNER_SHOW = 13;
    public static final int HANDLER_INTERSTITIAL = 14;
    public static final int HANDLER_VIDEO_INIT = 15;
    public static final int HANDLER_VIDEO_SHOW = 16;
    /**
     * Null until a HANDLER_VIDEO_INIT message is handled, and null again after freeAdMob; the
     * static ad methods test it before posting, so they do nothing meanwhile.
     */
    iAdmob admob = null;

    static class AppHandler extends Handler {
        /**
         * Weak, so a queued message doesn't keep App alive; a message arriving after App has been
         * collected is dropped.
         */
        WeakReference<App> appReference;

        AppHandler(App app) {
            appReference = new WeakReference<App>(app);
        }

        public void handleMessage(Message msg) {
            App app = appReference.get();
            if (app != null) {
                app.handleMessage(msg);
            }
        }

    }

    public App(Main main, RelativeLayout layout) {
        // Keeps the display on while this window is shown.
        main.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        app = this;
        this.main = main;
        this.layout = layout;
        // Builds the hidden field and adds it to layout before any keyboard message can reach
        // edit.
        setEditText(layout);
    }

    /**
     * Posts a notification with the app's name as title and type as text in second seconds; a
     * later one with the same id replaces it.
     */
    public static void addLocalNotification(int second, String id, String type) {
        Context context = app.main.getApplicationContext();
        // The data URI carries id, so intents with different ids aren't equal for PendingIntent
        // matching even though all use request code 0; with the same id, FLAG_UPDATE_CURRENT
        // refreshes the extras and the alarm set below replaces the earlier one.
        Intent intent = new Intent(context, LocalNotificationReceiver.class)
                .setData(Uri.fromParts("notification", id, null))
                .putExtra("id", id)
                .putExtra("type", type);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The delay is widened to long before multiplying; for second 60 the alarm fires at the
        // current wall-clock time plus 60000 ms and may wake the device.
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + second * 1000L, pending);
    }

    /**
     * Target of the alarm intent; it builds and posts the notification when the broadcast arrives.
     */
    public static class LocalNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            // Channels exist only from API 26; creating the "local" channel again on later
            // broadcasts keeps a single channel with that id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel("local", name, NotificationManager.IMPORTANCE_DEFAULT));
            }
            Notification notification = new NotificationCompat.Builder(context, "local")
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(name)
                    .setContentText(intent.getStringExtra("type"))
                    .build();
            // The tag is the id and the numeric id is always 0, so a notification with the same id
            // replaces the one already shown.
            manager.notify(intent.getStringExtra("id"), 0, notification);
        }
    }

    /**
     * Maps the locale's language code: "ko" gives 1, "ja" gives 2, and any other language gives 0.
     */
    public static int getLanguage() {
        String lang = app.main.getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("ko")) {
            return 1;
        } else if (lang.equals("ja")) {
            return 2;
        }
      return 0;
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    public static String getRegion() {
        // The locale's country code can be an empty string when the locale has none.
        return app.main.getApplicationContext().getResources().getConfiguration().locale.getCountry();
    }


    public static String getGVersion() {
        return "known_version";
    }

    public static String getVersion() {
        return "known_version";
    }

    public static String getMin() {
        return "None";
    }

    public static void startActivity(Activity ac, Intent intent) {
        try {
            // Any exception from the launch, such as no activity matching the intent, is swallowed
            // and the call returns normally.
            ac.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Opens the text field with text and the soft keyboard, or closes both; the text is passed
     * along as msg.obj.
     */
    static void  showEditText(boolean show, String text) {
        // Only the open case reads msg.obj; on close the text isn't used.
        app.sendMessage(show ? HANDLER_OPEN_IME_KEYBOARD : HANDLER_CLOSE_IME_KEYBOARD, text);
    }

    static void  storeSearch(String text) {
        app.sendMessage(HANDLER_IAP_SEARCH, text);
    }

    static void  storePurchase(String text) {
        app.sendMessage(HANDLER_IAP_PURCHASE, text);
    }

    /**
     * The parameter travels as msg.obj; numeric options are sent as "0" or "1" strings and parsed
     * back in handleMessage.
     */
    public void sendMessage(int msgId, Object param) {
        Message msg = new Message();
        msg.what = msgId;
        msg.obj = param;
        aHandler.sendMessage(msg);
    }

    public void  handleMessage(Message msg) {
        // Runs on the handler's looper; an unknown code matches no case and does nothing.
        switch (msg.what) {
            case HANDLER_OPEN_IME_KEYBOARD:
                edit.setText((String)msg.obj);
                edit.setVisibility(View.VISIBLE);
                edit.requestFocus();
                // showSoftInput acts on a focused view, so focus is requested first; SHOW_IMPLICIT
                // asks for the keyboard without forcing it.
                inputMethodManager().showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                keyboard = true;
                break;
            case HANDLER_CLOSE_IME_KEYBOARD:
                // The keyboard is hidden with the field's window token before GONE removes the
                // field from the layout.
                inputMethodManager().hideSoftInputFromWindow(edit.getWindowToken(), 0);
                edit.setVisibility(View.GONE);
                keyboard = false;
                break;
            case HANDLER_ACTIVITYINDICATOR:
                // Parses back the "0" or "1" string built by showActivityIndicator.
                app._showActivityIndicator(Integer.parseInt((String)msg.obj));
                break;
            case HANDLER_KILLACTIVITY:
                main.killActivity();
                break;
            case HANDLER_IAP_PURCHASE:
                main.popPurchaseDlg((String)msg.obj);
                break;
            case HANDLER_IAP_SEARCH:
                main.storeSearch((String)msg.obj);
                break;
            case HANDLER_VIDEO_INIT:
                app._initAdmob((String)msg.obj);
                break;
            case HANDLER_BANNER_SHOW:
                // Parses back the "0" or "1" string built by showBannerView.
                app._showBannerView(Integer.parseInt((String)msg.obj));
                break;
            case HANDLER_INTERSTITIAL:
                app._showInterstitial();
                break;
            case HANDLER_VIDEO_SHOW:
                app._showVideo();
                break;
        }
    }

    InputMethodManager inputMethodManager() {
        return (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    static void initAdmob(String key) {
        app.sendMessage(HANDLER_VIDEO_INIT, key);
    }

    void _initAdmob(String key) {
            admob = new iAdmob(key);
    }

    public void pauseAdmob(boolean pause) {
        if (admob != null) {
            admob.pause(pause);
        }
    }

    /**
     * Returns without posting when no ad wrapper exists; true is sent as "1" and false as "0".
     */
    static void showBannerView(boolean show) {
        if (app.admob == null)
            return;
        app.sendMessage(HANDLER_BANNER_SHOW, show ? "1" : "0");
    }

    void _showBannerView(int show) {
        admob.showBannerView(show);
    }

    /**
     * Queried directly on the caller's thread rather than through the handler.
     */
    static boolean isAvailInterstitial() {
        if (app.admob == null)
            return false;
        return app.admob.isAvailInterstitial();
    }

    static void showInterstitial() {
        if (app.admob == null)
            return;
        app.sendMessage(HANDLER_INTERSTITIAL, null);
    }

    void _showInterstitial() {
        admob.showInterstitial();
    }

    /**
     * Checks availability on the caller's thread and returns true once the show message is queued,
     * before the video has actually started.
     */
    static boolean showVideo() {
        if (!isAvailVideo())
            return false;
        app.sendMessage(HANDLER_VIDEO_SHOW, null);
        return true;
    }

    void _showVideo() {
        admob.showVideo();
    }

    static boolean isAvailVideo() {
        if (app.admob == null)
            return false;
        return app.admob.isAvailable();
    }

    static boolean isPlayingVideo() {
        if (app.admob == null)
            return false;
        return app.admob.isPlayingVideo();
    }

    /**
     * Clearing admob makes later static ad calls return early until a new init message arrives.
     */
    public void freeAdMob() {
        if (admob != null) {
            admob.free();
            admob = null;
        }
    }

    class TextField extends androidx.appcompat.widget.AppCompatEditText {

        public TextField(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TextField(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyPreIme (int keyCode, KeyEvent event) {
            // Consumes the Back key-down before the input method sees it, so Back doesn't close
            // the keyboard while the field has focus.
            if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
                return true;
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }

    void setEditText(RelativeLayout layout) {

        edit = new TextField(main);

        edit.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        LayoutParams editLayoutParam = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        edit.setLayoutParams(editLayoutParam);

        // NO_EXTRACT_UI keeps the input method from switching to full-screen extract editing, and
        // DONE sets the action key.
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Empty text returns true, which consumes DONE and leaves the field and keyboard
                // open; non-empty text posts the close message and returns false so default
                // handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String current = v.getText().toString();
                    if (current.length() == 0)
                        return true;
                    App.showEditText(false, current);
                    return false;
                }
                return false;
            }
        });

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        InputFilter[] fArray = new InputFilter[2];
        // The filter sees only the inserted text, not the whole field. If that text has any
        // character outside ASCII letters and digits, returning "" drops the entire insertion,
        // while null keeps it as is: typing "ab1" is accepted, and pasting "ab 1" inserts nothing.
        // A deletion has an empty source, which also gets "", so deleting still works.
        fArray[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern mPattern=Pattern.compile("^[a-zA-Z0-9]+$");
                Matcher matcher = mPattern.matcher(source);
                if(!matcher.matches()){
                    return "";
                }
                return null;
            }
        };
        // Caps the field at 14 characters; filters run in array order, so the character check sees
        // the input first.
        fArray[1] = new InputFilter.LengthFilter(14);

        edit.setFilters(fArray);

        layout.addView(edit);
        // Added once and hidden; the keyboard messages afterwards only toggle its visibility.
        edit.setVisibility(View.GONE);
    }

    public static void showActivityIndicator(int showIndicator) {
        // Any nonzero value is sent as "1", so 2 and -1 both show the spinner.
        app.sendMessage(HANDLER_ACTIVITYINDICATOR, showIndicator != 0 ? "1" : "0");
    }

    public static void killActivity() {
        app.sendMessage(HANDLER_KILLACTIVITY, null);
    }

    private void _showActivityIndicator(int showIndicator) {
        // Created on the first call and added centred in layout; later calls only change
        // visibility, and only 1 makes it visible.
        if (indicator == null) {
            indicator = new ProgressBar(main);
            indicator.setIndeterminate(true);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            layout.addView(indicator, params);
        }
        indicator.setVisibility(showIndicator == 1 ? View.VISIBLE : View.GONE);
    }

}
