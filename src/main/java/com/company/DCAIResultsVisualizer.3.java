package com.company;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.jmeter.samplers.SampleListener;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jmeter.visualizers.gui.AbstractVisualizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A JMeter visualizer that sends a sample entry to Carrie and keeps correlation session state from
 * the reply.
 */
public class DCAIResultsVisualizer extends AbstractVisualizer implements SampleListener {

    private static final Logger log = LogManager.getLogger(DCAIResultsVisualizer.class);

    private void sendToCarrie(final SampleEntry entry, final boolean autoFailure) {
        // Trace logging is wrapped so a logging failure cannot stop the send.
        try { log.info("[TRACE] ENTER sendToCarrie autoFailure={}", autoFailure); } catch (Exception ignored) {}
        try {
            // Without dispatch credentials nothing is sent. The context goes to the side panel
            // chat instead, and any error there is swallowed.
            if (!hasDispatchCredentials()) {
                // fallback: open in-IDE chat if present
                try {
                    GeminiSidePanel panel = GeminiSidePanel.getInstance();
                    panel.acceptExternalContextAndAsk(buildContext(entry, autoFailure));
                } catch (Exception ignored) {}
                return;
            }
            final String prompt = buildCarriePrompt(entry);
            // The correlation sample is stored synchronously, before the background dispatch
            // starts.
            try { GeminiSidePanel.setLastCarrieCorrelationSample(summariseForGeorge(prompt)); } catch (Exception ignored) {}
            appendCarrieUserMessageToChat(prompt);
            // Try to extract DCAI header from request headers
            try {
                // A DCAI header found in the request is recorded for the side panel; absence or
                // errors are ignored.
                String dcai = extractDcaiHeaderFromRequest(entry);
                if (dcai != null && !dcai.isEmpty()) {
                    try { GeminiSidePanel.setLastErrorDcaiHeader(dcai); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
            // The dispatch runs on its own "carrie-send" thread, so sendToCarrie returns before
            // the network call completes. Results reach the chat only through
            // appendCarrieReplyToChat and the side panel statics.
            new Thread(() -> {
                try {
                    Map<String, Object> ctx = new LinkedHashMap<>();
                    // The source tag tells automatic sends apart from manual ones.
                    ctx.put("source", "results-visualiser" + (autoFailure ? "-auto" : "-manual"));
                    log.info("[CARRIE] Calling Carrie SORT with prompt length: {}", prompt.length());
                    AgentDispatcher.AgentResult res = AgentDispatcher.dispatchCarrieSort(prompt, ctx);
                    if (res != null && res.ok) {
                        // raw is preferred over text. When both are null the reply is empty, so
                        // replyText is never null below.
                        String replyText = (res.raw != null && !isNullOrEmpty(res.raw)) ? res.raw : (res.text != null ? res.text : "");
                        log.info("[CARRIE] Received Carrie response, length: {} chars, reply preview: {}", replyText.length(), replyText.length() > 100 ? replyText.substring(0, 100) + "..." : replyText);
                        appendCarrieReplyToChat(replyText);
                        // Store correlation details for later use
                        String dcaiHeader = extractDcaiHeaderFromRequest(entry);
                        trackCorrelationAttempt(entry, replyText, dcaiHeader);
                        // Guard: If correlation tracking failed (no session), do not proceed with automated correlation
                        if (lastCorrelationSessionId == null) {
                            log.error("[CARRIE-TRACKING] Correlation tracking did not produce a session ID. Aborting automated correlation for this response.");
                            try {
                                GeminiSidePanel panel = GeminiSidePanel.getInstance();
                                panel.appendAiReplyWithAvatar("\uD83E\uDD16 Carrie - The Correlator", "Correlation tracking failed (no session recorded). Please retry or escalate this request.", "/com/company/dcai/images/Carrie.png");
                            } catch (Exception ignore) {}
                            return;
                        }
                        // The reply JSON is handed to the side panel only once a session id has
                        // been stored.
                        try { GeminiSidePanel.onCarrieReplyJson(replyText); } catch (Exception ignored) {}
                        try { GeminiSidePanel.refreshCreditsAsync(); } catch (Exception ignored) {}
                    } else {
                        // Add fallback avatar response for error cases
                        String errMsg = "Carrie request failed";
                        String trace = null;
                        if (res != null && res.error != null) {
                            if (!isNullOrEmpty(res.error.message)) {
                                errMsg = res.error.message;
                            }
                            trace = res.error.trace;
                        }
                        log.warn("[CARRIE] Carrie request failed: {} (trace: {})", errMsg, trace);
                        // Failure replies take the same SORT shape as a real answer, with
                        // is_correlation_issue false and confidence 0.0, so the chat handles them
                        // alike. escapeJson keeps the message and trace valid inside the JSON
                        // string.
                        String fallbackResponse = "{\n" +
                            "  \"mode\": \"SORT\",\n" +
                            "  \"is_correlation_issue\": false,\n" +
                            "  \"confidence\": 0.0,\n" +
                            "  \"cause\": \"" + escapeJson(errMsg + (isNullOrEmpty(trace) ? "" : (" (trace " + trace + ")"))) + "\"\n" +
                            "}";
                        appendCarrieReplyToChat(fallbackResponse);
                    }
                } catch (Exception ex) {
                    // Add fallback avatar response for exceptions
                    String fallbackResponse = "{\n" +
                        "  \"mode\": \"SORT\",\n" +
                        "  \"is_correlation_issue\": false,\n" +
                        "  \"confidence\": 0.0,\n" +
                        "  \"cause\": \"Carrie request failed: " + escapeJson(ex.getMessage()) + "\"\n" +
                        "}";
                    try { appendCarrieReplyToChat(fallbackResponse); } catch (Exception ignore) {}
                }
            }, "carrie-send").start();
        } catch (Exception ignored) {}
        try { log.info("[TRACE] EXIT sendToCarrie"); } catch (Exception ignored) {}
    }

    /**
     * Extract DCAI header from sample request headers
     */
    private String extractDcaiHeaderFromRequest(final SampleEntry entry) {
        try {
            String hdrs = entry.requestHeaders == null ? "" : entry.requestHeaders;
            // Null or empty headers give null, never an empty string.
            if (hdrs.isEmpty()) return null;
            // A limit of -1 keeps trailing empty lines. Each line is trimmed, so "\r\n" endings
            // still match.
            for (String line : hdrs.split("\n", -1)) {
                if (line == null) continue;
                String t = line.trim();
                // The header name is matched case-insensitively. The first non-empty value wins;
                // for example, "dcai:  abc " gives "abc".
                if (t.toUpperCase().startsWith("DCAI:")) {
                    String v = t.substring(5).trim();
                    if (!v.isEmpty()) return v;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
    
    /**
     * These static fields are shared by every visualizer instance. Each one is written on its own,
     * so together they are not updated as one unit.
     */
    private static volatile Long lastCorrelationSessionId;
    private static volatile String lastCorrelationDcaiHeader;
    private static volatile Long lastCorrelationTimestamp;
    private static volatile String lastCorrelationHarFilename;
    private static volatile Map<String, Long> lastCorrelationAttemptsByName;
    private static volatile String lastCarrieResponseJson;
    
    /**
     * Create a correlation session for Carrie's candidates and remember its state
     */
    private void trackCorrelationAttempt(
            final SampleEntry entry, 
            final String carrieResponse, 
            final String dcaiHeader) {
        
        try {
            // Reset state
            lastCorrelationSessionId = null;
            lastCorrelationHarFilename = null;
            if (lastCorrelationAttemptsByName == null) {
                lastCorrelationAttemptsByName = new java.util.HashMap<>();
            } else {
                lastCorrelationAttemptsByName.clear();
            }
            
            log.info("[CARRIE-TRACKING] Starting correlation tracking for DCAI: {}", dcaiHeader);
            
            // Parse Carrie response to extract candidate
            boolean isCorrelationIssue = extractJsonBoolean(carrieResponse, "is_correlation_issue", false);
            if (!isCorrelationIssue) {
                log.info("[CARRIE-TRACKING] Skipping - not a correlation issue (is_correlation_issue=false)");
                return;
            }
            
            // Extract ALL candidates from the array
            String candidatesArrayJson = extractJsonArray(carrieResponse, "correlation_candidates");
            List<String> candidateJsonObjects = extractAllArrayElements(candidatesArrayJson);
            
            // A missing array or one without objects yields an empty list, so tracking stops here.
            if (candidateJsonObjects.isEmpty()) {
                log.info("[CARRIE-TRACKING] No candidates found in response");
                return;
            }
            
            log.info("[CARRIE-TRACKING] Found {} candidate(s) in Carrie response", candidateJsonObjects.size());
            
            // Get HAR filename and generate HAR ID
            String harFilename = loadJMeterVariable("LOADMAGIC_HAR");
            String harId = generateHarId(entry);
            log.info("[CARRIE-TRACKING] harFilename: {}, harId: {}", harFilename, harId);
            
            // Call POST /api/carrie/correlation/sessions
            Long sessionId = createOrUpdateSession(harId, harFilename, entry);
            if (sessionId == null) {
                log.warn("[CARRIE-TRACKING] Failed to create/update session");
                return;
            }
            
            log.info("[CARRIE-TRACKING] Session created/updated: {}", sessionId);

            // LAZY ATTEMPT CREATION: attempts are not created here
        if (lastCorrelationAttemptsByName == null) {
            lastCorrelationAttemptsByName = new java.util.HashMap<>();
        }
        lastCorrelationAttemptsByName.clear();
            
            // Store state for later retrieval
            lastCorrelationSessionId = sessionId;
            lastCorrelationDcaiHeader = dcaiHeader;
            lastCorrelationTimestamp = System.currentTimeMillis();
            lastCarrieResponseJson = carrieResponse;
            lastCorrelationHarFilename = harFilename;
            
            log.info("[CARRIE-TRACKING] Session {} created with {} candidates (attempts will be created lazily)", 
                     sessionId, candidateJsonObjects.size());
            
        } catch (Exception e) {
            log.error("[CARRIE-TRACKING] Error tracking correlation", e);
        }
    }
    
    /**
     * Generate a HAR ID from the sample entry
     */
    private String generateHarId(final SampleEntry entry) {
        try {
            // Try to get HAR ID from JMeter properties (set by upload)
            String jmeterHarId = JMeterUtils.getProperty("LOADMAGIC_HAR_ID");
            if (jmeterHarId != null && !jmeterHarId.trim().isEmpty()) {
                log.info("[CARRIE-TRACKING] Using HAR ID from upload: {}", jmeterHarId);
                return jmeterHarId;
            }
            
            // Fallback: generate synthetic HAR ID
            log.warn("[CARRIE-TRACKING] LOADMAGIC_HAR_ID not found, generating synthetic HAR ID");
            
            // The synthetic id is built from the label, with each non-alphanumeric character
            // replaced by '-', plus the last 8 digits of timeText. For example, "Login Page" at
            // "12:34:56.789" gives har-Login-Page-23456789. With fewer than 8 digits all of them
            // are used.
            String timestamp = entry.timeText != null ? 
                entry.timeText.replaceAll("[^0-9]", "") : 
                String.valueOf(System.currentTimeMillis());
            
            return "har-" + (entry.label != null ? 
                entry.label.replaceAll("[^a-zA-Z0-9]", "-") : "unknown") +
                "-" + timestamp.substring(Math.max(0, timestamp.length() - 8));
        } catch (Exception e) {
            log.warn("[CARRIE-TRACKING] Exception generating HAR ID: {}", e.getMessage());
            // If anything above throws, the id falls back to the current epoch milliseconds.
            return "har-" + System.currentTimeMillis();
        }
    }
    
    /**
     * Create or update a correlation session
     */
    private Long createOrUpdateSession(
            final String harId,
            final String harFilename,
            final SampleEntry entry) {
        
        try {
            String apiKey = ApiConfig.getApiKey();
            String endpoint = ApiConfig.getDispatchBaseUrl() + "/api/carrie/correlation/sessions";
            
            // Get project ID from JMeter variables or use default
            String projectId = loadJMeterVariable("LOADMAGIC_PROJECT_ID");
            // A blank or absent project id is sent as "default".
            if (projectId == null || projectId.trim().isEmpty()) {
                projectId = "default";
            }
            
            // Build request JSON
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"harId\":\"").append(jsonEscape(harId)).append("\"");
            json.append(",\"harSource\":\"desktop-client\"");
            json.append(",\"projectId\":\"").append(jsonEscape(projectId)).append("\"");
            // harFilename is added to the body only when it is non-blank.
            if (harFilename != null && !harFilename.trim().isEmpty()) {
                json.append(",\"harFilename\":\"").append(jsonEscape(harFilename)).append("\"");
            }
            if (entry.label != null) {
                json.append(",\"lastKnownDcai\":\"").append(jsonEscape(extractDcaiHeaderFromRequest(entry))).append("\"");
            }
            json.append("}");
            
            log.info("[CARRIE-TRACKING] POST {} with harId={} harFilename={} projectId={}", endpoint, harId, harFilename, projectId);
            
            // Use Java 11+ HttpClient
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(java.time.Duration.ofSeconds(10))
                    .build();
            
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint))
                    .timeout(java.time.Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json.toString(), StandardCharsets.UTF_8));
            
            // Auth headers come from ApiConfig after the body is set, just before the request is
            // built.
            ApiConfig.applyDefaultAuthHeader(requestBuilder, apiKey);
            
            HttpResponse<String> response = client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            
            log.info("[CARRIE-TRACKING] Session response: status={}, body={}", response.statusCode(), response.body());
            
            // Only status 200 counts as success here, while recordAttempt expects 201.
            if (response.statusCode() == 200) {
                return extractSessionId(response.body());
            } else {
                log.warn("[CARRIE-TRACKING] Session creation failed with status {}: {}", response.statusCode(), response.body());
                return null;
            }
            
        } catch (Exception e) {
            log.error("[CARRIE-TRACKING] Error creating session", e);
            return null;
        }
    }
    
    /**
     * Record a correlation attempt
     */
    private Long recordAttempt(
            final Long sessionId,
            final String harFilename,
            final String dcaiHeader,
            final CarrieResponse carrieResponse,
            final SampleEntry entry) {
        
        try {
            String apiKey = ApiConfig.getApiKey();
            String endpoint = ApiConfig.getDispatchBaseUrl() + "/api/carrie/correlation/attempts";
            
            // Build request JSON
            StringBuilder json = new StringBuilder();
            json.append("{");
            // sessionId is written as a bare JSON number.
            json.append("\"sessionId\":").append(sessionId);
            
            if (dcaiHeader != null) {
                json.append(",\"dcaiHeader\":\"").append(jsonEscape(dcaiHeader)).append("\"");
            }
            // status, candidateKind and searchStrategy are fixed values for every attempt.
            json.append(",\"status\":\"matched\"");
            
            if (harFilename != null && !harFilename.trim().isEmpty()) {
                json.append(",\"harFilename\":\"").append(jsonEscape(harFilename)).append("\"");
            }
            
            if (carrieResponse.candidateName != null) {
                json.append(",\"candidateName\":\"").append(jsonEscape(carrieResponse.candidateName)).append("\"");
            }
            if (carrieResponse.candidateValue != null) {
                json.append(",\"candidateValue\":\"").append(jsonEscape(carrieResponse.candidateValue)).append("\"");
            }
            if (carrieResponse.candidateLocation != null) {
                json.append(",\"candidateLocation\":\"").append(jsonEscape(carrieResponse.candidateLocation)).append("\"");
            }
            if (carrieResponse.candidateJsonPath != null) {
                json.append(",\"candidateJsonPath\":\"").append(jsonEscape(carrieResponse.candidateJsonPath)).append("\"");
            }
            
            json.append(",\"candidateKind\":\"text\"");
            // Confidence is sent only when positive, so the 0.0 default leaves out
            // carrieConfidence.
            if (carrieResponse.confidence > 0) {
                json.append(",\"carrieConfidence\":").append(carrieResponse.confidence);
            }
            json.append(",\"searchStrategy\":\"carrie-sort\"");
            
            json.append("}");
            
            log.info("[CARRIE-TRACKING] POST {} for sessionId={} harFilename={}", endpoint, sessionId, harFilename);
            
            // Use Java 11+ HttpClient
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(java.time.Duration.ofSeconds(10))
                    .build();
            
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint))
                    .timeout(java.time.Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json.toString(), StandardCharsets.UTF_8));
            
            ApiConfig.applyDefaultAuthHeader(requestBuilder, apiKey);
            
            HttpResponse<String> response = client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            
            log.info("[CARRIE-TRACKING] Attempt response: status={}, body={}", response.statusCode(), response.body());
            
            // Only 201 counts as a created attempt; any other status returns null.
            if (response.statusCode() == 201) {
                return extractAttemptId(response.body());
            } else {
                log.warn("[CARRIE-TRACKING] Attempt creation failed with status {}: {}", response.statusCode(), response.body());
                return null;
            }
            
        } catch (Exception e) {
            log.error("[CARRIE-TRACKING] Error recording attempt", e);
            return null;
        }
    }
    
