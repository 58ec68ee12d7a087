/*
 * Scans the device media store for images and videos, turns each row into a VideoInfo held in one
 * of two static lists, and later groups those lists into album entries for display. All state is
 * static and shared: the cursors, both lists and a volatile cancel flag. A caller first runs
 * loadImages or loadVideos, which fill a list and call an optional callback in batches and once at
 * the end, then reads getImageAlbums or getVideoAlbums. The load methods are synchronized on the
 * class, so an image scan and a video scan never overlap, while setCancelled takes no lock and can
 * run during a scan.
 */
package app.media.scan;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.kk.garden.model.VideoInfo;
import com.kk.garden.model.WallPaperSourceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaLoader {

    /**
     * Kept in fields so a load call can see whether an earlier query's cursor is still open; each
     * load closes its cursor in its finally block.
     */
    private static Cursor imageCursor;
    private static Cursor videoCursor;
    private static ArrayList<VideoInfo> videoList = new ArrayList<VideoInfo>();
    /**
     * Copy-on-write, so other threads may read or clear it while loadImages adds rows; every add
     * copies the backing array.
     */
    private static CopyOnWriteArrayList<VideoInfo> imageList = new CopyOnWriteArrayList<>();
    /**
     * Written by setCancelled from any thread and read once per image row; volatile so the loop
     * sees a change without holding the class lock.
     */
    private static volatile boolean cancelled = false;

    /**
     * Columns requested for each video row; loadVideos reads them back by column name, so their
     * order here does not matter.
     */
    private static final String[] videoProjection = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.ARTIST,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.RESOLUTION,
            MediaStore.Video.Media.DESCRIPTION,
            MediaStore.Video.Media.IS_PRIVATE,
            MediaStore.Video.Media.TAGS,
            MediaStore.Video.Media.CATEGORY,
            MediaStore.Video.Media.LANGUAGE,
            MediaStore.Video.Media.LATITUDE,
            MediaStore.Video.Media.LONGITUDE,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.MINI_THUMB_MAGIC,
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.BOOKMARK,
    };



    /**
     * Columns fetched by the per-video thumbnail query in loadVideos.
     */
    private static final String[] videoThumbProjection = new String[] {
            MediaStore.Video.Thumbnails.DATA,
            MediaStore.Video.Thumbnails.VIDEO_ID,
            MediaStore.Video.Thumbnails.KIND,
            MediaStore.Video.Thumbnails.WIDTH,
            MediaStore.Video.Thumbnails.HEIGHT
    };

    /**
     * Image columns requested by loadImages, which reads values by column name rather than
     * position.
     */
    private static final String[] imageProjection = new String[] {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DESCRIPTION, MediaStore.Images.Media.IS_PRIVATE,
            MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
            MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MINI_THUMB_MAGIC,
            MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

    /**
     * Returns the shared list itself, so callers see later scans and clears.
     */
    public static CopyOnWriteArrayList<VideoInfo> getImageList() {
        return imageList;
    }

    /**
     * Builds album groups from the current image list: one fixed catch-all key holding every
     * image, plus one entry per album, where an image's album is its bucket display name. The same
     * record object goes into both the catch-all list and its album list. Entries are sorted by
     * item count, largest first, so the catch-all, whose count is at least that of any album,
     * comes first unless an album ties it. Example: images in albums A, A and B give catch-all 3,
     * A 2, B 1.
     */
    public static List<Map.Entry<String, ArrayList<WallPaperSourceBean.RecordsBean>>> getImageAlbums() {
        CopyOnWriteArrayList<VideoInfo> images = getImageList();
        Map<String, ArrayList<WallPaperSourceBean.RecordsBean>> sortMap = new HashMap<>();
        ArrayList<WallPaperSourceBean.RecordsBean> local = new ArrayList<>();
        sortMap.put("胶卷相机", local);

        for (int i = 0; i < images.size(); i++) {
            VideoInfo activeBean = images.get(i);
            // Null elements are skipped and produce no record.
            if (activeBean != null) {
                WallPaperSourceBean.RecordsBean itemBean = new WallPaperSourceBean.RecordsBean();
                itemBean.setType(MediaKind.TYPE_IMAGE);
                // Images use the file path for both the full and the small source.
                itemBean.setSourceUrl(activeBean.data);
                itemBean.setSourceUrlSmall(activeBean.data);
                itemBean.setTitle(activeBean.displayName);
                itemBean.setLocationType(true);
                itemBean.setCategoryName("本地制作");
                local.add(itemBean);

                // A null album forms its own group, since HashMap accepts a null key; an album
                // whose name equals the catch-all key adds the record to that same list a second
                // time.
                if (sortMap.containsKey(activeBean.album)) {
                    sortMap.get(activeBean.album).add(itemBean);
                } else {
                    ArrayList<WallPaperSourceBean.RecordsBean> items = new ArrayList<>();
                    items.add(itemBean);
                    sortMap.put(activeBean.album, items);
                }
            }
        }

        // 排序
        List<Map.Entry<String, ArrayList<WallPaperSourceBean.RecordsBean>>> result = new ArrayList<>(sortMap.entrySet());
        // Descending by size; Collections.sort is stable, so ties keep the HashMap entry-set
        // order, which is unspecified.
        Collections.sort(result, new Comparator<Map.Entry<String, ArrayList<WallPaperSourceBean.RecordsBean>>>() {
            @Override
            public int compare(Map.Entry<String, ArrayList<WallPaperSourceBean.RecordsBean>> first, Map.Entry<String, ArrayList<WallPaperSourceBean.RecordsBean>> second) {
                return Integer.compare(second.getValue().size(), first.getValue().size());
            }
        });
        return result;
    }

    public static ArrayList<VideoInfo> getVideoList() {
        return videoList;
    }

    /**
     * Same grouping as getImageAlbums over the video list, but records are tagged TYPE_VIDEO,
     * carry the duration, and are grouped by the ALBUM column rather than the bucket name.
     */
    public static List<Map.Entry<String, ArrayList<WallPaperSourceBean.RecordsBean>>> getVideoAlbums() {
        Map<String, ArrayList<WallPaperSourceBean.RecordsBean>> sortMap = new HashMap<>();
        ArrayList<VideoInfo> videoLists = getVideoList();
        ArrayList<WallPaperSourceBean.RecordsBean> local = new ArrayList<>();
        sortMap.put("胶卷相机", local);
        for (int i = 0; i < videoLists.size(); i++) {
            VideoInfo activeBean = videoLists.get(i);
            if (activeBean != null) {
                WallPaperSourceBean.RecordsBean itemBean = new WallPaperSourceBean.RecordsBean();
                itemBean.setType(MediaKind.TYPE_VIDEO);
                itemBean.setSourceUrl(activeBean.data);
                String thumb = activeBean.thumbnailData;
                // A video with no thumbnail path falls back to its own file path as the small
                // source.
                if (thumb == null) {
                    thumb = activeBean.data;
                }
                itemBean.setSourceUrlSmall(thumb);
                itemBean.setTitle(activeBean.displayName);
                itemBean.setDuration(activeBean.duration);
                itemBean.setLocationType(true);
                itemBean.setCategoryName("本地制作");
                local.add(itemBean);

                // Null and duplicate album keys behave as in getImageAlbums.
                if (sortMap.containsKey(activeBean.album)) {
                    sortMap.get(activeBean.album).add(itemBean);
                } else {
                    ArrayList<WallPaperSourceBean.RecordsBean> items = new ArrayList<>();
                    items.add(itemBean);
                    sortMap.put(activeBean.album, items);
                }
            }
        }

        // 排序
        List<Map.Entry<String, ArrayList<WallPaperSourceBean.RecordsBean>>> result = new ArrayList<>(sortMap.entrySet());
        // Largest group first, as for images.
        Collections.sort(result, new Comparator<Map.Entry<String, ArrayList<WallPaperSourceBean.RecordsBean>>>() {
            @Override
            public int compare(Map.Entry<String, ArrayList<WallPaperSourceBean.RecordsBean>> first, Map.Entry<String, ArrayList<WallPaperSourceBean.RecordsBean>> second) {
                return Integer.compare(second.getValue().size(), first.getValue().size());
            }
        });
        return result;
    }


    /**
     * Loads images with no progress callback.
     */
    public static synchronized void loadImages(Context context) {
        loadImages(context, null);
    }

    /**
     * Queries external images whose MIME type is one of three values, newest modification first,
     * and appends one VideoInfo per row to imageList. The callback runs after each batch of 30 new
     * images and once more at the end, on the calling thread and while the class lock is held, so
     * a callback that waits on another load call from a different thread waits for this one to
     * finish.
     */
    public synchronized static void loadImages(Context context, Runnable callback) {
        // The list is cleared and the cancel flag reset before the open-cursor check, so even an
        // early return leaves the list empty.
        imageList.clear();
        cancelled = false;
        // A still-open cursor from an earlier query makes this call return without scanning or
        // calling back.
        if (imageCursor != null && !imageCursor.isClosed()) {
            return;
        }
        try {
            // The three placeholders in the selection are bound in order to the three MIME
            // strings; the provider does the sorting.
            imageCursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, "mime_type=? or mime_type=? or mime_type=?",
                    new String[] {"image/jpeg", "image/jpg", "image/png"},
                    MediaStore.Images.Media.DATE_MODIFIED + " desc");

            // On an empty result the loop is skipped, but the scan still ends below: the
            // ImageScanState.scanning reset and the final callback.
            if (imageCursor != null && imageCursor.moveToFirst()) {
                // Image count at the last batch callback.
                int reportedCount = 0;
                do {
                    // A cancel stops the loop but still reaches the close, the scanning reset and
                    // the final callback below.
                    if (cancelled) {
                        break;
                    }
                    VideoInfo info = new VideoInfo();
                    int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String data = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    long size = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    String displayName = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    String title = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                    long dateAdded = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    long dateModified = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    String mimeType = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                    String description = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION));
                    int isPrivate = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media.IS_PRIVATE));
                    long dateTaken = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    int miniThumbMagic = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media.MINI_THUMB_MAGIC));
                    String bucketId = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                    String bucketDisplayName = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                    info.id = id;
                    info.data = data;
                    info.size = size;
                    info.displayName = displayName;
                    info.title = title;
                    info.dateAdded = dateAdded;
                    info.dateModified = dateModified;
                    info.mimeType = mimeType;
                    // Images take their album from the bucket display name, which is what
                    // getImageAlbums groups by.
                    info.album = bucketDisplayName;
                    info.description = description;
                    info.dateTaken = dateTaken;
                    info.miniThumbMagic = miniThumbMagic;
                    info.bucketId = bucketId;
                    info.bucketDisplayName = bucketDisplayName;

                    imageList.add(info);
                    // notify after every batch of 30 new images
                    if (imageList.size() > 0 && imageList.size() - reportedCount >= 30) {
                        // Example: at the 30th image 30 - 0 >= 30, so reportedCount becomes 30 and
                        // the callback runs; the next run is at 60. With 45 images it runs at 30
                        // and once more at the end.
                        reportedCount = imageList.size();
                        if (callback != null) {
                            callback.run();
                        }
                    }
                } while (imageCursor.moveToNext());
                // The finally block closes the cursor again, which also covers empty results and
                // exceptions.
                imageCursor.close();
            }
            // Reached after a full scan or a cancel; an exception skips this reset and the final
            // callback, leaving the flag as it was.
            ImageScanState.scanning = false;
            if (callback != null) {
                callback.run();
            }
        } catch (Exception e) {
            // A failure in the query or a column read ends the scan here; rows already added stay
            // in imageList.
            e.printStackTrace();
        }
        finally {
            // Closing on every path lets the open-cursor check admit the next call's query.
            if (imageCursor != null) {
                imageCursor.close();
            }
        }
    }

    /**
     * Loads videos with no progress callback.
     */
    public static synchronized void loadVideos(Context context) {
        loadVideos(context, null);
    }

    /**
     * Queries every external video, newest added first, and appends one VideoInfo per row to
     * videoList, filling thumbnail fields from a second query per video. Unlike loadImages, the
     * open-cursor check runs before the list is cleared, and the cancel flag is neither reset nor
     * read, so a running video scan goes to the last row. The callback runs whenever the list size
     * reaches a multiple of 20 and once more at the end.
     */
    public static synchronized void loadVideos(Context context, Runnable callback) {
            if (videoCursor != null && !videoCursor.isClosed()) {
                return;
            }
        videoList.clear();
        try {
            videoCursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null,
                    MediaStore.Video.Media.DATE_ADDED + " desc");

            if (videoCursor != null && videoCursor.moveToFirst()) {
                do {
                    VideoInfo info = new VideoInfo();
                    int id = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));
                    String data = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    long size = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                    String displayName = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    String title = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.TITLE));
                    long dateAdded = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                    long dateModified = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                    String mimeType = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
                    long duration = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    String artist = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.ARTIST));
                    String album = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.ALBUM));
                    String resolution = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION));
                    String description = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DESCRIPTION));
                    int isPrivate = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media.IS_PRIVATE));
                    String tags = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.TAGS));
                    String category = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.CATEGORY));
                    double latitude = videoCursor.getDouble(videoCursor.getColumnIndex(MediaStore.Video.Media.LATITUDE));
                    double longitude = videoCursor.getDouble(videoCursor.getColumnIndex(MediaStore.Video.Media.LONGITUDE));
                    long dateTaken = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                    int miniThumbMagic = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media.MINI_THUMB_MAGIC));
                    String bucketId = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
                    String bucketDisplayName = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                    int bookmark = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Video.Media.BOOKMARK));

                    // One extra query runs per video. If several thumbnail rows match, the values
                    // from the last row overwrite the earlier ones.
                    Cursor thumbCursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, videoThumbProjection, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null, null);
                    // A null cursor or no matching row leaves the thumbnail fields as VideoInfo
                    // created them, and getVideoAlbums then uses the video path as the small
                    // source.
                    if (thumbCursor != null) {
                        if (thumbCursor.moveToFirst()) {
                            do {
                                String thumbnailData = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                                int kind = thumbCursor.getInt(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.KIND));
                                long width = thumbCursor.getLong(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.WIDTH));
                                long height = thumbCursor.getLong(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.HEIGHT));
                                info.thumbnailData = thumbnailData;
                                info.kind = kind;
                                info.width = width;
                                info.height = height;
                            } while (thumbCursor.moveToNext());
                        }
                        // Each per-video cursor is closed before the next video row is read.
                        thumbCursor.close();
                    }

                    // The row values are copied after the thumbnail query and touch none of the
                    // thumbnail fields set above.
                    info.id = id;
                    info.data = data;
                    info.size = size;
                    info.displayName = displayName;
                    info.title = title;
                    info.dateAdded = dateAdded;
                    info.dateModified = dateModified;
                    info.mimeType = mimeType;
                    info.duration = duration;
                    info.artist = artist;
                    info.album = album;
                    info.resolution = resolution;
                    info.description = description;
                    info.isPrivate = isPrivate;
                    info.tags = tags;
                    info.category = category;
                    info.latitude = latitude;
                    info.longitude = longitude;
                    info.dateTaken = dateTaken;
                    info.miniThumbMagic = miniThumbMagic;
                    info.bucketId = bucketId;
                    info.bucketDisplayName = bucketDisplayName;
                    info.bookmark = bookmark;

                    videoList.add(info);
                    // Example: with 45 videos the callback runs at 20 and 40 and once at the end;
                    // with 40 it runs at 40 and then again at the end, back to back.
                    if (videoList.size() > 0 && videoList.size() % 20 == 0) {
                        if (callback != null) {
                            callback.run();
                        }
                    }
                } while (videoCursor.moveToNext());
                videoCursor.close();
            }
            // As with images, an exception skips this reset and the final callback.
            VideoScanState.scanning = false;
            if (callback != null) {
                callback.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing on every path lets the open-cursor check admit the next call's query.
            if (videoCursor != null) {
                videoCursor.close();
            }

        }
    }

    /**
     * Sets the flag read by the image loop and clears both lists at once without taking the class
     * lock, so it acts during a running load; passing false still clears both lists, and the next
     * loadImages resets the flag to false.
     */
    public static void setCancelled(boolean cancel) {
        cancelled = cancel;
        imageList.clear();
        videoList.clear();
    }
}
