/*
 * Runs the cinema screen and PjLinkClient against a local Projector, which records each received
 * command in received. The screen test drives buttons and reads the status line. The client tests
 * check queries, password authentication, and refusal of a reconnect that stops asking for
 * authentication. start replaces pj, and the @After stops whichever projector is current.
 */
package com.syrorex.welrofen.cinema;

import static com.syrorex.welrofen.ai.AiStudioTest.waitFor;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import com.syrorex.welrofen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Projector;

@RunWith(RobolectricTestRunner.class)
public class CinemaLinkTest {
    private Projector pj;

    @After public void stop() { pj.stop(); }

    /**
     * Port 0 is passed and the real port is read back by pj.port(). A null password makes the
     * projector ask for no authentication.
     */
    private void start(int port, String password) throws Exception {
        pj = new Projector(port, password);
        pj.start();
    }

    /** Empty host asks for it; power on, video mute and power off reach the projector with
     *  password auth and show its answer; a missing password shows the error. */
    @Test public void buttonsDriveTheProjector() throws Exception {
        start(0, "secret");
        CinemaLinkActivity a = Robolectric.buildActivity(CinemaLinkActivity.class).setup().get();
        TextView status = a.findViewById(R.id.tvStatus);
        a.findViewById(R.id.btnOn).performClick();
        // With no host entered, the button only shows a toast.
        assertEquals(a.getString(R.string.enter_projector_ip), ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.edHost)).setText("127.0.0.1");
        ((EditText) a.findViewById(R.id.edPort)).setText(String.valueOf(pj.port()));
        ((EditText) a.findViewById(R.id.edPass)).setText("secret");
        // Each row holds the button id, the status text expected, and the command expected at the
        // end of the received line.
        Object[][] steps = {{R.id.btnOn, "%1POWR=OK", "POWR 1"}, {R.id.btnMute, "%1AVMT=OK", "AVMT 11"},
                {R.id.btnOff, "%1POWR=OK", "POWR 0"}};
        for (int i = 0; i < steps.length; i++) {
            a.findViewById((Integer) steps[i][0]).performClick();
            // The status switches to the connecting text synchronously on click.
            assertEquals(a.getString(R.string.connecting_ellipsis), status.getText().toString());
            // Effectively final copy of i, so the lambda can use it.
            int n = i + 1;
            // Waits for the command to arrive and for the status to leave the connecting text,
            // since the answer is shown only after it comes back.
            waitFor(() -> pj.received.size() == n && !status.getText().toString()
                    .equals(a.getString(R.string.connecting_ellipsis)));
            assertEquals(steps[i][1], status.getText().toString());
            // Authenticated commands are prefixed by a 32-character lowercase hex digest.
            assertTrue(pj.received.get(i), pj.received.get(i).matches("[0-9a-f]{32}.*" + steps[i][2]));
        }
        ((EditText) a.findViewById(R.id.edPass)).setText("");
        a.findViewById(R.id.btnOn).performClick();
        String err = a.getString(R.string.error_format, "PJLink requires password");
        waitFor(() -> status.getText().toString().equals(err));
        // Still three commands: the missing password fails before anything is sent.
        assertEquals(3, pj.received.size());
    }

    /** PjLinkClient queries are answered from the projector's state. */
    @Test public void queriesReadProjectorState() throws Exception {
        start(0, null);
        try (PjLinkClient c = new PjLinkClient("127.0.0.1", pj.port(), null)) {
            c.connect();
            // Power reads 0 before powerOn. With no password set, queries are sent as "?" commands
            // with no digest prefix.
            assertEquals("%1POWR=0", c.getPower());
            c.powerOn();
            c.setInput("32");
            assertEquals("%1POWR=1", c.getPower());
            assertEquals("%1INPT=32", c.getInput());
            assertEquals("%1ERST=000000", c.getErrors());
        }
        assertEquals(Arrays.asList("%1POWR ?", "%1POWR 1", "%1INPT 32", "%1POWR ?", "%1INPT ?", "%1ERST ?"),
                pj.received);
    }

    /** A wrong password gets the projector's ERRA; no password fails before anything is sent. */
    @Test public void authenticationNeedsTheRightPassword() throws Exception {
        start(0, "secret");
        try (PjLinkClient c = new PjLinkClient("127.0.0.1", pj.port(), "wrong")) {
            c.connect();
            // The wrong password still connects, and the projector answers the command with ERRA.
            assertEquals("PJLINK ERRA", c.powerOn());
        }
        try (PjLinkClient c = new PjLinkClient("127.0.0.1", pj.port(), "")) {
            // An empty password is treated as none and fails inside connect.
            assertThrows(SecurityException.class, c::connect);
        }
        // Only the wrong-password command arrived.
        assertEquals(1, pj.received.size());
    }

    /** A reconnect that no longer asks for authentication is refused, nothing sent. */
    @Test public void authDowngradeIsRefused() throws Exception {
        start(0, "secret");
        try (PjLinkClient c = new PjLinkClient("127.0.0.1", pj.port(), "secret")) {
            c.connect();
            pj.stop();
            // Same port, now without a password, so the client's next command meets a projector
            // that no longer asks for authentication.
            start(pj.port(), null);
            assertEquals("PJLink auth downgraded", assertThrows(SecurityException.class, c::powerOn).getMessage());
        }
        // pj is now the restarted projector, and nothing reached it.
        assertTrue(pj.received.isEmpty());
    }
}
