/*
 * Bridges Google Play in-app billing to a Unity game. Static entry points called from the game
 * queue work onto the activity's UI thread against one shared instance. Every result goes back as
 * a JSON string to the receiver's OnBillingMessage. start must run first to create that instance
 * and connect; until then the other entry points are silently dropped. purchase needs product
 * details that queryProducts has cached, and finish consumes or acknowledges a token from a
 * purchases event, each of whose items carries a local signature check against the optional public
 * key.
 */
package com.zenvevel.padbilling;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play 결제 (Play Billing Library) 브릿지.
 *
 * 공개키를 주면 구매 서명(SHA1withRSA) 을 로컬에서 검증해 결과를 함께 보낸다.
 *
 * 클라이언트→게임(Unity) 메시지는 단일: receiver 의 OnBillingMessage(json). json.type 으로 분기.
 */
public final class PadBilling implements PurchasesUpdatedListener {

    private static final String TAG = "PadBilling";
    private static final String METHOD = "OnBillingMessage";

    /**
     * Set only inside start's UI-thread task and read by run; null means start has not run yet, so
     * calls are dropped.
     */
    private static PadBilling instance;

    private final Activity activity;
    private final BillingClient client;
    /**
     * Unity object name; together with METHOD it is the fixed target of every send.
     */
    private final String receiver;
    /**
     * Trimmed and never null; an empty value makes verify return false for every purchase.
     */
    private final String publicKey;
    // 조회된 productId→ProductDetails. 결제 시작 시 여기서 찾는다.
    private final Map<String, ProductDetails> details = new HashMap<>();

    private interface Step { void run(PadBilling b); }

    /**
     * Reads instance once before posting, so the queued step uses the instance that existed at
     * call time; running on the UI thread keeps it ordered after start's own posted task.
     */
    private static void run(Step s) {
        final PadBilling b = instance;
        if (b == null) return;                         // start 전: 조용히 무시.
        b.activity.runOnUiThread(() -> s.run(b));
    }

    // start — 인스턴스는 한 번만 만들고, 호출마다 연결을 확인한다.
    public static void start(Activity activity, String receiver, String publicKey) {
        activity.runOnUiThread(() -> {
            // Only the first call builds the client, so receiver and publicKey from later start
            // calls are ignored; every call still reaches connect.
            if (instance == null) instance = new PadBilling(activity, receiver, publicKey);
            instance.connect();
        });
    }

    // 결제 시작 — productId(인앱 상품).
    public static void purchase(String productId) { run(b -> b.doPurchase(productId)); }

    // 상품 정보 조회. 쉼표로 구분한 id 목록 "id1,id2".
    public static void queryProducts(String idsCsv) { run(b -> b.doQueryProducts(idsCsv)); }

    // 보유 인앱 구매 조회.
    public static void queryPurchases() { run(PadBilling::doQueryPurchases); }

    // 결제 확정 — 소모품=consume(재구매 가능), 그 외=acknowledge.
    public static void finish(String purchaseToken, boolean consume) { run(b -> b.doFinish(purchaseToken, consume)); }

    private PadBilling(Activity activity, String receiver, String publicKey) {
        this.activity = activity;
        this.receiver = receiver;
        this.publicKey = publicKey == null ? "" : publicKey.trim();
        // Flow results reach onPurchasesUpdated through this listener; pending one-time purchases
        // are allowed, so items may arrive with state PENDING.
        this.client = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
    }

