/*
 * Checks the AI Studio screen and the OciAi calls against an AiServer on port 4010. The server's
 * received list records every request as text starting with method and path. Each tool is found by
 * its button label inside the view group returned by column(), then clicked. Its result is read
 * once the output stops showing the thinking text. The static helpers waitFor, find, click, column
 * and answer are reused by other screen tests.
 */
package com.syrorex.welrofen.ai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syrorex.welrofen.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.AiServer;

@RunWith(RobolectricTestRunner.class)
public class AiStudioTest {
    private AiServer ai;

    /**
     * A fresh server per test, so received starts empty and holds only this test's requests.
     */
    @Before public void startAi() throws Exception { ai = new AiServer(4010); ai.start(); }
    @After public void stopAi() { ai.stop(); }

    /** Status line; empty text asks to type first; ask, read aloud, translate, analyze and
     *  photo each go through OciAi to the AI server and show its answer. */
    @Test public void toolsAnswerThroughTheAiServer() throws Exception {
        AiStudioActivity a = Robolectric.buildActivity(AiStudioActivity.class).setup().get();
        ViewGroup col = column(a);
        // Child 0 is the status line and child 6 the output. These indexes depend on the column's
        // layout order.
        TextView status = (TextView) col.getChildAt(0), out = (TextView) col.getChildAt(6);
        EditText input = (EditText) col.getChildAt(1);
        // The status is fetched asynchronously when the screen opens; that fetch is the one
        // request counted below.
        waitFor(() -> status.getText().toString().equals(a.getString(R.string.ai_studio_oci_on, "loopback-4010")));

        click(col, a.getString(R.string.ai_ask));
        assertEquals(a.getString(R.string.ai_studio_type_first), ShadowToast.getTextOfLatestToast());
        // Still one request: an empty Ask only shows a toast and sends nothing.
        assertEquals(1, ai.received.size());

        input.setText("Which channels show football tonight?");
        String ask = answer(a, out, R.string.ai_ask);
        // Answers end with a blank line and a robot-marked attribution footer.
        assertTrue(ask, ask.startsWith("Answer on channels, football") && ask.endsWith("\n\n🤖 standin"));
        assertTrue(last().contains("\"task\":\"answer\""));
        click(col, a.getString(R.string.ai_read_aloud));
        waitFor(() -> last().startsWith("POST /v1/welrofen/ai/speak"));
        // Read aloud sends the shown answer to the speak endpoint without the footer.
        assertTrue(last(), last().contains("\"text\":\"Answer on") && !last().contains("🤖"));

        input.setText("Hello world");
        click(col, a.getString(R.string.ai_translate));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        assertEquals("[es] hola mundo", answer(a, out, 0));

        input.setText("I love it, mail me at ann@example.com");
        String an = answer(a, out, R.string.ai_analyze);
        assertTrue(an, an.contains(a.getString(R.string.ai_sentiment) + ": Positive")
                && an.contains("• EMAIL") && an.contains("mail me at ***************"));

        File png = new File(a.getCacheDir(), "p.png");
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13,
                'I', 'H', 'D', 'R', 0, 0, 0, 40, 0, 0, 0, 20, 8, 2, 0, 0, 0});
        click(col, a.getString(R.string.ai_photo));
        // The photo button starts an activity for result. Feeding back the file URI with RESULT_OK
        // continues the flow as if a picture had been picked.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        String seen = answer(a, out, 0);
        assertTrue(seen, seen.contains("40x20") && seen.endsWith("🤖 Oracle OCI Vision"));
        assertTrue(last().startsWith("POST /v1/welrofen/ai/vision"));
    }

    /** OciAi.rank keeps the items sharing words with the query, best first. */
    @Test public void rankOrdersByKeywordOverlap() throws Exception {
        List<Integer> r = OciAi.rank(RuntimeEnvironment.getApplication(), "bbc news",
                Arrays.asList("ESPN sports", "BBC News live", "World news"));
        // Worked example: "BBC News live" shares both query words ignoring case, "World news"
        // shares one, and "ESPN sports" shares none and is dropped. That gives indexes 1 then 2.
        assertEquals(Arrays.asList(1, 2), r);
        assertTrue(last().contains("\"query\":\"bbc news\""));
    }

    /** The server's "detail" reaches the user; no server gives the connection message. */
    @Test public void errorsShowServerDetailOrConnectionMessage() {
        OciAi.AiException e = assertThrows(OciAi.AiException.class,
                () -> OciAi.rank(RuntimeEnvironment.getApplication(), " ", Arrays.asList("a")));
        // The server refuses a blank query, and its detail text becomes the exception message.
        assertEquals("Query is empty.", e.getMessage());
        ai.stop();
        // With the server stopped, the connection fails and OciAi throws its fixed connection
        // message instead.
        e = assertThrows(OciAi.AiException.class, OciAi::status);
        assertEquals("No connection to the Maria.TV AI. Please check the internet.", e.getMessage());
    }

    /**
     * Returns the most recent request; get throws if nothing was received.
     */
    private String last() { return ai.received.get(ai.received.size() - 1); }

    /** Clicks the tool (0: none, already started) and returns the shown result once it came. */
    static String answer(Activity a, TextView out, int tool) throws InterruptedException {
        if (tool != 0) click(column(a), a.getString(tool));
        waitFor(() -> !out.getText().toString().equals(a.getString(R.string.thinking)));
        return out.getText().toString();
    }

    /** The studio's column of views (status, input, tool rows, busy, output, …). */
    public static ViewGroup column(Activity a) {
        // Takes the content frame, then its first child, then that child's first child, which is
        // the column.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Runs the main looper until c holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier c) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s, idling the main looper so posted UI updates run.
        // The final assert fails the test on timeout.
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Searches depth-first, testing a parent before its children, and returns the first view p
     * accepts or null.
     */
    public static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    public static void click(View root, String label) {
        // contentEquals compares the label with the button's CharSequence text. If no button
        // matches, find returns null and performClick throws NullPointerException.
        find(root, v -> v instanceof Button && label.contentEquals(((Button) v).getText())).performClick();
    }
}
