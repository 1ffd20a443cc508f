package com.company;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Map;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.jmeter.config.Argument;
import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.samplers.SampleListener;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.visualizers.gui.AbstractVisualizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Custom JMeter results view window.
 * 
 * A visualizer for JMeter that shows:
 * - List of sample results
 * - JSON viewer
 * - Response headers
 */
public class DCAIResultsVisualizer extends AbstractVisualizer implements SampleListener {
    private static final Logger log = LogManager.getLogger(DCAIResultsVisualizer.class);

    // UI
    private JList<SampleEntry> sampleList;
    private JEditorPane responseHeadersPane;
    private JSplitPane mainSplitPane;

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
    private static String loadJMeterVariable(String varName) {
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
