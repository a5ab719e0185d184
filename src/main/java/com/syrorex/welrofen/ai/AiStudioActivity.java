/*
 * Builds one scrolling screen in code where typed or dictated text, a picked photo, or a picked
 * PDF or image is sent through OciAi calls, and the formatted reply is shown below. Each text,
 * photo and document action sets lastQuestion and then hands a Job to work. work runs the Job on a
 * new thread, turns failures into a warning line and posts the result back on the UI thread.
 * Replies without the warning mark become lastAi, which read-aloud prefers and the report button
 * sends with its matching question. Separate threads fill the status line at start and handle
 * speech playback and recording.
 */
package com.syrorex.welrofen.ai;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.syrorex.welrofen.R;
import com.syrorex.welrofen.assistant.AiReport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Workbench for the OCI AI services. The status line tells whether they are
 *  enabled on the server. */
public class AiStudioActivity extends AppCompatActivity {

    /** Largest file sent as is; bigger photos are shrunk, other files refused. */
    private static final int MAX = 5 * 1024 * 1024;

    /** (code, label) pairs offered by the translator. */
    private static final String[][] LANGS = {
            {"en", "English"},      {"ar", "العربية"},      {"zh-CN", "中文 (简体)"},
            {"zh-TW", "中文 (繁體)"}, {"hi", "हिन्दी"},       {"es", "Español"},
            {"fr", "Français"},     {"bn", "বাংলা"},        {"pt", "Português"},
            {"ru", "Русский"},      {"id", "Bahasa Indonesia"}, {"ur", "اردو"},
            {"de", "Deutsch"},      {"ja", "日本語"},        {"mr", "मराठी"},
            {"te", "తెలుగు"},      {"tr", "Türkçe"},       {"ha", "Hausa"},
            {"ta", "தமிழ்"},        {"sw", "Kiswahili"},    {"vi", "Tiếng Việt"},
            {"tl", "Filipino"},     {"ko", "한국어"},        {"fa", "فارسی"},
            {"jv", "Basa Jawa"},    {"it", "Italiano"},     {"pa", "ਪੰਜਾਬੀ"},
            {"gu", "ગુજરાતી"},      {"th", "ไทย"},          {"am", "አማርኛ"} };

