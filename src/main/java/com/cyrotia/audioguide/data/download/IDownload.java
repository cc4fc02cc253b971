package com.cyrotia.audioguide.data.download;

/**
 * A running or finished download. toString names the target file and the state
 * (PENDING, RUNNING, FINISHED, FAILED, CANCELLED).
 */
public interface IDownload extends IDownloadInfo {
    String getUrl();

    String getTarget();

    String getStatus();

    int getPercent();
}
