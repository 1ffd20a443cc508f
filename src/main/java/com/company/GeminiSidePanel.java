/*
 * Builds one shared Swing panel with three tabs (chat, script and correlation candidates). User
 * questions, script-fix requests and candidate inserts each go through AgentDispatcher on a
 * short-lived worker thread. Worker threads reach components only through onEdt, which runs inline
 * on the event thread and otherwise queues with invokeLater. Static volatile fields hold state
 * that other classes set before a request: the captured JSR223 tree node, the last correlation
 * sample, the error header, and the extractor-insert handler with its name suggester. The fix and
 * insert flows read these fields when they run.
 */
package com.company;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.util.JSR223TestElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The assistant side panel: a chat with the backend's agents, the credit balance, a Script tab
 * where George fixes a failing JSR223 script, and Carrie's correlation candidates with Insert.
 * Calls arrive from test threads and background threads; every Swing change runs on the event
 * dispatch thread.
 */
public class GeminiSidePanel extends JPanel {
    private static final Logger LOG = LoggerFactory.getLogger(GeminiSidePanel.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Minimum preferred width that ensureExpanded restores; the constructor also starts the panel
     * at this width.
     */
    private static final int EXPANDED_WIDTH = 380;

    /**
     * Written and read only inside the synchronized getInstance.
     */
    private static GeminiSidePanel instance;
    /**
     * Set, read and cleared only through the static accessors below; clearPendingInsertTargetLabel
     * resets it together with the node.
     */
    private static volatile String pendingInsertTargetLabel;
    /**
     * insertFixedScript reads this node when the fix reply arrives. It must be captured before
     * then, or the fixed code stays only in the Script tab.
     */
    private static volatile JMeterTreeNode pendingInsertTargetNode;
    /**
     * When non-null, it goes into both the fix context and the fix prompt.
     */
    private static volatile String lastCarrieCorrelationSample;
    /**
     * Forwarded with each candidate insertion to trackCorrelationInsertion.
     */
    private static volatile String lastErrorDcaiHeader;
    /**
     * Set together with the suggester. insertCandidate refuses to insert while this is null, and
     * calls it with the expression and the variable name.
     */
    private static volatile BiConsumer<String, String> regexInsertHandler;
    /**
     * Optional; when null, the candidate's own name becomes the variable name.
     */
    private static volatile Supplier<String> regexNameSuggester;

    /**
     * Holds every chat fragment so far. appendHtml changes it only on the event thread, which
     * keeps appends in order without locking.
     */
    private final StringBuilder transcript = new StringBuilder();
    final JEditorPane chatPane = new JEditorPane("text/html", "");
    final JTextField inputField = new JTextField();
    final JLabel creditsLabel = new JLabel("Credits: ...");
    final JTabbedPane tabs = new JTabbedPane();
    final JTextArea scriptErrorArea = new JTextArea(4, 30);
    final JTextArea scriptArea = new JTextArea(12, 30);
    final JPanel candidatesPanel = new JPanel();

    /**
     * Synchronized so that worker threads calling this at the same moment all get the same panel.
     */
    public static synchronized GeminiSidePanel getInstance() {
        if (instance == null) {
            instance = new GeminiSidePanel();
        }
        return instance;
    }

    /**
     * Tabs are added as Chat, Script, Carrie, which makes them indices 0, 1 and 2.
     * setSelectedIndex(1) and setSelectedIndex(2) further down depend on this order.
     */
    private GeminiSidePanel() {
        super(new BorderLayout(4, 4));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JPanel header = new JPanel(new BorderLayout());
        header.add(new JLabel("<html><b>Load Magic Assistant</b></html>"), BorderLayout.WEST);
        header.add(creditsLabel, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        chatPane.setEditable(false);
        JButton sendButton = new JButton("Send");
        sendButton.addActionListener(e -> sendTypedQuestion());
        inputField.addActionListener(e -> sendTypedQuestion());
        JPanel inputRow = new JPanel(new BorderLayout(4, 0));
        inputRow.add(inputField, BorderLayout.CENTER);
        inputRow.add(sendButton, BorderLayout.EAST);
        JPanel chatTab = new JPanel(new BorderLayout(4, 4));
        chatTab.add(new JScrollPane(chatPane), BorderLayout.CENTER);
        chatTab.add(inputRow, BorderLayout.SOUTH);
        tabs.addTab("Chat", chatTab);

        scriptErrorArea.setEditable(false);
        scriptErrorArea.setLineWrap(true);
        JPanel scriptTab = new JPanel(new GridLayout(2, 1, 4, 4));
        scriptTab.add(new JScrollPane(scriptErrorArea));
        scriptTab.add(new JScrollPane(scriptArea));
        tabs.addTab("Script", scriptTab);

        candidatesPanel.setLayout(new BoxLayout(candidatesPanel, BoxLayout.Y_AXIS));
        JPanel candidatesHolder = new JPanel(new BorderLayout());
        // Placing the rows at NORTH keeps them at their preferred height, packed at the top,
        // instead of stretched to fill the scroll pane.
        candidatesHolder.add(candidatesPanel, BorderLayout.NORTH);
        tabs.addTab("Carrie", new JScrollPane(candidatesHolder));
        add(tabs, BorderLayout.CENTER);
        setPreferredSize(new Dimension(EXPANDED_WIDTH, 600));
    }

    // ---- chat ---------------------------------------------------------------------------------

    private void sendTypedQuestion() {
        String question = inputField.getText();
        // Empty or whitespace-only input sends nothing and leaves the field as it is.
        if (question == null || question.trim().isEmpty()) {
            return;
        }
        inputField.setText("");
        acceptExternalContextAndAsk(question.trim());
    }

    /** Puts the text into the chat as the user's message and appends the agent's reply. */
    public void acceptExternalContextAndAsk(String text) {
        appendMarkdownToChat("**You**\n\n" + text, new Color(0, 102, 204));
        // The dispatch can block for up to two minutes, so it runs on its own thread. The reply is
        // appended through onEdt.
        new Thread(() -> {
            AgentDispatcher.AgentResult res = AgentDispatcher.dispatch("chat", "ASK", text, null);
            // On success text is preferred and raw is the fallback. On failure the error message
            // is shown instead.
            String reply = res.ok ? (res.text != null ? res.text : res.raw)
                    : (res.error != null ? res.error.message : "Request failed");
            appendAiReplyWithAvatar("Load Magic", reply, null);
            // The balance is refreshed after every reply, whether it succeeded or failed.
            refreshCreditsAsync();
        }, "assistant-ask").start();
    }

    public void appendAiReplyWithAvatar(String title, String markdown, String iconPath) {
        // The icon is looked up as a class-path resource; a path that resolves to nothing simply
        // drops the image.
        URL icon = iconPath == null ? null : GeminiSidePanel.class.getResource(iconPath);
        String img = icon == null ? "" : "<img src='" + icon + "' width='20' height='20'> ";
        appendHtml("<div style='margin:4px'>" + img + "<b>" + escapeHtml(title) + "</b><br>"
                + markdownToHtml(markdown == null ? "" : markdown) + "</div>");
    }

    public void appendMarkdownToChat(String markdown, Color color) {
        // For example, Color(0, 102, 204) becomes #0066cc. A null color falls back to black.
        String hex = color == null ? "#000000" : String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        appendHtml("<div style='margin:4px; color:" + hex + "'>" + markdownToHtml(markdown == null ? "" : markdown) + "</div>");
    }

    private void appendHtml(String html) {
        onEdt(() -> {
            transcript.append(html);
            // The whole transcript is re-rendered on each append. Moving the caret to the document
            // end scrolls to the newest message.
            chatPane.setText("<html><body style='font-family:sans-serif'>" + transcript + "</body></html>");
            chatPane.setCaretPosition(chatPane.getDocument().getLength());
        });
    }

    /** Code fences become pre blocks, **bold** and `code` their tags; the rest is escaped text. */
    static String markdownToHtml(String markdown) {
        // For example, "a\n```\nx<y\n```" becomes "a<br><pre>x&lt;y\n</pre>". Escaping runs before
        // the bold and code replacements, so markup in the reply shows as text and only the
        // generated tags are live.
        StringBuilder html = new StringBuilder();
        boolean inCode = false;
        // The limit -1 keeps trailing empty lines, so each one still adds a <br>.
        for (String line : markdown.split("\n", -1)) {
            // Any line starting with three backticks toggles code mode, so a fence with a language
            // such as ```groovy also opens a block.
            if (line.trim().startsWith("```")) {
                html.append(inCode ? "</pre>" : "<pre>");
                inCode = !inCode;
            } else if (inCode) {
                html.append(escapeHtml(line)).append('\n');
            } else {
                html.append(escapeHtml(line).replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>")
                        .replaceAll("`([^`]+)`", "<code>$1</code>")).append("<br>");
            }
        }
        // An unclosed fence is closed at the end, so the pre block always ends.
        return html.append(inCode ? "</pre>" : "").toString();
    }

    private static String escapeHtml(String s) {
        // The & sign is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public void ensureExpanded() {
        onEdt(() -> {
            // Only widens: a panel already at or above the width keeps its size. It is revalidated
            // either way.
            if (getPreferredSize().width < EXPANDED_WIDTH) {
                setPreferredSize(new Dimension(EXPANDED_WIDTH, getPreferredSize().height));
            }
            revalidate();
        });
    }

    // ---- George: script fix -------------------------------------------------------------------

    /**
     * Shows the error and script in the Script tab, asks George for a fix and puts the code from
     * his reply into the JSR223 element captured as the pending insert target.
     */
    public void showScriptTabWithFixModeAndAutoInsert(String error, String script) {
        onEdt(() -> {
            scriptErrorArea.setText(error);
            scriptArea.setText(script);
            // Index 1 is the Script tab, as set up in the constructor.
            tabs.setSelectedIndex(1);
        });
        appendMarkdownToChat("**To George - The Fixer**\n\n" + error, new Color(0, 153, 255));
        new Thread(() -> {
            Map<String, Object> ctx = new LinkedHashMap<>();
            ctx.put("error", error);
            ctx.put("script", script);
            // The sample may be null here; the prompt below adds its section only when the sample
            // is present.
            ctx.put("carrie_sample", lastCarrieCorrelationSample);
            String prompt = "ERROR:\n" + error + "\n\nSCRIPT:\n" + script
                    + (lastCarrieCorrelationSample == null ? "" : "\n\nLAST CARRIE SAMPLE:\n" + lastCarrieCorrelationSample);
            AgentDispatcher.AgentResult res = AgentDispatcher.dispatch("george", "FIX", prompt, ctx);
            // On failure the method returns early, before extraction and before the credit
            // refresh.
            if (!res.ok) {
                appendAiReplyWithAvatar("George - The Fixer", res.error != null ? res.error.message : "Request failed", null);
                return;
            }
            String reply = res.text != null ? res.text : res.raw;
            appendAiReplyWithAvatar("George - The Fixer", reply, null);
            // The groovy block is preferred over other fenced blocks. The result is null when the
            // reply holds no code, and insertFixedScript reports that.
            String code = MarkdownCodeExtractor.extractCode(reply, "groovy");
            // Runs on the event thread because it edits the test element and the JMeter tree
            // model.
            onEdt(() -> insertFixedScript(code));
            refreshCreditsAsync();
        }, "george-fix").start();
    }

    private void insertFixedScript(String code) {
        // The volatile is read once, so the checks and the write below use the same node even if
        // another thread clears the field meanwhile.
        JMeterTreeNode node = pendingInsertTargetNode;
        if (code == null || code.trim().isEmpty()) {
            appendMarkdownToChat("George's reply held no code, so nothing was inserted.", Color.GRAY);
            return;
        }
        // The code goes into the Script tab before the target check, so it stays available to copy
        // when no target exists.
        scriptArea.setText(code);
        if (node == null || !(node.getTestElement() instanceof JSR223TestElement)) {
            appendMarkdownToChat("No JSR223 target was captured; copy the fixed script from the Script tab.", Color.GRAY);
            return;
        }
        // JSR223 elements are test beans: JMeter keeps the script in the "script" property.
        node.getTestElement().setProperty("script", code);
        // updateCurrentGui runs only when the edited node is the selected one, so the open editor
        // reloads the new script. nodeChanged refreshes the node in the tree either way.
        GuiPackage gp = GuiPackage.getInstance();
        if (gp != null) {
            if (gp.getCurrentNode() == node) {
                gp.updateCurrentGui();
            }
            gp.getTreeModel().nodeChanged(node);
        }
        appendMarkdownToChat("George's fixed script was inserted into **" + node.getName() + "**.", new Color(0, 128, 0));
    }

    // ---- Carrie: correlation candidates ---------------------------------------------------------

    /** Lists correlation_candidates from Carrie's SORT reply, each with an Insert button. */
    public static void onCarrieReplyJson(String json) {
        JsonNode candidates;
        try {
            // Only the text from the first { to the last } is parsed, so prose around the JSON is
            // dropped. Input with no braces, or null input, throws and is logged here. A reply
            // without correlation_candidates gives a missing node that iterates as empty.
            candidates = MAPPER.readTree(json.substring(json.indexOf('{'), json.lastIndexOf('}') + 1)).path("correlation_candidates");
        } catch (Exception e) {
            LOG.warn("Carrie reply is not JSON: {}", e.getMessage());
            return;
        }
        GeminiSidePanel panel = getInstance();
        panel.onEdt(() -> {
            // Previous candidates are removed, so each reply replaces the whole list.
            panel.candidatesPanel.removeAll();
            for (JsonNode c : candidates) {
                // Absent fields become empty strings, so insertCandidate never receives null from
                // here and an empty json_path selects the regex route.
                String name = c.path("name").asText("");
                String value = c.path("value").asText("");
                String location = c.path("location").asText("");
                String jsonPath = c.path("json_path").asText("");
                JPanel row = new JPanel(new BorderLayout(4, 0));
                row.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                row.add(new JLabel("<html><b>" + escapeHtml(name) + "</b> = " + escapeHtml(value) + " (" + escapeHtml(location) + ")</html>"), BorderLayout.CENTER);
                JButton insert = new JButton("Insert");
                // The button starts its own thread because insertCandidate can run a HAR search
                // over the network.
                insert.addActionListener(e -> new Thread(() -> panel.insertCandidate(name, value, location, jsonPath), "carrie-insert").start());
                row.add(insert, BorderLayout.WEST);
                panel.candidatesPanel.add(row);
            }
            panel.candidatesPanel.revalidate();
            panel.candidatesPanel.repaint();
            // Switches to the candidates tab (index 2) only when there is at least one row; an
            // empty reply still clears the old rows.
            if (candidates.size() > 0) {
                panel.tabs.setSelectedIndex(2);
            }
        });
    }

    /**
     * Records the attempt, builds the extractor expression (json_path, else a regex from the
     * uploaded HAR), inserts it through the registered handler and records the insertion.
     */
    void insertCandidate(String name, String value, String location, String jsonPath) {
        // The attempt is created before any early return, so it is recorded even when no extractor
        // ends up inserted.
        Long attemptId = DCAIResultsVisualizer.createAttemptForCandidate(name, value, location, jsonPath);
        String harFilename = DCAIResultsVisualizer.loadJMeterVariable("LOADMAGIC_HAR");
        String expression;
        String type;
        String payload;
        try {
            // A non-empty json_path wins; a regex is built from the HAR only when json_path is
            // empty.
            if (!jsonPath.isEmpty()) {
                expression = jsonPath;
                type = "json";
                payload = MAPPER.writeValueAsString(Map.of("jsonPath", jsonPath));
            } else {
                expression = regexFromHar(name, value, harFilename);
                if (expression == null) {
                    appendMarkdownToChat("No match for **" + name + "** was found in the uploaded HAR, so no extractor was inserted.", Color.GRAY);
                    return;
                }
                type = "regex";
                // The template $1$ with matchNumber 1 takes capture group 1 of the first match,
                // the lazy group that regexFromHar builds.
                payload = MAPPER.writeValueAsString(Map.of("regex", expression, "template", "$1$", "matchNumber", 1));
            }
        } catch (Exception e) {
            appendMarkdownToChat("Insert failed: " + e.getMessage(), Color.RED);
            return;
        }
        // Both volatiles are read once, so the null check and the call below use the same handler.
        BiConsumer<String, String> handler = regexInsertHandler;
        Supplier<String> suggester = regexNameSuggester;
        if (handler == null) {
            appendMarkdownToChat("Open a Load Magic Results Visualiser to insert extractors.", Color.GRAY);
            return;
        }
        String varName = suggester != null ? suggester.get() : name;
        // The handler runs on the event thread because it edits the test plan. This thread does
        // not wait for it before tracking and reporting.
        onEdt(() -> handler.accept(expression, varName));
        DCAIResultsVisualizer.trackCorrelationInsertion(attemptId, lastErrorDcaiHeader, type, payload, varName, "NOT_FOUND", harFilename);
        appendMarkdownToChat("Inserted extractor **" + varName + "**: `" + expression + "`", new Color(0, 128, 0));
    }

    /** Left/right text of the first match of the value after the candidate name in the HAR. */
    private static String regexFromHar(String name, String value, String harFilename) throws Exception {
        // Without a stored user id the API key property is used instead, and without a project id
        // the project "default" is used.
        String userId = DCAIResultsVisualizer.loadJMeterVariable("LOADMAGIC_USER_ID");
        String projectId = DCAIResultsVisualizer.loadJMeterVariable("LOADMAGIC_PROJECT_ID");
        // The value is escaped as a literal and used as the search pattern; the candidate name is
        // passed alongside it.
        DcaiHarSearchRunner.SearchResult result = DcaiHarSearchRunner.searchHarFilesWithBoundary(
                userId != null ? userId : ApiConfig.readApiKeyProperty(), projectId != null ? projectId : "default",
                harFilename, null, DCAIResultsVisualizer.escapeOroRegexLiteral(value), name, null, null, true);
        // A failed search or an empty matches array leaves no first match, and the method returns
        // null.
        JsonNode first = result.getSuccess() ? MAPPER.readTree(result.getBody()).path("matches").path(0) : null;
        if (first == null || first.isMissingNode()) {
            return null;
        }
        // Each side is escaped as a literal and joined around a lazy (.+?) group, so the extractor
        // captures the shortest text between the left and right boundaries of the first match.
        return DCAIResultsVisualizer.escapeOroRegexLiteral(first.path("left").asText())
                + "(.+?)" + DCAIResultsVisualizer.escapeOroRegexLiteral(first.path("right").asText());
    }

    // ---- credits ------------------------------------------------------------------------------

    /** Fetches the credit balance off the event thread and shows it in the header. */
    public static void refreshCreditsAsync() {
        // getInstance runs on the calling thread, before the worker thread starts.
        GeminiSidePanel panel = getInstance();
        new Thread(() -> {
            // Stays "unavailable" unless the status is 200 and credits is a number; any exception
            // also leaves it.
            String text = "Credits: unavailable";
            try {
                String key = ApiConfig.getApiKey();
                HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(ApiConfig.getBillingBaseUrl() + "/credits"))
                        .timeout(Duration.ofSeconds(15)).GET();
                // Uses the configured header name, while dispatch uses ApiConfig's default auth
                // header.
                ApiConfig.applyAuthHeader(builder, ApiConfig.getAuthHeaderName(), key);
                HttpResponse<String> response = HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
                JsonNode credits = MAPPER.readTree(response.body()).path("credits");
                if (response.statusCode() == 200 && credits.isNumber()) {
                    text = "Credits: " + credits.asText();
                }
            } catch (Exception e) {
                LOG.debug("Credits unavailable: {}", e.getMessage());
            }
            // An effectively final copy is needed for the lambda, because text is reassigned
            // above.
            String shown = text;
            panel.onEdt(() -> panel.creditsLabel.setText(shown));
        }, "assistant-credits").start();
    }

    // ---- state shared with the visualiser -------------------------------------------------------

    public static void setPendingInsertTargetLabel(String label) {
        pendingInsertTargetLabel = label;
    }

    public static String getPendingInsertTargetLabel() {
        return pendingInsertTargetLabel;
    }

    /** Clears the captured target, label and node, so a new run can capture a fresh one. */
    public static void clearPendingInsertTargetLabel() {
        // Clears the node as well as the label, so a later fix reply does not write into a stale
        // element.
        pendingInsertTargetLabel = null;
        pendingInsertTargetNode = null;
    }

    public static void setPendingInsertTargetNode(JMeterTreeNode node) {
        pendingInsertTargetNode = node;
    }

    public static void setLastCarrieCorrelationSample(String sample) {
        lastCarrieCorrelationSample = sample;
    }

    public static void setLastErrorDcaiHeader(String dcaiHeader) {
        lastErrorDcaiHeader = dcaiHeader;
    }

    public static void setRegexInsertHandler(BiConsumer<String, String> handler, Supplier<String> nameSuggester) {
        regexInsertHandler = handler;
        regexNameSuggester = nameSuggester;
    }

    /**
     * On the event thread the task runs at once. From any other thread it is queued, and queued
     * tasks run in the order they were submitted.
     */
    private void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
