package com.company;

import javax.swing.Timer;

import org.apache.jmeter.gui.GuiPackage;

/**
 * This class handles the automatic loading of the Gemini plugin
 * It uses static initialization to run when the class is loaded
 */
public class GeminiPluginLoader {

    static {
        // Static initialization block - runs when class is first loaded
        startWhenGuiReady();
    }

    /**
     * Waits for JMeter GUI to be ready before activating the plugin
     */
    private static void startWhenGuiReady() {
        // Create a timer that checks every second if GUI is ready
        Timer timer = new Timer(1000, null);
        // The timer fires on the event dispatch thread every second. It stops only after activate
        // returns normally, so an exception from activate itself means a retry on the next tick.
        timer.addActionListener(e -> {
            try {
                GuiPackage gui = GuiPackage.getInstance();
                if (gui != null && gui.getMainFrame() != null) {
                    // GUI is ready, activate the plugin
                    LoadMagicPanel.activate();
                    timer.stop();
                }
            } catch (Exception ex) {
                // Keep waiting
            }
        });
        // Swing timers repeat by default, so polling continues until the stop call above.
        timer.start();
        System.out.println("Gemini Plugin Loader initialized - waiting for JMeter GUI...");
    }
    
    /**
     * Manually activate the plugin
     */
    public static void activatePlugin() {
        LoadMagicPanel.activate();
    }
}
