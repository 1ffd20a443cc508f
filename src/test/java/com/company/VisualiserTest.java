/*
 * Exercises DCAIResultsVisualizer against one plan built in setUp: arguments holding the uploaded
 * HAR's id, and a thread group with the HTTP sampler /v/order and the JSR223 sampler Compute
 * total. Each test feeds SampleResults through a visualiser's ResultCollector, drives its private
 * Swing fields by reflection, then checks for extractors added under orderSampler, edits to
 * scriptSampler's script, chat text or the backend's .jsonl logs. Prompts are answered with
 * TestSupport.dialogInput. The samplers are shared statics, so extractors added by one test remain
 * for later ones.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.control.LoopController;
import org.apache.jmeter.config.gui.ArgumentsPanel;
import org.apache.jmeter.extractor.RegexExtractor;
import org.apache.jmeter.extractor.json.jsonpath.JSONPostProcessor;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy;
import org.apache.jmeter.protocol.java.sampler.JSR223Sampler;
import org.apache.jmeter.reporters.ResultCollector;
import org.apache.jmeter.samplers.SampleEvent;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.testbeans.gui.TestBeanGUI;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.property.PropertyIterator;
import org.apache.jmeter.threads.ThreadGroup;
import org.apache.jmeter.util.JMeterUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VisualiserTest {
    /**
     * Nodes created once in setUp and inspected by several tests; what one test adds under them
     * stays there.
     */
    static JMeterTreeNode orderSampler;
    static JMeterTreeNode scriptSampler;
    /**
     * Id the backend returned for the upload; stored as LOADMAGIC_HAR_ID and expected in the
     * session log written when results are sent.
     */
    static String harId;

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.start();
        File har = TestSupport.har("shop.har");
        // Uploads to project shop with null as the fourth argument and a pattern that leaves out
        // .css entries.
        harId = DcaiHarUploader.uploadHarFile(har, TestSupport.KEY, "shop", null, ".*\\.css").getHarId();
        SwingUtilities.invokeAndWait(() -> GuiPackage.getInstance().clearTestPlan());
        JMeterTreeModel model = GuiPackage.getInstance().getTreeModel();
        // After clearTestPlan, the test plan is the first child of the tree root.
        JMeterTreeNode plan = (JMeterTreeNode) ((JMeterTreeNode) model.getRoot()).getChildAt(0);
        // Elements are added on the event thread because addComponent changes the Swing tree
        // model; checked exceptions are rethrown unchecked so invokeAndWait reports them.
        SwingUtilities.invokeAndWait(() -> {
            try {
                Arguments vars = element(new Arguments(), ArgumentsPanel.class.getName(), "Load Magic Vars");
                vars.addArgument("LOADMAGIC_PROJECT_ID", "shop");
                vars.addArgument("LOADMAGIC_HAR", "shop.har");
                vars.addArgument("LOADMAGIC_HAR_ID", harId);
                model.addComponent(vars, plan);
                ThreadGroup users = element(new ThreadGroup(), "org.apache.jmeter.threads.gui.ThreadGroupGui", "Users");
                // The thread group is given a LoopController as its sampler controller.
                users.setSamplerController(element(new LoopController(), "org.apache.jmeter.control.gui.LoopControlPanel", "Loop"));
                JMeterTreeNode group = model.addComponent(users, plan);
                orderSampler = model.addComponent(element(new HTTPSamplerProxy(), "org.apache.jmeter.protocol.http.control.gui.HttpTestSampleGui", "/v/order"), group);
                scriptSampler = model.addComponent(element(new JSR223Sampler(), TestBeanGUI.class.getName(), "Compute total"), group);
                // The script uses price without defining it; the auto-send test feeds a matching
                // MissingPropertyException and expects a line that defines price to be put in
                // front.
                scriptSampler.getTestElement().setProperty("script", "def total = price * 2\nvars.put(\"total\", total.toString())");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Sets the class and GUI class properties that tell JMeter which element and editor to use,
     * plus the label shown in the tree.
     */
    private static <T extends TestElement> T element(T el, String gui, String name) {
        el.setProperty(TestElement.TEST_CLASS, el.getClass().getName());
        el.setProperty(TestElement.GUI_CLASS, gui);
        el.setName(name);
        return el;
    }

    /**
     * The cast is unchecked, so a wrong expected type fails with ClassCastException where the
     * caller uses the value.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /**
     * Builds a finished result that starts now and takes 5 ms; its response headers are built from
     * the code and message with a JSON content type, e.g. HTTP/1.1 401 Unauthorized.
     */
    static SampleResult result(String label, boolean ok, String code, String message, String headers, String data, String body) {
        SampleResult r = new SampleResult(System.currentTimeMillis(), 5);
        r.setSampleLabel(label);
        r.setSuccessful(ok);
        r.setResponseCode(code);
        r.setResponseMessage(message);
        r.setRequestHeaders(headers);
        r.setSamplerData(data);
        r.setResponseHeaders("HTTP/1.1 " + code + " " + message + "\nContent-Type: application/json\n");
        r.setResponseData(body, "UTF-8");
        return r;
    }

    /** A visualiser as JMeter creates it, fed through its ResultCollector. */
    static DCAIResultsVisualizer visualiser(SampleResult... results) throws Exception {
        // A one-element array lets the event-thread lambda hand back the visualiser it constructs.
        DCAIResultsVisualizer[] v = new DCAIResultsVisualizer[1];
        SwingUtilities.invokeAndWait(() -> v[0] = new DCAIResultsVisualizer());
        // The collector from createTestElement delivers each sampleOccurred to this visualiser as
        // during a run; Users is passed as the thread group name.
        ResultCollector collector = (ResultCollector) v[0].createTestElement();
        for (SampleResult r : results) {
            collector.sampleOccurred(new SampleEvent(r, "Users"));
        }
        // An empty task queued after the ones the samples triggered, so the event thread has
        // processed them before the visualiser is returned.
        SwingUtilities.invokeAndWait(() -> { });
        return v[0];
    }

    static void select(DCAIResultsVisualizer v, int index) throws Exception {
        JList<?> list = get(v, "sampleList");
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(index));
    }

    /**
     * A 401 POST whose headers carry a token and a cookie and whose body repeats the token; the
     * send and missing-key tests both use it.
     */
    static SampleResult failedOrder() {
        return result("/v/order", false, "401", "Unauthorized",
                "Content-Type: application/json\nX-Auth-Token: tk4f9a8b7c6d\nCookie: session=c00kie123\n",
                "POST http://127.0.0.1/v/order?sid=s3ss10nAB12\n\nPOST data:\n{\"token\":\"tk4f9a8b7c6d\",\"item\":\"book\"}",
                "{\"error\":\"invalid token\"}");
    }

    /**
     * True if a child of the given type has any property whose string value equals text, e.g. a
     * JSONPostProcessor holding $.order.id. Because the type check sits in the loop condition,
     * properties of other children are never read.
     */
    static <T extends TestElement> boolean hasChild(JMeterTreeNode node, Class<T> type, String text) {
        for (Enumeration<?> e = node.children(); e.hasMoreElements();) {
            TestElement el = ((JMeterTreeNode) e.nextElement()).getTestElement();
            for (PropertyIterator it = el.propertyIterator(); type.isInstance(el) && it.hasNext();) {
                if (it.next().getStringValue().equals(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void addResultsVisualiserPutsItUnderTheTestPlan() throws Exception {
        int before = GuiPackage.getInstance().getTreeModel().getNodesOfType(ResultCollector.class).size();
        TestSupport.dialogMessages.clear();
        // Item 2 is Add Results Visualiser; the new collector is expected last in the list, with
        // the TestPlan as its parent.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < GuiPackage.getInstance().getMainFrame().getJMenuBar().getMenuCount(); i++) {
                JMenu m = GuiPackage.getInstance().getMainFrame().getJMenuBar().getMenu(i);
                if ("Load Magic".equals(m.getText())) {
                    m.getItem(2).doClick();
                }
            }
        });
        List<JMeterTreeNode> collectors = GuiPackage.getInstance().getTreeModel().getNodesOfType(ResultCollector.class);
        assertEquals(before + 1, collectors.size());
        JMeterTreeNode added = collectors.get(collectors.size() - 1);
        assertEquals(DCAIResultsVisualizer.class.getName(), added.getTestElement().getPropertyAsString(TestElement.GUI_CLASS));
        assertTrue(((JMeterTreeNode) added.getParent()).getTestElement() instanceof org.apache.jmeter.testelement.TestPlan);
    }

    @Test
    void samplesAreListedWithoutTransactionsAndTheJsonViewerAddsAnExtractor() throws Exception {
        // One plain sample plus a transaction that wraps another sample are fed, and the list must
        // hold only 1 entry, the plain one.
        SampleResult txn = result("Checkout", true, "200", "Number of samples in transaction : 1, number of failing samples : 0", "", "", "");
        txn.addSubResult(result("/v/order", true, "200", "OK", "", "", "{}"));
        DCAIResultsVisualizer v = visualiser(result("/v/order", true, "200", "OK", "", "GET http://127.0.0.1/v/order", "{\"order\":{\"id\":\"o77\"}}"), txn);
        JList<?> list = get(v, "sampleList");
        assertEquals(1, list.getModel().getSize());

        select(v, 0);
        JTabbedPane responseTabs = get(v, "responseTabs");
        // Tab 1 holds the JSON viewer; its tree may appear after the tab change, so the test polls
        // until jsonTree exists and its root reads Response.
        SwingUtilities.invokeAndWait(() -> responseTabs.setSelectedIndex(1));
        assertTrue(TestSupport.waitFor(() -> {
            try {
                JTree tree = get(v, "jsonTree");
                return tree != null && "Response".equals(String.valueOf(tree.getModel().getRoot()));
            } catch (Exception e) {
                return false;
            }
        }));
        JTree tree = get(v, "jsonTree");
        // Selecting the node for the id key inside order must fill the path field with $.order.id.
        SwingUtilities.invokeAndWait(() -> {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            for (Object n : Collections.list(root.depthFirstEnumeration())) {
                if (String.valueOf(n).contains("id")) {
                    tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) n).getPath()));
                }
            }
        });
        JTextField path = get(v, "jsonPathField");
        assertEquals("$.order.id", path.getText());

        // The answerer puts ORDER_ID into the prompt the button opens.
        TestSupport.dialogInput = "ORDER_ID";
        SwingUtilities.invokeAndWait(() -> findButton((JPanel) responseTabs.getComponentAt(1), "Add JSON Extractor").doClick());
        assertTrue(hasChild(orderSampler, JSONPostProcessor.class, "$.order.id"));

        // clearData must empty the sample list.
        SwingUtilities.invokeAndWait(v::clearData);
        assertEquals(0, list.getModel().getSize());
    }

    /**
     * Depth-first search for the first button with this exact text; null if there is none.
     */
    static AbstractButton findButton(java.awt.Container c, String text) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            AbstractButton inner = child instanceof java.awt.Container ? findButton((java.awt.Container) child, text) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    void regexSelectorBoundariesBecomeARegexExtractor() throws Exception {
        // The value sits between the literal text sid" value=" on the left and a closing quote on
        // the right.
        String body = "<form><input name=\"sid\" value=\"s3ss10nAB12\"></form>";
        DCAIResultsVisualizer v = visualiser(result("/v/order", true, "200", "OK", "", "GET http://127.0.0.1/v/order", body));
        select(v, 0);
        JTabbedPane responseTabs = get(v, "responseTabs");
        SwingUtilities.invokeAndWait(() -> responseTabs.setSelectedIndex(2));
        javax.swing.JTextArea area = get(v, "regexSelectorArea");
        assertTrue(TestSupport.waitFor(() -> body.equals(area.getText())));
        JButton confirm = get(v, "confirmRegexButton");

        TestSupport.dialogMessages.clear();
        // With no boundaries marked, confirming must show a message about boundaries and add no
        // extractor.
        SwingUtilities.invokeAndWait(confirm::doClick);
        assertTrue(TestSupport.waitFor(() -> TestSupport.dialogMessages.stream().anyMatch(m -> m.contains("boundaries"))));
        assertFalse(hasChild(orderSampler, RegexExtractor.class, "SID_VALUE"));

        Object ui = get(v, "regexLayerUI");
        int value = body.indexOf("s3ss");
        // The visualiser is shown in a frame so the text area has layout and modelToView2D can map
        // offsets to points. Presses at sid and at the value set the left boundary and leave the
        // right boundary unset.
        javax.swing.JFrame frame = new javax.swing.JFrame();
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame.add(v);
                frame.setSize(1200, 800);
                frame.setVisible(true);
            });
            for (int offset : new int[] {body.indexOf("sid"), value}) {
                SwingUtilities.invokeAndWait(() -> {
                    try {
                        java.awt.geom.Rectangle2D r = area.modelToView2D(offset);
                        area.dispatchEvent(new java.awt.event.MouseEvent(area, java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                                0, (int) r.getX(), (int) r.getCenterY(), 1, false, java.awt.event.MouseEvent.BUTTON1));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
            // Expected bounds: left from sid to the value start, right both -1.
            assertEquals(List.of(body.indexOf("sid"), value, -1, -1), List.of(get(ui, "leftStart"), get(ui, "leftEnd"), get(ui, "rightStart"), get(ui, "rightEnd")));
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
        // The right boundary is set directly. With the 11-character value starting at offset v, it
        // spans v+11 to v+12, the closing quote, so the regex becomes sid" value="(.+?)" with the
        // variable name SID_VALUE.
        setInt(ui, "leftStart", body.indexOf("sid"));
        setInt(ui, "leftEnd", value);
        setInt(ui, "rightStart", value + "s3ss10nAB12".length());
        setInt(ui, "rightEnd", value + "s3ss10nAB12".length() + 1);
        TestSupport.dialogInput = "SID_VALUE";
        SwingUtilities.invokeAndWait(confirm::doClick);
        assertTrue(hasChild(orderSampler, RegexExtractor.class, "sid\" value=\"(.+?)\""));
        assertTrue(hasChild(orderSampler, RegexExtractor.class, "SID_VALUE"));
    }

    static void setInt(Object owner, String name, int value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(owner, value);
    }

    @Test
    void sendSelectedAsksCarrieAndInsertRecordsAndAddsTheExtractors() throws Exception {
        // Sending the failed 401 is expected to produce three candidate rows in the side panel.
        DCAIResultsVisualizer v = visualiser(failedOrder());
        select(v, 0);
        GeminiSidePanel panel = GeminiSidePanel.getInstance();
        JButton send = get(v, "sendToChatButton");
        SwingUtilities.invokeAndWait(send::doClick);
        assertTrue(TestSupport.waitFor(() -> panel.candidatesPanel.getComponentCount() == 3), panel.chatPane.getText());
        String chat = panel.chatPane.getText();
        assertTrue(chat.contains("To Carrie") && chat.contains("is_correlation_issue"));
        // The cookie value must not appear in what is sent to Carrie.
        assertFalse(chat.contains("c00kie123"), "cookies are stripped from what Carrie is sent");
        String sessions = Files.readString(TestSupport.data.resolve("carrie-sessions.jsonl"));
        assertTrue(sessions.contains("\"harId\":\"" + harId + "\""), "session carries the uploaded HAR's id");

        // Each row's first component is a label that names its candidate in bold; rows for token
        // and sid get their Insert button pressed.
        for (java.awt.Component row : panel.candidatesPanel.getComponents()) {
            String text = ((javax.swing.JLabel) ((JPanel) row).getComponent(0)).getText();
            if (text.contains("<b>token</b>") || text.contains("<b>sid</b>")) {
                SwingUtilities.invokeAndWait(() -> findButton((JPanel) row, "Insert").doClick());
            }
        }
        // Insertions land asynchronously: token as a JSON extractor on $..token, sid as a regex
        // extractor, and the backend logs both with their extractor type.
        assertTrue(TestSupport.waitFor(() -> hasChild(orderSampler, JSONPostProcessor.class, "$..token")));
        assertTrue(TestSupport.waitFor(() -> hasChild(orderSampler, RegexExtractor.class, "sid\" value=\"(.+?)\"")));
        assertTrue(TestSupport.waitFor(() -> {
            try {
                String insertions = Files.readString(TestSupport.data.resolve("carrie-insertions.jsonl"));
                return insertions.contains("\"extractorType\":\"json\"") && insertions.contains("\"extractorType\":\"regex\"");
            } catch (Exception e) {
                return false;
            }
        }));
        assertTrue(Files.readString(TestSupport.data.resolve("carrie-attempts.jsonl")).contains("\"candidateName\":\"sid\""));

        // A 500 with no correlation issue must empty the candidate rows and add no tracking
        // failure text to the chat.
        DCAIResultsVisualizer other = visualiser(result("/v/order", false, "500", "Server Error", "Content-Type: application/json\n",
                "POST http://127.0.0.1/v/order", "{\"error\":\"boom\"}"));
        select(other, 0);
        SwingUtilities.invokeAndWait(((JButton) get(other, "sendToChatButton"))::doClick);
        assertTrue(TestSupport.waitFor(() -> panel.candidatesPanel.getComponentCount() == 0), "no-issue reply reached the panel");
        assertFalse(panel.chatPane.getText().contains("Correlation tracking failed"));
    }

    @Test
    void failedScriptIsSentOnceAndGeorgesFixLandsInTheSampler() throws Exception {
        // A fresh TESTSTART.MS value marks a new run for the once-per-run check at the end.
        JMeterUtils.setProperty("TESTSTART.MS", String.valueOf(System.nanoTime()));
        DCAIResultsVisualizer v = visualiser();
        JCheckBox sendErrors = get(v, "sendErrorsCheckbox");
        // The list is cleared and auto-send enabled on the event thread before any failing sample
        // arrives.
        SwingUtilities.invokeAndWait(() -> {
            v.clearData();
            sendErrors.setSelected(true);
        });
        GeminiSidePanel panel = GeminiSidePanel.getInstance();
        ResultCollector collector = (ResultCollector) v.createTestElement();
        String error = "javax.script.ScriptException: groovy.lang.MissingPropertyException: No such property: price for class: Script1";
        String sent = scriptSampler.getTestElement().getPropertyAsString("script");
        // The same failure is fed twice; equal first and last indexes of To George prove only one
        // request was sent.
        collector.sampleOccurred(new SampleEvent(result("Compute total", false, "500", error, "", sent, ""), "Users"));
        collector.sampleOccurred(new SampleEvent(result("Compute total", false, "500", error, "", sent, ""), "Users"));

        TestElement script = scriptSampler.getTestElement();
        // The fix must be placed in front: the script now starts by reading price from vars and
        // still holds the original line.
        assertTrue(TestSupport.waitFor(() -> script.getPropertyAsString("script").startsWith("def price = vars.get(\"price\")")));
        assertTrue(script.getPropertyAsString("script").contains("def total = price * 2"));
        assertTrue(TestSupport.waitFor(() -> panel.chatPane.getText().matches("(?s).*inserted into\\s*<b>Compute total</b>.*")));
        String chat = panel.chatPane.getText();
        assertEquals(chat.indexOf("To George"), chat.lastIndexOf("To George"), "auto-send fires once per run");
    }

    @Test
    void withoutAnApiKeyTheChatSaysTheKeyIsMissing() throws Exception {
        DCAIResultsVisualizer v = visualiser(failedOrder());
        select(v, 0);
        JButton send = get(v, "sendToChatButton");
        // The key is emptied after selecting the sample and before sending, and finally restores
        // it for the tests that follow.
        TestSupport.useKey("");
        try {
            SwingUtilities.invokeAndWait(send::doClick);
            GeminiSidePanel panel = GeminiSidePanel.getInstance();
            assertTrue(TestSupport.waitFor(() -> panel.chatPane.getText().contains("Missing required property: dcai.account.api")));
            assertTrue(panel.chatPane.getText().contains("JMeter Error Analysis"), "the context went to the chat");
        } finally {
            TestSupport.useKey(TestSupport.KEY);
        }
    }
}
