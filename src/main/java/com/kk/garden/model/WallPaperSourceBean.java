/*
 * Holds RecordsBean, a mutable record of one album item whose accessors only read or write their
 * own field, with no checks. The outer class declares nothing else of its own.
 */
package com.kk.garden.model;

public class WallPaperSourceBean {

    /**
     * One item of an album, as getImageAlbums and getVideoAlbums hand it back.
     */
    public static class RecordsBean {
        /**
         * The tests expect MediaKind.TYPE_IMAGE for image items and MediaKind.TYPE_VIDEO for video
         * items.
         */
        private int type;
        private String sourceUrl;
        /**
         * For a video, the thumbnail path when the video has a thumbnail row, otherwise the
         * video's own path; for an image, the image's own path.
         */
        private String sourceUrlSmall;
        private String title;
        /**
         * Expected to be true on scanned items.
         */
        private boolean locationType;
        private String categoryName;
        /**
         * Copied from the video's duration column; 42000 in gives 42000 out.
         */
        private long duration;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getSourceUrl() {
            return sourceUrl;
        }

        public void setSourceUrl(String sourceUrl) {
            this.sourceUrl = sourceUrl;
        }

        public String getSourceUrlSmall() {
            return sourceUrlSmall;
        }

        public void setSourceUrlSmall(String sourceUrlSmall) {
            this.sourceUrlSmall = sourceUrlSmall;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isLocationType() {
            return locationType;
        }

        public void setLocationType(boolean locationType) {
            this.locationType = locationType;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }
    }
}
