/*
 * Records microphone speech into an in-memory WAV and plays MP3 audio through one shared
 * MediaPlayer. recordWav checks permission and opens a 16 kHz mono 16-bit AudioRecord. It reads
 * fixed-size chunks while a simple loudness test decides when the speaker has stopped, then wraps
 * the raw samples in a 44-byte header built by wav and the little-endian writers. playMp3 and stop
 * share the static player: each playback first releases any previous one, and completion or
 * failure releases it again.
 */
package com.syrorex.welrofen.ai;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Lightweight audio capture + playback for the voice agent (API calls run elsewhere). */
public final class AudioIO {
    private AudioIO() {}

    /**
     * Sample rate in Hz, used for both capture and the WAV header fields, so changing it keeps the
     * two consistent.
     */
    private static final int RATE = 16000;
    /**
     * The one active player, or null; playMp3 replaces it and stop releases it.
     */
    private static MediaPlayer player;

    /** Record from the mic until ~1.2 s of trailing silence or {@code maxSec} elapses.
     *  Returns a 16 kHz mono 16-bit WAV (byte[]). Throws AiException if permission is missing or the mic is busy. */
    public static byte[] recordWav(Context c, int maxSec) throws OciAi.AiException {
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
            throw new OciAi.AiException("Microphone permission is needed.");
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec;
        try {
            // The buffer is at least RATE bytes, which at two bytes per sample is half a second of
            // audio, even when the platform minimum is smaller.
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, RATE));
        } catch (SecurityException se) { throw new OciAi.AiException("Microphone permission is needed."); }
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release(); throw new OciAi.AiException("The microphone is busy.");
        }
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // 6400 bytes hold 3200 samples, 200 ms at 16 kHz, so each quiet read adds 200 ms and six
        // quiet reads in a row end the recording.
        byte[] buf = new byte[6400];
        long deadline = System.currentTimeMillis() + maxSec * 1000L;
        // Silence only counts after speech has been heard, so a user who has not started talking
        // is waited for until the deadline.
        int silentMs = 0; boolean spoke = false;
        rec.startRecording();
        // In the finally block stop is guarded because it can throw, while release always runs.
        try {
            while (System.currentTimeMillis() < deadline) {
                int n = rec.read(buf, 0, buf.length);
                // A zero or negative count from read ends capture; samples already read are still
                // returned.
                if (n <= 0) break;
                pcm.write(buf, 0, n);
                // crude energy VAD
                long sum = 0; for (int i = 0; i + 1 < n; i += 2) {
                    // Samples are little-endian: the low byte is masked to 0..255 and the high
                    // byte keeps its sign, e.g. 0x10,0xFF gives 0xFF10 = -240.
                    int s = (short) ((buf[i] & 0xff) | (buf[i + 1] << 8)); sum += (long) s * s; }
                // Root mean square over the n/2 samples read; above 900 the chunk counts as speech
                // and resets the silence timer.
                double rms = Math.sqrt(sum / Math.max(1.0, n / 2.0));
                if (rms > 900) { spoke = true; silentMs = 0; }
                else if (spoke) { silentMs += buf.length * 1000 / (2 * RATE);
                    if (silentMs >= 1200) break; }
            }
        } finally { try { rec.stop(); } catch (Throwable ignored) {} rec.release(); }
        return wav(pcm.toByteArray());
    }

    private static byte[] wav(byte[] pcm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(pcm.length + 44);
        // RIFF size is 36 plus the data length; then format 1 (PCM), one channel, byte rate RATE*2
        // = 32000, block align 2 and 16 bits per sample.
        writeStr(out, "RIFF"); writeInt(out, 36 + pcm.length); writeStr(out, "WAVE");
        writeStr(out, "fmt "); writeInt(out, 16); writeShort(out, 1); writeShort(out, 1);
        writeInt(out, RATE); writeInt(out, RATE * 2); writeShort(out, 2); writeShort(out, 16);
        writeStr(out, "data"); writeInt(out, pcm.length); out.write(pcm, 0, pcm.length);
        return out.toByteArray();
    }
    /**
     * Each char is written as one byte, which holds for the ASCII chunk tags used here.
     */
    private static void writeStr(ByteArrayOutputStream o, String s) { for (char ch : s.toCharArray()) o.write(ch); }
    /**
     * write keeps only the low 8 bits of its argument, so shifting by 0, 8, 16 and 24 emits the
     * int least-significant byte first.
     */
    private static void writeInt(ByteArrayOutputStream o, int v) { o.write(v); o.write(v >> 8); o.write(v >> 16); o.write(v >> 24); }
    private static void writeShort(ByteArrayOutputStream o, int v) { o.write(v); o.write(v >> 8); }

    /** Play an MP3 (bytes) with MediaPlayer. Caller responsible for stop() on close. */
    public static void playMp3(Context c, byte[] mp3) {
        try {
            stop();
            // The bytes go through a fixed cache file, overwritten on each call, because the
            // player is given a file path rather than the array.
            File f = new File(c.getCacheDir(), "maria-voice.mp3");
            try (FileOutputStream fo = new FileOutputStream(f)) { fo.write(mp3); }
            player = new MediaPlayer();
            player.setDataSource(f.getAbsolutePath());
            player.setOnCompletionListener(mp -> stop());
            // prepare is synchronous, so start runs only after the file is decoded; any exception
            // releases the player and playback is silently skipped.
            player.prepare();
            player.start();
        } catch (Throwable t) { stop(); }
    }

    public static void stop() {
        // Release errors are swallowed and the field is cleared regardless, so calling stop twice
        // or with no player does nothing.
        try { if (player != null) player.release(); } catch (Throwable ignored) {}
        player = null;
    }
}
