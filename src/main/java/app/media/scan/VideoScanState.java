package app.media.scan;

/**
 * The caller sets scanning before a video scan; MediaLoader clears it when the scan ends.
 */
public class VideoScanState {
    public static boolean scanning;
}
