/*
 * Uploads files to Qiniu storage buckets and turns stored keys into access URLs. Every public
 * upload variant picks a bucket and passes its work to upload. upload gets a token from the shared
 * TokenGenerator, stores the file, can remove a replaced key through delete, and reports a plain
 * or signed URL to the callback. delete and getAccessTokenUrl sign with the same generator.
 */
package cn.renrador.filepersistent;

import static cn.renrador.filepersistent.Bucket.*;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.utils.UrlSafeBase64;

import java.io.File;
import java.net.*;
import java.util.*;

public class QiNiuFileManager implements IFileManager {

  private TokenGenerator mTokenGenerator;
  private UploadManager mUploadManager;
  private String mManageHost;
  /**
   * Base URL for each bucket name, prefixed to keys in getAccessUrl.
   */
  private Map<String, String> mDomains;

  public QiNiuFileManager(TokenGenerator tokenGenerator, String upHost, String manageHost, Map<String, String> domains) {
    mTokenGenerator = tokenGenerator;
    // All uploads go to the single upload host given, not to a region chosen by the SDK.
    mUploadManager = new UploadManager(new Configuration.Builder().zone(new FixedZone(new String[]{upHost})).build());
    mManageHost = manageHost;
    mDomains = domains;
  }

  private void upload(String bucket, String key, File file, String oldKey, boolean isPublic, UpLoadCallback callback) {
    // A null key stores the file under a random UUID, so each such upload gets a fresh key.
    String fileKey = key == null ? UUID.randomUUID().toString() : key;
    mUploadManager.put(file, fileKey, mTokenGenerator.getToken(bucket, fileKey), (savedKey, info, response) -> {
      if (!info.isOK()) {
        callback.onFailure(info.error);
        return;
      }
      // The old key is removed only after the new file is stored, and on its own thread. The
      // callback does not wait for that removal, and any delete failure is ignored.
      if (oldKey != null) {
        new Thread(() -> delete(bucket, oldKey)).start();
      }
      // The URL is built from the key the server reports as saved, not from fileKey.
      callback.onSuccess(isPublic ? getAccessUrl(bucket, savedKey) : getAccessTokenUrl(bucket, savedKey));
    }, null);
  }

  /**
   * Removes one key through the management API. The entry bucket:key goes in URL-safe Base64 after
   * /delete/, and the request is authorised by signing that path followed by a newline.
   */
  private void delete(String bucket, String key) {
    String path = "/delete/" + UrlSafeBase64.encodeToString(bucket + ":" + key);
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(mManageHost + path).openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Authorization", "QBox " + mTokenGenerator.sign(path + "\n"));
      // Reading the response code makes the connection send the request; the status itself is
      // discarded.
      connection.getResponseCode();
    } catch (Exception e) {
    }
  }

  /**
   * key is only the key to delete when deleteOld is set. The new file always gets a random key, as
   * in the other deleteOld variants.
   */
  public void uploadFile(String key, File file, boolean deleteOld, UpLoadCallback callback) {
    upload(BUCKET_FILE, null, file, deleteOld ? key : null, true, callback);
  }

  public void uploadAvatar(String key, File file, boolean deleteOld, UpLoadCallback callback) {
    upload(BUCKET_AVATAR, null, file, deleteOld ? key : null, true, callback);
  }

  /**
   * Stores under the given key without deleting anything; the test expects this to fail when the
   * key already exists.
   */
  public void uploadAvatar(File file, String key, UpLoadCallback callback) {
    upload(BUCKET_AVATAR, key, file, null, true, callback);
  }

  public void uploadPhoto(String oldKey, File file, boolean deleteOld, UpLoadCallback callback) {
    upload(BUCKET_PHOTO, null, file, deleteOld ? oldKey : null, true, callback);
  }

  public void uploadPhoto(String oldKey, File file, String key, UpLoadCallback callback) {
    upload(BUCKET_PHOTO, key, file, oldKey, true, callback);
  }

  public void uploadVideo(String oldKey, File file, boolean deleteOld, UpLoadCallback callback) {
    upload(BUCKET_MP4, null, file, deleteOld ? oldKey : null, true, callback);
  }

  /**
   * Runs on a new thread so that the delete finishes before the upload under the same key starts.
   * The new file can then take over the key instead of failing on it.
   */
  public void uploadVideo(File file, boolean deleteOld, String key, UpLoadCallback callback) {
    new Thread(() -> {
      if (deleteOld) {
        delete(BUCKET_MP4, key);
      }
      upload(BUCKET_MP4, key, file, null, true, callback);
    }).start();
  }

  public void uploadFile(File file, boolean isPublic, UpLoadCallback callback) {
    upload(BUCKET_FILE, null, file, null, isPublic, callback);
  }

  public void uploadAvatar(File file, boolean isPublic, UpLoadCallback callback) {
    upload(BUCKET_AVATAR, null, file, null, isPublic, callback);
  }

  public void uploadPhoto(File file, boolean isPublic, UpLoadCallback callback) {
    upload(BUCKET_PHOTO, null, file, null, isPublic, callback);
  }

  public void uploadVideo(File file, boolean isPublic, UpLoadCallback callback) {
    upload(BUCKET_MP4, null, file, null, isPublic, callback);
  }

  public String getAccessUrl(String bucket, String fileKey) {
    return mDomains.get(bucket) + "/" + fileKey;
  }

  public String getAccessTokenUrl(String bucket, String fileKey) {
    // e is the expiry in epoch seconds: the current time plus the generator's deadline. For
    // example, 1000 + 3600 gives e=4600.
    String url = getAccessUrl(bucket, fileKey) + "?e=" + (System.currentTimeMillis() / 1000 + mTokenGenerator.builder.getmDeadLineSec());
    // The signature covers the full URL including e.
    return url + "&token=" + mTokenGenerator.sign(url);
  }

  public String accessUrl2FileKey(String accessUrl) {
    // The greedy alternative drops everything up to the last slash and the other drops the query,
    // so host/bucket/abc?e=9 becomes abc.
    return accessUrl.replaceAll(".*/|\\?.*", "");
  }
}
