/*
 * Robolectric tests of App's store calls going through Main's billing client, with each answer
 * read as the last line in EngineLog. They check that a search returns the JSON details of every
 * id joined by a slash, that a flow ending without payment reports USER_CANCELED with the product
 * id, and that a paid flow reports state 0 with a token and consumes the purchase.
 */
package biz.gallelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import biz.gallelor.jeansboutiquefriends.Main;

import com.android.billingclient.api.BillingClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Before
    public void start() {
        Robolectric.buildActivity(Main.class).setup();
        EngineLog.clear();
    }

    /**
     * Idles the main looper so the billing callbacks run, then returns the engine's latest
     * callback line.
     */
    static String answer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = EngineLog.lines();
        return lines.get(lines.size() - 1);
    }

    @Test
    public void searchAnswersDetailsOfEachId() throws Exception {
        App.storeSearch("gem100/gem500");
        assertTrue(answer().startsWith("searchCB [{\"productId\":\"gem100\",\"type\":\"inapp\"},"
                + "{\"productId\":\"gem500\",\"type\":\"inapp\"}] ["));
    }

    @Test
    public void unpaidPurchaseAnswersCancelled() throws Exception {
        App.storePurchase("gem100");
        assertEquals("purchaseCB " + BillingClient.BillingResponseCode.USER_CANCELED + " gem100 null null", answer());
    }

    @Test
    public void paidPurchaseAnswersTokenAndIsConsumed() throws Exception {
        // payNextFlow makes the next billing flow end in a purchase; owned being empty afterwards
        // shows it was consumed.
        BillingClient.payNextFlow();
        App.storePurchase("gem500");
        String[] answer = answer().split(" ");
        assertEquals("purchaseCB", answer[0]);
        assertEquals("0", answer[1]);
        assertEquals("gem500", answer[2]);
        assertTrue(answer[3].length() > 0 && !answer[3].equals("null"));
        assertTrue(BillingClient.owned.isEmpty());
    }
}
