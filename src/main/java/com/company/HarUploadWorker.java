/*
 * Runs DcaiHarUploader.uploadHarFile off the Swing event thread and mirrors its progress onto an
 * optional progress bar, status text field and cancel button. Uploader callbacks become
 * UploadProgress values passed to publish; process renders only the newest of them on the event
 * thread, and done shows the final success, failure, cancellation or error state. Any of the three
 * widgets may be null, and every use of them is guarded. Callers construct the worker, which
 * enables the cancel button immediately, and then start it with execute; after SwingWorker.cancel,
 * no further progress is published.
 */
package com.company;

import java.io.File;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SwingWorker for uploading HAR files in the background
 * with progress updates for large file uploads.
 */
public class HarUploadWorker extends SwingWorker<DcaiHarUploader.UploadResult, UploadProgress> {
    private static final Logger log = LoggerFactory.getLogger(HarUploadWorker.class);

    private final File harFile;
    private final String userId;
    private final String projectId;
    private final String subscriptionTier;
    private final String excludePatterns;
    /**
     * The widgets are written only from process and done, which SwingWorker runs on the event
     * thread, and, for the button, from the constructor; doInBackground never touches them.
     */
    private final JProgressBar progressBar;
    private final JTextField statusLabel;
    private final JButton cancelButton;

    public HarUploadWorker(File harFile, String userId, String projectId,
                           String subscriptionTier, String excludePatterns,
                           JProgressBar progressBar, JTextField statusLabel) {
        // The seven-argument form delegates with a null cancel button, so no button is enabled or
        // disabled.
        this(harFile, userId, projectId, subscriptionTier, excludePatterns,
             progressBar, statusLabel, null);
    }

    public HarUploadWorker(File harFile, String userId, String projectId,
                           String subscriptionTier, String excludePatterns,
                           JProgressBar progressBar, JTextField statusLabel,
                           JButton cancelButton) {
        this.harFile = harFile;
        this.userId = userId;
        this.projectId = projectId;
        this.subscriptionTier = subscriptionTier;
        this.excludePatterns = excludePatterns;
        this.progressBar = progressBar;
        this.statusLabel = statusLabel;
        this.cancelButton = cancelButton;

        // Enable cancel button when upload starts
        if (cancelButton != null) {
            // The button is enabled at construction, before execute, and the finally block in done
            // disables it again.
            cancelButton.setEnabled(true);
        }
    }

    @Override
    protected DcaiHarUploader.UploadResult doInBackground() {
        log.info("=== Starting HAR upload in background thread ===");
        log.info("File: {}", harFile != null ? harFile.getAbsolutePath() : "null");
        // The user ID is masked before logging; the project ID is logged as is.
        log.info("User ID: {}", DcaiHarUploader.maskSecret(userId));
        log.info("Project ID: {}", projectId);
        log.info("File exists: {}", harFile != null && harFile.exists());
        log.info("File size: {} bytes", harFile != null ? harFile.length() : 0L);

        // Ensure UI is notified immediately
        publish(new UploadProgress("Background thread started", 0L, 0L, 0));

        try {
            // Use the uploader with a progress listener
            DcaiHarUploader.ProgressListener listener = new DcaiHarUploader.ProgressListener() {
                @Override
                public void onProgress(String stage, long bytesUploaded, long totalBytes, int percentComplete) {
                    log.debug("Progress update: stage={}, bytes={}/{}, percent={}%",
                              stage, bytesUploaded, totalBytes, percentComplete);
                    // After cancel, callbacks still arrive but publish nothing, so the widgets
                    // receive no further progress from that point.
                    if (isCancelled()) {
                        log.info("Upload cancelled by user");
                        return;
                    }
                    publish(new UploadProgress(stage, bytesUploaded, totalBytes, percentComplete));
                }

                @Override
                public void onStageChange(String stage) {
                    log.info("Stage change: {}", stage);
                    if (isCancelled()) return;
                    // Also publish zero-progress updates for stage changes
                    publish(new UploadProgress(stage, 0L, 0L, 0));
                }
            };

            log.info("Calling uploadHarFile with progress listener...");
            DcaiHarUploader.UploadResult result = DcaiHarUploader.uploadHarFile(
                harFile, userId, projectId, subscriptionTier, excludePatterns, listener);

            log.info("HAR upload completed: success={}, message={}",
                     result != null ? result.isSuccess() : false,
                     result != null ? result.getMessage() : "null result");
            // A null result is passed through; done reports it as an unknown error.
            return result;
        } catch (Exception e) {
            log.error("Exception in doInBackground during HAR upload", e);
            // The precise rethrow compiles because the try body throws no checked exceptions.
            // SwingWorker stores the exception, and get() in done raises it wrapped in
            // ExecutionException, which reaches the generic catch there.
            throw e;
        }
    }

