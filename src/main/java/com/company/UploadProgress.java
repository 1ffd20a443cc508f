package com.company;

/**
 * One progress update of a HAR upload, published by HarUploadWorker and shown on the event
 * dispatch thread.
 */
public class UploadProgress {
    final String stage;
    final long bytesUploaded;
    final long totalBytes;
    final int percentComplete;

    public UploadProgress(String stage, long bytesUploaded, long totalBytes, int percentComplete) {
        this.stage = stage;
        this.bytesUploaded = bytesUploaded;
        this.totalBytes = totalBytes;
        this.percentComplete = percentComplete;
    }
}
