/*
 * Builds a JSON request naming an agent, a mode, a prompt and a context map, posts it to
 * ApiConfig's dispatch endpoint with the default auth header, and turns the reply into an
 * AgentResult. dispatch returns a result rather than throwing. A non-2xx status, a reply whose ok
 * is not true, and any exception along the way each pass through failure, which fills only the
 * error. On success both text and raw are filled as strings, so callers read text and fall back to
 * raw.
 */
package com.company;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a prompt to one of the backend's agents (Carrie, George, the chat) through the dispatch
 * endpoint. Every failure, a missing API key included, comes back as a result with ok=false.
 */
public final class AgentDispatcher {
    private static final Logger LOG = LoggerFactory.getLogger(AgentDispatcher.class);
    /**
     * Shared by all calls; it is used only to write the request map and read reply trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private AgentDispatcher() {}

    /** Why a dispatch failed, with the backend's trace id when it sent one. */
    public static final class AgentError {
        public final String message;
        public final String trace;

        AgentError(String message, String trace) {
            this.message = message;
            this.trace = trace;
        }
    }

    /** The agent's reply: text for the chat, raw for the structured answer. */
    public static final class AgentResult {
        /**
         * True only on the success path; when false, text and raw are null and error is set.
         */
        public final boolean ok;
        public final String text;
        public final String raw;
        /**
         * Null on success.
         */
        public final AgentError error;

        AgentResult(boolean ok, String text, String raw, AgentError error) {
            this.ok = ok;
            this.text = text;
            this.raw = raw;
            this.error = error;
        }
    }

    /**
     * Fixed agent "carrie" in mode "SORT"; prompt and context pass through unchanged.
     */
    public static AgentResult dispatchCarrieSort(String prompt, Map<String, Object> ctx) {
        return dispatch("carrie", "SORT", prompt, ctx);
    }

    /**
     * POSTs {"agent","mode","prompt","context"} and reads {"ok":true,"text","raw"} or
     * {"ok":false,"error":{"message","trace"}}.
     */
    public static AgentResult dispatch(String agent, String mode, String prompt, Map<String, Object> ctx) {
        try {
            // Read inside the try, so a missing key thrown here becomes an ok=false result through
            // the catch below.
            String apiKey = ApiConfig.getApiKey();
            // LinkedHashMap keeps the JSON keys in the order agent, mode, prompt, context.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("agent", agent);
            body.put("mode", mode);
            body.put("prompt", prompt);
            // A null context is sent as an empty object {} rather than JSON null.
            body.put("context", ctx == null ? new LinkedHashMap<String, Object>() : ctx);
            // The whole exchange may take up to 120 seconds; the client below allows only 10
            // seconds to connect.
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(ApiConfig.getDispatchEndpoint()))
                    .timeout(Duration.ofSeconds(120))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body), StandardCharsets.UTF_8));
            ApiConfig.applyDefaultAuthHeader(builder, apiKey);
            // A fresh client is built for each call, so no connection state is shared between
            // dispatches.
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                    .send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                // The raw body is kept in the message, so a refused key yields text containing
                // "HTTP 401". Such failures carry no trace.
                return failure("Agent request failed (HTTP " + response.statusCode() + "): " + response.body(), null);
            }
            JsonNode reply = MAPPER.readTree(response.body());
            // A missing or false ok counts as failure. Without error.message the text "Agent
            // request failed" is used, and without error.trace the trace stays null.
            if (!reply.path("ok").asBoolean(false)) {
                JsonNode error = reply.path("error");
                return failure(error.path("message").asText("Agent request failed"), error.path("trace").asText(null));
            }
            // get returns null for an absent field, which textOf passes on as null.
            return new AgentResult(true, textOf(reply.get("text")), textOf(reply.get("raw")), null);
        } catch (Exception e) {
            LOG.warn("Dispatch to agent {} failed: {}", agent, e.getMessage());
            // Some exceptions carry no message; toString then gives at least the class name, so
            // the message is never null.
            return failure(e.getMessage() != null ? e.getMessage() : e.toString(), null);
        }
    }

    /**
     * A string node yields its plain text, for example hi rather than "hi". An object or array
     * yields its JSON, for example {"a":1}. An absent field or JSON null yields null.
     */
    private static String textOf(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        return node.isTextual() ? node.asText() : node.toString();
    }

    private static AgentResult failure(String message, String trace) {
        return new AgentResult(false, null, null, new AgentError(message, trace));
    }
}
