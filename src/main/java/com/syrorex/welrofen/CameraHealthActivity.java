/*
 * Shows a live camera preview with switch, record and play buttons, and estimates scene brightness
 * from every preview frame. startCamera opens the camera that matches currentFacing and registers
 * this activity as the preview callback. onPreviewFrame then smooths the mean luma into ema, shows
 * it, adjusts exposure compensation or the torch, and raises an alert no more than once per 60
 * seconds while ema is outside 20–235. Recording unlocks the shared camera to a MediaRecorder that
 * writes into a new MediaStore entry, and stopRecording locks the camera back and restarts
 * preview. Lifecycle and surface callbacks all go through startCamera and stopCamera, and
 * startCamera first releases any camera already open.
 */
package com.syrorex.welrofen;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * The activity is its own surface and preview callback, so opening and releasing the camera follow
 * the surface's lifecycle.
 */
public class CameraHealthActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Request codes matched in onRequestPermissionsResult: a camera grant starts the preview, and
     * an audio grant retries startRecording.
     */
    private static final int REQ_CAMERA = 5010;
    private static final int REQ_AUDIO = 5011;

    private SurfaceView surfaceView;
    private TextView tvInfo;
    private Button btnSwitch;
    private Button btnRecord;
    private Button btnPlay;
    /**
     * The single open camera, or null. Preview, recording and frame analysis all share it, and
     * only startCamera and stopCamera open or release it.
     */
    private Camera camera;
    /**
     * Non-null only between the start of recording setup and stopRecording or the failure cleanup.
     */
    private MediaRecorder mediaRecorder;
    /**
     * The facing to look for. If no camera has this facing, startCamera falls back to camera 0.
     */
    private int currentFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean isRecording = false;
    /**
     * Entry used by playLast. It is cleared when a recording fails to start.
     */
    private Uri lastVideoUri = null;

    // analysis throttling
    private long lastAlertAt = 0L;

    // smoothing & thresholds
    private static final double EMA_ALPHA = 0.1;
    /**
     * Target mean luma for the exposure step, on the 0–255 Y scale.
     */
    private static final double TARGET_BRIGHTNESS = 120.0;
    /**
     * An alert fires when ema drops below 20 or rises above 235.
     */
    private static final double ALERT_LOW = 20.0;
    private static final double ALERT_HIGH = 235.0;
    /**
     * Smoothed brightness. The negative start value means no frame yet, so the first frame's mean
     * seeds it directly. After that, each frame moves it 10% toward the new mean: 100 followed by
     * a mean of 200 gives 0.1*200 + 0.9*100 = 110.
     */
    private double ema = -1.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.health_monitor));

        surfaceView = new SurfaceView(this);
        tvInfo = new TextView(this);
        tvInfo.setText(getString(R.string.health_monitor_desc));
        tvInfo.setPadding(24, 24, 24, 24);

        btnSwitch = new Button(this);
        btnSwitch.setText("Switch Camera");

        btnRecord = new Button(this);
        btnRecord.setText("Record");

        btnPlay = new Button(this);
        btnPlay.setText("Play Last");

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(16, 16, 16, 16);
        row.addView(btnSwitch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(btnRecord, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(btnPlay, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the preview fill whatever space the button row and text
        // leave.
        root.addView(surfaceView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(tvInfo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        // With the callback registered, each surface create or change reopens the camera and each
        // destroy releases it.
        surfaceView.getHolder().addCallback(this);

        btnSwitch.setOnClickListener(v -> {
            switchCamera();
        });

        btnRecord.setOnClickListener(v -> {
            if (!isRecording) startRecording(); else stopRecording();
        });

        btnPlay.setOnClickListener(v -> playLast());

        // permission & start
        ensureCameraPermission();
    }

    /**
     * This runs once, from onCreate. onResume reopens a camera released in onPause once permission
     * exists; otherwise the permission result starts it.
     */
    private void ensureCameraPermission() {
        int perm = checkSelfPermission(Manifest.permission.CAMERA);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        } else {
            startCamera();
        }
    }

    private boolean hasAnyCamera() {
        try {
            PackageManager pm = getPackageManager();
            // FEATURE_CAMERA_ANY counts front, back and external cameras. Any throw is treated as
            // no camera.
            return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        } catch (Throwable t) { return false; }
    }

    private void switchCamera() {
        // Any facing other than back, the front one included, flips to back.
        currentFacing = (currentFacing == Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // need to stop any recording
        if (isRecording) stopRecording();
        // startCamera releases the old camera before opening one with the new facing.
        startCamera();
    }

    private Uri createVideoUri() {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // The millisecond time in the name keeps each take's name distinct.
        cv.put(MediaStore.Video.Media.DISPLAY_NAME, "welrofen_" + System.currentTimeMillis() + ".mp4");
        cv.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/WelroFen");
        try {
            // Returns null on failure, and startRecording checks for that.
            return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
        } catch (Throwable t) {
            return null;
        }
    }

    private void startRecording() {
        if (isRecording) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Returns without recording. If audio is granted, the REQ_AUDIO result calls
            // startRecording again.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
            return;
        }
        if (camera == null) {
            Toast.makeText(this, "Camera not ready", Toast.LENGTH_SHORT).show();
            return;
        }
        // prepare uri
        Uri uri = createVideoUri();
        // This is assigned before the null check, so a failed insert also leaves playLast with no
        // recording.
        lastVideoUri = uri;
        if (uri == null) { Toast.makeText(this, "Cannot create media file", Toast.LENGTH_SHORT).show(); return; }
        android.os.ParcelFileDescriptor pfd = null;
        try {
            mediaRecorder = new MediaRecorder();
            // unlock camera for recording
            camera.stopPreview();
            // Preview stops and the camera is unlocked so MediaRecorder can take it over.
            // stopRecording or the catch below locks it again.
            try { camera.unlock(); } catch (Throwable ignored) {}
            mediaRecorder.setCamera(camera);
            // MediaRecorder needs its sources set before the output format and its encoders set
            // after it, and these calls keep that order.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 5,000,000 bits per second at 30 frames per second.
            mediaRecorder.setVideoEncodingBitRate(5000000);
            mediaRecorder.setVideoFrameRate(30);
            // optional: set video size from preview
            try {
                Camera.Parameters p = camera.getParameters();
                Camera.Size s = p.getPreviewSize();
                // The video size copies the preview size chosen in startCamera, such as 640x480.
                // It is skipped if reading the parameters throws.
                if (s != null) mediaRecorder.setVideoSize(s.width, s.height);
            } catch (Throwable ignored) {}
            // output to uri
            pfd = getContentResolver().openFileDescriptor(uri, "w");
            // Any exception from here to start() lands in the catch, which deletes the new
            // MediaStore entry.
            mediaRecorder.setOutputFile(pfd.getFileDescriptor());
            // The playback rotation hint is 270 degrees for the front camera and 90 for the back
            // one.
            try { mediaRecorder.setOrientationHint(currentFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90); } catch (Throwable ignored) {}
            mediaRecorder.prepare();
            mediaRecorder.start();
            // isRecording turns true only after start() succeeds, so a failure leaves it false and
            // stopRecording does nothing.
            isRecording = true;
            btnRecord.setText("Stop");
            tvInfo.setText("Recording...");
        } catch (Exception e) {
            Toast.makeText(this, "Record failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            // Reset and release free the recorder, and the null tells later code that no recorder
            // exists.
            try { if (mediaRecorder != null) { mediaRecorder.reset(); mediaRecorder.release(); mediaRecorder = null; } } catch (Throwable ignored) {}
            // try to restore camera preview
            try { camera.lock(); } catch (Throwable ignored) {}
            try { camera.startPreview(); } catch (Throwable ignored) {}
            // The empty entry goes, so play does not point at it.
            try { getContentResolver().delete(uri, null, null); } catch (Throwable ignored) {}
            lastVideoUri = null;
        } finally {
            // prepare() has taken its own copy of the descriptor by now.
            try { if (pfd != null) pfd.close(); } catch (Throwable ignored) {}
        }
    }

    private void stopRecording() {
        // Guard: without an active recording there is no recorder to stop.
        if (!isRecording) return;
        Throwable failure = null;
        try {
            // stop() throws a RuntimeException when no valid data was recorded. The error is kept
            // for the toast, and cleanup still runs.
            mediaRecorder.stop();
        } catch (Throwable t) { failure = t; }
        try {
            mediaRecorder.reset();
            mediaRecorder.release();
        } catch (Throwable ignored) {}
        mediaRecorder = null;
        // reacquire camera
        try { camera.lock(); } catch (Throwable ignored) {}
        try { camera.startPreview(); } catch (Throwable ignored) {}
        // Cleared even after a failed stop, so the next press of Record starts a new take.
        isRecording = false;
        btnRecord.setText("Record");
        Toast.makeText(this, failure == null ? "Saved recording" : "Record failed: " + failure.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void playLast() {
        if (lastVideoUri == null) { Toast.makeText(this, "No recording yet", Toast.LENGTH_SHORT).show(); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(lastVideoUri, "video/*");
            // Lets the viewing app read the MediaStore content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Throwable t) {
            Toast.makeText(this, "Cannot play: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void startCamera() {
        // stopCamera also ends any recording before releasing the camera.
        stopCamera(); // release previous if any
        try {
            // With no camera at all, the preview is hidden and a message takes its place.
            if (!hasAnyCamera()) {
                surfaceView.setVisibility(View.GONE);
                tvInfo.setText("No camera available on this device.");
                return;
            }
            int cameraCount = Camera.getNumberOfCameras();
            int cameraId = -1;
            // try to find camera matching facing
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The first camera with the matching facing wins.
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == currentFacing) {
                    cameraId = i; break;
                }
            }
            // With no match, camera 0 is used, so on a device with one camera the switch reopens
            // that same camera.
            if (cameraId < 0) cameraId = 0;
            // Camera.open throws if the camera is busy or fails to open. The outer catch shows the
            // error in a toast.
            camera = Camera.open(cameraId);

            // set preview size to low-res for speed (try 640x480)
            Camera.Parameters params = camera.getParameters();
            try {
                List<Camera.Size> sizes = params.getSupportedPreviewSizes();
                Camera.Size best = null;
                if (sizes != null && !sizes.isEmpty()) {
                    // The first listed size stays unless a later one fits within 640x480 = 307,200
                    // pixels and is at least as wide, or the first one does not fit.
                    best = sizes.get(0);
                    // prefer the widest size whose area fits within 640x480
                    for (Camera.Size s : sizes) {
                        // Example: for sizes [1920x1080, 640x480, 320x240], best starts at
                        // 1920x1080, which is 2,073,600 pixels and too big. 640x480 fits (307,200)
                        // and replaces it. 320x240 fits but is narrower, so the result is 640x480.
                        if (s.width * s.height <= 640*480 && (best.width * best.height > 640*480 || s.width >= best.width)) best = s;
                    }
                    // best is never null here because the list is non-empty.
                    if (best != null) params.setPreviewSize(best.width, best.height);
                }
            } catch (Throwable ignored) {}

            // apply preview parameters
            try { camera.setParameters(params); } catch (Throwable ignored) {}
            // Rotates the preview 90 degrees for a portrait display. A failure is ignored.
            try { camera.setDisplayOrientation(90); } catch (Throwable ignored) {}

            // Every preview frame is delivered to onPreviewFrame.
            camera.setPreviewCallback(this);
            SurfaceHolder holder = surfaceView.getHolder();
            // If the surface is not ready this throws into the catch below; surfaceCreated calls
            // startCamera again once it exists.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            surfaceView.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Camera started", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(this, "Camera error: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void stopCamera() {
        try {
            // Stops recording first so the recorder lets go of the camera before it is released.
            if (isRecording) stopRecording();
        } catch (Throwable ignored) {}
        try {
            if (camera != null) {
                // The callback is cleared before stopping so no frames reach onPreviewFrame for a
                // released camera.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                // Set to null so startRecording and the next startCamera see that no camera is
                // open.
                camera = null;
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released while paused, and onResume reopens it.
        stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is reopened only if permission is granted. Without it, nothing starts here.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
    }

    @Override
    protected void onDestroy() {
        // Releases the camera before the activity is torn down.
        stopCamera();
        super.onDestroy();
    }

    @Override public void surfaceCreated(SurfaceHolder holder) { startCamera(); }
    /**
     * Every size or format change fully reopens the camera.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { startCamera(); }
    @Override public void surfaceDestroyed(SurfaceHolder holder) { stopCamera(); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA) {
            // An empty grantResults, as when the request is cancelled, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQ_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Retries the recording that asked for audio permission.
                startRecording();
            } else {
                Toast.makeText(this, "Audio permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null) return;
        // Reads the preview size from the live parameters that startCamera set, on every frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (size == null) return;
        int width = size.width, height = size.height;
        // The data is NV21. Y plane is first width*height bytes.
        int frameSize = width * height;
        // Rejects a zero size and any buffer shorter than the Y plane.
        if (frameSize <= 0 || data.length < frameSize) return;
        // sample stride for speed (sample every 4th byte)
        long sum = 0;
        // Example at 640x480: frameSize is 307,200, so 76,800 bytes are summed. The mean is
        // sum*4/307,200, and a frame whose sampled bytes are all 100 gives 100.
        int sampleStep = 4;
        for (int i = 0; i < frameSize; i += sampleStep) {
            // The mask turns each signed byte into 0–255.
            sum += (data[i] & 0xFF);
        }
        // estimate mean brightness adjusted by sampling
        double mean = (double) sum * sampleStep / frameSize;

        // exponential smoothing
        if (ema < 0) ema = mean;
        else ema = EMA_ALPHA * mean + (1 - EMA_ALPHA) * ema;

        // Show brightness on UI thread
        runOnUiThread(() -> tvInfo.setText(String.format("Brightness: %.1f (avg)", ema)));

        // adaptive exposure / flashlight control
        try {
            // The parameters are read again so the change is based on the camera's current values.
            Camera.Parameters p = camera.getParameters();
            // try exposure compensation adjustments first
            int minComp = p.getMinExposureCompensation();
            int maxComp = p.getMaxExposureCompensation();
            // A range of 0..0 means compensation is unsupported, so the torch fallback is used
            // instead.
            if (minComp != 0 || maxComp != 0) {
                // map brightness to compensation (very simple)
                double diff = (TARGET_BRIGHTNESS - ema);
                // Example: ema 40 gives diff 80 and 80/16 = 5, so comp is 5. ema 200 gives -5.
                int comp = (int) Math.round(diff / 16.0); // heuristic
                // This first clamp is symmetric by the larger bound. A range of -2..3 limits comp
                // to -3..3, and the next clamp trims -3 to -2.
                comp = Math.max(-Math.max(Math.abs(minComp), Math.abs(maxComp)), Math.min(Math.max(Math.abs(minComp), Math.abs(maxComp)), comp));
                int cur = p.getExposureCompensation();
                // The comp is the value to set, clamped to the device range. With a range of
                // -12..12, a comp of 5 gives 5 whatever the current value.
                int desired = Math.max(minComp, Math.min(maxComp, comp));
                // Parameters are written only when the value changes, not on every frame.
                if (desired != cur) {
                    p.setExposureCompensation(desired);
                    camera.setParameters(p);
                }
            } else {
                // fallback: toggle torch for low brightness
                if (ema < 30) {
                    // The torch is set while ema is below 30.
                    List<String> modes = p.getSupportedFlashModes();
                    if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(p);
                    }
                } else {
                    // At 30 or above, the flash mode is set to off again.
                    List<String> modes = p.getSupportedFlashModes();
                    if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(p);
                    }
                }
            }
        } catch (Throwable ignored) {
            // ignore failures
        }

        // alert if outside safe bounds (throttled)
        long now = System.currentTimeMillis();
        // The alert needs more than 60,000 ms since the last one. lastAlertAt starts at 0, so the
        // first out-of-band frame alerts at once.
        if ((ema < ALERT_LOW || ema > ALERT_HIGH) && (now - lastAlertAt) > 60 * 1000) {
            lastAlertAt = now;
            // Passes the title, the text and id 2001 to ReminderManager.notifyNow.
            ReminderManager.notifyNow(this, "Health alert",
                    "Unusual camera signal detected", 2001);
        }
    }
}
