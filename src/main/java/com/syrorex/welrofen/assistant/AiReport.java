package com.syrorex.welrofen.assistant;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syrorex.welrofen.R;

/** Lets a user report an assistant reply that missed the mark. Opens an email to
 *  the administrator containing the original question, the wrong reply, and the
 *  user's optional explanation. Also POSTs a best-effort copy to the AI server. */
public final class AiReport {
    private AiReport() {}

    /** Show the report dialog for the given reply. {@code question} is the question
     *  that triggered the reply; {@code reply} is what the assistant said back.
     *  Sends the report if the user taps "Report". */
    public static void report(Activity a, String question, String reply) {
        // Nothing to report on an empty reply, so no dialog is shown.
        if (reply == null || reply.trim().isEmpty()) return;
        EditText note = new EditText(a);
        note.setHint(R.string.report_reply_body);

        new AlertDialog.Builder(a)
                .setTitle(R.string.report_reply_title)
                .setMessage(reply.length() > 400 ? reply.substring(0, 400) + "…" : reply)
                .setView(note)
                .setPositiveButton(R.string.report_reply, (d, w) -> {
                    // The user's note is optional and may be empty.
                    String r = note.getText() == null ? "" : note.getText().toString();
                    send(a, question, reply, r);
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private static void send(Activity a, String question, String reply, String reason) {
        // 1. Best-effort server copy (non-blocking, never throws).
        new Thread(() -> AiClient.report(a, question, reply, reason)).start();

        // 2. Compose an email to the administrator via the default mail app.
        String body = "Reason: " + reason + "\n\n"
                + "Question: " + (question == null ? "" : question) + "\n\n"
                + "AI reply: " + reply + "\n\n"
                + "App: WelroFen " + appVersion(a);
        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{ "reports@assistant-host.example" });
        i.putExtra(Intent.EXTRA_SUBJECT, "WelroFen AI reply report");
        i.putExtra(Intent.EXTRA_TEXT, body);
        // With no mail app installed, only the server copy is sent.
        try { a.startActivity(i); } catch (Throwable ignored) { /* no mail app */ }

        // Shown even when no mail app could be opened.
        Toast.makeText(a, R.string.report_sent, Toast.LENGTH_SHORT).show();
    }

    private static String appVersion(Activity a) {
        try { return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; }
        catch (Throwable t) { return ""; }
    }
}
