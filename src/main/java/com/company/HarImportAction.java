/*
 * Builds a non-modal JMeter dialog that turns a HAR recording into a JMeter test plan. Hosts left
 * unticked after a domain scan are added to the exclude regex, which HAR preparation (filtering,
 * URL re-encoding, numbered DCAI headers), HarForJMeter conversion and the background upload all
 * use. Conversion writes the .jmx first. Only the upload worker's done() then reloads it, tags
 * samplers, strips zstd, renumbers PAGE_ controllers, adds variables, points pauses at
 * ${DCAI_PAUSE}, saves it and, for load or ingest, inserts it into the GUI. A quota error deletes
 * the generated files instead. All state lives in the Swing fields of one dialog instance.
 */
package com.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.vdaburon.jmeter.har.HarForJMeter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.jmeter.config.Argument;
import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.config.gui.ArgumentsPanel;
import org.apache.jmeter.control.TransactionController;
import org.apache.jmeter.exceptions.IllegalUserActionException;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.JMeterFileFilter;
import org.apache.jmeter.gui.UnsharedComponent;
import org.apache.jmeter.gui.action.AbstractAction;
import org.apache.jmeter.gui.action.Load;
import org.apache.jmeter.gui.plugin.MenuCreator;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.gui.util.EscapeDialog;
import org.apache.jmeter.gui.util.VerticalPanel;
import org.apache.jmeter.protocol.http.control.Header;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy;
import org.apache.jmeter.sampler.TestAction;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.services.FileServer;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.testelement.property.CollectionProperty;
import org.apache.jmeter.testelement.property.JMeterProperty;
import org.apache.jmeter.testelement.property.TestElementProperty;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jorphan.collections.HashTree;
import org.apache.jorphan.gui.ComponentUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the JMeter GUI action (doAction opens a fresh dialog) and as that dialog's own
 * ActionListener, so one class holds the menu hook and all per-dialog Swing state. As a
 * MenuCreator it contributes no menus, and it registers a single command through actionNames.
 */
public class HarImportAction extends  AbstractAction implements ActionListener, Serializable, UnsharedComponent, MenuCreator {
    /**
     * Static and shared by every instance; the static block fills it once with the one command
     * JMeter should route here, and getActionNames returns it.
     */
    private static Set<String> actionNames = new HashSet<>();

    private static final long serialVersionUid = 2433L;
    private static final Logger LOG = LoggerFactory.getLogger(HarImportAction.class);
    private static final String BROWSE_HAR_IN = "BROWSE_HAR_IN";
    private static final String BROWSE_JMX_OUT = "BROWSE_JMX_OUT";
    private static final String BROWSE_RECORD_OUT = "BROWSE_RECORD_OUT";
    private static final String BROWSE_EXTERNAL_FILE_IN = "BROWSE_EXTERNAL_FILE_IN";
    private static final String BROWSE_TXN_MARKERS_IN = "BROWSE_TXN_MARKERS_IN";
    private static final String ACTION_CONVERT = "ACTION_CONVERT";
    private static final String ACTION_CONVERT_LOAD = "ACTION_CONVERT_LOAD";
    private static final String ACTION_MENU_TOOL_DCAI = "ACTION_MENU_TOOL_DCAI";
    private static final String ACTION_CHECKBOX_WEBSOCKET = "ACTION_CHECKBOX_WEBSOCKET";
    private static final String ACTION_PREPARE_HAR = "ACTION_PREPARE_HAR";
    private static final String ACTION_INGEST = "ACTION_INGEST";
    private static final String ACTION_SCAN_DOMAINS = "ACTION_SCAN_DOMAINS";
    private static final String ACTION_SELECT_ALL_DOMAINS = "ACTION_SELECT_ALL_DOMAINS";
    private static final String ACTION_DESELECT_ALL_DOMAINS = "ACTION_DESELECT_ALL_DOMAINS";

    /**
     * Property key set on each generated HTTP sampler to hold a random UUID; injectDcaiTagUuids
     * writes it and the saved .jmx keeps it.
     */
    private static final String TAG_UUID_PROPERTY = "tag.uuid";

    // UDV insertion: Add global user defined variables to Test Plan
    private static final String LOAD_MAGIC_VARS_UDV_NAME = "Load Magic Vars";
    /**
     * updatePauseActions points every PAUSE duration at ${DCAI_PAUSE}, while injectDcaiSettings
     * sets that variable to "0", so imported pauses last zero ms until the variable is edited in
     * the plan.
     */
    private static final String DCAI_HAR_PATH = "DCAI_HAR_PATH";
    private static final String DCAI_PAUSE = "DCAI_PAUSE";

    // LoadMagic API metadata variables
    private static final String LOADMAGIC_USER_ID = "LOADMAGIC_USER_ID";
    /**
     * These variables are filled from UploadMetadata only when the upload succeeded;
     * LOADMAGIC_USER_ID is always written as an empty value.
     */
    private static final String LOADMAGIC_PROJECT_ID = "LOADMAGIC_PROJECT_ID";
    private static final String LOADMAGIC_HAR = "LOADMAGIC_HAR";
    private static final String LOADMAGIC_HAR_ID = "LOADMAGIC_HAR_ID";
    private static final String LOADMAGIC_STORAGE_PATH = "LOADMAGIC_STORAGE_PATH";
    // Detect Transaction Controller names like: "PAGE_ 1_..." and capture the page number
    // Allows optional leading whitespace and case-insensitive 'PAGE_' prefix
    private static final Pattern TXN_PAGE_PATTERN = Pattern.compile("^\\s*PAGE_\\s*(\\d+)(.*)$", Pattern.CASE_INSENSITIVE);

    /**
     * Created per instance by createDialog; the pack and centre calls and the post-import dispose
     * all go through it, which is why most helpers check it for null.
     */
    private EscapeDialog importDialog;

    private JTextField harFileField;

    private JTextField jmxOutField;

    private JTextField recordOutField;

    private JTextField externalFileField;
    private JTextField txnMarkersField;

    private JTextField pauseMsField;

    private JTextField iterationsField;

    private JTextField threadsField;

    private JButton harBrowseButton;

    private JTextField optionalField;

    private JTextField excludesField;

    private JButton jmxBrowseButton;

    private JButton recordBrowseButton;

    private JButton externalFileBrowseButton;

    private JButton txnBrowseButton;

    private JCheckBox pauseCheckbox;

    private JCheckBox removeCookieCheckbox;

    private JCheckBox removeCacheCheckbox;

    private JCheckBox txnNamesCheckbox;

    private JCheckBox viewResultTreeCheckbox;

    private JCheckBox websocketCheckbox;

    private JButton convertButton;

    private JButton convertLoadButton;
    private JButton prepareHarButton;
    private JButton ingestButton;


    /**
     * Directory of the last approved file choice; resolveFileChooserDirectory only falls back to
     * it when the FileServer base directory is unusable.
     */
    private String lastDirectory;

    private JTextField statusField;
    private JTextField storageStatusField;

    // Progress bar components
    private JProgressBar uploadProgressBar;
    private JButton cancelUploadButton;
    private JPanel uploadProgressPanel;

    // Domain selection components
    private JPanel domainPanel;
    private JScrollPane domainScrollPane;
    /**
     * Keyed by exact host name, rebuilt on each successful scan and read by buildExcludePattern,
     * where every unchecked host becomes an exclusion. An empty or null map means no domain
     * filtering at all.
     */
    private Map<String, JCheckBox> domainCheckBoxes;
    /**
     * Request count per host from the last successful scan, used for the checkbox labels; cleared
     * and refilled together with domainCheckBoxes.
     */
    private Map<String, Integer> domainCounts;
    private JButton selectAllButton;
    private JButton deselectAllButton;



    static {

        actionNames.add(ACTION_MENU_TOOL_DCAI);
        // Any Throwable raised while logging is swallowed, so a logging problem cannot make class
        // initialisation fail.
        try {
            LOG.info("DCAIHarImportGui static init: class loaded and MenuCreator registered");
        } catch (Throwable t) {
        }
    }

    public HarImportAction() {
        LOG.debug("Creating DCAIHarImportGui");
    }

    public String simpleClassName() {
        return getClass().getSimpleName();
    }


    @Override
    public void doAction(ActionEvent event) throws IllegalUserActionException {
        // Builds a new instance instead of reusing this one, so every opening gets its own dialog,
        // fields and domain state; the menu-registered instance keeps none of them.
        new HarImportAction().show(GuiPackage.getInstance().getMainFrame());
    }

    /**
     * Open the Har Import View
     */
    public void show(JFrame mainFrame){
        // createDialog must run first because showDialog packs and sizes the dialog that
        // createDialog builds.
        createDialog(mainFrame);
        showDialog();
    }

    private void showDialog() {

        // Packs to the preferred size, then halves the width with a floor of 400 px: a packed
        // width of 1200 gives 600, and one of 600 gives 400. Height is kept. Later pack calls in
        // scanDomains and the progress helpers replace this sizing.
        importDialog.pack();
        Dimension sz = importDialog.getSize();
        sz.width = Math.max(400,sz.width/2);
        importDialog.setSize(sz);
        ComponentUtil.centerComponentInWindow(importDialog);
        importDialog.setVisible(true);
    }

    public void createDialog(JFrame mainFrame) {
        // The last argument false makes the dialog non-modal, so JMeter stays usable while an
        // import runs.
        importDialog = new EscapeDialog(mainFrame, "Load Magic HAR Import", false);

        buildDialogContent();
    }

    private void buildDialogContent() {

        // Stacks, top to bottom: storage status, HAR and txn-marker inputs, excludes regex, action
        // buttons, the hidden domain panel, the status line and the hidden upload progress row.
        // The handlers in actionPerformed rely on harFileField, statusField, uploadProgressBar and
        // cancelUploadButton being built here before any command arrives.
        Container contentPane = importDialog.getContentPane();
        contentPane.setLayout(new BorderLayout(0, 5));


        JPanel main = new JPanel(new BorderLayout());
        main.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        JPanel mainVerticalPanel = new JPanel(new BorderLayout());

        // Create main content panel
        VerticalPanel contentPanel = new VerticalPanel();

        // Add storage status field (visual indicator)
        storageStatusField = new JTextField("Storage: Loading...");
        storageStatusField.setEditable(false);
        storageStatusField.setHorizontalAlignment(JTextField.CENTER);

        // Make it more prominent
        Font currentFont = storageStatusField.getFont();
        storageStatusField.setFont(new Font(currentFont.getName(), Font.BOLD, currentFont.getSize() + 1));

        // Add subtle background color and border
        storageStatusField.setBackground(new Color(240, 248, 255)); // Light blue background
        javax.swing.border.Border outerBorder = BorderFactory.createLineBorder(Color.GRAY, 1);
        javax.swing.border.Border innerBorder = BorderFactory.createEmptyBorder(5, 10, 5, 10);
        storageStatusField.setBorder(BorderFactory.createCompoundBorder(outerBorder, innerBorder));

        contentPanel.add(storageStatusField);

        contentPanel.add(this.createHarInputPanel());

        contentPanel.add(this.createExcludesPanel());

        contentPanel.add(this.createActionButtons());

        // Add domain selection panel (initially hidden)
        domainPanel = createDomainPanel();
        // createDomainPanel also initialises domainCheckBoxes and domainCounts, so scanDomains and
        // buildExcludePattern depend on it having run.
        contentPanel.add(domainPanel);

        statusField = new JTextField("Status");
        statusField.setEditable(false);

        // Make status field bold for better visibility
        Font originFont = statusField.getFont();
        statusField.setFont(new Font(originFont.getName(), Font.BOLD, originFont.getSize()+1));
        
        contentPanel.add(statusField);

        // Add upload progress panel (initially hidden)
        uploadProgressPanel = new JPanel(new BorderLayout(5, 0));

        // The 0..100 range lets values read as percent; the convert and ingest paths reset it to 0
        // and "0%" before each upload.
        uploadProgressBar = new JProgressBar(0, 100);
        uploadProgressBar.setStringPainted(true);
        uploadProgressBar.setString("Ready");
        uploadProgressBar.setValue(0);
        // Set reasonable size for single-line layout
        uploadProgressBar.setPreferredSize(new Dimension(400, 25));

        // Stays disabled until an upload starts; each convert or ingest run replaces its listeners
        // with one that cancels that run's worker.
        cancelUploadButton = new JButton("Cancel Upload");
        cancelUploadButton.setEnabled(false);

        uploadProgressPanel.add(uploadProgressBar, BorderLayout.CENTER);
        uploadProgressPanel.add(cancelUploadButton, BorderLayout.EAST);

        // Set preferred size for proper layout
        uploadProgressPanel.setPreferredSize(new Dimension(500, 35));
        uploadProgressPanel.setMinimumSize(new Dimension(400, 35));

        uploadProgressPanel.setVisible(false); // Initially hidden
        contentPanel.add(uploadProgressPanel);



        mainVerticalPanel.add(contentPanel);

        main.add(mainVerticalPanel, BorderLayout.CENTER);

        // The status fetch at the end runs on its own thread and posts back with invokeLater, so
        // opening the dialog does not wait for the network; the field reads "Loading..." until
        // then.
        contentPane.add(main);

        // Fetch storage status on dialog open
        fetchStorageStatus();
    }

