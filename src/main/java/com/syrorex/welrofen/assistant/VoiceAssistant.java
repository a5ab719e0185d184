package com.syrorex.welrofen.assistant;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syrorex.welrofen.R;
import com.syrorex.welrofen.agent.AgentEngine;
import com.syrorex.welrofen.agent.AgentResponse;
import com.syrorex.welrofen.ai.AiStudioActivity;
import com.syrorex.welrofen.ai.AudioIO;
import com.syrorex.welrofen.ai.OciAi;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The voice-assistant dialog. {@code VoiceAssistant.open(activity, false)} shows it,
 * {@code VoiceAssistant.open(activity, true)} also starts listening right away.
 *
 * <p>Typed or spoken text is sent to {@link AiClient}; the commands it returns are run through
 * {@link AgentEngine}. When it gives no result, the local agent answers instead. The reply is
 * shown and spoken.
 */
public final class VoiceAssistant {

    private final Activity activity;
    private final AgentEngine engine = Agents.create();

    private AlertDialog dialog;
    private TextView log;
    private TextView status;
    private ImageButton mic;
    private SpeechRecognizer recognizer;

    /** Last question/reply, for the report action. */
    private String lastQuestion = "";
    private String lastReply = "";

    /**
     * show() must run before listen(), because listen() writes to the status line and mic button
     * that show() creates.
     */
    public static void open(Activity activity, boolean startListening) {
        VoiceAssistant va = new VoiceAssistant(activity);
        va.show();
        if (startListening) va.listen();
    }

