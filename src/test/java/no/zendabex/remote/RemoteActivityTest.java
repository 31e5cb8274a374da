package no.zendabex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static studio.Tablet.run;
import static studio.Tablet.until;

import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import studio.Studio;

@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {

  /**
   * The controller is returned so a test can pause the activity later.
   */
  static ActivityController<RemoteActivity> remote(String url) {
    Intent i = new Intent().putExtra("url", url);
    return Robolectric.buildActivity(RemoteActivity.class, i).setup();
  }

  /**
   * Matches the exact "state":"..." pair inside the stats JSON.
   */
  static boolean state(RemoteActivity.AudioBridge audio, String state) {
    return until(() -> audio.stats().contains("\"state\":\"" + state + "\""), 5000);
  }

  @Test
  public void showsTheStudiosPage() {
    RemoteActivity r = remote("http://127.0.0.1:8737/?k=1234").get();
    ShadowWebView web = shadowOf(r.web);
    assertEquals("http://127.0.0.1:8737/?k=1234", web.getLastLoadedUrl());
    // These interface names are what the studio's page calls.
    assertTrue(web.getJavascriptInterface("BortevekkAudio") instanceof RemoteActivity.AudioBridge);
    assertTrue(web.getJavascriptInterface("BortevekkNet") instanceof NetBridge);
    assertTrue((r.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertTrue(r.wifiLock.isHeld());
    r.onBackPressed();
    assertTrue(r.isFinishing());
  }

  @Test
  public void aMainFrameErrorReturnsToTheList() {
    RemoteActivity r = remote("http://127.0.0.1:8737/?k=1234").get();
    // Only isForMainFrame differs between the two requests.
    WebResourceRequest image = new Request(false), page = new Request(true);
    shadowOf(r.web).getWebViewClient().onReceivedError(r.web, image, null);
    // A failed subresource leaves the screen open; only a main-frame failure finishes it with a
    // toast.
    assertEquals(false, r.isFinishing());
    shadowOf(r.web).getWebViewClient().onReceivedError(r.web, page, null);
    assertTrue(r.isFinishing());
    assertEquals("The studio stopped answering", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void playsTheStudiosAudio() throws Exception {
    try (Studio s = new Studio(0, "1234", "Mix", null, null, 0)) {
      ActivityController<RemoteActivity> c = remote("http://127.0.0.1:" + s.port + "/?k=1234");
      RemoteActivity.AudioBridge audio = (RemoteActivity.AudioBridge)
        shadowOf(c.get().web).getJavascriptInterface("BortevekkAudio");
      audio.start("127.0.0.1", s.port, "1234");
      assertTrue(state(audio, "playing"));
      // The rate comes from the studio's stream header; "rebuilds":0} shows it is the last field
      // and still zero.
      assertTrue(audio.stats(), audio.stats().contains("\"rate\":44100,"));
      assertTrue(audio.stats(), audio.stats().contains("\"rebuilds\":0}"));
      audio.stop();
      assertTrue(state(audio, "idle"));
      audio.start("127.0.0.1", s.port, "1234");
      assertTrue(state(audio, "playing"));
      // Pausing stops the audio and calls the page's audioStopped hook only if the page defines
      // it.
      c.pause();
      assertTrue(state(audio, "idle"));
      assertEquals("window.audioStopped && audioStopped()", shadowOf(c.get().web).getLastEvaluatedJavascript());
    }
  }

  @Test
  public void aWrongCodeStopsAndAForeignStreamIsBad() throws Exception {
    try (Studio s = new Studio(0, "1234", "Mix", null, null, 0);
         ServerSocket foreign = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      RemoteActivity r = remote("http://127.0.0.1:" + s.port + "/?k=1234").get();
      RemoteActivity.AudioBridge audio = (RemoteActivity.AudioBridge)
        shadowOf(r.web).getJavascriptInterface("BortevekkAudio");
      audio.start("127.0.0.1", s.port, "1111");
      // The studio answers the wrong key with 403.
      assertTrue(state(audio, "wrong code"));
      run(600);
      // After 600 ms the studio has heard only that one request, so a wrong code is not retried.
      assertEquals(Collections.singletonList("GET /audio?k=1111 403"), s.heard);
      // Each accepted connection gets a 200 and the start of a RIFF/WAVE header instead of the
      // stream's own header, then is closed, so every redial meets the same bad stream.
      new Thread(() -> {
        while (true) {
          try (Socket c = foreign.accept(); OutputStream out = c.getOutputStream()) {
            out.write("HTTP/1.1 200 OK\r\n\r\nRIFF0000WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
          } catch (Exception e) { return; }
        }
      }).start();
      audio.start("127.0.0.1", foreign.getLocalPort(), "1234");
      assertTrue(state(audio, "bad stream"));
      // Redials go on while the state stays "bad stream".
      until(() -> audio.stats().contains("\"reconnects\":2"), 2000);
      assertTrue(audio.stats(), audio.stats().contains("\"state\":\"bad stream\""));
      // a restart during the redial's back-off leaves no old redial running
      until(() -> audio.stats().contains("\"reconnects\":3"), 2000);
      audio.start("127.0.0.1", s.port, "1234");
      assertTrue(state(audio, "playing"));
      // Still playing 2 s after the restart, so no earlier redial took the stream back.
      run(2000);
      assertTrue(audio.stats(), audio.stats().contains("\"state\":\"playing\""));
      audio.stop();
    }
  }

  @Test
  public void aSlowSenderClockDoesNotRaiseTheJitter() throws Exception {
    try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      new Thread(() -> {
        try (Socket c = slow.accept(); OutputStream out = c.getOutputStream()) {
          // 96 frames every 2 ms, stamped at 50400 Hz: the sender's clock runs 5% slow
          ByteBuffer b = ByteBuffer.allocate(10 + 96 * 4).order(ByteOrder.LITTLE_ENDIAN);
          // The header has the same layout as Studio.stream writes, with 50400 as the rate.
          out.write("HTTP/1.1 200 OK\r\n\r\nBSPA\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
          out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(50400).array());
          long start = System.nanoTime();
          for (long n = 0; ; n++) {
            b.clear();
            // Each packet is a frame count of 96 and the sequence n*96, then 384 bytes of zero
            // samples, since clear only resets the position.
            out.write(b.putShort((short) 96).putLong(n * 96).array());
            // Waits are measured from start, not from the last write, so the 2 ms pace does not
            // drift.
            long wait = start + (n + 1) * 2_000_000 - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
          }
        } catch (Exception e) { return; }
      }).start();
      RemoteActivity r = remote("http://127.0.0.1:" + slow.getLocalPort() + "/?k=1234").get();
      RemoteActivity.AudioBridge audio = (RemoteActivity.AudioBridge)
        shadowOf(r.web).getJavascriptInterface("BortevekkAudio");
      audio.start("127.0.0.1", slow.getLocalPort(), "1234");
      // Longer than the 4 s window: counted over all 5.5 s, 48 ms a second would give about 264
      // ms, above the 150 ms limit.
      Thread.sleep(5500);
      String stats = audio.stats();
      audio.stop();
      // late rises 48 ms a second; the jitter counts it from the last 4 s at most
      assertTrue(stats, Double.parseDouble(stats.replaceFirst(".*\"jitter\":([0-9.]+),.*", "$1")) < 150);
    }
  }

  @Test
  public void sendsEachControlPacketTwice() throws Exception {
    try (Studio s = new Studio(0, "1234", "Mix", null, null, 0)) {
      ActivityController<RemoteActivity> c = remote("http://127.0.0.1:" + s.port + "/?k=1234");
      NetBridge net = (NetBridge) shadowOf(c.get().web).getJavascriptInterface("BortevekkNet");
      net.open("127.0.0.1", s.port);
      net.send("play");
      // Waits for both copies of the single "play" packet.
      assertTrue(until(() -> s.heard.size() == 2, 3000));
      assertEquals(Collections.nCopies(2, "udp play"), s.heard);
    }
  }

  /* A request of the page, for the WebView's error callback. */
  static class Request implements WebResourceRequest {
    /**
     * Decides isForMainFrame; every other answer is fixed.
     */
    final boolean main;
    Request(boolean main) { this.main = main; }
    public android.net.Uri getUrl() { return android.net.Uri.parse("http://127.0.0.1:8737/"); }
    public boolean isForMainFrame() { return main; }
    public boolean isRedirect() { return false; }
    public boolean hasGesture() { return false; }
    public String getMethod() { return "GET"; }
    public java.util.Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
  }
}
