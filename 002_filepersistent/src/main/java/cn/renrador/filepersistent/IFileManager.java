package cn.renrador.filepersistent;

import android.support.annotation.NonNull;

import java.io.File;

/**
 * File and callback are marked non-null; uploads return nothing, so callers learn the outcome only
 * through the callback.
 */
public interface IFileManager {
    void uploadFile(@NonNull final File file, final boolean isPublic, @NonNull final UpLoadCallback callback);

    void uploadAvatar(@NonNull final File file, final boolean isPublic, @NonNull final UpLoadCallback callback);

    void uploadPhoto(@NonNull final File file, final boolean isPublic, @NonNull final UpLoadCallback callback);

    void uploadVideo(@NonNull final File file, final boolean isPublic, @NonNull final UpLoadCallback callback);

    String getAccessUrl(String fileKey, String suffix);

    String getAccessTokenUrl(String fileKey, String suffix);

    String accessUrl2FileKey(String url);
}