    private VoiceAssistant(Activity activity) { this.activity = activity; }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics());
    }

    private void show() {
        // initialise the OS voice once (falls back to the cloud voice in speak())
        if (tts == null) {
            // The engine is static and built once per process on the application context. ttsReady
            // turns true only when this callback reports SUCCESS, and until then speak() uses the
            // cloud voice.
            tts = new TextToSpeech(activity.getApplicationContext(), st -> ttsReady = (st == TextToSpeech.SUCCESS));
        }
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(20), dp(8), dp(20), dp(4));

        // transcript
        ScrollView scroll = new ScrollView(activity);
        log = new TextView(activity);
        log.setTextSize(16);
        log.setText(activity.getString(R.string.assistant_hello));
        scroll.addView(log);

        // disclosure line: responses are AI-generated
        TextView notice = new TextView(activity);
        notice.setTextSize(12);
        notice.setAlpha(0.75f);
        notice.setText(activity.getString(R.string.ai_notice));
        wrap.addView(notice);
        // The notice is added before the transcript so it sits above it. The transcript scrolls
        // inside a fixed 160dp height.
        wrap.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(160)));

        status = new TextView(activity);
        status.setTextSize(13);
        wrap.addView(status);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);

        mic = new ImageButton(activity);
        mic.setImageResource(android.R.drawable.ic_btn_speak_now);
        mic.setContentDescription(activity.getString(R.string.assistant_fab));
        mic.setOnClickListener(v -> listen());
        row.addView(mic);

        EditText input = new EditText(activity);
        input.setHint(R.string.assistant_hint);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Any editor action sends the text, not only IME_ACTION_SEND. The field is cleared first,
        // and handle() ignores blank text.
        input.setOnEditorActionListener((v, actionId, event) -> {
            String text = input.getText() == null ? "" : input.getText().toString();
            input.setText("");
            handle(text);
            return true;
        });
        row.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        wrap.addView(row);

        // open the AI studio, passing the last reply along
        Button studio = new Button(activity);
        studio.setAllCaps(false);
        studio.setText("✨ " + activity.getString(R.string.ai_studio));
        studio.setOnClickListener(v -> {
            Intent it = new Intent(activity, AiStudioActivity.class);
            if (!lastReply.isEmpty()) it.putExtra("text", lastReply);
            activity.startActivity(it);
            // Dismissing runs the dismiss listener, which ends recognition and playback before the
            // studio takes over.
            if (dialog != null) dialog.dismiss();
        });
        wrap.addView(studio);

        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.assistant_title)
                .setView(wrap)
                .setNegativeButton(R.string.close, (d, w) -> d.dismiss())
                .setNeutralButton(R.string.report_reply, null) // overridden below so it doesn't close
                .setOnDismissListener(d -> {
                    // Dismissing frees the recogniser and stops any speech. The shared TTS engine
                    // is only stopped, not shut down, so later dialogs can reuse it.
                    if (recognizer != null) recognizer.destroy();
                    recognizer = null;
                    if (tts != null) tts.stop();
                    AudioIO.stop();
                })
                .create();
        dialog.show();

        // "Report reply" → report the last question and reply; hint if there is none yet
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            if (lastReply.isEmpty()) {
                status.setText(R.string.report_hint);
            } else {
                AiReport.report(activity, lastQuestion, lastReply);
            }
        });
    }

    private void append(String who, String line) {
        // Blank lines are dropped. The who prefix goes directly before the text with no separator.
        if (line == null || line.trim().isEmpty()) return;
        log.append("\n\n" + who + line);
    }

    // ---- speech in ----

    private void listen() {
        // Without the permission it only asks for it and returns. listen() has to be called again
        // once access is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            status.setText(R.string.mic_permission);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 4711);
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            // no on-device recogniser → record and transcribe on the server
            listenOnServer();
            return;
        }
        // One recogniser is reused across listens. Each call replaces its listener.
        if (recognizer == null) recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle b) { status.setText(R.string.listening); mic.setAlpha(0.5f); }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onRmsChanged(float v) { }
            @Override public void onBufferReceived(byte[] b) { }
            @Override public void onEndOfSpeech() { mic.setAlpha(1f); }
            @Override public void onError(int e) { mic.setAlpha(1f); status.setText(R.string.voice_try_again); }
            @Override public void onResults(Bundle results) {
                ArrayList<String> r = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                status.setText("");
                // Only the top hypothesis is used, which matches EXTRA_MAX_RESULTS 1.
                if (r != null && !r.isEmpty()) handle(r.get(0));
            }
            @Override public void onPartialResults(Bundle b) { }
            @Override public void onEvent(int t, Bundle b) { }
        });
        Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        recognizer.startListening(it);
    }

    /** Records from the mic and transcribes on the server (for ROMs without an on-device recogniser). */
    private void listenOnServer() {
        status.setText(R.string.listening);
        mic.setAlpha(0.5f);
        // Recording and transcribing block, so they run off the UI thread.
        new Thread(() -> {
            String heard = "";
            try {
                byte[] wav = AudioIO.recordWav(activity, 8);   // record, then transcribe
                heard = OciAi.transcribe(activity, wav, Locale.getDefault().toLanguageTag());
            } catch (OciAi.AiException ignored) { }
            final String h = heard;
            activity.runOnUiThread(() -> {
                // Results that arrive after the dialog was dismissed are dropped.
                if (dialog == null || !dialog.isShowing()) return;
                mic.setAlpha(1f);
                if (h.trim().isEmpty()) { status.setText(R.string.voice_try_again); return; }
                status.setText("");
                handle(h);
            });
        }).start();
    }

    // ---- speech out ----

    /** Shared OS text-to-speech engine and whether it finished initialising. */
    private static TextToSpeech tts;
    /**
     * Static, so it is shared by every dialog. Only the init callback sets it.
     */
    private static boolean ttsReady;

    // ---- reply: ask the AI client, run its commands, then read the reply out ----

    /** Sends the text to the AI client off the UI thread. If it answers, its plugin commands are
     *  run through the engine and its reply is used; otherwise the local agent handles the text,
     *  and if no tool ran an offline message is shown. The reply is then appended and spoken. */
    private void handle(String text) {
        if (text == null || text.trim().isEmpty()) return;
        append("🙂 ", text.trim());
        status.setText(R.string.thinking);
        final String speechLang = Locale.getDefault().toLanguageTag();
        // The simple class name of the host activity is sent along as screen context.
        final String screen = activity.getClass().getSimpleName();
        new Thread(() -> {
            AiClient.Result ai = AiClient.ask(activity, text.trim(), speechLang, screen);
            activity.runOnUiThread(() -> {
                // The reply is discarded if the dialog closed while the request ran.
                if (dialog == null || !dialog.isShowing()) return;
                status.setText("");
                String reply;
                if (ai != null) {
                    // execute the cloud-model's plugin commands, then speak its reply
                    for (String cmd : ai.commands) engine.process(activity, cmd);
                    reply = ai.reply;
                } else {
                    // no cloud → local agent resolves it
                    AgentResponse r = engine.process(activity, text.trim());
                    // The local reply is used only when a tool actually ran. Otherwise the offline
                    // message is shown.
                    reply = r.toolExecuted ? r.reply : activity.getString(R.string.assistant_offline);
                }
                append("✨ ", reply);
                lastQuestion = text.trim();
                // lastReply is kept non-null so the isEmpty() checks elsewhere cannot throw.
                lastReply = reply == null ? "" : reply;
                speak(reply);
            });
        }).start();
    }

    /** Speak a reply. Uses the OS voice when it is ready and supports the current language,
     *  otherwise fetches speech from the server and plays it. Never throws. */
    private void speak(final String text) {
        if (text == null || text.isEmpty()) return;
        try {
            // 1) offline OS voice; 2) cloud voice, off the UI thread, if it can't.
            if (ttsReady && tts != null && tts.isLanguageAvailable(Locale.getDefault()) >= TextToSpeech.LANG_AVAILABLE) {
                try {
                    tts.setLanguage(Locale.getDefault());
                    // QUEUE_FLUSH cuts off any reply still being spoken.
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "maria");
                } catch (Throwable t) { /* TTS not usable here */ }
                return;
            }
        } catch (Throwable t) { /* no OS voice — go cloud-only */ }
        // Fetching and playing cloud speech is network work, so it runs on its own thread.
        new Thread(() -> {
            try { AudioIO.playMp3(activity, OciAi.speak(activity, text)); }
            catch (OciAi.AiException e) { /* nothing to play */ }
        }).start();
    }
}
