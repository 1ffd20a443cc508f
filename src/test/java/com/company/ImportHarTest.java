package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

    private static JTextField field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (JTextField) f.get(owner);
    }

    @Test
    void ingestPreparesConvertsUploadsAndLoadsThePlan() throws Exception {
        File har = TestSupport.har("shop.har");
        HarImportAction action = new HarImportAction();
        SwingUtilities.invokeAndWait(() -> action.createDialog(null));
        SwingUtilities.invokeAndWait(() -> {
            try {
                field(action, "harFileField").setText(har.getAbsolutePath());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            action.actionPerformed(new ActionEvent(this, 0, "ACTION_INGEST"));
        });
        JTextField status = field(action, "statusField");
        for (int i = 0; i < 200 && !status.getText().startsWith("Ingest Finished") && !status.getText().startsWith("Error"); i++) {
            Thread.sleep(100);
        }
        assertTrue(status.getText().startsWith("Ingest Finished OK"), status.getText());
        String jmx = Files.readString(new File(har.getParentFile(), "DCAI-shop.jmx").toPath());
        assertTrue(jmx.contains("001_Login") && jmx.contains("002_Order"), "PAGE_ renamed");
        assertTrue(jmx.contains("${DCAI_PAUSE}") && jmx.contains("tag.uuid") && !jmx.contains("zstd"));
        assertTrue(!jmx.contains("style.css"), "excluded entry left out");
        assertTrue(LoadMagicPanel.isPanelVisible());
        assertTrue(GuiPackage.getInstance().getTreeModel().getNodesOfType(ResultCollector.class).stream().anyMatch(
                n -> DCAIResultsVisualizer.class.getName().equals(n.getTestElement().getPropertyAsString(TestElement.GUI_CLASS))));
        assertEquals(1, Files.list(TestSupport.data.resolve(TestSupport.KEY).resolve("shop")).filter(p -> p.toString().endsWith(".har")).count());
        assertTrue(!DCAIResultsVisualizer.loadJMeterVariable("LOADMAGIC_HAR_ID").isEmpty());
    }
}
