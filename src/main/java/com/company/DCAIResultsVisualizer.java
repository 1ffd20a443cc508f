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
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import org.apache.jmeter.util.JMeterUtils;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.time.Duration;
import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Iterator;
import javax.swing.DefaultListCellRenderer;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import org.apache.jmeter.extractor.RegexExtractor;
import org.apache.jmeter.extractor.gui.RegexExtractorGui;
import org.apache.jmeter.extractor.json.jsonpath.JSONPostProcessor;
import org.apache.jmeter.extractor.json.jsonpath.gui.JSONPostProcessorGui;
import org.apache.jmeter.samplers.Sampler;
import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import javax.swing.JComponent;
import javax.swing.plaf.LayerUI;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.Utilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import org.apache.jmeter.config.Argument;
import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.testelement.TestPlan;

/**
 * Available for selection as Listener in the Plan Tree
 *
 * A JMeter visualizer that sends a sample entry to Carrie and keeps correlation session state from
 * the reply.
 *
 * JMeter visualizer that shows response text in 50000-character chunks. A boundary selector lets
 * the user mark a left span, a middle and a right span in the text.
 *
 * Custom JMeter results view window.
 * 
 * A visualizer for JMeter that shows:
 * - List of sample results
 * - JSON viewer
 * - Response headers
 */
public class DCAIResultsVisualizer extends AbstractVisualizer implements SampleListener {

    private final DefaultListModel<SampleEntry> sampleListModel = new DefaultListModel<>();
    private static final Logger log = LogManager.getLogger(DCAIResultsVisualizer.class);

    // UI
    private JList<SampleEntry> sampleList;
    private JTextArea requestHeadersArea;
    private JTextArea requestBodyArea;
    private JEditorPane responseHeadersPane;

    // Regex Selector tab state
    private JTextArea regexSelectorArea;                // Replaced by RSyntaxTextArea when available
    private JLayer<JTextArea> regexSelectorLayer;       // For JLayer overlay handles
    private RegexBoundaryLayerUI regexLayerUI;          // For JLayer overlay handles
    private JButton confirmRegexButton;                 // Top button in Regex tab
    private JPanel regexSelectorPanel;
    private JTabbedPane responseTabs;
    private JTabbedPane detailTabs;
    private JTree jsonTree;
    private JScrollPane jsonTreeScrollPane;
    private JTextField jsonPathField;                   // Text field for extracted JSON path
    private JButton copyPathButton;                     // Copy button for JSON path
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
    private volatile SampleEntry currentSelectedEntry;             // track current JList selection
    // JSON caches
    private volatile String cachedJsonSource;
    private volatile DefaultMutableTreeNode cachedJsonTree;
    private volatile Thread jsonParseThread;
    /**
     * Incremented on every selection change. Asynchronous work keeps the value it started with and
     * drops its result once the counter has moved on.
     */
    private final AtomicLong selectionSeq = new AtomicLong(0L);
    private volatile long lastRegexUpdateSeq = -1L;
    // Regex viewer caching and safeguards
    private volatile int lastRegexHash = 0;
    private static final int REGEX_LARGE_THRESHOLD = 100_000;

    // Track whether the Regex tab has initialized lazily
    private volatile boolean regexTabInitialized = false;
    private Timer regexUpdateTimer;
    private volatile String pendingRegexText = null;
    private volatile long pendingRegexSeq = -1L;
    // RSyntaxTextArea reflection-backed initializer
    private boolean rstaAvailable = false;
    private Class<?> rstaClass; // org.fife.ui.rsyntaxtextarea.RSyntaxTextArea

    // --- Preview mode state ---
    private volatile boolean regexPreviewMode = true; // start in preview (no selection)
    private volatile String currentRegexFullText = ""; // Store the full response text

    // Chunked rendering state/UI
    private JButton prevChunkButton;
    private JButton nextChunkButton;
    private JLabel chunkInfoLabel;
    /**
     * Offset of the shown chunk within currentRegexFullText. refreshRegexChunkView keeps it in [0,
     * max(0, len - 1)].
     */
    private int regexChunkStart = 0; // Start index of current chunk
    private static final int REGEX_CHUNK_SIZE = 50_000;     // ~50k chars window
    private static final int REGEX_CHUNK_OVERLAP = 2048;

    // ===== Static fields for correlation tracking =====
    private static volatile Long lastCorrelationAttemptId = null;
    
    /**
     * These static fields are shared by every visualizer instance. Each one is written on its own,
     * so together they are not updated as one unit.
     */
    private static volatile Long lastCorrelationSessionId;
    private static volatile String lastCorrelationDcaiHeader = null;
    private static volatile String lastCorrelationCandidateValue = null;
    private static volatile Long lastCorrelationTimestamp = null;
    private static volatile String lastCorrelationHarFilename = null;

    /** Map of candidateName -> attemptId for multiple simultaneous correlations */
    private static volatile Map<String, Long> lastCorrelationAttemptsByName = new HashMap<String, Long>();

