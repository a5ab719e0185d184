/*
 * Checks reporting an AI reply from AI Studio. The report button shows the reply in a dialog.
 * Confirming with a reason posts the report to the AiServer, starts a mail intent and shows a
 * toast. AiReport.report is also called directly to show that a blank reply opens nothing. The
 * view helpers come from AiStudioTest.
 */
package com.syrorex.welrofen.assistant;

import static com.syrorex.welrofen.ai.AiStudioTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syrorex.welrofen.R;
import com.syrorex.welrofen.ai.AiStudioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.AiServer;

@RunWith(RobolectricTestRunner.class)
public class AiReportTest {

    /** The report button shows the reply in a dialog; Report posts it to the AI server's
     *  /report, opens a mailto mail with question, reply and reason, and toasts. */
    @Test public void reportPostsMailsAndToasts() throws Exception {
        AiServer ai = new AiServer(4010);
        ai.start();
        try {
            // The "text" extra fills the studio's input, so Ask sends this question without any
            // typing.
            AiStudioActivity a = Robolectric.buildActivity(AiStudioActivity.class,
                    new Intent().putExtra("text", "Name a news channel")).setup().get();
            TextView out = (TextView) column(a).getChildAt(6);
            click(column(a), a.getString(R.string.ai_ask));
            // The answer is complete once the attribution footer ends it.
            waitFor(() -> out.getText().toString().endsWith("standin"));
            String reply = out.getText().toString();

            click(column(a), a.getString(R.string.report_reply));
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(reply, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            ((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText("too vague");
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs work the button posted to the main looper before the intent and toast are
            // checked.
            ShadowLooper.idleMainLooper();

            Intent mail = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:", mail.getDataString());
            // Body order is reason, question, then AI reply, separated by blank lines and ending
            // with the app line.
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Reason: too vague\n\n"
                    + "Question: Name a news channel\n\nAI reply: " + reply)
                    && mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("App: WelroFen 0.1.0-SNAPSHOT"));
            assertEquals(a.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
            // The POST completes asynchronously and may land after the mail intent, hence the
            // wait.
            waitFor(() -> ai.received.get(ai.received.size() - 1).startsWith("POST /v1/welrofen/report "));
            String post = ai.received.get(ai.received.size() - 1);
            assertTrue(post, post.contains("\"question\":\"Name a news channel\"")
                    && post.contains("\"reason\":\"too vague\""));
        } finally {
            ai.stop();
        }
    }

    /** A blank reply has nothing to report: no dialog. */
    @Test public void blankReplyOpensNoDialog() {
        // A whitespace-only reply counts as blank. No dialog was shown in this test, so the latest
        // one stays null.
        AiReport.report(Robolectric.buildActivity(Activity.class).setup().get(), "q", "  ");
        assertNull(ShadowDialog.getLatestDialog());
    }
}
