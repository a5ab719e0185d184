/*
 * Screen that sends one projector command per button press through PjLinkClient. Each click reads
 * the host, port and password fields on the UI thread, then on a background thread opens a fresh
 * client, connects, sends the command, closes the connection and posts the projector's reply line
 * or an error message to the status text.
 */
package com.syrorex.welrofen.cinema;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syrorex.welrofen.R;

public class CinemaLinkActivity extends AppCompatActivity {

    private EditText host, port, pass;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cinema_link);
        setTitle(getString(R.string.cinema_link));

        host = findViewById(R.id.edHost);
        port = findViewById(R.id.edPort);
        pass = findViewById(R.id.edPass);
        status = findViewById(R.id.tvStatus);

        Button btnOn = findViewById(R.id.btnOn);
        Button btnOff = findViewById(R.id.btnOff);
        Button btnMute = findViewById(R.id.btnMute);

        btnOn.setOnClickListener(v -> runCmd("on"));
        btnOff.setOnClickListener(v -> runCmd("off"));
        btnMute.setOnClickListener(v -> runCmd("mv")); // mute video
    }

    /**
     * Called once per click. Nothing is kept between calls, so each command uses whatever the
     * fields hold at that moment.
     */
    private void runCmd(String what) {
        final String h = host.getText() == null ? "" : host.getText().toString().trim();
        final String pStr = port.getText() == null ? "4352" : port.getText().toString().trim();
        if (TextUtils.isEmpty(h)) {
            Toast.makeText(this, getString(R.string.enter_projector_ip), Toast.LENGTH_SHORT).show();
            return;
        }
        // A port that does not parse, such as "abc" or an empty field, falls back to 4352. A
        // parsed "0" is also replaced by 4352 in the client constructor.
        int parsed = 4352;
        try { parsed = Integer.parseInt(pStr); } catch (Throwable t) { }
        final int p = parsed;
        final String pw = pass.getText() == null ? "" : pass.getText().toString();

        status.setText(getString(R.string.connecting_ellipsis));
        new Thread(() -> {
            String resultMsg;
            // Try-with-resources closes the socket whether the command succeeds or throws. Any
            // failure, including a projector that asks for a password when none was entered,
            // becomes the error text.
            try (PjLinkClient cli = new PjLinkClient(h, p, pw)) {
                cli.connect();
                final String msg;
                // "on" and "off" switch power. Any other key, which here can only be "mv", turns
                // video mute on.
                switch (what) {
                    case "on": msg = cli.powerOn(); break;
                    case "off": msg = cli.powerOff(); break;
                    default: msg = cli.muteVideo(true);
                }
                resultMsg = msg;
            } catch (Exception e) {
                resultMsg = getString(R.string.error_format, String.valueOf(e.getMessage()));
            }
            final String out = resultMsg;
            runOnUiThread(() -> status.setText(out));
        }).start();
    }
}
