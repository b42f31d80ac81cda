package biz.gallelor.jeansboutiquefriends;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import biz.gallelor.game.App;
import biz.gallelor.game.Gamecenter;
import biz.gallelor.game.Native;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher activity: shows the native engine's game view, passes the activity's life cycle,
 * touches and keys on to Native, and runs the store for App.
 */
public class Main extends Gamecenter implements PurchasesUpdatedListener {
    public static Main main;
    App app;
    GameView view;
    BillingClient billingClient;
    /** Product of the billing flow under way, for a flow that ends without a purchase. */
    String purchaseId;

    /**
     * Draws the game through Native on the GL thread and passes touches on: one pointer as
     * Native.key, several as Native.keyMulti.
     */
    static class GameView extends GLSurfaceView implements GLSurfaceView.Renderer {
        GameView(Context context) {
            super(context);
            setRenderer(this);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Native.resize(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            Native.render();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // With one pointer, the engine gets only the masked action and that pointer's
            // coordinates.
            int count = event.getPointerCount();
            if (count == 1) {
                Native.key(event.getActionMasked(), event.getX(), event.getY());
                return true;
            }
            // index holds pointer ids, not positions, so they may skip. For example, two fingers
            // can give ids [0,3].
            int[] index = new int[count];
            float[] x = new float[count];
            float[] y = new float[count];
            for (int i = 0; i < count; i++) {
                index[i] = event.getPointerId(i);
                x[i] = event.getX(i);
                y[i] = event.getY(i);
            }
            // The masked action drops the pointer index. A second finger down arrives as 5
            // (ACTION_POINTER_DOWN) with no index.
            Native.keyMulti(event.getActionMasked(), count, index, x, y);
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first: iAdmob builds its banner and loads ads on Main.main.
        main = this;
        // The game view is the layout's first child; views App adds later are drawn above it.
        RelativeLayout layout = new RelativeLayout(this);
        view = new GameView(this);
        layout.addView(view);
        setContentView(layout);
        app = new App(this, layout);
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        // The connection result is not acted on, and there is no reconnect on disconnect.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Called last, after the view, App and the billing client exist. It passes the APK path
        // and the files directory.
        Native.init(getApplicationInfo().sourceDir, getFilesDir().getAbsolutePath());
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
        Native.resume();
        app.pauseAdmob(false);
    }

    @Override
    protected void onPause() {
        // This mirrors onResume: the engine pauses before the GL thread stops, and super runs
        // last.
        Native.pause();
        view.onPause();
        app.pauseAdmob(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Native.free();
        app.freeAdMob();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Native.windowFocusChanged(hasFocus ? 1 : 0);
    }

    /**
     * super is not called, so back never finishes the activity itself; the engine decides, and may
     * call killActivity.
     */
    @Override
    public void onBackPressed() {
        Native.keyBack();
    }

    public void killActivity() {
        finish();
    }

    /**
     * Splits ids on "/": "gem100/gem500" gives two ids. All are queried as one-time in-app
     * products.
     */
    SkuDetailsParams products(String query) {
        return SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(query.split("/")))
                .setType(BillingClient.SkuType.INAPP).build();
    }

    /**
     * query holds product ids joined by "/"; Native.searchCB gets a JSON array of their details
     * and the details themselves.
     */
    public void storeSearch(String query) {
        billingClient.querySkuDetailsAsync(products(query), (billingResult, details) -> {
            StringBuilder json = new StringBuilder("[");
            for (SkuDetails detail : details) {
                // "[" has length 1, so a comma goes in only before the second and later entries.
                if (json.length() > 1)
                    json.append(',');
                json.append(detail.getOriginalJson());
            }
            json.append(']');
            // The objects come in the same order as the JSON entries.
            Native.searchCB(json.toString().getBytes(StandardCharsets.UTF_8), details.toArray());
        });
    }

    /**
     * Starts the billing flow for one product; the store answers onPurchasesUpdated, and a product
     * the store does not know gets Native.purchaseCB with ITEM_UNAVAILABLE.
     */
    public void popPurchaseDlg(String id) {
        billingClient.querySkuDetailsAsync(products(id), (billingResult, details) -> {
            if (details == null || details.isEmpty()) {
                Native.purchaseCB(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, id, null, null);
                return;
            }
            // Kept so onPurchasesUpdated can name the product when the flow ends without a
            // purchase list.
            purchaseId = id;
            BillingResult result = billingClient.launchBillingFlow(this,
                    BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
            // A flow that does not launch is reported here with its code.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                Native.purchaseCB(result.getResponseCode(), id, null, null);
        });
    }

    /**
     * Each purchase goes to Native.purchaseCB with state 0 and is consumed when that returns true;
     * a cancelled or failed flow gives its response code and no token.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // purchaseId is the product of the last popPurchaseDlg, or null if none was started.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            Native.purchaseCB(billingResult.getResponseCode(), purchaseId, null, null);
            return;
        }
        for (Purchase purchase : purchases) {
            // Only the first product of each purchase is passed on. Unconsumed purchases stay
            // owned, and the consume result is ignored.
            if (Native.purchaseCB(0, purchase.getSkus().get(0), purchase.getPurchaseToken(), purchase))
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        (consumeResult, token) -> { });
        }
    }
}
