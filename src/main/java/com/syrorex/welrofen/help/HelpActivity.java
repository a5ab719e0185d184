/*
 * Shows a fixed help text combined with notice strings from resources, and turns web and email
 * addresses in it into tappable links. When Consent reports that privacy options are required, it
 * appends a privacy-choices line and makes the text view open those options on tap.
 */
package com.syrorex.welrofen.help;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrorex.welrofen.R;
import com.syrorex.welrofen.ads.Consent;

public class HelpActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        setContentView(R.layout.activity_help);
        TextView tv = findViewById(R.id.text);
        tv.setText(
                "Welcome to WelroFen\n\n" +
                        "• Dashboard tiles launch features separately or together.\n" +
                        "• Search finds channels, opens web pages, or routes to Maps.\n" +
                        "• Calls tile hands off to your preferred video/call apps.\n" +
                        "• Settings → Devices: configure IoT base URL.\n\n" +
                        getString(R.string.not_affiliated) + "\n\n" +
                        getString(R.string.ai_notice) + "\n\n" +
                        getString(R.string.privacy_policy) + ": https://studio.example/welrofen-privacy\n" +
                        "Contact: support@studio.example\n"
        );
        // Linkify only scans the text present when it is called, so the line appended below is not
        // turned into a link.
        Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

        if (Consent.privacyOptionsRequired(this)) {
            tv.append("\n" + getString(R.string.privacy_choices));
            // The listener covers the whole text view, so a tap anywhere on it opens the privacy
            // options, not only the appended line.
            tv.setOnClickListener(v -> Consent.showPrivacyOptions(this));
        }
    }
}