    /** The last full Carrie JSON response, used for lazy attempt creation */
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
            if (text.length() < REGEX_LARGE_THRESHOLD) return false;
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
                jsonValuePane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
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
            final DefaultMutableTreeNode cachedTree = cachedJsonTree;
            if (cachedJsonSource != null && cachedJsonSource.equals(body) && cachedTree != null) {
                // Posted even when already on the event thread, so the model changes after the
                // current event, and only if still current.
                SwingUtilities.invokeLater(() -> {
                    if (selectionVersion != selectionSeq.get()) return; // stale
                    jsonTree.setModel(new DefaultTreeModel(cachedTree));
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
                        Object mapper = objectMapper;
                        Object pojo;
                        try {
                            // The mapper is used only through reflection. The body is read as a
                            // Map first, and any failure there falls back to readTree(String).
                            Method readValueWithClass = mapper.getClass().getMethod("readValue", String.class, Class.class);
                            pojo = readValueWithClass.invoke(mapper, cleaned, Map.class);
                            parsedRoot = new DefaultMutableTreeNode("Response");
                            buildJsonTreeFromPojo(pojo, parsedRoot, "$");
                        } catch (Throwable pojoErr) {
                            // Fallback to JsonNode parse if POJO fails
                            Method readTree = mapper.getClass().getMethod("readTree", String.class);
                            Object jsonNode = readTree.invoke(mapper, cleaned);
                            parsedRoot = new DefaultMutableTreeNode("Response");
                            buildJsonTree(jsonNode, parsedRoot, "$");
                        }
                    } catch (Throwable e) {
                        // Parse error
                        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                        DefaultMutableTreeNode errNode = new DefaultMutableTreeNode("Invalid JSON: " + cause.getMessage());
                        SwingUtilities.invokeLater(() -> {
                            if (selectionVersion != selectionSeq.get()) return; // stale
                            jsonTree.setModel(new DefaultTreeModel(errNode));
                        });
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
                             sel.label, target.getTestElement().getClass().getSimpleName());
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
                        // Guard: If correlation tracking failed (no session), do not proceed with automated correlation
                        if (!trackCorrelationAttempt(entry, replyText, dcaiHeader)) {
                            log.error("[CARRIE-TRACKING] Correlation tracking did not produce a session ID. Aborting automated correlation for this response.");
                            try {
                                GeminiSidePanel panel = GeminiSidePanel.getInstance();
                                panel.appendAiReplyWithAvatar("\uD83E\uDD16 Carrie - The Correlator", "Correlation tracking failed (no session recorded). Please retry or escalate this request.", "/com/company/dcai/images/Carrie.png");
                            } catch (Exception ignore) {}
                            return;
                        }
                        // The reply JSON is handed to the side panel unless a session was needed and
                        // could not be stored.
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
                if (t.toUpperCase(Locale.ROOT).startsWith("DCAI:")) {
                    String v = t.substring(5).trim();
                    if (!v.isEmpty()) return v;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
    
    /**
     * Create a correlation session for Carrie's candidates and remember its state. False when
     * there were candidates but no session could be recorded.
     */
    private boolean trackCorrelationAttempt(
            final SampleEntry entry, 
            final String carrieResponse, 
            final String dcaiHeader) {
        
        try {
            // Reset state
            lastCorrelationSessionId = null;
            lastCorrelationHarFilename = null;
            if (lastCorrelationAttemptsByName == null) {
                lastCorrelationAttemptsByName = new HashMap<>();
            } else {
                lastCorrelationAttemptsByName.clear();
            }
            
            log.info("[CARRIE-TRACKING] Starting correlation tracking for DCAI: {}", dcaiHeader);
            
            // Parse Carrie response to extract candidate
            boolean isCorrelationIssue = extractJsonBoolean(carrieResponse, "is_correlation_issue", false);
            if (!isCorrelationIssue) {
                log.info("[CARRIE-TRACKING] Skipping - not a correlation issue (is_correlation_issue=false)");
                return true;
            }
            
            // Extract ALL candidates from the array
            String candidatesArrayJson = extractJsonArray(carrieResponse, "correlation_candidates");
            List<String> candidateJsonObjects = extractAllArrayElements(candidatesArrayJson);
            
            // A missing array or one without objects yields an empty list, so tracking stops here.
            if (candidateJsonObjects.isEmpty()) {
                log.info("[CARRIE-TRACKING] No candidates found in response");
                return true;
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
                return false;
            }
            
            log.info("[CARRIE-TRACKING] Session created/updated: {}", sessionId);

            // Attempts are not created here but one per candidate, on Insert (createAttemptForCandidate)
        if (lastCorrelationAttemptsByName == null) {
            lastCorrelationAttemptsByName = new HashMap<>();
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
            return true;
        } catch (Exception e) {
            log.error("[CARRIE-TRACKING] Error tracking correlation", e);
            return false;
        }
    }
    
    /**
     * Generate a HAR ID from the sample entry
     */
    private String generateHarId(final SampleEntry entry) {
        try {
            // Try to get HAR ID from the Test Plan variables (set by upload)
            String jmeterHarId = loadJMeterVariable("LOADMAGIC_HAR_ID");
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
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
            
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(15))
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
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
            
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(15))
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
            return extractJsonLong(sessionJson, "id");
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
            return extractJsonLong(attemptJson, "id");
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
        // Null becomes an empty string; control characters other than \n, \r and \t become
        // unicode escapes.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"') sb.append("\\\"");
            else if (c == '\\') sb.append("\\\\");
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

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
            return extractJsonLongStatic(attemptObj, "id");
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

            GeminiSidePanel panel = GeminiSidePanel.getInstance();
            try {
                // getDeclaredMethod finds private methods too, hence setAccessible; the
                // three-argument avatar variant is tried first and the two-argument one is the
                // fallback when it is absent.
                Method m = GeminiSidePanel.class.getDeclaredMethod("appendAiReplyWithAvatar", String.class, String.class, String.class);
                m.setAccessible(true);
                // The panel is updated on the Swing event thread; any failure inside the
                // invocation is swallowed.
                SwingUtilities.invokeLater(() -> {
                    try { m.invoke(panel, "\ud83e\udd16 Carrie - The Correlator", markdown, "/com/company/dcai/images/Carrie.png"); } catch (Exception ignored) {}
                });
                return;
            } catch (NoSuchMethodException ignore) {
                Method m = GeminiSidePanel.class.getDeclaredMethod("appendAiReply", String.class, String.class);
                m.setAccessible(true);
                SwingUtilities.invokeLater(() -> {
                    try { m.invoke(panel, "\ud83e\udd16 Carrie - The Correlator", markdown); } catch (Exception ignored) {}
                });
            }
        } catch (Exception ignore) {}
        try { log.info("[TRACE] EXIT appendCarrieReplyToChat"); } catch (Exception ignore) {}
    }

    private void appendCarrieUserMessageToChat(String msg) {
        try { log.info("[TRACE] ENTER appendCarrieUserMessageToChat len={}", msg != null ? msg.length() : -1); } catch (Exception ignore) {}
        try {
            GeminiSidePanel panel = GeminiSidePanel.getInstance();
            // The message goes out as bold-titled markdown in the colour (0, 153, 255), on the
            // Swing event thread.
            Method m = GeminiSidePanel.class.getDeclaredMethod("appendMarkdownToChat", String.class, Color.class);
            m.setAccessible(true);
            String title = "**To Carrie - The Correlator**\n\n" + (msg == null ? "" : msg);
            SwingUtilities.invokeLater(() -> {
                try { m.invoke(panel, title, new Color(0, 153, 255)); } catch (Exception ignored) {}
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
                // Unescape the JSON string; escaped backslashes are set aside first, so "\\\\n"
                // stays a backslash and an n
                script = script.replace("\\\\", "\u0000")
                               .replace("\\\"", "\"")
                               .replace("\\n", "\n")
                               .replace("\\t", "\t")
                               .replace("\u0000", "\\");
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
                    setFont(list.getFont().deriveFont(Font.PLAIN));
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
            // The text captured here is what the timer puts back after 1.5 seconds; a press while
            // the confirmation shows keeps "Copy Path". The timer fires once, on the event
            // dispatch thread.
            String originalText = "Copied!".equals(copyPathButton.getText()) ? "Copy Path" : copyPathButton.getText();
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

    private boolean isSampler(TestElement element) {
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
        TestElement element = parent.getTestElement();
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
                String n = ((TestElement) uo).getName();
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

        TestElement element = parent.getTestElement();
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
            TestElement element = candidate.getTestElement();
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
        TestElement element = selected.getTestElement();
        String context = getParentContext(selected);
        log.info("Selected sampler '{}' (enabled={}) under '{}'", element.getName(), element.isEnabled(), context);
        return selected;
    }

    private String getParentContext(JMeterTreeNode node) {
        try {
            JMeterTreeNode parent = (JMeterTreeNode) node.getParent();
            // A node without a parent is the tree root.
            if (parent == null) return "root";
            TestElement parentElement = parent.getTestElement();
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

    /**
     * Null gives "". Longer text is cut to 300 characters and "..." is appended.
     */
    private static String truncatePreview(String s){
        final int MAX = 300;
        if (s == null) return "";
        if (s.length() <= MAX) return s;
        return s.substring(0, MAX) + "...";
    }

    /**
     * Backslash-escapes regex metacharacters so the text matches literally. '-' is included for
     * use inside character classes. Null or empty gives "". Example: "a.b" becomes "a\.b".
     * Capacity is doubled because every character may need an escape.
     */
    static String escapeOroRegexLiteral(String s){
        if (s == null || s.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(s.length()*2);
        for(int i=0;i<s.length();i++){
            char c = s.charAt(i);
            switch(c){
                case '\\': case '.': case '(' : case ')': case '[' : case ']':
                case '{' : case '}': case '*': case '+': case '?': case '|':
                case '^': case '$': case '-': sb.append('\\').append(c); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds left + "(.+?)" + right from the four boundaries placed on the chunk now shown, asks
     * for the variable name and inserts a Regular Expression Extractor under the sample's sampler.
     */
    private void onConfirmRegexBoundaries() {
        SampleEntry sel = sampleList.getSelectedValue();
        int a = regexLayerUI == null ? -1 : regexLayerUI.getLeftStart();
        int b = regexLayerUI == null ? -1 : regexLayerUI.getLeftEnd();
        int c = regexLayerUI == null ? -1 : regexLayerUI.getRightStart();
        int d = regexLayerUI == null ? -1 : regexLayerUI.getRightEnd();
        String text = regexSelectorArea == null ? "" : regexSelectorArea.getText();
        if (sel == null || a < 0 || a >= b || b >= c || c >= d || d > text.length()) {
            JOptionPane.showMessageDialog(this,
                "Select a sample, then double-click a value (or drag the handles) to place the left and right boundaries.",
                "Boundaries Not Placed",
                JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        String regex = escapeOroRegexLiteral(text.substring(a, b)) + "(.+?)" + escapeOroRegexLiteral(text.substring(c, d));
        String varName = (String) JOptionPane.showInputDialog(this,
            String.format("Adding Regular Expression Extractor to: %s\nRegex: %s\nValue: %s\n\nEnter variable name:",
                sel.label, regex, truncatePreview(text.substring(b, c))),
            "Variable Name", JOptionPane.QUESTION_MESSAGE, null, null, suggestVariableNameFromRegex(regex, sel));
        if (varName == null || varName.trim().isEmpty()) {
            return;
        }
        insertRegexExtractor(sel, regex, varName.trim().replaceAll("[^a-zA-Z0-9_]", "_"));
    }

    /**
     * A "$" path becomes a JSON Extractor; anything else a Regular Expression Extractor (template
     * $1$, match 1, default NOT_FOUND) under the sampler found for the entry.
     */
    private void insertRegexExtractor(SampleEntry entry, String pathOrRegex, String varName) {
        JMeterTreeNode samplerNode = findSamplerBySelectedEntry(entry);
        if (samplerNode == null) {
            JOptionPane.showMessageDialog(this,
                String.format("Could not find sampler '%s' in the test plan.", entry.label),
                "Sampler Not Found",
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (pathOrRegex.startsWith("$")) {
            createAndAddJsonExtractor(samplerNode, varName, pathOrRegex);
            return;
        }
        RegexExtractor extractor = new RegexExtractor();
        extractor.setName(varName);
        extractor.setProperty(TestElement.TEST_CLASS, RegexExtractor.class.getName());
        extractor.setProperty(TestElement.GUI_CLASS, RegexExtractorGui.class.getName());
        extractor.setRefName(varName);
        extractor.setRegex(pathOrRegex);
        extractor.setTemplate("$1$");
        extractor.setMatchNumber(1);
        extractor.setDefaultValue("NOT_FOUND");
        try {
            JMeterTreeModel treeModel = GuiPackage.getInstance().getTreeModel();
            treeModel.addComponent(extractor, samplerNode);
            TreePath samplerPath = new TreePath(treeModel.getPathToRoot(samplerNode));
            GuiPackage.getInstance().getMainFrame().getTree().setSelectionPath(samplerPath);
        } catch (Exception e) {
            log.info("Error creating Regular Expression Extractor: {}", e.getMessage());
        }
    }

    /**
     * The last word of the regex's left literal, named by the suggestVariableNameFromContext
     * rules; DCAI_REGEX_VAR when the left literal has no word.
     */
    private String suggestVariableNameFromRegex(String regex, SampleEntry entry) {
        String left = regex == null ? "" : regex;
        int group = left.indexOf("(.+?)");
        if (group >= 0) left = left.substring(0, group);
        Matcher m = Pattern.compile("([A-Za-z][A-Za-z0-9_]*)[^A-Za-z0-9_]*$").matcher(left.replace("\\", ""));
        return m.find() ? suggestVariableNameFromContext(m.group(1), entry) : "DCAI_REGEX_VAR";
    }

    private static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private void updateRegexSelectorText(String fullText) {
        if (regexSelectorArea == null) return;
        // The sequence number is captured on the calling thread. If selectionSeq has moved on by
        // the time the queued task runs on the event thread, the update is dropped.
        final long mySeq = selectionSeq.get();
        SwingUtilities.invokeLater(() -> {
            if(mySeq != selectionSeq.get()) return; // stale call
            String text = fullText == null ? "" : fullText;
            if (isUsingRsta()) {
                try {
                    rstaClass.getMethod("setSyntaxEditingStyle", String.class).invoke(regexSelectorArea, "text/plain");
                } catch (Throwable ignored) {}
            }
            this.currentRegexFullText = text;
            enterPreviewModeWith(text);
            // Posted again so the caret reset runs after the text swap queued in this task. The
            // same staleness check is repeated because another update can arrive in between.
            SwingUtilities.invokeLater(() -> {
                if(mySeq != selectionSeq.get()) return;
                try { regexSelectorArea.setCaretPosition(0); } catch (Exception ignored) {}
            });
        });
        // Runs at once on the calling thread, before the queued text swap.
        if (regexLayerUI != null) regexLayerUI.resetBoundaries();
        
    }

    /**
     * Resets to preview: clears the boundaries, re-enables the buttons and shows the first chunk.
     * Any failure is swallowed, so the view may be left partly updated.
     */
    private void enterPreviewModeWith(String text){
        try {
            regexPreviewMode = true;
            if(confirmRegexButton != null) confirmRegexButton.setEnabled(true);
            // refreshRegexChunkView below then disables the ones that have no chunk to go to
            if(prevChunkButton != null) prevChunkButton.setEnabled(true);
            if(nextChunkButton != null) nextChunkButton.setEnabled(true);
            if(regexLayerUI != null){
                regexLayerUI.setInteractionEnabled(true);
                regexLayerUI.resetBoundaries(); // ensure clean state
            }
            if(regexSelectorArea != null){
                this.currentRegexFullText = text == null ? "" : text;
                this.regexChunkStart = 0;
                refreshRegexChunkView();
            }
        } catch (Exception ignored){ }
    }

    private void refreshRegexChunkView(){
        String full = currentRegexFullText == null ? "" : currentRegexFullText;
        int len = full.length();
        if(regexChunkStart < 0) regexChunkStart = 0;
        // The start is clamped into [0, max(0, len - 1)], so empty text gives substring(0, 0) and
        // a start past the end is pulled back onto the last character.
        if(regexChunkStart > Math.max(0, len - 1)) regexChunkStart = Math.max(0, len - 1);
        int end = Math.min(len, regexChunkStart + REGEX_CHUNK_SIZE);
        String chunk = full.substring(regexChunkStart, end);
        // For performance, change syntax to plain as well during chunk view
        if(isUsingRsta()){
            try {
                rstaClass.getMethod("setSyntaxEditingStyle", String.class).invoke(regexSelectorArea, "text/plain");
            } catch (Throwable ignored) {}
        }
        try {
            // Word wrap is off, so long lines without spaces wrap at any character instead of
            // running off to the side.
            regexSelectorArea.setLineWrap(true);
            regexSelectorArea.setWrapStyleWord(false);
        } catch (Exception ignored){}
        regexSelectorArea.setText(chunk);
        if(chunkInfoLabel != null){
            int start = regexChunkStart;
            int stop = end;
            // Consecutive chunks are 50000 characters long but start 47952 apart, so each chunk
            // repeats the last 2048 characters of the one before. For a length of 100000, chunks
            // start at 0, 47952 and 95904, and the total is ceil((100000 - 2048) / 47952) = 3.
            int chunkNum = (regexChunkStart / Math.max(1, REGEX_CHUNK_SIZE - REGEX_CHUNK_OVERLAP)) + 1;
            int totalChunks = (int) Math.max(1, Math.ceil(Math.max(1, len - REGEX_CHUNK_OVERLAP) / (double) Math.max(1, REGEX_CHUNK_SIZE - REGEX_CHUNK_OVERLAP)));
            chunkInfoLabel.setText(String.format("Chunk %d/%d (%d\u2013%d of %d)", chunkNum, totalChunks, start, stop, len));
        }
        if(prevChunkButton != null) prevChunkButton.setEnabled(regexChunkStart > 0);
        if(nextChunkButton != null) nextChunkButton.setEnabled(end < len);
        try { regexSelectorArea.setCaretPosition(0); } catch (Exception ignored){}
    }

    private void showPrevChunk(){
        if(!regexPreviewMode) return; // only allow when not confirmed selection
        int step = REGEX_CHUNK_SIZE - REGEX_CHUNK_OVERLAP;
        if(step <= 0) step = REGEX_CHUNK_SIZE;
        // Never goes below 0. At 0 nothing changes, so the boundaries and the view are left
        // untouched.
        int newStart = Math.max(0, regexChunkStart - step);
        if(newStart != regexChunkStart){
            regexChunkStart = newStart;
            if(regexLayerUI != null) regexLayerUI.resetBoundaries();
            refreshRegexChunkView();
        }
    }

    private void showNextChunk(){
        if(!regexPreviewMode) return;
        String full = currentRegexFullText == null ? "" : currentRegexFullText;
        int len = full.length();
        int step = REGEX_CHUNK_SIZE - REGEX_CHUNK_OVERLAP;
        if(step <= 0) step = REGEX_CHUNK_SIZE;
        // The next start is capped at len - 1. Together with the newStart != regexChunkStart
        // check, this stops a press of Next at the last chunk from reloading the same view.
        int newStart = Math.min(Math.max(0, len - 1), regexChunkStart + step);
        if(newStart != regexChunkStart && newStart < len){
            regexChunkStart = newStart;
            if(regexLayerUI != null) regexLayerUI.resetBoundaries();
            refreshRegexChunkView();
        }
    }

    /**
     * The reflective calls are made only when the area really is an instance of rstaClass.
     */
    private boolean isUsingRsta() {
        try {
            return rstaAvailable && rstaClass != null && rstaClass.isInstance(regexSelectorArea);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only the first 2000 characters are checked, lower-cased. Text under 16 characters is never
     * treated as HTML, and any "</" counts as a match.
     */
    private static boolean looksLikeHtml(String s) {
        if (s == null || s.length() < 16) return false;
        String head = s.substring(0, Math.min(2000, s.length())).toLowerCase();
        if (head.indexOf('<') < 0) return false;
        return head.contains("<html") || head.contains("<!doctype") || head.contains("<body")
                || head.contains("</") || head.contains("<div") || head.contains("<head");
    }

    /**
     * Create smart truncation preserving beginning and end of content
     */
    private String createSmartTruncation(String content, int maxLength) {
        // Null or short content is returned as is. For maxLength 1000 the result keeps the first
        // 500 and the last 250 characters plus the banner, so it is longer than the kept text.
        if (content == null || content.length() <= maxLength) return content;

        // Preserve first part
        int prefixLength = maxLength / 2;
        // Preserve last part
        int suffixLength = maxLength / 4;

        // Ensure no overlap
        if (prefixLength + suffixLength > maxLength) {
            suffixLength = Math.max(0, maxLength - prefixLength);
        }

        String prefix = content.substring(0, prefixLength);
        String suffix = content.substring(content.length() - suffixLength);

        StringBuilder result = new StringBuilder(maxLength + 500);
        result.append(prefix);
        result.append("\n\n=========== CONTENT TRUNCATED FOR PERFORMANCE ===========\n");
        result.append("Original size: ").append(content.length()).append(" characters\n");
        result.append("Showing first ").append(prefixLength).append(" and last ").append(suffixLength).append(" characters\n");
        result.append("Use browser dev tools or save response to view complete content\n");
        result.append("==========================================================\n\n");
        result.append(suffix);

        return result.toString();
    }

    /**
     * LayerUI for mouse-driven boundary selection with two "between" ranges:
     *   left = [leftStart, leftEnd), right = [rightStart, rightEnd)
     * Works by dragging (press=select nearest boundary, drag=move) on the response preview.
     */
    private static final class RegexBoundaryLayerUI extends LayerUI<JComponent> {
        private final JTextArea textArea;
        private int leftStart = -1; // offset boundary A (start of left segment)
        private int leftEnd = -1;   // boundary B (end of left / start of middle is B)
        private int rightStart = -1;// boundary C (start of right / end of middle is C)
        private int rightEnd = -1;  // boundary D (end of right segment)

        // highlight tags
        private final Highlighter.HighlightPainter betweenPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 235, 59, 80)); // yellow translucent
        private final Highlighter.HighlightPainter boundaryPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(129, 199, 132, 70));
        private Object highlightLeftTag;
        private Object highlightRightTag;
        private Object highlightBetweenTag;

        private enum Dragging { NONE, LEFT_START, LEFT_END, RIGHT_START, RIGHT_END }
        private Dragging dragging = Dragging.NONE;
        private boolean interactionEnabled = true; // if false, mouse ignored entirely

        RegexBoundaryLayerUI(JTextArea textArea) {
            this.textArea = textArea;
        }

        @Override
        public void installUI(JComponent c) {
            super.installUI(c);
            JLayer<?> layer = (JLayer<?>) c;
            // Without this mask the layer never delivers mouse or motion events to
            // processMouseEvent or processMouseMotionEvent.
            layer.setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        @Override
        public void uninstallUI(JComponent c) {
            JLayer<?> layer = (JLayer<?>) c;
            layer.setLayerEventMask(0);
            super.uninstallUI(c);
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
            if (textArea == null) return;
            // Works on a copy of the graphics context so colour changes don't leak to later
            // painting. The copy is disposed in the finally block.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                if (leftStart >= 0) drawLineAtOffset(g2, c, leftStart, new Color(67,160,71));  // green
                if (leftEnd >= 0)   drawLineAtOffset(g2, c, leftEnd, new Color(76,175,80));
                if (rightStart >= 0)drawLineAtOffset(g2, c, rightStart, new Color(25,118,210)); // blue
                if (rightEnd >= 0)  drawLineAtOffset(g2, c, rightEnd, new Color(30,136,229));
            } finally {
                g2.dispose();
            }
        }

        private void drawLineAtOffset(Graphics2D g2, JComponent layer, int offset, Color color) {
            try {
                // The offset is clamped to the document length because boundaries can outlive a
                // shorter text. The marker is a 2px bar drawn from the offset's top down to 8px
                // above the layer's bottom.
                Rectangle2D r = textArea.modelToView2D(Math.max(0, Math.min(offset, textArea.getDocument().getLength())));
                if (r == null) return;
                Point p = SwingUtilities.convertPoint(textArea, new Point((int) r.getX(), (int) r.getY()), layer);
                int x = p.x;
                int y = p.y;
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 140));
                g2.fillRect(x, y, 2, layer.getHeight() - y - 8);
            } catch (Exception ignore) {
            }
        }

        @Override
        protected void processMouseEvent(MouseEvent e, JLayer<? extends JComponent> layer) {
            if (!interactionEnabled) return; // disabled interactions
            if (textArea == null) return;
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                // Quick double-click auto placement around the clicked position
                if(e.getClickCount() >= 2){
                    int dblOff = pointToOffset(e, layer);
                    if(dblOff >= 0){
                        autoPlaceBoundariesAt(dblOff);
                        applyHighlights();
                        layer.repaint();
                        return;
                    }
                }
                int offset = pointToOffset(e, layer);
                if (offset < 0) return;
                // decide which boundary to drag: use simple heuristic, first create, then nearest
                if (leftStart < 0) {
                    leftStart = computePaddedOffset(offset, true);
                    dragging = Dragging.LEFT_START;
                } else if (leftEnd < 0) {
                    leftEnd = computePaddedOffset(offset, true);
                    dragging = Dragging.LEFT_END;
                } else if (rightStart < 0) {
                    rightStart = computePaddedOffset(offset, false);
                    dragging = Dragging.RIGHT_START;
                } else if (rightEnd < 0) {
                    rightEnd = computePaddedOffset(offset, false);
                    dragging = Dragging.RIGHT_END;
                } else {
                    // choose nearest among 4
                    int[] arr = new int[] { leftStart, leftEnd, rightStart, rightEnd };
                    Dragging[] ds = new Dragging[]{ Dragging.LEFT_START, Dragging.LEFT_END, Dragging.RIGHT_START, Dragging.RIGHT_END };
                    int best = 0;
                    int bestDist = Integer.MAX_VALUE;
                    // Strict < means that on a tie the earlier boundary, in the order A, B, C, D,
                    // is the one grabbed.
                    for (int i = 0; i < arr.length; i++) {
                        int d = Math.abs(arr[i] - offset);
                        if (d < bestDist) {
                            bestDist = d;
                            best = i;
                        }
                    }
                    dragging = ds[best];
                }
                normaliseAndClamp();
                applyHighlights();
                layer.repaint();
            } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                dragging = Dragging.NONE;
            }
        }

        @Override
        protected void processMouseMotionEvent(MouseEvent e, JLayer<? extends JComponent> layer) {
            if (!interactionEnabled) return;
            if (textArea == null) return;
            // Motion is ignored unless a press has grabbed a boundary. Release resets dragging to
            // NONE.
            if (dragging == Dragging.NONE) return;
            int offset = pointToOffset(e, layer);
            if (offset < 0) return;
            switch (dragging) {
                case LEFT_START -> leftStart = computePaddedOffset(offset, true);
                case LEFT_END -> leftEnd = computePaddedOffset(offset, true);
                case RIGHT_START -> rightStart = computePaddedOffset(offset, false);
                case RIGHT_END -> rightEnd = computePaddedOffset(offset, false);
                default -> { }
            }
            normaliseAndClamp();
            applyHighlights();
            layer.repaint();
        }

        private int pointToOffset(MouseEvent e, JLayer<?> layer) {
            try {
                // Convert from layer to textArea coords
                Point pInText = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), textArea);
                int pos = textArea.viewToModel2D(pInText);
                if (pos < 0 || pos > textArea.getDocument().getLength()) return -1;
                return pos;
            } catch (Exception ex) {
                return -1;
            }
        }

        private void applyHighlights() {
            try {
                var highlighter = textArea.getHighlighter();
                // remove previous
                if (highlightBetweenTag != null) {
                    highlighter.removeHighlight(highlightBetweenTag);
                    highlightBetweenTag = null;
                }
                if (highlightLeftTag != null) {
                    highlighter.removeHighlight(highlightLeftTag);
                    highlightLeftTag = null;
                }
                if (highlightRightTag != null) {
                    highlighter.removeHighlight(highlightRightTag);
                    highlightRightTag = null;
                }
                // Nothing is drawn unless A <= B <= C <= D. Empty spans are skipped, and the
                // middle span [B, C) uses the yellow painter.
                if (!isOrdered()) return; // require valid nested order
                if (leftStart >= 0 && leftEnd >= 0 && leftEnd > leftStart) {
                    highlightLeftTag = highlighter.addHighlight(leftStart, leftEnd, boundaryPainter);
                }
                if (rightStart >= 0 && rightEnd >= 0 && rightEnd > rightStart) {
                    highlightRightTag = highlighter.addHighlight(rightStart, rightEnd, boundaryPainter);
                }
                if (leftEnd >= 0 && rightStart >= 0 && rightStart > leftEnd) {
                    highlightBetweenTag = highlighter.addHighlight(leftEnd, rightStart, betweenPainter);
                }
            } catch (Exception ignore) {
            }
        }

        /**
         * Auto-place boundaries around the word/region under the caret.
         * Simple heuristic:
         * - Expand outward to token boundaries and adjust A,B,C,D.
         * - If it looks like JSON key: quotes, set left to quote start..colon
         */
        private void autoPlaceBoundariesAt(int caret){
            try {
                int docLen = textArea.getDocument().getLength();
                // Expand word boundaries (Swing has utilities):
                int wordStart = Utilities.getWordStart(textArea, caret);
                int wordEnd = Utilities.getWordEnd(textArea, caret);
                wordStart = clamp(wordStart, 0, docLen);
                wordEnd = clamp(wordEnd, 0, docLen);
                // When the caret is not on a word, a window of one character on each side is used
                // instead.
                if(wordStart >= wordEnd){ wordStart = Math.max(0, caret-1); wordEnd = Math.min(docLen, caret+1); }
                // Default: left segment around key/token, right segment from value until a delimiter
                // Search backwards for ':' or '=' or quote to detect key start
                int[] left = guessLeftSpan(wordStart);
                int[] right = guessRightSpan(wordEnd);
                leftStart = left[0];
                leftEnd = left[1];
                rightStart = right[0];
                rightEnd = right[1];
                normaliseAndClamp();
                // Select the word itself
                try { textArea.select(wordStart, wordEnd); } catch (Exception ignore) {}
            } catch (Exception ignore) {}
        }
        private int[] guessLeftSpan(int pivot){
            String txt = textArea.getText();
            int start = Math.max(0, pivot-200);
            // Looks back up to 200 characters for ':', then '='. A '"' within 120 characters
            // before that sign becomes the left start; without one, the start is 10 characters
            // before the sign.
            int idxColon = lastIndexOf(txt, ':', pivot-1, start);
            if(idxColon >= 0){
                int keyStart = lastIndexOf(txt, '"', idxColon-1, Math.max(0, idxColon-120));
                if(keyStart >= 0) return new int[]{keyStart, pivot};
                return new int[]{Math.max(idxColon-10, start), pivot};
            }
            int idxEq = lastIndexOf(txt, '=', pivot-1, start);
            if(idxEq >= 0){
                int keyStart = lastIndexOf(txt, '"', idxEq-1, Math.max(0, idxEq-120));
                if(keyStart >= 0) return new int[]{keyStart, pivot};
                return new int[]{Math.max(idxEq-10, start), pivot};
            }
            // fallback small window
            int backLimit = start;
            int stopAt = backUntilDelimiter(txt, pivot, backLimit);
            return new int[]{stopAt, pivot};
        }
        private int[] guessRightSpan(int pivotEnd){
            String txt = textArea.getText();
            int len = txt.length();
            int end = Math.min(len, pivotEnd + 240);
            // stop at comma
            int comma = indexOf(txt, ',', pivotEnd, end);
            if(comma >= 0){
                int quoteStart = indexOf(txt, '"', comma+1, Math.min(len, comma+120));
                if(quoteStart >= 0){
                    int quoteEnd = indexOf(txt, '"', quoteStart+1, Math.min(len, quoteStart+200));
                    if(quoteEnd >= 0) return new int[]{pivotEnd, Math.min(len, quoteEnd+1)};
                }
                return new int[]{pivotEnd, Math.min(len, comma+1)};
            }
            int stopAt = forwardUntilDelimiter(txt, pivotEnd, end);
            return new int[]{pivotEnd, stopAt};
        }
        private int backUntilDelimiter(String txt, int from, int min){
            // Walk a few chars
            for(int i=Math.max(min, from-24); i<from && i>=0; i++){
                char c = txt.charAt(i);
                if(isHardDelimiter(c)) break;
            }
            return Math.max(min, from-12);
        }
        private int forwardUntilDelimiter(String txt, int from, int maxEnd){
            for(int i=Math.min(maxEnd, from+24); i>from && i<txt.length(); i--){
                char c = txt.charAt(i-1);
                if(isHardDelimiter(c)) break;
            }
            return Math.min(maxEnd, from+12);
        }
        private boolean isHardDelimiter(char c){ return Character.isWhitespace(c) || c==':' || c=='=' || c==',' || c=='>' || c=='<' || c=='"' || c=='\'' || c=='{'||c=='}'||c=='['||c==']'||c=='('||c==')'; }
        /**
         * fromIndex is capped at length - 1. The result is -1 when minIndex is past fromIndex or
         * the character is absent.
         */
        private int lastIndexOf(String s,char ch,int fromIndex,int minIndex){ if(fromIndex>=s.length()) fromIndex=s.length()-1; for(int i=fromIndex;i>=minIndex && i>=0;i--){ if(s.charAt(i)==ch) return i; } return -1; }
        private int indexOf(String s,char ch,int from,int toLimit){ if(from<0) from=0; for(int i=from;i<s.length() && i<toLimit;i++){ if(s.charAt(i)==ch) return i; } return -1; }

        private boolean isOrdered() {
            int docLen = textArea.getDocument().getLength();
            int aStart = clamp(leftStart, 0, docLen);
            int aEnd = clamp(leftEnd, 0, docLen);
            int bStart = clamp(rightStart, 0, docLen);
            int bEnd = clamp(rightEnd, 0, docLen);
            // Boundaries are clamped before comparing, so an unset -1 counts as 0 here.
            return aStart >= 0 && aEnd >= 0 && bStart >= 0 && bEnd >= 0
                    && aStart <= aEnd && aEnd <= bStart && bStart <= bEnd;
        }

        /**
         * Clamps every boundary into [-1, docLen], so an unset -1 stays unset. It then keeps A <=
         * B <= C <= D among the set ones by moving later boundaries forward, never earlier ones back.
         */
        private void normaliseAndClamp() {
            int docLen = textArea.getDocument().getLength();
            leftStart = clamp(leftStart, -1, docLen);
            leftEnd = clamp(leftEnd, -1, docLen);
            rightStart = clamp(rightStart, -1, docLen);
            rightEnd = clamp(rightEnd, -1, docLen);
            // ensure minimal ordering
            if (leftStart >= 0 && leftEnd >= 0 && leftStart > leftEnd) leftEnd = leftStart; // collapse
            // if leftEnd > rightStart, we treat boundaries as same point
            if (leftEnd >= 0 && rightStart >= 0 && leftEnd > rightStart) rightStart = leftEnd;
            if (rightStart >= 0 && rightEnd >= 0 && rightStart > rightEnd) rightEnd = rightStart;
        }

        private static int clamp(int v, int min, int max) {
            return Math.max(min, Math.min(v, max));
        }

        private int computePaddedOffset(int offset, boolean backward) {
            int docLen = textArea.getDocument().getLength();
            return Math.max(0, Math.min(offset, docLen));
        }

        void resetBoundaries() {
            // -1 marks a boundary as unset.
            leftStart = leftEnd = rightStart = rightEnd = -1;
            // remove highlights
            try {
                var highlighter = textArea.getHighlighter();
                if (highlightBetweenTag != null) highlighter.removeHighlight(highlightBetweenTag);
                if (highlightLeftTag != null) highlighter.removeHighlight(highlightLeftTag);
                if (highlightRightTag != null) highlighter.removeHighlight(highlightRightTag);
            } catch (Exception ignore) {
            }
            // Tags are nulled even when removal throws, so applyHighlights never removes a stale
            // tag.
            highlightBetweenTag = highlightLeftTag = highlightRightTag = null;
        }

        int getLeftStart() {
            return leftStart;
        }

        int getLeftEnd() {
            return leftEnd;
        }

        int getRightStart() {
            return rightStart;
        }

        int getRightEnd() {
            return rightEnd;
        }

        void setInteractionEnabled(boolean enabled){ this.interactionEnabled = enabled; }
    }

    /**
     * Checks the sample selection before the JSON path. A dialog is shown and false returned on
     * the first one missing.
     */
    private boolean validateSelections() {
        SampleEntry selectedEntry = sampleList.getSelectedValue();
        if (selectedEntry == null) {
            JOptionPane.showMessageDialog(this,
                "Select a sample entry in the list first.",
                "No Sample Selected",
                JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
    
        String jsonPath = getCurrentJsonPath();
        if (jsonPath == null || jsonPath.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this,
                "Select a JSON element in the JSON viewer.",
                "No JSON Path Selected",
                JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    private void addJsonExtractorToSelectedSampler() {
        if (!validateSelections()) {
            return;
        }
    
        try {
            // Selections are read again after validation. Both are expected to be unchanged while
            // the event is handled.
            SampleEntry selectedEntry = sampleList.getSelectedValue();
            String jsonPath = getCurrentJsonPath();
    
            // Find the sampler in the test plan
            JMeterTreeNode samplerNode = findSamplerBySelectedEntry(selectedEntry);
            if (samplerNode == null) {
                JOptionPane.showMessageDialog(this,
                    String.format("Could not find sampler '%s' in the test plan.", selectedEntry.label),
                    "Sampler Not Found",
                    JOptionPane.WARNING_MESSAGE);
                return;
            }
    
            // Prompt for variable name
            String variableName = promptForVariableName(jsonPath, selectedEntry);
            // Cancel or a blank name aborts without a message. The name is trimmed before use.
            if (variableName == null || variableName.trim().isEmpty()) {
                return; // User cancelled or entered empty name
            }
    
            // Create and add the JSON Extractor
            boolean success = createAndAddJsonExtractor(samplerNode, variableName.trim(), jsonPath);

            if (success) {
                JOptionPane.showMessageDialog(this,
                    String.format("JSON Extractor added under '%s'\nVariable: %s\nPath: %s",
                        selectedEntry.label, variableName.trim(), jsonPath),
                    "Success",
                    JOptionPane.INFORMATION_MESSAGE);
            }

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                "Error adding JSON Extractor: " + ex.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    private void expandTree(JTree tree, int depth) {
        TreeModel model = tree.getModel();
        if (model == null) return;
        
        TreePath rootPath = new TreePath(model.getRoot());
        expandNode(tree, rootPath, depth);
    }
    
    private void expandNode(JTree tree, TreePath path, int depth) {
        // depth counts levels including the root: 1 expands only the root, and 0 or less expands
        // nothing.
        if (depth <= 0) return;
        tree.expandPath(path);
        TreeNode node = (TreeNode) path.getLastPathComponent();
        for (int i = 0; i < node.getChildCount(); i++) {
            TreePath childPath = path.pathByAddingChild(node.getChildAt(i));
            expandNode(tree, childPath, depth - 1);
        }
    }

    private void setResponseHeadersHtml(SampleEntry entry) {
        long start = System.currentTimeMillis();
        String headers = entry.responseHeaders == null ? "" : entry.responseHeaders;
        if (headers.trim().isEmpty()) {
            responseHeadersPane.setText("<html><body><i>No response headers</i></body></html>");
            // Logging is wrapped so a logging failure never stops the pane update.
            try { log.info("Perf(HeadersHtml): {} ms (empty)", (System.currentTimeMillis()-start)); } catch (Exception ignore) {}
            return;
        }
        // Headers over 50,000 characters are cut before building HTML, and a marker is appended.
        // The logged length below is the truncated one.
        if (headers.length() > 50_000) {
            headers = headers.substring(0, 50_000) + "\n[...headers truncated...]";
        }
    
        // The limit -1 keeps trailing empty strings, so a header block ending in a newline keeps
        // its final blank line.
        String[] lines = headers.split("\n", -1);
        String statusColor = entry.success ? "#2e7d32" : "#c62828";
    
        StringBuilder html = new StringBuilder(headers.length() + 1000);
    
        // Inline base font + wrapping
        Font base = UIManager.getFont("TextArea.font");
        String family = base != null ? base.getFamily() : "Sans-Serif";
        int size = base != null ? base.getSize() : 12;
    
        html.append("<html><head><style>")
            .append("body{margin:6px;font-family:'")
            .append(escapeHtml(family))
            .append("',Sans-Serif;font-size:")
            .append(size)
            .append("pt;}")
            .append("pre{margin:0;white-space:pre-wrap;overflow-wrap:anywhere;word-break:break-word;}")
            .append("</style></head><body><pre>");
    
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i] == null ? "" : lines[i];
            // Escaping is skipped when none of the five special characters appear. This check must
            // cover the same set that escapeHtml replaces.
            String out = needsHtmlEscaping(line) ? escapeHtml(line) : line;
            // Only the first line is highlighted as a status line, coloured by the sample's
            // success flag.
            if (i == 0 && out.startsWith("HTTP/")) {
                html.append("<b><span style='color:").append(statusColor).append(";'>")
                    .append(out)
                    .append("</span></b>");
            } else {
                html.append(out);
            }
            // Newlines go only between lines, so the output has no extra trailing line.
            if (i < lines.length - 1) html.append("\n");
        }
        html.append("</pre></body></html>");
    
        responseHeadersPane.setText(html.toString());
        try { log.info("Perf(HeadersHtml): {} ms (len={})", (System.currentTimeMillis()-start), headers.length()); } catch (Exception ignore) {}
    }

    private boolean needsHtmlEscaping(String s) {
        // Fast check for characters that must be escaped; also escape quotes to be safe.
        return (s.indexOf('<') >= 0) || (s.indexOf('>') >= 0) || (s.indexOf('&') >= 0)
            || (s.indexOf('"') >= 0)  || (s.indexOf('\'') >= 0);
    }

    private static boolean isLikelyJson(String s) {
        if (s == null) return false;
        int i = 0, n = s.length();
        // Trim leading whitespace
        while (i < n && Character.isWhitespace(s.charAt(i))) i++;
        // Null, empty or all-whitespace input is not JSON. Otherwise only the first non-whitespace
        // character is checked, so "[abc" counts as likely JSON.
        if (i >= n) return false;
        char c = s.charAt(i);
        return c == '{' || c == '[';
    }
    
    /**
     * Reformats JSON with two-space indentation without parsing it, so malformed input passes
     * through unchanged in content. Example: {"a":1} becomes "{", "  "a": 1", "}" on three lines.
     * Empty containers gain a blank indented line: {} becomes "{", "  ", "}".
     */
    private static String prettyPrintJson(String json) {
        StringBuilder out = new StringBuilder(json.length() + 64);
        int indent = 0;
        boolean inString = false;
        boolean escape = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            // The character after a backslash is copied verbatim, so an escaped quote never
            // toggles inString.
            if (escape) {
                out.append(c);
                escape = false;
                continue;
            }
            if (c == '\\') {
                out.append(c);
                escape = true;
                continue;
            }
            if (c == '"') {
                inString = !inString;
                out.append(c);
                continue;
            }
            if (!inString) {
                switch (c) {
                    case '{':
                    case '[':
                        out.append(c).append('\n');
                        indent += 2;
                        appendSpaces(out, indent);
                        break;
                    case '}':
                    case ']':
                        out.append('\n');
                        // Clamped at zero so unbalanced closing brackets cannot make indentation
                        // negative.
                        indent = Math.max(0, indent - 2);
                        appendSpaces(out, indent);
                        out.append(c);
                        break;
                    case ',':
                        out.append(c).append('\n');
                        appendSpaces(out, indent);
                        break;
                    case ':':
                        out.append(':').append(' ');
                        break;
                    default:
                        // Whitespace outside strings is dropped because the output supplies its
                        // own line breaks and indentation.
                        if (!Character.isWhitespace(c)) out.append(c);
                        break;
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
    
    private static void appendSpaces(StringBuilder sb, int n) {
        for (int i = 0; i < n; i++) sb.append(' ');
    }
    
    private static String escapeHtml(String s) {
        if (s == null) return "";
        // & must be replaced first, or the & in the entities added afterwards would be escaped
        // again.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Load JMeter variable from the test plan's User Defined Variables,
     * falling back to Arguments nodes in the tree.
     * @param varName Variable name without ${}
     * @return Variable value or null if not found
     */
    static String loadJMeterVariable(String varName) {
        try {
            GuiPackage gp = GuiPackage.getInstance();
            if (gp == null) {
                return null;
            }

            // Get the root node (TestPlan)
            JMeterTreeModel treeModel = gp.getTreeModel();
            if (treeModel == null) {
                return null;
            }

            JMeterTreeNode root = (JMeterTreeNode) treeModel.getRoot();
            if (root == null) {
                return null;
            }

            // Variables on the TestPlan take priority. Blank values are treated as absent, so the
            // tree search still runs.
            TestElement el = root.getTestElement();
            if (el instanceof TestPlan) {
                TestPlan tp = (TestPlan) el;
                Map<String, String> vars = tp.getUserDefinedVariables();
                if (vars != null) {
                    String value = vars.get(varName);
                    if (value != null && !value.trim().isEmpty()) {
                        return value;
                    }
                }
            }

            // Also check Arguments nodes (User Defined Variables)
            return findVariableInTree(root, varName);
        } catch (Exception e) {
            log.debug("[DEV-TRACKING] Exception loading JMeter variable {}: {}", varName, e.getMessage());
            return null;
        }
    }

    /**
     * Depth-first, pre-order search. The first Arguments entry with this exact name and a
     * non-blank value wins.
     */
    private static String findVariableInTree(JMeterTreeNode node, String varName) {
        if (node == null) {
            return null;
        }

        TestElement el = node.getTestElement();
        if (el instanceof Arguments) {
            Arguments args = (Arguments) el;
            for (int i = 0; i < args.getArgumentCount(); i++) {
                Argument arg = args.getArgument(i);
                if (varName.equals(arg.getName())) {
                    String value = arg.getValue();
                    if (value != null && !value.trim().isEmpty()) {
                        return value;
                    }
                }
            }
        }

        // Recurse into children
        for (int i = 0; i < node.getChildCount(); i++) {
            JMeterTreeNode child = (JMeterTreeNode) node.getChildAt(i);
            String result = findVariableInTree(child, varName);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    private void applyDividerPosition() {
        if (mainSplitPane == null) return;
        int width = mainSplitPane.getWidth();
        // Keeps the divider between 200 and 280 px. A width of 1000 gives 600, capped to 280. A
        // width of 500 gives 100, raised to 200.
        int target = Math.min(280, Math.max(200, width - 400));
        mainSplitPane.setDividerLocation(target);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension base = super.getPreferredSize();
        int minWidth = 600;
        int maxWidth = 1000;
        // Width is held to 600..1000 and height to 300..600, whatever the superclass reports.
        int width = Math.min(Math.max(base.width, minWidth), maxWidth);
        int height = Math.min(Math.max(base.height, 300), 600);
        return new Dimension(width, height);
    }
}
