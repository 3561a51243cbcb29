/*
 * Builds signed upload tokens. A Builder collects the key pair, the token lifetime and the
 * insert-only flag, and build() hands that Builder to a TokenGenerator. getToken then turns the
 * bucket and key into a JSON put policy, encodes it as URL-safe Base64 and puts an HMAC-SHA1
 * signature of that encoded text in front of it. The Builder is kept by reference, so setters
 * called on it later change the tokens made after that.
 */
package cn.renrador.filepersistent;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenGenerator {


  Builder builder;

  TokenGenerator(Builder builder) {
    this.builder = builder;
  }

  public String getToken(String bucket, String key) {
    return uploadToken(bucket, key);
  }

  public String sign(String data) {
    // The result has the form accessKey:signature, and uploadToken adds ':' and the encoded policy
    // to give accessKey:signature:policy.
    return builder.getmAccessKey() + ':' + sha1Base64_urlsafe_encode(builder.getmSecretKey(), data);
  }

  private String uploadToken(String bucket, String key) {
    JSONObject putPolicy = new JSONObject();
    // The deadline is in whole seconds. At a clock of 5,000 ms with the default 600-second
    // lifetime it is 5 + 600 = 605, because integer division drops the milliseconds.
    try {
      //过期时间戳，单位秒
      putPolicy.put("deadline", System.currentTimeMillis() / 1000 + builder.getmDeadLineSec());
      //空间名
      putPolicy.put("scope", bucket + ":" + key);
      //文件不存在时才能进行上传，避免已存在文件被修改
      putPolicy.put("insertOnly", builder.getmInsertType());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // getBytes() uses the platform default charset here. URL_SAFE with NO_WRAP keeps '+', '/' and
    // line breaks out of the token text.
    String encodedPutPolicy = Base64.encodeToString(putPolicy.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    return sign(encodedPutPolicy) + ':' + encodedPutPolicy;
  }

  /**
   * Uses the UTF-8 bytes of the secret key as the HMAC-SHA1 key and signs the UTF-8 bytes of the
   * data. It encodes the 20-byte digest the same way as the policy.
   */
  private String sha1Base64_urlsafe_encode(String sk, String datas) {
    String reString = "";
    try {
      //参数1 密钥
      byte[] data = sk.getBytes("UTF-8");
      SecretKey secretKey = new SecretKeySpec(data, "HmacSHA1");
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(secretKey);
      //参数2 待加密字符串
      byte[] text = datas.getBytes("UTF-8");
      byte[] text1 = mac.doFinal(text);
      reString = Base64.encodeToString(text1, Base64.URL_SAFE | Base64.NO_WRAP);
    } catch (Exception e) {

    }
    return reString;
  }

  public static class Builder {
    private String mAccessKey;
    private String mSecretKey;
    /**
     * Tokens expire 600 seconds after they are created unless setDeadTime changes this.
     */
    private int mDeadLineSec = 600;
    private int mInsertType = 1;


    /**
     * @param ak 七牛 access key
     * @param sk 七牛 secret key
     */
    public Builder(String ak, String sk) {
      mAccessKey = ak;
      mSecretKey = sk;
    }

    /**
     * The value is not range-checked. Zero or a negative number puts the deadline at or before the
     * moment the token is created.
     */
    public Builder setDeadTime(int timeSecond) {
      mDeadLineSec = timeSecond;
      return this;
    }

    /**
     * @param mInsertType 是否覆盖上传  1 否  0 是
     */
    public Builder setInertType(int mInsertType) {
      this.mInsertType = mInsertType;
      return this;
    }

    public TokenGenerator build() {
      return new TokenGenerator(this);
    }

    public String getmAccessKey() {
      return mAccessKey;
    }

    public String getmSecretKey() {
      return mSecretKey;
    }

    public int getmDeadLineSec() {
      return mDeadLineSec;
    }

    public int getmInsertType() {
      return mInsertType;
    }
  }

}