    /**
     * Handle button click and other actions.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the action command string through independent if-blocks; the command
        // strings are distinct, so each event enters one branch. Convert and ingest only do part
        // of their work here: they generate the .jmx, start the upload worker and return, and all
        // post-processing of the tree happens later in the worker's done() on the event thread.
        Exception convertError = null;
        String action = e.getActionCommand();
        // Command of the registered menu entry: opens a new dialog through doAction.
        if (action.equals(ACTION_MENU_TOOL_DCAI)) {
            try {
                doAction(e);
            } catch (IllegalUserActionException e2) {
                e2.printStackTrace();
            }
        }

        // CONVERT and CONVERT AND LOAD share this path; the only difference is whether done()
        // inserts the saved tree into the GUI.
        if (action.equals(ACTION_CONVERT) || action.equals(ACTION_CONVERT_LOAD)) {
            String fileHarIn = this.harFileField.getText();

            // Though tested before we launch the conversion, double check it's able to be read
            if (!new File(fileHarIn).canRead()) {
                this.statusField.setText("Tool HAR Convertor Finished KO, CAN'T READ HAR fileHarIn = " + fileHarIn);
                this.statusField.setForeground(Color.RED);
                return;
            }

            // Resolves the transaction CSV: an explicit external-file entry, else one generated
            // from a txn-markers JSON beside the HAR. Empty means none, and a non-empty path that
            // cannot be read stops the run before conversion.
            String externalFileInfoPath = resolveExternalFile(fileHarIn);
            if (!externalFileInfoPath.isEmpty() && !new File(externalFileInfoPath).canRead()) {
                this.statusField.setText("Tool HAR Convertor Finished KO, CAN'T READ CSV externalFileInfoIn = " + externalFileInfoPath);
                this.statusField.setForeground(Color.RED);
                return;
            }

            String matchRegExHost = "";
            // The exclude regex includes the hosts unchecked in the domain panel; the same string
            // goes to HarForJMeter and to the upload worker.
            String lineRegEx = buildExcludePattern();

            // Null fields fall back to defaults: empty output names, pause on with 5000 ms, one
            // iteration, one user, cookie and cache headers removed, View Results Tree added, and
            // the transaction-name header and WebSocket off.
            String fileJmxOut = this.jmxOutField != null ? this.jmxOutField.getText() : "";
            String recordXmlOut = this.recordOutField != null ? this.recordOutField.getText() : "";

            // The default .jmx sits beside the HAR with the last extension swapped: /rec/site.har
            // becomes /rec/site.jmx.
            if (fileJmxOut.trim().isEmpty()) {
                String fileName = fileHarIn;
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
                fileJmxOut = fileName + ".jmx";
            }

            if (matchRegExHost.trim().isEmpty()) {
                // No regex configured
                matchRegExHost = "";
            }

            boolean pauseCheck = this.pauseCheckbox != null ? this.pauseCheckbox.isSelected() : true;

            // The pause limit is parsed with Integer.parseInt; text such as "5s" logs a warning
            // and leaves 0.
            String pauseMaxTxnMs = this.pauseMsField != null ? this.pauseMsField.getText() : "5000";
            long maxTimePause = 0;
            if (!pauseMaxTxnMs.isEmpty()) {
                try {
                    maxTimePause = Integer.parseInt(pauseMaxTxnMs);
                    if (pauseCheck && maxTimePause > 0) {
                        pauseCheck = true;
                    }
                } catch (Exception e2) {
                    LOG.warn("Error parsing long parameter , value = " + pauseMaxTxnMs + ", set to 0");
                    maxTimePause = 0;
                }
            }
            String nbIterationsStr = this.iterationsField != null ? this.iterationsField.getText() : "1";
            int nbIterations = 1;
            if (!nbIterationsStr.isEmpty()) {
                try {
                    nbIterations = Integer.parseInt(nbIterationsStr);
                } catch (Exception e2) {
                    LOG.warn("Error parsing int parameter , value = " + nbIterationsStr + ", set to 1");
                    nbIterations = 1;
                }
            }
            // Zero or negative counts are raised to 1, so "-3" and "0" both give one iteration;
            // users follow the same rule below.
            if (nbIterations <= 0) {
                nbIterations = 1;
            }
            String noOfUsersStr = this.threadsField != null ? this.threadsField.getText() : "1";
            int noOfUsers = 1;
            if (!noOfUsersStr.isEmpty()) {
                try {
                    noOfUsers = Integer.parseInt(noOfUsersStr);
                } catch (Exception e2) {
                    LOG.warn("Error parsing int parameter , value = " + noOfUsersStr + ", set to 1");
                    noOfUsers = 1;
                }
            }
            if (noOfUsers <= 0) {
                noOfUsers = 1;
            }
            boolean removeCookie = this.removeCookieCheckbox != null ? this.removeCookieCheckbox.isSelected() : true;
            boolean removeCacheHeader = this.removeCacheCheckbox != null ? this.removeCacheCheckbox.isSelected() : true;
            boolean viewResultTree = this.viewResultTreeCheckbox != null ? this.viewResultTreeCheckbox.isSelected() : true;
            boolean useTransactionNames = this.txnNamesCheckbox != null ? this.txnNamesCheckbox.isSelected() : false;
            boolean wsCheck = websocketCheckbox != null ? websocketCheckbox.isSelected() : false;
            // Passed as the transaction-name header argument, and left empty unless the
            // transaction-names box is ticked.
            String transactionNameHTTPHeader = "";
            if (useTransactionNames)
                transactionNameHTTPHeader = "transaction_name";

            try {
                // The button stays disabled for the run; the error and cancel branches re-enable
                // it through setButtonEnabled.
                convertButton.setEnabled(false);
                this.statusField.setText("Tool HAR Convert Running");
                LOG.info("Before HarForJMeter.generateJmxAndRecord (DCAI)");

                // Writes the .jmx, and the record XML when a path is given, synchronously on the
                // event thread before any upload starts; done() later reloads that file from disk.
                HarForJMeter.generateJmxAndRecord(fileHarIn, fileJmxOut, maxTimePause, pauseCheck, removeCookie, removeCacheHeader, matchRegExHost, lineRegEx, recordXmlOut
                        , nbIterations, noOfUsers, transactionNameHTTPHeader, externalFileInfoPath, viewResultTree, wsCheck
                );

                LOG.info("After HarForJMeter.generateJmxAndRecord (DCAI) - injecting UUID tags");

                // Show progress bar and start HAR upload
                statusField.setText("Tool HAR Convert Running - Preparing upload...");
                statusField.setForeground(Color.BLUE);
                uploadProgressBar.setValue(0);
                uploadProgressBar.setString("0%");
                cancelUploadButton.setEnabled(true);
                
                // Show the progress panel
                showUploadProgress();

                // Prepare context variables for upload callback
                final String finalFileJmxOut = fileJmxOut;

                // The key is resolved before the worker starts, so a missing key ends the run with
                // the progress panel hidden and the buttons re-enabled, while the generated .jmx
                // stays on disk without post-processing.
                String harUserId;
                try {
                    harUserId = currentApiUserId();
                    LOG.info("Resolved user ID for upload: {}", DcaiHarUploader.maskSecret(harUserId));
                } catch (Exception authError) {
                    LOG.error("Failed to resolve user ID for upload", authError);
                    statusField.setText("Upload failed: " + authError.getMessage());
                    statusField.setForeground(Color.RED);
                    hideProgressPanel();
                    setButtonEnabled(convertButton, true);
                    setButtonEnabled(convertLoadButton, true);
                    return;
                }

                // Debug: Log file being uploaded
                LOG.info("Creating HarUploadWorker for file: {}", fileHarIn);
                
                // Create and execute upload worker with callback to handle UUID injection
                HarUploadWorker uploadWorker = new HarUploadWorker(
                        new File(fileHarIn),
                        harUserId,
                        new File(fileHarIn).getName().replaceFirst("[.][^.]+$", ""),
                        null,
                        lineRegEx,
                        uploadProgressBar,
                        statusField,
                        cancelUploadButton
                ) {
                    // Runs on the event thread once the upload finishes or is cancelled, which is
                    // what allows the Swing updates below; every step that needs the upload
                    // outcome happens here.
                    @Override
                    protected void done() {
                        super.done();
                        
                        try {
                            // Hide progress panel
                            hideProgressPanel();
                            
                            // Check if cancelled
                            if (isCancelled()) {
                                LOG.info("Upload was cancelled by user");
                                statusField.setText("Upload cancelled");
                                statusField.setForeground(Color.ORANGE);
                                setButtonEnabled(convertButton, true);
                                setButtonEnabled(convertLoadButton, true);
                                return;
                            }
                            
                            // Process upload result
                            DcaiHarUploader.UploadResult uploadResult = get();
                            // get() follows the cancel check because it throws for a cancelled
                            // worker, and any failure it raises ends in the outer catch. metadata
                            // stays null unless the upload succeeded; a null makes
                            // injectDcaiSettings skip every LOADMAGIC_* variable while still
                            // writing the HAR path and pause.
                            UploadMetadata metadata = null;
                            
                            if (uploadResult != null && uploadResult.isSuccess()) {
                                LOG.info("HAR uploaded successfully, metadata available for UDV injection");
                                statusField.setText("Tool HAR Convert Running - Upload successful, injecting UUIDs...");
                                statusField.setForeground(Color.BLUE);
                                
                                // The project ID is the HAR name minus its last extension
                                // (site.v2.har gives site.v2); the server's file name is used when
                                // one is returned, else the local name.
                                metadata = new UploadMetadata(
                                        harUserId,
                                        new File(fileHarIn).getName().replaceFirst("[.][^.]+$", ""),
                                        uploadResult.getFileName() != null ? uploadResult.getFileName() : new File(fileHarIn).getName(),
                                        uploadResult.getHarId(),
                                        uploadResult.getStoragePath()
                                );
                            } else if (uploadResult != null && !uploadResult.isSuccess()) {
                                // A failure that is not a quota error still lets processing
                                // continue without metadata. A quota error deletes the .jmx and
                                // record XML and returns before the tree is touched.
                                LOG.warn("HAR upload failed: {}", uploadResult.getMessage());
                                statusField.setText("Warning: HAR upload failed - " + uploadResult.getMessage());
                                statusField.setForeground(Color.ORANGE);

                                // If quota/limit error, surface prominently and stop before tree manipulation
                                if (isQuotaError(uploadResult.getMessage())) {
                                    // Quota/files/bytes reached: update status and show dialog
                                    statusField.setText(buildShortQuotaMessage(uploadResult.getMessage()));
                                    statusField.setForeground(Color.RED);
                                    showQuotaDialog(uploadResult.getMessage());
                                    // Remove the generated files
                                    deleteTempFiles(finalFileJmxOut, recordXmlOut);
                                    
                                    setButtonEnabled(convertButton, true);
                                    setButtonEnabled(convertLoadButton, true);
                                    return;
                                }
                            } else {
                                LOG.warn("HAR upload failed or returned no metadata");
                                statusField.setText("Warning: HAR upload failed");
                                statusField.setForeground(Color.ORANGE);
                            }
                            
                            // Continue with UUID injection and UDV insertion
                            HashTree tree = SaveService.loadTree(new File(finalFileJmxOut));
                            // Tagging and zstd removal have no try of their own, so a failure
                            // there jumps to the outer catch and nothing is saved. The renaming,
                            // variable and pause steps are each guarded, so one of them failing
                            // does not stop the save.
                            injectDcaiTagUuids(tree);
                            int headersTouched = removeZstdHeaders(tree);
                            if (headersTouched > 0) {
                                LOG.info("Removed 'zstd' from {} Accept-Encoding header(s) (convert)", headersTouched);
                            }
                            try {
                                int renamed = renameTransactionControllers(tree);
                                if (renamed > 0) {
                                    LOG.info("Renamed {} PAGE_* Transaction Controller(s) (convert)", renamed);
                                }
                            } catch (Exception renameErr) {
                                LOG.warn("Failed to rename PAGE_* Transaction Controllers (convert): {}", String.valueOf(renameErr.getMessage()));
                            }
                            
                            // Inject DCAI Settings UDV with HAR path
                            try {
                                // Runs before updatePauseActions, and both run before the save, so
                                // the written file has the variables and the ${DCAI_PAUSE}
                                // references together.
                                injectDcaiSettings(tree, fileHarIn, metadata);
                            } catch (Exception udvErr) {
                                LOG.warn("Failed to inject DCAI Settings UDV (convert): {}", String.valueOf(udvErr.getMessage()));
                            }
                            
                            // Point pause actions at ${DCAI_PAUSE}
                            try {
                                int pauseCount = updatePauseActions(tree);
                                if (pauseCount > 0) {
                                    LOG.info("Updated {} existing pause actions to use ${} (convert)", pauseCount, DCAI_PAUSE);
                                }
                            } catch (Exception pauseErr) {
                                LOG.warn("Failed to update pause actions (convert): {}", String.valueOf(pauseErr.getMessage()));
                            }
                            
                            // Save the updated tree back to file
                            try (FileOutputStream fos = new FileOutputStream(finalFileJmxOut)) {
                                // Overwrites the generated .jmx in place; the same in-memory tree
                                // is then handed to the GUI for convert-and-load.
                                SaveService.saveTree(tree, fos);
                            }
                            convertButton.setEnabled(true);
                            convertLoadButton.setEnabled(true);

                            if (!recordXmlOut.isEmpty()) {
                                statusField.setText("Tool HAR Convertor Finished OK, fileJmxOut=" + finalFileJmxOut + " AND recordXmlOut=" + recordXmlOut);
                            } else {
                                statusField.setText("Tool HAR Convertor Finished OK, fileJmxOut=" + finalFileJmxOut);
                            }
                            statusField.setForeground(Color.BLACK);

                            // If it was the Convert and Load button load the generated test plan
                            if (action.equals(ACTION_CONVERT_LOAD)) {
                                // Only CONVERT AND LOAD inserts the tree; runPostImportActions
                                // then shows the side panel, adds the visualiser and closes this
                                // dialog.
                                Load.insertLoadedTree(1, tree);
                                runPostImportActions();
                            }
                            
                        } catch (Exception ex) {
                            LOG.error("Error processing upload result", ex);
                            statusField.setText("Error processing upload: " + ex.getMessage());
                            statusField.setForeground(Color.RED);
                            setButtonEnabled(convertButton, true);
                            setButtonEnabled(convertLoadButton, true);
                        }
                    }
                };
                
                // Add cancel button listener
                for (ActionListener old : cancelUploadButton.getActionListeners()) cancelUploadButton.removeActionListener(old);
                // The old listeners are removed first, so the button cancels only the current
                // worker and not one from an earlier run.
                cancelUploadButton.addActionListener(evt -> {
                    LOG.info("User requested upload cancellation");
                    uploadWorker.cancel(true);
                });
                
                // Execute the worker
                LOG.info("Executing HarUploadWorker...");
                // Returns at once; the remaining work continues in done().
                uploadWorker.execute();
                LOG.info("HarUploadWorker.execute() returned - worker is now running in background");
                
            } catch (Exception ex) {
                ex.printStackTrace();
                convertError = ex;
                convertButton.setEnabled(true);
                convertLoadButton.setEnabled(true);
                this.statusField.setText("Tool HAR Convertor Finished KO, exception = " + ex);
                this.statusField.setForeground(Color.RED);
            }
            if (null == convertError)
                convertButton.setEnabled(true);
        }

        // Writes a filtered, renumbered copy named DCAI-<base>.har in the HAR's folder and points
        // the HAR field at it. /rec/site.har gives /rec/DCAI-site.har, a name without a dot such
        // as "site" gives DCAI-site.har, and ".har" (dot at index 0) gives DCAI-.har.har.
        if (action.equals(ACTION_PREPARE_HAR)) {
            String harPath = this.harFileField.getText();
            File harFile = new File(harPath);
            if (!harFile.canRead()) {
                this.statusField.setText("Prepare HAR KO, CAN'T READ HAR fileHarIn = " + harPath);
                this.statusField.setForeground(Color.RED);
                return;
            }
            // Output name: DCAI-<har-name>.har next to original
            String harName = harFile.getName();
            int n = harName.lastIndexOf('.');
            String outName = n > 0 ? ("DCAI-" + harName.substring(0, n) + ".har") : ("DCAI-" + harName + ".har");
            File outFile = new File(harFile.getParentFile(), outName);

            String lineRegEx = buildExcludePattern();

            try {
                prepareHarButton.setEnabled(false);
                this.statusField.setText("Preparing HAR ... ");
                this.statusField.setForeground(Color.BLACK);
                // Runs on the event thread, so a large HAR keeps the dialog busy until the copy is
                // written.
                prepareHarFile(harFile, outFile, lineRegEx);

                prepareHarButton.setEnabled(true);
                // Update field to point to the prepared file
                this.harFileField.setText(outFile.getAbsolutePath());
                this.statusField.setText("Prepare HAR Finished OK, fileHarOut=" + outFile.getAbsolutePath());
                this.statusField.setForeground(Color.BLACK);
            } catch (Exception ex) {
                ex.printStackTrace();
                prepareHarButton.setEnabled(true);
                this.statusField.setText("Prepare HAR Finished KO, exception = " + ex);
                this.statusField.setForeground(Color.RED);
            }
        }

        // Prepare, convert and upload in one run: the prepared DCAI- copy is converted and its
        // path goes into the variables, while the untouched original is what gets uploaded. The
        // HAR field is switched to the prepared copy first, so a second INGEST prepares that copy
        // again and produces DCAI-DCAI-<name>.har.
        if (action.equals(ACTION_INGEST)) {
            String harPath = this.harFileField.getText();
            File harFile = new File(harPath);
            if (!harFile.canRead()) {
                this.statusField.setText("Ingest KO, CAN'T READ HAR fileHarIn = " + harPath);
                this.statusField.setForeground(Color.RED);
                return;
            }

            // Output name: DCAI-<har-name>.har next to original
            String harName = harFile.getName();
            int n = harName.lastIndexOf('.');
            String outName = n > 0 ? ("DCAI-" + harName.substring(0, n) + ".har") : ("DCAI-" + harName + ".har");
            File outFile = new File(harFile.getParentFile(), outName);

            String lineRegEx = buildExcludePattern();

            try {
                ingestButton.setEnabled(false);

                // 1) Prepare HAR
                this.statusField.setText("Ingest: Preparing HAR ... ");
                this.statusField.setForeground(Color.BLACK);
                prepareHarFile(harFile, outFile, lineRegEx);

                // Update field to point to the prepared file
                this.harFileField.setText(outFile.getAbsolutePath());

                // 2) Convert and load
                this.statusField.setText("Ingest: Converting and Loading ... ");

                String fileJmxOut = this.jmxOutField != null ? this.jmxOutField.getText() : "";
                String recordXmlOut = this.recordOutField != null ? this.recordOutField.getText() : "";

                String matchRegExHost = "";

                // The default .jmx is named after the prepared copy: /rec/site.har gives
                // /rec/DCAI-site.jmx.
                if (fileJmxOut.trim().isEmpty()) {
                    String defaultName = outFile.getAbsolutePath();
                    defaultName = defaultName.substring(0, defaultName.lastIndexOf("."));
                    fileJmxOut = defaultName + ".jmx";
                }

                boolean pauseCheck = this.pauseCheckbox != null ? this.pauseCheckbox.isSelected() : true;

                String pauseTxnMaxTimeMs = this.pauseMsField != null ? this.pauseMsField.getText() : "5000";
                long maxTimePause = 0;
                if (!pauseTxnMaxTimeMs.isEmpty()) {
                    try {
                        maxTimePause = Integer.parseInt(pauseTxnMaxTimeMs);
                        if (pauseCheck && maxTimePause > 0) {
                            pauseCheck = true;
                        }
                    } catch (Exception e2) {
                        LOG.warn("Error parsing long parameter , value = " + pauseTxnMaxTimeMs + ", set to 0");
                        maxTimePause = 0;
                    }
                }

                String iterationsText = this.iterationsField != null ? this.iterationsField.getText() : "1";
                int iterations = 1;
                if (!iterationsText.isEmpty()) {
                    try {
                        iterations = Integer.parseInt(iterationsText);
                    } catch (Exception e2) {
                        LOG.warn("Error parsing int parameter , value = " + iterationsText + ", set to 1");
                        iterations = 1;
                    }
                }
                if (iterations <= 0) {
                    iterations = 1;
                }
                String usersText = this.threadsField != null ? this.threadsField.getText() : "1";
                int users = 1;
                if (!usersText.isEmpty()) {
                    try {
                        users = Integer.parseInt(usersText);
                    } catch (Exception e2) {
                        LOG.warn("Error parsing int parameter , value = " + usersText + ", set to 1");
                        users = 1;
                    }
                }
                if (users <= 0) {
                    users = 1;
                }

                boolean removeCookie = this.removeCookieCheckbox != null ? this.removeCookieCheckbox.isSelected() : true;
                boolean removeCacheHeader = this.removeCacheCheckbox != null ? this.removeCacheCheckbox.isSelected() : true;
                boolean addViewResultTree = this.viewResultTreeCheckbox != null ? this.viewResultTreeCheckbox.isSelected() : true;
                boolean addTransactionNameHttpHeader = this.txnNamesCheckbox != null ? this.txnNamesCheckbox.isSelected() : false;
                boolean createWebSocket = websocketCheckbox != null ? websocketCheckbox.isSelected() : false;
                String transactionNameHTTPHeader = "";
                if (addTransactionNameHttpHeader)
                    transactionNameHTTPHeader = "transaction_name";

                // Make sure the external CSV can be read
                String externalFile = resolveExternalFile(harPath);
                // The lookup uses the original HAR path, so txn markers are searched beside the
                // original and the CSV is named after it; if the CSV cannot be read, ingest stops
                // here with the prepared copy already written.
                if (!externalFile.isEmpty() && !new File(externalFile).canRead()) {
                    this.statusField.setText("Ingest KO, CAN'T READ CSV externalFileInfoIn = " + externalFile);
                    this.statusField.setForeground(Color.RED);
                    ingestButton.setEnabled(true);
                    return;
                }

                LOG.info("Before HarForJMeter.generateJmxAndRecord (DCAI Ingest)");
                // Converts the prepared copy, not the original.
                HarForJMeter.generateJmxAndRecord(outFile.getAbsolutePath(), fileJmxOut, maxTimePause, pauseCheck, removeCookie, removeCacheHeader, matchRegExHost, lineRegEx, recordXmlOut
                        , iterations, users, transactionNameHTTPHeader, externalFile, addViewResultTree, createWebSocket
                );
                LOG.info("After HarForJMeter.generateJmxAndRecord (DCAI Ingest) - injecting UUID tags");

                // Show progress bar and start HAR upload
                statusField.setText("Ingest: Preparing upload...");
                statusField.setForeground(Color.BLUE);
                uploadProgressBar.setValue(0);
                uploadProgressBar.setString("0%");
                cancelUploadButton.setEnabled(true);
                
                // Show the progress panel
                showUploadProgress();

                // Prepare context variables for upload callback
                final String finalFileJmxOut = fileJmxOut;

                String ingestUserId;
                try {
                    ingestUserId = currentApiUserId();
                    LOG.info("Resolved user ID for ingest upload: {}", DcaiHarUploader.maskSecret(ingestUserId));
                } catch (Exception authError) {
                    LOG.error("Failed to resolve user ID for ingest upload", authError);
                    statusField.setText("Upload failed: " + authError.getMessage());
                    statusField.setForeground(Color.RED);
                    hideProgressPanel();
                    setButtonEnabled(ingestButton, true);
                    return;
                }

                // Debug: Log file being uploaded for ingest
                LOG.info("Creating HarUploadWorker for ingest file: {}", harFile.getName());
                
                // Create and execute upload worker with callback to handle UUID injection
                HarUploadWorker uploadWorker = new HarUploadWorker(
                        harFile,  // Use original HAR file instead of modified one
                        ingestUserId,
                        harFile.getName().replaceFirst("[.][^.]+$", ""),
                        null,
                        lineRegEx,
                        uploadProgressBar,
                        statusField,
                        cancelUploadButton
                ) {
                    // Same sequence as the convert worker, except that the tree is always loaded
                    // into the GUI and a quota error deletes the prepared HAR instead of the
                    // record XML.
                    @Override
                    protected void done() {
                        super.done();
                        
                        try {
                            // Hide progress panel
                            hideProgressPanel();
                            
                            // Check if cancelled
                            if (isCancelled()) {
                                LOG.info("Upload was cancelled by user");
                                statusField.setText("Upload cancelled");
                                statusField.setForeground(Color.ORANGE);
                                setButtonEnabled(ingestButton, true);
                                return;
                            }
                            
                            // Process upload result
                            DcaiHarUploader.UploadResult uploadResult = get();
                            UploadMetadata metadata = null;
                            
                            if (uploadResult != null && uploadResult.isSuccess()) {
                                LOG.info("HAR uploaded successfully, metadata available for UDV injection");
                                statusField.setText("Ingest: Upload successful, injecting UUIDs...");
                                statusField.setForeground(Color.BLUE);
                                
                                metadata = new UploadMetadata(
                                        ingestUserId,
                                        harFile.getName().replaceFirst("[.][^.]+$", ""),
                                        uploadResult.getFileName() != null ? uploadResult.getFileName() : harFile.getName(),
                                        uploadResult.getHarId(),
                                        uploadResult.getStoragePath()
                                );
                            } else if (uploadResult != null && !uploadResult.isSuccess()) {
                                LOG.warn("HAR upload failed: {}", uploadResult.getMessage());
                                statusField.setText("Warning: HAR upload failed - " + uploadResult.getMessage());
                                statusField.setForeground(Color.ORANGE);

                                // If quota/limit error, surface prominently and stop before tree manipulation
                                if (isQuotaError(uploadResult.getMessage())) {
                                    // Short, user-friendly status message
                                    statusField.setText(buildShortQuotaMessage(uploadResult.getMessage()));
                                    statusField.setForeground(Color.RED);

                                    // Show dialog with detailed but readable message
                                    showQuotaDialog(uploadResult.getMessage());

                                    // Remove the generated files then exit without injecting UUIDs
                                    deleteTempFiles(finalFileJmxOut, outFile != null ? outFile.getAbsolutePath() : null);
                                    
                                    setButtonEnabled(ingestButton, true);
                                    return;
                                }
                            } else {
                                LOG.warn("HAR upload failed or returned no metadata");
                                statusField.setText("Warning: HAR upload failed");
                                statusField.setForeground(Color.ORANGE);
                            }
                            
                            // Continue with UUID injection (same as convert action)
                            HashTree tree = SaveService.loadTree(new File(finalFileJmxOut));
                            injectDcaiTagUuids(tree);
                            int headersTouched = removeZstdHeaders(tree);
                            if (headersTouched > 0) {
                                LOG.info("Removed 'zstd' from {} Accept-Encoding header(s) (ingest)", headersTouched);
                            }
                            try {
                                int renamed = renameTransactionControllers(tree);
                                if (renamed > 0) {
                                    LOG.info("Renamed {} PAGE_* Transaction Controller(s) (ingest)", renamed);
                                }
                            } catch (Exception renameErr) {
                                LOG.warn("Failed to rename PAGE_* Transaction Controllers (ingest): {}", String.valueOf(renameErr.getMessage()));
                            }
                            
                            // Inject DCAI Settings UDV with HAR path
                            try {
                                // Records the prepared copy's absolute path as DCAI_HAR_PATH.
                                injectDcaiSettings(tree, outFile.getAbsolutePath(), metadata);
                            } catch (Exception udvErr) {
                                LOG.warn("Failed to inject DCAI Settings UDV (ingest): {}", String.valueOf(udvErr.getMessage()));
                            }
                            
                            // Point pause actions at ${DCAI_PAUSE}
                            try {
                                int pauseCount = updatePauseActions(tree);
                                if (pauseCount > 0) {
                                    LOG.info("Updated {} existing pause actions to use ${} (ingest)", pauseCount, DCAI_PAUSE);
                                }
                            } catch (Exception pauseErr) {
                                LOG.warn("Failed to update pause actions (ingest): {}", String.valueOf(pauseErr.getMessage()));
                            }
                            
                            // Save the updated tree back to file
                            try (FileOutputStream fos = new FileOutputStream(finalFileJmxOut)) {
                                SaveService.saveTree(tree, fos);
                            }
                            
                            // Load the tree into JMeter GUI
                            Load.insertLoadedTree(1, tree);
                            runPostImportActions();

                            // The button is re-enabled after the post-import steps, which have
                            // already disposed of the dialog by this point.
                            ingestButton.setEnabled(true);
                            if (!recordXmlOut.isEmpty()) {
                                statusField.setText("Ingest Finished OK, fileJmxOut=" + finalFileJmxOut + " AND recordXmlOut=" + recordXmlOut);
                            } else {
                                statusField.setText("Ingest Finished OK, fileJmxOut=" + finalFileJmxOut);
                            }
                            statusField.setForeground(Color.BLACK);
                            
                        } catch (Exception ex) {
                            LOG.error("Error processing upload result", ex);
                            statusField.setText("Error processing upload: " + ex.getMessage());
                            statusField.setForeground(Color.RED);
                            setButtonEnabled(ingestButton, true);
                        }
                    }
                };
                
                // Add cancel button listener
                for (ActionListener old : cancelUploadButton.getActionListeners()) cancelUploadButton.removeActionListener(old);
                cancelUploadButton.addActionListener(evt -> {
                    LOG.info("User requested upload cancellation");
                    uploadWorker.cancel(true);
                });
                
                // Execute the worker
                LOG.info("Executing HarUploadWorker...");
                uploadWorker.execute();
                LOG.info("HarUploadWorker.execute() returned - worker is now running in background");
            } catch (Exception ex) {
                ex.printStackTrace();
                ingestButton.setEnabled(true);
                this.statusField.setText("Ingest Finished KO, exception = " + ex);
                this.statusField.setForeground(Color.RED);
            }
        }

        // Domains are scanned as soon as a file is chosen. If the chooser is cancelled, the old
        // text stays and is scanned again, which rebuilds the checkboxes and resets each one to
        // selected.
        if (action.equals(BROWSE_HAR_IN)) {
            this.harFileField.setText(this.browseForFile(this.harFileField.getParent(), this.harFileField, false, new String[] { ".har" }));
            this.statusField.setText("Status");
            this.statusField.setForeground(Color.BLACK);

            // Scan domains from the selected HAR file
            String harPath = this.harFileField.getText();
            if (harPath != null && !harPath.trim().isEmpty()) {
                File harFile = new File(harPath);
                if (harFile.exists() && harFile.canRead()) {
                    scanDomains(harFile);
                }
            }
        }

        // Manual rescan that reports a blank or unreadable path in the status line, whereas the
        // browse path stays silent in those cases.
        if (action.equals(ACTION_SCAN_DOMAINS)) {
            String harPath = this.harFileField.getText();
            if (harPath != null && !harPath.trim().isEmpty()) {
                File harFile = new File(harPath);
                if (harFile.exists() && harFile.canRead()) {
                    scanDomains(harFile);
                } else {
                    this.statusField.setText("Cannot read HAR file for domain scanning");
                    this.statusField.setForeground(Color.RED);
                }
            } else {
                this.statusField.setText("Please select a HAR file first");
                this.statusField.setForeground(Color.RED);
            }
        }

        if (action.equals(ACTION_SELECT_ALL_DOMAINS)) {
            setAllDomainsSelected(true);
        }

        if (action.equals(ACTION_DESELECT_ALL_DOMAINS)) {
            setAllDomainsSelected(false);
        }


        // Each browse keeps the field text when the chooser is cancelled, since browseForFile then
        // returns it unchanged, and resets the status line.
        if (action.equals(BROWSE_JMX_OUT)) {
            this.jmxOutField.setText(this.browseForFile(this.jmxOutField.getParent(), this.jmxOutField, false, new String[] { ".jmx" }));
            this.statusField.setText("Status");
            this.statusField.setForeground(Color.BLACK);
        }

        if (action.equals(BROWSE_RECORD_OUT)) {
            this.recordOutField.setText(this.browseForFile(this.recordOutField.getParent(), this.recordOutField, false, new String[] { ".xml" }));
            this.statusField.setText("Status");
            this.statusField.setForeground(Color.BLACK);
        }
        if (action.equals(BROWSE_EXTERNAL_FILE_IN)) {
            this.externalFileField.setText(this.browseForFile(this.externalFileField.getParent(), this.externalFileField, false, new String[] { ".csv" }));
            this.statusField.setText("Status");
            this.statusField.setForeground(Color.BLACK);
        }

        if (action.equals(BROWSE_TXN_MARKERS_IN)) {
            this.txnMarkersField.setText(this.browseForFile(this.txnMarkersField.getParent(), this.txnMarkersField, false, new String[] { ".json" }));
            this.statusField.setText("Status");
            this.statusField.setForeground(Color.BLACK);
        }

        // Probes for the WebSocket sampler plugin class by name. When it is absent,
        // convert-and-load is disabled because the generated script could not be opened, and
        // unticking the box re-enables it.
        if (action.equals(ACTION_CHECKBOX_WEBSOCKET)) {
            if (this.websocketCheckbox.isSelected()) {
                try {
                    Class.forName("eu.luminis.jmeter.wssampler.WebsocketGeneralSampler");
                    LOG.info("plugin \"WebSocket Samplers by Peter Doornbosch\" is present");
                } catch (ClassNotFoundException cnfe) {
                    this.statusField.setText("You must install the plugin 'WebSocket Samplers by Peter Doornbosch' to open the JMeter generated script file");
                    this.statusField.setForeground(Color.RED);
                    this.convertLoadButton.setEnabled(false);
                }
            } else {
                this.statusField.setText("Status");
                this.statusField.setForeground(Color.BLACK);
                this.convertLoadButton.setEnabled(true);
            }
        }
    }

    /**
     * Visits every key at every level depth-first. Only HTTPSamplerProxy keys get a tag.uuid, and
     * only when it is blank, so running it again on a saved plan keeps existing IDs and tags only
     * new samplers.
     */
    private void injectDcaiTagUuids(HashTree tree) {
        if (tree == null)
            return;
        for (Object key : tree.list()) {
            if (key instanceof TestElement) {
                TestElement testElement = (TestElement) key;
                if (testElement instanceof HTTPSamplerProxy) {
                    HTTPSamplerProxy s = (HTTPSamplerProxy) testElement;
                    String existing = s.getPropertyAsString(TAG_UUID_PROPERTY);
                    if (existing == null || existing.isEmpty()) {
                        s.setProperty(TAG_UUID_PROPERTY, UUID.randomUUID().toString());
                    }
                }
            }
            HashTree subTree = tree.getTree(key);
            if (subTree != null) {
                injectDcaiTagUuids(subTree);
            }
        }
    }