    /**
     * Carrie response data class
     */
    private static class CarrieResponse {
        boolean isCorrelationIssue;
        double confidence;
        String candidateName;
        String candidateValue;
        String candidateLocation;
        String candidateJsonPath;
    }
    
    /**
     * Parse Carrie JSON response to extract correlation details
     */
    private CarrieResponse parseCarrieResponse(final String responseJson) {
        // Returns null for blank input or any parse error. Missing fields stay null, or 0.0 for
        // confidence.
        try {
            if (responseJson == null || responseJson.trim().isEmpty()) {
                return null;
            }
            
            CarrieResponse response = new CarrieResponse();
            response.isCorrelationIssue = extractJsonBoolean(responseJson, "is_correlation_issue", false);
            response.confidence = extractJsonDouble(responseJson, "confidence", 0.0);
            
            // Try to extract from correlation_candidates array first (new format)
            String candidatesArray = extractJsonArray(responseJson, "correlation_candidates");
            // The correlation_candidates array is preferred, but only its first element is read,
            // and only if that element is an object. The top-level candidate_* fields are read
            // only when no array is found.
            if (candidatesArray != null && !candidatesArray.trim().isEmpty()) {
                // Extract first candidate from array
                String firstCandidate = extractFirstArrayElement(candidatesArray);
                if (firstCandidate != null) {
                    response.candidateName = extractJsonString(firstCandidate, "name");
                    response.candidateValue = extractJsonString(firstCandidate, "value");
                    response.candidateLocation = extractJsonString(firstCandidate, "location");
                    response.candidateJsonPath = extractJsonString(firstCandidate, "json_path");
                    log.info("[CARRIE-TRACKING] Parsed candidate from array: name={}, location={}, value={}", 
                             response.candidateName, response.candidateLocation, 
                             response.candidateValue != null && response.candidateValue.length() > 20 ? 
                             response.candidateValue.substring(0, 20) + "..." : response.candidateValue);
                }
            } else {
                // Fallback: try old format (top-level fields)
                response.candidateName = extractJsonString(responseJson, "candidate_name");
                response.candidateValue = extractJsonString(responseJson, "candidate_value");
                response.candidateLocation = extractJsonString(responseJson, "candidate_location");
                response.candidateJsonPath = extractJsonString(responseJson, "candidate_json_path");
            }
            
            return response;
        } catch (Exception e) {
            log.error("[CARRIE-TRACKING] Error parsing Carrie response", e);
            return null;
        }
    }
    
