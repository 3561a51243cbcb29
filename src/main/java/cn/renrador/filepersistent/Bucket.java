/*
 * String constants naming storage buckets, one per kind of uploaded content: files, photos,
 * avatars and video.
 */
package cn.renrador.filepersistent;

public class Bucket {

    public final static String BUCKET_FILE = "renrador-file";
    public final static String BUCKET_PHOTO = "renrador-photo";
    public final static String BUCKET_AVATAR = "renrador-avater";
    public final static String BUCKET_MP4 = "renrador-mp4";

}
