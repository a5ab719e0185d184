/*
 * Subscription screen: it paints at once from the stored subscription flag, then registers as the
 * BillingManager listener and calls refresh, so later state and price updates repaint it through
 * render. One button starts the purchase flow and the other opens the Play Store subscription
 * page. onDestroy removes the listener.
 */
package com.syrorex.welrofen.monetization;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syrorex.welrofen.R;

public class UpgradeActivity extends AppCompatActivity {

    private TextView title;
    private TextView status;
    private Button subscribe;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_upgrade);

        title     = findViewById(R.id.tvTitle);
        status    = findViewById(R.id.tvStatus);
        TextView bullets = findViewById(R.id.tvBullets);
        subscribe = findViewById(R.id.btnMonthly);
        Button annual = findViewById(R.id.btnAnnual);

        // Premium benefits
        bullets.setText(getString(R.string.premium_benefits));
        // The "Annual" button is repurposed for plan management.
        annual.setText(getString(R.string.manage_subscription));

        // Subscribe button starts Play purchase flow; if unavailable, show a message.
        subscribe.setOnClickListener(v -> {
            // false covers both an unloaded product, for which subscribe starts a refresh, and a
            // launch Play did not accept.
            boolean started = BillingManager.get(this).subscribe(this);
            if (!started) {
                Toast.makeText(this, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
            }
        });

        // Open Play Store “manage subscription” for this app
        annual.setOnClickListener(v -> openPlaySubscriptions());

        // Bind to BillingManager updates (state/price)
        BillingManager.get(this).setListener((hasSub, priceStr, message) -> render(hasSub, priceStr));

        // Initial paint + kick a refresh
        render(Monetization.hasActivePlaySubscription(this), null);
        BillingManager.get(this).refresh(); // connects & loads product/purchases

        Analytics.log("upgrade_viewed", null); // event log
    }

    @Override
    protected void onDestroy() {
        // Otherwise the singleton would keep this destroyed activity as its listener and post
        // renders to its views.
        BillingManager.get(this).setListener(null);
        super.onDestroy();
    }

    private void render(boolean hasSub, String price) {
        if (price == null) {
            // Used on the first paint and whenever no price could be read from the product
            // details.
            price = "£4.99";
        }
        if (hasSub) {
            title.setText(R.string.premium_active);
            status.setText(R.string.premium_active_body);
            subscribe.setEnabled(false);
            subscribe.setText(R.string.premium_active);
        } else {
            // trialDaysLeft rounds up, so 1.2 days left shows 2, while 0 picks the ended title.
            int daysLeft = Monetization.trialDaysLeft(this);
            title.setText(daysLeft > 0
                    ? getString(R.string.trial_days_left_title, daysLeft)
                    : getString(R.string.trial_ended_title));

            // The same price fills both terms strings and the button text, so all three match.
            String priceLine = getString(R.string.subscribe_terms, price);
            String privacy = getString(R.string.privacy_policy) + ": https://vendor.example/privacy";

            // Build a compact status block
            status.setText(priceLine
                    + "\n\n" + getString(R.string.subscribe_terms_full, price)
                    + "\n\n" + privacy);

            // Make the URL clickable
            Linkify.addLinks(status, Linkify.WEB_URLS);

            // Re-enabled because the subscribed branch disables it.
            subscribe.setEnabled(true);
            subscribe.setText(getString(R.string.subscribe_price, price));
        }
    }

    private void openPlaySubscriptions() {
        // Builds the Play Store subscription-management link for this product and package.
        Uri uri = Uri.parse(
                "https://play.google.com/store/account/subscriptions?sku="
                        + Monetization.SKU_MONTHLY + "&package=" + getPackageName());

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // Reported with the same message as a failed purchase start.
            Toast.makeText(this, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
        }
    }
}
