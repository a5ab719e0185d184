/*
 * Speaks the PJLink text protocol over one TCP socket. connect() checks the greeting, records
 * whether it demands authentication and rejects a missing password up front. Every public command
 * builds a "%1" command string and passes it to send(), which returns the first response line.
 * Reads time out after five seconds.
 */
package com.syrorex.welrofen.cinema;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Minimal PJLink client over TCP with common commands used by projectors:
 * - Power (on/off/status)
 * - Input select (INPT)
 * - Mute (AVMT) video/audio
 * - Error status query (ERST)
 *
 * Reference commands: "%1POWR 1", "%1POWR 0", "%1POWR ?", "%1INPT 31", "%1AVMT 11", ...
 */
public class PjLinkClient implements Closeable {

    private final String host;
    private final int port;
    private final String password; // may be null or empty

    private Socket socket;
    private BufferedReader in;
    private BufferedWriter out;
    private boolean authRequired;

    public PjLinkClient(String host, int port, String password) {
        this.host = host;
        // A zero or negative port falls back to 4352, so a parsed "0" or "-1" still connects.
        this.port = port > 0 ? port : 4352;
        this.password = password;
    }

    public void connect() throws Exception {
        socket = new Socket(host, port);
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

        // Read greeting. Format: "PJLINK 0" or "PJLINK 1 <nonce>"
        String greeting = in.readLine();
        if (greeting == null || !greeting.startsWith("PJLINK")) {
            throw new IOException("Invalid PJLink greeting");
        }
        // Only a greeting starting "PJLINK 1" counts as needing auth. "PJLINK 0" leaves commands
        // unprefixed.
        authRequired = greeting.startsWith("PJLINK 1");
        if (authRequired && (password == null || password.isEmpty())) {
            throw new SecurityException("PJLink requires password");
        }
    }

    public String powerOn() throws Exception { return send("%1POWR 1"); }
    public String powerOff() throws Exception { return send("%1POWR 0"); }
    public String getPower() throws Exception { return send("%1POWR ?"); }

    public String getInput() throws Exception { return send("%1INPT ?"); }
    public String setInput(String code) throws Exception { return send("%1INPT " + code); }

    public String muteVideo(boolean on) throws Exception { return send("%1AVMT " + (on ? "11" : "10")); }
    public String muteAudio(boolean on) throws Exception { return send("%1AVMT " + (on ? "21" : "20")); }

    public String getErrors() throws Exception { return send("%1ERST ?"); }

    // Sends a command, authenticating when the projector requires it. Returns the response line.
    private synchronized String send(String commandIn) throws Exception {
        // Synchronized so concurrent callers cannot interleave writes and reads on the shared
        // streams. A socket that was never opened or is closed gets a full connect(), including
        // its password check.
        if (socket == null || socket.isClosed()) connect();
        String cmd = commandIn;
        if (!cmd.endsWith("\r")) cmd += "\r";

        if (authRequired) {
            // Re-handshake to read fresh nonce reliably
            close();
            socket = new Socket(host, port);
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            String g = in.readLine();
            if (g == null || !g.startsWith("PJLINK")) throw new IOException("Invalid PJLink greeting");
            if (!g.startsWith("PJLINK 1")) throw new SecurityException("PJLink auth downgraded");
            // For a greeting "PJLINK 1 abcd1234" the split gives three parts, so index 2 is the
            // nonce. A greeting without a nonce throws ArrayIndexOutOfBoundsException.
            String nonce = g.split(" ")[2];
            // The digest covers the nonce followed by the password and is 32 lowercase hex
            // characters, so the sent line reads "<digest>%1POWR 1" plus a carriage return.
            String hash = md5(nonce + (password == null ? "" : password));
            cmd = hash + cmd; // the digest goes before the "%1" header
        }

        sendRaw(cmd);
        // One line is read, so the result is the reply to this command. EOFException means the
        // projector closed the connection first.
        return readLine();
    }

    private void sendRaw(String line) throws IOException {
        out.write(line);
        out.flush();
    }

    private String readLine() throws IOException {
        String line = in.readLine();
        if (line == null) throw new EOFException("PJLink closed");
        return line;
    }

    private String md5(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] d = md.digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        // %02x prints a signed byte as its unsigned value, so -1 becomes "ff" and every byte stays
        // two characters.
        for (byte b : d) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        // Each close is wrapped separately so that one failure still lets the others run.
        try { if (in != null) in.close(); } catch (Exception ignored) {}
        try { if (out != null) out.close(); } catch (Exception ignored) {}
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
    }
}