    private void connect() {
        // Already connected: answers ready at once with code OK and an empty message instead of
        // reconnecting, so each start call yields one ready.
        if (client.isReady()) { send(event("ready", BillingClient.BillingResponseCode.OK, "")); return; }
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                boolean ok = r.getResponseCode() == BillingClient.BillingResponseCode.OK;
                // A failed setup is reported as unavailable with the library's response code and
                // debug text.
                send(event(ok ? "ready" : "unavailable", r.getResponseCode(), r.getDebugMessage()));
            }
            @Override public void onBillingServiceDisconnected() {
                send(event("disconnected", BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, ""));
            }
        });
    }

    private void doPurchase(String productId) {
        ProductDetails d = details.get(productId);
        // Details exist only for ids returned by an earlier successful queryProducts, so buying
        // before that query fails with ITEM_UNAVAILABLE and no flow opens.
        if (d == null) { send(event("failed", BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "no product details for " + productId)); return; }   // 캐시 미스 → queryProducts 선행 필요
        BillingFlowParams.ProductDetailsParams.Builder pb =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d);
        // 첫 일회성 오퍼에 토큰이 있으면 지정한다.
        ProductDetails.OneTimePurchaseOfferDetails off = firstOffer(d);
        // The offer token is set only when the first offer has a non-empty one.
        if (off != null && off.getOfferToken() != null && !off.getOfferToken().isEmpty()) {
            pb.setOfferToken(off.getOfferToken());
        }
        List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
        list.add(pb.build());
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(list).build();
        BillingResult r = client.launchBillingFlow(activity, params);
        // Only a failed launch is reported here; after a successful launch the outcome arrives
        // later through onPurchasesUpdated.
        if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            send(event("failed", r.getResponseCode(), r.getDebugMessage()));
        }
    }

    private void doQueryProducts(String idsCsv) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        String csv = idsCsv == null ? "" : idsCsv;
        // Blanks are dropped after trimming, e.g. " a, ,b," yields products a and b; a null or
        // all-blank list returns without sending any event.
        for (String raw : csv.split(",")) {
            String id = raw.trim();
            if (id.isEmpty()) continue;
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build());
        }
        if (products.isEmpty()) return;
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        client.queryProductDetailsAsync(params, (r, res) -> {
            JSONObject e = event("products", r.getResponseCode(), r.getDebugMessage());
            JSONArray items = new JSONArray();
            JSONArray missing = new JSONArray();
            // On an error code the products event is still sent, with empty items and missing
            // arrays.
            if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && res != null) {
                for (ProductDetails d : res.getProductDetailsList()) {
                    // A later query overwrites an id's entry; ids never returned stay absent from
                    // the cache.
                    details.put(d.getProductId(), d);   // 캐시 — doPurchase 가 사용
                    JSONObject it = new JSONObject();
                    put(it, "id", d.getProductId());
                    ProductDetails.OneTimePurchaseOfferDetails off = firstOffer(d);
                    if (off != null) {
                        put(it, "price", off.getFormattedPrice());
                        // Price in millionths of the currency unit, e.g. 1.99 becomes 1990000,
                        // sent as a long.
                        put(it, "micros", off.getPriceAmountMicros()); // int64
                        put(it, "currency", off.getPriceCurrencyCode());
                    }
                    items.put(it);
                }
                // Ids the store could not return are listed under missing rather than items.
                for (UnfetchedProduct up : res.getUnfetchedProductList()) missing.put(up.getProductId());
            }
            put(e, "items", items); put(e, "missing", missing);
            send(e);
        });
    }

    private void doQueryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        // Tagged source query, distinguishing these results from flow results tagged update.
        client.queryPurchasesAsync(params, (r, list) -> send(purchasesEvent("query", r, list)));
    }

    private void doFinish(String token, boolean consume) {
        // Consuming lets the product be bought again, acknowledging keeps it owned; both answer
        // with a finished event echoing the token so the game can match it.
        if (consume) {
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                    (r, t) -> sendFinished(token, r));
        } else {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
                    r -> sendFinished(token, r));
        }
    }

    // PurchasesUpdatedListener — 결제 흐름의 결과(취소 포함).
    @Override
    public void onPurchasesUpdated(BillingResult r, List<Purchase> list) {
        // An OK result with a null list falls to the failed branch, as do cancellations and
        // errors.
        if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            send(purchasesEvent("update", r, list));
        } else {
            send(event("failed", r.getResponseCode(), r.getDebugMessage()));   // CANCELED 포함
        }
    }

    // ===== payload 구성 =====

    /** 구매 목록 → Unity purchases 이벤트. 로컬 서명 검증 결과 포함, 원문은 안 보낸다. */
    private JSONObject purchasesEvent(String source, BillingResult r, List<Purchase> list) {
        JSONObject e = event("purchases", r.getResponseCode(), r.getDebugMessage());
        put(e, "source", source);
        JSONArray arr = new JSONArray();
        if (list != null) for (Purchase p : list) {
            JSONObject it = new JSONObject();
            put(it, "token", p.getPurchaseToken());
            put(it, "orderId", p.getOrderId());
            put(it, "products", new JSONArray(p.getProducts()));
            put(it, "state", p.getPurchaseState());                  // 1=PURCHASED, 2=PENDING
            put(it, "acknowledged", p.isAcknowledged());
            put(it, "quantity", p.getQuantity());
            // Only the verified flag is sent; the original JSON and signature are not included.
            put(it, "verified", verify(p.getOriginalJson(), p.getSignature()));
            arr.put(it);
        }
        put(e, "items", arr);
        return e;
    }

    private static JSONObject event(String type, int code, String message) {
        JSONObject e = new JSONObject();
        // A null message becomes an empty string, so type, code and message are always present.
        put(e, "type", type); put(e, "code", code); put(e, "message", message == null ? "" : message);
        return e;
    }

    private void sendFinished(String token, BillingResult r) {
        JSONObject e = event("finished", r.getResponseCode(), r.getDebugMessage());
        put(e, "token", token);
        send(e);
    }

    private void send(JSONObject e) {
        // The game receives the JSON as a string and branches on its type field.
        UnityPlayer.UnitySendMessage(receiver, METHOD, e.toString());
    }

    private static void put(JSONObject o, String k, Object v) {
        // Null values are stored as JSONObject.NULL so the key still appears; a JSONException is
        // only logged and the key is left out.
        try { o.put(k, v == null ? JSONObject.NULL : v); } catch (JSONException ex) { Log.w(TAG, "json: " + ex.getMessage()); }
    }

    // 첫 일회성 구매 오퍼. 없으면 null.
    private static ProductDetails.OneTimePurchaseOfferDetails firstOffer(ProductDetails d) {
        List<ProductDetails.OneTimePurchaseOfferDetails> l = d.getOneTimePurchaseOfferDetailsList();
        // Returns null when the product has no one-time offers; callers then skip the price fields
        // and the offer token.
        return (l == null || l.isEmpty()) ? null : l.get(0);
    }

    // 구매 서명 로컬 검증 — 공개키가 있을 때만. SHA1withRSA.
    private boolean verify(String originalJson, String signature) {
        // A missing key, JSON or signature counts as unverified rather than as an error.
        if (publicKey.isEmpty() || originalJson == null || signature == null || signature.isEmpty()) return false;
        try {
            // The key is parsed from Base64 X.509 bytes on every call; any decode, key or
            // signature exception is logged and yields false.
            byte[] key = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(pk);
            sig.update(originalJson.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception ex) {
            Log.w(TAG, "signature check failed: " + ex.getMessage());
            return false;
        }
    }
}
