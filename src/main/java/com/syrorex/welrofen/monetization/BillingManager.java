/*
 * Wraps the Play Billing client for the one subscription product named by
 * Monetization.SKU_MONTHLY, as a process-wide singleton. refresh connects if needed, then loads
 * the product details and queries owned subscriptions. Each path ends in notifyChanged, which
 * reads the stored subscription flag and the cached price and posts them to the registered
 * Listener on the main thread. Purchases started by subscribe come back through onPurchases and,
 * like restored ones, pass through handle, which acknowledges them and stores the flag via
 * Monetization. subscribe needs the product that refresh caches.
 */
package com.syrorex.welrofen.monetization;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * Google Play Billing wrapper for Maria TV.
 *
 * - Product: welrofen_premium (subscription)
 */
public final class BillingManager {

    private static final String TAG = "Billing";

    /**
     * notifyChanged posts every call to the main thread, so implementations may touch views
     * directly.
     */
    public interface Listener {
        /**
         * Called when the local subscription state or price changes.
         *
         * @param hasSubscription whether the user has an active Play subscription
         * @param formattedPrice  formatted price string (e.g. "£4.99") or null if unknown
         * @param message         debug message from Play on failure, or null
         */
        void onChanged(boolean hasSubscription, String formattedPrice, String message);
    }

    private static BillingManager instance;

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BillingClient client;

    /**
     * Null until a product query returns a non-empty list; a failed later query keeps the previous
     * value.
     */
    private ProductDetails product; // cached subscription product

    /**
     * Keeps only the application context, so an Activity passed here is not held by the singleton.
     */
    public static synchronized BillingManager get(Context ctx) {
        if (instance == null) instance = new BillingManager(ctx.getApplicationContext());
        return instance;
    }

    /**
     * One listener at a time; null makes notifyChanged return early.
     */
    private Listener listener;

    private BillingManager(Context app) {
        this.app = app;

        // Purchase updates from launched flows arrive in onPurchases.
        this.client = BillingClient.newBuilder(app)
                .setListener(this::onPurchases)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .enableAutoServiceReconnection()
                .build();
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    /** Connect to Play and refresh product + purchase state. */
    public void refresh() {
        if (client.isReady()) {
            loadProduct();
            queryPurchases();
        } else {
            try {
                client.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult br) {
                        // On setup failure no query runs and the listener gets Play's debug
                        // message.
                        if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            loadProduct();
                            queryPurchases();
                        } else {
                            notifyChanged(br.getDebugMessage());
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            } catch (Throwable t) {
                // A failed startConnection is only logged; the listener is not called.
                Log.w(TAG, "Billing unavailable", t);
            }
        }
    }

    private void loadProduct() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(Monetization.SKU_MONTHLY)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                )).build();

        // A null qr leaves list null, which keeps the cached product.
        client.queryProductDetailsAsync(params, (br, qr) -> {
            List<ProductDetails> list =
                    qr == null ? null : qr.getProductDetailsList();

            if (br.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && list != null
                    && !list.isEmpty()) {
                product = list.get(0);
            }
            // Notifies on failure too, so the screen repaints with whatever price price() can
            // still derive.
            notifyChanged(null);
        });
    }

    /** Ask Play if we already have an active subscription. */
    private void queryPurchases() {
        QueryPurchasesParams pParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        // With isRestore set, handle rewrites the stored flag even to false; a failed query
        // changes nothing.
        client.queryPurchasesAsync(pParams, (br, list) -> {
            if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                handle(list, /*isRestore*/ true);
            }
        });
    }

    /** Return the formatted price of the last pricing phase (e.g. "£4.99"), or null if unknown. */
    public String price() {
        // Takes the last pricing phase of the first offer, so three phases give index 2. A null
        // product, no offers or an empty phase list (index -1) throws and yields null.
        try {
            ProductDetails.PricingPhase finalPhase =
                    product.getSubscriptionOfferDetails()
                            .get(0)
                            .getPricingPhases()
                            .getPricingPhaseList()
                            .get(
                                    product.getSubscriptionOfferDetails()
                                            .get(0)
                                            .getPricingPhases()
                                            .getPricingPhaseList()
                                            .size() - 1
                            );
            return finalPhase.getFormattedPrice();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Kick off the purchase flow from an Activity. */
    public boolean subscribe(Activity activity) {
        // Without a cached offer no flow can be built, so a refresh starts and false is returned
        // for the caller to report.
        if (product == null
                || product.getSubscriptionOfferDetails() == null
                || product.getSubscriptionOfferDetails().isEmpty()) {
            refresh();
            return false;
        }

        // Only the first offer is used, the same one price() reads from.
        ProductDetails.SubscriptionOfferDetails offer =
                product.getSubscriptionOfferDetails().get(0);

        BillingFlowParams flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                        Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(product)
                                        .setOfferToken(offer.getOfferToken())
                                        .build()
                        )
                ).build();

        // Analytics: attempt to purchase
        Analytics.log("purchase_attempted", null);

        // true only means the purchase screen opened; the outcome arrives later in onPurchases.
        BillingResult launchResult = client.launchBillingFlow(activity, flow);
        return launchResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * ITEM_ALREADY_OWNED triggers a purchase query so the owned subscription is restored; a user
     * cancel is silent.
     */
    private void onPurchases(BillingResult br, List<Purchase> list) {
        int code = br.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK) {
            handle(list, /*isRestore*/ false);
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryPurchases();
        } else if (code != BillingClient.BillingResponseCode.USER_CANCELED) {
            notifyChanged(br.getDebugMessage());
        }
    }

    /**
     * Only the subscription product in the PURCHASED state counts as active, so pending purchases
     * grant nothing.
     */
    private void handle(List<Purchase> purchases, boolean isRestore) {
        boolean active = false;

        if (purchases != null) {
            for (Purchase p : purchases) {
                if (!p.getProducts().contains(Monetization.SKU_MONTHLY)) continue;
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // The acknowledgement is asynchronous and its result is only logged; active is
                    // set whether or not it succeeds.
                    if (!p.isAcknowledged()) {
                        AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(p.getPurchaseToken())
                                .build();
                        client.acknowledgePurchase(ack, r -> {
                            Log.i(TAG, "acknowledged: " + r.getResponseCode());
                        });
                    }
                    active = true;
                }
            }
        }

        // A restore always writes the local state; a new purchase only when it is active
        if (isRestore || active) {
            // Example: a restore finding no purchased entry stores false, while a new-purchase
            // callback with only pending items keeps the earlier flag. Storing true also cancels
            // the trial reminder alarms.
            Monetization.setHasActivePlaySubscription(app, active);
            if (active) {
                Analytics.log("subscription_active", null);
            }
        }

        notifyChanged(null);
    }

    private void notifyChanged(String debugMsg) {
        // Local copy so a concurrent setListener(null) cannot clear it between the check and the
        // post.
        Listener l = listener;
        if (l == null) return;

        // Read on the calling thread; the posted lambda carries these values to the main thread.
        final boolean hasSub = Monetization.hasActivePlaySubscription(app);
        final String price = price();

        // Deliver on main thread
        main.post(() -> l.onChanged(hasSub, price, debugMsg));
    }
}
