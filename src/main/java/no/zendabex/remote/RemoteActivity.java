package no.zendabex.remote;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/*
 * Shows the studio's remote page full screen, with native bridges for audio
 * (BortevekkAudio) and UDP (BortevekkNet).
 */
public class RemoteActivity extends Activity {

  WebView web;
  StreamPlayer player;
  NetBridge net;
  WifiManager.WifiLock wifiLock;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    /* Keep the screen on while the remote is open. */
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    web = new WebView(this);
    web.setBackgroundColor(MainActivity.BG);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);   /* always load the live page */
    s.setSupportZoom(false);
    web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    web.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        if (r.isForMainFrame()) {   /* the studio went away, back to the list */
          Toast.makeText(RemoteActivity.this, "The studio stopped answering", Toast.LENGTH_LONG).show();
          finish();
        }
      }
    });

    player = new StreamPlayer(this);
    web.addJavascriptInterface(new AudioBridge(), "BortevekkAudio");
    /* UDP control channel for the page. */
    net = new NetBridge();
    web.addJavascriptInterface(net, "BortevekkNet");

    setContentView(web);
    hideBars();
    if (saved != null) web.restoreState(saved);
    else web.loadUrl(getIntent().getStringExtra("url"));
  }

  void hideBars() {
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      WindowInsetsController c = getWindow().getInsetsController();
      if (c != null) {
        c.hide(WindowInsets.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) hideBars();   /* a system dialog reveals the bars, this brings them back */
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    web.saveState(out);
  }

  /* Stop audio and release the Wi-Fi lock while paused. */
  @Override
  protected void onPause() {
    super.onPause();
    web.onPause();
    player.stop();   /* stop native audio before telling the page */
    web.evaluateJavascript("window.audioStopped && audioStopped()", null);
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
  }

  @Override
  protected void onResume() {
    super.onResume();
    web.onResume();
    /* Hold a high-performance Wi-Fi lock while the remote is in front. */
    try {
      if (wifiLock == null) {
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(
          Build.VERSION.SDK_INT >= 29 ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
          "bortevekk-remote");
        wifiLock.setReferenceCounted(false);
      }
      wifiLock.acquire();
    } catch (Exception ignore) { /* carry on without the lock */ }
  }

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  protected void onDestroy() {
    player.stop();
    net.close();
    web.loadUrl("about:blank");
    web.destroy();
    super.onDestroy();
  }

  /** Exposed to the page as BortevekkAudio. */
  public class AudioBridge {

    @JavascriptInterface
    public void start(String host, int port, String code) {
      player.start(host, port, code);
    }

    @JavascriptInterface
    public void stop() {
      player.stop();
    }

    @JavascriptInterface
    public String stats() {
      return player.stats();
    }

    @JavascriptInterface
    public boolean available() {
      return true;
    }
  }
}