    /**
     * Sets the duration of every PAUSE flow control action to ${DCAI_PAUSE}
     * and returns how many were updated.
     */
    private int updatePauseActions(HashTree tree) {
        // Uses the same recursion; TestAction elements whose action is not PAUSE are left as they
        // are.
        if (tree == null)
            return 0;
        int updated = 0;
        for (Object key : tree.list()) {
            if (key instanceof TestElement) {
                TestElement element = (TestElement) key;
                if (element instanceof TestAction) {
                    TestAction action = (TestAction) element;
                    if (action.getAction() == TestAction.PAUSE) {
                        action.setDuration("${" + DCAI_PAUSE + "}");
                        updated++;
                        LOG.debug("Updated pause action '{}' to use ${}", action.getName(), DCAI_PAUSE);
                    }
                }
            }
            HashTree subTree = tree.getTree(key);
            if (subTree != null) {
                updated += updatePauseActions(subTree);
            }
        }
        return updated;
    }

    /**
     * Renames PAGE_-prefixed controllers to a zero-padded page number followed by the rest of the
     * name, with leading separators removed: "PAGE_ 12 - Login" becomes "012_Login" and "page_7"
     * becomes "007_". Page 0, or a number too big for an int, leaves the name alone. A name
     * already in the new form no longer matches the pattern, so it is not counted again.
     */
    private int renameTransactionControllers(HashTree tree) {
        if (tree == null) {
            return 0;
        }
        int updated = 0;
        for (Object key : tree.list()) {
            if (key instanceof TransactionController) {
                TransactionController controller = (TransactionController) key;
                String name = controller.getName();
                if (name != null) {
                    Matcher m = TXN_PAGE_PATTERN.matcher(name);
                    if (m.matches()) {
                        String numberPart = m.group(1);
                        String remainder = m.group(2) != null ? m.group(2) : "";
                        int pageNumber = 0;
                        try {
                            pageNumber = Integer.parseInt(numberPart);
                        } catch (Exception ignored) {
                        }
                        if (pageNumber > 0) {
                            // Strip any leading separators from the remainder (e.g., ":", "_", "-", spaces)
                            String cleaned = remainder.replaceFirst("^\\s*[_\\-:\\s]+", "");
                            // %03d pads but never truncates, so page 1234 gives "1234_".
                            String newName = String.format("%03d_", pageNumber) + cleaned;
                            if (!newName.equals(name)) {
                                controller.setName(newName);
                                updated++;
                            }
                        }
                    }
                }
            }
            HashTree subTree = tree.getTree(key);
            if (subTree != null) {
                updated += renameTransactionControllers(subTree);
            }
        }
        return updated;
    }

