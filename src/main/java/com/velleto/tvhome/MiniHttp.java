package com.velleto.tvhome;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A small, dependency-free HTTP/1.0 server. HTTP/1.0 (+ Connection: close) means
 * every connection serves exactly one request, so there's no keep-alive/pipelining
 * bookkeeping.
 */
class MiniHttp {
    /**
     * Returning null gives a 404. Throwing gives a 500 whose JSON carries the exception message.
     */
    interface Handler { Res handle(Req r) throws Exception; }

    /** May hand back a file to stream the request body into (big uploads); null = read into memory. */
    interface UploadDecider { java.io.File target(Req r); }

    static class Req {
        String method, path, rawQuery = "", remote = "";
        /**
         * For a repeated query key, the last value wins. The same holds for repeated headers.
         */
        Map<String, String> q = new HashMap<>();
        Map<String, String> h = new HashMap<>();   // header names lowercased
        byte[] body = new byte[0];
        java.io.File bodyFile;   // set instead of body when the upload was streamed to disk
        String param(String k) { String v = q.get(k); return v == null ? "" : v; }
        String text() { try { return new String(body, "UTF-8"); } catch (Exception e) { return ""; } }
    }

    static class Res {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        /**
         * A length of -1 sends no Content-Length, so the client reads until the connection closes.
         */
        InputStream stream;   // when set, streamed out until its end; `length` goes into Content-Length
        long length = -1;
        Map<String, String> h = new HashMap<>();   // extra response headers
        static Res json(String s) { Res r = new Res(); r.body = utf8(s); return r; }
        static Res json(int code, String s) { Res r = json(s); r.code = code; return r; }
        static Res text(int code, String s) { Res r = new Res(); r.code = code; r.type = "text/plain; charset=utf-8"; r.body = utf8(s); return r; }
        static byte[] utf8(String s) { try { return s.getBytes("UTF-8"); } catch (Exception e) { return new byte[0]; } }
    }

    private final String bind;
    private final int port;
    private final Handler handler;
    private UploadDecider uploads;
    /**
     * Four workers. Further connections wait in the executor's unbounded queue while the acceptor
     * keeps accepting.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * Volatile, because the acceptor thread reads it while stop() writes it from another thread.
     */
    private volatile boolean running;
    private ServerSocket ss;
    private Thread acceptor;

    void setUploads(UploadDecider u) { uploads = u; }

    MiniHttp(String bind, int port, Handler handler) {
        this.bind = bind; this.port = port; this.handler = handler;
    }

    boolean isRunning() { return running; }

