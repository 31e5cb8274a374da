/*
 * Stand-in for the desktop studio app's remote server, written from what the
 * tablet remote asks of it. On one port, on loopback: plain HTTP for /check,
 * the remote page, /audio (a generated tone), /app/version and
 * /app/remote.apk; UDP, where it prints each control packet. Its NSD record
 * is what a studio advertises on the Wi-Fi. Runs on its own:
 *   java stubs/studio/Studio.java [port] [code|off] [project] [apk version-name version-code]
 */
package studio;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Studio implements Closeable {

  public static final String TYPE = "_bortevekk._tcp.";
  public static final int RATE = 44100, FRAMES = 441;   /* 10 ms packets */

  public final int port;
  public final String code, project, service;
  final File apk;
  final String apkVersion;
  final int apkCode;
  /* What it was asked and sent, as it prints it. */
  public final List<String> heard = Collections.synchronizedList(new ArrayList<>());
  final ServerSocket http;
  final DatagramSocket udp;

  /* code: four digits, or "off"; apk may be null (then no update is offered). */
  public Studio(int port, String code, String project, File apk, String apkVersion, int apkCode)
      throws Exception {
    InetAddress lo = InetAddress.getLoopbackAddress();
    http = new ServerSocket(port, 50, lo);
    this.port = http.getLocalPort();
    udp = new DatagramSocket(new InetSocketAddress(lo, this.port));
    this.code = code; this.project = project;
    this.apk = apk; this.apkVersion = apkVersion; this.apkCode = apkCode;
    service = "Studio Pro " + this.port;
    daemon(this::accept);
    daemon(this::listen);
  }

  public static void main(String[] a) throws Exception {
    Studio s = new Studio(a.length > 0 ? Integer.parseInt(a[0]) : 8737, a.length > 1 ? a[1] : "off",
      a.length > 2 ? a[2] : "", a.length > 5 ? new File(a[3]) : null,
      a.length > 5 ? a[4] : null, a.length > 5 ? Integer.parseInt(a[5]) : 0);
    System.out.println("studio: " + s.service + " on http://127.0.0.1:" + s.port + "/ " + s.txt());
    Thread.currentThread().join();   /* serve until stopped */
  }

  /* The TXT of its NSD record. */
  public Map<String, String> txt() {
    Map<String, String> t = new LinkedHashMap<>();
    t.put("project", project);
    t.put("host", "localhost");
    t.put("code", code.equals("off") ? "0" : "1");
    return t;
  }

  static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  void say(String s) {
    heard.add(s);
    System.out.println("studio: " + s);
  }

  public void close() {
    try { http.close(); } catch (Exception ignore) {}
    udp.close();
  }

  void listen() {
    byte[] b = new byte[2048];
    while (!udp.isClosed()) {
      DatagramPacket p = new DatagramPacket(b, b.length);
      try { udp.receive(p); } catch (Exception e) { return; }
      say("udp " + new String(b, 0, p.getLength(), StandardCharsets.UTF_8));
    }
  }

  void accept() {
    while (!http.isClosed()) {
      try {
        Socket s = http.accept();
        daemon(() -> serve(s));
      } catch (Exception e) { return; }
    }
  }

  void serve(Socket s) {
    try (Socket sock = s) {
      InputStream in = sock.getInputStream();
      StringBuilder head = new StringBuilder();
      while (!head.toString().endsWith("\r\n\r\n")) {
        int c = in.read(); if (c < 0) return;
        head.append((char) c);
      }
      String target = head.toString().split(" ")[1];
      String path = target.replaceFirst("\\?.*", "");
      String k = target.contains("k=") ? target.replaceFirst(".*[?&]k=([^&]*).*", "$1") : "";
      boolean ok = code.equals("off") || code.equals(k);
      OutputStream out = sock.getOutputStream();
      if (path.equals("/check")) reply(out, target, ok ? 200 : 403, "text/plain", "ok");
      else if (path.equals("/")) reply(out, target, ok ? 200 : 403, "text/html", page(k));
      else if (path.equals("/audio") && !ok) reply(out, target, 403, "text/plain", "wrong code");
      else if (path.equals("/audio")) stream(out, target);
      else if (path.equals("/app/version") && apk != null) reply(out, target, 200, "application/json",
        "{\"version\": \"" + apkVersion + "\", \"code\": " + apkCode + ", \"apk\": \"remote.apk\"}");
      else if (path.equals("/app/remote.apk") && apk != null) reply(out, target, 200,
        "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
      else reply(out, target, 404, "text/plain", "not found");
    } catch (Exception ignore) {
      /* the tablet went away */
    }
  }

  void reply(OutputStream out, String target, int status, String type, Object body) throws Exception {
    byte[] b = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8);
    say("GET " + target + " " + status);
    String reason = status == 200 ? " OK" : status == 403 ? " Forbidden" : " Not Found";
    out.write(("HTTP/1.1 " + status + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
      + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    out.write(b);
    out.flush();
  }

  String page(String k) {
    return "<!doctype html><meta name=viewport content='width=device-width'><title>" + project + "</title>\n"
      + "<body style='background:#141518;color:#e8e9ec;font:18px sans-serif'><h1>" + project + "</h1>\n"
      + "<button onclick=\"BortevekkAudio.start(location.hostname, " + port + ", '" + k + "')\">Listen</button>\n"
      + "<button onclick='BortevekkAudio.stop()'>Stop</button>\n"
      + "<button onclick=\"BortevekkNet.send('play')\">Play</button> <span id=s></span>\n"
      + "<script>BortevekkNet.open(location.hostname, " + port + ");\n"
      + "window.audioStopped = () => s.textContent = 'Audio stopped';</script>\n";
  }

  /* Header, then packets of frames, sequence and 16-bit stereo PCM, at the pace of real time. */
  void stream(OutputStream out, String target) throws Exception {
    say("GET " + target + " 200 stream");
    out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n"
      .getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write("BSPA".getBytes(StandardCharsets.US_ASCII));
    le(b, 0, 4);
    le(b, RATE, 4);
    le(b, 0, 4);
    out.write(b.toByteArray());
    long start = System.nanoTime();
    for (long seq = 0; ; seq += FRAMES) {   /* each connection starts its own timeline */
      b.reset();
      le(b, FRAMES, 2);
      le(b, seq, 8);
      for (long f = seq; f < seq + FRAMES; f++) {
        long v = Math.round(8000 * Math.sin(2 * Math.PI * 440 * f / RATE));
        le(b, v, 2);
        le(b, v, 2);
      }
      out.write(b.toByteArray());
      out.flush();
      long wait = start + (seq + FRAMES) * 1_000_000_000L / RATE - System.nanoTime();
      if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
    }
  }

  static void le(ByteArrayOutputStream b, long v, int bytes) {
    for (int i = 0; i < bytes; i++) b.write((int) (v >>> (8 * i)));
  }
}
