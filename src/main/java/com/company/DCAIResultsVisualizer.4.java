package com.company;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.apache.jmeter.samplers.SampleListener;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jmeter.visualizers.gui.AbstractVisualizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DCAIResultsVisualizer extends AbstractVisualizer implements SampleListener {

    private static final Logger log = LogManager.getLogger(DCAIResultsVisualizer.class);

    /** Get a long value from a JSON string by key name */
    private Long extractJsonLong(String json, String key) {
        if (json == null || key == null) return null;
        String pattern = "\"" + key + "\"";
        // Matches the first occurrence of the quoted key anywhere in the text, at any nesting
        // depth.
        int start = json.indexOf(pattern);
        if (start < 0) return null;
        int colon = json.indexOf(':', start + pattern.length());
        if (colon < 0) return null;
        int valStart = colon + 1;
        while (valStart < json.length() && Character.isWhitespace(json.charAt(valStart))) valStart++;
        // Determine if value is quoted
        boolean quoted = valStart < json.length() && json.charAt(valStart) == '"';
        // An opening quote is skipped so "id":"42" parses like "id":42; the closing quote is never
        // checked.
        if (quoted) valStart++;
        int valEnd = valStart;
        // Parse digits, allowing leading '-' for negative numbers
        while (valEnd < json.length() && (Character.isDigit(json.charAt(valEnd)) || json.charAt(valEnd) == '-')) valEnd++;
        if (valEnd > valStart) {
            try {
                return Long.parseLong(json.substring(valStart, valEnd));
            } catch (Exception e) {
                // Logs the value plus up to 10 following characters, clipped at the end of the
                // text.
                log.warn("[CARRIE-TRACKING] Failed to parse Long from: {}", json.substring(valStart, Math.min(valEnd+10, json.length())));
                return null;
            }
        }
        return null;
    }

    /** Given index of an opening brace '{', find the matching closing brace '}' honoring nesting. */
    private int findMatchingBrace(String s, int openIdx) {
        int depth = 0;
        for (int i = openIdx; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '{') depth++;
            else if (ch == '}') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    // ---- JSON builder helpers -------------------------------------------------------------

    private static String jsonEscape(String s) {
        // Null becomes an empty string; control characters other than \n, \r and \t are left as
        // they are.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"') sb.append("\\\"");
            else if (c == '\\') sb.append("\\\\");
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Plain holder; unset fields stay false, 0.0 or null, and null fields are left out of the
     * request body.
     */
    private static class CarrieResponse {
        boolean isCorrelationIssue;
        double confidence;
        String candidateName;
        String candidateValue;
        String candidateLocation;
        String candidateJsonPath;
    }

    // ===== Static fields for correlation tracking =====
    private static volatile Long lastCorrelationAttemptId = null;
    /**
     * Each field is volatile on its own; a reader can see values from different updates mixed
     * together.
     */
    private static volatile Long lastCorrelationSessionId = null;
    private static volatile String lastCorrelationDcaiHeader = null;
    private static volatile String lastCorrelationCandidateValue = null;
    private static volatile Long lastCorrelationTimestamp = null;
    private static volatile String lastCorrelationHarFilename = null;

    /** Map of candidateName -> attemptId for multiple simultaneous correlations */
    private static volatile java.util.Map<String, Long> lastCorrelationAttemptsByName = null;

    /** The last full Carrie JSON response, used for lazy attempt creation */
    private static volatile String lastCarrieResponseJson = null;

    /** Get the last correlation attempt ID */
    public static Long getLastCorrelationAttemptId() {
        return lastCorrelationAttemptId;
    }

    /** Get the last correlation session ID */
    public static Long getLastCorrelationSessionId() {
        return lastCorrelationSessionId;
    }

    /** Get the last correlation DCAI header */
    public static String getLastCorrelationDcaiHeader() {
        return lastCorrelationDcaiHeader;
    }

    /** Get the last correlation candidate value */
    public static String getLastCorrelationCandidateValue() {
        return lastCorrelationCandidateValue;
    }

    /** Get the timestamp of last correlation */
    public static Long getLastCorrelationTimestamp() {
        return lastCorrelationTimestamp;
    }

    /** Return first n characters (or entire string if shorter). Null-safe. */
    private static String sample(String s, int n) {
        if (s == null) return null;
        // A non-positive length gives an empty string; longer input gets "..." added, so
        // sample("abcdef", 3) is "abc...".
        if (n <= 0) return "";
        if (s.length() <= n) return s;
        return s.substring(0, Math.max(0, n)) + "...";
    }

    /** Get the last correlation HAR filename */
    public static String getLastCorrelationHarFilename() {
        return lastCorrelationHarFilename;
    }

    /** Get attempt ID for a specific candidate name (for multiple simultaneous correlations) */
    public static Long getAttemptIdForCandidate(String candidateName) {
        // Null for a null name or when no map has been set up.
        if (candidateName == null || lastCorrelationAttemptsByName == null) {
            return null;
        }
        return lastCorrelationAttemptsByName.get(candidateName);
    }

    /**
     * Lazy attempt creation: records an attempt for the given candidate.
     *
     * Returns the newly created attempt ID, or the existing one if already created for this candidateName,
     * or null on failure.
     */
    public static Long createAttemptForCandidate(String candidateName, String candidateValue,
                                                  String candidateLocation, String candidateJsonPath) {
        try {
            log.info("[CARRIE-TRACKING] Creating lazy attempt for candidate: name={}, location={}",
                candidateName, candidateLocation);

            // Check if already exists
            Long existing = getAttemptIdForCandidate(candidateName);
            if (existing != null) {
                log.info("[CARRIE-TRACKING] Attempt already exists for candidate '{}': attemptId={}",
                    candidateName, existing);
                return existing;
            }

            // Check if we have session context
            if (lastCorrelationSessionId == null) {
                log.warn("[CARRIE-TRACKING] No session ID available for lazy attempt creation");
                return null;
            }

            // Use lastCorrelationHarFilename; fall back to the JMeter variable if it is not set
            String harFilename = lastCorrelationHarFilename;
            // A blank stored filename counts as missing, the same as null.
            if (harFilename == null || harFilename.trim().isEmpty()) {
                harFilename = loadJMeterVariable("LOADMAGIC_HAR");
            }

            // Extract confidence from stored Carrie response
            double confidence = 0.0;
            if (lastCarrieResponseJson != null) {
                // Only the first "confidence" key in the stored response is read, with 0.0 passed
                // as the default.
                confidence = extractJsonDouble(lastCarrieResponseJson, "confidence", 0.0);
            }

            // Build CarrieResponse object for the attempt recording method
            CarrieResponse carrieResp = new CarrieResponse();
            carrieResp.isCorrelationIssue = true;
            carrieResp.confidence = confidence;
            carrieResp.candidateName = candidateName;
            carrieResp.candidateValue = candidateValue;
            carrieResp.candidateLocation = candidateLocation;
            carrieResp.candidateJsonPath = candidateJsonPath;

            // DEBUG: confirm attempt payload inputs
            log.info("[CARRIE-TRACKING DEBUG] Lazy attempt payload - sessionId={} harFilename={} dcaiHeader={} candidateName={} location={} jsonPath={} value={}",
                lastCorrelationSessionId,
                harFilename,
                lastCorrelationDcaiHeader,
                candidateName,
                candidateLocation,
                candidateJsonPath,
                sample(candidateValue, 120));

            // Record the attempt (synchronous, not async)
            Long attemptId = recordAttemptStatic(
                lastCorrelationSessionId,
                harFilename,
                lastCorrelationDcaiHeader,
                carrieResp
            );

            if (attemptId != null) {
                log.info("[CARRIE-TRACKING] Created lazy attempt for '{}': attemptId={}",
                    candidateName, attemptId);
                // Update the map
                lastCorrelationAttemptsByName.put(candidateName, attemptId);
                // Also update the single attempt ID
                lastCorrelationAttemptId = attemptId;
                lastCorrelationCandidateValue = candidateValue;
            } else {
                log.warn("[CARRIE-TRACKING] Failed to create lazy attempt for candidate '{}'", candidateName);
            }

            return attemptId;
        } catch (Exception e) {
            // Any exception, including one from the map update, is logged and turned into a null
            // return.
            log.error("[CARRIE-TRACKING] Error creating lazy attempt for candidate '{}'", candidateName, e);
            return null;
        }
    }

    /**
     * Posts a correlation attempt and returns the attempt ID from the response, or null on failure.
     */
    private static Long recordAttemptStatic(Long sessionId, String harFilename, String dcaiHeader, CarrieResponse carrie) {
        try {
            // Without an API key no request is made and null is returned.
            String apiKey = JMeterUtils.getProperty("dcai.account.api");
            if (apiKey == null || apiKey.trim().isEmpty()) {
                return null;
            }

            String url = ApiConfig.getDispatchBaseUrl() + "/api/carrie/correlation/attempts";

            // Build JSON request body
            StringBuilder json = new StringBuilder();
            json.append("{");
            // A null session ID would be written as the bare JSON literal null.
            json.append("\"sessionId\":").append(sessionId);
            if (dcaiHeader != null) json.append(",\"dcaiHeader\":\"").append(jsonEscape(dcaiHeader)).append("\"");
            json.append(",\"status\":\"matched\"");
            if (harFilename != null && !harFilename.trim().isEmpty()) {
                json.append(",\"harFilename\":\"").append(jsonEscape(harFilename)).append("\"");
            }

            if (carrie.candidateName != null) json.append(",\"candidateName\":\"").append(jsonEscape(carrie.candidateName)).append("\"");
            if (carrie.candidateValue != null) json.append(",\"candidateValue\":\"").append(jsonEscape(carrie.candidateValue)).append("\"");
            if (carrie.candidateLocation != null) json.append(",\"candidateLocation\":\"").append(jsonEscape(carrie.candidateLocation)).append("\"");
            if (carrie.candidateJsonPath != null) json.append(",\"candidateJsonPath\":\"").append(jsonEscape(carrie.candidateJsonPath)).append("\"");

            json.append(",\"candidateKind\":\"text\"");
            // Confidence is sent only when positive, so the 0.0 default from the caller omits the
            // field entirely.
            if (carrie.confidence > 0) json.append(",\"carrieConfidence\":").append(carrie.confidence);
            json.append(",\"searchStrategy\":\"carrie-sort\"");
            json.append("}");

            log.info("[CARRIE-TRACKING] POST {} for sessionId={} harFilename={}", url, sessionId, harFilename);

            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();

            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(json.toString(), StandardCharsets.UTF_8))
                .build();

            // Blocks the calling thread for up to the 10 s connect timeout and the 15 s request
            // timeout.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            log.info("[CARRIE-TRACKING] Attempt response: status={}, body={}", response.statusCode(), response.body());

            // Only 201 counts as success; any other status, including 200, yields null.
            if (response.statusCode() == 201) {
                return extractAttemptIdStatic(response.body());
            } else {
                log.warn("[CARRIE-TRACKING] Attempt creation failed with status {}: {}", response.statusCode(), response.body());
                return null;
            }
        } catch (Exception e) {
            log.error("[CARRIE-TRACKING] Error recording attempt", e);
            return null;
        }
    }

    /** Reads the "id" of the "attempt" object from a JSON response. */
    private static Long extractAttemptIdStatic(String jsonResponse) {
        try {
            String attemptObj = extractJsonObjectStatic(jsonResponse, "attempt");
            if (attemptObj == null) return null;
            Long id = extractJsonLongStatic(attemptObj, "id");
            return id != null ? id : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns the JSON object text stored under the given key, or null if not found. */
    private static String extractJsonObjectStatic(String json, String key) {
        if (json == null || key == null) return null;
        String pattern = "\"" + key + "\"";
        int start = json.indexOf(pattern);
        if (start < 0) return null;
        int colon = json.indexOf(':', start + pattern.length());
        if (colon < 0) return null;
        // The first '{' after the colon is taken as the start of the object, so the key must map
        // directly to an object for the result to be that key's value.
        int braceStart = json.indexOf('{', colon);
        if (braceStart < 0) return null;
        // Braces are counted without regard to quotes, so a '{' or '}' inside a string value
        // shifts the match.
        int braceEnd = findMatchingBraceStatic(json, braceStart);
        if (braceEnd < 0) return null;
        return json.substring(braceStart, braceEnd + 1);
    }

    /** Static version of extractJsonLong for use from static contexts. */
    private static Long extractJsonLongStatic(String json, String key) {
        if (json == null || key == null) return null;
        String pattern = "\"" + key + "\"";
        int start = json.indexOf(pattern);
        if (start < 0) return null;
        int colon = json.indexOf(':', start + pattern.length());
        if (colon < 0) return null;
        int valStart = colon + 1;
        while (valStart < json.length() && Character.isWhitespace(json.charAt(valStart))) valStart++;
        if (valStart < json.length() && json.charAt(valStart) == '"') valStart++;
        int valEnd = valStart;
        while (valEnd < json.length() && (Character.isDigit(json.charAt(valEnd)) || json.charAt(valEnd) == '-')) valEnd++;
        if (valEnd == valStart) return null;
        try {
            return Long.parseLong(json.substring(valStart, valEnd));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Static version of findMatchingBrace for use from static contexts. */
    private static int findMatchingBraceStatic(String s, int openIdx) {
        int depth = 0;
        for (int i = openIdx; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '{') depth++;
            else if (ch == '}') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    /** Clear correlation tracking state */
    public static void clearCorrelationTracking() {
        lastCorrelationAttemptId = null;
        lastCorrelationSessionId = null;
        lastCorrelationDcaiHeader = null;
        lastCorrelationCandidateValue = null;
        lastCorrelationTimestamp = null;
        lastCorrelationHarFilename = null;
        lastCarrieResponseJson = null;
        // The map is emptied rather than dropped, so its instance survives a clear.
        if (lastCorrelationAttemptsByName != null) {
            lastCorrelationAttemptsByName.clear();
        }
    }

    // ===== CORRELATION INSERTION TRACKING =====

    /**
     * Track T&U insertion after Carrie suggestion, posting it on a background thread.
     *
     * @param attemptId The Carrie correlation attempt ID
     * @param dcaiHeader The DCAI header name
     * @param extractorType Type of the extractor
     * @param extractorPayload JSON config for the extractor
     * @param variableName JMeter variable name
     * @param defaultValue Default value
     * @param harFilename The HAR file name
     */
    public static void trackCorrelationInsertion(Long attemptId,
                                                  String dcaiHeader,
                                                  String extractorType,
                                                  String extractorPayload,
                                                  String variableName,
                                                  String defaultValue,
                                                  String harFilename) {
        log.info("[CARRIE-INSERTION DEBUG] trackCorrelationInsertion CALLED - attemptId={}, dcaiHeader={}, extractorType={}, variableName={}, harFilename={}",
                 attemptId, dcaiHeader, extractorType, variableName, harFilename);

        // Returns at once; the POST runs on a new thread named "carrie-insertion-tracking", and
        // its outcome is only logged, never reported back to the caller.
        new Thread(() -> {
            try {
                // The null attempt check runs inside the thread, so a thread is still started even
                // when there is nothing to send.
                if (attemptId == null) {
                    log.info("[CARRIE-INSERTION] Skipping - no attempt ID available");
                    return;
                }

                log.info("[CARRIE-INSERTION] Recording insertion for attempt {} (variable: {}, type: {})",
                         attemptId, variableName, extractorType);

                String apiKey = JMeterUtils.getProperty("dcai.account.api");
                if (apiKey == null || apiKey.trim().isEmpty()) {
                    log.warn("[CARRIE-INSERTION] No API key configured");
                    return;
                }

                String url = ApiConfig.getDispatchBaseUrl() + "/api/carrie/correlation/insertions";

                // Build JSON request body
                StringBuilder json = new StringBuilder();
                json.append("{");
                json.append("\"attemptId\":").append(attemptId);
                if (dcaiHeader != null) json.append(",\"insertDcaiHeader\":\"").append(jsonEscape(dcaiHeader)).append("\"");
                if (extractorType != null) json.append(",\"extractorType\":\"").append(jsonEscape(extractorType)).append("\"");
                // The extractor payload is spliced in unescaped and unquoted, so the caller must
                // pass it as complete JSON text; a plain string here makes the whole body invalid.
                if (extractorPayload != null) json.append(",\"extractorPayload\":").append(extractorPayload);
                if (variableName != null) json.append(",\"variableName\":\"").append(jsonEscape(variableName)).append("\"");
                if (defaultValue != null) json.append(",\"defaultValue\":\"").append(jsonEscape(defaultValue)).append("\"");
                // Unlike the attempt request, an empty HAR filename is still sent here; only null
                // omits the field.
                if (harFilename != null) json.append(",\"harFilename\":\"").append(jsonEscape(harFilename)).append("\"");
                json.append(",\"insertionStatus\":\"inserted\"");
                json.append("}");

                log.info("[CARRIE-INSERTION DEBUG] Request body: {}", json.toString());
                log.info("[CARRIE-INSERTION] POST {} with attemptId={}", url, attemptId);

                HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();

                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(json.toString(), StandardCharsets.UTF_8))
                    .build();

                HttpResponse<String> response = client.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

                log.info("[CARRIE-INSERTION] Response: status={}, body={}", response.statusCode(), response.body());

                if (response.statusCode() == 201) {
                    log.info("[CARRIE-INSERTION] Successfully recorded insertion!");
                } else {
                    log.warn("[CARRIE-INSERTION] Insertion tracking failed with status {}: {}", response.statusCode(), response.body());
                }

            } catch (Exception e) {
                log.error("[CARRIE-INSERTION] Error tracking insertion", e);
            }
        }, "carrie-insertion-tracking").start();
    }

    // Try to append Carrie's reply into the Gemini side panel under a titled section
    private void appendCarrieReplyToChat(String reply) {
        // Logging is wrapped so that it can never stop the chat append.
        try { log.info("[TRACE] ENTER appendCarrieReplyToChat len={}", reply != null ? reply.length() : -1); } catch (Exception ignore) {}
        try {
            String normalized = reply == null ? "" : reply.trim();
            // Always render Carrie replies as fenced JSON blocks for readability in chat
            String jsonBlock;
            // If pretty-printing fails the trimmed raw text is fenced as-is; a null reply becomes
            // an empty block.
            try { jsonBlock = prettyPrintJson(normalized); } catch (Exception t) { jsonBlock = normalized; }
            String markdown = "```json\n" + jsonBlock + "\n```";

            com.company.GeminiSidePanel panel = com.company.GeminiSidePanel.getInstance();
            try {
                // getDeclaredMethod finds private methods too, hence setAccessible; the
                // three-argument avatar variant is tried first and the two-argument one is the
                // fallback when it is absent.
                java.lang.reflect.Method m = com.company.GeminiSidePanel.class.getDeclaredMethod("appendAiReplyWithAvatar", String.class, String.class, String.class);
                m.setAccessible(true);
                final java.lang.reflect.Method fm = m;
                final com.company.GeminiSidePanel fpanel = panel;
                // The panel is updated on the Swing event thread; any failure inside the
                // invocation is swallowed.
                javax.swing.SwingUtilities.invokeLater(() -> {
                    try { fm.invoke(fpanel, "\ud83e\udd16 Carrie - The Correlator", markdown, "/com/company/dcai/images/Carrie.png"); } catch (Exception ignored) {}
                });
                return;
            } catch (NoSuchMethodException ignore) {
                java.lang.reflect.Method m = com.company.GeminiSidePanel.class.getDeclaredMethod("appendAiReply", String.class, String.class);
                m.setAccessible(true);
                final java.lang.reflect.Method fm = m;
                final com.company.GeminiSidePanel fpanel = panel;
                javax.swing.SwingUtilities.invokeLater(() -> {
                    try { fm.invoke(fpanel, "\ud83e\udd16 Carrie - The Correlator", markdown); } catch (Exception ignored) {}
                });
            }
        } catch (Exception ignore) {}
        try { log.info("[TRACE] EXIT appendCarrieReplyToChat"); } catch (Exception ignore) {}
    }

    private void appendCarrieUserMessageToChat(String msg) {
        try { log.info("[TRACE] ENTER appendCarrieUserMessageToChat len={}", msg != null ? msg.length() : -1); } catch (Exception ignore) {}
        try {
            com.company.GeminiSidePanel panel = com.company.GeminiSidePanel.getInstance();
            // The message goes out as bold-titled markdown in the colour (0, 153, 255), on the
            // Swing event thread.
            java.lang.reflect.Method m = com.company.GeminiSidePanel.class.getDeclaredMethod("appendMarkdownToChat", String.class, java.awt.Color.class);
            m.setAccessible(true);
            String title = "**To Carrie - The Correlator**\n\n" + (msg == null ? "" : msg);
            final java.lang.reflect.Method fm = m;
            final com.company.GeminiSidePanel fpanel = panel;
            final String ftitle = title;
            javax.swing.SwingUtilities.invokeLater(() -> {
                try { fm.invoke(fpanel, ftitle, new java.awt.Color(0, 153, 255)); } catch (Exception ignored) {}
            });
        } catch (Exception ignore) {}
        try { log.info("[TRACE] EXIT appendCarrieUserMessageToChat"); } catch (Exception ignore) {}
    }

    private static String escapeJson(String s) {
        if (s == null) return "";
        // Only the starting capacity is capped at 4096; the builder still grows for longer input.
        StringBuilder sb = new StringBuilder(Math.min(4096, s.length() + 16));
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int)ch));
                    else sb.append(ch);
            }
        }
        return sb.toString();
    }

    // -------- Helpers for Carrie prompt building/handling --------
    private String buildCarriePrompt(SampleEntry entry) {
        StringBuilder sb = new StringBuilder(4096);
        sb.append("SAMPLE:\n");
        sb.append("Label: ").append(entry.label).append("\n");
        sb.append("Success: ").append(entry.success).append("\n");
        if (entry.responseCode != null && !entry.responseCode.isEmpty()) {
            sb.append("Response Code: ").append(entry.responseCode).append("\n");
        }
        if (entry.responseMessage != null && !entry.responseMessage.isEmpty()) {
            sb.append("Response Message: ").append(entry.responseMessage).append("\n");
        }
        sb.append("\nREQUEST HEADERS:\n");
        String reqHeaders = entry.requestHeaders == null ? "" : entry.requestHeaders;
        String respHeaders = entry.responseHeaders == null ? "" : entry.responseHeaders;

        // Cookies toggle for Carrie
        boolean includeCookies = shouldIncludeCookiesInCarrie();
        // Cookie stripping covers request and response headers, and the block further down applies
        // it to the request body as well.
        if (!includeCookies) {
            reqHeaders = stripCookieHeaders(reqHeaders);
            respHeaders = stripCookieHeaders(respHeaders);
        }
        sb.append(reqHeaders).append("\n\n");
        sb.append("REQUEST BODY:\n");
        String reqBody = entry.requestBody == null ? "" : entry.requestBody;
        if (!shouldIncludeCookiesInCarrie()) {
            reqBody = stripCookieLinesFromSamplerData(reqBody);
        }
        sb.append(reqBody).append("\n\n");
        sb.append("RESPONSE HEADERS:\n");
        sb.append(respHeaders).append("\n\n");
        sb.append("RESPONSE BODY:\n");
        String body = (entry.responseBody == null ? "" : entry.responseBody);
        final int CARRIE_MAX = 200_000;
        // Only the response body is capped at 200,000 characters; headers and request body are
        // included in full.
        if (body.length() > CARRIE_MAX) {
            body = createSmartTruncation(body, CARRIE_MAX);
        }
        sb.append(body);
        return sb.toString();
    }

    /**
     * Text up to 20,000 characters is returned unchanged; longer text goes through the same smart
     * truncation as the Carrie prompt.
     */
    private String summariseForGeorge(String s) {
        if (s == null) return "";
        final int MAX = 20_000;
        if (s.length() <= MAX) return s;
        return createSmartTruncation(s, MAX);
    }

    private String extractCleanError(SampleEntry entry) {
        if (entry.responseMessage != null && !entry.responseMessage.trim().isEmpty()) {
            String msg = entry.responseMessage.trim();
            if (entry.label != null) msg = entry.label + ": " + msg;
            // Duration is appended only when the time text contains "ms", e.g. label "Login",
            // message "Not Found", time "120 ms" gives "Login: Not Found (Duration: 120 ms)".
            if (entry.timeText != null && entry.timeText.contains("ms")) msg += " (Duration: " + entry.timeText + ")";
            return msg;
        }
        // With no message the label alone is used, and a null label appears as "null".
        return "Script execution failed: " + entry.label;
    }
}