    /**
     * Extract JSON array as string
     */
    private String extractJsonArray(final String json, final String key) {
        // This matches the first occurrence of the quoted key anywhere in the text, at any nesting
        // depth.
        if (json == null || key == null) return null;
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return null;
        int colonIdx = json.indexOf(':', idx + search.length());
        if (colonIdx < 0) return null;
        int startIdx = colonIdx + 1;
        while (startIdx < json.length() && Character.isWhitespace(json.charAt(startIdx))) startIdx++;
        if (startIdx >= json.length() || json.charAt(startIdx) != '[') return null;
        // Brackets are counted without regard to string contents. The slice includes both the
        // opening and the closing bracket.
        int endIdx = findMatchingBracket(json, startIdx);
        if (endIdx < 0) return null;
        return json.substring(startIdx, endIdx + 1);
    }
    
    /**
     * Extract first element from JSON array string
     */
    private String extractFirstArrayElement(final String arrayJson) {
        if (arrayJson == null || arrayJson.trim().isEmpty()) return null;
        String trimmed = arrayJson.trim();
        if (!trimmed.startsWith("[")) return null;
        
        int startIdx = 1; // Skip opening bracket
        while (startIdx < trimmed.length() && Character.isWhitespace(trimmed.charAt(startIdx))) startIdx++;
        
        if (startIdx >= trimmed.length()) return null;
        char firstChar = trimmed.charAt(startIdx);
        
        // Only an object as the first element is returned; any other first value gives null.
        if (firstChar == '{') {
            // Extract first JSON object
            int endIdx = findMatchingBrace(trimmed, startIdx);
            if (endIdx < 0) return null;
            return trimmed.substring(startIdx, endIdx + 1);
        }
        
        return null;
    }
    
