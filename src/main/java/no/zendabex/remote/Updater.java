/*
 * Checks for newer builds and installs them. fetch turns a JSON version document into an Offer, or
 * null on any failure. best keeps the offer whose code is highest and above the installed
 * versionCode. install registers a receiver for the INSTALLED broadcast first, then on a
 * background thread streams the APK into a PackageInstaller session and commits it with a
 * PendingIntent aimed at that broadcast. The receiver opens the system's confirmation screen or
 * reports a failed install through fail, which shows a toast on the main thread.
 */
package no.zendabex.remote;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/*
 * Finds newer builds of the remote, on the website or on a studio, and hands
 * them to the system's package installer.
 */
final class Updater {

  /**
   * Action of the broadcast that carries the session's result; install uses it both in the
   * receiver's filter and in the commit's PendingIntent, and setPackage limits that intent to this
   * app.
   */
  static final String INSTALLED = "no.zendabex.remote.INSTALLED";

  /**
   * Filled by fetch: code is compared with the installed versionCode in best, and apk is the URL
   * that install downloads.
   */
  static class Offer {
    String version, from, apk;
    int code;
  }

  /**
   * Short timeouts make an unreachable host fail within seconds; the exception becomes null in
   * fetch and a toast in install.
   */
  static HttpURLConnection open(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(3000); c.setReadTimeout(4000);
    return c;
  }

  static void copy(InputStream in, OutputStream out) throws Exception {
    byte[] b = new byte[8192];
    // Copies until read signals the end of the stream; closing either stream is left to the
    // caller's try-with-resources.
    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
  }

  /* Reads {"version": "1.1", "code": 2, "apk": "…"}; null when anything fails. */
  static Offer fetch(String versionUrl, String apkUrl, String from) {
    try {
      HttpURLConnection c = open(versionUrl);
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // disconnect sits in finally so the connection is released even when reading throws.
      try (InputStream in = c.getInputStream()) { copy(in, body); }
      finally { c.disconnect(); }
      JSONObject j = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
      Offer o = new Offer();
      o.version = j.getString("version");
      o.code = j.getInt("code");
      o.from = from;
      // A caller-given apkUrl wins; "apk" is read only when apkUrl is null, so a document without
      // it then makes the whole fetch return null.
      o.apk = apkUrl != null ? apkUrl : j.getString("apk");
      return o;
    } catch (Exception e) {
      // Network errors, an error status (HttpURLConnection's getInputStream throws for it), bad
      // JSON and missing keys all end here as null, which best skips.
      return null;
    }
  }

  static PackageInfo installed(Context ctx) {
    try {
      return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);   /* the app itself is always installed */
    }
  }

  static String installedVersion(Context ctx) {
    return installed(ctx).versionName;
  }

  /* The newest offer above the installed version, or null. */
  @SuppressWarnings("deprecation")
  static Offer best(Context ctx, Offer... offers) {
    // Example: installed code 1 with offers 2, null, 3, 1 gives 3; offers 0 and 1 alone give null.
    int have = installed(ctx).versionCode;
    Offer best = null;
    for (Offer o : offers)
      if (o != null && o.code > have && (best == null || o.code > best.code)) best = o;
    return best;
  }

  static void fail(Context ctx, String why) {
    // Posted to the main looper because install's background thread has no looper for a Toast.
    new Handler(Looper.getMainLooper()).post(() ->
      Toast.makeText(ctx, "Could not install the update: " + why, Toast.LENGTH_LONG).show());
  }

  /* Downloads the offer's APK into an installer session and commits it. */
  @SuppressWarnings("deprecation")
  static void install(Context ctx, final Offer o) {
    // The receiver and the thread hold the application context rather than ctx.
    final Context app = ctx.getApplicationContext();
    // Registered before the session is created, so the result broadcast always finds a receiver;
    // RECEIVER_NOT_EXPORTED accepts only this app's broadcasts.
    app.registerReceiver(new BroadcastReceiver() {
      public void onReceive(Context c, Intent i) {
        // A missing status extra counts as success.
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {   /* the system asks the user */
          Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
          // NEW_TASK is needed because c is not an Activity; the return keeps the receiver
          // registered for the final status that follows.
          c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          return;
        }
        // Any final status, success or failure, unregisters the receiver.
        c.unregisterReceiver(this);
        if (status != PackageInstaller.STATUS_SUCCESS)
          fail(c, i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
      }
    }, new IntentFilter(INSTALLED), Context.RECEIVER_NOT_EXPORTED);
    // Download and session writes run off the main thread, where network access is not allowed.
    new Thread(() -> {
      try {
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        int id = pi.createSession(new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session s = pi.openSession(id)) {
          HttpURLConnection c = open(o.apk);
          // A length of -1 tells the session the size is not known in advance.
          try (InputStream in = c.getInputStream(); OutputStream out = s.openWrite("remote.apk", 0, -1)) {
            copy(in, out);
            // fsync before the stream closes so the bytes are on disk before commit.
            s.fsync(out);
          } finally { c.disconnect(); }
          Intent done = new Intent(INSTALLED).setPackage(app.getPackageName());
          // The session id as request code gives each session its own PendingIntent; FLAG_MUTABLE
          // lets the installer add its status extras.
          s.commit(PendingIntent.getBroadcast(app, id, done,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
      } catch (Exception e) {
        // String.valueOf keeps a null message from throwing, showing "null" instead.
        fail(app, String.valueOf(e.getMessage()));
      }
    }).start();
  }
}
