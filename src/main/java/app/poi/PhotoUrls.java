/*
 * Holds the mobile, tablet and thumbnail URLs of one photo. Constructors either take explicit URLs
 * or pass one URL to deriveSizes, which rewrites that URL's size marker to produce the other two.
 */
package app.poi;

import util.FileNameSuffixes;

public final class PhotoUrls {
    public String thumbUrl;
    public String tabletUrl;
    public String mobileUrl;

    /**
     * Checks the markers in the order mobile, thumb, tablet, so the first marker found decides the
     * branch, and replace swaps every occurrence of it. For example, "a/b-thumb.png" gives mobile
     * "a/b-mobile.png" and tablet "a/b-tablet.png". The argument must be non-null.
     */
    public final void deriveSizes(String mobileUrl) {
        if (mobileUrl.contains("-mobile.")) {
            this.mobileUrl = mobileUrl;
            this.tabletUrl = mobileUrl.replace("-mobile.", "-tablet.");
            this.thumbUrl = mobileUrl.replace("-mobile.", "-thumb.");
        } else if (mobileUrl.contains("-thumb.")) {
            this.thumbUrl = mobileUrl;
            this.mobileUrl = mobileUrl.replace("-thumb.", "-mobile.");
            this.tabletUrl = mobileUrl.replace("-thumb.", "-tablet.");
        } else if (mobileUrl.contains("-tablet.")) {
            this.tabletUrl = mobileUrl;
            this.thumbUrl = mobileUrl.replace("-tablet.", "-thumb.");
            this.mobileUrl = mobileUrl.replace("-tablet.", "-mobile.");
        } else {
            // no size marker: insert one before the extension
            int dotPos = mobileUrl.lastIndexOf(".");
            // The split happens at the last dot, so "img/v1.2/photo.jpg" gives base
            // "img/v1.2/photo" and extension ".jpg". A URL with no dot makes substring throw.
            String basePath = mobileUrl.substring(0, dotPos);
            String extension = mobileUrl.substring(dotPos);
            this.mobileUrl = FileNameSuffixes.concat(basePath, "-mobile", extension);
            this.thumbUrl = FileNameSuffixes.concat(basePath, "-thumb", extension);
            this.tabletUrl = FileNameSuffixes.concat(basePath, "-tablet", extension);
        }
    }

    /**
     * Null or empty input leaves all three URLs null. Three or more entries set mobile, thumb and
     * tablet from the first three, two entries set mobile and thumb. A single entry derives all
     * sizes.
     */
    public PhotoUrls(String[] photos) {
        if (photos != null && photos.length > 0) {
            if (photos.length > 2) {
                mobileUrl = photos[0];
                thumbUrl = photos[1];
                tabletUrl = photos[2];
            } else if (photos.length > 1) {
                mobileUrl = photos[0];
                thumbUrl = photos[1];
            } else {
                deriveSizes(photos[0]);
            }
        }
    }


    public PhotoUrls(String mobileUrl) {
        deriveSizes(mobileUrl);
    }

    public PhotoUrls(String mobileUrl, String thumbUrl, String tabletUrl) {
        this.mobileUrl = mobileUrl;
        this.thumbUrl = thumbUrl;
        this.tabletUrl = tabletUrl;
    }

    public PhotoUrls(String mobileUrl, String thumbUrl) {
        this.mobileUrl = mobileUrl;
        this.thumbUrl = thumbUrl;
        // The tablet URL falls back to the mobile one.
        this.tabletUrl = mobileUrl;
    }


}
