/*
 * Opens the help screen through the agent's "open help" command from the application context, then
 * builds the activity from the started intent. It reads the URL spans in the help text to check
 * that the privacy page and support mail are linked. It also checks that the not-affiliated notice
 * appears while the privacy-choices line and its click handler do not.
 */
package com.syrorex.welrofen.help;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.syrorex.welrofen.R;
import com.syrorex.welrofen.assistant.Agents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test public void agentOpenHelpShowsHelpWithLinks() {
        Application app = RuntimeEnvironment.getApplication();
        // toolExecuted shows a tool matched the command and ran.
        assertTrue(Agents.create().process(app, "open help").toolExecuted);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), i.getComponent().getClassName());
        TextView tv = Robolectric.buildActivity(HelpActivity.class, i).setup().get().findViewById(R.id.text);
        List<String> links = new ArrayList<>();
        // Collects the URL of every URLSpan across the whole text.
        for (URLSpan s : ((Spanned) tv.getText()).getSpans(0, tv.length(), URLSpan.class)) links.add(s.getURL());
        assertTrue(links.toString(), links.contains("https://studio.example/welrofen-privacy"));
        assertTrue(links.toString(), links.contains("mailto:support@studio.example"));
        assertTrue(tv.getText().toString().contains(app.getString(R.string.not_affiliated)));
        // The consent stand-in never requires privacy options, so no choices line and no click.
        assertFalse(tv.getText().toString().contains(app.getString(R.string.privacy_choices)));
        // Without the privacy-choices line, the text view gets no click listener.
        assertFalse(tv.hasOnClickListeners());
    }
}
