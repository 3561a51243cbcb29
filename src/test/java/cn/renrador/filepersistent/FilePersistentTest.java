/*
 * Tests QiNiuFileManager end to end against a local Python stub server. The test class is its own
 * callback: results land in the result field and await polls for them. Each call must therefore be
 * followed by await before the next one.
 */
package cn.renrador.filepersistent;

import static org.junit.Assert.*;

import java.io.File;
import java.net.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FilePersistentTest implements UpLoadCallback {

  static File file = new File("pom.xml");
  static String host;
  static IFileManager manager;
  String result;

  @BeforeClass
  public static void startStub() throws Exception {
    // The stub is started with port 0, and the test reads the port it listens on from its first
    // output token.
    Process stub = new ProcessBuilder("python3", "stubs/qiniu.py", "0", "ak", "sk").start();
    host = "http://127.0.0.1:" + new Scanner(stub.getInputStream()).next();
    manager = new QiNiuFileManager(new TokenGenerator.Builder("ak", "sk").build(), host.substring(7), host, new HashMap<String, String>() {
      public String get(Object bucket) {
        return host + "/" + bucket;
      }
    });
  }

  public void onSuccess(String url) {
    result = url;
  }

  public void onFailure(String reason) {
    result = reason;
  }

  String await() throws Exception {
    // Polls at most 100 times 50 ms, about five seconds, running tasks posted to Robolectric's
    // main looper in the meantime. result is cleared so the next await waits afresh, and null
    // comes back on timeout.
    for (int i = 0; i < 100 && result == null; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
    String url = result;
    result = null;
    return url;
  }

  static int status(String url) throws Exception {
    return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
  }

  @Test
  public void uploadAndAccess() throws Exception {
    manager.uploadAvatar(file, "me", this);
    String url = await();
    assertEquals(host + "/renrador-avater/me", url);
    manager.uploadAvatar(file, "me", this);
    // A second upload to an existing key fails and reports the stub's error text.
    assertTrue(await().contains("file exists"));
    manager.uploadAvatar("me", file, false, this);
    // With deleteOld false the upload goes to a random key and me stays reachable.
    await();
    assertEquals(200, status(url));
    manager.uploadAvatar("me", file, true, this);
    await();
    // The delete runs on a background thread after the callback, so the test waits before checking
    // that the file is gone.
    Thread.sleep(1000);
    assertEquals(404, status(url));
    manager.uploadFile(file, false, this);
    url = await();
    // A private upload gets a random key and a signed URL; the 200 needs the stub to accept its e
    // and token.
    assertTrue(url.startsWith(host + "/renrador-file/" + manager.accessUrl2FileKey(url) + "?e="));
    assertEquals(200, status(url));
  }
}
