/*
 * Runs a hologram control screen. On creation it reports the first attached USB device in the
 * status line, then wires a brightness slider and four command buttons. Each button builds a
 * message from its command name, the typed IP or a local/USB label when the field is blank, and
 * the current brightness, then shows that message as a toast. The status line is shared: the USB
 * report stays until the slider moves.
 */
package com.syrorex.welrofen.hologram;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syrorex.welrofen.R;

import java.util.HashMap;

public class HologramControlActivity extends AppCompatActivity {

    private TextView tvStatus;
    private EditText edIp;
    private SeekBar sbBrightness;
    private Button btnPowerOn, btnPowerOff, btnStartPlaylist, btnStopPlaylist;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_hologram_control);
        setTitle(getString(R.string.hologram_control));

        tvStatus = findViewById(R.id.tvStatus);
        edIp = findViewById(R.id.edHoloIp);
        sbBrightness = findViewById(R.id.sbBrightness);
        btnPowerOn = findViewById(R.id.btnPowerOn);
        btnPowerOff = findViewById(R.id.btnPowerOff);
        btnStartPlaylist = findViewById(R.id.btnStartPlaylist);
        btnStopPlaylist = findViewById(R.id.btnStopPlaylist);

        // Called after the views are bound because it writes into tvStatus.
        detectUsbHologram();

        sbBrightness.setMax(100);
        // The initial value is set before the listener is attached, so it does not fire
        // onProgressChanged and the USB report is not overwritten on launch.
        sbBrightness.setProgress(60);
        sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each progress change replaces the status text, including the USB detection
                // result.
                tvStatus.setText(getString(R.string.brightness_percent_format, progress));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        btnPowerOn.setOnClickListener(v -> sendCommand("POWER_ON"));
        btnPowerOff.setOnClickListener(v -> sendCommand("POWER_OFF"));
        btnStartPlaylist.setOnClickListener(v -> sendCommand("PLAYLIST_START"));
        btnStopPlaylist.setOnClickListener(v -> sendCommand("PLAYLIST_STOP"));
    }

    private void detectUsbHologram() {
        try {
            UsbManager usb = (UsbManager) getSystemService(Context.USB_SERVICE);
            if (usb == null) {
                tvStatus.setText(getString(R.string.usb_not_available));
                return;
            }
            HashMap<String, UsbDevice> devices = usb.getDeviceList();
            // An empty device map means nothing is attached, and the screen shows the no-devices
            // message instead of a device label.
            if (devices == null || devices.isEmpty()) {
                tvStatus.setText(getString(R.string.usb_no_devices));
                return;
            }
            // Only the first attached device is reported
            for (UsbDevice d : devices.values()) {
                // HashMap iteration order is unspecified, so with several devices attached, which
                // one is reported can vary.
                String label = getString(R.string.usb_device_format, d.getVendorId(), d.getProductId());
                tvStatus.setText(label);
                break;
            }
        } catch (Throwable t) {
            // Any throwable during the lookup shows a generic failure message instead of ending
            // the activity.
            tvStatus.setText(getString(R.string.usb_check_failed));
        }
    }

    private void sendCommand(String cmd) {
        // For example, POWER_ON with ip " holo1 " and brightness 60 gives "POWER_ON @ holo1,
        // brightness=60%"; with a blank field it gives "POWER_ON (local/USB), brightness=60%".
        String ip = edIp.getText() == null ? "" : edIp.getText().toString().trim();
        int brightness = sbBrightness.getProgress();
        String msg = cmd + (TextUtils.isEmpty(ip) ? " (local/USB)" : (" @ " + ip)) + ", brightness=" + brightness + "%";
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
