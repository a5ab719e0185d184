/*
 * Runs a small HTTP server on a background thread that handles one connection at a time. It reads
 * the request line and either serves a form, passes the text parameter to CommandRouter.handle, or
 * answers 404. The command runs on the main looper inside a FutureTask, while the server thread
 * waits up to ten seconds for its boolean result. start and stop are synchronized and share the
 * stopped flag and the server socket, so a stop that comes first keeps a later start from binding.
 * getLocalIp separately looks up an IPv4 address of the device.
 */
package com.syrorex.welrofen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Local remote-control HTTP server on port 8088. GET / gives a form; GET /cmd?text=... runs the
 * command through CommandRouter on the main thread and answers whether it was handled.
 */
public class SimpleHttpServer {
    private static final int PORT = 8088;

    private final Context ctx;
    private ServerSocket server;
    /**
     * Only stop sets this and nothing resets it, so a stopped instance never starts again.
     */
    private boolean stopped;

    public SimpleHttpServer(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    /**
     * Throws when the port cannot be bound, for example when it is already in use. Does nothing
     * after stop(), which may run first when the screen closes while the server is starting.
     */
    public synchronized void start() throws IOException {
        if (stopped) return;
        // The socket is bound before the thread starts, so a bind failure reaches the caller as
        // the IOException.
        ServerSocket s = new ServerSocket(PORT);
        server = s;
        // The thread captures s, not the field, so it keeps looping on its own socket until stop
        // closes that socket.
        new Thread(() -> {
            // One connection at a time; stop() closes the socket, which ends the loop.
            while (!s.isClosed()) {
                try (Socket c = s.accept()) {
                    // Five-second read timeout. A client that connects but sends nothing makes
                    // readLine throw; the catch swallows it, and the loop accepts the next
                    // connection.
                    c.setSoTimeout(5000);
                    serve(c);
                } catch (IOException ignored) {}
            }
        }, "http-8088").start();
    }

    public synchronized void stop() {
        stopped = true;
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        server = null;
    }

    private void serve(Socket c) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        String line = in.readLine();
        if (line == null) return;
        // Headers are read to the end so closing the socket does not reset the connection.
        for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {}
        // "GET /cmd?text=open%20news HTTP/1.1" splits into method, target and version. Only the
        // target is used, so any method is accepted. Here q is 4, path is "/cmd", and param
        // decodes "open news".
        String[] parts = line.split(" ");
        String target = parts.length > 1 ? parts[1] : "";
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        if (path.equals("/")) {
            respond(c, "200 OK", "text/html", "<html><body><h3>WelroFen remote</h3>"
                    + "<form action=\"/cmd\"><input name=\"text\" autofocus>"
                    + "<button>Send</button></form></body></html>");
        } else if (path.equals("/cmd")) {
            String text;
            try {
                // With no query string, text stays null and is still passed to CommandRouter.
                text = q < 0 ? null : param(target.substring(q + 1), "text");
            } catch (IllegalArgumentException badEscape) {
                respond(c, "400 Bad Request", "text/plain", "Bad request");
                return;
            }
            respond(c, "200 OK", "text/plain", runOnMain(text) ? "handled" : "not handled");
        } else {
            respond(c, "404 Not Found", "text/plain", "Not found");
        }
    }

    private static String param(String query, String name) throws IOException {
        // Returns the first matching pair. A pair without '=' or with an empty name (eq of 0) is
        // skipped, and '+' decodes to a space.
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) return URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    private boolean runOnMain(String text) {
        // The FutureTask lets this server thread block until the main thread produces the result.
        FutureTask<Boolean> task = new FutureTask<>(() -> CommandRouter.handle(ctx, text));
        new Handler(Looper.getMainLooper()).post(task);
        try {
            // A timeout, an interruption or an exception from handle all answer "not handled".
            // cancel(false) stops a task that has not run yet from running later, but does not
            // interrupt one that is already running.
            return task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            task.cancel(false);
            return false;
        }
    }

    private static void respond(Socket c, String status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = c.getOutputStream();
        // Content-Length counts UTF-8 bytes, not characters. Connection: close matches the socket
        // being closed after every reply.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "; charset=utf-8\r\nContent-Length: "
                + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(b);
        out.flush();
    }

    /** A non-loopback IPv4 address of the device, or null when there is none. */
    public static String getLocalIp() {
        try {
            // Returns the first match in interface enumeration order; any exception during the
            // scan gives null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
}
