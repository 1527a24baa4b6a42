/*
 * Opens URL connections under a strict policy and measures TCP connect latency to a fixed set of
 * route addresses. open() allows only HTTPS with no proxy and no redirects, except plain HTTP to
 * one loopback port when localPatch is set. Two metadata paths on HOST are sent to the chosen
 * route IP through MetadataConnection. That class does its own TLS, SNI, certificate hostname
 * check and a minimal HTTP/1.1 exchange, and buffers the whole body before it marks itself
 * connected. measure() runs up to three connect probes within an 8-second budget and returns their
 * median.
 */
package com.quarinix.oac;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class RouteHttp {
private static final String HOST = "metadata.example";

private RouteHttp() {}

/**
 * The system property "oac.route.ips" is split on commas and replaces the three defaults; route
 * numbers 1 to 3 index entries 0 to 2.
 */
private static final String[] IPS = System.getProperty("oac.route.ips") != null
    ? System.getProperty("oac.route.ips").split(",") : new String[]
    {"203.0.113.10", "203.0.113.11", "203.0.113.12"};

/**
 * Any route outside 1 to 3 yields -1 without probing.
 */
public static long measure(int route) {
  return route >= 1 && route <= 3 ? measureAt(IPS[route - 1], 9001) : -1L;
}

/**
 * Each probe gets at most 3000 ms or whatever time is left of the 8 s budget. Failed probes (-1)
 * are not stored, so count holds only successes.
 */
static long measureAt(String ip, int port) {
  long[] samples = new long[3];
  long deadline = System.nanoTime() + 8000000000L;
  int count = 0;

  for (int i = 0; i < 3; i++) {
    long remaining = (deadline - System.nanoTime()) / 1000000L;
    if (remaining <= 0) break;
    long sample = probeAt(ip, port, (int) Math.min(3000L, remaining));
    if (sample >= 0) samples[count++] = sample;
  }

  return median(samples, count);
}

/**
 * Only the first count entries are sorted. For an even count the upper middle is taken: with
 * samples 40 and 90, count / 2 = 1 returns 90.
 */
static long median(long[] samples, int count) {
  if (count <= 0) return -1L;
  Arrays.sort(samples, 0, count);
  return samples[count / 2];
}

/**
 * Picks one of three ARGB values: under 200 ms, 200 to 500 ms inclusive, or over 500 ms.
 */
static int color(long ms) {
  return ms < 200L ? 0xff2ead3b : ms <= 500L ? 0xffe6a800 : 0xffe53935;
}

public static URLConnection open(URL url, int route, boolean localPatch)
    throws IOException {
  // URLs carrying user info or a fragment are refused before any protocol check.
  if (url.getUserInfo() != null || url.getRef() != null)
    throw new IOException("Unexpected URL credentials or fragment");
  if ("https".equalsIgnoreCase(url.getProtocol())) {
    if (metadata(url)) {
      // A metadata URL with a bad route fails rather than falling back to a direct connection.
      if (route < 1 || route > 3) throw new IOException("Invalid route");
      return routed(url, IPS[route - 1], 9001, freshFactory());
    }
    HttpsURLConnection c =
        (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
    c.setSSLSocketFactory(freshFactory());
    c.setInstanceFollowRedirects(false);
    return c;
  }
  if (!localPatch || !"http".equals(url.getProtocol())
      || !"127.0.0.1".equals(url.getHost()) || url.getPort() != 18890)
    throw new IOException("HTTPS required");
  HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
  c.setInstanceFollowRedirects(false);
  return c;
}

/**
 * Builds a new TLS context on each call; the null arguments select the platform's default key
 * managers, trust managers and random source.
 */
private static SSLSocketFactory freshFactory() throws IOException {
  try {
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, null, null);
    return context.getSocketFactory();
  } catch (GeneralSecurityException e) {
    throw new IOException("TLS unavailable", e);
  }
}

/**
 * Only dNSName entries (type 2) are checked. A wildcard must be a single leading "*." followed by
 * a name containing a dot, and it covers exactly one label. "*.example.org" matches
 * "a.example.org" but not "a.b.example.org". A certificate without SANs never matches.
 */
static boolean dnsIdentity(String host, X509Certificate certificate)
    throws Exception {
  Collection<List<?>> names = certificate.getSubjectAlternativeNames();
  if (names == null) return false;
  String target = host.toLowerCase(Locale.US);
  for (List<?> name : names) {
    if (name.size() < 2 || !Integer.valueOf(2).equals(name.get(0))
        || !(name.get(1) instanceof String)) continue;
    String value = ((String) name.get(1)).toLowerCase(Locale.US);
    if (target.equals(value)) return true;
    if (!value.startsWith("*.") || value.indexOf('*', 1) >= 0
        || value.indexOf('.', 2) < 0) continue;
    int first = target.indexOf('.');
    if (first > 0 && target.substring(first).equals(value.substring(1)))
      return true;
  }
  return false;
}

/**
 * The host match ignores case, and the port must be absent or 443. getPath excludes the query, so
 * the query does not affect the match.
 */
static boolean metadata(URL url) {
  if (!HOST.equalsIgnoreCase(url.getHost())
      || (url.getPort() != -1 && url.getPort() != 443)) return false;
  String path = url.getPath();
  return "/assets/patches/rc49/manifest.txt".equals(path)
      || "/oac13/maintenance-notice.json".equals(path);
}

/**
 * Scales by 39322/65536, about 0.6: 100 gives 3932200 >>> 16 = 60.
 */
static long shown(long latency) {
  return latency * 39322L >>> 16;
}

private static final class MetadataConnection extends HttpURLConnection {
  private final String ip;
  private final int port;
  private final SSLSocketFactory factory;
  private Socket socket;
  private byte[] body;
  private int length = -1;
  /**
   * Set only after the handshake, so it bounds the certificate check, request and response reads
   * but not the connect or handshake.
   */
  private long deadline;

  MetadataConnection(URL url, String ip, int port,
      SSLSocketFactory factory) {
    super(url);
    this.ip = ip;
    this.port = port;
    this.factory = factory;
  }

  /**
   * Zero or negative timeouts become 10000 ms, and larger ones are capped there.
   */
  private int timeout(int timeout) {
    return timeout > 0 ? Math.min(timeout, 10000) : 10000;
  }

  /**
   * Runs before every read, so each read waits at most the time left, capped at 10 s, and fails
   * once the deadline passes.
   */
  private void remaining() throws IOException {
    long ms = (deadline - System.nanoTime()) / 1000000L;
    if (ms <= 0) throw new SocketTimeoutException(
        "Metadata deadline exceeded");
    socket.setSoTimeout((int) Math.min(ms, 10000L));
  }

  /**
   * budget is a one-element array so decrements persist across calls; the status line and all
   * headers together get 16384 bytes. Each line must end in CRLF, and the CR is dropped from the
   * result.
   */
  private String line(InputStream in, int[] budget) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int prior = -1;
    while (--budget[0] >= 0) {
      remaining();
      int value = in.read();
      if (value < 0) throw new IOException("Truncated metadata headers");
      if (value == '\n') {
        if (prior != '\r') throw new IOException("Invalid metadata newline");
        byte[] bytes = line.toByteArray();
        return new String(bytes, 0, bytes.length - 1, "US-ASCII");
      }
      if (value > 127 || value == 0)
        throw new IOException("Invalid metadata header byte");
      line.write(value);
      prior = value;
    }
    throw new IOException("Metadata headers too large");
  }

  /**
   * Returns at once after a successful connect. After a failure connected stays false, so the next
   * call retries from scratch.
   */
  @Override public synchronized void connect() throws IOException {
    if (connected) return;
    if (!"GET".equals(method) && !"HEAD".equals(method))
      throw new IOException("Metadata is read-only");
    String target = url.getFile();
    if (target.indexOf('\r') >= 0 || target.indexOf('\n') >= 0
        || target.indexOf(' ') >= 0)
      throw new IOException("Invalid request target");

    socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(ip, port), timeout(getConnectTimeout()));
      // TLS is layered over the socket already connected to the route IP, using the URL host as
      // the peer name.
      SSLSocket tls = (SSLSocket) factory.createSocket(socket, url.getHost(), port, true);
      socket = tls;
      tls.setSoTimeout(timeout(getReadTimeout()));
      SSLParameters parameters = tls.getSSLParameters();
      // Sets SNI through reflection, falls back to the Android helper, and fails the request if
      // neither works.
      try {
        Object serverName = Class.forName("javax.net.ssl.SNIHostName")
            .getConstructor(String.class).newInstance(url.getHost());
        SSLParameters.class.getMethod("setServerNames", List.class)
            .invoke(parameters, Collections.singletonList(serverName));
        tls.setSSLParameters(parameters);
      } catch (ReflectiveOperationException e) {
        try {
          Class.forName("android.net.SSLCertificateSocketFactory")
              .getMethod("setHostname", Socket.class, String.class)
              .invoke(null, tls, url.getHost());
        } catch (ReflectiveOperationException e2) {
          throw new IOException("SNI unavailable", e2);
        }
      }
      tls.startHandshake();
      deadline = System.nanoTime()
          + timeout(getReadTimeout()) * 1000000L;
      try {
        // Checks the first (leaf) certificate against the URL host.
        if (!dnsIdentity(url.getHost(),
            (X509Certificate) tls.getSession().getPeerCertificates()[0]))
          throw new IOException("TLS hostname mismatch");
      } catch (IOException e) {
        // IOExceptions such as the mismatch are rethrown as they are; anything else is wrapped.
        throw e;
      } catch (Exception e) {
        throw new IOException("TLS identity unavailable", e);
      }

      String accept = getRequestProperty("Accept");
      if (accept == null) accept = "*/*";
      if (accept.indexOf('\r') >= 0 || accept.indexOf('\n') >= 0)
        throw new IOException("Invalid Accept header");
      OutputStream out = tls.getOutputStream();
      // Connection: close lets the body be read to end of stream when no Content-Length is sent.
      out.write((method + " " + target + " HTTP/1.1\r\n"
          + "Host: " + url.getHost() + "\r\n"
          + "Accept: " + accept + "\r\n"
          + "Connection: close\r\n\r\n").getBytes("US-ASCII"));

      InputStream in = tls.getInputStream();
      int[] budget = new int[] {16384};
      String status = line(in, budget);
      if (!status.matches("HTTP/1\\.[01] [0-9]{3}( .*)?"))
        throw new IOException("Invalid metadata status");
      // The regex guarantees that characters 9 to 11 are the three status digits.
      responseCode = Integer.parseInt(status.substring(9, 12));

      boolean hasLength = false;
      for (;;) {
        String header = line(in, budget);
        if (header.isEmpty()) break;
        int colon = header.indexOf(':');
        if (colon < 1) throw new IOException("Invalid metadata header");
        String name = header.substring(0, colon).toLowerCase(Locale.US);
        String value = header.substring(colon + 1).trim();
        // Chunked bodies are refused, as are repeated or non-numeric lengths; seven digits are
        // allowed, then 262144 is the limit.
        if ("transfer-encoding".equals(name))
          throw new IOException("Unsupported metadata transfer encoding");
        if ("content-length".equals(name)) {
          if (hasLength || !value.matches("[0-9]{1,7}"))
            throw new IOException("Invalid metadata length");
          length = Integer.parseInt(value);
          if (length > 262144) throw new IOException("Metadata too large");
          hasLength = true;
        }
      }

      ByteArrayOutputStream response = new ByteArrayOutputStream();
      if (!"HEAD".equals(method)) {
        byte[] buffer = new byte[4096];
        // With a known length it reads exactly that many bytes. Otherwise it reads until end of
        // stream, still capped at 262144.
        while (length < 0 || response.size() < length) {
          remaining();
          int want = length < 0 ? buffer.length
              : Math.min(buffer.length, length - response.size());
          int read = in.read(buffer, 0, want);
          if (read < 0) break;
          if (response.size() + read > 262144)
            throw new IOException("Metadata too large");
          response.write(buffer, 0, read);
        }
        if (length >= 0 && response.size() != length)
          throw new IOException("Truncated metadata");
      }
      body = response.toByteArray();
      connected = true;
    } finally {
      // The socket is closed on success and on failure alike, so the body is already in memory
      // once connect returns.
      socket.close();
      socket = null;
    }
  }

  @Override public void disconnect() {
    if (socket != null) try {
      socket.close();
    } catch (IOException ignore) {}
    body = null;
  }

  @Override public boolean usingProxy() {
    return false;
  }

  @Override public int getResponseCode() throws IOException {
    connect();
    return responseCode;
  }

  /**
   * Returns -1 until a Content-Length header has been parsed.
   */
  @Override public int getContentLength() {
    return length;
  }

  /**
   * Any status other than 200 throws; the body served is the buffered copy.
   */
  @Override public java.io.InputStream getInputStream() throws IOException {
    connect();
    if (responseCode != 200)
      throw new IOException("Metadata HTTP " + responseCode);
    return new ByteArrayInputStream(body);
  }
}

static HttpURLConnection routed(
    URL url, String ip, int port, SSLSocketFactory factory)
    throws IOException {
  HttpURLConnection c = new MetadataConnection(url, ip, port, factory);
  c.setInstanceFollowRedirects(false);
  return c;
}

/**
 * Times only the TCP connect, in whole milliseconds, and returns -1 on any I/O failure or timeout.
 */
static long probeAt(String ip, int port, int timeout) {
  Socket socket = new Socket();
  try {
    long start = System.nanoTime();
    socket.connect(new InetSocketAddress(ip, port), timeout);
    return (System.nanoTime() - start) / 1000000L;
  } catch (IOException e) {
    return -1L;
  } finally {
    try {
      socket.close();
    } catch (IOException ignore) {}
  }
}
}