    /**
     * Walks the whole tree and adds up the per-manager counts; a header counts once whether it was
     * edited or deleted.
     */
    private int removeZstdHeaders(HashTree tree) {
        if (tree == null) {
            return 0;
        }
        int touched = 0;
        for (Object key : tree.list()) {
            if (key instanceof HeaderManager) {
                touched += removeZstdFromHeaderManager((HeaderManager) key);
            }
            HashTree subTree = tree.getTree(key);
            if (subTree != null) {
                touched += removeZstdHeaders(subTree);
            }
        }
        return touched;
    }

    /**
     * Returns how many Accept-Encoding headers in this manager were changed or removed; headers
     * with any other name are skipped, with names compared ignoring case.
     */
    private int removeZstdFromHeaderManager(HeaderManager headerManager) {
        if (headerManager == null) {
            return 0;
        }
        CollectionProperty headers = headerManager.getHeaders();
        if (headers == null) {
            return 0;
        }
        int touched = 0;
        // Iterates from the last index down so that remove(i) does not shift headers not yet
        // visited.
        for (int i = headers.size() - 1; i >= 0; i--) {
            Header h = toHeader(headers.get(i));
            if (h == null) {
                continue;
            }
            String name = h.getName();
            if (!"Accept-Encoding".equalsIgnoreCase(name)) {
                continue;
            }
            // A null result means zstd was the only coding, so the whole header is removed instead
            // of being left empty: "zstd" alone is dropped, while "gzip, zstd" becomes "gzip".
            String updatedValue = stripZstdEncoding(h.getValue());
            if (updatedValue == null) {
                headerManager.remove(i);
                touched++;
                continue;
            }
            if (!updatedValue.equals(h.getValue())) {
                h.setValue(updatedValue);
                touched++;
            }
        }
        return touched;
    }

    /**
     * A header may be stored as a TestElementProperty wrapping the Header or as a property whose
     * object value is one; anything else gives null, and the caller skips it.
     */
    private Header toHeader(JMeterProperty prop) {
        if (prop == null) {
            return null;
        }
        if (prop instanceof TestElementProperty) {
            Object element = ((TestElementProperty) prop).getElement();
            if (element instanceof Header) {
                return (Header) element;
            }
        }
        Object value = prop.getObjectValue();
        return value instanceof Header ? (Header) value : null;
    }

