/*
 * Uploads a HAR file to a backend over HTTP and queries the user's storage quota, using only the
 * JDK and SLF4J. The main uploadHarFile overload validates its inputs and fills in defaults, then
 * opens a chunked POST whose whole multipart body is gzip-compressed: the file part first, then
 * the form fields, then the closing boundary. While the file streams, it reports progress to an
 * optional listener. getStorageStatus sends a small JSON POST instead. Both methods turn every
 * outcome, including exceptions, into a result object rather than throwing, and both pull values
 * from the response with the hand-written extractJsonString and extractJsonObject scanners.
 */
package com.company;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HAR file uploader.
 * Handles multipart/form-data upload of HAR files to the backend.
 */
public class DcaiHarUploader {

    private static final Logger LOGGER = LoggerFactory.getLogger(DcaiHarUploader.class);

    // Multipart boundary string
    private static final String BOUNDARY = "----WebKitFormBoundary" +
            UUID.randomUUID().toString().replace("-", "");

    // HTTP timeouts
    private static final int CONNECT_TIMEOUT_MS = 30000; // 30 seconds
    /**
     * Both timeouts are applied to the upload and the quota connections alike; the read timeout
     * bounds each wait for response data, not the whole transfer.
     */
    private static final int READ_TIMEOUT_MS = 60000; // 60 seconds

    /**
     * Progress callback interface
     */
    public interface ProgressListener {
        /**
         * Called with a stage label, the bytes written so far, the file length and a 0 to 100
         * percentage; the upload calls it at preparation, during streaming, after the last byte
         * and once more before reading the response.
         */
        void onProgress(String stage, long currentBytes, long totalBytes, int percentage);
        /**
         * Called with a human-readable stage name before onProgress reports for that stage:
         * "Preparing upload", "Uploading file", then "Processing response".
         */
        void onStageChange(String stageName);
    }

    /**
     * Result of HAR file upload operation
     */
    public static class UploadResult {
        /**
         * Immutable outcome of one upload; on any failure harId, fileName and storagePath are null
         * and message carries the reason.
         */
        private final boolean success;
        private final String harId;
        private final String fileName;
        private final String message;
        private final int httpStatus;
        private final String storagePath;

        /**
         * The parameter order (success, message, httpStatus, then harId, fileName, storagePath)
         * differs from the field order above, so callers must pass the message second.
         */
        public UploadResult(boolean success, String message, int httpStatus, String harId, String fileName, String storagePath) {
            this.success = success;
            this.message = message;
            this.httpStatus = httpStatus;
            this.harId = harId;
            this.fileName = fileName;
            this.storagePath = storagePath;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public int getHttpStatus() {
            return httpStatus;
        }

        public String getHarId() {
            return harId;
        }

        public String getFileName() {
            return fileName;
        }

        public String getStoragePath() {
            return storagePath;
        }

        @Override
        public String toString() {
            // Only the fields that matter for each outcome are printed: the three server values on
            // success, the status and message on failure.
            if (success) {
                return String.format("Upload successful: harId=%s, fileName=%s, storagePath=%s",
                        harId, fileName, storagePath);
            } else {
                return String.format("Upload failed (HTTP %d): %s", httpStatus, message);
            }
        }
    }