    /**
     * Extract ALL elements from a JSON array string
     * Returns a list of JSON object strings, one per array element
     */
    private List<String> extractAllArrayElements(String arrayJson) {
        List<String> elements = new ArrayList<>();
        if (arrayJson == null || arrayJson.trim().isEmpty()) return elements;
        String trimmed = arrayJson.trim();
        if (!trimmed.startsWith("[")) return elements;
        
        int pos = 1; // Skip opening bracket
        while (pos < trimmed.length()) {
            // Skip whitespace
            while (pos < trimmed.length() && Character.isWhitespace(trimmed.charAt(pos))) pos++;
            if (pos >= trimmed.length()) break;
            
            char c = trimmed.charAt(pos);
            
            // End of array
            if (c == ']') break;
            
            // Skip commas between elements
            if (c == ',') {
                pos++;
                continue;
            }
            
            // Found object start
            if (c == '{') {
                // Each collected element is a slice from its opening brace through the matching
                // closing brace.
                int endIdx = findMatchingBrace(trimmed, pos);
                if (endIdx < 0) break; // No matching brace, corrupted JSON
                elements.add(trimmed.substring(pos, endIdx + 1));
                pos = endIdx + 1; // Move past this object
            } else {
                // Unexpected character, skip it
                pos++;
            }
        }
        
        return elements;
    }
    