    /**
     * Splits on commas, compares each token's coding name ignoring case and any ";q=" parameter,
     * and rejoins the rest with ", ": "gzip,deflate, zstd;q=0.9" becomes "gzip, deflate". A value
     * without zstd is returned unchanged, spacing included, which is how the caller tells that
     * nothing changed.
     */
    private String stripZstdEncoding(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        List<String> kept = new ArrayList<>();
        boolean removed = false;
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String tokenName = trimmed;
            int semicolon = tokenName.indexOf(';');
            if (semicolon >= 0) {
                tokenName = tokenName.substring(0, semicolon).trim();
            }
            if ("zstd".equalsIgnoreCase(tokenName)) {
                removed = true;
                continue;
            }
            kept.add(trimmed);
        }
        if (!removed) {
            return value;
        }
        if (kept.isEmpty()) {
            return null;
        }
        return String.join(", ", kept);
    }

    /**
     * Each step has its own try, so one failure does not block the others. The panel is made
     * visible before its side panel is expanded, the visualiser is added to the already-loaded GUI
     * tree, and the dialog is disposed of last.
     */
    private void runPostImportActions() {
        try {
            // Toggle DCAI panel on so it is visible
            LOG.info("Performing post-import actions: toggling DCAI panel, inserting visualiser, and closing import window");
            try {
                if (!LoadMagicPanel.isPanelVisible()) {
                    LoadMagicPanel.toggle();
                    LOG.info("DCAI panel toggled on successfully");
                } else {
                    LOG.info("DCAI panel already visible; skipping toggle");
                }
            } catch (Exception ex) {
                LOG.warn("Failed to toggle DCAI panel: {}", ex.getMessage());
            }

            // Ensure the side panel is expanded after it becomes visible
            try {
                GeminiSidePanel ai = LoadMagicPanel.getSidePanel();
                if (ai != null) {
                    ai.ensureExpanded();
                    LOG.info("DCAI panel expansion confirmed");
                } else {
                    LOG.info("DCAI panel instance not available for expansion");
                }
            } catch (Exception ex) {
                LOG.warn("Failed to expand DCAI panel: {}", ex.getMessage());
            }

            // Add the DCAI Results Visualiser
            try {
                addVisualiser();
                LOG.info("DCAI Results Visualiser inserted successfully");
            } catch (Exception ex) {
                LOG.warn("Failed to insert DCAI Results Visualiser: {}", ex.getMessage());
            }
            
            // Close the import window
            try {
                if (importDialog != null) {
                    importDialog.dispose();
                    LOG.info("Import window closed successfully");
                }
            } catch (Exception ex) {
                LOG.warn("Failed to close import window: {}", ex.getMessage());
            }
            
        } catch (Exception e) {
            LOG.error("Error during post-import actions: {}", e.getMessage(), e);
        }
    }

    /**
     * Add DCAIResultsVisualizer to the test plan as a listener
     */
    private void addVisualiser() {
        // Works on the live GUI tree, not the saved file, so the listener is absent from the .jmx
        // on disk until the user saves. Only the root's direct children are searched for the Test
        // Plan, and the element is created from its class name string. Every failure is raised as
        // a RuntimeException for runPostImportActions to log.
        LOG.info("Adding DCAI Results Visualiser to test plan");
        
        GuiPackage guiPackage = GuiPackage.getInstance();
        if (guiPackage == null) {
            throw new RuntimeException("GuiPackage not available");
        }
        
        JMeterTreeModel treeModel = guiPackage.getTreeModel();
        if (treeModel == null) {
            throw new RuntimeException("Tree model not available");
        }
        
        // Find test plan node
        JMeterTreeNode rootNode = (JMeterTreeNode) treeModel.getRoot();
        JMeterTreeNode testPlanNode = null;
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            JMeterTreeNode node = (JMeterTreeNode) rootNode.getChildAt(i);
            if (node.getTestElement() instanceof TestPlan) {
                testPlanNode = node;
                break;
            }
        }
        
        if (testPlanNode == null) {
            throw new RuntimeException("Test Plan node not found");
        }
        
        LOG.info("Found test plan node: {}", testPlanNode.getName());
        
        // Create the DCAIResultsVisualizer directly
        TestElement visualizer = guiPackage.createTestElement("com.company.DCAIResultsVisualizer");
        if (visualizer == null) {
            throw new RuntimeException("Failed to create DCAIResultsVisualizer test element");
        }
        
        // Add to test plan as listener
        JMeterTreeNode newNode;
        try {
            newNode = treeModel.addComponent(visualizer, testPlanNode);
            guiPackage.getNamingPolicy().nameOnCreation(newNode);
        } catch (IllegalUserActionException ex) {
            throw new RuntimeException("Cannot add visualiser to test plan: " + ex.getMessage(), ex);
        }
        
        // Select the node in the tree to focus on it
        TreePath path = new TreePath(newNode.getPath());
        guiPackage.getMainFrame().getTree().setSelectionPath(path);
        guiPackage.getMainFrame().getTree().scrollPathToVisible(path);
        
        LOG.info("DCAI Results Visualiser added and selected successfully");
    }

    /**
     * Inject or update DCAI Settings User Defined Variables with the HAR path.
     */
    private void injectDcaiSettings(HashTree tree, String dcaiHarPath, UploadMetadata uploadMetadata) {
        // Targets the first TestPlan found depth-first and looks only at its direct children. An
        // Arguments child whose name contains "user defined variables" in any case is preferred,
        // then the first Arguments child; a new element named by LOAD_MAGIC_VARS_UDV_NAME is added
        // only if neither exists. DCAI_PAUSE is reset to "0" on every import.
        if (tree == null || dcaiHarPath == null)
            return;

        // Find the Test Plan element in the tree
        Object rootKey = findTestPlan(tree);
        if (rootKey == null) {
            LOG.warn("injectDcaiSettings: Test Plan not found in tree");
            return;
        }
        HashTree testPlanTree = tree.getTree(rootKey);
        if (testPlanTree == null) {
            LOG.warn("injectDcaiSettings: Test Plan subtree is null");
            return;
        }

        // Prefer the built-in User Defined Variables element
        Object udvKey = null;

        for (Object child : testPlanTree.list()) {
            if (child instanceof Arguments) {
                Arguments args = (Arguments) child;
                String nm = args.getName();
                // The name check comes before the fallback, so a later matching child replaces an
                // earlier one: with children "Config" and "User Defined Variables", the second one
                // wins.
                if (nm != null && nm.toLowerCase().contains("user defined variables")) {
                    udvKey = child;
                    break;
                }
                if (udvKey == null) {
                    udvKey = child; // fallback to first Arguments element
                }
            }
        }

        if (udvKey == null) {
            // Create a new UDV element
            Arguments args = new Arguments();
            args.setName(LOAD_MAGIC_VARS_UDV_NAME);
            args.addArgument(DCAI_HAR_PATH, dcaiHarPath, null, "Path to the original HAR file used for import");
            args.addArgument(DCAI_PAUSE, "0", null, "Duration in milliseconds for Flow Control Action PAUSE elements");
            
            // Add LoadMagic API metadata if available
            if (uploadMetadata != null) {
                // The user ID is the API key, so it is left blank here and read from
                // dcai.account.api when a search needs it.
                args.addArgument(LOADMAGIC_USER_ID, "", null, "User ID for API search requests");
                args.addArgument(LOADMAGIC_PROJECT_ID, uploadMetadata.projectId, null, "Project ID for API search requests");
                args.addArgument(LOADMAGIC_HAR, uploadMetadata.harFileName != null ? uploadMetadata.harFileName : "", null, "Uploaded HAR filename for API search requests");
                args.addArgument(LOADMAGIC_HAR_ID, uploadMetadata.harId != null ? uploadMetadata.harId : "", null, "Uploaded HAR ID from API");
                args.addArgument(LOADMAGIC_STORAGE_PATH, uploadMetadata.storagePath != null ? uploadMetadata.storagePath : "", null, "Storage path from API upload");
            }
            
            // TEST_CLASS and GUI_CLASS make the saved element load as a standard Arguments element
            // with the ArgumentsPanel GUI.
            args.setProperty(TestElement.TEST_CLASS, Arguments.class.getName());
            args.setProperty(TestElement.GUI_CLASS, ArgumentsPanel.class.getName());
            testPlanTree.add(args);
            LOG.info("Injected '{}' UDV with {}='{}' and {}='0' under Test Plan",
                    LOAD_MAGIC_VARS_UDV_NAME, DCAI_HAR_PATH, dcaiHarPath, DCAI_PAUSE);
            
            if (uploadMetadata != null) {
                LOG.info("Injected LOADMAGIC variables: userId={}, projectId={}, fileName={}", 
                        DcaiHarUploader.maskSecret(uploadMetadata.userId), uploadMetadata.projectId, uploadMetadata.harFileName);
            }
        } else {
            // Update existing Arguments element
            Arguments args = (Arguments) udvKey;

            // Make sure the element is saved as a standard Arguments element
            try {
                args.setProperty(TestElement.TEST_CLASS, Arguments.class.getName());
                args.setProperty(TestElement.GUI_CLASS, ArgumentsPanel.class.getName());
            } catch (Exception ignore) {
                // ignore property setting issues for unexpected elements
            }

            setOrAddArgument(args, DCAI_HAR_PATH, dcaiHarPath, "Path to the original HAR file used for import");
            setOrAddArgument(args, DCAI_PAUSE, "0", "Duration in milliseconds for Flow Control Action PAUSE elements");
            
            // Update LoadMagic metadata if available
            if (uploadMetadata != null) {
                setOrAddArgument(args, LOADMAGIC_USER_ID, "", "User ID for API search requests");
                setOrAddArgument(args, LOADMAGIC_PROJECT_ID, uploadMetadata.projectId, "Project ID for API search requests");
                setOrAddArgument(args, LOADMAGIC_HAR, uploadMetadata.harFileName != null ? uploadMetadata.harFileName : "", "Uploaded HAR filename for API search requests");
                setOrAddArgument(args, LOADMAGIC_HAR_ID, uploadMetadata.harId != null ? uploadMetadata.harId : "", "Uploaded HAR ID from API");
                setOrAddArgument(args, LOADMAGIC_STORAGE_PATH, uploadMetadata.storagePath != null ? uploadMetadata.storagePath : "", "Storage path from API upload");
                LOG.info("Updated LOADMAGIC variables: userId={}, projectId={}, fileName={}", 
                        DcaiHarUploader.maskSecret(uploadMetadata.userId), uploadMetadata.projectId, uploadMetadata.harFileName);
            }
            
            LOG.info("Updated '{}' UDV with DCAI and LOADMAGIC variables", LOAD_MAGIC_VARS_UDV_NAME);
        }
    }

    /**
     * Updates the value of the first argument with exactly this name (case-sensitive) and keeps
     * its description. A new argument is added only when none matches, so repeated imports do not
     * create duplicates.
     */
    private void setOrAddArgument(Arguments args, String name, String value, String description) {
        boolean updated = false;
        for (int i = 0; i < args.getArgumentCount(); i++) {
            Argument a = args.getArgument(i);
            if (a != null && name.equals(a.getName())) {
                a.setValue(value);
                updated = true;
                break;
            }
        }
        if (!updated) {
            args.addArgument(name, value, null, description);
        }
    }

    /**
     * Depth-first; returns the first TestPlan key in tree order, or null when no level holds one.
     */
    private Object findTestPlan(HashTree tree) {
        for (Object k : tree.list()) {
            if (k instanceof TestElement) {
                TestElement te = (TestElement) k;
                if (te instanceof TestPlan) {
                    return k;
                }
            }
            HashTree sub = tree.getTree(k);
            if (sub != null) {
                Object found = findTestPlan(sub);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * All four buttons are wired to this listener, but only INGEST is visible. The other three
     * stay hidden, yet actionPerformed still enables and disables them, so they must exist.
     */
    private JPanel createActionButtons() {

        this.convertButton = new JButton("CONVERT");
        this.convertButton.addActionListener(this);
        this.convertButton.setActionCommand(ACTION_CONVERT);
        this.convertButton.setEnabled(true);
        this.convertButton.setVisible(false);

        this.convertLoadButton = new JButton("CONVERT AND LOAD GENERATED SCRIPT");
        this.convertLoadButton.addActionListener(this);
        this.convertLoadButton.setActionCommand(ACTION_CONVERT_LOAD);
        this.convertLoadButton.setEnabled(true);
        this.convertLoadButton.setVisible(false);

        this.prepareHarButton = new JButton("PREPARE HAR");
        this.prepareHarButton.addActionListener(this);
        this.prepareHarButton.setActionCommand(ACTION_PREPARE_HAR);
        this.prepareHarButton.setEnabled(true);
        this.prepareHarButton.setVisible(false);

        this.ingestButton = new JButton("INGEST");
        this.ingestButton.addActionListener(this);
        this.ingestButton.setActionCommand(ACTION_INGEST);
        this.ingestButton.setEnabled(true);

        JPanel ps = new JPanel();
        ps.add(this.ingestButton);
        ps.add(this.convertLoadButton);
        ps.add(this.convertButton);
        ps.add(this.prepareHarButton);

        return ps;
    }

    private JPanel createExcludesPanel() {

        JPanel pPanel = new JPanel(new BorderLayout(5, 0));
        JLabel excludesLabel = new JLabel("Excludes");
        this.excludesField = new JTextField(".*\\.(css|js|png|jpg|jpeg|gif|svg|ico|woff|woff2|ttf|eot|map|json|xml)$|.*/(images?|css|js|fonts?|assets?|static|media)/.*",  100);
        pPanel.add(excludesLabel, BorderLayout.WEST);
        pPanel.add(this.excludesField, BorderLayout.CENTER);

        return pPanel;
    }

    /**
     * Two-column grid of label and checkbox pairs whose initial states match the fallbacks
     * actionPerformed uses when a checkbox is null. Only the WebSocket box is wired back to
     * actionPerformed, for the plugin check.
     */
    private JPanel createWebsocketOptionsPanel() {
        JPanel pPanel = new JPanel(new GridLayout(0, 2));
        JLabel websocketLabel = new JLabel("(Optional) Create WebSocket Sampler if HAR contains WebSocket Connection (default false)");
        this.websocketCheckbox = new JCheckBox("", false);
        this.websocketCheckbox.addActionListener(this);
        this.websocketCheckbox.setActionCommand(ACTION_CHECKBOX_WEBSOCKET);
        this.websocketCheckbox.setEnabled(true);

        JLabel pLabel = new JLabel("(Optional) Add a pause between Transaction Controller (default true), time between 2 URLs must be > 0");
        this.pauseCheckbox = new JCheckBox("", true);

        JLabel cLabel = new JLabel("(Optional) Remove cookie in http header (default true because add a Cookie Manager)");
        this.removeCookieCheckbox = new JCheckBox("", true);

        JLabel chLabel = new JLabel("(Optional) Remove cache header in the http request (default true because add a Cache Manager)");
        this.removeCacheCheckbox = new JCheckBox("", true);

        JLabel trLabel = new JLabel("(Optional) Add 'View Result Tree' to view the recording xml file created (default true)");
        this.viewResultTreeCheckbox = new JCheckBox("", true);

        JLabel tnLabel = new JLabel("(Optional) HAR was generated with LoadRunner Web Recorder and Transaction Names (default false)");
        this.txnNamesCheckbox = new JCheckBox("", false);

        pPanel.add(websocketLabel);
        pPanel.add(this.websocketCheckbox);

        pPanel.add(pLabel);
        pPanel.add(this.pauseCheckbox);

        pPanel.add(cLabel);
        pPanel.add(this.removeCookieCheckbox);


        pPanel.add(chLabel);
        pPanel.add(this.removeCacheCheckbox);

        pPanel.add(trLabel);
        pPanel.add(this.viewResultTreeCheckbox);

        pPanel.add(tnLabel);
        pPanel.add(this.txnNamesCheckbox);

        return pPanel;
    }

    /**
     * Two rows stacked on the Y axis: the HAR path and the optional txn-markers JSON path. Each
     * has an 88 px browse button held at that width by setting its preferred, minimum and maximum
     * size to the same value.
     */
    private JPanel createHarInputPanel() {

        JPanel mainPanel = new JPanel(new BorderLayout(5, 0));
        mainPanel.add(new JLabel("HAR file : ") , BorderLayout.WEST);
        JPanel pPanel = new JPanel(new BorderLayout(5, 0));


        this.harFileField = new JTextField();
        this.harFileField.setColumns(50);
        pPanel.add(this.harFileField, BorderLayout.CENTER);

        this.harBrowseButton = new JButton("Browse...");
        this.harBrowseButton.setActionCommand(BROWSE_HAR_IN);
        this.harBrowseButton.addActionListener(this);

        Dimension std = new Dimension(88, harBrowseButton.getPreferredSize().height);
        this.harBrowseButton.setPreferredSize(std);
        this.harBrowseButton.setMinimumSize(std);
        this.harBrowseButton.setMaximumSize(std);

        pPanel.add(harBrowseButton, BorderLayout.EAST);

        mainPanel.add(pPanel, BorderLayout.CENTER);

        // Txn markers input row
        JPanel txnRow = new JPanel(new BorderLayout(5, 0));
        txnRow.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        txnRow.add(new JLabel("Txn markers : "), BorderLayout.WEST);
        JPanel txnFieldPanel = new JPanel(new BorderLayout(5, 0));
        this.txnMarkersField = new JTextField();
        this.txnMarkersField.setColumns(50);
        txnFieldPanel.add(this.txnMarkersField, BorderLayout.CENTER);

        this.txnBrowseButton = new JButton("Browse...");
        this.txnBrowseButton.setActionCommand(BROWSE_TXN_MARKERS_IN);
        this.txnBrowseButton.addActionListener(this);

        Dimension txnStd = new Dimension(88, this.txnBrowseButton.getPreferredSize().height);
        this.txnBrowseButton.setPreferredSize(txnStd);
        this.txnBrowseButton.setMinimumSize(txnStd);
        this.txnBrowseButton.setMaximumSize(txnStd);

        txnFieldPanel.add(this.txnBrowseButton, BorderLayout.EAST);
        txnRow.add(txnFieldPanel, BorderLayout.CENTER);

        // Stack rows vertically
        JPanel container = new JPanel();
        container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
        container.add(mainPanel);
        container.add(txnRow);

        return container;
    }


    /**
     * Returns, in order, the trimmed external-file entry, else the path of <base>-txn.csv written
     * beside the HAR from a markers JSON, else empty. It also returns empty when the HAR is
     * missing, no markers file is found, no line was written or generation throws, so callers
     * treat empty as "no external file". The CSV is regenerated on every call.
     */
    private String resolveExternalFile(String harPath) {
        String manual = this.externalFileField != null ? this.externalFileField.getText() : "";
        if (manual != null && !manual.trim().isEmpty()) {
            return manual.trim();
        }

        File harFile = harPath != null ? new File(harPath) : null;
        if (harFile == null || !harFile.exists()) {
            return "";
        }

        File markersFile = findTxnMarkersFile(harFile);
        if (markersFile == null) {
            return "";
        }

        try {
            File csvOut = new File(harFile.getParentFile(), baseFileName(harFile) + "-txn.csv");
            int linesWritten = writeTxnCsv(markersFile, csvOut);
            if (linesWritten <= 0) {
                return "";
            }
            LOG.info("Generated external transaction CSV from txn markers: {} ({} lines)", csvOut.getAbsolutePath(), linesWritten);
            return csvOut.getAbsolutePath();
        } catch (Exception e) {
            LOG.warn("Failed to generate external transaction CSV from txn markers: {}", e.getMessage());
            return "";
        }
    }

    /**
     * An explicit path wins only if it exists, is a file and is readable; otherwise it is ignored
     * silently. The HAR's folder is then searched for names starting with "txn-markers" and ending
     * in ".json" in any case, and the most recently modified one is taken; on a tie the first one
     * listed is kept.
     */
    private File findTxnMarkersFile(File harFile) {
        String manual = this.txnMarkersField != null ? this.txnMarkersField.getText() : "";
        if (manual != null && !manual.trim().isEmpty()) {
            File explicit = new File(manual.trim());
            if (explicit.exists() && explicit.isFile() && explicit.canRead()) {
                return explicit;
            }
        }

        File parent = harFile.getParentFile();
        if (parent == null || !parent.isDirectory()) {
            return null;
        }

        File[] matches = parent.listFiles((dir, name) -> {
            if (name == null) {
                return false;
            }
            String lower = name.toLowerCase(Locale.ROOT);
            return lower.startsWith("txn-markers") && lower.endsWith(".json");
        });

        if (matches == null || matches.length == 0) {
            return null;
        }

        File newest = matches[0];
        for (File candidate : matches) {
            if (candidate.lastModified() > newest.lastModified()) {
                newest = candidate;
            }
        }
        return newest.exists() && newest.canRead() ? newest : null;
    }

    /**
     * Strips the last extension unless the dot comes first: "site.v2.har" gives "site.v2", and
     * ".har" stays ".har".
     */
    private String baseFileName(File harFile) {
        if (harFile == null || harFile.getName() == null) {
            return "har";
        }
        String name = harFile.getName();
        int n = name.lastIndexOf('.');
        return n > 0 ? name.substring(0, n) : name;
    }

    /**
     * Converts the external txn markers JSON into a simple CSV keyed by Transaction Controller names:
     * ISO_TIMESTAMP;TRANSACTION;TransactionName;start|stop
     */
    private int writeTxnCsv(File markersFile, File csvOut) throws Exception {
        // Expects a JSON array of objects with type, name, timestamp in epoch ms, and optional
        // sequence and delivered fields. An object is skipped if delivered is "error", type or
        // name is missing, the timestamp is 0 or less, or the type is neither start nor end. "end"
        // is written as "stop". Returns the number of lines written; when the root is not an array
        // or nothing survives it returns 0 and writes no file.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(markersFile);
        if (root == null || !root.isArray()) {
            return 0;
        }

        List<TxnEvent> events = new ArrayList<>();
        for (JsonNode node : root) {
            if (node == null || !node.isObject()) {
                continue;
            }
            String type = node.path("type").asText(null);
            String name = node.path("name").asText(null);
            long ts = node.path("timestamp").asLong(-1L);
            int seq = node.path("sequence").asInt(0);
            String delivered = node.path("delivered").asText(null);

            // Ignore markers that were not delivered (but accept when delivery status is unknown)
            if ("error".equalsIgnoreCase(delivered)) {
                continue;
            }

            if (type == null || name == null || ts <= 0) {
                continue;
            }

            String action;
            if ("start".equalsIgnoreCase(type)) {
                action = "start";
            } else if ("end".equalsIgnoreCase(type)) {
                action = "stop";
            } else {
                continue;
            }

            events.add(new TxnEvent(ts, name, action, seq));
        }

        if (events.isEmpty()) {
            return 0;
        }

        // Sorts by time so the CSV is in order even if markers were recorded out of order; at
        // equal times the lower sequence goes first, and only when the sequence is also equal does
        // start precede stop.
        events.sort((a, b) -> {
            int c = Long.compare(a.timestamp, b.timestamp);
            if (c != 0) return c;
            // If timestamps are equal, lower sequence first, then start before stop
            int s = Integer.compare(a.sequence, b.sequence);
            if (s != 0) return s;
            if (a.action.equals(b.action)) {
                return 0;
            }
            return "start".equals(a.action) ? -1 : 1;
        });

        if (csvOut.getParentFile() != null) {
            csvOut.getParentFile().mkdirs();
        }

        int linesWritten = 0;
        try (Writer w = Files.newBufferedWriter(csvOut.toPath(), StandardCharsets.UTF_8)) {
            for (TxnEvent ev : events) {
                // Each line reads "<ISO-8601 UTC instant>;TRANSACTION;<name>;start|stop", written
                // in UTF-8 with "\n" endings; a name containing ";" is written as it is.
                String ts = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(ev.timestamp));
                w.write(ts);
                w.write(";TRANSACTION;");
                w.write(ev.name);
                w.write(";");
                w.write(ev.action);
                w.write("\n");
                linesWritten++;
            }
        }
        return linesWritten;
    }

    /**
     * Immutable holder for one accepted marker; the sequence is 0 when the JSON has none.
     */
    private static class TxnEvent {
        final long timestamp;
        final String name;
        final String action; // start | stop
        final int sequence;

        TxnEvent(long timestamp, String name, String action, int seq) {
            this.timestamp = timestamp;
            this.name = name;
            this.action = action;
            this.sequence = seq;
        }
    }

    /**
     * Shows a file chooser over the given parent component.
     * Returns the selected path, or the field's current text when nothing was chosen.
     */
    private String browseForFile(Component parent, JTextField field, boolean forDirectories, String[] types) {
        // The extension filter is preselected, but the all-files filter stays available. On
        // approval the chooser's directory is remembered in lastDirectory. Cancel or close returns
        // the field's current text, so callers can assign the result unconditionally.
        JFileChooser fileChooser = new JFileChooser();

        // Choose file selection mode based on parameter
        if (forDirectories) {
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else {
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }

        if (types != null && types.length > 0) {
            JMeterFileFilter filter = new JMeterFileFilter(types);
            fileChooser.addChoosableFileFilter(filter);
            fileChooser.setAcceptAllFileFilterUsed(true);
            fileChooser.setFileFilter(filter);
        }

        File currentDir = resolveFileChooserDirectory();
        fileChooser.setCurrentDirectory(currentDir);

        int returnVal = fileChooser.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            this.lastDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
            return fileChooser.getSelectedFile().getPath();
        }
        return field.getText();
    }

    /**
     * Returns an empty array for every location; JMeter still reaches this action through the
     * command listed by getActionNames.
     */
    @Override
    public JMenuItem[] getMenuItemsAtLocation(MENU_LOCATION location) {
        // Menu items are now handled by DCAImenu class
        // This class only provides the action functionality
        LOG.debug("DCAIHarImportGui: Menu items now handled by DCAImenu - returning empty array");
        return new JMenuItem[0];
    }

    @Override
    public JMenu[] getTopLevelMenus() {
        // Must return an array of JMenu in any case
        return new JMenu[0];
    }

    @Override
    public void localeChanged() {
        // No-op: Required by MenuCreator interface
    }

    @Override
    public boolean localeChanged(MenuElement menu) {
        return false; // No locale-specific menu items
    }

    public Set<String> getActionNames() {
        /*
         * List of actions that should be handled by this class. - return for the gui
         * registered actions, otherwise the actionPerformed is not called
         */
        return actionNames;
    }

    /**
     * Tries, in order: the FileServer base directory (ignored when blank or "."), the last chosen
     * directory, the user.dir system property, and finally "."; each candidate must exist and be a
     * directory. Because the FileServer base comes first, lastDirectory only matters when that
     * base is unusable.
     */
    private File resolveFileChooserDirectory() {
        // 1) Try JMeter FileServer base directory
        try {
            FileServer fs = FileServer.getFileServer();
            if (fs != null) {
                String base = fs.getBaseDir();
                if (base != null && !base.trim().isEmpty() && !base.equals(".")) {
                    File fsDir = new File(base);
                    if (fsDir.exists() && fsDir.isDirectory()) {
                        LOG.debug("Using JMeter FileServer base directory: {}", base);
                        return fsDir;
                    }
                }
            }
        } catch (Exception e) {
            LOG.debug("Could not get JMeter FileServer base directory: {}", e.getMessage());
        }

        // 2) Last used directory (if we have one)
        if (lastDirectory != null) {
            File last = new File(lastDirectory);
            if (last.exists() && last.isDirectory()) {
                LOG.debug("Using last used directory: {}", lastDirectory);
                return last;
            }
        }

        // 3) user.dir fallback
        String userDir = System.getProperty("user.dir", "");
        if (!userDir.isEmpty()) {
            File dir = new File(userDir);
            if (dir.exists() && dir.isDirectory()) {
                LOG.debug("Using user.dir: {}", userDir);
                return dir;
            }
        }

        LOG.debug("Using current directory as fallback");
        return new File(".");
    }

    /**
     * Create the domain selection panel with domain checkboxes, select/deselect buttons
     */
    private JPanel createDomainPanel() {
        // The checkbox panel is the scroll pane's view, and scanDomains fetches it back from the
        // viewport to repopulate it, so the two must keep that relationship. The panel starts
        // hidden, and only a scan that finds at least one host shows it.
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createTitledBorder("Domain Selection (auto-scanned from HAR)"));

        // Initialize data structures
        this.domainCheckBoxes = new HashMap<>();
        this.domainCounts = new HashMap<>();

        // Create scrollable panel for domain checkboxes
        JPanel checkBoxPanel = new JPanel();
        checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.Y_AXIS));

        this.domainScrollPane = new JScrollPane(checkBoxPanel);
        this.domainScrollPane.setPreferredSize(new Dimension(400, 150));
        this.domainScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        panel.add(domainScrollPane, BorderLayout.CENTER);

        // Create buttons panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));

        this.selectAllButton = new JButton("Select All");
        this.selectAllButton.addActionListener(this);
        this.selectAllButton.setActionCommand(ACTION_SELECT_ALL_DOMAINS);
        this.selectAllButton.setToolTipText("Select all domains for inclusion in import");

        this.deselectAllButton = new JButton("Deselect All");
        this.deselectAllButton.addActionListener(this);
        this.deselectAllButton.setActionCommand(ACTION_DESELECT_ALL_DOMAINS);
        this.deselectAllButton.setToolTipText("Deselect all domains to exclude them from import");

        buttonPanel.add(this.selectAllButton);
        buttonPanel.add(this.deselectAllButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);

        // Initially hidden until HAR file is selected
        panel.setVisible(false);

        return panel;
    }

    /**
     * Scan the selected HAR file for domains and populate the checkbox panel
     */
    private void scanDomains(File harFile) {
        // Parses the whole HAR on the event thread. A failure, or a HAR with no parsable hosts,
        // hides the panel but leaves the previous checkbox map in place, so buildExcludePattern
        // still uses the earlier scan's choices. A successful scan replaces all checkboxes, sorted
        // by host name, each one checked.
        try {
            this.statusField.setText("Scanning domains from HAR...");
            this.statusField.setForeground(Color.BLUE);

            Map<String, Integer> counts = countDomains(harFile);

            if (counts.isEmpty()) {
                this.statusField.setText("No domains found in HAR file");
                this.statusField.setForeground(Color.ORANGE);
                this.domainPanel.setVisible(false);
                return;
            }

            // Store counts for reference
            this.domainCounts.clear();
            this.domainCounts.putAll(counts);

            // Clear existing checkboxes
            this.domainCheckBoxes.clear();
            JPanel checkBoxPanel = (JPanel) this.domainScrollPane.getViewport().getView();
            checkBoxPanel.removeAll();

            // Create checkboxes for each domain, sorted alphabetically
            List<String> sortedDomains = new ArrayList<>(counts.keySet());
            Collections.sort(sortedDomains);

            for (String domain : sortedDomains) {
                int count = counts.get(domain);
                // Label example: a host "a.com" seen 3 times gives "a.com (3 requests)".
                String label = domain + " (" + count + " requests)";
                JCheckBox checkBox = new JCheckBox(label, true); // Default to selected
                checkBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);

                this.domainCheckBoxes.put(domain, checkBox);
                checkBoxPanel.add(checkBox);
            }

            // Add some vertical space at the end
            checkBoxPanel.add(Box.createVerticalStrut(5));

            // Show the panel and refresh
            this.domainPanel.setVisible(true);
            checkBoxPanel.revalidate();
            checkBoxPanel.repaint();
            this.domainPanel.revalidate();

            this.statusField.setText("Found " + counts.size() + " unique domain(s). Select domains to include in import.");
            this.statusField.setForeground(Color.BLACK);

            // Pack the dialog to accommodate the new panel
            if (this.importDialog != null) {
                // pack resizes the dialog to its preferred size, replacing the halved width set in
                // showDialog.
                this.importDialog.pack();
                ComponentUtil.centerComponentInWindow(importDialog);
            }

        } catch (Exception ex) {
            LOG.error("Error scanning domains from HAR: {}", ex.getMessage(), ex);
            this.statusField.setText("Error scanning domains: " + ex.getMessage());
            this.statusField.setForeground(Color.RED);
            this.domainPanel.setVisible(false);
        }
    }

    /**
     * Set all domain checkboxes to the specified selected state
     */
    private void setAllDomainsSelected(boolean selected) {
        // Applies to every checkbox from the last successful scan, even while the panel is hidden;
        // the reported count is the number of hosts.
        if (this.domainCheckBoxes == null || this.domainCheckBoxes.isEmpty()) {
            this.statusField.setText("No domains to " + (selected ? "select" : "deselect"));
            this.statusField.setForeground(Color.ORANGE);
            return;
        }

        int count = 0;
        for (JCheckBox checkBox : this.domainCheckBoxes.values()) {
            checkBox.setSelected(selected);
            count++;
        }

        this.statusField.setText("All " + count + " domain(s) " + (selected ? "selected" : "deselected"));
        this.statusField.setForeground(Color.BLACK);
        LOG.info("User {} {} domains", selected ? "selected" : "deselected", count);
    }

    /**
     * Count unique domains in HAR file.
     * @return Map of domain -> request count
     */
    private Map<String, Integer> countDomains(File harFile) throws Exception {
        Map<String, Integer> domainCounts = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(harFile);

        if (root == null || !root.isObject()) {
            return domainCounts;
        }

        JsonNode log = root.get("log");
        if (log == null || !log.isObject()) {
            return domainCounts;
        }

        JsonNode entriesNode = log.get("entries");
        if (entriesNode == null || !entriesNode.isArray()) {
            return domainCounts;
        }

        ArrayNode entries = (ArrayNode) entriesNode;
        for (JsonNode entry : entries) {
            if (entry == null || !entry.isObject()) {
                continue;
            }

            JsonNode request = entry.get("request");
            if (request == null || !request.isObject()) {
                continue;
            }

            JsonNode urlNode = request.get("url");
            if (urlNode == null || !urlNode.isTextual()) {
                continue;
            }

            String url = urlNode.asText();
            try {
                URL parsedUrl = new URL(url);
                String domain = parsedUrl.getHost();
                if (domain != null && !domain.isEmpty()) {
                    int currentCount = domainCounts.getOrDefault(domain, 0);
                    domainCounts.put(domain, currentCount + 1);
                }
            } catch (Exception ex) {
                LOG.debug("Could not parse URL for domain extraction: {}", url);
            }
        }

        return domainCounts;
    }

    /**
     * Build exclude pattern from base pattern + deselected domains
     */
    private String buildExcludePattern() {
        // Returns the excludes text plus one alternative per unchecked host, joined with "|". With
        // base B and a.com unchecked, the result is B|[^:/?#]+://([^/?#@]*@)?a\.com([:/?#].*)? and
        // with a blank base only the host part is returned. The order of hosts follows HashMap
        // iteration and is not fixed.
        if (this.domainCheckBoxes == null || this.domainCheckBoxes.isEmpty()) {
            // No domains loaded, use base pattern
            return this.excludesField != null ? this.excludesField.getText() : "";
        }

        String basePattern = this.excludesField != null ? this.excludesField.getText() : "";
        List<String> deselectedDomains = new ArrayList<>();

        for (Map.Entry<String, JCheckBox> entry : this.domainCheckBoxes.entrySet()) {
            if (!entry.getValue().isSelected()) {
                deselectedDomains.add(entry.getKey());
            }
        }

        if (deselectedDomains.isEmpty()) {
            // No domains deselected, use base pattern only
            return basePattern;
        }

        // Build domain exclusion patterns
        StringBuilder domainPattern = new StringBuilder();
        for (int i = 0; i < deselectedDomains.size(); i++) {
            if (i > 0) {
                domainPattern.append("|");
            }
            // Escape domain and anchor it as the URL's host
            String domain = deselectedDomains.get(i);
            String escapedDomain = domain.replace(".", "\\.");
            // Only dots are escaped, and the host must stand right after the scheme (and any user
            // info), so "example.com" matches neither "api.example.com" nor a path that names it.
            domainPattern.append("[^:/?#]+://([^/?#@]*@)?").append(escapedDomain).append("([:/?#].*)?");
        }

        // Combine base pattern + domain patterns
        if (basePattern != null && !basePattern.trim().isEmpty()) {
            // Alternation is top level, so "base|<a.com>|<b.com>" excludes a URL matching the base
            // pattern or any deselected host.
            return basePattern + "|" + domainPattern.toString();
        } else {
            return domainPattern.toString();
        }
    }

    /**
     * Sanitises URL by URL-encoding the name and value of each query parameter.
     */
    private String sanitiseUrl(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }

        try {
            // Find the query string (after first ?)
            int queryStart = url.indexOf('?');
            if (queryStart == -1) {
                // No query string, return as-is
                return url;
            }

            // Find fragment (after #)
            int fragmentStart = url.indexOf('#', queryStart);

            String baseUrl = url.substring(0, queryStart);
            String query;
            String fragment = "";

            if (fragmentStart != -1) {
                query = url.substring(queryStart + 1, fragmentStart);
                fragment = url.substring(fragmentStart);
            } else {
                query = url.substring(queryStart + 1);
            }

            StringBuilder encodedQuery = new StringBuilder();
            String[] parts = query.split("&");

            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    encodedQuery.append("&");
                }

                String part = parts[i];
                int equalsPos = part.indexOf('=');

                if (equalsPos == -1) {
                    // Parameter without value
                    encodedQuery.append(URLEncoder.encode(decodeQueryPart(part), StandardCharsets.UTF_8.toString()));
                } else {
                    String paramName = part.substring(0, equalsPos);
                    String paramValue = part.substring(equalsPos + 1);

                    // Decode, then encode both name and value, so an already encoded value is kept
                    encodedQuery.append(URLEncoder.encode(decodeQueryPart(paramName), StandardCharsets.UTF_8.toString()));
                    encodedQuery.append("=");
                    encodedQuery.append(URLEncoder.encode(decodeQueryPart(paramValue), StandardCharsets.UTF_8.toString()));
                }
            }

            return baseUrl + "?" + encodedQuery.toString() + fragment;

        } catch (Exception e) {
            LOG.warn("Failed to sanitise URL '{}': {}, returning original", url, e.getMessage());
            return url;
        }
    }

    /**
     * Decodes a query name or value that is already URL-encoded; one with a stray '%' is taken as
     * plain text.
     */
    private static String decodeQueryPart(String part) {
        // URLDecoder turns "+" into a space and throws on a bad "%" escape; the text is then kept
        // as it is, so "100%" later encodes to "100%25" instead of failing.
        try {
            return URLDecoder.decode(part, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notEncoded) {
            return part;
        }
    }

    /**
     * Filters the HAR file entries with the exclude pattern, sanitises URLs and ensures a numbered DCAI header exists.
     */
    private void prepareHarFile(File original, File output, String excludePattern) throws Exception {
        // Reads the whole HAR and throws IllegalStateException unless log.entries is an array. The
        // entries are then rebuilt, keeping only object entries with a textual request.url that
        // the exclude regex does not match in full. Kept entries get a sanitised URL and a "DCAI"
        // header numbered by position. Everything outside entries is written back unchanged and
        // pretty-printed, overwriting output. An invalid regex disables filtering.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readTree(original);

        if (rootNode == null || !rootNode.isObject()) {
            throw new IllegalStateException("Unexpected HAR format: root not object");
        }
        ObjectNode root = (ObjectNode) rootNode;
        JsonNode logNode = root.get("log");
        if (logNode == null || !logNode.isObject()) {
            throw new IllegalStateException("Unexpected HAR format: missing 'log'");
        }
        ObjectNode log = (ObjectNode) logNode;
        JsonNode entriesNode = log.get("entries");
        if (entriesNode == null || !entriesNode.isArray()) {
            throw new IllegalStateException("Unexpected HAR format: missing 'entries'");
        }
        ArrayNode entries = (ArrayNode) entriesNode;

        ArrayNode kept = mapper.createArrayNode();
        Pattern excludeRe = null;
        if (excludePattern != null && !excludePattern.trim().isEmpty()) {
            try {
                excludeRe = Pattern.compile(excludePattern);
            } catch (PatternSyntaxException pse) {
                LOG.warn("Invalid exclude pattern '{}', ignoring filter: {}", excludePattern, pse.getMessage());
            }
        }
        // The counter advances only for kept entries: with five entries and the second excluded,
        // the survivors get DCAI-00001 to DCAI-00004. %05d pads to five digits and grows beyond
        // that past 99999.
        int i = 1;
        int totalEntries = entries.size();
        int excludedCount = 0;
        int sanitisedCount = 0;
        for (JsonNode entryNode : entries) {
            if (entryNode == null || !entryNode.isObject()) continue;
            ObjectNode entry = (ObjectNode) entryNode;
            // Entries dropped for a missing request or url are not counted as excluded, so the
            // logged total can exceed excluded plus processed.
            JsonNode reqNode = entry.get("request");
            if (reqNode == null || !reqNode.isObject()) {
                // Skip entries lacking request section
                continue;
            }
            ObjectNode req = (ObjectNode) reqNode;
            JsonNode urlNode = req.get("url");
            if (urlNode == null || !urlNode.isTextual()) {
                // Skip entries lacking url
                continue;
            }
            String url = urlNode.asText();

            // Check if URL matches exclude pattern
            if (excludeRe != null && excludeRe.matcher(url).matches()) {
                excludedCount++;
                LOG.debug("Excluding entry: {}", url);
                continue; // Skip excluded URLs
            }

            // Sanitise URL by encoding query parameter names and values
            String sanitisedUrl = sanitiseUrl(url);
            if (!url.equals(sanitisedUrl)) {
                req.put("url", sanitisedUrl);
                sanitisedCount++;
                LOG.debug("Sanitised URL from '{}' to '{}'",
                         url.substring(0, Math.min(100, url.length())),
                         sanitisedUrl.substring(0, Math.min(100, sanitisedUrl.length())));
            }

            // Ensure headers array
            JsonNode headersNode = req.get("headers");
            ArrayNode headers;
            if (headersNode == null || !headersNode.isArray()) {
                headers = req.putArray("headers");
            } else {
                headers = (ArrayNode) headersNode;
            }
            String value = String.format("DCAI-%05d", i);
            i++;
            // Check if DCAI header already exists
            boolean found = false;
            // Header names are compared ignoring case; only the first DCAI header is updated, and
            // any later ones keep their old values.
            for (int hi = 0; hi < headers.size(); hi++) {
                JsonNode hdrNode = headers.get(hi);
                if (hdrNode == null || !hdrNode.isObject()) continue;
                JsonNode nameNode = hdrNode.get("name");
                if (nameNode != null && nameNode.isTextual() && "DCAI".equalsIgnoreCase(nameNode.asText())) {
                    // Update existing header value
                    ((ObjectNode) hdrNode).put("value", value);
                    found = true;
                    break;
                }
            }
            if (!found) {
                ObjectNode newHdr = mapper.createObjectNode();
                newHdr.put("name", "DCAI");
                newHdr.put("value", value);
                headers.add(newHdr);
            }
            kept.add(entry);
        }
        // Replaces the entries array with the kept entries; these are the original node objects,
        // so the URL and header edits made above carry over.
        log.set("entries", kept);
        
        LOG.info("HAR preparation: {} total entries, {} excluded, {} sanitised, {} processed", 
                totalEntries, excludedCount, sanitisedCount, kept.size());
        
        // Write the prepared HAR
        mapper.writerWithDefaultPrettyPrinter().writeValue(output, root);
    }

    /**
     * Fetch and display storage status on dialog open.
     */
    private void fetchStorageStatus() {
        // The status query uses the project "default", unlike uploads, which use the HAR name. An
        // IllegalStateException from the key lookup or the call is shown as an unconfigured API
        // key, and any other exception as a loading error. Every field update is posted to the
        // event thread.
        new Thread(() -> {
            try {
                String userId = currentApiUserId();
                String projectId = "default";

                LOG.info("Fetching storage status for user: {}", DcaiHarUploader.maskSecret(userId));
                DcaiHarUploader.StorageStatus status = DcaiHarUploader.getStorageStatus(userId, projectId);

                SwingUtilities.invokeLater(() -> updateStorageStatus(status));
            } catch (IllegalStateException e) {
                LOG.warn("Cannot fetch storage status: {}", e.getMessage());
                SwingUtilities.invokeLater(() -> {
                    storageStatusField.setText("⚠ Upload Unavailable: API key not configured");
                    storageStatusField.setForeground(Color.RED);
                    storageStatusField.setBackground(new Color(255, 230, 230));
                });
            } catch (Exception e) {
                LOG.error("Error fetching storage status: {}", e.getMessage(), e);
                SwingUtilities.invokeLater(() -> {
                    storageStatusField.setText("⚠ Upload Unavailable: Error loading status");
                    storageStatusField.setForeground(Color.RED);
                    storageStatusField.setBackground(new Color(255, 230, 230));
                });
            }
        }, "StorageStatus-Fetcher").start();
    }
    /**
     * Update storage status display field.
     */
    private void updateStorageStatus(DcaiHarUploader.StorageStatus status) {
        // Called on the event thread. Shows counts and MB figures: 524288000 bytes used of
        // 1073741824 reads "500.0/1024 MB". The colour follows the higher of byte and file usage:
        // 8 of 10 files with 50% of bytes is 80%, which is orange; 90% or more is red and below
        // 70% green. A limit of 0 counts as 0% instead of dividing by zero.
        if (status == null) {
            storageStatusField.setText("⚠ Upload Unavailable: Cannot verify quota");
            storageStatusField.setForeground(Color.RED);
            storageStatusField.setBackground(new Color(255, 230, 230));
            return;
        }
        
        if (!status.isSuccess()) {
            storageStatusField.setText("⚠ Upload Unavailable: " + status.getMessage() + " (Check API key)");
            storageStatusField.setForeground(Color.RED);
            storageStatusField.setBackground(new Color(255, 230, 230));
            return;
        }
        
        // Format storage info
        double usedMB = status.getBytesUsed() / (1024.0 * 1024.0);
        double limitMB = status.getBytesLimit() / (1024.0 * 1024.0);
        double maxMB = status.getMaxFileSize() / (1024.0 * 1024.0);
        
        String text = String.format(
            "Storage: %d/%d files, %.1f/%.0f MB, max %.0f MB per file (%s tier)",
            status.getFilesCount(),
            status.getFilesLimit(),
            usedMB,
            limitMB,
            maxMB,
            status.getTier()
        );
        
        storageStatusField.setText(text);
        
        // Color based on the higher usage percentage
        double bytesPercent = status.getBytesLimit() > 0 ? (status.getBytesUsed() * 100.0 / status.getBytesLimit()) : 0;
        double filesPercent = status.getFilesLimit() > 0 ? (status.getFilesCount() * 100.0 / status.getFilesLimit()) : 0;
        double maxPercent = Math.max(bytesPercent, filesPercent);
        
        if (maxPercent >= 90) {
            // Red - critical
            storageStatusField.setForeground(Color.RED);
            storageStatusField.setBackground(new Color(255, 230, 230));
        } else if (maxPercent >= 70) {
            // Orange - warning
            storageStatusField.setForeground(new Color(200, 100, 0));
            storageStatusField.setBackground(new Color(255, 245, 230));
        } else {
            // Green - healthy
            storageStatusField.setForeground(new Color(0, 100, 0));
            storageStatusField.setBackground(new Color(240, 255, 240));
        }
        
        LOG.info("Storage status updated: {}", text);
    }

    /**
     * Result of HAR file upload to DCAI server.
     */
    private static class UploadMetadata {
        /**
         * Built either as a success by the five-argument constructor or by failure(), with a null
         * file name, ID and path plus an error message. injectDcaiSettings reads the project ID,
         * file name, harId and storagePath, and uses userId only for masked logging.
         */
        final String userId;
        final String projectId;
        final String harFileName;
        final String harId;        // HAR ID returned by API upload
        final String storagePath;  // Storage path returned by API upload
        final boolean success;
        final String errorMessage;
        
        UploadMetadata(String userId, String projectId, String harFileName, String harId, String storagePath) {
            this(userId, projectId, harFileName, harId, storagePath, true, null);
        }

        UploadMetadata(String userId, String projectId, String harFileName, String harId, String storagePath, boolean success, String errorMessage) {
            this.userId = userId;
            this.projectId = projectId;
            this.harFileName = harFileName;
            this.harId = harId;
            this.storagePath = storagePath;
            this.success = success;
            this.errorMessage = errorMessage;
        }

        static UploadMetadata failure(String userId, String projectId, String errorMessage) {
            return new UploadMetadata(userId, projectId, null, null, null, false, errorMessage);
        }
    }
    
    /**
     * Upload HAR file to DCAI server (synchronous version).
     * Performs quota check and uploads HAR file synchronously.
     * Should be called from a background thread.
     *
     * @param harFile The HAR file to upload
     * @param excludePatterns Regex of URLs to exclude
     * @return UploadMetadata with user/project IDs and filename (empty fields if unavailable), never null
     */
    private UploadMetadata uploadHarFileSync(File harFile, String excludePatterns) {
        // Checks, in order: the API key, the file being non-null, existing and readable, the
        // storage status, the file count and the file size; the first failing check returns a
        // failure result, otherwise the file is uploaded. The project ID is the file name without
        // its last extension. The count check fails at used >= limit, so 10 of 10 files blocks the
        // upload, while size fails only when strictly above the maximum.
        LOG.info("=== uploadHarFileSync called ===");
        LOG.info("HAR file parameter: {}", harFile);
        LOG.info("Exclude patterns: {}", excludePatterns);

        String fileName = (harFile != null && harFile.getName() != null) ? harFile.getName() : "unknown";
        int dotIndex = fileName.lastIndexOf('.');
        String fallbackHarFileName = (dotIndex > 0) ? fileName.substring(0, dotIndex) : fileName;
        String projectId = fallbackHarFileName;
        LOG.info("Project ID: {}", projectId);

        String userId;
        try {
            userId = currentApiUserId();
        } catch (IllegalStateException ise) {
            String message = ise.getMessage() != null ? ise.getMessage() : "User API key is required for HAR upload";
            LOG.error(message);
            return UploadMetadata.failure("unknown", projectId, message);
        }

        if (harFile == null) {
            String message = "Cannot upload HAR file - file is null";
            LOG.error(message);
            return UploadMetadata.failure(userId, projectId, message);
        }

        if (!harFile.exists()) {
            String message = "Cannot upload HAR file - file does not exist: " + harFile.getAbsolutePath();
            LOG.error(message);
            return UploadMetadata.failure(userId, projectId, message);
        }

        if (!harFile.canRead()) {
            String message = "Cannot upload HAR file - file cannot be read: " + harFile.getAbsolutePath();
            LOG.error(message);
            return UploadMetadata.failure(userId, projectId, message);
        }

        LOG.info("HAR file validated: {}", harFile.getAbsolutePath());

        try {
            long fileSizeBytes = harFile.length();
            double fileSizeMB = fileSizeBytes / (1024.0 * 1024.0);

            // Get storage status to check file size limits
            LOG.info("Fetching storage quota from API for user: {}", DcaiHarUploader.maskSecret(userId));
            DcaiHarUploader.StorageStatus status = DcaiHarUploader.getStorageStatus(userId, projectId);

            // A failed status query stops before the count and size checks, so no upload is
            // attempted without a successful status.
            if (!status.isSuccess()) {
                String error = String.format(
                    "Cannot verify storage quota: %s. Please check your API key and try again.",
                    status.getMessage()
                );
                LOG.error(error);
                return UploadMetadata.failure(userId, projectId, error);
            }

            long maxFileSize = status.getMaxFileSize();    // Max allowed single file size in bytes
            String subscriptionTier = status.getTier();    // User's subscription tier

            // Check if file count limit is reached
            if (status.getFilesCount() >= status.getFilesLimit()) {
                String error = String.format(
                    "File upload limit reached: %d/%d files used for %s tier. Please delete old files or upgrade subscription.",
                    status.getFilesCount(),
                    status.getFilesLimit(),
                    subscriptionTier
                );
                LOG.warn(error);
                return UploadMetadata.failure(userId, projectId, error);
            }

            // Check if file size exceeds limit
            if (fileSizeBytes > maxFileSize) {
                double maxFileSizeMB = maxFileSize / (1024.0 * 1024.0);
                String error = String.format(
                    "HAR file too large: %.2f MB (limit: %.0f MB for %s tier). Please use a smaller HAR file or upgrade subscription.",
                    fileSizeMB,
                    maxFileSizeMB,
                    subscriptionTier
                );
                LOG.warn(error);
                return UploadMetadata.failure(userId, projectId, error);
            }

            // File size and count OK - proceed with upload
            LOG.info("Starting HAR upload for: {} ({} bytes, {:.2f} MB, max allowed: {:.2f} MB)",
                    harFile.getName(), fileSizeBytes, fileSizeMB, maxFileSize / (1024.0 * 1024.0));

            if (excludePatterns != null && !excludePatterns.trim().isEmpty()) {
                LOG.debug("Upload will include exclude patterns: {}", excludePatterns);
            }

            // Upload HAR file with exclude patterns
            DcaiHarUploader.UploadResult uploadResult = DcaiHarUploader.uploadHarFile(harFile, userId, projectId, subscriptionTier, excludePatterns);

            if (uploadResult.isSuccess()) {
                LOG.info("HAR upload completed successfully: {}", uploadResult.toString());
                // Return metadata from upload result, with null checks
                return new UploadMetadata(userId, projectId,
                    uploadResult.getFileName() != null ? uploadResult.getFileName() : harFile.getName(),
                    uploadResult.getHarId(),
                    uploadResult.getStoragePath());
            } else {
                String errorMessage = uploadResult.getMessage() != null ? uploadResult.getMessage() : "Upload failed";
                LOG.warn("HAR upload failed: {}", uploadResult.toString());
                return UploadMetadata.failure(userId, projectId, errorMessage);
            }

        } catch (Exception e) {
            String error = "Exception during upload: " + e.getMessage();
            LOG.error(error, e);
            return UploadMetadata.failure(userId, projectId, error);
        }
    }

    /**
     * Upload HAR file to DCAI server in background (non-blocking).
     * Performs quota check and uploads HAR file asynchronously.
     *
     * @param harFile The HAR file to upload
     * @param excludePatterns Regex of URLs to exclude
     */
    private void uploadHarInBackground(File harFile, String excludePatterns) {
        // Runs uploadHarFileSync on a new thread; the returned UploadMetadata is discarded and no
        // Swing state is touched.
        new Thread(() -> uploadHarFileSync(harFile, excludePatterns), "DCAI-HAR-Uploader").start();
    }

    /**
     * Heuristic to detect quota / limit errors from upload response message.
     */
    private boolean isQuotaError(String message) {
        // Substring test on the lowercased message, so any text mentioning quota, files_limit,
        // bytes_limit, too large, exceeds or file size counts. "HAR file too large: 12.00 MB"
        // gives true, "Upload failed" gives false. A true result makes the done() handlers delete
        // generated files and stop.
        if (message == null) {
            return false;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("quota") ||
               lower.contains("files_limit") ||
               lower.contains("bytes_limit") ||
               lower.contains("too large") ||
               lower.contains("exceeds") ||
               lower.contains("file size");
    }

    /**
     * Null or empty paths are skipped, and a failed delete is only logged at debug level, so
     * deleting never throws into the upload handler.
     */
    private void deleteTempFiles(String... filePaths) {
        if (filePaths == null) {
            return;
        }
        for (String path : filePaths) {
            deleteFile(path);
        }
    }

    private void deleteFile(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                LOG.debug("Could not delete temporary file: {}", file.getAbsolutePath());
            }
        } catch (Exception e) {
            LOG.debug("Failed to delete file '{}': {}", path, e.getMessage());
        }
    }

    /**
     * Can be called from any thread: on the event thread the change is immediate, elsewhere it is
     * queued with invokeLater.
     */
    private void setButtonEnabled(JButton button, boolean enabled) {
        if (button == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            button.setEnabled(enabled);
        } else {
            SwingUtilities.invokeLater(() -> button.setEnabled(enabled));
        }
    }

    /**
     * Packing after the panel becomes visible grows the dialog to fit it and recentres it;
     * hideProgressPanel does the reverse.
     */
    private void showUploadProgress() {
        if (uploadProgressPanel != null) {
            uploadProgressPanel.setVisible(true);
            uploadProgressPanel.revalidate();
            
            // Pack the dialog to accommodate the new panel
            if (importDialog != null) {
                importDialog.pack();
                ComponentUtil.centerComponentInWindow(importDialog);
            }
        }
    }

    private void hideProgressPanel() {
        if (uploadProgressPanel != null) {
            uploadProgressPanel.setVisible(false);
            uploadProgressPanel.revalidate();
            
            // Pack the dialog to accommodate the layout change
            if (importDialog != null) {
                importDialog.pack();
                ComponentUtil.centerComponentInWindow(importDialog);
            }
        }
    }

    /**
     * Returns without a dialog for messages that are not quota errors. The title depends on "too
     * large" appearing in the text. The dialog is posted with invokeLater and parented to the
     * import dialog, so it appears after the current event finishes.
     */
    private void showQuotaDialog(String rawMessage) {
        if (!isQuotaError(rawMessage)) {
            return;
        }
        String detail = buildQuotaMessage(rawMessage);
        String title = rawMessage != null && rawMessage.toLowerCase(Locale.ROOT).contains("too large")
                ? "File size limit exceeded"
                : "Storage quota exceeded";
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                this.importDialog,
                detail,
                title,
                JOptionPane.ERROR_MESSAGE));
    }

    /**
     * For JSON text (starting with "{") it builds the error field plus one line per known quota
     * figure; missing numbers default to -1 and their lines are left out, and max_file_size must
     * be above 0 to appear. {"error":"Limit","quota":{"files_count":10,"files_limit":10}} gives
     * "Limit", a blank line, "Files stored: 10 / 10", then the closing advice. Non-JSON text gets
     * a suggestion appended, and unparsable JSON gives the fallback.
     */
    private String buildQuotaMessage(String rawMessage) {
        String fallback = "Storage quota exceeded. Please remove older HAR files or upgrade your Load Magic plan.";
        if (rawMessage == null) {
            return fallback;
        }
        String trimmed = rawMessage.trim();
        if (!trimmed.startsWith("{")) {
            // Not JSON, return raw message with suggestion
            return rawMessage + "\n\nPlease use a smaller HAR file or upgrade your Load Magic plan to continue uploading.";
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(rawMessage);
            String error = root.path("error").asText(fallback);
            StringBuilder message = new StringBuilder(error);
            JsonNode quota = root.path("quota");
            if (quota.isObject()) {
                List<String> parts = new ArrayList<>();
                long bytesUsed = quota.path("bytes_used").asLong(-1);
                long bytesLimit = quota.path("bytes_limit").asLong(-1);
                long maxFileSize = quota.path("max_file_size").asLong(-1);
                int filesCount = quota.path("files_count").asInt(-1);
                int filesLimit = quota.path("files_limit").asInt(-1);
                String tier = quota.path("subscription_tier").asText(null);
                
                if (filesCount >= 0 && filesLimit >= 0) {
                    parts.add(String.format("Files stored: %d / %d", filesCount, filesLimit));
                }
                if (bytesUsed >= 0 && bytesLimit >= 0) {
                    parts.add(String.format("Storage used: %s / %s", formatBytes(bytesUsed), formatBytes(bytesLimit)));
                }
                if (maxFileSize > 0) {
                    parts.add(String.format("Max file size: %s", formatBytes(maxFileSize)));
                }
                if (tier != null && !tier.isEmpty()) {
                    parts.add("Subscription tier: " + tier);
                }
                
                if (!parts.isEmpty()) {
                    message.append("\n\n");
                    for (int i = 0; i < parts.size(); i++) {
                        message.append(parts.get(i));
                        if (i < parts.size() - 1) {
                            message.append("\n");
                        }
                    }
                }
            }
            message.append("\n\nManage your stored HAR files to free up space or upgrade your plan to continue uploading.");
            return message.toString();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * One-line form for the status field: files 10/10 with tier "free" gives "Storage quota
     * exceeded – files 10/10, free plan". Non-JSON messages are prefixed with "ERROR: ", and JSON
     * without quota figures gets the generic advice.
     */
    private String buildShortQuotaMessage(String rawMessage) {
        String fallback = "Storage quota exceeded – remove stored HAR files or upgrade your Load Magic plan.";
        if (rawMessage == null) {
            return fallback;
        }
        String trimmed = rawMessage.trim();
        if (!trimmed.startsWith("{")) {
            return "ERROR: " + rawMessage;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(rawMessage);
            StringBuilder message = new StringBuilder("Storage quota exceeded");
            JsonNode quota = root.path("quota");
            List<String> parts = new ArrayList<>();
            if (quota.isObject()) {
                long bytesUsed = quota.path("bytes_used").asLong(-1);
                long bytesLimit = quota.path("bytes_limit").asLong(-1);
                int filesCount = quota.path("files_count").asInt(-1);
                int filesLimit = quota.path("files_limit").asInt(-1);
                String tier = quota.path("subscription_tier").asText(null);
                if (filesCount >= 0 && filesLimit >= 0) {
                    parts.add(String.format("files %d/%d", filesCount, filesLimit));
                }
                if (bytesUsed >= 0 && bytesLimit >= 0) {
                    parts.add(String.format("storage %s/%s", formatBytes(bytesUsed), formatBytes(bytesLimit)));
                }
                if (tier != null && !tier.isEmpty()) {
                    parts.add(tier + " plan");
                }
            }
            if (!parts.isEmpty()) {
                message.append(" – ");
                for (int i = 0; i < parts.size(); i++) {
                    message.append(parts.get(i));
                    if (i < parts.size() - 1) {
                        message.append(", ");
                    }
                }
            } else {
                message.append(" – remove stored HAR files or upgrade your plan.");
            }
            return message.toString();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Returns the first non-blank value among the three JMeter properties, trimmed and lowercased,
     * or "free" when none is set; a lookup that throws is skipped and the next key is tried.
     */
    @Deprecated
    private String readSubscriptionTier() {
        String[] propertyKeys = new String[]{
                "dcai.account.subscriptionTier",
                "dcai.subscription.tier",
                "dcai.account.tier"
        };
        for (String key : propertyKeys) {
            try {
                String value = JMeterUtils.getProperty(key);
                if (value == null) {
                    continue;
                }
                String trimmed = value.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                String tier = trimmed.toLowerCase(Locale.ROOT);
                LOG.info("Using configured subscription tier '{}' from property {}", tier, key);
                return tier;
            } catch (Throwable ignored) {
                // Continue checking remaining properties if the current lookup fails
            }
        }
        LOG.info("No subscription tier property found; defaulting to free tier limits");
        return "free";
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit reaches TB, then shows one
     * decimal: 1536 gives "1.5 KB" and 1073741824 gives "1.0 GB". Negative values, used for
     * missing JSON figures, give "?".
     */
    private String formatBytes(long bytes) {
        if (bytes < 0) {
            return "?";
        }
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unitIndex = 0;
        while (value >= 1024 && unitIndex < units.length - 1) {
            value /= 1024;
            unitIndex++;
        }
        return String.format("%.1f %s", value, units[unitIndex]);
    }

    /**
     * The API key value itself serves as the user ID for status and upload calls, which is why
     * callers log it only through maskSecret.
     */
    private String currentApiUserId() {
        return ApiConfig.getApiKey();
    }
}
