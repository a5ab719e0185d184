/*
 * Keypad screen that builds a phone number in a text field and hands it to other apps through
 * system intents. Keypad buttons append their tag text, a delete button trims the last character,
 * and the call and SMS buttons read the field through number(). The contacts and eSIM buttons open
 * system screens. Each launch is wrapped so that a missing handler app shows a toast instead of
 * crashing. An optional "number" extra prefills the field at startup.
 */
package com.syrorex.welrofen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.euicc.EuiccManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class DialerActivity extends AppCompatActivity {

    /**
     * Every click handler reads and writes this field, so it has to be set in onCreate before any
     * button is wired.
     */
    private EditText etNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);

        // Show screen title
        setTitle(getString(R.string.phone));

        etNumber = findViewById(R.id.etNumber);

        // If launched with an initial number, prefill it
        try {
            // Any failure while reading the extra is swallowed, and the field stays as the layout
            // left it.
            Intent in = getIntent();
            String num = in != null ? in.getStringExtra("number") : null;
            if (num != null) {
                etNumber.setText(num);
            }
        } catch (Throwable ignore) {}

        // Twelve keys share one listener; an id missing from the layout is skipped by the null
        // check below.
        int[] dialIds = {
                R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
                R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9,
                R.id.btnStar, R.id.btnHash
        };
        // Appends the tapped key's tag, so the tag on each button in the layout decides what it
        // types, and a key with no tag appends nothing. The cursor then moves to the end so the
        // next digit follows on.
        View.OnClickListener dialListener = v -> {
            CharSequence current = etNumber.getText();
            String cur = current == null ? "" : current.toString();
            Object tagObj = v.getTag();
            String digit = tagObj == null ? "" : (String) tagObj;
            etNumber.setText(cur + digit);
            etNumber.setSelection(etNumber.getText().length());
        };
        for (int id : dialIds) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(dialListener);
            }
        }

        ImageButton btnDel = findViewById(R.id.btnDel);
        if (btnDel != null) {
            // Drops the last character, so "5551" becomes "555"; an empty field is left alone so
            // subSequence never gets a negative end.
            btnDel.setOnClickListener(v -> {
                CharSequence t = etNumber.getText();
                if (t != null && t.length() > 0) {
                    etNumber.setText(t.subSequence(0, t.length() - 1));
                    etNumber.setSelection(etNumber.getText().length());
                }
            });
        }

        Button btnCall = findViewById(R.id.btnCall);
        if (btnCall != null) {
            btnCall.setOnClickListener(v -> {
                // Hands the number to the system dialer
                placeCall(false);
            });
        }

        Button btnSms = findViewById(R.id.btnSms);
        if (btnSms != null) {
            btnSms.setOnClickListener(v -> composeSms());
        }
        Button btnContacts = findViewById(R.id.btnContacts);
        if (btnContacts != null) {
            btnContacts.setOnClickListener(v -> openContacts());
        }
        Button btnEsim = findViewById(R.id.btnEsim);
        if (btnEsim != null) {
            btnEsim.setOnClickListener(v -> openEsimManager());
        }
    }

    /**
     * Blank or whitespace-only text comes back as an empty string, which callers treat as no
     * number.
     */
    private String number() {
        String n = etNumber.getText() == null ? "" : etNumber.getText().toString();
        return n.trim();
    }

    /**
     * A blank number shows a prompt and stops. Otherwise the dialer opens with a tel: URI built
     * from its parts, so the number needs no manual escaping.
     */
    private void placeCall(boolean permissionAlreadyRequested) {
        String n = number();
        if (n.isEmpty()) {
            Toast.makeText(this, getString(R.string.enter_number), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Open system dialer with number pre-filled (user taps Call)
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", n, null));
            startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(this, getString(R.string.no_dialer_available), Toast.LENGTH_SHORT).show();
        }
    }

    private void composeSms() {
        String n = number();
        // A blank number yields "smsto:" with no recipient, so the user picks one in the SMS app;
        // otherwise the number is percent-encoded, e.g. "+1 555" becomes "%2B1%20555".
        Uri uri = Uri.parse("smsto:" + (n.isEmpty() ? "" : Uri.encode(n)));
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        // Empty message body
        i.putExtra("sms_body", "");
        try {
            startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(this, getString(R.string.no_sms_app), Toast.LENGTH_SHORT).show();
        }
    }

    private void openContacts() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(ContactsContract.Contacts.CONTENT_URI);
            startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(this, getString(R.string.contacts_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    private void openEsimManager() {
        // Try to open eSIM manager if supported, else open Wireless settings
        try {
            // The embedded-subscription screen is tried only on API 28 or later with an enabled
            // eSIM service. Any exception falls through to the wireless settings launch below, and
            // a toast appears only if that fails too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                EuiccManager eu = (EuiccManager) getSystemService(Context.EUICC_SERVICE);
                if (eu != null && eu.isEnabled()) {
                    Intent i = new Intent("android.telephony.euicc.action.MANAGE_EMBEDDED_SUBSCRIPTIONS");
                    startActivity(i);
                    return;
                }
            }
        } catch (Throwable ignore) {}
        try {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } catch (Throwable t) {
            Toast.makeText(this, getString(R.string.esim_manager_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only delegates to the superclass; no request codes are handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
