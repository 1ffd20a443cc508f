package com.company;

import java.net.URI;
import java.net.http.HttpRequest;

import org.apache.jmeter.util.JMeterUtils;

/**
 * Centralized API configuration utility for DCAI API endpoints.
 * 
 * Provides consistent access to dispatch, billing, and core API URLs
 * with fallback to a default endpoint.
 */
public final class ApiConfig {
    private static final String DEFAULT_API_URL = "https://api.backend.example";
    /**
     * The same host as the API default. getDispatchEndpoint appends "/agent/dispatch" to it.
     */
    private static final String DEFAULT_TUNNEL_URL = "https://api.backend.example";
    
    /**
     * Not instantiable; all members are static.
     */
    private ApiConfig() {}
    
    /**
     * Gets the DCAI API key from JMeter properties.
     * 
     * @return API key string
     * @throws IllegalStateException if API key is not configured
     */
    public static String getApiKey() {
        String key = readApiKeyProperty();
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalStateException(
                "Missing required property: dcai.account.api\n" +
                "Please configure your DCAI API key in JMeter properties.\n" +
                "All backend operations require authentication."
            );
        }
        return key.trim();
    }
    
    /**
     * Reads API key property with null safety (for optional operations).
     * 
     * @return API key or null if not configured
     */
    public static String readApiKeyProperty() {
        // Any failure reading properties, errors included, is treated as an unset key, so callers
        // only ever see null or a trimmed non-blank value.
        try {
            String key = JMeterUtils.getProperty("dcai.account.api");
            if (key == null || key.trim().isEmpty()) return null;
            return key.trim();
        } catch (Throwable ignored) {
            return null;
        }
    }
    
    /**
     * Applies the configured auth header using the preferred mode.
     * Defaults to Authorization (Bearer) and honours dcai.billing.header.
     */
    public static void applyDefaultAuthHeader(HttpRequest.Builder builder, String apiKey) {
        applyAuthHeader(builder, getAuthHeaderName(), apiKey);
    }

    /**
     * Applies authentication using the specified header name, normalising
     * Authorization headers to the Bearer scheme.
     */
    public static void applyAuthHeader(HttpRequest.Builder builder, String headerName, String apiKey) {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalStateException("API key cannot be null or empty when applying auth header");
        }
        String token = apiKey.trim();
        // Header names match case-insensitively but are sent in canonical spelling. Only
        // Authorization gets the "Bearer " prefix; every other header carries the bare token.
        if ("X-API-Key".equalsIgnoreCase(headerName)) {
            builder.header("X-API-Key", token);
        } else if ("Authorization".equalsIgnoreCase(headerName)) {
            builder.header("Authorization", "Bearer " + token);
        } else {
            builder.header(headerName, token);
        }
    }

    public static String getAuthHeaderName() {
        try {
            String configured = JMeterUtils.getProperty("dcai.billing.header");
            if (configured == null || configured.trim().isEmpty()) {
                return "Authorization";
            }
            // Known names are canonicalised and any other name is passed through trimmed. Unset,
            // blank or unreadable values fall back to Authorization.
            String trimmed = configured.trim();
            if ("authorization".equalsIgnoreCase(trimmed)) {
                return "Authorization";
            }
            if ("x-api-key".equalsIgnoreCase(trimmed)) {
                return "X-API-Key";
            }
            return trimmed;
        } catch (Throwable ignored) {
            return "Authorization";
        }
    }

    /**
     * Gets the base URL for billing API endpoints.
     * Follows dcai.billing.baseUrl property or falls back to default.
     * 
     * @return Billing base URL
     */
    public static String getBillingBaseUrl() {
        String explicit = readProperty("dcai.billing.baseUrl");
        if (explicit != null) {
            return stripTrailingSlash(explicit) + "/api/billing";
        }
        String base = stripTrailingSlash(DEFAULT_API_URL);
        return base + "/api/billing";
    }
    
    /**
     * Gets the host base URL derived from the dispatch endpoint configuration.
     * 
     * @return Base REST URL (scheme://host)
     * @throws IllegalStateException if dispatch endpoint is invalid
     */
    public static String getDispatchBaseUrl() {
        String dispatchEndpoint = getDispatchEndpoint();
        try {
            URI uri = URI.create(dispatchEndpoint);
            String scheme = uri.getScheme();
            if (scheme == null || scheme.isEmpty()) {
                scheme = "https";
            }
            String authority = uri.getAuthority();
            if (authority == null || authority.isEmpty()) {
                throw new IllegalStateException("Dispatch endpoint missing authority: " + dispatchEndpoint);
            }
            // The inner IllegalStateException is also caught below and rethrown as "Invalid
            // dispatch endpoint", with the original as its cause.
            return scheme + "://" + authority.replaceAll("/$", "");
        } catch (Exception e) {
            throw new IllegalStateException("Invalid dispatch endpoint: " + dispatchEndpoint, e);
        }
    }
    
    /**
     * Gets the dispatch endpoint URL for agent/tool calls.
     * Resolves from JMeter properties in order of precedence:
     * 1. dcai.dispatch.tunnel.url
     * 2. dcai.dispatch.url
     * 3. default tunnel endpoint
     * 
     * @return Dispatch endpoint URL
     */
    public static String getDispatchEndpoint() {
        // The tunnel URL takes precedence even when dcai.dispatch.url is set. A configured value
        // that cannot be normalised throws instead of falling through to the next source.
        String tunnel = readProperty("dcai.dispatch.tunnel.url");
        if (tunnel != null) {
            String normalized = normalizeDispatchUrl(tunnel);
            if (normalized != null) {
                return normalized;
            }
            throw new IllegalStateException("Invalid dcai.dispatch.tunnel.url value: " + tunnel);
        }
        
        String dispatch = readProperty("dcai.dispatch.url");
        if (dispatch != null) {
            String normalized = normalizeDispatchUrl(dispatch);
            if (normalized != null) {
                return normalized;
            }
            throw new IllegalStateException("Invalid dcai.dispatch.url value: " + dispatch);
        }
        
        String fallback = normalizeDispatchUrl(DEFAULT_TUNNEL_URL);
        if (fallback == null) {
            throw new IllegalStateException("Default tunnel endpoint is invalid");
        }
        return fallback;
    }
    
    /**
     * Gets the base URL for core API endpoints.
     * Follows dcai.api.baseUrl property or falls back to default.
     * 
     * @return Core API base URL
     */
    public static String getApiBaseUrl() {
        String explicit = readProperty("dcai.api.baseUrl");
        if (explicit != null) {
            return stripTrailingSlash(explicit);
        }
        return stripTrailingSlash(DEFAULT_API_URL);
    }
    
    // Private helper methods
    
    private static String readProperty(String key) {
        // Blank values count as unset, so callers fall back to their defaults.
        try {
            String value = JMeterUtils.getProperty(key);
            if (value == null) return null;
            value = value.trim();
            return value.isEmpty() ? null : value;
        } catch (Throwable ignored) {
            return null;
        }
    }
    
    private static String normalizeDispatchUrl(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        String trimmed = url.trim();
        if (trimmed.contains("/agent/dispatch")) {
            return trimmed;
        }
        String base = trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
        return base + "/agent/dispatch";
    }

    private static String stripTrailingSlash(String url) {
        if (url == null) return null;
        String trimmed = url.trim();
        if (trimmed.endsWith("/")) {
            return trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
