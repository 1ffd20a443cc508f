package com.company;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper functions for DCAI HAR file search operations.
 * This class provides functionality to search and list HAR files via the DCAI backend API.
 * All HTTP operations are synchronous.
 * 
 * Endpoints:
 * - POST /api/har/search - Search for regex pattern in HAR files of a specific user/project
 * - POST /api/har/search-with-boundary - Same search with a left boundary
 * - POST /api/har - List all HAR files for a specific user and project
 */
public class DcaiHarSearchRunner {
    private static final Logger LOG = LoggerFactory.getLogger(DcaiHarSearchRunner.class);
    
    /**
     * Up to 30 s to connect and 60 s for each read, so one call can block its thread for over a
     * minute.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;
    
    /**
     * Search result containing success status and response details
     */
    public static class SearchResult {
        /**
         * httpStatus is not always from the server. 400 marks a failed argument check, where no
         * request was sent, and 500 marks a caught exception. Both come with a null body and a
         * match count of 0.
         */
        private final boolean success;
        private final String message;
        private final int httpStatus;
        private final String body;
        private final int matchCount;
        
        public SearchResult(boolean success, String message, int httpStatus, String body, int matchCount) {
            this.success = success;
            this.message = message;
            this.httpStatus = httpStatus;
            this.body = body;
            this.matchCount = matchCount;
        }
        
        public boolean getSuccess() {
            return success;
        }
        
        public String getMessage() {
            return message;
        }
        
        public int getHttpStatus() {
            return httpStatus;
        }
        
        public String getBody() {
            return body;
        }
        
        public int getMatchCount() {
            return matchCount;
        }
        
        @Override
        public String toString() {
            if (success) {
                return String.format("Search successful: %d matches found (HTTP %d)", matchCount, httpStatus);
            }
            return String.format("Search failed (HTTP %d): %s", httpStatus, message);
        }
    }
    
    /**
     * HAR files list result containing success status and the list of HAR file IDs
     */
    public static class HarListResult {
        /**
         * Uses the same status convention as SearchResult; harIds is null on every failure path.
         */
        private final boolean success;
        private final String message;
        private final int httpStatus;
        private final String body;
        private final List<String> harIds;
        
        public HarListResult(boolean success, String message, int httpStatus, String body, List<String> harIds) {
            this.success = success;
            this.message = message;
            this.httpStatus = httpStatus;
            this.body = body;
            this.harIds = harIds;
        }
        
        public boolean getSuccess() {
            return success;
        }
        
        public String getMessage() {
            return message;
        }
        
        public int getHttpStatus() {
            return httpStatus;
        }
        
        public String getBody() {
            return body;
        }
        
        public List<String> getHarIds() {
            // A null list yields a new empty list on each call, so changes to it are not kept. A
            // non-null list is returned as stored.
            return harIds != null ? harIds : new ArrayList<>();
        }
        
        @Override
        public String toString() {
            if (success) {
                return String.format("List successful: %d HAR files found (HTTP %d)", getHarIds().size(), httpStatus);
            }
            return String.format("List failed (HTTP %d): %s", httpStatus, message);
        }
    }
    
    /**
     * Search HAR files using regex pattern within a given HAR file
     * 
     * @param userId User identifier from DCAI - required
     * @param projectId Project identifier from DCAI - required
     * @param harFilename HAR filename to search within (optional)
     * @param searchPattern Regex pattern to search for - required
     * @param caseSensitive Whether the search should be case sensitive
     * @return SearchResult containing the outcome
     */
    public static SearchResult searchHarFiles(String userId, String projectId, String harFilename,
                                              String searchPattern, boolean caseSensitive) {
        // Delegates with a null dcaiHeader, so no dcaiHeader field is sent.
        return searchHarFiles(userId, projectId, harFilename, null, searchPattern, caseSensitive);
    }
    
