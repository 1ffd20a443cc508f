package com.company;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.java.sampler.JSR223Sampler;
import org.apache.jmeter.samplers.SampleListener;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jmeter.visualizers.gui.AbstractVisualizer;

public class DCAIResultsVisualizer extends AbstractVisualizer implements SampleListener {

    private JTree jsonTree;
    private JTextField jsonPathField;
    private JEditorPane jsonValuePane;

    /**
     * Snapshot of one SampleResult for the list. from() turns every null string into "".
     */
    private static class SampleEntry {
        final String label;
        final boolean success;
        final String responseCode;
        final String responseMessage;
        final String timeText;
        final String requestHeaders;
        final String requestBody;
        final String responseHeaders;
        final String responseBody;

        SampleEntry(String label, boolean success, String responseCode, String responseMessage, String timeText,
                    String requestHeaders, String requestBody, String responseHeaders, String responseBody) {
            this.label = label;
            this.success = success;
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.timeText = timeText;
            this.requestHeaders = requestHeaders;
            this.requestBody = requestBody;
            this.responseHeaders = responseHeaders;
            this.responseBody = responseBody;
        }

        static SampleEntry from(SampleResult sr) {
            String label = safe(sr.getSampleLabel());
            boolean success = sr.isSuccessful();
            String code = safe(sr.getResponseCode());
            String msg = safe(sr.getResponseMessage());
            // Start time is shown in the JVM's default zone with millisecond precision.
            String time = Instant.ofEpochMilli(sr.getStartTime())
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));

            String reqHeaders = normalizeNewlines(safe(sr.getRequestHeaders()));
            String reqBody = safe(sr.getSamplerData());

            String combinedReq = (reqHeaders.isEmpty() ? "" : ("[Headers]\n" + reqHeaders + "\n")) +
                    (reqBody.isEmpty() ? "" : ("[Body / Data]\n" + reqBody));