    /**
     * Find matching bracket index
     */
    private int findMatchingBracket(final String json, final int startIdx) {
        // startIdx must point at '['. The result is -1 when the brackets never balance.
        int depth = 0;
        for (int i = startIdx; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '[') depth++;
            else if (c == ']') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }
    
    /**
     * Extract session ID from API response
     */
    private Long extractSessionId(final String responseJson) {
        try {
            String sessionJson = extractJsonObject(responseJson, "session");
            if (sessionJson == null) return null;
            Long id = extractJsonLong(sessionJson, "id");
            if (id == null) return null;
            return id;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Extract attempt ID from API response
     */
    private Long extractAttemptId(final String responseJson) {
        try {
            String attemptJson = extractJsonObject(responseJson, "attempt");
            if (attemptJson == null) return null;
            Long id = extractJsonLong(attemptJson, "id");
            if (id == null) return null;
            return id;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Extract JSON object as string
     */
    private String extractJsonObject(final String json, final String key) {
        if (json == null || key == null) return null;
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return null;
        int colonIdx = json.indexOf(':', idx + search.length());
        if (colonIdx < 0) return null;
        int startIdx = colonIdx + 1;
        while (startIdx < json.length() && Character.isWhitespace(json.charAt(startIdx))) startIdx++;
        // The value must start with '{' after optional whitespace; otherwise the result is null.
        if (startIdx >= json.length() || json.charAt(startIdx) != '{') return null;
        int endIdx = findMatchingBrace(json, startIdx);
        if (endIdx < 0) return null;
        return json.substring(startIdx, endIdx + 1);
    }
    
    /**
     * Extract JSON string value
     */
    private String extractJsonString(final String json, final String key) {
        if (json == null || key == null) return null;
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return null;
        int colonIdx = json.indexOf(':', idx + search.length());
        if (colonIdx < 0) return null;
        int startQuote = json.indexOf('"', colonIdx + 1);
        if (startQuote < 0) return null;
        // A backslash skips the next character, so an escaped quote does not end the value.
        // Afterwards only \" and \n are unescaped; for example, raw a\"b becomes a"b.
        int endQuote = startQuote + 1;
        while (endQuote < json.length()) {
            if (json.charAt(endQuote) == '"') break;
            if (json.charAt(endQuote) == '\\') endQuote++;
            endQuote++;
        }
        // If no closing quote is found, the value is null rather than the rest of the text.
        if (endQuote >= json.length()) return null;
        String raw = json.substring(startQuote + 1, endQuote);
        return raw.replace("\\\"", "\"").replace("\\n", "\n");
    }
    
    /**
     * Extract JSON boolean value
     */
    private boolean extractJsonBoolean(final String json, final String key, final boolean defaultValue) {
        if (json == null || key == null) return defaultValue;
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return defaultValue;
        int colonIdx = json.indexOf(':', idx + search.length());
        if (colonIdx < 0) return defaultValue;
        int startIdx = colonIdx + 1;
        while (startIdx < json.length() && Character.isWhitespace(json.charAt(startIdx))) startIdx++;
        // Only the bare literals true and false count. A quoted "true" or any other value gives
        // the default.
        if (json.startsWith("true", startIdx)) return true;
        if (json.startsWith("false", startIdx)) return false;
        return defaultValue;
    }
    
    /**
     * Extract JSON double value
     */
    private static double extractJsonDouble(final String json, final String key, final double defaultValue) {
        if (json == null || key == null) return defaultValue;
        String search = "\"" + key + "\"";
        int idx = json.indexOf(search);
        if (idx < 0) return defaultValue;
        int colonIdx = json.indexOf(':', idx + search.length());
        if (colonIdx < 0) return defaultValue;
        int startIdx = colonIdx + 1;
        while (startIdx < json.length() && Character.isWhitespace(json.charAt(startIdx))) startIdx++;
        int endIdx = startIdx;
        // The scan accepts only digits, '.' and '-'. For example, "0.85" gives 0.85, and "1e-3"
        // stops at 'e' and gives 1.0. Text like "-" or "1.2.3" fails to parse and returns the
        // default.
        while (endIdx < json.length() && (Character.isDigit(json.charAt(endIdx)) || json.charAt(endIdx) == '.' || json.charAt(endIdx) == '-')) {
            endIdx++;
        }
        if (endIdx > startIdx) {
            try {
                return Double.parseDouble(json.substring(startIdx, endIdx));
            } catch (Exception ignored) {}
        }
        return defaultValue;
    }

}
