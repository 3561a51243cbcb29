/*
 * Receives the outcome of an upload: the access URL or the error text.
 */
package cn.renrador.filepersistent;

public interface UpLoadCallback {
  void onSuccess(String url);

  void onFailure(String reason);
}
