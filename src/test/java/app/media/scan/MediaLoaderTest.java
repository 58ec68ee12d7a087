/*
 * Checks MediaLoader against MediaStoreStub under Robolectric. Each test registers the stub,
 * inserts rows through the resolver, runs a scan and then asserts on the static lists, the album
 * lists, the callback counts and the scanning flags. The asserts run right after the scan call
 * returns, so each scan must be done by then. Together the tests pin down the MIME filter,
 * newest-first order, how often progress is reported, album layout, thumbnail fallback,
 * cancellation and a missing provider.
 */
package app.media.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.kk.garden.model.VideoInfo;
import com.kk.garden.model.WallPaperSourceBean.RecordsBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Registers a new MediaStoreStub instance, whose onCreate builds empty tables, so each test
     * starts with no rows. The last test skips this call to see how scans behave with no provider.
     */
    private ContentResolver provider() {
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        return context.getContentResolver();
    }

    /**
     * One bucket argument sets three columns: bucket Camera and name c.jpg give the path
     * /sdcard/Camera/c.jpg and the bucket id id-Camera.
     */
    private static void image(ContentResolver resolver, String name, String mime, long modified,
            String bucket) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, "/sdcard/" + bucket + "/" + name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        values.put(MediaStore.Images.Media.BUCKET_ID, "id-" + bucket);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Every video shares the Movies bucket and differs only by album, so the album tests pass only
     * if videos are grouped by album. Returns the row id taken from the insert URI, for use as a
     * thumbnail's VIDEO_ID.
     */
    private static long video(ContentResolver resolver, String name, long added, String album,
            long duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, "/sdcard/Movies/" + name);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_ADDED, added);
        values.put(MediaStore.Video.Media.ALBUM, album);
        values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "Movies");
        values.put(MediaStore.Video.Media.DURATION, duration);
        return ContentUris.parseId(resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values));
    }

    /**
     * The fixed kind, width and height let the video test check that the thumbnail columns reach
     * VideoInfo.
     */
    private static void thumbnail(ContentResolver resolver, long videoId, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Thumbnails.DATA, path);
        values.put(MediaStore.Video.Thumbnails.VIDEO_ID, videoId);
        values.put(MediaStore.Video.Thumbnails.KIND, MediaStore.Video.Thumbnails.MINI_KIND);
        values.put(MediaStore.Video.Thumbnails.WIDTH, 512);
        values.put(MediaStore.Video.Thumbnails.HEIGHT, 384);
        resolver.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * These are the three MIME types the image scan should keep. Cycling them with i % 3 makes
     * each appear.
     */
    private static final String[] KEPT = {"image/jpeg", "image/jpg", "image/png"};

    @Test
    public void imageScanKeepsJpegAndPngNewestFirstAndReportsEveryThirty() {
        ContentResolver resolver = provider();
        // 61 rows dated 1000 to 1060 with no gaps, so list index i must hold date 1060 - i. The
        // GIF's later date of 5000 would break that order if it were kept.
        for (int i = 0; i < 61; i++) {
            image(resolver, "img" + i + ".jpg", KEPT[i % 3], 1000 + i, "Camera");
        }
        image(resolver, "anim.gif", "image/gif", 5000, "Camera");
        AtomicInteger calls = new AtomicInteger();
        ImageScanState.scanning = true;

        MediaLoader.loadImages(context, calls::incrementAndGet);

        List<VideoInfo> images = MediaLoader.getImageList();
        assertEquals(61, images.size());
        for (int i = 0; i < images.size(); i++) {
            assertEquals(1060 - i, images.get(i).dateModified);
        }
        VideoInfo newest = images.get(0);
        assertEquals("/sdcard/Camera/img60.jpg", newest.data);
        assertEquals("img60.jpg", newest.displayName);
        assertEquals("image/jpeg", newest.mimeType);
        // For images, album is expected to carry the bucket display name.
        assertEquals("Camera", newest.album);
        assertEquals("Camera", newest.bucketDisplayName);
        assertEquals("id-Camera", newest.bucketId);
        // 61 kept rows give 3 calls, which fits one call at 30 and at 60 rows plus one at the end.
        assertEquals(3, calls.get());
        assertFalse(ImageScanState.scanning);
    }

    @Test
    public void videoScanReadsThumbnailsNewestFirstAndReportsEveryTwenty() {
        ContentResolver resolver = provider();
        long withThumb = video(resolver, "trip.mp4", 100, "Trips", 42000);
        thumbnail(resolver, withThumb, "/sdcard/thumbs/trip.jpg");
        // Clip i is added at 100 - i, so trip at 100 is newest and the 41 rows run from 100 down
        // to 60. With reports every twenty that gives 3 calls: at 20, at 40 and at the end.
        for (int i = 1; i <= 40; i++) {
            video(resolver, "clip" + i + ".mp4", 100 - i, "Clips", i);
        }
        AtomicInteger calls = new AtomicInteger();
        VideoScanState.scanning = true;

        MediaLoader.loadVideos(context, calls::incrementAndGet);

        List<VideoInfo> videos = MediaLoader.getVideoList();
        assertEquals(41, videos.size());
        for (int i = 0; i < videos.size(); i++) {
            assertEquals(100 - i, videos.get(i).dateAdded);
        }
        VideoInfo trip = videos.get(0);
        assertEquals(withThumb, trip.id);
        assertEquals("/sdcard/Movies/trip.mp4", trip.data);
        assertEquals("Trips", trip.album);
        assertEquals(42000, trip.duration);
        assertEquals("/sdcard/thumbs/trip.jpg", trip.thumbnailData);
        assertEquals(MediaStore.Video.Thumbnails.MINI_KIND, trip.kind);
        assertEquals(512, trip.width);
        assertEquals(384, trip.height);
        // Index 1 is clip1, which has no thumbnail row, so its thumbnail fields keep their
        // defaults.
        assertNull(videos.get(1).thumbnailData);
        assertEquals(0, videos.get(1).width);
        assertEquals(3, calls.get());
        assertFalse(VideoScanState.scanning);
    }

    @Test
    public void imageAlbumsPutEveryImageFirstThenBucketsLargestFirst() {
        ContentResolver resolver = provider();
        image(resolver, "a.jpg", "image/jpeg", 1, "Camera");
        image(resolver, "b.png", "image/png", 2, "Screenshots");
        image(resolver, "c.jpg", "image/jpeg", 3, "Camera");
        image(resolver, "d.jpg", "image/jpeg", 4, "Camera");
        // This one-argument overload runs without a callback, and here the scanning flag is not
        // set first.
        MediaLoader.loadImages(context);

        List<Map.Entry<String, ArrayList<RecordsBean>>> albums = MediaLoader.getImageAlbums();

        // The expected layout is a fixed first key holding all 4 images, then buckets by size:
        // Camera with 3 before Screenshots with 1.
        assertEquals(3, albums.size());
        assertEquals("胶卷相机", albums.get(0).getKey());
        assertEquals(4, albums.get(0).getValue().size());
        assertEquals("Camera", albums.get(1).getKey());
        assertEquals(3, albums.get(1).getValue().size());
        assertEquals("Screenshots", albums.get(2).getKey());
        RecordsBean item = albums.get(2).getValue().get(0);
        assertEquals(MediaKind.TYPE_IMAGE, item.getType());
        assertEquals("/sdcard/Screenshots/b.png", item.getSourceUrl());
        // With no separate thumbnail, an image's small URL is its own path.
        assertEquals("/sdcard/Screenshots/b.png", item.getSourceUrlSmall());
        assertEquals("b.png", item.getTitle());
        assertTrue(item.isLocationType());
        assertEquals("本地制作", item.getCategoryName());
    }

    @Test
    public void videoAlbumsGroupByAlbumAndFallBackToTheVideoPath() {
        ContentResolver resolver = provider();
        // trip (added 3) is newer than beach (added 2), so it comes first in Trips. Trips has 2
        // videos, so it comes before Home, which has 1.
        long trip = video(resolver, "trip.mp4", 3, "Trips", 42000);
        thumbnail(resolver, trip, "/sdcard/thumbs/trip.jpg");
        video(resolver, "beach.mp4", 2, "Trips", 7000);
        video(resolver, "cat.mp4", 1, "Home", 3000);
        MediaLoader.loadVideos(context);

        List<Map.Entry<String, ArrayList<RecordsBean>>> albums = MediaLoader.getVideoAlbums();

        assertEquals(3, albums.size());
        assertEquals("胶卷相机", albums.get(0).getKey());
        assertEquals(3, albums.get(0).getValue().size());
        assertEquals("Trips", albums.get(1).getKey());
        assertEquals("Home", albums.get(2).getKey());
        List<RecordsBean> trips = albums.get(1).getValue();
        assertEquals(MediaKind.TYPE_VIDEO, trips.get(0).getType());
        assertEquals("/sdcard/Movies/trip.mp4", trips.get(0).getSourceUrl());
        assertEquals("/sdcard/thumbs/trip.jpg", trips.get(0).getSourceUrlSmall());
        assertEquals(42000, trips.get(0).getDuration());
        // beach has no thumbnail row, so its small URL falls back to the video path.
        assertEquals("/sdcard/Movies/beach.mp4", trips.get(1).getSourceUrlSmall());
    }

    @Test
    public void albumsWithEqualCountsSortLargestFirst() {
        ContentResolver resolver = provider();
        // Album i gets i % 3 + 1 items, so the 48 albums split into 16 each of size 1, 2 and 3,
        // which gives many equal counts. Expecting 49 entries means no album may be lost to a tie.
        // Each row is added as both an image and a video.
        for (int i = 0; i < 48; i++) {
            for (int j = 0; j <= i % 3; j++) {
                image(resolver, i + "-" + j + ".jpg", "image/jpeg", j, "Album" + i);
                video(resolver, i + "-" + j + ".mp4", j, "Album" + i, j);
            }
        }
        MediaLoader.loadImages(context);
        MediaLoader.loadVideos(context);

        for (List<Map.Entry<String, ArrayList<RecordsBean>>> albums
                : List.of(MediaLoader.getImageAlbums(), MediaLoader.getVideoAlbums())) {
            assertEquals(49, albums.size());
            assertEquals("胶卷相机", albums.get(0).getKey());
            // The loop starts at 2, so only the albums after the fixed first entry are compared;
            // each must be no larger than the one before it.
            for (int i = 2; i < albums.size(); i++) {
                assertTrue(albums.get(i - 1).getValue().size() >= albums.get(i).getValue().size());
            }
        }
    }

    @Test
    public void cancelFromTheCallbackStopsTheScanAndTheNextScanStartsAfresh() {
        ContentResolver resolver = provider();
        video(resolver, "cat.mp4", 1, "Home", 3000);
        for (int i = 0; i < 61; i++) {
            image(resolver, "img" + i + ".jpg", "image/jpeg", i, "Camera");
        }
        MediaLoader.loadVideos(context);
        AtomicInteger calls = new AtomicInteger();

        // The callback cancels on its first call. Two calls for 61 rows, instead of three, show
        // the scan stopping early but still reporting once more. Both lists are then expected to
        // be empty, including the video list loaded just before.
        MediaLoader.loadImages(context, () -> {
            calls.incrementAndGet();
            MediaLoader.setCancelled(true);
        });

        assertEquals(2, calls.get());
        assertTrue(MediaLoader.getImageList().isEmpty());
        assertTrue(MediaLoader.getVideoList().isEmpty());
        // There is no reset call before this scan, yet it must find all 61 rows, so cancellation
        // must not carry over into the next scan.
        MediaLoader.loadImages(context);
        assertEquals(61, MediaLoader.getImageList().size());
    }

    @Test
    public void scansThatFindNothingStillEndAndReport() {
        // The only row is a GIF, which the image scan drops, and there are no video rows. Even so,
        // each scan must call back once and clear its flag.
        image(provider(), "anim.gif", "image/gif", 1, "Camera");
        AtomicInteger calls = new AtomicInteger();
        ImageScanState.scanning = true;
        VideoScanState.scanning = true;

        MediaLoader.loadImages(context, calls::incrementAndGet);
        MediaLoader.loadVideos(context, calls::incrementAndGet);

        assertEquals(2, calls.get());
        assertFalse(ImageScanState.scanning);
        assertFalse(VideoScanState.scanning);
    }

    @Test
    public void scansWithoutAMediaProviderFindNothing() {
        // There is no provider() call here, so the resolver has no media provider. Both scans are
        // expected to return without throwing and leave empty lists.
        MediaLoader.loadImages(context);
        MediaLoader.loadVideos(context);

        assertTrue(MediaLoader.getImageList().isEmpty());
        assertTrue(MediaLoader.getVideoList().isEmpty());
    }
}
