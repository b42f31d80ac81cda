package biz.gallelor.jeansboutiquefriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import biz.gallelor.game.App;
import biz.gallelor.game.EngineLog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    ActivityController<Main> controller;
    Main main;

    @Before
    public void start() {
        EngineLog.clear();
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    @Test
    public void startPassesLifeCycleToEngine() throws Exception {
        // Focus, pause, stop and destroy add windowFocusChanged 1, pause and free; stop adds no
        // line.
        controller.windowFocusChanged(true).pause().stop().destroy();
        assertEquals(Arrays.asList(
                "init " + main.getApplicationInfo().sourceDir + " " + main.getFilesDir().getAbsolutePath(),
                "resume", "windowFocusChanged 1", "pause", "free"), EngineLog.lines());
        ViewGroup layout = (ViewGroup) main.view.getParent();
        // The layout holds the game view first and, at index 1, the text field, added hidden.
        assertTrue(layout.getChildAt(1) instanceof EditText);
        assertEquals(View.GONE, layout.getChildAt(1).getVisibility());
    }

    @Test
    public void rendererPassesSizeAndFrames() throws Exception {
        main.view.onSurfaceChanged(null, 640, 480);
        main.view.onDrawFrame(null);
        assertEquals(Arrays.asList("resize 640 480", "render"), EngineLog.lines().subList(2, 4));
    }

    @Test
    public void touchesReachEngine() throws Exception {
        // One pointer goes to key with the masked action and the coordinates.
        main.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] points = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[0].id = 0;
        ids[1].id = 3;
        points[0].x = 10;
        points[0].y = 20;
        points[1].x = 30;
        points[1].y = 40;
        // A second pointer going down has masked action 5, ACTION_POINTER_DOWN; keyMulti gets the
        // count and the ids, x and y of both pointers, here ids 0 and 3.
        main.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(Arrays.asList("key 0 10 20", "keyMulti 5 2 [0,3] [10,30] [20,40]"), EngineLog.lines().subList(2, 4));
    }

    @Test
    public void backKeyReachesEngine() throws Exception {
        // Back goes to keyBack instead of the default handling, so the activity does not finish.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("keyBack", EngineLog.lines().get(2));
        assertTrue(!main.isFinishing());
    }

    @Test
    public void killActivityFinishesMain() {
        // The idle lets the request run before the check.
        App.killActivity();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