    /**
     * Upload HAR file to the API with progress callback
     *
     * @param harFile The HAR file to upload
     * @param userId The user ID
     * @param projectId The project ID (defaults to "default")
     * @param subscriptionTier The user's subscription tier (defaults to "free")
     * @param excludePatterns Optional patterns to exclude from scanning
     * @param progressListener Optional progress callback for tracking upload status
     * @return Upload result containing HAR ID, file name, and storage path
     */
    public static UploadResult uploadHarFile(File harFile, String userId, String projectId,
                                             String subscriptionTier, String excludePatterns,
                                             ProgressListener progressListener) {

        // The userId is masked in the log because it is also sent as the bearer credential; the
        // other parameters are logged as given.
        LOGGER.info("=== DCAIHarUploader.uploadHarFile called ===");
        LOGGER.info("harFile: {}", harFile);
        LOGGER.info("userId: {}", maskSecret(userId));
        LOGGER.info("projectId: {}", projectId);
        LOGGER.info("subscriptionTier: {}", subscriptionTier);
        LOGGER.info("excludePatterns: {}", excludePatterns);

        // Input problems are reported with status 400 and never open a connection; the file check
        // comes first, so a missing file wins over a missing userId.
        if (harFile == null || !harFile.exists() || !harFile.canRead()) {
            LOGGER.error("HAR file does not exist or cannot be read: {}", harFile);
            return new UploadResult(false, "HAR file does not exist or cannot be read", 400, null, null, null);
        }

        if (userId == null || userId.trim().isEmpty()) {
            LOGGER.error("userId is required for HAR upload");
            return new UploadResult(false, "userId is required", 400, null, null, null);
        }

        // Blank or whitespace-only project and tier values fall back to "default" and "free"
        // before anything is sent, so the form fields are never empty.
        if (projectId == null || projectId.trim().isEmpty()) {
            projectId = "default";
        }

        if (subscriptionTier == null || subscriptionTier.trim().isEmpty()) {
            subscriptionTier = "free";
        }

        // Declared outside the try so the finally block can disconnect it, even when an exception
        // happens after openConnection.
        HttpURLConnection connection = null;
        try {
            // Report preparation stage
            if (progressListener != null) {
                // The preparation report uses harFile.length() as the total, so listeners see the
                // size of the uncompressed file, not the number of bytes that go over the wire.
                progressListener.onStageChange("Preparing upload");
                progressListener.onProgress("Preparing", 0, harFile.length(), 0);
            }

            // Build upload URL
            String uploadUrl = buildUploadUrl();

            LOGGER.info("Uploading HAR file: {} to DCAI API at {}", harFile.getName(), uploadUrl);
            LOGGER.info("Upload parameters - userId: {}, projectId: {}, subscriptionTier: {}",
                    maskSecret(userId), projectId, subscriptionTier);
            LOGGER.info("File size: {} bytes", harFile.length());

            // Create connection
            URL url = new URL(uploadUrl);
            LOGGER.info("Opening connection to: {}", url);
            // The cast holds for http and https base URLs; any other scheme from the config would
            // throw ClassCastException, which the catch block turns into a 500 result.
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            // The boundary in this header must match the one that writeFilePart, writeFormField
            // and the end marker write into the body; all of them read the same static BOUNDARY,
            // which is fixed once per class load.
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + BOUNDARY);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            // Enable chunked streaming for progressive upload
            connection.setChunkedStreamingMode(131072); // 128KB chunks
            // Chunked streaming is set before the output stream is opened, which is what
            // HttpURLConnection requires. It means no Content-Length is needed, and that matters
            // because the gzip-compressed size is not known until the stream is finished.
            LOGGER.info("Enabled chunked streaming mode for progressive upload");

            // Add Authorization header with API key
            connection.setRequestProperty("Authorization", "Bearer " + userId);

            // Enable gzip compression for upload
            connection.setRequestProperty("Content-Encoding", "gzip");
            // Because Content-Encoding is gzip, the server must decompress the whole body before
            // it can parse the multipart boundaries, so every byte of the body, boundaries
            // included, goes through the gzip stream below.
            LOGGER.info("Enabled gzip compression for upload");

            LOGGER.info("Connection configured with authentication, building multipart request...");

            // Report upload stage
            if (progressListener != null) {
                progressListener.onStageChange("Uploading file");
            }

            // Apply gzip compression to the output stream
            try (OutputStream rawOutputStream = connection.getOutputStream();
                 GZIPOutputStream compressedOutputStream = new GZIPOutputStream(rawOutputStream, 8192)) {

                // The gzip stream wraps the connection stream; the try-with-resources closes it
                // first and then the raw stream, and closing the gzip stream also closes the
                // stream it wraps.
                LOGGER.info("Writing file part to request (gzip compressed)...");

                // Write file part with progress tracking
                writeFilePart(compressedOutputStream, "file", harFile, progressListener);

                // By this point writeFilePart has written the part headers, the raw file bytes and
                // the CRLF that ends the part, so the next boundary can follow directly.
                LOGGER.info("File part written successfully");

                LOGGER.info("Writing form fields...");

                // Write other form fields
                writeFormField(compressedOutputStream, "user_id", userId);
                // Each field is written as its own part after the file part; the server gets
                // user_id in the body as well as in the Authorization header.
                writeFormField(compressedOutputStream, "project_id", projectId);
                writeFormField(compressedOutputStream, "subscription_tier", subscriptionTier);

                // Write exclude patterns if provided
                if (excludePatterns != null && !excludePatterns.trim().isEmpty()) {
                    // The exclude_patterns part is left out entirely when the value is null or
                    // blank, rather than sent empty.
                    writeFormField(compressedOutputStream, "exclude_patterns", excludePatterns);
                    LOGGER.info("Exclude patterns field added");
                }

                // Write end boundary
                LOGGER.info("Writing end boundary...");
                // The closing delimiter is the boundary with "--" before and after it; it must
                // come after every part, or the server cannot tell that the body is complete.
                compressedOutputStream.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
                compressedOutputStream.flush();

                // Finish gzip stream
                compressedOutputStream.finish();

                // finish() has written the gzip trailer into the connection stream before the
                // block closes; getResponseCode below then completes the request and waits for the
                // reply.
                LOGGER.info("Request sent (gzip compressed), waiting for response...");
            }

            // Report processing stage
            if (progressListener != null) {
                // The 100 percent "Processing" report is sent before the response status is known,
                // so it signals that the body was sent, not that the upload succeeded.
                progressListener.onStageChange("Processing response");
                progressListener.onProgress("Processing", harFile.length(), harFile.length(), 100);
            }

            // Check response
            int responseCode = connection.getResponseCode();
            // Any 2xx counts as success; every other code, redirects included, goes to the error
            // branch.
            LOGGER.info("HTTP Response Code: {}", responseCode);

            if (responseCode >= 200 && responseCode < 300) {
                // Success - read response
                String responseBody;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // readBody joins the response lines without separators, which is harmless for
                    // the compact JSON the extractors expect.
                    responseBody = readBody(reader);
                }

                LOGGER.info("HAR file uploaded successfully: {}", harFile.getName());
                LOGGER.info("Upload API response body: {}", responseBody);

                // Parse response to extract har_id, file_name, storage_path
                String harId = extractJsonString(responseBody, "har_id");
                // Each value is null when its key is missing, so a 2xx result can still carry null
                // metadata; success depends only on the status code.
                String fileName = extractJsonString(responseBody, "file_name");
                String storagePath = extractJsonString(responseBody, "storage_path");

                LOGGER.info("Extracted metadata: harId={}, fileName={}, storagePath={}",
                        harId, fileName, storagePath);

                // The real status code is kept (for example 200 or 201) so callers can tell which
                // 2xx the server returned.
                return new UploadResult(true, "Upload successful", responseCode, harId, fileName, storagePath);

            } else {
                // Error - read error response
                String responseBody;
                // getErrorStream can return null when the server sends no body; nullInputStream
                // turns that into an empty body, so readBody returns "" instead of throwing.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream()), StandardCharsets.UTF_8))) {
                    responseBody = readBody(reader);
                }

