/*
 * Runs both scans once against an in-memory media provider and prints what they produce. It
 * registers MediaStoreStub and inserts four image rows and two video rows through the resolver,
 * plus one thumbnail row. It then sets both scanning flags and calls loadImages and loadVideos
 * with callbacks that print the running list sizes. Finally it prints the flags and each album
 * with its items. MediaLoaderTest expects both scans to have finished when these calls return.
 */
package app.media.scan;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.kk.garden.model.WallPaperSourceBean.RecordsBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: fills the media provider stand-in, scans it as an app would and prints
 * the albums. Run with: mvn -q test -Dtest=MediaLoaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLoaderExample {

    @Test
    public void run() {
        // This must happen before the resolver is used for media URIs; without it there is no
        // provider for MediaStore.AUTHORITY, and MediaLoaderTest expects the scans to find nothing
        // in that case.
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        resolver.insert(images, image("/sdcard/DCIM/Camera/beach.jpg", "beach.jpg", "image/jpeg", 300, "Camera"));
        resolver.insert(images, image("/sdcard/DCIM/Camera/dog.jpg", "dog.jpg", "image/jpeg", 200, "Camera"));
        resolver.insert(images, image("/sdcard/Pictures/Screenshots/menu.png", "menu.png", "image/png", 100, "Screenshots"));
        // The GIF row shows the filter at work: the tests expect image scans to keep only JPEG and
        // PNG. So party.gif and its Download bucket should not show up in the listing.
        resolver.insert(images, image("/sdcard/Download/party.gif", "party.gif", "image/gif", 400, "Download"));

        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // parseId reads the new row id from the returned content URI. That id becomes the
        // thumbnail's VIDEO_ID, which is how the video scan links trip.mp4 to its thumbnail path.
        long tripId = ContentUris.parseId(resolver.insert(videos, video("/sdcard/Movies/trip.mp4", "trip.mp4", 20, "Holidays", 42000)));
        ContentValues thumb = new ContentValues();
        thumb.put(MediaStore.Video.Thumbnails.DATA, "/sdcard/.thumbnails/trip.jpg");
        thumb.put(MediaStore.Video.Thumbnails.VIDEO_ID, tripId);
        resolver.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumb);
        // cat.mp4 has no thumbnail row, so its small URL falls back to its own path. It was added
        // at 10, before trip at 20, so it lists after trip.
        resolver.insert(videos, video("/sdcard/Movies/cat.mp4", "cat.mp4", 10, "Pets", 7000));

        ImageScanState.scanning = true;
        VideoScanState.scanning = true;
        MediaLoader.loadImages(context, () -> System.out.println("images so far: " + MediaLoader.getImageList().size()));
        MediaLoader.loadVideos(context, () -> System.out.println("videos so far: " + MediaLoader.getVideoList().size()));
        // Both flags should print false, because the tests expect each scan to clear its own flag
        // when it ends.
        System.out.println("image scanning: " + ImageScanState.scanning + ", video scanning: " + VideoScanState.scanning);

        print("Image albums", MediaLoader.getImageAlbums());
        print("Video albums", MediaLoader.getVideoAlbums());
    }

    /**
     * Fills only five image columns, leaving bucket_id unset; every other column of the row stays
     * NULL.
     */
    private static ContentValues image(String path, String name, String mime, long modified, String bucket) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        return values;
    }

    /**
     * Video rows get an album name but no MIME type or bucket. Video albums are grouped by this
     * album name.
     */
    private static ContentValues video(String path, String name, long added, String album, long duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.DATE_ADDED, added);
        values.put(MediaStore.Video.Media.ALBUM, album);
        values.put(MediaStore.Video.Media.DURATION, duration);
        return values;
    }

    /**
     * Prints albums in the order given, so the album holding every item comes first. For images
     * the tests imply three items there, then Camera with beach before dog (modified 300 before
     * 200), then Screenshots with one.
     */
    private static void print(String heading, List<Map.Entry<String, ArrayList<RecordsBean>>> albums) {
        System.out.println(heading + ":");
        for (Map.Entry<String, ArrayList<RecordsBean>> album : albums) {
            System.out.println("  " + album.getKey() + " (" + album.getValue().size() + ")");
            for (RecordsBean item : album.getValue()) {
                System.out.println("    type " + item.getType() + ", " + item.getTitle() + ", " + item.getSourceUrl()
                        + ", small " + item.getSourceUrlSmall() + ", duration " + item.getDuration());
            }
        }
    }
}
