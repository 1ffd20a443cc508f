package com.company;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import org.apache.jmeter.control.TransactionController;
import org.apache.jmeter.gui.GUIFactory;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.JMeterGUIComponent;
import org.apache.jmeter.gui.action.Copy;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.java.sampler.JSR223Sampler;
import org.apache.jmeter.reporters.ResultCollector;
import org.apache.jmeter.samplers.SampleEvent;
import org.apache.jmeter.samplers.SampleListener;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.visualizers.gui.AbstractVisualizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Available for selection as Listener in the Plan Tree
 */
public class DCAIResultsVisualizer extends AbstractVisualizer implements SampleListener {

    private final DefaultListModel<SampleEntry> sampleListModel = new DefaultListModel<>();
    private static final Logger log = LogManager.getLogger(DCAIResultsVisualizer.class);
    private JList<SampleEntry> sampleList;
    private JTextArea requestHeadersArea;
    private JTextArea requestBodyArea;
    private JEditorPane responseHeadersPane;
    // Regex Selector fields
    private JTextArea regexSelectorArea;
    private JLayer<JTextArea> regexSelectorLayer;
    private RegexBoundaryLayerUI regexLayerUI;
    private JButton confirmRegexButton;
    private JPanel regexSelectorPanel;
    private JTabbedPane responseTabs;
    private JTabbedPane detailTabs;
    private JTree jsonTree;
    private JScrollPane jsonTreeScrollPane;
    private JTextField jsonPathField;
    private JButton copyPathButton;
    /**
     * This is held as Object and created by reflection, so the class still loads when Jackson is
     * absent. In that case it stays null, and every use must allow for null.
     */
    private Object objectMapper; // com.fasterxml.jackson.databind.ObjectMapper (optional)
    private JEditorPane jsonValuePane; // viewer for selected node's JSON chunk
    // Resizable split handling
    private JSplitPane mainSplitPane;
    private double dividerRatio = 0.33;
    private int dividerLocationPx = -1;
    private volatile boolean userAdjustingDivider = false;
    private volatile boolean programmaticAdjust = false;
    private JCheckBox sendErrorsCheckbox;
    private JCheckBox includeCookiesCheckbox;
    private JButton sendToChatButton;
    /**
     * Example output of this format: 14:03:07.125.
     */
    private final DateTimeFormatter timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private ResultCollector collector;
    // Auto-send on failures
    private static final Object AUTO_SEND_GUARD = new Object();
    private static volatile boolean autoSendInFlight = false;
    private static volatile long lastAutoSendMs = 0L;
    private static final long MIN_AUTO_SEND_INTERVAL_MS = 5000; // 5 seconds
    /**
     * These are static, so the once-per-run rule is shared across every instance of this
     * visualizer, not held per listener.
     */
    private static final Set<String> SENT_TEST_START_IDS =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static volatile boolean sentWithoutTestStartId = false;
    private volatile SampleEntry currentSelectedEntry;
    // JSON caches
    private volatile String cachedJsonSource;
    private volatile DefaultMutableTreeNode cachedJsonTree;
    private volatile Thread jsonParseThread;

    // Selection sequencing to preserve proper state between editors
    private final AtomicLong selectionSeq = new AtomicLong(0);
    private volatile long lastRegexUpdateSeq = -1L;
    // Regex viewer caching and safeguards
    private volatile int lastRegexHash = 0;
    private static final int REGEX_LARGE_THRESHOLD = 100_000;
    private volatile boolean regexTabInitialized = false;
    private Timer regexUpdateTimer;
    private volatile String pendingRegexText = null;
    private volatile long pendingRegexSeq = -1L;
    // RSyntaxTextArea reflection-backed initializer
    private boolean rstaAvailable = false;
    private Class<?> rstaClass;
    // Regex viewer modes
    private volatile boolean regexPreviewMode = true;       // chunked preview (default)
    private volatile String currentRegexFullText = "";      // cache last full text
    private JButton prevChunkButton;
    private JButton nextChunkButton;
    private JLabel chunkInfoLabel;
    private int regexChunkStart = 0;
    private static final int REGEX_CHUNK_SIZE = 50_000;     // ~50k chars window
    private static final int REGEX_CHUNK_OVERLAP = 2048;
    private static volatile Long lastCorrelationAttemptId = null;
    private static volatile Long lastCorrelationSessionId = null;
    private static volatile String lastCorrelationDcaiHeader = null;
    private static volatile String lastCorrelationCandidateValue = null;
    private static volatile Long lastCorrelationTimestamp = null;
    private static volatile String lastCorrelationHarFilename = null;
    private static volatile Map<String, Long> lastCorrelationAttemptsByName = new HashMap<String, Long>();
    private static volatile String lastCarrieResponseJson = null;

