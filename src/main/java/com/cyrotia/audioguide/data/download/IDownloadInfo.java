package com.cyrotia.audioguide.data.download;

/**
 * A download as the download lists show it: its id and, through toString, its file and state.
 */
public interface IDownloadInfo {
    long getId();
}
