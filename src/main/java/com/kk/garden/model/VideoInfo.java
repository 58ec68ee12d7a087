/*
 * Plain holder for one media row: public fields with no behaviour, each left at its Java default
 * (0, 0.0 or null) unless a scan sets it. For images the tests expect album to equal the bucket
 * display name. A video without a thumbnail row is expected to keep null thumbnailData and zero
 * width.
 */
package com.kk.garden.model;

/**
 * One MediaStore row, filled by MediaLoader's image and video scans.
 */
public class VideoInfo {
    public int id;
    public String data;
    public long size;
    public String displayName;
    public String title;
    public long dateAdded;
    public long dateModified;
    public String mimeType;
    public long duration;
    public String artist;
    public String album;
    public String resolution;
    public String description;
    public int isPrivate;
    public String tags;
    public String category;
    public double latitude;
    public double longitude;
    public long dateTaken;
    public int miniThumbMagic;
    public String bucketId;
    public String bucketDisplayName;
    public int bookmark;
    public String thumbnailData;
    public int kind;
    public long width;
    public long height;
}