    @Override
    protected void process(List<UploadProgress> chunks) {
        // Update progress on EDT
        if (!chunks.isEmpty()) {
            // SwingWorker may merge several publish calls into one list; only the last one matters
            // because each update carries absolute values, not increments.
            UploadProgress progress = chunks.get(chunks.size() - 1); // Get latest
            log.debug("Processing {} progress updates on EDT, latest: stage={}, percent={}%",
                      chunks.size(), progress.stage, progress.percentComplete);

            if (progressBar != null) {
                progressBar.setValue(progress.percentComplete);
                // The bar displays this text only if string painting has been enabled on it by the
                // caller.
                progressBar.setString(progress.percentComplete + "%");
            }
            if (statusLabel != null) {
                String status;
                // Example: stage Uploading with 1536 of 3072 bytes at 50 gives "Uploading: 50%
                // (1.5 KB / 3.0 KB)"; with totalBytes 0 only the stage name is shown.
                if (progress.totalBytes > 0) {
                    status = String.format("%s: %d%% (%s / %s)",
                        progress.stage,
                        progress.percentComplete,
                        formatBytes(progress.bytesUploaded),
                        formatBytes(progress.totalBytes));
                } else {
                    status = progress.stage;
                }
                statusLabel.setText(status);
                log.debug("Updated status label to: {}", status);
            }
        }
    }

    @Override
    protected void done() {
        log.info("=== Worker done() method called ===");
        try {
            // Cancellation is checked before get(), because get() on a cancelled worker throws
            // CancellationException instead of returning a value.
            if (isCancelled()) {
                log.info("Upload was cancelled");
                if (statusLabel != null) {
                    statusLabel.setText("Upload cancelled");
                }
                if (progressBar != null) {
                    progressBar.setValue(0);
                    progressBar.setString("Cancelled");
                }
            } else {
                log.info("Getting upload result from worker...");
                DcaiHarUploader.UploadResult result = get();
                log.info("Result retrieved: success={}", result != null ? result.isSuccess() : "null");

                // Success needs a non-null result whose isSuccess is true; anything else is shown
                // as a failure with the result's message.
                if (result != null && result.isSuccess()) {
                    log.info("Upload completed successfully: harId={}", result.getHarId());
                    if (statusLabel != null) {
                        statusLabel.setText("Upload complete!");
                    }
                    if (progressBar != null) {
                        progressBar.setValue(100);
                        progressBar.setString("Complete");
                    }
                } else {
                    String errorMsg = result != null ? result.getMessage() : "Unknown error (null result)";
                    log.error("Upload failed: {}", errorMsg);
                    if (statusLabel != null) {
                        statusLabel.setText("Upload failed: " + errorMsg);
                    }
                    if (progressBar != null) {
                        progressBar.setValue(0);
                        progressBar.setString("Failed");
                    }
                }
            }
        } catch (CancellationException e) {
            // Fallback for a cancellation reported by get() rather than by the earlier check; only
            // the text changes, and the bar keeps its last value.
            log.info("Upload was cancelled (CancellationException)");
            if (statusLabel != null) {
                statusLabel.setText("Upload cancelled");
            }
        } catch (Exception e) {
            // Catches exceptions from doInBackground, which get() delivers wrapped in
            // ExecutionException, as well as InterruptedException; the field shows the caught
            // exception's message.
            log.error("Exception in done() method: {}", e.getMessage(), e);
            if (statusLabel != null) {
                statusLabel.setText("Error: " + e.getMessage());
            }
            if (progressBar != null) {
                progressBar.setValue(0);
                progressBar.setString("Error");
            }
        } finally {
            // Disable cancel button when done
            log.info("Disabling cancel button and cleaning up");
            // Runs on every path, so the button ends up disabled after success, failure,
            // cancellation or error.
            if (cancelButton != null) {
                cancelButton.setEnabled(false);
            }
        }
    }

    /**
     * Binary units with one decimal place: 512 gives "512 B", 1536 gives "1.5 KB", 5242880 gives
     * "5.0 MB". The largest threshold, 1024*1024*1024, still fits in an int, so the constant does
     * not overflow.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
