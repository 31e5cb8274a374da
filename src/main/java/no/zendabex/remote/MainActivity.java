/*
 * Lists studios that advertise the remote service on the local network and opens the chosen one's
 * remote page in RemoteActivity. Discovery callbacks and background HTTP threads post their
 * results to the ui handler, so found, queue, offers and flags are only changed on the main
 * thread, and render rebuilds the screen from them. Found services are resolved one at a time and
 * each resolved studio is asked for its own app version, alongside a website check, to offer
 * updates. Connecting checks an access code with the studio first, remembers a working code per
 * studio key, and may start automatically when exactly one studio shows up.
 */
package no.zendabex.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {

  static final int BG = 0xFF141518, PANEL = 0xFF1E2025, LINE = 0xFF2D3037;
  static final int TEXT = 0xFFE8E9EC, MUTED = 0xFF8D929C, ACCENT = 0xFFE0573F;

  /**
   * DNS-SD service type used for discovery; studios are matched by this exact type string.
   */
  static final String TYPE = "_bortevekk._tcp.";

  /**
   * One resolved studio: address is already bracketed for IPv6, project and host come from TXT
   * attributes, and open is true only when the TXT code attribute is exactly "0".
   */
  static class Studio {
    String service, address, project = "", host = "";
    int port;
    boolean open;
    /**
     * Saved codes ("code:" + key) and per-studio offers are stored under this key, so a studio
     * that publishes host keeps its code even if its service name changes.
     */
    String key() { return host.isEmpty() ? service : host; }
  }

  final Handler ui = new Handler(Looper.getMainLooper());
  final List<Studio> found = new ArrayList<>();
  /**
   * Services found but not yet resolved; drained in arrival order by resolveNext.
   */
  final ArrayDeque<NsdServiceInfo> queue = new ArrayDeque<>();
  final Map<String, Updater.Offer> studioOffers = new HashMap<>();
  Updater.Offer offer, webOffer;
  /**
   * resolving guards the single in-flight resolve, busy is set while check runs, and autoDone
   * allows at most one automatic connect per activity instance.
   */
  boolean resolving, busy, autoDone;
  SharedPreferences prefs;
  NsdManager nsd;
  NsdManager.DiscoveryListener discovery;
  LinearLayout list;
  TextView status, updates;

  /**
   * Converts density-independent pixels to whole pixels, truncating the fraction.
   */
  int dp(float v) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
  }

  TextView text(String s, float sp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  GradientDrawable box(int fill, int stroke) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill); d.setCornerRadius(dp(10)); d.setStroke(dp(1), stroke);
    return d;
  }

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    prefs = getSharedPreferences("studios", MODE_PRIVATE);
    nsd = (NsdManager) getSystemService(Context.NSD_SERVICE);
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    root.setPadding(dp(28), dp(36), dp(28), dp(24));

    root.addView(text("BORTEVEKK", 13, MUTED, true));
    TextView head = text("Studio Pro Remote", 28, TEXT, true);
    head.setPadding(0, dp(2), 0, dp(18));
    root.addView(head);

    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(22), dp(22)));
    status = text("Looking for Studio Pro on this Wi-Fi\u2026", 15, MUTED, false);
    status.setPadding(dp(12), 0, 0, 0);
    row.addView(status);
    root.addView(row);

    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(0, dp(16), 0, dp(16));
    ScrollView sc = new ScrollView(this);
    sc.addView(list);
    root.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    TextView tip = text("In Studio Pro, turn on View \u2192 Tablet remote. The tablet and the Mac must be on the same Wi-Fi.",
      13, MUTED, false);
    tip.setPadding(0, 0, 0, dp(12));
    root.addView(tip);

    TextView manual = text("Type an address instead", 15, ACCENT, true);
    manual.setPadding(0, dp(8), 0, dp(8));
    manual.setOnClickListener(v -> askAddress());
    root.addView(manual);

    updates = text("Version " + Updater.installedVersion(this) + "  \u00b7  Check for updates", 13, MUTED, false);
    updates.setPadding(0, dp(4), 0, dp(4));
    updates.setOnClickListener(v -> checkWeb(true));
    root.addView(updates);

    setContentView(root);
    /* After a restore, do not connect on its own again. */
    autoDone = saved != null;
    render();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Discovery was stopped in onPause, so the list is emptied and rebuilt from a fresh search
    // instead of showing studios that may have gone.
    found.clear(); queue.clear(); resolving = false; busy = false;
    render();
    startDiscovery();
    checkWeb(false);
  }

  /**
   * Fetches the website's offer off the main thread; showStatus is true only for a tap on the
   * version line, which then reports the outcome there.
   */
  void checkWeb(boolean showStatus) {
    if (showStatus) updates.setText("Checking for updates\u2026");
    new Thread(() -> {
      Updater.Offer o = Updater.fetch(
        "https://downloads.example/toolkit/downloads/remote-latest.json",
        null, "the website");
      ui.post(() -> {
        webOffer = o;
        pickOffer();
        // offer is the overall pick from pickOffer, so "Update available" can come from a studio's
        // copy even when the website is unreachable; with no pick, a null website result reads as
        // unreachable and anything else as up to date.
        if (showStatus) updates.setText("Version " + Updater.installedVersion(this) + "  \u00b7  "
          + (offer != null ? "Update available" : o == null ? "Could not reach the website" : "Up to date"));
      });
    }).start();
  }

  /* Ask the studio itself for the app version it serves. */
  void checkStudio(final Studio s) {
    // Each studio serves its version at /app/version and the package at /app/remote.apk on its
    // remote port.
    final String base = "http://" + s.address + ":" + s.port + "/app/";
    new Thread(() -> {
      Updater.Offer o = Updater.fetch(base + "version", base + "remote.apk", s.service);
      ui.post(() -> {
        // The result replaces any earlier one for the same studio key, even when it is null.
        studioOffers.put(s.key(), o);
        pickOffer();
      });
    }).start();
  }

  void pickOffer() {
    // webOffer is still null until the first website check returns, so the array passed on can
    // contain nulls.
    List<Updater.Offer> all = new ArrayList<>(studioOffers.values());
    all.add(webOffer);
    Updater.Offer o = Updater.best(this, all.toArray(new Updater.Offer[0]));
    if (o != null) {   /* prefer a studio's copy of the same version */
      // Example: if the website and a studio both offer code 12, the studio's offer wins and the
      // card names the studio as the source.
      for (Updater.Offer s : studioOffers.values())
        if (s != null && s.code == o.code) { o = s; break; }
    }
    offer = o;
    render();
  }

  @Override
  protected void onPause() { super.onPause(); stopDiscovery(); }

  void startDiscovery() {
    // Returns early so a second onResume does not register a second listener.
    if (discovery != null) return;
    discovery = new NsdManager.DiscoveryListener() {
      public void onDiscoveryStarted(String t) {}
      public void onStartDiscoveryFailed(String t, int c) {
        ui.post(() -> status.setText("Could not search the network (" + c + ")"));
      }
      public void onStopDiscoveryFailed(String t, int c) {}
      public void onDiscoveryStopped(String t) {}
      public void onServiceFound(NsdServiceInfo info) {
        // Each found service is queued and a resolve is started only if none is running.
        ui.post(() -> { queue.add(info); resolveNext(); });
      }
      public void onServiceLost(NsdServiceInfo info) {
        ui.post(() -> {
          // Walks backwards so removing an entry does not skip the one after it.
          for (int i = found.size() - 1; i >= 0; i--)
            if (found.get(i).service.equals(info.getServiceName())) found.remove(i);
          render();
        });
      }
    };
    try {
      nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discovery);
    } catch (Exception e) {
      // Leaving discovery null lets the next onResume try again.
      discovery = null;
      status.setText("Could not search the network");
    }
  }

  void stopDiscovery() {
    if (discovery == null) return;
    // Failures are ignored and the listener is cleared either way, so startDiscovery can register
    // a new one.
    try { nsd.stopServiceDiscovery(discovery); } catch (Exception ignore) {}
    discovery = null;
  }

  /* Resolve one service at a time. */
  void resolveNext() {
    // The next resolve starts only after the previous one reports success or failure, keeping one
    // in flight.
    if (resolving || queue.isEmpty()) return;
    resolving = true;
    final NsdServiceInfo info = queue.poll();
    nsd.resolveService(info, new NsdManager.ResolveListener() {
      public void onResolveFailed(NsdServiceInfo info, int code) {
        ui.post(() -> { resolving = false; resolveNext(); });
      }
      public void onServiceResolved(NsdServiceInfo resolved) {
        ui.post(() -> { resolving = false; add(resolved); resolveNext(); });
      }
    });
  }

  void add(NsdServiceInfo info) {
    String address = null;
    // getHostAddresses exists from API 34; older versions only offer the single getHost address.
    if (Build.VERSION.SDK_INT >= 34) {   /* prefer an IPv4 address, else take the first one */
      for (InetAddress a : info.getHostAddresses())
        if (a instanceof Inet4Address) { address = a.getHostAddress(); break; }
      if (address == null && !info.getHostAddresses().isEmpty())
        address = info.getHostAddresses().get(0).getHostAddress();
    } else if (info.getHost() != null) {
      address = info.getHost().getHostAddress();
    }
    // Services that resolve without any address are not listed.
    if (address == null) return;

    Studio s = new Studio();
    s.service = info.getServiceName();
    s.address = address.contains(":") ? "[" + address + "]" : address;   /* IPv6 wears brackets in a URL */
    s.port = info.getPort();
    Map<String, byte[]> t = info.getAttributes();
    if (t.get("project") != null) s.project = new String(t.get("project"), StandardCharsets.UTF_8);
    if (t.get("host") != null) s.host = new String(t.get("host"), StandardCharsets.UTF_8);
    // Example: code "0" marks the studio as open; "1234" or a missing attribute means a code is
    // required.
    s.open = t.get("code") != null && "0".equals(new String(t.get("code"), StandardCharsets.UTF_8));

    for (int i = found.size() - 1; i >= 0; i--)   /* replace an earlier entry for the same service */
      if (found.get(i).service.equals(s.service)) found.remove(i);
    found.add(s);
    render();
    // Every resolution, including a repeat for the same service, starts another version check.
    checkStudio(s);

    if (!autoDone) {   /* wait for a second studio before assuming there is only one */
      ui.postDelayed(() -> {
        // Skips when an earlier timer already ran, a connect is under way, or an update is on
        // offer, so the update card stays in view.
        if (autoDone || busy || offer != null) return;
        autoDone = true;
        // Connects on its own only when exactly one studio is listed and no prompt is needed; with
        // two studios listed, autoDone still becomes true and nothing more happens automatically.
        if (found.size() == 1 && (found.get(0).open ||
            prefs.getString("code:" + found.get(0).key(), null) != null)) connect(found.get(0));
      }, 1500);
    }
  }

  void render() {
    // The whole list is rebuilt on each call: the update card first, then one card per studio in
    // found order.
    list.removeAllViews();
    status.setText(found.isEmpty() ? "Looking for Studio Pro on this Wi-Fi\u2026"
      : found.size() == 1 ? "Found one studio. Tap it to connect."
      : "Found " + found.size() + " studios. Pick one.");

    // Copied to a final local so the click handler installs the offer shown, even if offer changes
    // later.
    final Updater.Offer o = offer;
    if (o != null) {   /* update card */
      LinearLayout c = new LinearLayout(this);
      c.setOrientation(LinearLayout.VERTICAL);
      c.setBackground(box(PANEL, ACCENT));
      c.setPadding(dp(18), dp(14), dp(18), dp(14));
      c.addView(text("Update to version " + o.version, 18, TEXT, true));
      c.addView(text("You have " + Updater.installedVersion(this) + ". From " + o.from + ". Tap to install.",
        13, MUTED, false));
      c.setOnClickListener(v -> Updater.install(this, o));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      lp.bottomMargin = dp(14);
      list.addView(c, lp);
    }

    for (final Studio s : found) {
      LinearLayout b = new LinearLayout(this);
      b.setOrientation(LinearLayout.VERTICAL);
      b.setBackground(box(PANEL, LINE));
      b.setPadding(dp(18), dp(14), dp(18), dp(14));
      b.addView(text(s.project.isEmpty() ? "Untitled project" : s.project, 20, TEXT, true));
      b.addView(text(s.service + "  \u00b7  " + s.address + ":" + s.port, 13, MUTED, false));
      // The hint appears only for studios that need a code and have none saved.
      if (!s.open && prefs.getString("code:" + s.key(), null) == null) {
        TextView hint = text("Asks for the code the first time", 12, MUTED, false);
        hint.setPadding(0, dp(4), 0, 0);
        b.addView(hint);
      }
      b.setOnClickListener(v -> connect(s));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      lp.bottomMargin = dp(10);
      list.addView(b, lp);
    }
  }

  void connect(Studio s) {
    // Open studios are checked with the literal key "open" and no code is saved for them.
    if (s.open) { check(s, "open"); return; }   /* the code is off, so there is nothing to ask */
    String code = prefs.getString("code:" + s.key(), null);
    if (code == null) { askCode(s, null); return; }
    check(s, code);
  }

  void check(final Studio s, final String code) {
    // busy blocks the automatic connect in add while this check runs.
    busy = true;
    status.setText("Connecting to " + (s.project.isEmpty() ? s.service : s.project) + "\u2026");
    new Thread(() -> {
      int http = -1;
      try {
        HttpURLConnection c = (HttpURLConnection)
          new URL("http://" + s.address + ":" + s.port + "/check?k=" + code).openConnection();
        // Connect timeout 3 s and read timeout 4 s; any exception, including a timeout, is turned
        // into -1 below.
        c.setConnectTimeout(3000); c.setReadTimeout(4000);
        http = c.getResponseCode();
        c.disconnect();
      } catch (Exception e) { http = -1; }
      final int result = http;
      ui.post(() -> {
        // Cleared and redrawn before acting so the status line stops saying "Connecting".
        busy = false;
        render();
        if (result == 200) {
          // The code is saved only after the studio accepts it, keyed by the studio key, and is
          // also put in the page URL as k.
          if (!s.open) prefs.edit().putString("code:" + s.key(), code).apply();
          Intent i = new Intent(this, RemoteActivity.class);
          i.putExtra("url", "http://" + s.address + ":" + s.port + "/?k=" + code);
          startActivity(i);
        } else if (result == 403) {
          // A 403 drops the saved code so the studio is not tried with it again, then prompts with
          // the reason.
          prefs.edit().remove("code:" + s.key()).apply();
          askCode(s, "That code is not right. The code is in Studio Pro under View \u2192 Tablet remote.");
        } else {
          Toast.makeText(this, "Could not reach the studio. Is the Mac on the same Wi-Fi?",
            Toast.LENGTH_LONG).show();
        }
      });
    }).start();
  }

  void askCode(final Studio s, String reason) {
    final EditText in = new EditText(this);
    in.setInputType(InputType.TYPE_CLASS_NUMBER);
    in.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
    in.setGravity(Gravity.CENTER);
    in.setHint("0000");
    LinearLayout box = new LinearLayout(this);
    box.setPadding(dp(24), dp(8), dp(24), 0);
    box.addView(in, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    String name = s.project.isEmpty() ? s.service : s.project + " on " + s.service;
    final AlertDialog d = new AlertDialog.Builder(this)
      .setTitle("Code for " + name)
      .setMessage(reason != null ? reason :
        "Type the four-digit code shown in Studio Pro under View \u2192 Tablet remote. "
        + "It is remembered for this computer.")
      .setView(box)
      .setPositiveButton("Connect", (x, which) -> {
        // Blank input is ignored; a typed code goes through check and is saved only if accepted.
        String c = in.getText().toString().trim();
        if (!c.isEmpty()) check(s, c);
      })
      .setNegativeButton("Cancel", null)
      .create();
    // Focuses the field and shows the number keyboard as soon as the dialog opens.
    d.setOnShowListener(x -> {
      in.requestFocus();
      d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    });
    d.show();
  }

  void askAddress() {
    final EditText in = new EditText(this);
    in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    in.setHint("192.168.1.20:8737");
    // Prefilled with the last address that was entered and accepted.
    in.setText(prefs.getString("manual", ""));
    LinearLayout box = new LinearLayout(this);
    box.setPadding(dp(24), dp(8), dp(24), 0);
    box.addView(in, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    new AlertDialog.Builder(this)
      .setTitle("Studio address")
      .setMessage("The address shown in Studio Pro under View \u2192 Tablet remote.")
      .setView(box)
      .setPositiveButton("Next", (d, which) -> {
        String full = in.getText().toString().trim().replaceFirst("^https?://", "");
        String code = null;
        int slash = full.indexOf('/');
        if (slash >= 0) {   /* a full URL may carry the code as k= */
          int k = full.indexOf("k=", slash);
          if (k >= 0) code = full.substring(k + 2).replaceAll("[^0-9]", "");
          full = full.substring(0, slash);
        }
        if (full.isEmpty()) return;
        prefs.edit().putString("manual", full).apply();
        Studio s = new Studio();
        // Splits at the last colon; with no colon, or a port that is not a number, the port falls
        // back to 8737.
        int i = full.lastIndexOf(':');
        s.address = i > 0 ? full.substring(0, i) : full;
        try { s.port = i > 0 ? Integer.parseInt(full.substring(i + 1)) : 8737; }
        catch (NumberFormatException e) { s.port = 8737; }
        // With host empty, key() returns this address, so saved codes for typed studios are keyed
        // by address.
        s.service = s.address;
        // A code taken from a pasted URL is tried directly, skipping both the saved code and the
        // prompt.
        if (code != null && !code.isEmpty()) check(s, code);
        else connect(s);
      })
      .setNegativeButton("Cancel", null)
      .show();
  }
}
