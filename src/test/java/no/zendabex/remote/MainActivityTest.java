package no.zendabex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static studio.Tablet.announce;
import static studio.Tablet.run;
import static studio.Tablet.texts;
import static studio.Tablet.until;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import studio.Studio;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * setup() takes the activity through create, start and resume, so discovery listeners exist
   * before a studio is announced.
   */
  static MainActivity main() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Port 0 lets the system pick a free port; with no apk the studio offers no update.
   */
  static Studio studio(String code) throws Exception {
    return new Studio(0, code, "Mix", null, null, 0);
  }

  /* A studio that offers version 1.1 (code 2) of the app. */
  static Studio offering() throws Exception {
    // A temporary file whose bytes the studio serves as-is at /app/remote.apk, with version 1.1
    // and code 2 in /app/version.
    File apk = File.createTempFile("remote", ".apk");
    Files.write(apk.toPath(), new byte[] { 'P', 'K', 3, 4 });
    return new Studio(0, "off", "Mix", apk, "1.1", 2);
  }

  /**
   * Walks the tree depth first and clicks every TextView whose text matches exactly, so two
   * matching views would both be clicked.
   */
  static void click(View v, String text) {
    if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) v.performClick();
    else if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) click(((ViewGroup) v).getChildAt(i), text);
  }

  /* Types into the open dialog and presses its first button. */
  static AlertDialog answer(String text) {
    // Assumes the dialog's custom view has the EditText as its first child; any other layout
    // throws ClassCastException.
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText(text);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Returned so a test can tell this dialog apart from one opened later.
    return d;
  }

  static String opened(MainActivity m) {
    // Waits up to 3 s; getNextStartedActivity then consumes the intent, so the next call waits for
    // a new one and gives null if none comes.
    until(() -> shadowOf(m).peekNextStartedActivity() != null, 3000);
    Intent i = shadowOf(m).getNextStartedActivity();
    return i == null ? null : i.getStringExtra("url");
  }

  @Test
  public void findsStudios() throws Exception {
    try (Studio s = studio("1234")) {
      MainActivity m = main();
      announce(m, s);
      // Expected order: the status line, then per studio its project, service and address, and a
      // line saying a code is needed because the studio's code is not off.
      assertEquals("Found one studio. Tap it to connect.\nMix\n" + s.service + "  \u00b7  127.0.0.1:" + s.port
        + "\nAsks for the code the first time\n", texts(m.status) + texts(m.list));
    }
  }

  @Test
  public void studiosAreCountedPreferIPv4AndDropWhenLost() throws Exception {
    // b has an empty project, which the list shows as "Untitled project".
    try (Studio a = studio("off"); Studio b = new Studio(0, "off", "", null, null, 0)) {
      MainActivity m = main();
      NsdServiceInfo lost = announce(m, a, InetAddress.getByName("::1"), InetAddress.getLoopbackAddress());
      announce(m, b, InetAddress.getByName("::1"));
      assertEquals("Found 2 studios. Pick one.\nMix\n" + a.service + "  \u00b7  127.0.0.1:" + a.port
        + "\nUntitled project\n" + b.service + "  \u00b7  [0:0:0:0:0:0:0:1]:" + b.port + "\n",
        texts(m.status) + texts(m.list));
      NsdManager nsd = (NsdManager) m.getSystemService(Context.NSD_SERVICE);
      shadowOf(nsd).getDiscoveryListeners(Studio.TYPE).get(0).onServiceLost(lost);
      run(20);
      assertEquals("Untitled project", texts(m.list).split("\n")[0]);
      // The discovery error code, 3 here, appears in the status text.
      shadowOf(nsd).getDiscoveryListeners(Studio.TYPE).get(0).onStartDiscoveryFailed(Studio.TYPE, 3);
      run(20);
      assertEquals("Could not search the network (3)", m.status.getText().toString());
    }
  }

  @Test
  public void connectsWithTheCodeAndRemembersIt() throws Exception {
    try (Studio s = studio("1234")) {
      MainActivity m = main();
      announce(m, s);
      m.list.getChildAt(0).performClick();
      AlertDialog first = answer("1111");
      // The studio answers 1111 with 403, so a new dialog replaces first; the loop waits for it
      // rather than comparing right away.
      until(() -> ShadowAlertDialog.getLatestAlertDialog() != first, 3000);
      assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
        .startsWith("That code is not right."));
      answer("1234");
      assertEquals("http://127.0.0.1:" + s.port + "/?k=1234", opened(m));
      // The code is saved under "code:" plus the host from the studio's TXT record, "localhost"
      // here.
      assertEquals("1234", m.prefs.getString("code:localhost", null));
      m.list.getChildAt(0).performClick();   /* the saved code, no dialog */
      assertEquals("http://127.0.0.1:" + s.port + "/?k=1234", opened(m));
    }
  }

  @Test
  public void anEmptyCodeOrAStudioThatDoesNotAnswerGoesNowhere() throws Exception {
    // No try-with-resources, since the studio is closed on purpose before the tap.
    Studio s = studio("1234");
    MainActivity m = main();
    announce(m, s);
    s.close();
    m.list.getChildAt(0).performClick();
    // A blank code neither opens the remote nor shows a toast.
    answer(" ");
    assertNull(opened(m));
    assertNull(ShadowToast.getTextOfLatestToast());
    m.list.getChildAt(0).performClick();
    answer("1234");
    // The failure only shows as a toast once the connection attempt fails, so this waits up to 5
    // s.
    assertTrue(until(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
    assertEquals("Could not reach the studio. Is the Mac on the same Wi-Fi?", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void connectsByItselfToTheOnlyOpenStudio() throws Exception {
    // With the code off the TXT says code 0, and the only studio is opened at once with k=open.
    try (Studio s = studio("off")) {
      MainActivity m = main();
      announce(m, s);
      assertEquals("http://127.0.0.1:" + s.port + "/?k=open", opened(m));
    }
  }

  @Test
  public void doesNotConnectByItselfWhenAnUpdateIsOfferedOrAfterARestore() throws Exception {
    try (Studio offers = offering(); Studio plain = studio("off")) {
      MainActivity m = main();
      // A studio that offers an update keeps the app from connecting by itself.
      announce(m, offers);
      assertNull(opened(m));
      // setup(new Bundle()) creates the activity as if restored from saved state.
      MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
      announce(restored, plain);
      assertNull(opened(restored));
    }
  }

  @Test
  public void connectsToATypedAddress() throws Exception {
    try (Studio s = studio("1234")) {
      MainActivity m = main();
      click(m.findViewById(android.R.id.content), "Type an address instead");
      answer("http://127.0.0.1:" + s.port + "/?k=1234");
      assertEquals("http://127.0.0.1:" + s.port + "/?k=1234", opened(m));
      click(m.findViewById(android.R.id.content), "Type an address instead");
      // The address dialog comes back filled with the last host and port, without scheme or key.
      assertEquals("127.0.0.1:" + s.port + "\n", texts(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()));
    }
  }

  @Test
  public void aTypedAddressWithoutAGoodPortTakes8737() throws Exception {
    // A fixed port 8737, the one the app falls back to for a typed address.
    try (Studio s = new Studio(8737, "1234", "Mix", null, null, 0)) {
      MainActivity m = main();
      click(m.findViewById(android.R.id.content), "Type an address instead");
      answer("127.0.0.1/?k=1234");
      assertEquals("http://127.0.0.1:8737/?k=1234", opened(m));
      click(m.findViewById(android.R.id.content), "Type an address instead");
      // "80a" is no port, so 8737 is used; the opened key is 1234, without the hyphen.
      answer("127.0.0.1:80a/?k=12-34");
      assertEquals("http://127.0.0.1:8737/?k=1234", opened(m));
      click(m.findViewById(android.R.id.content), "Type an address instead");
      // An empty address opens nothing and leaves the same dialog as the latest.
      AlertDialog d = answer("");
      assertNull(opened(m));
      assertEquals(d, ShadowAlertDialog.getLatestAlertDialog());
    }
  }

  @Test
  public void checksForUpdates() throws Exception {
    try (Studio s = offering()) {
      MainActivity m = main();
      m.updates.performClick();
      assertEquals("Checking for updates\u2026", m.updates.getText().toString());
      // No website is reachable under test, so the check ends in "Could not reach the website".
      until(() -> m.updates.getText().toString().contains("Could not reach"), 3000);
      assertEquals("Version 1.0  \u00b7  Could not reach the website", m.updates.getText().toString());
      announce(m, s);
      until(() -> m.offer != null, 3000);
      // The studio's offer of 1.1 comes first in the list, naming the studio's service as its
      // source.
      assertTrue(texts(m.list).startsWith("Update to version 1.1\nYou have 1.0. From " + s.service + "."));
      m.updates.performClick();
      until(() -> !m.updates.getText().toString().contains("Checking"), 3000);
      // A second check now reports the update the studio offered.
      assertEquals("Version 1.0  \u00b7  Update available", m.updates.getText().toString());
    }
  }

  @Test
  public void installsTheStudiosUpdate() throws Exception {
    try (Studio s = offering()) {
      MainActivity m = main();
      announce(m, s);
      until(() -> m.offer != null, 3000);
      m.list.getChildAt(0).performClick();
      // The session's commit shows up as a broadcast of the application, polled for up to 3 s.
      assertTrue(until(() -> !shadowOf(m.getApplication()).getBroadcastIntents().isEmpty(), 3000));
      Intent done = shadowOf(m.getApplication()).getBroadcastIntents().get(0);
      assertEquals(Updater.INSTALLED, done.getAction());
      assertEquals(1, m.getPackageManager().getPackageInstaller().getAllSessions().size());
      // The studio logged the APK download with status 200.
      assertTrue(s.heard.contains("GET /app/remote.apk 200"));
      run(100);
      // No toast after the broadcast means the receiver took no failure path.
      assertNull(ShadowToast.getTextOfLatestToast());
    }
  }
}
