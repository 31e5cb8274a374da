/*
 * The start: runs the remote as a tablet would, under Robolectric, against the
 * studio stand-in on loopback. It plays the Wi-Fi's mDNS for the stand-in's
 * record, prints the screen's texts as they change and, when the app opens the
 * remote screen, creates it from that intent and prints the url it loads.
 *   mvn -B -q test -Dtest=Tablet [-Dcode=1234|off] [-Dproject=Name]
 */
package studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import no.zendabex.remote.MainActivity;
import no.zendabex.remote.RemoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Tablet {

  /* The Wi-Fi's mDNS: the studio's service is found, then resolved (at loopback, unless told). */
  public static NsdServiceInfo announce(Activity a, Studio s, InetAddress... at) {
    ShadowNsdManager nsd = shadowOf((NsdManager) a.getSystemService(Context.NSD_SERVICE));
    NsdServiceInfo found = new NsdServiceInfo();
    found.setServiceName(s.service);
    found.setServiceType(Studio.TYPE);
    for (NsdManager.DiscoveryListener l : nsd.getDiscoveryListeners(Studio.TYPE)) l.onServiceFound(found);
    run(20);
    NsdServiceInfo resolved = new NsdServiceInfo();
    resolved.setServiceName(s.service);
    resolved.setServiceType(Studio.TYPE);
    resolved.setHostAddresses(at.length > 0 ? List.of(at) : List.of(InetAddress.getLoopbackAddress()));
    resolved.setPort(s.port);
    s.txt().forEach(resolved::setAttribute);
    for (NsdManager.ResolveListener l : nsd.getResolveListeners(found)) l.onServiceResolved(resolved);
    run(20);
    return found;
  }

  /* Lets the app's threads and its main looper run for about ms. */
  public static void run(long ms) {
    until(() -> false, ms);
  }

  public static boolean until(BooleanSupplier done, long ms) {
    for (long t = 0; t < ms; t += 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      if (done.getAsBoolean()) return true;
      try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
    }
    return done.getAsBoolean();
  }

  /* Every text on the screen, top to bottom. */
  public static String texts(View v) {
    if (v instanceof TextView) return ((TextView) v).getText() + "\n";
    StringBuilder b = new StringBuilder();
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
    return b.toString();
  }

  @Test
  public void start() throws Exception {
    try (Studio s = new Studio(0, System.getProperty("code", "off"), System.getProperty("project", "Demo song"),
        null, null, 0)) {
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      View root = main.findViewById(android.R.id.content);
      String[] shown = { "" };
      BooleanSupplier opened = () -> {
        String now = texts(root) + (ShadowToast.getTextOfLatestToast() != null
          ? "toast: " + ShadowToast.getTextOfLatestToast() + "\n" : "");
        if (!now.equals(shown[0]))
          System.out.println("screen:\n  " + (shown[0] = now).trim().replace("\n", "\n  "));
        return shadowOf(main).peekNextStartedActivity() != null;
      };
      until(opened, 500);
      announce(main, s);
      if (until(opened, 4000)) {
        Intent i = shadowOf(main).getNextStartedActivity();
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, i).setup().get();
        WebView web = (WebView) ((ViewGroup) remote.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("remote screen loads " + shadowOf(web).getLastLoadedUrl());
      }
    }
  }
}