            String respHeaders = normalizeNewlines(safe(sr.getResponseHeaders()));
            String respBody = safe(sr.getResponseDataAsString());
            return new SampleEntry(label, success, code, msg, time, reqHeaders, reqBody, respHeaders, respBody);
        }

        private static String safe(String s) {
            return s == null ? "" : s;
        }

        private static String normalizeNewlines(String s) {
            if (s == null) return "";
            // CRLF must be replaced before a lone CR. The other order would turn each CRLF into
            // two newlines. Example: "A\r\nB\rC" becomes "A\nB\nC".
            return s.replace("\r\n", "\n").replace('\r', '\n');
        }

        @Override
        public String toString() {
            // The date part "yyyy-MM-dd " is 11 characters, so this keeps only the HH:mm:ss.SSS
            // time. It relies on timeText always using the pattern set in from().
            return String.format("%s - %s (%s)", timeText.substring(11), label, responseCode);
        }
    }

    /**
     * True only when "dcai.account.api" is set to a non-blank value. A failing lookup is treated
     * as unset.
     */
    private boolean hasDispatchCredentials() {
        try {
            String account = JMeterUtils.getProperty("dcai.account.api");
            return account != null && !account.trim().isEmpty();
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Builds the plain-text error report from status lines, failure details for failed samples
     * only, the script if one is found, and then the request and response sections. Each section
     * is skipped when empty. Headers and request body go through the cookie filters unless
     * shouldIncludeCookiesInCarrie() returns true.
     */
    private String buildScriptContext(SampleEntry e) {
        StringBuilder sb = new StringBuilder();
        sb.append("ERROR ANALYSIS:\n");
        sb.append("Sample: ").append(e.label).append("\n");
        sb.append("Status: ").append(e.success ? "SUCCESS" : "FAILED").append("\n");
        sb.append("Response Code: ").append(e.responseCode).append("\n");
        sb.append("Response Message: ").append(e.responseMessage).append("\n");
        sb.append("Time: ").append(e.timeText).append("\n");

        if (!e.success) {
            sb.append("\nFAILURE DETAILS:\n");
            sb.append("Error: ").append(e.responseMessage).append("\n");
            if (e.responseCode != null && !e.responseCode.isEmpty()) {
                sb.append("HTTP Status: ").append(e.responseCode).append("\n");
            }
        }

        // Try to extract the script from the request body or sampler configuration
        String script = extractScriptFromRequest(e);
        if (script != null && !script.trim().isEmpty()) {
            sb.append("\nBROKEN SCRIPT:\n");
            sb.append("```groovy\n").append(script).append("\n```\n");
        }

        if (e.requestHeaders != null && !e.requestHeaders.trim().isEmpty()) {
            sb.append("\nREQUEST HEADERS:\n");
            String hdrs = e.requestHeaders;
            if (!shouldIncludeCookiesInCarrie()) {
                hdrs = stripCookieHeaders(hdrs);
            }
            sb.append(hdrs).append("\n");
        }

        if (e.requestBody != null && !e.requestBody.trim().isEmpty()) {
            sb.append("\nREQUEST BODY:\n");
            String body = e.requestBody;
            if (!shouldIncludeCookiesInCarrie()) {
                body = stripCookieLinesFromSamplerData(body);
            }
            // The request body is capped at 10000 characters, followed by a marker.
            if (body.length() > 10000) {
                body = body.substring(0, 10000) + "\n... [truncated]";
            }
            sb.append(body).append("\n");
        }

        // Only isEmpty is checked here, so a whitespace-only response body is still included,
        // unlike the request sections.
        if (e.responseBody != null && !e.responseBody.isEmpty()) {
            String body = e.responseBody;
            // The response body is capped at 2000 characters, and the marker reports the original
            // length. A 5000-char body becomes its first 2000 chars followed by "full length: 5000
            // chars".
            if (body.length() > 2000) {
                body = body.substring(0, 2000) + "\n... [truncated, full length: " + e.responseBody.length() + " chars]";
            }
            sb.append("\nRESPONSE BODY:\n");
            sb.append(body).append("\n");
        }

        if (e.responseHeaders != null && !e.responseHeaders.isEmpty()) {
            sb.append("\nRESPONSE HEADERS:\n");
            String hdrs = e.responseHeaders;
            if (!shouldIncludeCookiesInCarrie()) {
                hdrs = stripCookieHeaders(hdrs);
            }
            sb.append(hdrs).append("\n");
        }

        return sb.toString();
    }

    /**
     * Attempts to extract a Groovy script from the sample result.
     * Looks for script content in various possible locations:
     * - Request body if it contains Groovy code
     * - JSR223 Sampler configuration in the test tree
     */
    private String extractScriptFromRequest(SampleEntry e) {
        // Sources are tried in order: the body itself when it looks like Groovy, then a "script"
        // field in a JSON body, then the JSR223 sampler in the test tree. Any failure in the tree
        // lookup yields null.
        if (e.requestBody != null && !e.requestBody.trim().isEmpty()) {
            // Check if request body looks like a Groovy script
            String body = e.requestBody.trim();
            if (isLikelyGroovyScript(body)) {
                return body;
            }

            // Try to extract from JSON if the body is JSON-encoded
            String fromJson = extractScriptFromJson(body);
            if (fromJson != null && !fromJson.trim().isEmpty()) {
                return fromJson;
            }
        }

        // Try to find the JSR223 Sampler script from the test tree
        try {
            JMeterTreeNode node = findJSR223SamplerForEntry(e);
            if (node != null && node.getTestElement() instanceof JSR223Sampler) {
                JSR223Sampler sampler = (JSR223Sampler) node.getTestElement();
                String script = sampler.getScript();
                if (script != null && !script.trim().isEmpty()) {
                    return script.trim();
                }
            }
        } catch (Exception ignored) {
            // Ignore
        }

        return null;
    }

    private boolean isLikelyGroovyScript(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        // Binding names are matched ignoring case, while keywords and "${" must match exactly. A
        // single hit is enough, so any text containing e.g. "log." counts as a script.
        String lower = text.toLowerCase();
        return lower.contains("vars.") ||
               lower.contains("props.") ||
               lower.contains("log.") ||
               lower.contains("prev.") ||
               lower.contains("sampler.") ||
               lower.contains("ctx.") ||
               text.contains("${") ||
               text.contains("import ") ||
               text.contains("def ") ||
               text.contains("return ");
    }

    private String extractScriptFromJson(String json) {
        if (json == null || !json.trim().startsWith("{")) {
            return null;
        }
        try {
            // Simple extraction of the "script" string value
            int scriptIdx = json.indexOf("\"script\"");
            if (scriptIdx < 0) return null;
            
            int colonIdx = json.indexOf(":", scriptIdx);
            if (colonIdx < 0) return null;
            
            int startQuote = json.indexOf("\"", colonIdx + 1);
            if (startQuote < 0) return null;
            
            // Find end of string (handle escaped quotes)
            int endQuote = startQuote + 1;
            boolean escaped = false;
            // If no closing quote is found, endQuote reaches the end and everything after the
            // opening quote is taken.
            while (endQuote < json.length()) {
                char c = json.charAt(endQuote);
                if (c == '"' && !escaped) {
                    break;
                }
                // A backslash escapes only the next character, so a backslash that was itself
                // escaped does not escape the quote. In the JSON text "a\\" the closing quote
                // still ends the value.
                escaped = (c == '\\' && !escaped);
                endQuote++;
            }
            
            // An empty value ("script":"") yields null here.
            if (endQuote > startQuote + 1) {
                String script = json.substring(startQuote + 1, endQuote);
                // Unescape the JSON string
                script = script.replace("\\\"", "\"")
                               .replace("\\n", "\n")
                               .replace("\\t", "\t")
                               .replace("\\\\", "\\");
                return script.trim();
            }
        } catch (Exception ignored) {
            // Ignore parsing errors
        }
        return null;
    }

    /**
     * Builds a Markdown prompt asking for cause and fix, followed by the sample data. With compact
     * set, the response part is cut to 4000 characters.
     */
    private String buildContext(SampleEntry e, boolean compact) {
        StringBuilder sb = new StringBuilder();
        sb.append("# JMeter Error Analysis\n\n");
        sb.append("Analyze this JMeter sample failure and provide:\n\n");
        sb.append("## Cause\n");
        sb.append("The most likely root cause\n\n");
        sb.append("## Fix\n");
        sb.append("Specific steps to resolve the issue\n\n");
        sb.append("---\n\n");

        sb.append("**Sample:** ").append(e.label).append("\n");
        sb.append("**Time:** ").append(e.timeText).append("\n");
        sb.append("**Success:** ").append(e.success).append("\n");
        sb.append("**Response Code:** ").append(e.responseCode).append("\n");
        sb.append("**Response Message:** ").append(e.responseMessage).append("\n\n");

        if (e.requestHeaders != null && !e.requestHeaders.trim().isEmpty()) {
            sb.append("## Request Headers\n");
            String hdrs = e.requestHeaders;
            if (!shouldIncludeCookiesInCarrie()) {
                hdrs = stripCookieHeaders(hdrs);
            }
            sb.append("```\n").append(hdrs).append("\n```\n\n");
        }
        if (e.requestBody != null && !e.requestBody.trim().isEmpty()) {
            sb.append("## Request Body\n");
            String body = e.requestBody;
            if (!shouldIncludeCookiesInCarrie()) {
                body = stripCookieLinesFromSamplerData(body);
            }
            sb.append("```\n").append(body).append("\n```\n\n");
        }

        String respHeaders = (e.responseHeaders == null ? "" : e.responseHeaders);
        if (!shouldIncludeCookiesInCarrie()) {
            respHeaders = stripCookieHeaders(respHeaders);
        }
        // from() never leaves responseBody null, so the Response Body block is always present,
        // even when it is empty.
        String resp = (respHeaders.isEmpty() ? "" : ("**Response Headers:**\n```\n" + respHeaders + "\n```\n\n")) +
                (e.responseBody == null ? "" : ("**Response Body:**\n```\n" + e.responseBody + "\n```"));
        // The 4000 limit covers headers, body and their markup together, measured after cookie
        // stripping.
        if (compact && resp.length() > 4000) {
            resp = resp.substring(0, 4000) + "\n\n*[Response truncated for auto-analysis]*";
            sb.append("## Response (truncated)\n").append(resp);
        } else {
            sb.append("## Response\n").append(resp);
        }
        return sb.toString();
    }

    /**
     * A result counts as a transaction aggregate only if it has sub-results and it either starts
     * with the transaction message or has no request headers, sampler data, response headers or
     * response data. Any exception means it is not an aggregate.
     */
    private static boolean isTransactionAggregate(SampleResult sr) {
        if (sr == null) return false;
        try {
            boolean hasSub = sr.getSubResults() != null && sr.getSubResults().length > 0;
            if (!hasSub) return false;
            String msg = SampleEntry.safe(sr.getResponseMessage());
            if (msg.startsWith("Number of samples in transaction")) return true;
            String reqH = SampleEntry.normalizeNewlines(SampleEntry.safe(sr.getRequestHeaders())).trim();
            String body = SampleEntry.safe(sr.getSamplerData()).trim();
            String respH = SampleEntry.normalizeNewlines(SampleEntry.safe(sr.getResponseHeaders())).trim();
            String resp = SampleEntry.safe(sr.getResponseDataAsString()).trim();
            return reqH.isEmpty() && body.isEmpty() && respH.isEmpty() && resp.isEmpty();
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static class SampleEntryRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;
        private static final String ICON_SIZE_PROP = "jmeter.tree.icons.size";
        private static final String DEFAULT_ICON_SIZE = "19x19";
        /**
         * Icons are loaded once per class. With default properties the success path resolves to
         * "vrt/19x19/security-high-2.png".
         */
        private static final ImageIcon imageSuccess = JMeterUtils.getImage(
                JMeterUtils.getPropDefault("viewResultsTree.success",
                        "vrt/" + JMeterUtils.getPropDefault(ICON_SIZE_PROP, DEFAULT_ICON_SIZE)
                                + "/security-high-2.png"));
        private static final ImageIcon imageFailure = JMeterUtils.getImage(
                JMeterUtils.getPropDefault("viewResultsTree.failure",
                        "vrt/" + JMeterUtils.getPropDefault(ICON_SIZE_PROP, DEFAULT_ICON_SIZE)
                                + "/security-low-2.png"));

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            // The same component is reused for every cell, and super resets font and foreground on
            // each call. The red colour therefore applies only to the cell being drawn, and the
            // icon must be cleared for other values.
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof SampleEntry) {
                SampleEntry se = (SampleEntry) value;
                setIcon(se.success ? imageSuccess : imageFailure);
                // De-emphasize: regular font for all samples
                try {
                    setFont(list.getFont().deriveFont(java.awt.Font.PLAIN));
                } catch (Exception ignore2) {}
                if (!se.success) {
                    // Failed samples are drawn in red even when selected, overriding the selection
                    // foreground.
                    try { setForeground(new Color(0xC6, 0x28, 0x28)); } catch (Exception ignore2) {}
                }
            } else {
                setIcon(null);
            }
            return c;
        }
    }

    // --- JSON Tree view ---

    private Object objectMapper;

    /**
     * Replaces the tree model in every case, so no tree from a previous sample remains. It shows a
     * placeholder without a Jackson mapper, "No JSON detected" for unusable bodies, and "Invalid
     * JSON" with the parser message on failure.
     */
    private void populateJsonTree(String responseBody) {
        if (jsonTree == null) return;
        if (objectMapper == null) {
            jsonTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("JSON viewer unavailable (jackson-databind not on classpath)")));
            return;
        }
        
        if (responseBody == null || responseBody.isEmpty()) {
            jsonTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("No JSON detected")));
            return;
        }
        // Only bodies whose very first character is '{' go on. A top-level array or leading
        // whitespace is reported as no JSON before extraction sees it.
        if (responseBody.charAt(0) != '{') {
            // Quick exit for obvious non-JSON content
            jsonTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("No JSON detected")));
            return;
        }
        String jsonText = extractJsonFromResponse(responseBody);
        if (!isLikelyJson(jsonText)) {
            jsonTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("No JSON detected")));
            return;
        }

        try {
            Object mapper = objectMapper;
            Object root;
            // Prefer Map conversion
            try {
                // Jackson is reached only through reflection on objectMapper. Binding to Map is
                // tried first; if that throws, readTree builds a JsonNode tree instead, and a
                // failure there reaches the outer catch.
                Method toMap = mapper.getClass().getMethod("readValue", String.class, Class.class);
                root = toMap.invoke(mapper, jsonText, Map.class);
                DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Response");
                buildJsonTreeFromPojo(root, rootNode, "$");
                jsonTree.setModel(new DefaultTreeModel(rootNode));
                expandTree(jsonTree, 2);
            } catch (Throwable tMap) {
                // Fallback to JsonNode
                Method readTree = mapper.getClass().getMethod("readTree", String.class);
                root = readTree.invoke(mapper, jsonText);
                DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Response");
                buildJsonTree(root, rootNode, "$");
                jsonTree.setModel(new DefaultTreeModel(rootNode));
                expandTree(jsonTree, 2);
            }
        } catch (Throwable ex) {
            jsonTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Invalid JSON: " + ex.getMessage())));
        }
    }

    /**
     * Uses the text after a line reading exactly "[Body]" (surrounding spaces ignored), unless
     * that line is the last one; otherwise it uses the whole text. Example: "[Headers]\nX:
     * 1\n[Body]\n{\"a\":1}" yields {"a":1}.
     */
    private String extractJsonFromResponse(String combined) {
        if (combined == null) return "";
        
        // First, try to find a [Body] section
        String[] lines = combined.split("\n", -1);
        int b = -1;
        for (int i = 0; i < lines.length; i++) {
            if ("[Body]".equals(lines[i].trim())) { b = i; break; }
        }
        if (b >= 0 && b + 1 < lines.length) {
            StringBuilder sb = new StringBuilder();
            for (int j = b + 1; j < lines.length; j++) {
                if (j > b + 1) sb.append('\n');
                sb.append(lines[j] == null ? "" : lines[j]);
            }
            return extractJsonSubstring(sb.toString().trim());
        }
        
        // If no [Body] section found, try to extract JSON directly from the content
        String trimmed = combined.trim();
        return extractJsonSubstring(trimmed);
    }

    /**
     * Returns the whole text when its first non-blank character is '{' or '[', and "" otherwise.
     * Anything after the JSON is kept.
     */
    private static String extractJsonSubstring(String text) {
        if (text == null) return "";
        int len = text.length();
        int start = 0;
        while (start < len && Character.isWhitespace(text.charAt(start))) start++;
        // Return the full content when it starts with a JSON object or array
        if (start < len && (text.charAt(start) == '{' || text.charAt(start) == '[')) {
            return text;
        }
        return "";
    }

    /**
     * Walks a Jackson JsonNode by reflection, building paths such as "$.a.b[0]" from the root "$".
     * Only object and array children are descended into. Leaves stay childless and show their
     * value when selected.
     */
    private void buildJsonTree(Object node, DefaultMutableTreeNode parent, String path) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Reflectively inspect Jackson JsonNode
        Class<?> nodeClass = node.getClass();
        Method isObject = nodeClass.getMethod("isObject");
        Method isArray = nodeClass.getMethod("isArray");
        Method isValueNode = nodeClass.getMethod("isValueNode");

        if ((Boolean) isObject.invoke(node)) {
            Method fieldNames = nodeClass.getMethod("fieldNames");
            Method getField = nodeClass.getMethod("get", String.class);
            Iterator<?> names = (Iterator<?>) fieldNames.invoke(node);
            while (names.hasNext()) {
                String name = String.valueOf(names.next());
                Object child = getField.invoke(node, name);
                String childPath = path.isEmpty() ? ("$." + name) : (path + "." + name);
                JsonTreeNode childNode = new JsonTreeNode(name, child, childPath);
                parent.add(childNode);
                if ((Boolean) isObject.invoke(child) || (Boolean) isArray.invoke(child)) {
                    buildJsonTree(child, childNode, childPath);
                }
            }
        } else if ((Boolean) isArray.invoke(node)) {
            Method size = nodeClass.getMethod("size");
            Method get = nodeClass.getMethod("get", int.class);
            int n = (Integer) size.invoke(node);
            for (int i = 0; i < n; i++) {
                Object child = get.invoke(node, i);
                String childPath = path + "[" + i + "]";
                JsonTreeNode childNode = new JsonTreeNode("[" + i + "]", child, childPath);
                parent.add(childNode);
                if ((Boolean) isObject.invoke(child) || (Boolean) isArray.invoke(child)) {
                    buildJsonTree(child, childNode, childPath);
                }
            }
        } else if ((Boolean) isValueNode.invoke(node)) {
            // Leaf handled on selection
        }
    }

    /**
     * Same walk over the Map/List form returned by readValue. Map keys are cast to String, and a
     * root that is neither Map nor List adds nothing.
     */
    private void buildJsonTreeFromPojo(Object node, DefaultMutableTreeNode parent, String path) {
        if (node instanceof Map) {
            Map<?,?> map = (Map<?,?>) node;
            for (Map.Entry<?,?> e : map.entrySet()) {
                String name = (String) e.getKey();
                Object child = e.getValue();
                String childPath = path.isEmpty() ? ("$." + name) : (path + "." + name);
                JsonTreeNode childNode = new JsonTreeNode(name, child, childPath);
                parent.add(childNode);
                if (child instanceof Map || child instanceof List) {
                    buildJsonTreeFromPojo(child, childNode, childPath);
                }
            }
        } else if (node instanceof List) {
            List<?> list = (List<?>) node;
            for (int i = 0; i < list.size(); i++) {
                Object child = list.get(i);
                String childPath = path + "[" + i + "]";
                JsonTreeNode childNode = new JsonTreeNode("[" + i + "]", child, childPath);
                parent.add(childNode);
                if (child instanceof Map || child instanceof List) {
                    buildJsonTreeFromPojo(child, childNode, childPath);
                }
            }
        }
    }

    private static class JsonTreeNode extends DefaultMutableTreeNode {
        private final Object jsonValue;
        private final String jsonPath;

        public JsonTreeNode(String name, Object jsonValue, String path) {
            super(name);
            this.jsonValue = jsonValue;
            this.jsonPath = path;
        }

        public String getJsonPath() { return jsonPath; }
        public Object getJsonValue() { return jsonValue; }

        /**
         * The label uses JsonNode methods. Nodes from the Map/List form lack them, so getMethod
         * throws and only the key is shown; a JSON null value also falls back to the key.
         */
        @Override
        public String toString() {
            String key = String.valueOf(getUserObject());
            try {
                Class<?> c = jsonValue.getClass();
                Method isValue = c.getMethod("isValueNode");
                Method isArr = c.getMethod("isArray");
                Method isObj = c.getMethod("isObject");
                if ((Boolean) isValue.invoke(jsonValue)) {
                    // Show key: value
                    Method asText = c.getMethod("asText");
                    String val = String.valueOf(asText.invoke(jsonValue));
                    // Long values are cut to 50 characters: the first 47 plus "...".
                    if (val.length() > 50) val = val.substring(0, 47) + "...";
                    return key + ": " + val;
                } else if ((Boolean) isArr.invoke(jsonValue)) {
                    Method size = c.getMethod("size");
                    int s = (Integer) size.invoke(jsonValue);
                    return key + " [" + s + "]";
                } else if ((Boolean) isObj.invoke(jsonValue)) {
                    Method size = c.getMethod("size");
                    int s = (Integer) size.invoke(jsonValue);
                    return key + " {" + s + "}";
                } else {
                    return key;
                }
            } catch (Throwable t) {
                return key;
            }
        }
    }

    /**
     * Assumes jsonPathField exists whenever jsonTree does.
     */
    private void updateJsonPath() {
        if (jsonTree == null) return;
        
        TreePath tp = jsonTree.getSelectionPath();
        if (tp == null) {
            jsonPathField.setText("");
            return;
        }
        
        // The root "Response" node is a plain DefaultMutableTreeNode, so selecting it clears the
        // path field.
        Object last = tp.getLastPathComponent();
        if (last instanceof JsonTreeNode) {
            JsonTreeNode n = (JsonTreeNode) last;
            jsonPathField.setText(n.getJsonPath());
        } else {
            jsonPathField.setText("");
        }
    }

    private void updateJsonValuePane() {
        if (jsonTree == null || jsonValuePane == null) return;
        TreePath tp = jsonTree.getSelectionPath();
        if (tp == null) {
            jsonValuePane.setText("<html><body style='margin:6px;'><i>Select a node to view its JSON</i></body></html>");
            return;
        }
        Object last = tp.getLastPathComponent();
        if (!(last instanceof JsonTreeNode)) {
            jsonValuePane.setText("<html><body style='margin:6px;'><i>Select a node to view its JSON</i></body></html>");
            return;
        }
        JsonTreeNode n = (JsonTreeNode) last;
        String html;
        try {
            String pretty = toPrettyJson(n.getJsonValue());
            // Escaping stops characters such as < and & in the JSON from being read as HTML by the
            // pane.
            html = "<html><body style='margin:6px;'><pre>" + escapeHtml(pretty) + "</pre></body></html>";
        } catch (Exception ignore) {
            String fallback = String.valueOf(n.getJsonValue());
            html = "<html><body style='margin:6px;'><pre>" + escapeHtml(fallback) + "</pre></body></html>";
        }
        jsonValuePane.setText(html);
    }

}
