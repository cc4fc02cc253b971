package com.cyrotia.audioguide.data.graphhopper;

import com.graphhopper.util.Downloader;

/**
 * GraphHopper's downloader with the app's user agent, for map lists and map archives.
 */
public class AndroidDownloader extends Downloader {
    public AndroidDownloader() {
        super("GraphHopper Android");
    }
}
