package com.company;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;
import org.apache.jmeter.extractor.json.jsonpath.JSONPostProcessor;
import org.apache.jmeter.extractor.json.jsonpath.gui.JSONPostProcessorGui;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.java.sampler.JSR223Sampler;
import org.apache.jmeter.samplers.SampleListener;
import org.apache.jmeter.samplers.Sampler;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.visualizers.gui.AbstractVisualizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DCAIResultsVisualizer extends AbstractVisualizer implements SampleListener {

    private final DefaultListModel<SampleEntry> sampleListModel = new DefaultListModel<>();

    private static final Logger log = LogManager.getLogger(DCAIResultsVisualizer.class);

    // Regex Selector tab state
    private JTextArea regexSelectorArea;                // Replaced by RSyntaxTextArea when available
    private JLayer<JTextArea> regexSelectorLayer;       // For JLayer overlay handles
    private RegexBoundaryLayerUI regexLayerUI;          // For JLayer overlay handles
    private JButton confirmRegexButton;                 // Top button in Regex tab
    private JTextField jsonPathField;                   // Text field for extracted JSON path
    private JButton copyPathButton;                     // Copy button for JSON path

    // Cache ObjectMapper via reflection to avoid hard dependency in default runtime
    private Object objectMapper;                         // com.fasterxml.jackson.databind.ObjectMapper (via reflection)

    // Track whether the Regex tab has initialized lazily
    private volatile boolean regexTabInitialized = false;

    // RSyntaxTextArea availability detection
    private boolean rstaAvailable = false;
    private Class<?> rstaClass; // org.fife.ui.rsyntaxtextarea.RSyntaxTextArea

    // Chunked rendering state/UI
    private JButton prevChunkButton;
    private JButton nextChunkButton;
    private JLabel chunkInfoLabel;


    /**
     * Convert a value to pretty-printed JSON if possible; fallback to String.valueOf(value).
     * Uses reflection to avoid compile-time dependency on Jackson.
     */
    private String toPrettyJson(Object value) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // Without a mapper, a null value gives "null" and anything else gives its toString.
        if (objectMapper == null || value == null) return String.valueOf(value);
        try {
            // If building the pretty printer or writing with it throws anything, compact output is
            // tried next. An exception from that second attempt propagates to the caller.
            Object writer = objectMapper.getClass().getMethod("writerWithDefaultPrettyPrinter").invoke(objectMapper);
            Object json = writer.getClass().getMethod("writeValueAsString", Object.class).invoke(writer, value);
            return String.valueOf(json);
        } catch (Throwable t) {
            // Fallback to compact JSON if pretty printer not available
            Object json = objectMapper.getClass().getMethod("writeValueAsString", Object.class).invoke(objectMapper, value);
            return String.valueOf(json);
        }
    }

    /**
     * Copy the JSON path text to the system clipboard and temporarily show a confirmation.
     */
    private void copyJsonPathToClipboard() {
        // A missing field or an empty path returns without touching the clipboard or the button.
        String path = jsonPathField != null ? jsonPathField.getText() : "";
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            StringSelection sel = new StringSelection(path);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
            // The text captured here is what the timer puts back after 1.5 seconds. The timer
            // fires once, on the event dispatch thread.
            String originalText = copyPathButton.getText();
            copyPathButton.setText("Copied!");
            Timer timer = new Timer(1500, e -> copyPathButton.setText(originalText));
            timer.setRepeats(false);
            timer.start();
        } catch (Exception ignored) {
            // Fail silently (clipboard not available in some environments)
        }
    }

    /**
     * Get the currently shown JSON path, if any.
     */
    private String getCurrentJsonPath() { return jsonPathField != null ? jsonPathField.getText() : null; }

    private boolean isSampler(org.apache.jmeter.testelement.TestElement element) {
        return element instanceof Sampler;
    }


    /**
     * Find the sampler responsible for the currently selected sample entry
     * by matching its label against the samplers in the test plan tree.
     *
     * @param selectedEntry Currently selected sample entry
     * @return The corresponding sampler node, or null if not found
     */
    private JMeterTreeNode findSamplerBySelectedEntry(SampleEntry selectedEntry) {
        try {
            if (selectedEntry == null) return null;
            GuiPackage gp = GuiPackage.getInstance();
            // GuiPackage has no instance outside the JMeter GUI, so there is no tree to search.
            if (gp == null) return null;
            JMeterTreeModel treeModel = gp.getTreeModel();
            JMeterTreeNode root = (JMeterTreeNode) treeModel.getRoot();

            // Use tree position matching to find the correct sampler
            String label = selectedEntry.label;
            return findSamplerByTreePosition(root, label, selectedEntry);
        } catch (Exception e) {
            log.info("Error finding sampler: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Finds the JSR223 sampler whose name matches the selected entry's label.
     * Falls back to the general sampler search when none is found.
     *
     * @param entry The sample entry to match.
     * @return The first matching JSR223 sampler node, the general search result, or null.
     */
    private JMeterTreeNode findJSR223SamplerForEntry(SampleEntry entry) {
        try {
            if (entry == null) return null;
            GuiPackage gp = GuiPackage.getInstance();
            if (gp == null) return null;
            JMeterTreeModel treeModel = gp.getTreeModel();
            JMeterTreeNode root = (JMeterTreeNode) treeModel.getRoot();

            // This finds the first JSR223 sampler with an exact name match in depth-first order,
            // whether it is enabled or not.
            JMeterTreeNode jsr223Sampler = findJSR223SamplerByLabel(root, entry.label);
            if (jsr223Sampler != null) {
                // Logging is wrapped so that a logging failure cannot prevent the found node from
                // being returned.
                try { log.info("[DCAIResultsVisualizer] Found JSR223 sampler for label: {}", entry.label); } catch (Exception e) {}
                return jsr223Sampler;
            }

            // Fall back to position-based matching
            try { log.warn("[DCAIResultsVisualizer] No JSR223 sampler found for label '{}', falling back to general search", entry.label); } catch (Exception e) {}
            return findSamplerBySelectedEntry(entry);
        } catch (Exception e) {
            try { log.error("[DCAIResultsVisualizer] Error finding JSR223 sampler: {}", e.getMessage()); } catch (Exception ignored) {}
            return null;
        }
    }

    private JMeterTreeNode findJSR223SamplerByLabel(JMeterTreeNode parent, String label) {
        if (parent == null || label == null) return null;
        org.apache.jmeter.testelement.TestElement element = parent.getTestElement();
        // Matching uses the element name only. A null name never matches, because label is known
        // to be non-null here.
        if (element instanceof JSR223Sampler && label.equals(element.getName())) {
            return parent;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            JMeterTreeNode found = findJSR223SamplerByLabel((JMeterTreeNode) parent.getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Find sampler by tree position, handling multiple samplers with same name.
     * Uses tree depth and execution order to select the correct sampler.
     */
    private JMeterTreeNode findSamplerByTreePosition(JMeterTreeNode root, String targetName, SampleEntry selectedEntry) {
        if (root == null || targetName == null) return null;

        // Collect all samplers with this name and their tree positions
        List<SamplerWithPosition> candidates = new ArrayList<>();
        // The position starts at 0 for the root and grows by one per level, so it is tree depth.
        // Two samplers at the same depth share a position, and only list order tells them apart.
        collectSamplersWithPositions(root, targetName, candidates, 0);

        if (candidates.isEmpty()) return null;
        if (candidates.size() == 1) {
            log.info("Found single sampler '{}' at position {}", targetName, candidates.get(0).position);
            return candidates.get(0).node;
        }

        // Multiple samplers with same name - use position-based selection
        log.info("Found {} samplers with name '{}', using position-based selection", candidates.size(), targetName);
        return selectSamplerByPosition(candidates, selectedEntry);
    }

    /**
     * Helper class to track sampler nodes with their tree position.
     */
    private static class SamplerWithPosition {
        final JMeterTreeNode node;
        final int position;
        final String path;

        SamplerWithPosition(JMeterTreeNode node, int position, String path) {
            this.node = node;
            this.position = position;
            this.path = path;
        }
    }

    /**
     * Collect all samplers with the given name along with their tree depth.
     */
    private void collectSamplersWithPositions(JMeterTreeNode parent, String targetName,
                                              List<SamplerWithPosition> candidates, int currentPosition) {
        if (parent == null) return;

        TestElement element = parent.getTestElement();
        // targetName is non-null because the caller checks it, so an element with a null name
        // simply does not match.
        if (isSampler(element) && targetName.equals(element.getName())) {
            String path = buildNodePath(parent);
            candidates.add(new SamplerWithPosition(parent, currentPosition, path));
            log.debug("Found sampler '{}' at position {} with path: {}", targetName, currentPosition, path);
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            collectSamplersWithPositions((JMeterTreeNode) parent.getChildAt(i), targetName, candidates, currentPosition + 1);
        }
    }

    /**
     * Build a hierarchical path to a tree node.
     */
    private String buildNodePath(JMeterTreeNode node) {
        try {
            StringBuilder path = new StringBuilder();
            JMeterTreeNode current = node;
            while (current != null) {
                // Names are prepended while walking up to the root, for example "Test Plan >
                // Thread Group > Login".
                if (path.length() > 0) path.insert(0, " > ");
                path.insert(0, getNodeName(current));
                current = (JMeterTreeNode) current.getParent();
            }
            return path.toString();
        } catch (Exception e) {
            return "unknown-path";
        }
    }

    /**
     * Get the display name of a tree node.
     */
    private String getNodeName(JMeterTreeNode node) {
        try {
            if (node == null) return "(root)";
            Object uo = node.getUserObject();
            if (uo instanceof TestElement) {
                String n = ((org.apache.jmeter.testelement.TestElement) uo).getName();
                // An empty element name falls back to the node's own text.
                return (n != null && !n.isEmpty()) ? n : node.toString();
            }
            return node.toString();
        } catch (Exception e) {
            return "(node)";
        }
    }

    /**
     * Select sampler based on tree position and execution context.
     */
    private JMeterTreeNode selectSamplerByPosition(List<SamplerWithPosition> candidates, SampleEntry selectedEntry) {
        // First, separate enabled vs disabled samplers
        List<SamplerWithPosition> enabled = new ArrayList<>();
        List<SamplerWithPosition> disabled = new ArrayList<>();

        for (SamplerWithPosition candidate : candidates) {
            // The node's test element is non-null here, because only elements passing the Sampler
            // instanceof check were collected.
            if (candidate.node.getTestElement().isEnabled()) {
                enabled.add(candidate);
            } else {
                disabled.add(candidate);
            }
        }

        // Prefer enabled samplers; fall back to disabled only if all are disabled
        List<SamplerWithPosition> activeList = enabled.isEmpty() ? disabled : enabled;

        if (activeList.size() == 1) {
            SamplerWithPosition selected = activeList.get(0);
            log.info("Selected single {} sampler '{}' at position {}",
                    selected.node.getTestElement().isEnabled() ? "enabled" : "disabled",
                    selected.node.getTestElement().getName(),
                    selected.position);
            return selected.node;
        }

        // Multiple active samplers - use execution context to determine which one
        SamplerWithPosition selected = selectSamplerByExecutionContext(activeList, selectedEntry);
        TestElement element = selected.node.getTestElement();
        log.info("Selected {} sampler '{}' at position {} (path: {}) using execution context",
                element.isEnabled() ? "enabled" : "disabled",
                element.getName(),
                selected.position,
                selected.path);
        return selected.node;
    }

    /**
     * Use execution context to determine which sampler actually ran for this result.
     */
    private SamplerWithPosition selectSamplerByExecutionContext(List<SamplerWithPosition> candidates, SampleEntry selectedEntry) {
        // Strategy 1: Try to match by execution pattern - compare with recent samples
        SamplerWithPosition contextMatch = matchByExecutionPattern(candidates, selectedEntry);
        if (contextMatch != null) {
            log.info("Matched sampler by execution pattern");
            return contextMatch;
        }

        // Strategy 2: Use position in tree as fallback (last candidate in the tree)
        SamplerWithPosition lastMatch = candidates.get(candidates.size() - 1);
        log.info("Using tree position fallback - selected sampler at position {} (last in tree)", lastMatch.position);
        return lastMatch;
    }

    /**
     * Try to match sampler to result based on how often its label occurs in recent samples.
     */
    private SamplerWithPosition matchByExecutionPattern(List<SamplerWithPosition> candidates, SampleEntry selectedEntry) {
        try {
            // Get recent sample history to understand execution pattern
            List<SampleEntry> recentSamples = getRecentSampleHistory(10); // Look at last 10 samples

            // With fewer than 2 recent samples there is no pattern to read, so the last-in-tree
            // fallback applies.
            if (recentSamples.size() < 2) {
                log.debug("Insufficient sample history for pattern matching");
                return null;
            }

            // Locate the selected entry in the recent samples
            int currentIndex = -1;
            for (int i = 0; i < recentSamples.size(); i++) {
                // Identity comparison, not equals: the selected entry must be the same object held
                // in sampleListModel, or no index is found and null is returned.
                if (recentSamples.get(i) == selectedEntry) {
                    currentIndex = i;
                    break;
                }
            }

            if (currentIndex == -1) {
                log.debug("Could not find current sample in recent history");
                return null;
            }

            // Count occurrences of each sample name; a repeated name maps its occurrence to a candidate
            Map<String, Integer> nameOccurrences = new HashMap<>();
            for (SampleEntry s : recentSamples) nameOccurrences.put(s.label, nameOccurrences.getOrDefault(s.label, 0) + 1);
            int occur = nameOccurrences.getOrDefault(selectedEntry.label, 0);
            // A label seen only once in the window gives no ordinal to map, so null is returned
            // and the caller falls back to the last candidate in the tree.
            if (occur > 1) {
                // Find the 1-based ordinal of this selected entry in recentSamples
                int ordinal = 0;
                for (int j = 0; j <= currentIndex; j++) {
                    if (recentSamples.get(j).label.equals(selectedEntry.label)) {
                        ordinal++;
                    }
                }
                log.info("Sample '{}' is occurrence #{} of {} in recent history", selectedEntry.label, ordinal, occur);
                // Prefer the sampler node in the tree candidates corresponding to the same ordinal position (clamped)
                int pick = Math.min(ordinal - 1, candidates.size() - 1);
                SamplerWithPosition chosen = candidates.get(pick);
                log.info("Selected sampler at position {} for occurrence #{}", chosen.position, ordinal);
                return chosen;
            }

            return null;
        } catch (Exception e) {
            log.debug("Error in execution pattern matching: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Get recent sample history for pattern analysis.
     */
    private List<SampleEntry> getRecentSampleHistory(int maxCount) {
        List<SampleEntry> recent = new ArrayList<>();
        int size = sampleListModel.getSize();
        // The window is the tail of the list model. For example, size 25 and maxCount 10 read
        // indices 15 to 24, and size 4 reads all of 0 to 3. Null elements are skipped, so fewer
        // than maxCount may come back.
        int start = Math.max(0, size - maxCount);

        for (int i = start; i < size; i++) {
            SampleEntry entry = sampleListModel.getElementAt(i);
            if (entry != null) {
                recent.add(entry);
            }
        }

        return recent;
    }


    private void collectSamplersByName(JMeterTreeNode parent, String targetName, List<JMeterTreeNode> candidates) {
        if (parent == null) return;

        org.apache.jmeter.testelement.TestElement element = parent.getTestElement();
        if (isSampler(element) && targetName.equals(element.getName())) {
            candidates.add(parent);
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            collectSamplersByName((JMeterTreeNode) parent.getChildAt(i), targetName, candidates);
        }
    }

    private JMeterTreeNode selectBestSamplerMatch(List<JMeterTreeNode> candidates, SampleEntry selectedEntry) {
        // Preference: Enabled samplers > Disabled samplers
        // This handles the common case where old disabled samplers remain in the tree

        List<JMeterTreeNode> enabledCandidates = new ArrayList<>();
        List<JMeterTreeNode> disabledCandidates = new ArrayList<>();

        for (JMeterTreeNode candidate : candidates) {
            org.apache.jmeter.testelement.TestElement element = candidate.getTestElement();
            if (element.isEnabled()) {
                enabledCandidates.add(candidate);
            } else {
                disabledCandidates.add(candidate);
            }
        }

        // Select from enabled candidates if any, otherwise from disabled
        List<JMeterTreeNode> bestCandidates = !enabledCandidates.isEmpty() ? enabledCandidates : disabledCandidates;

        if (!enabledCandidates.isEmpty()) {
            log.info("Selected from {} enabled samplers", enabledCandidates.size());
        } else {
            log.info("All samplers disabled, selected from {} disabled samplers", disabledCandidates.size());
        }

        // Prefer the first occurrence
        JMeterTreeNode selected = bestCandidates.get(0);
        org.apache.jmeter.testelement.TestElement element = selected.getTestElement();
        String context = getParentContext(selected);
        log.info("Selected sampler '{}' (enabled={}) under '{}'", element.getName(), element.isEnabled(), context);
        return selected;
    }

    private String getParentContext(JMeterTreeNode node) {
        try {
            JMeterTreeNode parent = (JMeterTreeNode) node.getParent();
            // A node without a parent is the tree root.
            if (parent == null) return "root";
            org.apache.jmeter.testelement.TestElement parentElement = parent.getTestElement();
            return parentElement != null ? parentElement.getName() : parent.toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Prompt user for variable name with suggestions based on path and context.
     */
    private String promptForVariableName(String jsonPath, SampleEntry entry) {
        // Generate suggestion based on path and request context
        String suggestion = suggestVariableNameFromContext(jsonPath, entry);

        String message = String.format(
            "Adding JSON Extractor to: %s\nJSON Path: %s\n\nEnter variable name:",
            entry.label, jsonPath);

        String result = (String) JOptionPane.showInputDialog(
            this,
            message,
            "Variable Name",
            JOptionPane.QUESTION_MESSAGE,
            null,
            null,
            suggestion
        );

        // Null means the dialog was cancelled, and a blank entry comes back as "". The caller must
        // handle both. Other characters outside letters, digits and underscore become underscores,
        // so "user id" becomes "user_id".
        if (result != null) {
            result = result.trim();
            if (!result.isEmpty()) {
                // Ensure it is a valid variable name
                result = result.replaceAll("[^a-zA-Z0-9_]", "_");
            }
        }
        return result;
    }

    private String suggestVariableNameFromContext(String jsonPath, SampleEntry entry) {
        // Worked example: label "HTTP Request Get Users" with path "$.data[0].userId" gives
        // "DCAI_USERS_USERID". "HTTP", "Request" and "Get" are skipped as common words.
        StringBuilder suggestion = new StringBuilder("DCAI");

        // Add context from the first meaningful word of the request name if available
        if (entry != null && entry.label != null) {
            // A label starting with a non-alphanumeric character yields an empty first token. The
            // length check below drops it, along with short tokens such as "id".
            for (String requestName : entry.label.replaceAll("[^a-zA-Z0-9]", " ").split("\\s+")) {
                if (requestName.length() > 2 && !isCommonWord(requestName.toLowerCase())) {
                    suggestion.append("_").append(requestName.toUpperCase());
                    break;
                }
            }
        }

        // Add context from JSON path (last meaningful element)
        String pathSuffix = extractMeaningfulPathPart(jsonPath);
        if (pathSuffix != null && !pathSuffix.isEmpty()) {
            suggestion.append("_").append(pathSuffix.toUpperCase());
        }

        String result = suggestion.toString();
        // Truncation to 40 characters can end on an underscore, which the loop below strips.
        if (result.length() > 40) {
            result = result.substring(0, 40);
        }

        // Remove trailing underscores
        while (result.endsWith("_")) {
            result = result.substring(0, result.length() - 1);
        }

        return result.isEmpty() ? "DCAI_JSON_VAR" : result;
    }

    private boolean isCommonWord(String word) {
        String[] common = {"http", "request", "get", "post", "put", "delete", "api", "test", "sample"};
        // Matching is exact and case-sensitive, so the caller lowercases the word first.
        for (String c : common) {
            if (c.equals(word)) return true;
        }
        return false;
    }

    private String extractMeaningfulPathPart(String jsonPath) {
        if (jsonPath == null) return null;

        // Remove array indices and get meaningful parts
        String cloned = jsonPath.replaceAll("\\[\\d+\\]", "");
        String[] parts = cloned.split("\\.");

        // Get the last non-empty part other than the root "$"
        for (int i = parts.length - 1; i >= 0; i--) {
            String part = parts[i].trim();
            // The root "$" alone is not a useful name. Null is returned when nothing else remains,
            // for example for "$" or "$[0]".
            if (!part.isEmpty() && !part.equals("$")) {
                return part;
            }
        }

        return null;
    }

    /**
     * Create and add a JSON Extractor to the sampler tree.
     */
    private boolean createAndAddJsonExtractor(JMeterTreeNode samplerNode, String varName, String jsonPath) {
        try {
            GuiPackage gp = GuiPackage.getInstance();
            if (gp == null) {
                throw new RuntimeException("JMeter GUI not available");
            }

            // Create the JSON Extractor
            JSONPostProcessor extractor = new JSONPostProcessor();
            extractor.setName(varName);
            // Storing the test and GUI class names lets the JMeter tree find the JSON Extractor
            // GUI for this element, both when shown and when the plan is saved.
            extractor.setProperty(TestElement.TEST_CLASS, JSONPostProcessor.class.getName());
            extractor.setProperty(TestElement.GUI_CLASS, JSONPostProcessorGui.class.getName());

            // Configure the extractor
            extractor.setRefNames(varName);
            extractor.setJsonPathExpressions(jsonPath);
            // Takes the first match only, and stores NOT_FOUND in the variable when the path
            // matches nothing.
            extractor.setMatchNumbers("1");
            extractor.setDefaultValues("NOT_FOUND");
            extractor.setComputeConcatenation(false);

            JMeterTreeModel treeModel = gp.getTreeModel();
            // Added as a child of the sampler node, so the extractor applies to that sampler's
            // responses.
            treeModel.addComponent(extractor, samplerNode);

            JTree tree = gp.getMainFrame().getTree();
            // The path built here leads to the sampler node, so the selection and scrolling land
            // on the sampler that received the extractor.
            TreePath extractorPath = new TreePath(treeModel.getPathToRoot(samplerNode));
            tree.setSelectionPath(extractorPath);
            tree.scrollPathToVisible(extractorPath);

            return true;

        } catch (Exception e) {
            // Any failure, including the missing GUI thrown above, is logged and reported as false
            // rather than propagated.
            log.info("Error creating JSON Extractor: {}", e.getMessage());
            return false;
        }
    }

    private JButton createJsonExtractorButton() {
        JButton button = new JButton("Add JSON Extractor");
        button.setToolTipText("Add JSON Extractor to the sampler that produced the selected sample");
        button.addActionListener(e -> addJsonExtractorToSelectedSampler());
        return button;
    }

    /**
     * Builds the Regex Selector Tab GUI.
     * - Top toolbar on the left: [Prev chunk] [Next chunk] [Confirm Boundaries] and chunk info
     * - Center: read-only text preview with JLayer overlay for selection handles
     */
    private JPanel buildRegexSelectorTab() {
        JPanel root = new JPanel(new BorderLayout(6, 6));

        // Toolbar (top, left-aligned)
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        confirmRegexButton = new JButton("Confirm Boundaries");
        // The handles in the overlay are placed by double-click and dragged as green (left) and
        // blue (right) spans before confirming.
        confirmRegexButton.setToolTipText("Double-click to place handles; drag GREEN (left) and BLUE (right) spans.");
        confirmRegexButton.addActionListener(e -> onConfirmRegexBoundaries());
        prevChunkButton = new JButton("Prev chunk");
        nextChunkButton = new JButton("Next chunk");
        chunkInfoLabel = new JLabel("");
        try {
            Font f = UIManager.getFont("TextArea.font");
            if (f != null) chunkInfoLabel.setFont(f);
        } catch (Exception ignore) { }
        toolbar.add(prevChunkButton);
        toolbar.add(nextChunkButton);
        toolbar.add(confirmRegexButton);

        // Text area: try RSyntaxTextArea via reflection; fallback to JTextArea
        JScrollPane scrollPane;
        try {
            rstaClass = Class.forName("org.fife.ui.rsyntaxtextarea.RSyntaxTextArea");
            Object area = rstaClass.getConstructor().newInstance();
            // The cast relies on RSyntaxTextArea extending JTextArea. If the class is absent, any
            // Throwable, including a linkage error, drops into the plain JTextArea branch.
            regexSelectorArea = (JTextArea) area;
            regexSelectorArea.setEditable(false);
            regexSelectorArea.setLineWrap(true);
            regexSelectorArea.setWrapStyleWord(true);
            // apply theme font
            try {
                Font themeFont = UIManager.getFont("TextArea.font");
                if (themeFont != null) regexSelectorArea.setFont(themeFont);
            } catch (Exception ignore) { }

            // Set plain text style and disable editor extras via reflection
            try {
                // If this call fails, the four setters below are all skipped. Each setter has its
                // own try, so one missing method does not stop the others.
                rstaClass.getMethod("setSyntaxEditingStyle", String.class).invoke(regexSelectorArea, "text/plain");

                try { rstaClass.getMethod("setCodeFoldingEnabled", boolean.class).invoke(regexSelectorArea, Boolean.FALSE); } catch (Throwable ignored) {}
                try { rstaClass.getMethod("setHighlightCurrentLine", boolean.class).invoke(regexSelectorArea, Boolean.FALSE); } catch (Throwable ignored) {}
                try { rstaClass.getMethod("setMarkOccurrences", boolean.class).invoke(regexSelectorArea, Boolean.FALSE); } catch (Throwable ignored) {}
                try { rstaClass.getMethod("setHyperlinksEnabled", boolean.class).invoke(regexSelectorArea, Boolean.FALSE); } catch (Throwable ignored) {}
            } catch (Throwable ignored) { /* method may not exist on older versions */ }

            // harmonize colors with theme
            try {
                Color bg = UIManager.getColor("TextArea.background");
                Color fg = UIManager.getColor("TextArea.foreground");
                if (bg != null) regexSelectorArea.setBackground(bg);
                if (fg != null) regexSelectorArea.setForeground(fg);
            } catch (Exception ignore) { }

            scrollPane = new JScrollPane(regexSelectorArea);
            rstaAvailable = true;
        } catch (Throwable t) {
            // Fallback to plain JTextArea
            regexSelectorArea = new JTextArea();
            regexSelectorArea.setEditable(false);
            regexSelectorArea.setLineWrap(true);
            regexSelectorArea.setWrapStyleWord(true);
            try {
                Font themeFont = UIManager.getFont("TextArea.font");
                if (themeFont != null) regexSelectorArea.setFont(themeFont);
            } catch (Exception ignore) { }
            scrollPane = new JScrollPane(regexSelectorArea);
            rstaAvailable = false;
            // Reset because forName may have succeeded before the constructor or a later step
            // failed, which would otherwise leave a class set while rstaAvailable is false.
            rstaClass = null;
        }

        // JLayer overlay for handles
        regexLayerUI = new RegexBoundaryLayerUI(regexSelectorArea);
        regexLayerUI.setInteractionEnabled(true);
        // The overlay wraps the scroll pane, not the text area, so its handles are painted above
        // the scrolled view.
        JLayer layer = new JLayer<>(scrollPane, regexLayerUI);
        regexSelectorLayer = layer;

        // Add to root: toolbar top-left, editor center
        root.add(toolbar, BorderLayout.NORTH);
        root.add(layer, BorderLayout.CENTER);

        try {
            confirmRegexButton.setEnabled(true);
            // Wire chunk buttons
            prevChunkButton.addActionListener(e -> showPrevChunk());
            nextChunkButton.addActionListener(e -> showNextChunk());
            // Add a small label to toolbar for position info
            toolbar.add(chunkInfoLabel);
        } catch (Exception ignored) { }
        // Mark regex tab initialized so future UI updates know it is safe
        regexTabInitialized = true;

        return root;
    }
}