                LOGGER.error("HAR upload failed with HTTP {}: {}", responseCode, responseBody);

                // Parse error message
                String errorMessage = extractJsonString(responseBody, "detail");
                // When the body is not JSON or has no "detail" key, the raw body becomes the
                // message; with an empty error stream that message is an empty string.
                if (errorMessage == null || errorMessage.isEmpty()) {
                    errorMessage = responseBody;
                }

                // The server's status is passed on unchanged, so callers can tell, for example, a
                // 413 from a 401.
                return new UploadResult(false, errorMessage, responseCode, null, null, null);
            }

        } catch (Exception e) {
            // Every exception, including timeouts, connection failures and a file that vanishes
            // during reading, ends here and is reported as status 500 even though no such response
            // arrived.
            LOGGER.error("Exception during HAR upload: {}", e.getMessage(), e);
            return new UploadResult(false, "Exception: " + e.getMessage(), 500, null, null, null);

        } finally {
            // disconnect runs on every path after the connection exists, including the early
            // returns inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Upload HAR file to the API without progress callback
     */
    public static UploadResult uploadHarFile(File harFile, String userId) {
        // Shortcut that leaves project, tier and patterns null, so the main overload applies
        // "default" and "free" and sends no exclude_patterns.
        return uploadHarFile(harFile, userId, null, null, null, null);
    }

    /**
     * Upload HAR file to the API with parameters, without progress callback
     */
    public static UploadResult uploadHarFile(File harFile, String userId, String projectId,
                                             String subscriptionTier, String excludePatterns) {
        // Same as the main overload with no progress listener, so only log output marks the
        // stages.
        return uploadHarFile(harFile, userId, projectId, subscriptionTier, excludePatterns, null);
    }

    /**
     * Write a file part to the multipart request with progress tracking
     */
    private static void writeFilePart(OutputStream outputStream, String fieldName, File file,
                                      ProgressListener progressListener) throws IOException {
        // The file name goes into the Content-Disposition header as it is, so the server receives
        // the local file name.
        String fileName = file.getName();
        long totalBytes = file.length();
        long uploadedBytes = 0;

        // The part headers end with an empty CRLF line; the file bytes must follow it directly.
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(BOUNDARY).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"\r\n");
        sb.append("Content-Type: application/json\r\n");
        sb.append("\r\n");

        // The headers are written to the same stream as the content, so when called from
        // uploadHarFile they are gzip-compressed along with everything else.
        outputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));

        // Write file content in chunks, flushing periodically
        try (FileInputStream fis = new FileInputStream(file)) {
            // Each read fills at most 8192 bytes, so a "chunk" here means one read call, which may
            // be shorter; the flush and report intervals count reads, not fixed byte amounts.
            byte[] buffer = new byte[8192];
            int bytesRead;
            int chunkCount = 0;
            int chunksSinceProgressReport = 0;
            final int FLUSH_EVERY_N_CHUNKS = 16;
            final int PROGRESS_REPORT_EVERY_N_CHUNKS = 4;

            // Reading ends at end of file, so uploadedBytes can differ from totalBytes if the file
            // changes size while it is being sent.
            while ((bytesRead = fis.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                uploadedBytes += bytesRead;
                chunkCount++;
                chunksSinceProgressReport++;

                // Flush periodically
                if (chunkCount >= FLUSH_EVERY_N_CHUNKS) {
                    // The flush pushes data through the gzip stream to the connection every 16
                    // reads, about 128 KB of input, so chunks leave during the upload instead of
                    // piling up in the gzip buffer.
                    outputStream.flush();
                    chunkCount = 0;

                    // Report progress
                    if (progressListener != null) {
                        // The percentage uses long arithmetic before the cast; for example 131072
                        // of 524288 bytes gives 13107200 / 524288 = 25. The division only runs
                        // after at least 16 reads, so totalBytes is nonzero unless the file's
                        // reported length was zero.
                        int percentage = (int) ((uploadedBytes * 100) / totalBytes);
                        progressListener.onProgress("Uploading", uploadedBytes, totalBytes, percentage);
                        LOGGER.debug("Upload progress: {}% ({} / {} bytes)", percentage, uploadedBytes, totalBytes);
                    }
                } else if (chunksSinceProgressReport >= PROGRESS_REPORT_EVERY_N_CHUNKS) {
                    // Report progress more frequently even without flush
                    if (progressListener != null) {
                        // Between flushes, a report goes out about every four reads; the counter
                        // is reset only here, and only when a listener exists.
                        int percentage = (int) ((uploadedBytes * 100) / totalBytes);
                        progressListener.onProgress("Uploading", uploadedBytes, totalBytes, percentage);
                        chunksSinceProgressReport = 0;
                    }
                }
            }

            // Final flush
            outputStream.flush();

            // Final progress report
            if (progressListener != null) {
                // The final report always says 100 percent, even for an empty file where no report
                // ran inside the loop.
                progressListener.onProgress("Uploading", uploadedBytes, totalBytes, 100);
                LOGGER.info("File upload completed: {} bytes", uploadedBytes);
            }
        }

        // The CRLF ends the file content, so the next part's "--" delimiter starts on its own
        // line, as multipart bodies require.
        outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Write a form field to the multipart request
     */
    private static void writeFormField(OutputStream outputStream, String fieldName, String fieldValue)
            throws IOException {
        // A plain text part with no filename and no Content-Type; the value is written as it is,
        // encoded as UTF-8.
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(BOUNDARY).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"\r\n");
        sb.append("\r\n");
        // A null value is appended as the text "null", but uploadHarFile passes only values it has
        // already checked or defaulted.
        sb.append(fieldValue).append("\r\n");

        outputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Read response body from BufferedReader
     */
    private static String readBody(BufferedReader reader) throws IOException {
        // Line terminators are dropped, so a multi-line body comes back as one string; the JSON
        // scanners do not depend on line breaks.
        StringBuilder body = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            body.append(line);
        }
        return body.toString();
    }

    /**
     * Storage status response containing user's storage quota information
     */
    public static class StorageStatus {
        /**
         * Quota snapshot; on failure every number is 0 and tier is "unknown" or "none", so check
         * isSuccess before trusting the limits.
         */
        private final boolean success;
        private final String message;
        private final int filesCount;
        private final int filesLimit;
        private final long bytesUsed;
        private final long bytesLimit;
        private final long maxFileSize;
        private final String tier;

        /**
         * The argument order matches the field order, with the counts before the byte values.
         */
        public StorageStatus(boolean success, String message, int filesCount, int filesLimit,
                           long bytesUsed, long bytesLimit, long maxFileSize, String tier) {
            this.success = success;
            this.message = message;
            this.filesCount = filesCount;
            this.filesLimit = filesLimit;
            this.bytesUsed = bytesUsed;
            this.bytesLimit = bytesLimit;
            this.maxFileSize = maxFileSize;
            this.tier = tier;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public int getFilesCount() {
            return filesCount;
        }

        public int getFilesLimit() {
            return filesLimit;
        }

        public long getBytesUsed() {
            return bytesUsed;
        }

        public long getBytesLimit() {
            return bytesLimit;
        }

        public long getMaxFileSize() {
            return maxFileSize;
        }

        public String getTier() {
            return tier;
        }

        @Override
        public String toString() {
            // On failure only the message is shown, since the numbers are then just zeros.
            if (success) {
                return String.format("Storage: %d/%d files, %d/%d bytes, max file size: %d bytes (%s tier)",
                    filesCount, filesLimit, bytesUsed, bytesLimit, maxFileSize, tier);
            } else {
                return String.format("Storage status unavailable: %s", message);
            }
        }
    }

    /**
     * Fetch storage status from the backend server
     * Makes a POST request to /api/har with a JSON body whose action is check_quota
     *
     * @param userId User identifier
     * @param projectId Optional project identifier (defaults to "default")
     * @return StorageStatus object with quota information
     */
    public static StorageStatus getStorageStatus(String userId, String projectId) {
        // Quota lookup: one JSON POST to /api/har, after which the "quota" object is read out of
        // the reply.
        LOGGER.info("=== DCAIHarUploader.getStorageStatus called ===");
        LOGGER.info("userId: {}", maskSecret(userId));
        LOGGER.info("projectId: {}", projectId);

        // A blank userId is rejected before any connection, since it is both the bearer token and
        // a body field.
        if (userId == null || userId.trim().isEmpty()) {
            LOGGER.error("userId is required for storage status");
            return new StorageStatus(false, "userId is required", 0, 0, 0, 0, 0, "unknown");
        }

        // The same "default" fallback as the upload, so both calls refer to the same project when
        // none is given.
        if (projectId == null || projectId.trim().isEmpty()) {
            projectId = "default";
        }

        HttpURLConnection connection = null;
        try {
            // Build storage status URL
            String storageUrl = buildStorageUrl();

            LOGGER.info("Fetching storage status from: {}", storageUrl);

            // Create POST connection
            URL url = new URL(storageUrl);
            // Unlike the upload, this request is neither chunked nor compressed; the small JSON
            // body is sent with a normal Content-Length.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            // The Content-Type is plain application/json here; the multipart boundary is used only
            // by the upload.
            connection.setRequestProperty("Content-Type", "application/json");

            // Add Authorization header
            connection.setRequestProperty("Authorization", "Bearer " + userId);

            // Write JSON body: {"action": "check_quota", "user_id": "...", "project_id": "..."}
            String requestBodyTemplate = "{\"action\":\"check_quota\",\"user_id\":\"%s\",\"project_id\":\"%s\"}";
            // Values are escaped with escapeJson before they go into the template; for example a
            // project a"b is sent as "a\"b".
            String requestBody = String.format(requestBodyTemplate, escapeJson(userId), escapeJson(projectId));
            // The logged copy is built from the same template with the user id replaced by "****",
            // so the credential never reaches the log.
            LOGGER.info("Request body: {}",
                String.format(requestBodyTemplate, maskSecret(userId), escapeJson(projectId)));

            // Closing the output stream ends the request body; getResponseCode below then sends
            // the request and reads the status.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // Check response
            int responseCode = connection.getResponseCode();
            LOGGER.info("HTTP Response Code: {}", responseCode);

            // Special handling for 401 Unauthorized
            if (responseCode == 401) {
                // 401 is handled before the 2xx check and gets tier "none", so callers can tell an
                // authentication failure from the other failures, which use "unknown".
                LOGGER.error("Authentication failed (401 Unauthorized) - check your API key");
                return new StorageStatus(false, "Authentication failed - invalid API key", 0, 0, 0, 0, 0, "none");
            }

            // Any other non-2xx code falls through to the error branch below.
            if (responseCode >= 200 && responseCode < 300) {
                // Success - read response
                String responseBody;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    responseBody = readBody(reader);
                }

                LOGGER.info("Storage status API response: {}", responseBody);

                // Parse quota object from response
                String quotaJson = extractJsonObject(responseBody, "quota");
                // A 2xx reply without a "quota" object counts as a failure, so the limits are
                // never made up from a body that lacks them.
                if (quotaJson == null || quotaJson.isEmpty()) {
                    LOGGER.warn("No quota object found in response");
                    return new StorageStatus(false, "No quota data in response", 0, 0, 0, 0, 0, "unknown");
                }

                // Extract quota fields
                String filesCountStr = extractJsonString(quotaJson, "files_count");
                // The keys are looked up only inside the quota object, so matching keys elsewhere
                // in the response cannot be picked up. Numeric JSON values come back as unquoted
                // text, for example "files_count": 3 gives "3".
                String filesLimitStr = extractJsonString(quotaJson, "files_limit");
                String bytesUsedStr = extractJsonString(quotaJson, "bytes_used");
                String bytesLimitStr = extractJsonString(quotaJson, "bytes_limit");
                String maxFileSizeStr = extractJsonString(quotaJson, "max_file_size");
                String tier = extractJsonString(quotaJson, "subscription_tier");

                // Parse numeric values with fallback to 0
                int filesCount = parseIntOrDefault(filesCountStr, 0);
                // Missing or non-numeric values become 0; for example "12.5" or a value beyond the
                // int range fails parseInt and falls back to 0.
                int filesLimit = parseIntOrDefault(filesLimitStr, 0);
                long bytesUsed = parseLongOrDefault(bytesUsedStr, 0);
                long bytesLimit = parseLongOrDefault(bytesLimitStr, 0);
                // Only the maximum file size has a non-zero fallback, 10485760 bytes, so a reply
                // without it still yields a usable per-file limit.
                long maxFileSize = parseLongOrDefault(maxFileSizeStr, 10485760L); // Default 10MB

                LOGGER.info("Parsed storage status: files={}/{}, bytes={}/{}, maxFileSize={}, tier={}",
                    filesCount, filesLimit, bytesUsed, bytesLimit, maxFileSize, tier);

                // Warn if backend reports free tier (may indicate rejected/invalid API key)
                if (tier == null || "free".equalsIgnoreCase(tier) || "unknown".equalsIgnoreCase(tier)) {
                    // The check only logs; a free or unknown tier, or a missing tier, still
                    // produces a successful status.
                    LOGGER.warn("⚠ Backend returned tier='{}' with limits: files={}, bytes={}, maxFile={} - verify API key is valid!",
                        tier, filesLimit, bytesLimit, maxFileSize);
                }

                // A missing tier is stored as "unknown", so getTier never returns null on success.
                return new StorageStatus(true, "Success", filesCount, filesLimit, bytesUsed, bytesLimit,
                    maxFileSize, tier != null ? tier : "unknown");

            } else {
                // Error - read error response
                String responseBody;
                // As in the upload, a missing error stream becomes an empty body instead of a
                // NullPointerException.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream()), StandardCharsets.UTF_8))) {
                    responseBody = readBody(reader);
                }

                LOGGER.error("Storage status fetch failed with HTTP {}: {}", responseCode, responseBody);

                // Parse error message
                String errorMessage = extractJsonString(responseBody, "detail");
                // Unlike the upload, a missing "detail" value gives a message like "HTTP 503"
                // rather than the raw body.
                if (errorMessage == null || errorMessage.isEmpty()) {
                    errorMessage = "HTTP " + responseCode;
                }

                // Every non-401 HTTP failure is reported with zero limits and tier "unknown".
                return new StorageStatus(false, errorMessage, 0, 0, 0, 0, 0, "unknown");
            }

        } catch (Exception e) {
            // Any exception, such as a malformed URL or a timeout, becomes an unsuccessful status
            // instead of being thrown.
            LOGGER.error("Exception fetching storage status: {}", e.getMessage(), e);
            return new StorageStatus(false, "Exception: " + e.getMessage(), 0, 0, 0, 0, 0, "unknown");

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Hide a credential before it is written to the log
     */
    static String maskSecret(String secret) {
        // Every non-null input becomes the same four asterisks, so nothing of the value, not even
        // its length, appears in the log; null stays null so the log still shows that it was
        // missing.
        return secret == null ? null : "****";
    }

    /**
     * Escape backslashes and quotes for use inside a JSON string value
     */
    private static String escapeJson(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again; for example a\"b becomes a\\\"b. Other characters, control characters included,
        // pass through unchanged.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Simple JSON string value extractor (no external dependencies)
     * Looks for pattern: "fieldName":"value" or "fieldName":value
     * Supports both quoted (strings) and unquoted (numbers, booleans) values
     */
    private static String extractJsonString(String json, String fieldName) {
        // A null input gives null rather than an exception, so callers can pass a response body
        // straight in.
        if (json == null || fieldName == null) {
            return null;
        }

        try {
            // Look for "fieldName":
            String searchPattern = "\"" + fieldName + "\":";
            // indexOf finds the first occurrence anywhere in the text, including inside nested
            // objects; the quota lookup narrows the text with extractJsonObject first for that
            // reason.
            int startIdx = json.indexOf(searchPattern);
            if (startIdx == -1) {
                return null;
            }

            // Skip past the field name and colon
            startIdx += searchPattern.length();

            // Skip whitespace
            while (startIdx < json.length() && Character.isWhitespace(json.charAt(startIdx))) {
                // Whitespace after the colon is skipped, so both "a":1 and "a": 1 are found.
                startIdx++;
            }

            // A key at the very end of the text has no value, so the result is null.
            if (startIdx >= json.length()) {
                return null;
            }

            // Check if value is quoted string
            if (json.charAt(startIdx) == '"') {
                // Quoted value - extract until closing quote
                startIdx++; // Skip opening quote
                // The value ends at the next double quote; for example {"har_id":"abc","x":1}
                // gives abc, and escape sequences inside the value are returned as they stand.
                int endIdx = json.indexOf('"', startIdx);
                if (endIdx == -1) {
                    return null;
                }
                return json.substring(startIdx, endIdx);
            } else {
                // Unquoted value (number, boolean, etc) - extract until comma, brace, or bracket
                int endIdx = startIdx;
                // An unquoted value runs to the next comma, closing brace or closing bracket; for
                // example {"n": 42 } gives "42" after the trim, and a JSON null gives the text
                // "null".
                while (endIdx < json.length() &&
                       json.charAt(endIdx) != ',' &&
                       json.charAt(endIdx) != '}' &&
                       json.charAt(endIdx) != ']') {
                    endIdx++;
                }
                return json.substring(startIdx, endIdx).trim();
            }
        } catch (Exception e) {
            // Only logged at debug level; every failure gives the same null result as a missing
            // key.
            LOGGER.debug("Failed to extract JSON field '{}': {}", fieldName, e.getMessage());
            return null;
        }
    }

    /**
     * Simple JSON object extractor (no external dependencies)
     * Looks for pattern: "fieldName": { ... } and returns the nested object as a string
     * Handles nested braces and whitespace correctly.
     */
    private static String extractJsonObject(String json, String fieldName) {
        // Used only for the "quota" lookup; it returns the object's text, braces included, so
        // extractJsonString can then search inside it alone.
        if (json == null || fieldName == null) {
            return null;
        }

        try {
            // Look for "fieldName":
            String searchPattern = "\"" + fieldName + "\":";
            // As with the string extractor, the first occurrence of the key anywhere in the text
            // is the one used.
            int startIdx = json.indexOf(searchPattern);
            if (startIdx == -1) {
                return null;
            }

            // Skip past the field name and colon
            startIdx += searchPattern.length();

            // Skip whitespace
            while (startIdx < json.length() && Character.isWhitespace(json.charAt(startIdx))) {
                startIdx++;
            }

            if (startIdx >= json.length()) {
                return null;
            }

            // Check if value is an object (starts with '{')
            if (json.charAt(startIdx) != '{') {
                // A key whose value is a string, number or array gives null, which
                // getStorageStatus reports as "No quota data in response".
                LOGGER.debug("Field '{}' is not a JSON object", fieldName);
                return null;
            }

            // Find matching closing brace, accounting for nested objects
            int braceCount = 0;
            int endIdx = startIdx;
            // The depth goes up on each '{' and down on each '}', and the scan stops when it
            // returns to 0; for example {"quota":{"a":{"b":1}},"x":2} gives {"a":{"b":1}}.
            for (int i = startIdx; i < json.length(); i++) {
                char c = json.charAt(i);
                if (c == '{') {
                    braceCount++;
                } else if (c == '}') {
                    braceCount--;
                    if (braceCount == 0) {
                        endIdx = i + 1; // Include the closing brace
                        break;
                    }
                }
            }

            // A depth that is not zero means the input ended before the object closed, so no
            // partial text is returned.
            if (braceCount != 0) {
                LOGGER.debug("Failed to find matching closing brace for JSON object '{}'", fieldName);
                return null;
            }

            // endIdx is just past the matching brace, so the result includes both the outer
            // braces.
            return json.substring(startIdx, endIdx);
        } catch (Exception e) {
            LOGGER.debug("Failed to extract JSON object '{}': {}", fieldName, e.getMessage());
            return null;
        }
    }

    /**
     * Parse string to int with default fallback
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        // Blank input gives the default without trying to parse it, so an empty string is not
        // logged as a parse failure.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is trimmed first, so " 7" parses as 7.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.debug("Failed to parse int from '{}': {}", value, e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Parse string to long with default fallback
     */
    private static long parseLongOrDefault(String value, long defaultValue) {
        // Same rules as parseIntOrDefault, but with long range, so byte counts above the int limit
        // still parse.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            // Parsing accepts only whole decimal numbers; "1e6" or "1.0" fall back to the default.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.debug("Failed to parse long from '{}': {}", value, e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Build upload URL using centralized config.
     */
    private static String buildUploadUrl() {
        // The path is appended directly to the configured base URL, so a base URL ending in "/"
        // would give a double slash.
        return ApiConfig.getApiBaseUrl() + "/api/har/upload";
    }

    /**
     * Build storage status URL using centralized config.
     */
    private static String buildStorageUrl() {
        // The quota check posts to the bare /api/har path; the "check_quota" action in the body
        // selects the operation.
        return ApiConfig.getApiBaseUrl() + "/api/har";
    }
}
