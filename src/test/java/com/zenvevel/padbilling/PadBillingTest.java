package com.zenvevel.padbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Drives PadBilling as the game's scripts do and reads what the game receives from the Unity stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public class PadBillingTest {

    // PadBilling keeps its first instance for the whole sandbox, so the key stays the same too.
    private static final KeyPair KEYS = keys();
    /**
     * The X.509 encoding of the public key in Base64, the form PadBilling.start receives as its
     * key argument.
     */
    private static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

    private UnityPlayerActivity game;

    @Before
    public void start() throws Exception {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PadBilling.start(game, "Store", PUBLIC_KEY);
        // Drains the ready message from this start, so tests count only their own messages.
        messages();
    }

    @Test
    public void everyStartAnswersReady() throws Exception {
        // Starting twice more on the existing instance must still answer ready with code 0 each
        // time: two calls give two messages.
        PadBilling.start(game, "Store", PUBLIC_KEY);
        PadBilling.start(game, "Store", PUBLIC_KEY);
        List<JSONObject> m = messages();
        assertEquals(2, m.size());
        for (JSONObject e : m) { assertEquals("ready", e.getString("type")); assertEquals(0, e.getInt("code")); }
    }

    @Test
    public void queryProductsListsItemsAndMissingIds() throws Exception {
        // Ids are trimmed and empty entries skipped, so this asks for gems_100 and not_sold only.
        // gems_100 is in the catalogue at 990000 micros, which is 0.99 × 1,000,000 in USD, and
        // not_sold is reported as missing.
        PadBilling.queryProducts(" gems_100, ,not_sold ");
        JSONObject e = only(messages());
        assertEquals("products", e.getString("type"));
        JSONObject item = e.getJSONArray("items").getJSONObject(0);
        assertEquals(1, e.getJSONArray("items").length());
        assertEquals("gems_100", item.getString("id"));
        assertEquals("$0.99", item.getString("price"));
        assertEquals(990000L, item.getLong("micros"));
        assertEquals("USD", item.getString("currency"));
        assertEquals("not_sold", e.getJSONArray("missing").getString(0));

        // Input with no real ids sends no message at all, not an empty products reply.
        PadBilling.queryProducts(" , ");
        assertTrue(messages().isEmpty());
    }

    @Test
    public void purchaseFailsWhenNotQueriedOrNotPaid() throws Exception {
        // No test in this class queries no_ads, and PadBilling's state outlives a single test, so
        // it stays unknown here and the purchase fails with code 4 (ITEM_UNAVAILABLE).
        PadBilling.purchase("no_ads");   // no test queries no_ads
        assertFailed(4);
        PadBilling.queryProducts("gems_100");
        messages();
        // gems_100 is now known, but nothing was paid, so the stub answers USER_CANCELED and the
        // game gets failed with code 1.
        PadBilling.purchase("gems_100");
        assertFailed(1);
    }

    @Test
    public void paidPurchaseIsVerifiedOwnedAndFinished() throws Exception {
        PadBilling.queryProducts("gems_550");
        messages();
        // Signed over the very JSON it carries, so this purchase must come back verified.
        String good = purchaseJson("tok-1");
        pay(good, good);
        PadBilling.purchase("gems_550");
        JSONObject update = only(messages());
        assertEquals("update", update.getString("source"));
        assertTrue(update.getJSONArray("items").getJSONObject(0).getBoolean("verified"));
        // The signature covers a body naming gems_100 while the purchase carries gems_550, so it
        // does not match and the purchase is still owned but marked unverified.
        pay(purchaseJson("tok-2"), purchaseJson("tok-2").replace("gems_550", "gems_100"));
        PadBilling.purchase("gems_550");
        // Drains tok-2's update so that queryPurchases' reply is the only message.
        messages();

        PadBilling.queryPurchases();
        JSONObject owned = only(messages());
        assertEquals("query", owned.getString("source"));
        JSONArray items = owned.getJSONArray("items");
        // Both purchases stay owned, in the order bought, because the stub's owned list keeps
        // insertion order.
        assertEquals(2, items.length());
        assertEquals("tok-1", items.getJSONObject(0).getString("token"));
        assertTrue(items.getJSONObject(0).getBoolean("verified"));
        assertFalse(items.getJSONObject(1).getBoolean("verified"));

        // Expected codes trace the stub: tok-1 with false gives 0 and leaves it owned, since tok-1
        // with true then still gets 0. The first true on tok-2 gives 0 and removes it, so the
        // second gets 8 (ITEM_NOT_OWNED).
        PadBilling.finish("tok-1", false);
        PadBilling.finish("tok-1", true);
        PadBilling.finish("tok-2", true);
        PadBilling.finish("tok-2", true);
        List<JSONObject> m = messages();
        int[] codes = {0, 0, 0, 8};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("finished", m.get(i).getString("type"));
            assertEquals(codes[i], m.get(i).getInt("code"));
            assertEquals(i < 2 ? "tok-1" : "tok-2", m.get(i).getString("token"));
        }
    }

    /**
     * Always a gems_550 purchase; purchaseState 1 is Play Billing's PURCHASED and quantity is one.
     */
    private static String purchaseJson(String token) {
        return "{\"orderId\":\"GPA." + token + "\",\"productId\":\"gems_550\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":1,\"quantity\":1}";
    }

    /** Hands the stand-in the purchase that the next billing flow answers, signed over signedJson. */
    private static void pay(String json, String signedJson) throws Exception {
        // SHA1withRSA over the UTF-8 bytes of signedJson, Base64-encoded. Passing a different
        // signedJson than json gives a signature that fails verification.
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(KEYS.getPrivate());
        s.update(signedJson.getBytes(StandardCharsets.UTF_8));
        // paid is static and package-private in another package, so it is reached by reflection
        // and set with a null instance.
        Field paid = BillingClient.class.getDeclaredField("paid");
        paid.setAccessible(true);
        paid.set(null, new Purchase(json, Base64.getEncoder().encodeToString(s.sign())));
    }

    private static void assertFailed(int code) throws Exception {
        JSONObject e = only(messages());
        assertEquals("failed", e.getString("type"));
        assertEquals(code, e.getInt("code"));
    }

    private static JSONObject only(List<JSONObject> m) {
        assertEquals(1, m.size());
        return m.get(0);
    }

    private static List<JSONObject> messages() throws Exception {
        ShadowLooper.idleMainLooper();
        List<JSONObject> m = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Unity")) {
            // Every Unity log must be a call to the game object and method PadBilling was started
            // with; any other message fails the test.
            assertTrue(i.msg, i.msg.startsWith("Store.OnBillingMessage "));
            m.add(new JSONObject(i.msg.substring("Store.OnBillingMessage ".length())));
        }
        ShadowLog.clear();
        return m;
    }

    /**
     * Wraps the checked exceptions so the key pair can be made in a static field initializer.
     */
    private static KeyPair keys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
