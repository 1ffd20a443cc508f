/*
 * Drives the HAR import end to end through HarImportAction's dialog. Each ingest opens the dialog
 * on the event thread, fills the path field by reflection, fires ACTION_INGEST and polls the
 * status field until it shows a final message. The success test then checks the prepared HAR and
 * JMX written beside the input, the upload in the backend's data folder, and the plan, panel and
 * visualiser loaded into the GUI. The failure test covers an unreadable path, an empty API key and
 * a HAR grown past the backend's size limit, all after TestSupport.start.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.reporters.ResultCollector;
import org.apache.jmeter.testelement.TestElement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImportHarTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.start();
    }

    /**
     * getDeclaredField searches only the owner's own class, so a field declared in a superclass
     * would throw NoSuchFieldException here.
     */
    private static JTextField field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (JTextField) f.get(owner);
    }

    /** Opens the import dialog, types the HAR path, presses INGEST and returns the final status. */
    private static String ingest(String harPath) throws Exception {
        HarImportAction action = new HarImportAction();
        // invokeAndWait blocks until createDialog has finished on the event thread, so the fields
        // it builds exist before they are read below.
        SwingUtilities.invokeAndWait(() -> action.createDialog(null));
        JTextField status = field(action, "statusField");
        // Setting the path and firing the command in one event-thread task means the action sees
        // the typed path; reflection errors are rethrown unchecked because the lambda cannot throw
        // checked exceptions.
        SwingUtilities.invokeAndWait(() -> {
            try {
                field(action, "harFileField").setText(harPath);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            action.actionPerformed(new ActionEvent(action, 0, "ACTION_INGEST"));
        });
        // Ingest finishes off the event thread, so this polls up to 20 s for one of the final
        // prefixes; (?s) lets .* span a multi-line status. The waitFor result is not checked, so
        // the current text is returned and the caller's assertion shows it.
        TestSupport.waitFor(() -> status.getText().matches("(?s)(Ingest Finished|Ingest KO|Error|Upload failed|Storage quota).*"));
        return status.getText();
    }

    @Test
    void ingestPreparesConvertsUploadsAndLoadsThePlan() throws Exception {
        File har = TestSupport.har("shop.har");
        String status = ingest(har.getAbsolutePath());

        assertTrue(status.startsWith("Ingest Finished OK"), status);
        // The prepared copy is the input name prefixed with DCAI-, e.g. shop.har becomes
        // DCAI-shop.har in the same folder; the .css entry must be gone and the query string must
        // stay percent-encoded.
        String prepared = Files.readString(new File(har.getParentFile(), "DCAI-shop.har").toPath());
        assertTrue(prepared.contains("DCAI-00003") && !prepared.contains("style.css") && prepared.contains("lang=en&q=a%2Fb+c"), "encoded values kept");
        String jmx = Files.readString(new File(har.getParentFile(), "DCAI-shop.jmx").toPath());
        assertTrue(jmx.contains("001_Login") && jmx.contains("002_Order"), "PAGE_ transactions renamed");
        assertTrue(jmx.contains("${DCAI_PAUSE}") && jmx.contains("tag.uuid") && !jmx.contains("zstd"));
        assertFalse(jmx.contains(TestSupport.KEY), "the API key is not saved in the plan");
        assertTrue(Files.exists(TestSupport.data.resolve(TestSupport.KEY).resolve("shop").resolve("shop.har")), "uploaded");
        assertFalse(DCAIResultsVisualizer.loadJMeterVariable("LOADMAGIC_HAR_ID").isEmpty(), "plan loaded with the HAR id");
        assertTrue(LoadMagicPanel.isPanelVisible());
        // Passes only if some ResultCollector in the tree names DCAIResultsVisualizer as its GUI
        // class.
        assertTrue(GuiPackage.getInstance().getTreeModel().getNodesOfType(ResultCollector.class).stream().anyMatch(
                n -> DCAIResultsVisualizer.class.getName().equals(n.getTestElement().getPropertyAsString(TestElement.GUI_CLASS))));
    }

    @Test
    void ingestStopsOnUnreadableHarMissingKeyAndTooLargeReply() throws Exception {
        assertTrue(ingest("/no/such/file.har").startsWith("Ingest KO, CAN'T READ HAR"));

        // With an empty key, ingest must stop with the missing-property message; finally restores
        // the shared key so later tests in this JVM still authenticate.
        TestSupport.useKey("");
        try {
            assertTrue(ingest(TestSupport.har("shop.har").getAbsolutePath()).contains("Missing required property: dcai.account.api"));
        } finally {
            TestSupport.useKey(TestSupport.KEY);
        }

        File big = TestSupport.har("big.har");
        // A 5000-character comment after the version field pushes the file past the 4000-byte
        // --max-file-size the backend was started with, so the upload is refused.
        Files.writeString(big.toPath(), Files.readString(big.toPath()).replace("\"version\": \"1.2\"", "\"version\": \"1.2\", \"comment\": \"" + "x".repeat(5000) + "\""));
        // Cleared so that only dialogs opened by this ingest are counted.
        TestSupport.dialogMessages.clear();
        String status = ingest(big.getAbsolutePath());
        assertFalse(status.startsWith("Ingest Finished"), status);
        assertTrue(TestSupport.waitFor(() -> !TestSupport.dialogMessages.isEmpty()), "quota dialog shown");
        // After the refusal, both files generated beside the input must have been removed.
        assertFalse(new File(big.getParentFile(), "DCAI-big.jmx").exists(), "generated JMX deleted");
        assertFalse(new File(big.getParentFile(), "DCAI-big.har").exists(), "prepared HAR deleted");
    }
}
