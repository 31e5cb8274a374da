package no.zendabex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import studio.Studio;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

  /**
   * Only code is set, the one field best reads.
   */
  static Updater.Offer offer(int code) {
    Updater.Offer o = new Updater.Offer();
    o.code = code;
    return o;
  }

  @Test
  public void bestIsTheNewestAboveTheInstalledVersion() {
    Context c = RuntimeEnvironment.getApplication();   /* the manifest's versionCode is 1 */
    // Codes 0 and 1 are not above the installed 1, and null is skipped, so nothing is chosen.
    assertNull(Updater.best(c, offer(0), offer(1), null));
    Updater.Offer two = offer(2), three = offer(3);
    assertSame(three, Updater.best(c, two, null, three, offer(1)));
  }

  @Test
  public void fetchTakesTheApkFromTheJsonOnlyWhenNoneIsGiven() throws Exception {
    // pom.xml serves as any existing file, so the studio answers /app/version.
    try (Studio s = new Studio(0, "off", "Mix", new File("pom.xml"), "1.1", 2)) {
      String version = "http://127.0.0.1:" + s.port + "/app/version";
      Updater.Offer web = Updater.fetch(version, null, "the website");
      assertEquals("1.1 2 remote.apk the website", web.version + " " + web.code + " " + web.apk + " " + web.from);
      // The studio answers an unknown path with 404, which fetch turns into null.
      assertNull(Updater.fetch("http://127.0.0.1:" + s.port + "/app/none", null, "the website"));
    }
  }
}
