package cn.renrador.filepersistent;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilePersistentTest {

  static String sign(String sk, String data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(sk.getBytes("UTF-8"), "HmacSHA1"));
    return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
  }

  @Test
  public void uploadToken() throws Exception {
    long now = System.currentTimeMillis() / 1000;
    String[] parts = new TokenGenerator.Builder("ak", "sk").setDeadTime(300).setInertType(0).build().getToken("b", "k").split(":");
    assertEquals(3, parts.length);
    assertEquals("ak", parts[0]);
    assertEquals(sign("sk", parts[2]), parts[1]);
    JSONObject policy = new JSONObject(new String(Base64.decode(parts[2], Base64.URL_SAFE)));
    assertEquals("b:k", policy.getString("scope"));
    assertEquals(0, policy.getInt("insertOnly"));
    assertEquals(now + 300, policy.getLong("deadline"), 2);
  }
}