    /**
     * Source of every text action; dictation appends to it, and its value is trimmed before use.
     */
    private EditText input;
    private TextView output, status;
    private ProgressBar busy;
    private ActivityResultLauncher<String> pickPhoto;
    private ActivityResultLauncher<String[]> pickDoc;
    /**
     * Only work's UI callback writes this, and only for a result that does not start with the
     * warning mark.
     */
    private String lastAi = "";     // last good reply; read aloud and reported
    /**
     * The question of the latest run; photo and document runs put a placeholder here. It becomes
     * lastAiQuestion, paired with lastAi when a reply is reported, once its run succeeds.
     */
    private String lastQuestion = "";
    /**
     * Set together with lastAi from the question that work captured when its run started.
     */
    private String lastAiQuestion = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTitle(R.string.ai_studio);
        // Both launchers are registered here because activity-result registration has to happen
        // before the activity is started; a null Uri means the picker was cancelled.
        pickPhoto = registerForActivityResult(new ActivityResultContracts.GetContent(),
                u -> { if (u != null) runVision(u); });
        pickDoc = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                u -> { if (u != null) chooseDocType(u); });

        // Every view is created in code under this vertical root, which is wrapped in a ScrollView
        // below so long replies can scroll.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(24));

        status = new TextView(this);
        status.setTextSize(13);
        status.setText(R.string.ai_studio_checking);
        root.addView(status);

        input = new EditText(this);
        input.setHint(R.string.ai_studio_hint);
        input.setMinLines(3);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        root.addView(input);

        // --- Tools ---
        root.addView(row(
                btn(R.string.ai_ask, v -> ask("answer")),
                btn(R.string.ai_summarize, v -> ask("summarize")),
                btn(R.string.ai_explain, v -> ask("explain"))));
        root.addView(row(
                btn(R.string.ai_translate, v -> chooseLanguage()),
                btn(R.string.ai_analyze, v -> analyze()),
                btn(R.string.ai_read_aloud, v -> readAloud())));
        // The document picker accepts PDFs or any image type, and the photo picker accepts images
        // only.
        root.addView(row(
                btn(R.string.ai_dictate, v -> dictate()),
                btn(R.string.ai_photo, v -> pickPhoto.launch("image/*")),
                btn(R.string.ai_document, v -> pickDoc.launch(new String[]{"application/pdf", "image/*"}))));

        busy = new ProgressBar(this);
        busy.setVisibility(View.GONE);
        root.addView(busy);

        output = new TextView(this);
        output.setTextSize(16);
        output.setTextIsSelectable(true);
        output.setPadding(0, dp(12), 0, dp(12));
        root.addView(output);

        // Report sends lastAiQuestion and lastAi rather than the output view, so a warning line
        // shown in output is never what gets reported.
        root.addView(row(
                btn(R.string.copy, v -> copy()),
                btn(R.string.share, v -> share()),
                btn(R.string.report_reply, v -> AiReport.report(this, lastAiQuestion, lastAi))));

        TextView notice = new TextView(this);
        notice.setTextSize(12);
        notice.setAlpha(0.75f);
        notice.setText(getString(R.string.ai_notice) + "\n" + getString(R.string.ai_studio_privacy));
        root.addView(notice);

        ScrollView sc = new ScrollView(this);
        sc.addView(root);
        setContentView(sc);

        // An optional "text" extra from the starting Intent prefills the input.
        String seed = getIntent().getStringExtra("text");
        if (seed != null) input.setText(seed);
        // Called last because its thread later writes into status, which must already exist.
        loadStatus();
    }

    /**
     * Zero width with weight 1 makes the buttons share the row equally, so each of three buttons
     * gets a third.
     */
    private LinearLayout row(View... buttons) {
        LinearLayout l = new LinearLayout(this);
        for (View v : buttons) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            l.addView(v, p);
        }
        return l;
    }

    private Button btn(int label, View.OnClickListener on) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(on);
        return b;
    }

    /**
     * Converts density-independent pixels to pixels and truncates the result, so on a density of
     * 2.0, dp(16) gives 32.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * BCP 47 tag of the device locale, for example "en-US", passed to the services as the reply
     * language.
     */
    private String lang() { return Locale.getDefault().toLanguageTag(); }

    /**
     * Treats a null Editable as empty, and trimming means a value of spaces only counts as empty
     * for needText.
     */
    private String text() {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    // --- Work on a background thread, show the result in place ---
    private interface Job { String run() throws Exception; }

    /**
     * Shows the spinner and a placeholder, runs the Job off the UI thread, and maps AiException to
     * its own message and any other exception to the offline string, both prefixed with the
     * warning mark.
     */
    private void work(Job job) {
        busy.setVisibility(View.VISIBLE);
        output.setText(R.string.thinking);
        // Captured now, before the thread starts, so a later action that changes lastQuestion
        // cannot pair its question with this reply.
        final String asked = lastQuestion;
        new Thread(() -> {
            String result;
            try {
                result = job.run();
            } catch (OciAi.AiException e) {
                result = "⚠️ " + e.getMessage();
            } catch (Exception e) {
                result = "⚠️ " + getString(R.string.assistant_offline);
            }
            final String out = result;
            runOnUiThread(() -> {
                // Skips the UI update if the activity is finishing, since its views are being torn
                // down.
                if (isFinishing()) return;
                busy.setVisibility(View.GONE);
                output.setText(out);
                // The warning-prefix test is what keeps failed runs out of lastAi and
                // lastAiQuestion.
                if (!out.startsWith("⚠️")) { lastAi = out; lastAiQuestion = asked; }
            });
        }).start();
    }

    /**
     * Returns true when there is input; otherwise it shows a toast and the caller stops.
     */
    private boolean needText() {
        if (!text().isEmpty()) return true;
        Toast.makeText(this, R.string.ai_studio_type_first, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * The task string comes from the button ("answer", "summarize" or "explain"); the reply is the
     * "text" field followed by the model suffix.
     */
    private void ask(String task) {
        if (!needText()) return;
        String q = lastQuestion = text();
        work(() -> {
            JSONObject r = OciAi.ask(this, q, task, lang());
            return r.optString("text") + model(r.optString("model"));
        });
    }

    /**
     * Turns the reply's model id into a trailing line: "oci" maps to a display name, any other
     * non-empty id is shown as is, and empty or null adds nothing.
     */
    private String model(String m) {
        if (m == null || m.isEmpty()) return "";
        String nice = "oci".equals(m) ? "Oracle OCI Generative AI"
                : "openrouter".equals(m) ? "OpenRouter" : m;
        return "\n\n🤖 " + nice;
    }

    /**
     * The dialog lists only the labels; the tapped index maps back to the code, so the third item
     * sends "zh-CN".
     */
    private void chooseLanguage() {
        if (!needText()) return;
        String[] names = new String[LANGS.length];
        for (int i = 0; i < LANGS.length; i++) names[i] = LANGS[i][1];
        new AlertDialog.Builder(this)
                .setTitle(R.string.ai_translate_to)
                .setItems(names, (d, which) -> translate(LANGS[which][0]))
                .show();
    }

    /**
     * Reached only from the language dialog, after chooseLanguage has checked for input; the text
     * goes as a one-item list, and an empty result list shows an empty reply.
     */
    private void translate(String target) {
        String q = lastQuestion = text();
        work(() -> {
            List<String> r = OciAi.translate(this, Collections.singletonList(q), target);
            return r.isEmpty() ? "" : r.get(0);
        });
    }

    /**
     * Builds only the sections whose data is present, and only the first detected language's name
     * is shown.
     */
    private void analyze() {
        if (!needText()) return;
        String q = lastQuestion = text();
        work(() -> {
            JSONObject r = OciAi.analyze(this, q);
            StringBuilder s = new StringBuilder();
            JSONArray lang = r.optJSONArray("language");
            if (lang != null && lang.length() > 0)
                s.append(getString(R.string.ai_language)).append(": ")
                        .append(lang.optJSONObject(0).optString("name")).append('\n');
            // isNull is true for a missing key as well as an explicit JSON null, so absent
            // sentiment adds no line.
            if (!r.isNull("sentiment"))
                s.append(getString(R.string.ai_sentiment)).append(": ")
                        .append(r.optString("sentiment")).append('\n');
            appendList(s, getString(R.string.ai_key_phrases), r.optJSONArray("key_phrases"), "text", null);
            appendList(s, getString(R.string.ai_entities), r.optJSONArray("entities"), "text", "type");
            JSONArray pii = r.optJSONArray("pii");
            // The masked text is shown only when personal data entries were found.
            if (pii != null && pii.length() > 0) {
                appendList(s, getString(R.string.ai_personal_data), pii, "type", null);
                if (!r.isNull("masked_text"))
                    s.append('\n').append(getString(R.string.ai_masked)).append(":\n")
                            .append(r.optString("masked_text")).append('\n');
            }
            return s.append("\n🤖 Oracle OCI Language").toString();
        });
    }

    /**
     * Adds a titled bullet list of at most 15 items, skipping entries that are not objects; with
     * alsoKey set, {"text":"Paris","type":"LOCATION"} becomes "• Paris (LOCATION)".
     */
    private static void appendList(StringBuilder s, String title, JSONArray arr, String key, String alsoKey) {
        if (arr == null || arr.length() == 0) return;
        s.append('\n').append(title).append(":\n");
        for (int i = 0; i < Math.min(arr.length(), 15); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            s.append("• ").append(o.optString(key));
            if (alsoKey != null && !o.optString(alsoKey).isEmpty())
                s.append(" (").append(o.optString(alsoKey)).append(')');
            s.append('\n');
        }
    }

    // --- Speech ---
    private void readAloud() {
        // Prefers the last good reply and falls back to the input text; when both are empty,
        // needText is called only for its toast.
        String what = output.getText() != null && lastAi.length() > 0 ? lastAi : text();
        if (what.isEmpty()) { needText(); return; }
        // Don't read the "🤖 model" suffix.
        final String t = what.replaceAll("\n\n🤖.*$", "");
        // The suffix regex is anchored to the end of the string, and its dot does not cross
        // newlines, so only a final "🤖" line after a blank line is removed.
        busy.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                // Sends at most the first 1400 characters to speech synthesis, then plays the
                // returned MP3 on this worker thread.
                AudioIO.playMp3(this, OciAi.speak(this, t.length() > 1400 ? t.substring(0, 1400) : t));
                runOnUiThread(() -> busy.setVisibility(View.GONE));
            } catch (OciAi.AiException e) {
                runOnUiThread(() -> {
                    busy.setVisibility(View.GONE);
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Without RECORD_AUDIO it only asks for the permission and returns, so recording starts on a
     * later tap once the permission is granted.
     */
    private void dictate() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 4712);
            return;
        }
        busy.setVisibility(View.VISIBLE);
        // The server status text is saved so it can be restored after the listening message.
        final CharSequence serverStatus = status.getText();
        status.setText(R.string.listening);
        new Thread(() -> {
            String heard = "";
            String err = null;
            try {
                // Records with argument 12, then transcribes in the device language; an
                // AiException leaves heard empty and sets err.
                heard = OciAi.transcribe(this, AudioIO.recordWav(this, 12), lang());
            } catch (OciAi.AiException e) {
                err = e.getMessage();
            }
            final String fHeard = heard;
            final String fErr = err;
            runOnUiThread(() -> {
                busy.setVisibility(View.GONE);
                status.setText(serverStatus);
                if (fErr != null) {
                    Toast.makeText(this, fErr, Toast.LENGTH_LONG).show();
                } else if (fHeard.isEmpty()) {
                    Toast.makeText(this, R.string.voice_try_again, Toast.LENGTH_SHORT).show();
                } else {
                    // A space separates the dictated words from existing text, and nothing is
                    // added before them in an empty field.
                    input.append((text().isEmpty() ? "" : " ") + fHeard);
                }
            });
        }).start();
    }

    // --- Files ---
    private byte[] read(Uri uri, boolean image) throws OciAi.AiException {
        // Reads the stream in 64 KiB chunks, aborts once more than 8 × MAX (41,943,040 bytes) is
        // buffered, and wraps any error other than AiException as unreadable.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new OciAi.AiException(getString(R.string.ai_file_unreadable));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > MAX * 8) throw new OciAi.AiException(getString(R.string.ai_file_too_big));
            }
            byte[] data = out.toByteArray();
            // Data of at most MAX (5,242,880 bytes) is returned unchanged; larger images are
            // shrunk and larger non-images are refused.
            if (data.length <= MAX) return data;
            if (image) return shrink(data);
            throw new OciAi.AiException(getString(R.string.ai_file_too_big));
        } catch (OciAi.AiException e) {
            throw e;
        } catch (Exception e) {
            throw new OciAi.AiException(getString(R.string.ai_file_unreadable));
        }
    }

    /** Downscale a photo until it fits the size limit. */
    private static byte[] shrink(byte[] data) throws OciAi.AiException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first try halves each side, then 4, 8 and 16 follow, so four decodes at most; each
        // is re-encoded as JPEG at quality 85 and accepted once it fits MAX.
        o.inSampleSize = 2;
        for (int i = 0; i < 4; i++) {
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
            // A null bitmap means the bytes could not be decoded, and the loop stops.
            if (b == null) break;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 85, out);
            b.recycle();
            if (out.size() <= MAX) return out.toByteArray();
            o.inSampleSize *= 2;
        }
        throw new OciAi.AiException("That photo is too large.");
    }

    /**
     * Falls back to the caller's type when the resolver reports none.
     */
    private String mime(Uri uri, String fallback) {
        String m = getContentResolver().getType(uri);
        return m != null ? m : fallback;
    }

    private void runVision(Uri uri) {
        lastQuestion = "[photo]";
        work(() -> {
            // Oversized photos come back from read already re-encoded as JPEG, which is why the
            // byte check below can override the reported type.
            byte[] img = read(uri, true);
            // A leading 0xFF byte marks JPEG data, whatever the content type says.
            String type = img.length > 0 && (img[0] & 0xff) == 0xff ? "image/jpeg" : mime(uri, "image/jpeg");
            JSONObject r = OciAi.vision(this, img, type, lang());
            StringBuilder s = new StringBuilder();
            // Description, labels, objects and found text each appear only when the reply has
            // them.
            if (!r.optString("description").isEmpty())
                s.append(r.optString("description")).append("\n");
            appendList(s, getString(R.string.ai_labels), r.optJSONArray("labels"), "name", null);
            appendList(s, getString(R.string.ai_objects), r.optJSONArray("objects"), "name", null);
            if (!r.optString("text").isEmpty())
                s.append('\n').append(getString(R.string.ai_text_found)).append(":\n")
                        .append(r.optString("text")).append('\n');
            return s.append("\n🤖 Oracle OCI Vision").toString();
        });
    }

    private void chooseDocType(Uri uri) {
        String[] kinds = {getString(R.string.ai_doc_any),
                getString(R.string.ai_doc_receipt), getString(R.string.ai_doc_invoice)};
        // Parallel to kinds by index; the empty value stands for any document type.
        String[] values = {"", "RECEIPT", "INVOICE"};
        new AlertDialog.Builder(this)
                .setTitle(R.string.ai_document)
                .setItems(kinds, (d, which) -> runDocument(uri, values[which]))
                .show();
    }

    private void runDocument(Uri uri, String docType) {
        lastQuestion = "[document]";
        work(() -> {
            String type = mime(uri, "application/pdf");
            // Only image types may be shrunk; a PDF over MAX is refused by read.
            byte[] file = read(uri, type.startsWith("image/"));
            if (type.startsWith("image/")) {
                // Matches the photo path, since a shrunk image is JPEG whatever its original type.
                if (file.length > 0 && (file[0] & 0xff) == 0xff) type = "image/jpeg";
            }
            JSONObject r = OciAi.document(this, file, type, lang(), docType);
            StringBuilder s = new StringBuilder();
            if (!r.optString("summary").isEmpty())
                s.append(r.optString("summary")).append("\n");
            JSONArray docs = r.optJSONArray("types");
            if (docs != null && docs.length() > 0)
                s.append('\n').append(getString(R.string.ai_doc_type)).append(": ")
                        .append(docs.optJSONObject(0).optString("type")).append('\n');
            JSONArray fields = r.optJSONArray("fields");
            if (fields != null && fields.length() > 0) {
                s.append('\n').append(getString(R.string.ai_fields)).append(":\n");
                // Shows at most 40 fields as "label: value" bullets.
                for (int i = 0; i < Math.min(fields.length(), 40); i++) {
                    JSONObject f = fields.optJSONObject(i);
                    s.append("• ").append(f.optString("label")).append(": ")
                            .append(f.optString("value")).append('\n');
                }
            }
            JSONArray tables = r.optJSONArray("tables");
            if (tables != null) {
                // Shows at most 3 tables with 20 rows each; the cells of a row are joined with " |
                // ", so ["Milk","2"] prints as "Milk | 2".
                for (int t = 0; t < Math.min(tables.length(), 3); t++) {
                    JSONObject tab = tables.optJSONObject(t);
                    s.append('\n').append(getString(R.string.ai_table)).append(' ').append(t + 1).append(":\n");
                    JSONArray rows = tab.optJSONArray("rows");
                    for (int row = 0; rows != null && row < Math.min(rows.length(), 20); row++) {
                        JSONArray cells = rows.optJSONArray(row);
                        StringBuilder line = new StringBuilder();
                        for (int c = 0; cells != null && c < cells.length(); c++)
                            line.append(c > 0 ? " | " : "").append(cells.optString(c));
                        s.append(line).append('\n');
                    }
                }
            }
            // Raw text is a fallback only when no fields came back, and it is cut to 3000
            // characters plus an ellipsis.
            if (fields == null || fields.length() == 0) {
                // No structured fields — show what the document said anyway.
                String text = r.optString("text");
                if (!text.isEmpty())
                    s.append('\n').append(text.length() > 3000
                            ? text.substring(0, 3000) + "…" : text).append('\n');
            }
            return s.append("\n🤖 Oracle OCI Document Understanding").toString();
        });
    }

    // --- Status ---
    private void loadStatus() {
        // Runs the status call off the UI thread; when the reply's "oci" flag is true, the region
        // is put into the enabled message, and an AiException message replaces the status.
        new Thread(() -> {
            String msg;
            try {
                JSONObject st = OciAi.status();
                msg = st.optBoolean("oci")
                        ? getString(R.string.ai_studio_oci_on, st.optString("region"))
                        : getString(R.string.ai_studio_oci_off);
            } catch (OciAi.AiException e) {
                msg = e.getMessage();
            }
            final String m = msg;
            runOnUiThread(() -> { if (!isFinishing()) status.setText(m); });
        }).start();
    }

    // --- Output actions ---
    private void copy() {
        // Copies whatever output shows, which may be a warning or the thinking placeholder, not
        // just lastAi.
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Maria AI", output.getText()));
        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
    }

    private void share() {
        // Offers the current output as plain text through the system chooser.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, output.getText().toString()),
                getString(R.string.share)));
    }

    /**
     * AudioIO.stop runs before the superclass teardown, while the activity is still alive.
     */
    @Override protected void onDestroy() {
        AudioIO.stop();
        super.onDestroy();
    }
}
