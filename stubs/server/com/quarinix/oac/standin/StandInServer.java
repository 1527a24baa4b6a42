package com.quarinix.oac.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the servers the client talks to (the content server downloads.example, the
 * tracking endpoint tracking.example and the metadata server metadata.example), which can't be
 * had here. A small HTTPS static-file server: GET and HEAD by path with Content-Length, a Range
 * request answered 206 with the bytes asked for, 200 with the whole file without one, 404 for a
 * missing file, and a log of the requests it got.
 */
public final class StandInServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File root;
    private final HttpsServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile int chunkDelayMs;
    private volatile boolean ignoreRanges;

    /**
     * Serves root on host:port with the key in keyStore (PKCS12). The TLS context comes from the
     * JVM's default provider, as the client's does.
     */
    public StandInServer(File root, String host, int port, File keyStore, char[] password) throws Exception {
        this.root = root.getCanonicalFile();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStore);
        try {
            keys.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The requests so far, one line each: method, path with query, and the Range header if any. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** Waits this long after each 64 KiB sent, so that a transfer lasts (0: full speed). */
    public void slowDown(int chunkDelayMs) {
        this.chunkDelayMs = chunkDelayMs;
    }

    /** Answers Range requests with the whole file (200), as a server without range support does. */
    public void ignoreRanges(boolean ignore) {
        this.ignoreRanges = ignore;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String range = exchange.getRequestHeaders().getFirst("Range");
            String target = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(method + " " + target + (query != null ? "?" + query : "")
                    + (range != null ? " Range:" + range : ""));

            File file = new File(root, target).getCanonicalFile();
            boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
            if (!inside || !file.isFile() || !("GET".equals(method) || "HEAD".equals(method))) {
                send(exchange, 404, null, 0, 0);
                return;
            }

            long size = file.length();
            Matcher matcher = range != null && !ignoreRanges ? RANGE.matcher(range.trim()) : null;
            if (matcher != null && matcher.matches()) {
                long from = Long.parseLong(matcher.group(1));
                long to = matcher.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(matcher.group(2)), size - 1);
                if (from >= size || to < from) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                    send(exchange, 416, null, 0, 0);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
                send(exchange, 206, file, from, to - from + 1);
            } else {
                send(exchange, 200, file, 0, size);
            }
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, File file, long from, long length) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod()) || file == null) {
            if (file != null) exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        if (length == 0) {
            exchange.getResponseHeaders().set("Content-Length", "0");
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length);
        OutputStream out = exchange.getResponseBody();
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(from);
            byte[] buffer = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) break;
                out.write(buffer, 0, read);
                left -= read;
                if (chunkDelayMs > 0) {
                    try {
                        Thread.sleep(chunkDelayMs);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