    synchronized void start() throws Exception {
        if (running) return;
        ss = new ServerSocket();
        ss.setReuseAddress(true);
        // A null bind listens on all local addresses. Backlog is 16.
        ss.bind(new InetSocketAddress(bind == null ? null : java.net.InetAddress.getByName(bind), port), 16);
        running = true;
        acceptor = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket s = ss.accept();
                        pool.execute(new Runnable() { public void run() { serve(s); } });
                    } catch (Exception e) {
                        // accept throws once stop() closes the socket. Other errors while running
                        // are ignored, and the loop goes on.
                        if (!running) break;   // closed by stop()
                    }
                }
            }
        }, "minihttp-" + port);
        acceptor.start();
    }

    /**
     * Closes only the listening socket. Requests already handed to the pool still finish.
     */
    synchronized void stop() {
        running = false;
        try { if (ss != null) ss.close(); } catch (Exception ignored) {}
    }

    /** Read until '\n' (tolerates bare LF). null on EOF with nothing read. */
    private static String readLine(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') break;
            if (b != '\r') bo.write(b);
            // Over 16384 bytes throws, which closes the connection without a response. CR bytes
            // are dropped anywhere in the line.
            if (bo.size() > 16 * 1024) throw new Exception("line too long");
        }
        if (b < 0 && bo.size() == 0) return null;
        return new String(bo.toByteArray(), "UTF-8");
    }

    private void serve(Socket s) {
        try {
            // A 30 s read timeout frees the worker from a stalled client.
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null) { s.close(); return; }
            // "GET /a?b=1 HTTP/1.0" gives method GET and target /a?b=1. The version is ignored.
            String[] parts = line.split(" ");
            if (parts.length < 2) { s.close(); return; }

            Req req = new Req();
            req.method = parts[0];
            String target = parts[1];
            int q = target.indexOf('?');
            // The path is not URL-decoded; only query keys and values are.
            req.path = q >= 0 ? target.substring(0, q) : target;
            if (q >= 0) {
                req.rawQuery = target.substring(q + 1);
                for (String pair : req.rawQuery.split("&")) {
                    int i = pair.indexOf('=');
                    // "a=1&b&=x" gives a="1" and b="", and drops "=x". URLDecoder also turns '+'
                    // into a space.
                    if (i > 0) req.q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                                         URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                    else if (pair.length() > 0) req.q.put(URLDecoder.decode(pair, "UTF-8"), "");
                }
            }
            long contentLength = 0;
            while ((line = readLine(in)) != null) {
                if (line.length() == 0) break;
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim().toLowerCase();
                    String val = line.substring(colon + 1).trim();
                    req.h.put(name, val);
                }
            }
            req.remote = s.getInetAddress() == null ? "" : s.getInetAddress().getHostAddress();
            try {
                // A missing, unparsable or negative Content-Length means no body is read.
                contentLength = Long.parseLong(req.h.containsKey("content-length") ? req.h.get("content-length") : "0");
            } catch (Exception ignored) {}

            // Uploads the decider accepts stream straight to a file, not into memory.
            if (contentLength > 0) {
                java.io.File dest = uploads != null ? uploads.target(req) : null;
                if (dest != null) {
                    // Raised to 120 s for long uploads.
                    s.setSoTimeout(120000);
                    OutputStream out = new java.io.FileOutputStream(dest);
                    byte[] buf = new byte[65536];
                    try {
                        while (contentLength > 0) {
                            int n = in.read(buf, 0, (int) Math.min(65536, contentLength));
                            if (n < 0) break;
                            out.write(buf, 0, n); contentLength -= n;
                        }
                    } catch (Exception e) { out.close(); dest.delete(); throw e; }
                    out.close();
                    // A short upload deletes the partial file and closes without a response.
                    if (contentLength > 0) { dest.delete(); throw new Exception("upload cut"); }
                    req.bodyFile = dest;
                } else {
                    // In-memory bodies are capped at 2 MiB (2097152 bytes). Larger ones close the
                    // connection without a response.
                    if (contentLength > 2 * 1024 * 1024) { throw new Exception("body too large"); }
                    byte[] body = new byte[(int) contentLength];
                    int off = 0;
                    while (off < body.length) {
                        int n = in.read(body, off, body.length - off);
                        // A body cut short keeps its declared length; bytes not received stay
                        // zero.
                        if (n <= 0) break;
                        off += n;
                    }
                    req.body = body;
                }
            }

            Res res;
            // A null exception message is sent as "null" via String.valueOf.
            try { res = handler.handle(req); }
            catch (Exception e) { res = Res.json(500, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"); }
            if (res == null) res = Res.text(404, "not found");
            write(s.getOutputStream(), res);
        } catch (Exception ignored) {
        } finally {
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    private static void write(OutputStream os, Res res) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Every code other than 200 gets the reason phrase "ERR".
        sb.append("HTTP/1.0 ").append(res.code).append(res.code == 200 ? " OK" : " ERR").append("\r\n");
        sb.append("Content-Type: ").append(res.type).append("\r\n");
        final long len = res.stream != null ? res.length : res.body.length;
        if (len >= 0) sb.append("Content-Length: ").append(len).append("\r\n");
        sb.append("Cache-Control: no-store\r\n");
        sb.append("Connection: close\r\n");
        // Extra headers go after the fixed ones. A name already sent above is sent twice.
        for (Map.Entry<String, String> e : res.h.entrySet())
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        sb.append("\r\n");
        os.write(sb.toString().getBytes("UTF-8"));
        // Copies until read returns 0 or -1. Bytes sent are not checked against Content-Length.
        if (res.stream != null) {
            byte[] buf = new byte[32 * 1024];
            int n;
            try { while ((n = res.stream.read(buf)) > 0) os.write(buf, 0, n); }
            finally { res.stream.close(); }
        } else os.write(res.body);
        os.flush();
    }
}
