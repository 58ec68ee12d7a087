package app.media.scan;

/**
 * The caller sets scanning before an image scan; MediaLoader clears it when the scan ends.
 */
public class ImageScanState {
    public static boolean scanning;
}
