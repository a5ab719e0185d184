// Stand-in for a PJLink (class 1) projector, the device CinemaLinkActivity and PjLinkClient drive
// over TCP: greeting "PJLINK 0", or "PJLINK 1 <nonce>" when started with a password (each command
// then carries the MD5 hex of nonce + password; "PJLINK ERRA" on a mismatch); POWR, AVMT, INPT and
// ERST set and queried from the state it keeps. Listens on 127.0.0.1.
// Run: java standin.Projector 4352 [PASSWORD]
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts loopback TCP connections on a daemon thread and serves each connection on its own daemon
 * thread. serve sends the greeting with a fresh nonce, checks the digest prefix when a password is
 * set, and passes the rest of each line to answer. answer is synchronized, so power, input and
 * mute state are shared by every connection and last until the process ends. Every line is
 * appended to received before checking, so the digest is included.
 */
public class Projector {
    /** Every command line received, as sent (without the CR). */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final String password;
    private final Random random = new Random();
    private Thread acceptor;
    private String power = "0", input = "31";
    private boolean videoMute, audioMute;

    /** An empty or null password turns authentication off. */
    public Projector(int port, String password) throws Exception {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.password = password == null || password.isEmpty() ? null : password;
    }

    public void start() {
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s));
                    c.setDaemon(true);
                    c.start();
                } catch (Exception ignored) { }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() { return server.getLocalPort(); }

    /** Closes the port; returns once it is free again. */
    public void stop() {
        try {
            server.close();
            acceptor.join(2000);
        } catch (Exception ignored) { }
    }

    private void serve(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
            String nonce = String.format("%08x", random.nextInt());
            out.write(password == null ? "PJLINK 0\r" : "PJLINK 1 " + nonce + "\r");
            out.flush();
            for (String line; (line = in.readLine()) != null; ) {
                received.add(line);
                if (password != null) {
                    if (!line.startsWith(md5(nonce + password))) {
                        out.write("PJLINK ERRA\r");
                        out.flush();
                        return;
                    }
                    line = line.substring(32); // the digest is followed by the whole command
                }
                out.write(answer(line) + "\r");
                out.flush();
            }
        } catch (Exception ignored) { }
    }

    private synchronized String answer(String line) {
        if (!line.matches("%1\\w{4} .+")) return "%1ERR1";
        String cmd = line.substring(2, 6), p = line.substring(7).trim(), head = "%1" + cmd + "=";
        boolean query = p.equals("?");
        switch (cmd) {
            case "POWR":
                if (query) return head + power;
                if (!p.matches("[01]")) return head + "ERR2";
                power = p;
                if (p.equals("0")) videoMute = audioMute = false;
                return head + "OK";
            case "AVMT":
                if (query) return head + (videoMute && audioMute ? "31" : videoMute ? "11" : audioMute ? "21" : "30");
                if (!p.matches("[123][01]")) return head + "ERR2";
                if (power.equals("0")) return head + "ERR3";
                boolean on = p.charAt(1) == '1';
                if (p.charAt(0) != '2') videoMute = on;
                if (p.charAt(0) != '1') audioMute = on;
                return head + "OK";
            case "INPT":
                if (query) return head + input;
                if (!p.matches("[1-5][1-9]")) return head + "ERR2";
                if (power.equals("0")) return head + "ERR3";
                input = p;
                return head + "OK";
            case "ERST":
                // ERST always reports 000000 here, whereas a PJLink device reports its actual fan,
                // lamp, temperature, cover, filter and other error state.
                return head + (query ? "000000" : "ERR2");
            default:
                return head + "ERR1";
        }
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            b.append(String.format("%02x", x));
        return b.toString();
    }

    public static void main(String[] args) throws Exception {
        Projector p = new Projector(args.length > 0 ? Integer.parseInt(args[0]) : 4352,
                args.length > 1 ? args[1] : null);
        p.start();
        System.out.println("PJLink projector stand-in on 127.0.0.1:" + p.port()
                + (p.password == null ? " (no password)" : " (password set)"));
        Thread.currentThread().join();
    }
}
