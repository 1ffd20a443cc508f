package com.company;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;

import org.apache.jmeter.gui.GuiPackage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Places the assistant side panel on the east edge of JMeter's main window and shows or hides it.
 */
public final class LoadMagicPanel {
    private static final Logger LOG = LoggerFactory.getLogger(LoadMagicPanel.class);
    private static volatile boolean activated = false;

    private LoadMagicPanel() {}

    /**
     * Adds the side panel, hidden, to the main frame once; later calls do nothing. Throws while
     * the main frame does not exist yet, so GeminiPluginLoader tries again on its next tick.
     */
    public static synchronized void activate() {
        if (activated) {
            return;
        }
        GuiPackage gui = GuiPackage.getInstance();
        JFrame frame = gui == null ? null : gui.getMainFrame();
        if (frame == null) {
            throw new IllegalStateException("JMeter main frame not available");
        }
        GeminiSidePanel panel = GeminiSidePanel.getInstance();
        panel.setVisible(false);
        frame.getContentPane().add(panel, BorderLayout.EAST);
        frame.getContentPane().revalidate();
        activated = true;
        LOG.info("Load Magic side panel installed");
    }

    /** Shows the panel when hidden (expanded, credits refreshed) and hides it when shown. */
    public static void toggle() {
        activate();
        GeminiSidePanel panel = GeminiSidePanel.getInstance();
        panel.setVisible(!panel.isVisible());
        if (panel.isVisible()) {
            panel.ensureExpanded();
            GeminiSidePanel.refreshCreditsAsync();
        }
        Container parent = panel.getParent();
        if (parent != null) {
            parent.revalidate();
            parent.repaint();
        }
    }

    public static boolean isPanelVisible() {
        return activated && GeminiSidePanel.getInstance().isVisible();
    }

    /** The side panel once it has been installed, else null. */
    public static GeminiSidePanel getSidePanel() {
        return activated ? GeminiSidePanel.getInstance() : null;
    }
}
