package com.company;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.java.sampler.JSR223Sampler;
import org.apache.jmeter.samplers.SampleListener;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jmeter.visualizers.gui.AbstractVisualizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DCAIResultsVisualizer extends AbstractVisualizer implements SampleListener {
    private static final Logger log = LogManager.getLogger(DCAIResultsVisualizer.class);
    private JList<SampleEntry> sampleList;
    private JTextArea requestHeadersArea;
    private JTextArea requestBodyArea;
    private JEditorPane responseHeadersPane;
    private JPanel regexSelectorPanel;
    private JTabbedPane responseTabs;
    private JTree jsonTree;
    private JScrollPane jsonTreeScrollPane;
    private JTextField jsonPathField;
    private JButton copyPathButton;
    private Object objectMapper;
    private JEditorPane jsonValuePane;
    private JCheckBox sendErrorsCheckbox;
    private JCheckBox includeCookiesCheckbox;
    private volatile SampleEntry currentSelectedEntry;             // track current JList selection
    private volatile String cachedJsonSource;
    private volatile DefaultMutableTreeNode cachedJsonTree;
    private volatile Thread jsonParseThread;
    /**
     * Incremented on every selection change. Asynchronous work keeps the value it started with and
     * drops its result once the counter has moved on.
     */
    private final AtomicLong selectionSeq = new AtomicLong(0L);
    private volatile long lastRegexUpdateSeq = -1L;
    private volatile int lastRegexHash = 0;
    private volatile boolean regexTabInitialized = false;
    private Timer regexUpdateTimer;
    private volatile String pendingRegexText = null;
    private volatile long pendingRegexSeq = -1L;

    private void onSelectionChanged() {
        long t0 = System.currentTimeMillis();
        SampleEntry entry = sampleList.getSelectedValue();
        // Bumped before any update, even when the selection becomes empty, so pending JSON parses
        // and regex updates for the previous entry become stale.
        long selectionVersion = selectionSeq.incrementAndGet(); // bump selection version
        currentSelectedEntry = entry;
        
        // With no selection the text areas are cleared, while the JSON tree keeps its last model.
        if (entry == null) {
            requestHeadersArea.setText("");
            requestBodyArea.setText("");
            responseHeadersPane.setText("<html><body></body></html>");
            updateRegexSelectorText("");
            return;
        }

        // Always update the request and response header regions
        long t1 = System.currentTimeMillis();
        requestHeadersArea.setText(entry.requestHeaders);
        requestBodyArea.setText(entry.requestBody);
        long t2 = System.currentTimeMillis();
        setResponseHeadersHtml(entry);
        long t3 = System.currentTimeMillis();
        
        // Debug: Check JSON viewer state
        try {
            log.info("=== JSON Viewer Debug ===");
            log.info("ObjectMapper available: {}", objectMapper != null);
            if (entry.responseBody != null) {
                // At most the first 80 characters are logged, with line breaks flattened so the
                // log entry stays on one line.
                String snippet = entry.responseBody.length() > 80 ? entry.responseBody.substring(0,80) : entry.responseBody;
                log.info("Response body length: {}", entry.responseBody.length());
                log.info("Response starts with: {}", snippet.replace('\n',' ').replace('\r',' '));
            }
        } catch (Exception e) { }

        // Only update JSON if JSON tab is the active tab to avoid blocking selection
        if (isJsonTabActive()) {
            long ts = System.currentTimeMillis();
            lazyPopulateJsonForSelection(entry, selectionVersion); // version-aware long op
            long te = System.currentTimeMillis();
            try { log.info("Perf(JSON lazy): {} ms", (te - ts)); } catch (Exception ignore) { }
        }
        
        // Regex Selector: load response text (debounced, version-controlled)
        String responseText = entry.responseBody == null ? "" : entry.responseBody;
        long reStart = System.currentTimeMillis();
        // When the regex tab is hidden, nothing is scheduled for this entry.
        if (isRegexTabActive()) {
            scheduleRegexUpdate(responseText, selectionVersion);
        }
        long reEnd = System.currentTimeMillis();
        try {
            log.info("Perf(Selection): total={}ms, setReq={}ms, headersHtml={}ms, regexUpdate={}ms, bodySize={} chars",
                (System.currentTimeMillis() - t0),
                (t2 - t1), (t3 - t2), (reEnd - reStart),
                (responseText == null ? 0 : responseText.length()));
        } catch (Exception ignore2) { }
        
        // Debug: Check tree state after update
        try {
            if (jsonTree != null && jsonTree.getModel() != null) {
                Object rootObj = jsonTree.getModel().getRoot();
                if (rootObj != null) {
                    String rootStr = rootObj.toString();
                    log.info("Tree root: {}", rootStr);
                }
            }
            log.info("=========================");
        } catch (Exception e) { }
        
        // Scroll to top
        requestHeadersArea.setCaretPosition(0);
        requestBodyArea.setCaretPosition(0);
        responseHeadersPane.setCaretPosition(0);
    }

    /**
     * The tab is matched by its title, so renaming "Regex Selector" stops regex updates.
     */
    private boolean isRegexTabActive() {
        try {
            if (responseTabs == null) return false;
            int idx = responseTabs.getSelectedIndex();
            return idx >= 0 && "Regex Selector".equals(responseTabs.getTitleAt(idx));
        } catch (Exception e) { return false; }
    }

    /**
     * Debounce: each call replaces the pending text and restarts one shared 120 ms one-shot timer,
     * so a burst of selection changes applies only the last text. The timer fires on the event
     * dispatch thread.
     */
    private void scheduleRegexUpdate(String text, long selectionVersion) {
        try {
            pendingRegexText = (text == null) ? "" : text;
            pendingRegexSeq = selectionVersion;
            if (regexUpdateTimer == null) {
                // 120ms debounce delay
                regexUpdateTimer = new Timer(120, evt -> {
                    try {
                        if (pendingRegexText == null) return;
                        // Dropped if another selection happened after scheduling.
                        if (pendingRegexSeq != selectionSeq.get()) return; // stale
                        if (!isRegexTabActive()) return; // tab not visible anymore
                        String toApply = pendingRegexText;
                        // Cleared so a later timer fire with no new text does nothing.
                        pendingRegexText = null;
                        updateRegexSelectorText(toApply);
                        // Update change detection state
                        lastRegexHash = stableHash(toApply);
                        lastRegexUpdateSeq = selectionSeq.get();
                    } catch (Exception ignore) { }
                });
                regexUpdateTimer.setRepeats(false);
            }
            // (Re)start debounce
            if (regexUpdateTimer.isRunning()) regexUpdateTimer.stop();
            regexUpdateTimer.start();
        } catch (Exception ignore) { }
    }

    /**
     * Skips only texts of at least 100,000 characters whose hash equals the last applied one for
     * the current selection version. Shorter texts are always applied.
     */
    private boolean shouldSkipRegexUpdate(String text) {
        try {
            if (text == null) return false;
            // Only skip if extremely large and identical hash for same seq
            if (text.length() < 100_000) return false;
            int h = stableHash(text);
            return (lastRegexUpdateSeq == selectionSeq.get() && h == lastRegexHash);
        } catch (Exception e) { return false; }
    }

    /**
     * Gives the same value as a plain 31-multiplier polynomial over every character; the chunking
     * does not change it. The length is mixed in last, and overflow wraps. Example "ab": 1 → 128 →
     * 4066, then 4066*31+2 = 126048.
     */
    private int stableHash(String s) {
        int h = 1;
        int step = 1024; // chunk size
        for (int i = 0; i < s.length(); i += step) {
            int end = Math.min(i + step, s.length());
            for (int j = i; j < end; j++) {
                h = 31 * h + s.charAt(j);
            }
        }
        // Also mix length to reduce collision probability
        h = 31 * h + s.length();
        return h;
    }

    /**
     * Matched by title like the regex tab; renaming "JSON Viewer" stops JSON loading on selection.
     */
    private boolean isJsonTabActive() {
        try {
            if (responseTabs == null) return false;
            int idx = responseTabs.getSelectedIndex();
            return idx >= 0 && "JSON Viewer".equals(responseTabs.getTitleAt(idx));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the JSON tab lazily and swaps it in for the component at index. It does nothing once
     * both the tree and the value pane exist. A failure leaves the existing component in place.
     */
    private void ensureJsonTabInitialised(JTabbedPane tabs, int index) {
        try {
            if (jsonTree != null && jsonValuePane != null) return;
            // Create nested JSON viewer
            jsonTree = new JTree();
            // With the root hidden, the top-level keys show as the first level.
            jsonTree.setRootVisible(false);
            jsonTree.addTreeSelectionListener(new TreeSelectionListener() {
                @Override
                public void valueChanged(TreeSelectionEvent e) {
                    updateJsonPath();
                    updateJsonValuePane();
                }
            });

            jsonTreeScrollPane = new JScrollPane(jsonTree);

            JPanel pathPanel = new JPanel(new BorderLayout(4, 4));
            pathPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
            jsonPathField = new JTextField();
            jsonPathField.setEditable(false);
            try { Font f = UIManager.getFont("TextArea.font"); if (f != null) jsonPathField.setFont(f); } catch (Exception ignore) {}
            copyPathButton = new JButton("Copy Path");
            copyPathButton.addActionListener(ev -> copyJsonPathToClipboard());
            pathPanel.add(new JLabel("JSONPath:"), BorderLayout.WEST);
            pathPanel.add(jsonPathField, BorderLayout.CENTER);
            pathPanel.add(copyPathButton, BorderLayout.EAST);

            jsonValuePane = new JEditorPane();
            jsonValuePane.setEditable(false);
            jsonValuePane.setContentType("text/html");
            try {
                jsonValuePane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
                jsonValuePane.setFont(UIManager.getFont("TextArea.font"));
            } catch (Exception ignore) { }
            jsonValuePane.setText("<html><body style='margin:6px;'><i>Select a node to view its JSON</i></body></html>");
            JScrollPane valueScroll = new JScrollPane(jsonValuePane);

            JPanel left = new JPanel(new BorderLayout());
            left.add(valueScroll, BorderLayout.CENTER);
            // Keep path panel fixed at the bottom so it always remains visible
            left.add(pathPanel, BorderLayout.SOUTH);

            JSplitPane mid = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jsonTreeScrollPane, left);
            // The tree takes 60% of any extra height; the value pane and the path bar get the
            // rest.
            mid.setResizeWeight(0.6); // keep tree visible; maximize value area height

            // Top bar with JSONPath Extractor utility button
            JPanel root = new JPanel(new BorderLayout(6, 6));
            JPanel topBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
            JButton extractorBtn = createJsonExtractorButton();
            JLabel hint = new JLabel("Select JSON element");
            try { Font f2 = UIManager.getFont("TextArea.font"); if (f2 != null) hint.setFont(f2); } catch (Exception ignore) {}
            topBar.add(extractorBtn);
            topBar.add(hint);

            root.add(topBar, BorderLayout.NORTH);
            root.add(mid, BorderLayout.CENTER);

            tabs.setComponentAt(index, root);
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Builds the regex panel and installs it at index unless the flag is set and the panel exists.
     */
    private void ensureRegexTabInitialised(JTabbedPane tabs, int index) {
        try {
            if (regexTabInitialized && regexSelectorPanel != null) return;
            regexSelectorPanel = buildRegexSelectorTab();
            tabs.setComponentAt(index, regexSelectorPanel);
        } catch (Exception ex) {
            // ignore
        }
    }
    
    /**
     * Uses the current version, so the request is never stale when it starts.
     */
    private void lazyPopulateJsonForSelection(SampleEntry entry) {
        lazyPopulateJsonForSelection(entry, selectionSeq.get());
    }

    private void lazyPopulateJsonForSelection(SampleEntry entry, long selectionVersion) {
        try {
            long startAll = System.currentTimeMillis();
            final String body = entry.responseBody == null ? "" : entry.responseBody;

            // If selection changed before we start, abort early
            if (selectionVersion != selectionSeq.get()) return;

            // Use cached result if same content
            if (cachedJsonSource != null && cachedJsonSource.equals(body) && cachedJsonTree != null) {
                // Posted even when already on the event thread, so the model changes after the
                // current event, and only if still current.
                SwingUtilities.invokeLater(() -> {
                    if (selectionVersion != selectionSeq.get()) return; // stale
                    jsonTree.setModel(new DefaultTreeModel(cachedJsonTree));
                    expandTree(jsonTree, 2);
                });
                try { log.info("Perf(JSON lazy): cache-hit {} ms (len={})", (System.currentTimeMillis() - startAll), body.length()); } catch (Exception ignore) { }
                return;
            }

            // Cancel any previous parsing thread
            if (jsonParseThread != null && jsonParseThread.isAlive()) {
                try { jsonParseThread.interrupt(); } catch (Exception ignore) {}
            }

            // Start parsing in background
            jsonParseThread = new Thread(() -> {
                try {
                    if (Thread.currentThread().isInterrupted()) return;
                    long tDetectStart = System.currentTimeMillis();
                    final String cleaned = extractJsonFromResponse(body);
                    boolean looksJson = isLikelyJson(cleaned);
                    if (!looksJson) {
                        SwingUtilities.invokeLater(() -> {
                            if (selectionVersion != selectionSeq.get()) return; // stale
                            jsonTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("No JSON detected")));
                        });
                        try { log.info("Perf(JSON lazy): detect={}ms -> not JSON (len={})", (System.currentTimeMillis() - tDetectStart), body.length()); } catch (Exception ignore) { }
                        return;
                    }

                    // Show "Parsing..." state quickly
                    SwingUtilities.invokeLater(() -> {
                        if (selectionVersion != selectionSeq.get()) return; // stale
                        jsonTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Parsing JSON...")));
                    });

                    long tParseStart = System.currentTimeMillis();
                    DefaultMutableTreeNode parsedRoot;
                    try {
                        // Try POJO deserialization first
                        Class<?> mapClass = Map.class;
                        Object mapper = objectMapper;
                        Object pojo;
                        try {
                            // The mapper is used only through reflection. The body is read as a
                            // Map first, and any failure there falls back to readTree(String).
                            java.lang.reflect.Method readValueWithClass = mapper.getClass().getMethod("readValue", String.class, Class.class);
                            pojo = readValueWithClass.invoke(mapper, cleaned, mapClass);
                            parsedRoot = new DefaultMutableTreeNode("Response");
                            buildJsonTreeFromPojo(pojo, parsedRoot, "$");
                        } catch (Throwable pojoErr) {
                            // Fallback to JsonNode parse if POJO fails
                            java.lang.reflect.Method readTree = mapper.getClass().getMethod("readTree", String.class);
                            Object jsonNode = readTree.invoke(mapper, cleaned);
                            parsedRoot = new DefaultMutableTreeNode("Response");
                            buildJsonTree(jsonNode, parsedRoot, "$");
                        }
                    } catch (Throwable e) {
                        // Parse error
                        DefaultMutableTreeNode errNode = new DefaultMutableTreeNode("Invalid JSON: " + e.getMessage());
                        SwingUtilities.invokeLater(() -> jsonTree.setModel(new DefaultTreeModel(errNode)));
                        return;
                    }
                    long tParseEnd = System.currentTimeMillis();

                    // If thread has been interrupted meanwhile, skip updating
                    if (Thread.currentThread().isInterrupted()) return;

                    // Cache on success
                    cachedJsonSource = body;
                    final DefaultMutableTreeNode rootToSet = parsedRoot;
                    cachedJsonTree = rootToSet;

                    SwingUtilities.invokeLater(() -> {
                        if (selectionVersion != selectionSeq.get()) return; // stale
                        jsonTree.setModel(new DefaultTreeModel(rootToSet));
                        expandTree(jsonTree, 2);
                        try { log.info("Perf(JSON lazy): detect={}ms, parse={}ms, total={}ms (len={})", (tParseStart - tDetectStart), (tParseEnd - tParseStart), (System.currentTimeMillis() - startAll), body.length()); } catch (Exception ignore) { }
                    });
                } catch (Exception ignore) {
                    // ignore background failures
                }
            }, "json-parse-lazy");
            // Daemon, so a running parse does not keep the JVM alive.
            jsonParseThread.setDaemon(true);
            jsonParseThread.start();
        } catch (Exception ignore) {
            // ignore
        }
    }
    
    private boolean shouldAutoSendErrors() {
        return sendErrorsCheckbox != null && sendErrorsCheckbox.isSelected();
    }

    /**
     * Cookies are left out unless the checkbox exists and is ticked.
     */
    private boolean shouldIncludeCookiesInCarrie() {
        // Default to exclude cookies unless explicitly enabled
        return includeCookiesCheckbox != null && includeCookiesCheckbox.isSelected();
    }

    /**
     * Drops Cookie, Cookie2, Set-Cookie and Set-Cookie2 lines, matched case-insensitively and
     * allowing leading whitespace, and keeps other lines verbatim. Null gives "". Example: "A:
     * 1\nCookie: x\nB: 2" becomes "A: 1\nB: 2".
     */
    private static String stripCookieHeaders(String raw) {
        if (raw == null || raw.isEmpty()) return raw == null ? "" : raw;
        String[] lines = raw.split("\n", -1); // keep trailing empties
        StringBuilder sb = new StringBuilder(raw.length());
        for (String line : lines) {
            // Allow leading spaces/tabs before the header name, but exclude the line
            String safe = line == null ? "" : line;
            String trimmed = safe.trim();
            String lower = trimmed.toLowerCase();
            boolean dropCookie = lower.startsWith("cookie:") || lower.startsWith("cookie2:");
            boolean dropSetCookie = lower.startsWith("set-cookie:") || lower.startsWith("set-cookie2:");
            if (dropCookie || dropSetCookie) {
                // Skip this line when cookies are excluded
                continue;
            }
            // The separator is added only once the builder holds text, so leading empty lines are
            // lost while later blank lines stay.
            if (sb.length() > 0) sb.append('\n');
            sb.append(safe);
        }
        return sb.toString();
    }

    /**
     * Removes a "Cookie Data:" or "Cookies:" block: the heading and every following line until a
     * blank line or a new section. A blank terminator is dropped and a section line is kept. Any
     * "cookie:" line elsewhere is removed too. Example: "POST data:\nx\nCookie
     * Data:\na=1\n\nRequest Headers:" becomes "POST data:\nx\nRequest Headers:".
     */
    private static String stripCookieLinesFromSamplerData(String raw) {
        if (raw == null || raw.isEmpty()) return raw == null ? "" : raw;
        String[] lines = raw.split("\n", -1);
        StringBuilder sb = new StringBuilder(raw.length());
        boolean skippingCookieBlock = false;

        for (String line : lines) {
            String safe = line == null ? "" : line;
            String trimmed = safe.trim();
            String lower = trimmed.toLowerCase();

            // Detect start of a Cookie Data block (case-insensitive)
            if (lower.startsWith("cookie data:") || lower.startsWith("cookies:")) {
                skippingCookieBlock = true;
                continue;
            }

            // The pattern is tested against the lowercased line, so its lowercase method names
            // match request lines in any case.
            if (skippingCookieBlock) {
                // End the block when a new section begins
                if (!trimmed.isEmpty()
                    && !lower.startsWith("post data:")
                    && !lower.startsWith("put data:")
                    && !lower.startsWith("get data:")
                    && !lower.startsWith("request headers:")
                    && !lower.startsWith("response headers:")
                    && !lower.matches("^(get|post|put|delete|patch|head|options)\\s+https?://.*")) {
                    // Still inside cookie block
                    continue;
                } else {
                    // New section detected; stop skipping but handle current line below
                    skippingCookieBlock = false;
                    // The empty line that ends the block is dropped
                    if (trimmed.isEmpty()) {
                        continue;
                    }
                }
            }

            // Global removal of cookie lines (case-insensitive)
            if (lower.startsWith("cookie:")) {
                continue;
            }

            if (sb.length() > 0) sb.append('\n');
            sb.append(safe);
        }
        return sb.toString();
    }

    /**
     * Reads TESTSTART.MS from the JMeter properties, then from the system properties. Blank values
     * count as absent. It returns the trimmed text unparsed, or null.
     */
    private static String getCurrentTestStartMs() {
        try {
            // Prefer JMeter properties API
            String v = JMeterUtils.getProperty("TESTSTART.MS");
            if (v != null && !(v = v.trim()).isEmpty()) return v;
        } catch (Throwable ignore) {}
        try {
            String v = System.getProperty("TESTSTART.MS");
            v = v == null ? null : v.trim();
            return (v == null || v.isEmpty()) ? null : v;
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * True when the response message carries one of the script error markers, or when the sampler
     * found for the entry is a JSR223Sampler. Any exception gives false.
     */
    private boolean shouldSendToScript(SampleEntry entry) {
        try {
            // First check if response message contains script-related errors
            if (entry.responseMessage != null &&
                (entry.responseMessage.contains("javax.script.ScriptException") ||
                 entry.responseMessage.contains("groovy.lang.") ||
                 entry.responseMessage.contains("MissingPropertyException") ||
                 entry.responseMessage.contains("MissingMethodException"))) {
                try { log.info("[DCAIResultsVisualizer] Script error detected from response message: {}", entry.responseMessage); } catch (Exception ignore) {}
                return true;
            }
            
            // Fallback to sampler detection
            JMeterTreeNode sampler = findSamplerBySelectedEntry(entry);
            if (sampler == null) return false;
            Object testElement = sampler.getTestElement();
            return testElement instanceof JSR223Sampler;
        } catch (Exception e) {
            return false;
        }
    }

    /** Smart manual send: script errors -> script flow; otherwise normal API flow */
    private void sendSelectedSmart() {
        try { log.info("[TRACE] ENTER sendSelectedSmart"); } catch (Exception ignore) { }
        SampleEntry sel = sampleList.getSelectedValue();
        if (sel == null) return;
        // Capture intended target config by stable label to enforce precise insertion later
        try {
            GeminiSidePanel.setPendingInsertTargetLabel(sel.label);
            // For scripts, find the JSR223 sampler that actually contains the script
            JMeterTreeNode target = shouldSendToScript(sel) ? findJSR223SamplerForEntry(sel) : findSamplerBySelectedEntry(sel);
            if (target != null) {
                GeminiSidePanel.setPendingInsertTargetNode(target);
                try {
                    log.info("[DCAIResultsVisualizer] Manual selection target: {} (node captured, type={})",
                             sel.label, ((Object) target.getTestElement()).getClass().getSimpleName());
                } catch (Exception ignore) { }
            }
        } catch (Exception ignore) { }
        GeminiSidePanel panel = GeminiSidePanel.getInstance();
        if (shouldSendToScript(sel)) {
            panel.showScriptTabWithFixModeAndAutoInsert(extractCleanError(sel), extractScriptFromRequest(sel));
        } else {
            sendToCarrie(sel, true);
        }
        try { log.info("[TRACE] EXIT sendSelectedSmart"); } catch (Exception ignore) { }
    }
}