    /**
     * Search HAR files using regex pattern (full version with all parameters)
     * Corresponds to POST /api/har/search
     * 
     * @param userId User identifier from DCAI - required
     * @param projectId Project identifier from DCAI - required
     * @param harFilename HAR filename to search within (optional)
     * @param dcaiHeader DCAI header prefix filter (optional)
     * @param searchPattern Regex pattern to search for - required
     * @param caseSensitive Whether the search should be case sensitive
     * @return SearchResult containing the outcome
     */
    public static SearchResult searchHarFiles(String userId, String projectId, String harFilename, 
                                              String dcaiHeader, String searchPattern, boolean caseSensitive) {
        // Null boundary arguments make this a plain search on /api/har/search.
        return searchHarFilesWithBoundary(userId, projectId, harFilename, dcaiHeader, 
                                          searchPattern, null, null, null, caseSensitive);
    }
    
    /**
     * Search HAR files with left-boundary support
     * Corresponds to POST /api/har/search-with-boundary when a left boundary is given,
     * otherwise to POST /api/har/search
     * 
     * @param userId User identifier from DCAI - required
     * @param projectId Project identifier from DCAI - required
     * @param harFilename HAR filename to search within (optional)
     * @param dcaiHeader DCAI header prefix filter (optional)
     * @param searchPattern Regex pattern to search for (usually the value to find) - required
     * @param leftBoundary Header name or boundary pattern to locate search values - optional
     * @param boundaryProximity Byte distance window (optional)
     * @param boundaryConfidenceThreshold Fuzzy match threshold (optional)
     * @param caseSensitive Whether the search should be case sensitive
     * @return SearchResult containing the outcome
     */
    public static SearchResult searchHarFilesWithBoundary(
            String userId,
            String projectId,
            String harFilename,
            String dcaiHeader,
            String searchPattern,
            String leftBoundary,
            Integer boundaryProximity,
            Double boundaryConfidenceThreshold,
            boolean caseSensitive) {
        
        // Every argument, including the search pattern, is logged at info level before validation;
        // the user ID, which is the API key, is masked.
        LOG.info("=== DCAISearchRunner.searchHarFiles called ===");
        LOG.info("userId: {}", DcaiHarUploader.maskSecret(userId));
        LOG.info("projectId: {}", projectId);
        LOG.info("harFilename: {}", harFilename);
        LOG.info("dcaiHeader: {}", dcaiHeader);
        LOG.info("searchPattern: {}", searchPattern);
        LOG.info("caseSensitive: {}", caseSensitive);
        if (leftBoundary != null && !leftBoundary.trim().isEmpty()) {
            LOG.info("leftBoundary: {}", leftBoundary);
            if (boundaryProximity != null) {
                LOG.info("boundaryProximity: {}", boundaryProximity);
            }
            if (boundaryConfidenceThreshold != null) {
                LOG.info("boundaryConfidenceThreshold: {}", boundaryConfidenceThreshold);
            }
        }
        
        // Validate required parameters
        if (userId == null || userId.trim().isEmpty()) {
            // Checks run before any connection is opened, and a blank value counts as missing.
            LOG.error("userId is required for HAR search");
            return new SearchResult(false, "userId is required", 400, null, 0);
        }
        
        if (projectId == null || projectId.trim().isEmpty()) {
            LOG.error("projectId is required for HAR search");
            return new SearchResult(false, "projectId is required", 400, null, 0);
        }
        
        if (searchPattern == null || searchPattern.trim().isEmpty()) {
            LOG.error("searchPattern is required for HAR search");
            return new SearchResult(false, "searchPattern is required", 400, null, 0);
        }
        
        HttpURLConnection connection = null;
        try {
            // Determine which endpoint to use
            final boolean useBoundary = leftBoundary != null && !leftBoundary.trim().isEmpty();
            // A blank leftBoundary is treated as absent and selects the plain endpoint. The same
            // flag decides below whether boundary fields are written.
            String url = useBoundary ? searchWithBoundaryUrl() : searchUrl();
            LOG.info("Searching HAR files at DCAI API: {}", url);
            LOG.info("Search parameters - userId: {}, projectId: {}, pattern: '{}'", 
                DcaiHarUploader.maskSecret(userId), projectId, searchPattern);
            
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The user id is the API key, sent as the bearer credential as the uploader does.
            connection.setRequestProperty("Authorization", "Bearer " + userId);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            
            // Build JSON request body - required and optional fields
            StringBuilder jsonBody = new StringBuilder();
            jsonBody.append("{");
            jsonBody.append("\"user_id\":\"").append(escapeJson(userId)).append("\",");
            jsonBody.append("\"project_id\":\"").append(escapeJson(projectId)).append("\",");
            
            // Optional fields
            if (harFilename != null && !harFilename.trim().isEmpty()) {
                String escapedHarFilename = escapeJson(harFilename);
                jsonBody.append("\"har_filename\":\"").append(escapedHarFilename).append("\",");
                // The same escaped filename goes out under both the snake_case and the camelCase
                // key.
                jsonBody.append("\"harFilename\":\"").append(escapedHarFilename).append("\",");
            }
            
            if (dcaiHeader != null && !dcaiHeader.trim().isEmpty()) {
                jsonBody.append("\"dcaiHeader\":\"").append(escapeJson(dcaiHeader)).append("\",");
            }
            
            // The search pattern is sent in the 'value' field
            jsonBody.append("\"value\":\"").append(escapeJson(searchPattern)).append("\",");
            // Written without a trailing comma so it can close the object. Every field before it
            // ends with a comma, and any field after it must bring its own leading comma.
            jsonBody.append("\"case_sensitive\":").append(caseSensitive);
            
            // Boundary-specific fields (only for search-with-boundary endpoint)
            if (useBoundary) {
                jsonBody.append(",");
                jsonBody.append("\"left_boundary\":\"").append(escapeJson(leftBoundary)).append("\"");
                if (boundaryProximity != null) {
                    // Proximity and threshold are sent only when a boundary is present; otherwise
                    // they are ignored even if non-null. Numbers go in unquoted in Java's string
                    // form, e.g. 250 and 0.85.
                    jsonBody.append(",\"boundary_proximity\":").append(boundaryProximity);
                }
                if (boundaryConfidenceThreshold != null) {
                    jsonBody.append(",\"boundary_confidence_threshold\":").append(boundaryConfidenceThreshold);
                }
            }
            
            jsonBody.append("}");
            
            String requestJson = jsonBody.toString();
            LOG.debug("Request JSON: {}", requestJson);
            
            // Write request body
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestJson.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }
            
            // Blocks until the status arrives, and the read timeout applies here. Statuses outside
            // 200-299 are read from the error stream instead of the input stream.
            int responseCode = connection.getResponseCode();
            LOG.info("HTTP Response Code: {}", responseCode);
            
            if (responseCode >= 200 && responseCode < 300) {
                // Success - read response body
                String responseBody;
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    responseBody = readAll(reader);
                }
                
                LOG.info("=== HAR Search Results ===");
                LOG.info("Response body: {}", responseBody);
                
                // Count matches in response and log match details
                int matchCount = countMatches(responseBody);
                LOG.info("Total matches found: {}", matchCount);
                logMatchDetails(responseBody);
                
                return new SearchResult(true, "Search completed successfully", responseCode, responseBody, matchCount);
            } else {
                // Error - read error body
                String errorBody;
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream()), StandardCharsets.UTF_8))) {
                    errorBody = readAll(reader);
                }
                
                LOG.error("HAR search failed with HTTP {}: {}", responseCode, errorBody);
                // Takes the first "detail" key anywhere in the body, as a string or raw token.
                // When it is absent or empty, the whole error body becomes the message.
                String errorMessage = extractJsonField(errorBody, "detail");
                if (errorMessage == null || errorMessage.isEmpty()) {
                    errorMessage = errorBody;
                }
                
                return new SearchResult(false, errorMessage, responseCode, errorBody, 0);
            }
            
        } catch (Exception e) {
            // Timeouts, connection failures and other exceptions all become a failed result with
            // status 500 and a null body; nothing propagates to the caller.
            LOG.error("Exception during HAR search: {}", e.getMessage(), e);
            return new SearchResult(false, "Exception: " + e.getMessage(), 500, null, 0);
        } finally {
            if (connection != null) {
                // Releases the connection on success, error status and exception alike.
                connection.disconnect();
            }
        }
    }
    
    /**
     * Simplified search with just pattern (minimal required fields)
     * 
     * @param userId User identifier from DCAI
     * @param projectId Project identifier from DCAI
     * @param searchPattern Regex pattern to search for
     * @param caseSensitive Whether the search should be case sensitive
     * @return SearchResult containing the outcome
     */
    public static SearchResult searchHarFiles(String userId, String projectId, 
                                              String searchPattern, boolean caseSensitive) {
        // Plain search with no filename and no dcaiHeader.
        return searchHarFiles(userId, projectId, null, null, searchPattern, caseSensitive);
    }
    
    /**
     * Simplified search with just pattern (case-insensitive default)
     * 
     * @param userId User identifier from DCAI
     * @param projectId Project identifier from DCAI
     * @param searchPattern Regex pattern to search for
     * @return SearchResult containing the outcome
     */
    public static SearchResult searchHarFiles(String userId, String projectId, String searchPattern) {
        // Same as the overload above, with caseSensitive false.
        return searchHarFiles(userId, projectId, null, null, searchPattern, false);
    }
    
    /**
     * List all HAR file IDs for a specific user and project
     * Corresponds to POST /api/har
     * 
     * @param userId User identifier from DCAI
     * @param projectId Project identifier from DCAI
     * @return HarListResult containing the list of HAR file IDs
     */
    public static HarListResult listHarFiles(String userId, String projectId) {
        LOG.info("=== DCAISearchRunner.listHarFiles called ===");
        LOG.info("userId: {}", DcaiHarUploader.maskSecret(userId));
        LOG.info("projectId: {}", projectId);
        
        // Validate required parameters
        if (userId == null || userId.trim().isEmpty()) {
            LOG.error("userId is required");
            return new HarListResult(false, "userId is required", 400, null, null);
        }
        
        if (projectId == null || projectId.trim().isEmpty()) {
            LOG.error("projectId is required");
            return new HarListResult(false, "projectId is required", 400, null, null);
        }
        
        HttpURLConnection connection = null;
        try {
            // List HAR files endpoint is POST /api/har
            String url = listUrl();
            LOG.info("Listing HAR files at DCAI API: {}", url);
            
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The user id is the API key, sent as the bearer credential as the uploader does.
            connection.setRequestProperty("Authorization", "Bearer " + userId);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            
            // Send request body with action=list for POST endpoint
            String requestJson = String.format(
                "{\"action\":\"list\",\"user_id\":\"%s\",\"project_id\":\"%s\"}",
                escapeJson(userId), escapeJson(projectId));
            // The ids are passed as format arguments, so a '%' in them is copied as is rather than
            // read as a directive.
            LOG.debug("Request JSON: {}", requestJson);
            
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = requestJson.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }
            
            int responseCode = connection.getResponseCode();
            LOG.info("HTTP Response Code: {}", responseCode);
            
            if (responseCode >= 200 && responseCode < 300) {
                String responseBody;
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    responseBody = readAll(reader);
                }
                
                LOG.info("=== HAR Files List ===");
                LOG.info("Response body: {}", responseBody);
                
                // Ids come only from the "files" array, so a 2xx body without it yields an empty
                // list and still counts as success.
                List<String> harIds = extractHarIds(responseBody);
                LOG.info("Found {} HAR files", harIds.size());
                for (int i = 0; i < harIds.size(); i++) {
                    LOG.info("  [{}] {}", i + 1, harIds.get(i));
                }
                
                return new HarListResult(true, "List retrieved successfully", responseCode, responseBody, harIds);
            } else {
                String errorBody;
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(Objects.requireNonNullElse(connection.getErrorStream(), InputStream.nullInputStream()), StandardCharsets.UTF_8))) {
                    errorBody = readAll(reader);
                }
                
                LOG.error("HAR list failed with HTTP {}: {}", responseCode, errorBody);
                String errorMessage = extractJsonField(errorBody, "detail");
                if (errorMessage == null || errorMessage.isEmpty()) {
                    errorMessage = errorBody;
                }
                
                // harIds stays null here, and getHarIds turns that into an empty list.
                return new HarListResult(false, errorMessage, responseCode, errorBody, null);
            }
            
        } catch (Exception e) {
            LOG.error("Exception during HAR list: {}", e.getMessage(), e);
            return new HarListResult(false, "Exception: " + e.getMessage(), 500, null, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    /**
     * Returns the first count it can read from total_matches, match_count or matches, in that
     * order, else 0. The first key present wins even if its value is not a number.
     */
    private static int countMatches(String responseBody) {
        if (responseBody == null) return 0;
        
        try {
            // Try multiple possible field names for total matches
            String totalMatches = extractJsonField(responseBody, "total_matches");
            if (totalMatches == null) {
                totalMatches = extractJsonField(responseBody, "match_count");
            }
            if (totalMatches == null) {
                // A matches array counts its entries, whatever they hold
                JsonNode matches = new ObjectMapper().readTree(responseBody).path("matches");
                if (matches.isArray()) return matches.size();
                totalMatches = extractJsonField(responseBody, "matches");
            }
            
            if (totalMatches != null && !totalMatches.isEmpty()) {
                // If it's a number, parse it directly
                if (totalMatches.matches("\\d+")) {
                    return Integer.parseInt(totalMatches);
                }
                // Otherwise count the '{' characters after the first position
                int count = 0;
                int index = 0;
                while ((index = totalMatches.indexOf('{', index + 1)) != -1) {
                    count++;
                }
                return count > 0 ? count : 0;
            }
        } catch (Exception e) {
            LOG.debug("Failed to extract match count: {}", e.getMessage());
        }
        return 0;
    }
    
    /**
     * Logs the content of the first "matches" array without its outer brackets. The first '['
     * after the key is taken as the array even if the key's own value is not one. Failures are
     * only logged at debug.
     */
    private static void logMatchDetails(String responseBody) {
        if (responseBody == null) return;
        
        try {
            LOG.info("=== Match Details ===");
            
            // Try to extract and log the matches array content
            int matchesIndex = responseBody.indexOf("\"matches\":");
            if (matchesIndex != -1) {
                int arrayStart = responseBody.indexOf('[', matchesIndex);
                if (arrayStart != -1) {
                    int arrayEnd = findClosingBracket(responseBody, arrayStart);
                    if (arrayEnd != -1) {
                        String matchesArray = responseBody.substring(arrayStart + 1, arrayEnd);
                        LOG.info("Matches array content: {}", matchesArray);
                    }
                }
            }
        } catch (Exception e) {
            LOG.debug("Failed to log match details: {}", e.getMessage());
        }
    }
    
    /**
     * Never returns null. A missing key, bracket or closing quote, or any exception, yields the
     * ids gathered up to that point.
     */
    private static List<String> extractHarIds(String responseBody) {
        List<String> harIds = new ArrayList<>();
        if (responseBody == null) return harIds;
        
        try {
            // Find the files array and extract har_id from each object
            int filesIndex = responseBody.indexOf("\"files\":");
            if (filesIndex == -1) return harIds;
            
            int arrayStart = responseBody.indexOf('[', filesIndex);
            if (arrayStart == -1) return harIds;
            
            int arrayEnd = findClosingBracket(responseBody, arrayStart);
            if (arrayEnd == -1) return harIds;
            
            String arrayContent = responseBody.substring(arrayStart + 1, arrayEnd);
            
            // Extract har_id from each object in the array
            int pos = 0;
            while (pos < arrayContent.length()) {
                // Finds har_id anywhere in the array text, including inside nested objects, in
                // order of appearance.
                int harIdIndex = arrayContent.indexOf("\"har_id\":", pos);
                if (harIdIndex == -1) break;
                
                int valueStart = harIdIndex + 9; // length of "har_id":
                // Skip whitespace
                while (valueStart < arrayContent.length() && Character.isWhitespace(arrayContent.charAt(valueStart))) {
                    valueStart++;
                }
                
                if (valueStart < arrayContent.length() && arrayContent.charAt(valueStart) == '"') {
                    // The value ends at the next double quote, so an id with an escaped quote is
                    // cut at that quote and keeps the backslash.
                    int valueEnd = arrayContent.indexOf('"', valueStart + 1);
                    if (valueEnd != -1) {
                        String harId = arrayContent.substring(valueStart + 1, valueEnd);
                        harIds.add(harId);
                        pos = valueEnd + 1;
                        continue;
                    }
                }
                // Stop at the first har_id that is not a complete string value
                break;
            }
        } catch (Exception e) {
            LOG.debug("Failed to extract HAR IDs: {}", e.getMessage());
        }
        return harIds;
    }
    
    /**
     * Returns the index of the bracket that closes the one at openBracketIndex, or -1 if there is
     * none. Only the opener's own kind is counted, and brackets inside string values count too.
     * For example, in [[1],2] starting from index 0 it returns 6. Any opener other than '[' is
     * matched with '}'.
     */
    private static int findClosingBracket(String str, int openBracketIndex) {
        if (openBracketIndex >= str.length()) return -1;
        
        char openBracket = str.charAt(openBracketIndex);
        char closeBracket = (openBracket == '[') ? ']' : '}';
        int depth = 1;
        
        for (int i = openBracketIndex + 1; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == openBracket) {
                depth++;
            } else if (c == closeBracket) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    private static String readAll(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine strips \n, \r\n and \r, and nothing is put back, so lines are joined with no
        // separator: a\nb becomes ab.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }
    
    /**
     * Returns the value of the first "fieldName": found anywhere in the text, at any nesting
     * depth, and the key must have no space before its colon. String values come back without
     * quotes and end at the next double quote, even an escaped one. Other values run to the next
     * ',', '}' or ']' and are trimmed, so {"total_matches": 12} gives "12". Returns null when the
     * key or a closing quote is missing.
     */
    private static String extractJsonField(String json, String fieldName) {
        if (json == null || fieldName == null) return null;
        
        try {
            String pattern = "\"" + fieldName + "\":";
            int fieldIndex = json.indexOf(pattern);
            if (fieldIndex == -1) return null;
            
            int valueStart = fieldIndex + pattern.length();
            
            // Skip whitespace
            while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
                valueStart++;
            }
            
            if (valueStart >= json.length()) return null;
            
            // Handle string values
            if (json.charAt(valueStart) == '"') {
                int valueEnd = json.indexOf('"', valueStart + 1);
                if (valueEnd != -1) {
                    return json.substring(valueStart + 1, valueEnd);
                }
            } else {
                // Handle numeric or other values
                int valueEnd = valueStart;
                while (valueEnd < json.length() && 
                       json.charAt(valueEnd) != ',' && 
                       json.charAt(valueEnd) != '}' &&
                       json.charAt(valueEnd) != ']') {
                    valueEnd++;
                }
                return json.substring(valueStart, valueEnd).trim();
            }
        } catch (Exception e) {
            LOG.debug("Failed to extract JSON field '{}': {}", fieldName, e.getMessage());
        }
        return null;
    }
    
    private static String escapeJson(String str) {
        // Null becomes an empty string, so a null value is sent as "". Backslashes are replaced
        // first so that the backslashes added for quotes, newlines, carriage returns and tabs are
        // not doubled. No other control characters are escaped.
        if (str == null) return "";
        
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
    
    /**
     * Demo method for testing
     */
    public static void runDemo(String[] args) {
        LOG.info("=== DCAI Search Runner Demo ===");
        
        String userId = "test-user";
        String projectId = "test-project";
        
        // Example 1: List HAR files
        LOG.info("Listing HAR files...");
        HarListResult listResult = listHarFiles(userId, projectId);
        LOG.info("List result: {}", listResult);
        
        // Example 2: Search for pattern (if files exist)
        if (listResult.getSuccess() && !listResult.getHarIds().isEmpty()) {
            LOG.info("\nSearching for pattern...");
            SearchResult searchResult = searchHarFiles(userId, projectId, "api/v1/.*", false);
            LOG.info("Search result: {}", searchResult);
        }
        
        LOG.info("=== Demo Complete ===");
    }
    
    /**
     * Get the URL for the HAR search endpoint
     */
    private static String searchUrl() {
        // The base URL is read from ApiConfig on every call and concatenated as is, so a trailing
        // slash on it would put // into the path.
        return ApiConfig.getApiBaseUrl() + "/api/har/search";
    }
    
    /**
     * Get the URL for the boundary-aware HAR search endpoint
     */
    private static String searchWithBoundaryUrl() {
        return ApiConfig.getApiBaseUrl() + "/api/har/search-with-boundary";
    }
    
    /**
     * Get the URL for the list HAR files endpoint
     */
    private static String listUrl() {
        return ApiConfig.getApiBaseUrl() + "/api/har";
    }
}