    static {
        try {
            // This runs once when the class loads. Failures only log, so a missing icon never
            // stops the class from loading.
            final URL iconUrl = DCAIResultsVisualizer.class.getResource("/com/company/dcai/images/loadmagic-icon.png");
            if (iconUrl != null) {
                final ImageIcon icon = new ImageIcon(iconUrl);
                // A zero-size icon means the image data did not decode, so it is not registered.
                if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
                    GUIFactory.registerIcon(DCAIResultsVisualizer.class.getName(), icon);
                    // The same image is used for the disabled state.
                    GUIFactory.registerDisabledIcon(DCAIResultsVisualizer.class.getName(), icon);
                } else {
                    log.warn("[DCAIResultsVisualizer] Icon resource present but has zero size: {}", iconUrl);
                }
            } else {
                log.warn("[DCAIResultsVisualizer] Icon resource not found for Load Magic visualizer");
            }
        } catch (Exception ex) {
            log.warn("[DCAIResultsVisualizer] Failed to register tree icon: {}", ex.getMessage());
        }
    }

    public DCAIResultsVisualizer() {
        super();
        init();
    }

    public String getStaticLabel() {
        return "Load Magic Results Visualiser";
    }

    public String getLabelResource() {
        return "dc_ai_results_visualizer";
    }

    /**
     * The collector hands samples in here. Wrapping the result in an event sends them through
     * sampleOccurred(), so they get the same transaction filtering and auto-send gating as direct
     * listener events.
     */
    public void add(SampleResult res) {
        // Delegate to listener path to ensure we capture the event metadata and apply the same gating
        sampleOccurred(new SampleEvent(res, getName()));
    }

    /**
     * Each transaction check is wrapped on its own, so a failure in one still lets the other and
     * the aggregate fallback run. Transaction samples are dropped because they would duplicate
     * their child samples in the list.
     */
    public void sampleOccurred(SampleEvent event) {
        final SampleResult res = event.getResult();
        // Ignore events that are part of a TransactionController aggregate or the aggregate itself
        try {
            if (event.isTransactionSampleEvent()) {
                return;
            }
        } catch (Throwable ignored) {}
        try {
            if (res != null && TransactionController.isFromTransactionController(res)) {
                return;
            }
        } catch (Throwable ignored) {}
        // Fallback: if the res itself is a transaction aggregate, skip it too
        if (isTransactionAggregate(res)) {
            return;
        }

        // Samples arrive on test threads, but the list model and the side panel are Swing state.
        // All of it is changed on the event dispatch thread, in arrival order.
        SwingUtilities.invokeLater(() -> {
            SampleEntry entry = SampleEntry.from(res);
            sampleListModel.addElement(entry);
            
            // Capture the FIRST error target for "Send to Script" (kept until cleared)
            try {
                if (!res.isSuccessful()) {
                    String existingLabel = GeminiSidePanel.getPendingInsertTargetLabel();
                    if (existingLabel == null || existingLabel.trim().isEmpty()) {
                        GeminiSidePanel.setPendingInsertTargetLabel(entry.label);
                        // Use findJSR223SamplerForEntry() to get the JSR223 sampler (if it exists)
                        JMeterTreeNode node = shouldSendToScript(entry) ? findJSR223SamplerForEntry(entry) : findSamplerBySelectedEntry(entry);
                        if (node != null) {
                            GeminiSidePanel.setPendingInsertTargetNode(node);
                            try { log.info("[DCAIResultsVisualizer] Set first error target: {} (node captured, type={})", entry.label, node.getTestElement().getClass().getSimpleName()); } catch (Exception ignored) {}
                        } else {
                            try { log.warn("[DCAIResultsVisualizer] Could not find node for first error: {}", entry.label); } catch (Exception ignored) {}
                        }
                    } else {
                        try { log.info("[DCAIResultsVisualizer] Skipping subsequent error target: {} (first error: {})", entry.label, existingLabel); } catch (Exception ignored) {}
                    }
                }
            } catch (Exception ignored) {}

            // Auto-send fires at most once per test run. The run is keyed by its TESTSTART.MS
            // value; without that value, it fires once for the whole JVM. The rest of the test's
            // failures still appear in the list but are not sent.
            if (shouldAutoSendErrors() && !res.isSuccessful() && !isTransactionAggregate(res)) {
                // Only auto-send once per TESTSTART.MS timestamp
                boolean shouldSend = false;
                String testStartMs = getCurrentTestStartMs();
                // The guard makes the check and the marking of the run key one step. Two
                // visualizers, or two queued events, cannot both see the key as unsent and send
                // twice.
                synchronized (AUTO_SEND_GUARD) {
                    if (testStartMs != null && !testStartMs.isEmpty()) {
                        if (!SENT_TEST_START_IDS.contains(testStartMs)) {
                            SENT_TEST_START_IDS.add(testStartMs);
                            shouldSend = true;
                        }
                    } else {
                        // Without TESTSTART.MS, only send once per app run
                        if (!sentWithoutTestStartId) {
                            sentWithoutTestStartId = true;
                            shouldSend = true;
                        }
                    }
                }

                if (shouldSend) {
                    GeminiSidePanel panel = GeminiSidePanel.getInstance();
                    // Script errors go to the script tab with the failing script for an in-place
                    // fix. All other failures go to Carrie as an automatic send.
                    if (shouldSendToScript(entry)) {
                        String cleanError = extractCleanError(entry);
                        String script = extractScriptFromRequest(entry);
                        panel.showScriptTabWithFixModeAndAutoInsert(cleanError, script);
                    } else {
                        // For other errors: send to Carrie normally
                        sendToCarrie(entry, true);
                    }
                    try { log.info("Auto-send executed for TESTSTART.MS='{}'", String.valueOf(testStartMs)); } catch (Exception ignored) {}
                } else {
                    try { log.info("Auto-send limited: already sent for TESTSTART.MS='{}'", String.valueOf(testStartMs)); } catch (Exception ignored) {}
                }
            }
        });
    }

    public void sampleStarted(SampleEvent event) {
        // New sampler execution starting — no-op for now
    }

    /**
     * Duplicate the sampler for a given SampleEntry: the copy is tagged [Load Magic], the original [ORIGINAL].
     */
    private void duplicateSamplerForEntry(SampleEntry entry) {
        try {
            JMeterTreeNode samplerNode = findSamplerBySelectedEntry(entry);
            if (samplerNode == null) return;

            JMeterTreeNode parent = (JMeterTreeNode) samplerNode.getParent();
            if (parent == null) return;

            // Compute Load Magic and DCAI names
            String originalName = samplerNode.getName();
            if (originalName == null) originalName = "";
            // Never duplicate a copy. For example, "[Load Magic] Login" returns at once instead of
            // producing "[Load Magic] [Load Magic] Login".
            if (originalName.startsWith("[DCAI] ") || originalName.startsWith("[Load Magic] ")) return;

            // Strip the tag so the names derive from the plain name. "[ORIGINAL] Login" and
            // "Login" both give "[Load Magic] Login" and "[DCAI] Login".
            String baseName = originalName.startsWith("[ORIGINAL] ") ? originalName.substring("[ORIGINAL] ".length()) : originalName;
            final String desiredLoadMagicName = "[Load Magic] " + baseName;
            final String desiredDcaiName = "[DCAI] " + baseName;
            boolean alreadyDuplicated = false;
            for (int i = 0; i < parent.getChildCount(); i++) {
                JMeterTreeNode sib = (JMeterTreeNode) parent.getChildAt(i);
                String n = sib.getName();
                // A sibling with either tagged name counts as an existing copy. That keeps
                // repeated calls from stacking copies under one parent.
                if (desiredLoadMagicName.equals(n) || desiredDcaiName.equals(n)) {
                    alreadyDuplicated = true;
                    break;
                }
            }
            // If duplicate exists and original not tagged, mark original now
            if (alreadyDuplicated) {
                if (!originalName.startsWith("[ORIGINAL] ")) {
                    samplerNode.setName("[ORIGINAL] " + baseName);
                    try { samplerNode.nameChanged(); } catch (Exception ignored) {}
                }
                return; // skip creating another duplicate
            }

            JMeterTreeNode clone = Copy.cloneTreeNode(samplerNode);
            if (clone != null) {
                clone.setName(desiredLoadMagicName);

                // Insert clone immediately after the original
                GuiPackage gp = GuiPackage.getInstance();
                // Returning here leaves the tree and the original's name unchanged.
                if (gp == null) return;
                final JMeterTreeModel treeModel = gp.getTreeModel();
                // Insert synchronously for deterministic placement
                treeModel.insertNodeInto(clone, parent, parent.getIndex(samplerNode) + 1);
                
                // Clear the clone JSR223 sampler for fresh script entry (only for JSR223 samplers)
                try {
                    if (clone.getTestElement() instanceof JSR223Sampler) {
                        JSR223Sampler jsr223 = (JSR223Sampler) clone.getTestElement();
                        
                        // Select and highlight the new node programmatically
                        SwingUtilities.invokeLater(() -> {
                            try {
                                // Show the new node in the tree
                                TreePath path = new TreePath(treeModel.getPathToRoot(clone));
                                gp.getMainFrame().getTree().setSelectionPath(path);
                                
                                // Clear script after GUI settles
                                Timer t = new Timer(120, e -> {
                                    try {
                                        jsr223.setFilename("");
                                        jsr223.setScript("Please stand by, George is working on a fix...");
                                        
                                        // Force GUI refresh to show cleared fields
                                        JMeterGUIComponent currentGui = gp.getCurrentGui();
                                        if (currentGui != null) {
                                            currentGui.configure(jsr223);
                                        }
                                        
                                        // Ensure tree shows the change
                                        treeModel.nodeChanged(clone);
                                        gp.getMainFrame().getTree().repaint();
                                    } catch (Exception ignored) {}
                                });
                                t.setRepeats(false);
                                t.start();
                            } catch (Exception ignored) {}
                        });
                    }
                } catch (Exception ignored) {}
                
                try { clone.nameChanged(); } catch (Exception ignored) {}

                // Mark original as ORIGINAL (delay until after clone creation)
                if (!originalName.startsWith("[ORIGINAL] ")) {
                    samplerNode.setName("[ORIGINAL] " + baseName);
                    try { samplerNode.nameChanged(); } catch (Exception ignored) {}
                }

                // After insert completes, explicitly nudge the main frame's tree in case of renderer timing
                try { gp.getMainFrame().repaint(); } catch (Exception ignored) {}

            }
        } catch (Exception ignored) {}
    }

    public void sampleStopped(SampleEvent event) {}

    public Collection<String> getMenuCategories() { return Collections.singletonList("menu_listener"); }

    @Override
    public TestElement createTestElement() {
        collector = new ResultCollector();
        modifyTestElement(collector);
        return collector;
    }

    @Override
    public void modifyTestElement(TestElement el) {
        super.configureTestElement(el);
        if (el instanceof ResultCollector) {
            ((ResultCollector) el).setListener(this);
        }
    }

    @Override
    public void clearData() {
        sampleListModel.clear();
        if (requestHeadersArea != null) requestHeadersArea.setText("");
        if (requestBodyArea != null) requestBodyArea.setText("");
        if (responseHeadersPane != null) responseHeadersPane.setText("<html><body></body></html>");
        // Clear JSON tab
        try {
            if (jsonTree != null) jsonTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("")));
            if (jsonPathField != null) jsonPathField.setText("");
            if (jsonValuePane != null) jsonValuePane.setText("<html><body style='margin:6px;'><i>Select a node to view its JSON</i></body></html>");
        } catch (Exception ignored) {}
        
        // Clear the "first error" insert target so a new run can capture a fresh one
        try {
            GeminiSidePanel.clearPendingInsertTargetLabel();
            log.info("[DCAIResultsVisualizer] Cleared pending insert target on clearData()");
        } catch (Exception ignored) {}
    }

    private void init() {
        setLayout(new BorderLayout(6, 6));
        setBorder(makeBorder());
        add(makeTitlePanel(), BorderLayout.NORTH);

        JPanel center = new JPanel(new BorderLayout(6, 6));
        center.setBorder(new EmptyBorder(6, 6, 6, 6));

        // Left: list of recent samples
        sampleList = new JList<>(sampleListModel);
        sampleList.setCellRenderer(new SampleEntryRenderer());
        sampleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        try { Font f = UIManager.getFont("TextArea.font"); if (f != null) sampleList.setFont(f); } catch (Exception ignored) {}
        sampleList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Wait until the selection settles, so a drag or key-repeat triggers one update,
                // not many.
                if (!e.getValueIsAdjusting()) onSelectionChanged();
            }
        });
        JScrollPane listScroll = new JScrollPane(sampleList);
        listScroll.setPreferredSize(new Dimension(280, 400));

        // Right: Details tabs
        JPanel rightPanel = new JPanel(new BorderLayout(6, 6));

        JTabbedPane rightTabs = new JTabbedPane();
        this.detailTabs = rightTabs;

        // Tab 1: Request — show Headers and Body (no cookies here)
        requestHeadersArea = new JTextArea();
        requestHeadersArea.setEditable(false);
        requestHeadersArea.setLineWrap(true);
        requestHeadersArea.setWrapStyleWord(true);
        requestBodyArea = new JTextArea();
        requestBodyArea.setEditable(false);
        requestBodyArea.setLineWrap(true);
        requestBodyArea.setWrapStyleWord(true);
        try { Font f = UIManager.getFont("TextArea.font"); if (f != null) { requestHeadersArea.setFont(f); requestBodyArea.setFont(f); } } catch (Exception ignored) {}
        JTabbedPane reqInner = new JTabbedPane();
        JScrollPane reqHeadersScroll = new JScrollPane(requestHeadersArea);
        try { reqHeadersScroll.getVerticalScrollBar().setUnitIncrement(16); } catch (Exception ignored) {}
        JScrollPane reqBodyScroll = new JScrollPane(requestBodyArea);
        try { reqBodyScroll.getVerticalScrollBar().setUnitIncrement(16); } catch (Exception ignored) {}
        reqInner.addTab("Headers", reqHeadersScroll);
        reqInner.addTab("Body", reqBodyScroll);
        rightTabs.addTab("Request", reqInner);

        // Tab 2: Response (Headers / JSON Viewer / Regex Selector) — JSON and regex tabs are lazy
        responseHeadersPane = new JEditorPane();
        responseHeadersPane.setEditable(false);
        responseHeadersPane.setContentType("text/html");
        try {
            responseHeadersPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
            responseHeadersPane.setFont(UIManager.getFont("TextArea.font"));
        } catch (Exception ignored) {}
        // Try to create a Jackson ObjectMapper without creating a hard dependency
        try {
            // Any failure to load or build Jackson, including linkage errors, leaves objectMapper
            // null instead of breaking the GUI.
            Class<?> mapperClass = Class.forName("com.fasterxml.jackson.databind.ObjectMapper");
            objectMapper = mapperClass.getConstructor().newInstance();
        } catch (Throwable ignored) {
            objectMapper = null;
        }
        // Placeholders for lazy tabs
        JTabbedPane respInner = new JTabbedPane();
        respInner.addTab("Headers", new JScrollPane(responseHeadersPane));
        JPanel jsonTabPlaceholder = new JPanel(new BorderLayout());
        jsonTabPlaceholder.add(new JLabel("<html><div style='padding:8px;'>JSON Viewer initialises on first open...</div></html>"), BorderLayout.CENTER);
        respInner.addTab("JSON Viewer", jsonTabPlaceholder);
        JPanel regexTabPlaceholder = new JPanel(new BorderLayout());
        regexTabPlaceholder.add(new JLabel("<html><div style='padding:8px;'>Regex Selector initialises on first open...</div></html>"), BorderLayout.CENTER);
        respInner.addTab("Regex Selector", regexTabPlaceholder);
        // Tabs are matched by title, not by index. Renaming "JSON Viewer" or "Regex Selector" in
        // addTab without changing it here stops their lazy setup.
        respInner.addChangeListener(e -> {
            int idx = ((JTabbedPane)e.getSource()).getSelectedIndex();
            String title = ((JTabbedPane)e.getSource()).getTitleAt(idx);
            if ("JSON Viewer".equals(title)) {
                // The real JSON and regex components are built on first open and replace the
                // placeholders. The selected sample is loaded each time the tab is shown.
                ensureJsonTabInitialised((JTabbedPane)e.getSource(), idx);
                // Populate JSON (lazy) when the JSON tab is opened
                SampleEntry se = sampleList.getSelectedValue();
                if (se != null) lazyPopulateJsonForSelection(se);
            } else if ("Regex Selector".equals(title)) {
                ensureRegexTabInitialised((JTabbedPane)e.getSource(), idx);
                // Populate regex preview when the tab is opened (lazy)
                SampleEntry se = sampleList.getSelectedValue();
                // A missing response body is shown as empty text, not as null.
                if (se != null) updateRegexSelectorText(se.responseBody == null ? "" : se.responseBody);
            }
        });
        responseTabs = respInner;
        rightTabs.addTab("Response", respInner);

        // Top button bar
        JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        sendErrorsCheckbox = new JCheckBox("Send Errors to Load Magic");
        sendErrorsCheckbox.setSelected(false);
        includeCookiesCheckbox = new JCheckBox("Include cookies");
        includeCookiesCheckbox.setSelected(false);
        sendToChatButton = new JButton("Send selected");
        sendToChatButton.addActionListener(e -> {
            sendSelectedSmart();
        });

        JButton clearButton = new JButton("Clear");
        clearButton.addActionListener(e -> clearData());
        buttonBar.add(sendErrorsCheckbox);
        buttonBar.add(includeCookiesCheckbox);
        buttonBar.add(sendToChatButton);
        buttonBar.add(clearButton);

        rightPanel.add(buttonBar, BorderLayout.NORTH);
        rightPanel.add(rightTabs, BorderLayout.CENTER);
        // Index 1 is the Response tab, so it opens first.
        try { rightTabs.setSelectedIndex(1); } catch (Exception ignored) {}

        // Split layout: resizable with good minimums
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScroll, rightPanel);
        // Extra width goes 30% to the list and 70% to the details, starting from a 280 px list.
        split.setResizeWeight(0.30);
        split.setPreferredSize(new Dimension(800, 400));
        split.setMinimumSize(new Dimension(600, 300));
        split.setDividerLocation(280);
        mainSplitPane = split;

        center.add(split, BorderLayout.CENTER);
        add(center, BorderLayout.CENTER);
        
        // Register regex insert/suggestion providers so GeminiSidePanel can forward JSONPath/regex insertions
        try {
            // The handlers read this visualizer's current list selection at call time, not at
            // registration time.
            GeminiSidePanel.setRegexInsertHandler((pathOrRegex, varName) -> {
                try {
                    SampleEntry sel = sampleList.getSelectedValue();
                    if (sel == null) {
                        JOptionPane.showMessageDialog(DCAIResultsVisualizer.this, "Select a sample entry first.", "No Sample Selected", JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    insertRegexExtractor(sel, pathOrRegex, varName);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(DCAIResultsVisualizer.this, "Error inserting regex: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }, () -> {
                try {
                    String rx = (regexSelectorArea != null) ? regexSelectorArea.getText() : null;
                    // Pass an empty string when the regex area is missing or empty. If naming
                    // fails, fall back to a fixed variable name.
                    return suggestVariableNameFromRegex(rx != null && rx.length() > 0 ? rx : "", sampleList.getSelectedValue());
                } catch (Exception ex) {
                    return "DCAI_REGEX_VAR";
                }
            });
        } catch (Exception ignored) {}
    }

}
