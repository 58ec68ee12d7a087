/*
 * Integer type codes for media records; MediaLoader tags images and videos with them.
 */
package app.media.scan;

public interface MediaKind {
    int TYPE_VIDEO = 1;

    int TYPE_IMAGE = 2;

    int TYPE_VIDEO_THUMB = 11;

    int TYPE_IMAGE_THUMB = 12;
}
