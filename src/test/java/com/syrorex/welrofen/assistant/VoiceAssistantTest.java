/*
 * Follows a typed request through the floating assistant on the help screen. The text goes to the
 * AiServer's assist endpoint, and the reply names a command that the agent runs. The reply is then
 * shown with a button that hands it to AI Studio. Loopback.views collects the dialog's views by
 * type, so nothing depends on ids.
 */
package com.syrorex.welrofen.assistant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrorex.welrofen.DialerActivity;
import com.syrorex.welrofen.ai.AiStudioActivity;
import com.syrorex.welrofen.help.HelpActivity;
import com.welrofen.app.link.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.AiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {

    /** The overlay button opens the assistant; typed text goes to the AI server, its
     *  command runs through the agent, the reply is shown and handed on to AI Studio. */
    @Test
    public void overlayButtonTypedTextRunsServerCommandAndShowsReply() throws Exception {
        AiServer ai = new AiServer(4010);
        ai.start();
        try {
            Activity a = Robolectric.setupActivity(HelpActivity.class);
            // A long press on the view tagged "maria_fab" opens the assistant dialog.
            a.findViewById(android.R.id.content).findViewWithTag("maria_fab").performLongClick();
            View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            EditText in = Loopback.views(d, EditText.class).get(0);
            in.setText("open dialer");
            // The send editor action submits the text, as pressing send on the keyboard would.
            in.onEditorAction(EditorInfo.IME_ACTION_SEND);
            // The reply is shown with a sparkle prefix; the wait spans the server round trip.
            Loopback.await(() -> Loopback.views(d, TextView.class).stream()
                    .anyMatch(t -> t.getText().toString().endsWith("\u2728 Doing: open dialer")));
            ShadowActivity s = shadowOf(a);
            // The command named in the reply was run: the dialer started.
            assertEquals(DialerActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
            // Only the sparkle-labelled button is clicked.
            for (Button b : Loopback.views(d, Button.class)) if (b.getText().toString().startsWith("\u2728")) b.performClick();
            Intent it = s.getNextStartedActivity();
            // The extra passed to AI Studio is the reply without its sparkle prefix.
            assertEquals(AiStudioActivity.class.getName() + " Doing: open dialer",
                    it.getComponent().getClassName() + " " + it.getStringExtra("text"));
            // The first request the server saw is the assist POST, whose JSON starts with the
            // typed text.
            assertTrue(ai.received.get(0).startsWith("POST /v1/welrofen/assist {\"text\":\"open dialer\""));
        } finally {
            ai.stop();
        }
    }
}
