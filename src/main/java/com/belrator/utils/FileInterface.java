package com.belrator.utils;

/**
 * A FileManager job that supplies the source and paths and receives progress and outcome
 * callbacks.
 */
public interface FileInterface {
    public String getVersion();
    public String getSourceURL();
    public String getDestinationPath();
    public String getBasePath(); // this is only used for unpacking zip contents

    public void onFileDownloadComplete();
    public void onFileDownloadProgress(float progress);
    public void onFileDownloadCancel();
    public void onFileDownloadError(Exception ex);
}
