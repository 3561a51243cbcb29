/*
 * Declares upload operations for generic files, avatars, photos and videos, in overloads that
 * differ by whether they take an existing key, a deleteOld flag or an isPublic flag. It also
 * declares lookups that turn a bucket and file key into URLs, and a URL back into a key.
 */
package cn.renrador.filepersistent;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * File and callback are marked non-null; uploads return nothing, so callers learn the outcome only
 * through the callback.
 */
public interface IFileManager {


  void uploadFile(@Nullable final String key, @NonNull final File file, final boolean deleteOld, @NonNull final UpLoadCallback callback);

  /**
   * Same parameters as the first uploadFile overload, including the nullable key.
   */
  void uploadAvatar(@Nullable final String key, @NonNull final File file, final boolean deleteOld, @NonNull UpLoadCallback callback);

  /**
   * Unlike the other avatar overloads, this one requires a non-null name and takes no deleteOld or
   * isPublic flag.
   */
  void uploadAvatar(@NonNull File avatarFile, @NonNull String avatarName, @NonNull final UpLoadCallback callback);

  void uploadPhoto(@Nullable final String oldPhotoKey, @NonNull final File photoFile, boolean deleteOld, @NonNull final UpLoadCallback callback);

  /**
   * The new key here is non-null, separate from the nullable old photo key.
   */
  void uploadPhoto(@Nullable final String oldPhotoKey, @NonNull final File photoFile, @NonNull String key, @NonNull final UpLoadCallback callback);

  void uploadVideo(@Nullable final String oldVideoKey, @NonNull final File videoFile, boolean deleteOld, @NonNull final UpLoadCallback callback);

  /**
   * This key carries no nullness annotation, unlike the keys in the other overloads.
   */
  void uploadVideo(@NonNull final File videoFile, boolean deleteOld, String key, @NonNull final UpLoadCallback callback);

  /**
   * The isPublic overloads take no key at all.
   */
  void uploadFile(@NonNull final File file, final boolean isPublic, @NonNull final UpLoadCallback callback);

  void uploadAvatar(@NonNull final File file, final boolean isPublic, @NonNull final UpLoadCallback callback);

  void uploadPhoto(@NonNull final File file, final boolean isPublic, @NonNull final UpLoadCallback callback);

  void uploadVideo(@NonNull final File file, final boolean isPublic, @NonNull final UpLoadCallback callback);

  /**
   * 返回可访问的url
   * @param bucket
   * @param fileKey
   * @return 基础资源 URL
   */
  String getAccessUrl(String bucket, String fileKey);

  String getAccessTokenUrl(String bucket, String fileKey);

  /**
   * Takes only the URL, with no bucket.
   */
  String accessUrl2FileKey(String accessUrl);
}
