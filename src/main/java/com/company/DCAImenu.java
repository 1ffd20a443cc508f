/*
 * Contributes one top-level menu to the JMeter GUI through JMeter's MenuCreator plugin interface,
 * and adds no items to JMeter's own menus. Creating an instance forces GeminiPluginLoader to
 * initialise, which starts its wait for the main frame before activating LoadMagicPanel. Each menu
 * item's listener catches its own exceptions: the import and panel items only log them, while the
 * visualiser, support and review items also show a dialog. The visualiser item runs
 * addVisualiserToTestPlan, which reads the GuiPackage singleton, appends a new element under the
 * first child of the tree root, names it and selects it.
 */
package com.company;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URI;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.tree.TreePath;

import org.apache.jmeter.exceptions.IllegalUserActionException;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.plugin.MenuCreator;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.testelement.TestElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Menu creator for Load Magic
 */
public class DCAImenu implements MenuCreator {
    private static final Logger LOG = LoggerFactory.getLogger(DCAImenu.class);
    /**
     * Action commands are set on the first three items only; the listeners here run on click
     * whatever the command is.
     */
    private static final String MENU_TOOL_ACTION = "ACTION_MENU_TOOL_DCAI";
    private static final String PANEL_ACTION = "ACTION_DCAI_PANEL";
    private static final String VISUALISER_ACTION = "ACTION_DCAI_VISUALISER";
    
    public DCAImenu() {
        LOG.info("DCAImenu constructor called - Load Magic Menu Creator initialized");
        System.out.println("🔧 DCAImenu constructor called - Load Magic Menu Creator initialized");
        // Loading GeminiPluginLoader runs its static block, which activates the side panel once
        // JMeter's main frame exists.
        try {
            // Class.forName initialises the class, which is what runs its static block; merely
            // evaluating GeminiPluginLoader.class would not. A class initialises once per class
            // loader, so a second DCAImenu instance does not repeat the block.
            Class.forName(GeminiPluginLoader.class.getName());
        } catch (ClassNotFoundException e) {
            // A missing loader is logged and construction continues, so the menu still appears
            // without the panel being activated automatically.
            LOG.error("GeminiPluginLoader not found: " + e.getMessage(), e);
        }
    }
    
    @Override
    public JMenu[] getTopLevelMenus() {
        LOG.info("DCAImenu: Creating top-level Load Magic menu");
        System.out.println("🔧 DCAImenu: Creating top-level Load Magic menu");
        
        // Create the top-level Load Magic menu
        JMenu dcaiMenu = new JMenu("Load Magic");
        dcaiMenu.setName("dcai_menu");
        try {
            // Alt+L opens the menu where the look and feel supports mnemonics; any exception here
            // is ignored so that the menu is still returned.
            dcaiMenu.setMnemonic(KeyEvent.VK_L);
        } catch (Exception e) {
            // Mnemonic might not be supported, that's ok
        }
        
        // Create menu items
        JMenuItem importMenuItem = new JMenuItem("1. Import HAR");
        importMenuItem.setName("1. Import HAR");
        importMenuItem.setActionCommand(MENU_TOOL_ACTION);
        importMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LOG.info("1. Load Magic HAR Import menu item clicked");
                try {
                    // A new HarImportAction is created for each click; its failures are logged
                    // but, unlike the visualiser item's, never shown to the user.
                    new HarImportAction().doAction(e);
                } catch (Exception ex) {
                    LOG.error("Error launching Load Magic HAR Import: " + ex.getMessage(), ex);
                }
            }
        });
        
        // Panel toggle menu item
        JMenuItem panelMenuItem = new JMenuItem("2. Display Panel");
        panelMenuItem.setName("2. DisplayPanel");
        panelMenuItem.setActionCommand(PANEL_ACTION);
        // Ctrl+Shift+G fires this item's listener while the menu is installed, matching the
        // tooltip text.
        panelMenuItem.setAccelerator(KeyStroke.getKeyStroke("ctrl shift G"));
        panelMenuItem.setToolTipText("Toggle Load Magic Assistant Panel (Ctrl+Shift+G)");
        panelMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LOG.info("Load Magic Panel menu item clicked");
                try {
                    LoadMagicPanel.toggle();
                } catch (Exception ex) {
                    LOG.error("Error toggling Load Magic Panel: " + ex.getMessage(), ex);
                }
            }
        });
        
        // Add Results Visualiser menu item
        JMenuItem visualiserMenuItem = new JMenuItem("3. Add Results Visualiser");
        visualiserMenuItem.setName("3. Add Results Visualiser");
        visualiserMenuItem.setActionCommand(VISUALISER_ACTION);
        visualiserMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LOG.info("3. Load Magic Results Visualiser menu item clicked");
                try {
                    // addVisualiserToTestPlan signals each failure with a RuntimeException, which
                    // this catch turns into a log entry plus an error dialog.
                    addVisualiserToTestPlan();
                } catch (Exception ex) {
                    LOG.error("Error adding Load Magic Results Visualiser: " + ex.getMessage(), ex);
                    JOptionPane.showMessageDialog(null,
                        "Error adding Load Magic Results Visualiser: " + ex.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Support menu item
        JMenuItem supportMenuItem = new JMenuItem("4. Raise/manage issue");
        supportMenuItem.setName("4. Raise/manage issue");
        supportMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LOG.info("Load Magic Raise/Manage Issue menu item clicked");

                // Without java.awt.Desktop support, the address appears in a warning dialog for
                // the user to open by hand, and browse is never attempted.
                if (!Desktop.isDesktopSupported()) {
                    LOG.warn("Desktop browsing not supported on this platform");
                    JOptionPane.showMessageDialog(null,
                        "Unable to open browser automatically. Please visit:\nhttps://github.com/example-vendor/support/issues",
                        "Browser not supported",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }

                try {
                    // browse can still fail when the platform lacks the browse action or the
                    // address cannot be opened; every such exception falls through to the same
                    // address-bearing dialog.
                    Desktop.getDesktop().browse(new URI("https://github.com/example-vendor/support/issues"));
                } catch (Exception ex) {
                    LOG.error("Error opening support issues page: " + ex.getMessage(), ex);
                    JOptionPane.showMessageDialog(null,
                        "Could not open browser. Please visit:\nhttps://github.com/example-vendor/support/issues",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Review menu item
        JMenuItem reviewMenuItem = new JMenuItem("5. Help others with a review!");
        reviewMenuItem.setName("5. Help others with a review!");
        reviewMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LOG.info("Load Magic review menu item clicked");

                // Same flow as the support item: an unsupported desktop gives a warning dialog and
                // a failed browse gives an error dialog, both quoting the address.
                if (!Desktop.isDesktopSupported()) {
                    LOG.warn("Desktop browsing not supported on this platform");
                    JOptionPane.showMessageDialog(null,
                        "Unable to open browser automatically. Please visit:\nhttps://www.trustpilot.com/review/vendor.example",
                        "Browser not supported",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }

                try {
                    Desktop.getDesktop().browse(new URI("https://www.trustpilot.com/review/vendor.example"));
                } catch (Exception ex) {
                    LOG.error("Error opening Trustpilot review page: " + ex.getMessage(), ex);
                    JOptionPane.showMessageDialog(null,
                        "Could not open browser. Please visit:\nhttps://www.trustpilot.com/review/vendor.example",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        dcaiMenu.add(importMenuItem);
        dcaiMenu.add(panelMenuItem);
        dcaiMenu.add(visualiserMenuItem);
        // The separator divides the three test-plan actions from the two items that open web
        // pages.
        dcaiMenu.addSeparator();
        dcaiMenu.add(supportMenuItem);
        dcaiMenu.add(reviewMenuItem);

        // Exactly one top-level menu is returned.
        return new JMenu[] { dcaiMenu };
    }
    
    /**
     * The location argument is ignored: every location gets an empty array.
     */
    @Override
    public JMenuItem[] getMenuItemsAtLocation(MenuCreator.MENU_LOCATION location) {
        // Don't add to existing menus, just use top-level
        return new JMenuItem[0];
    }
    
    /**
     * Only logs; the menu labels are fixed English strings and are not reloaded when the locale
     * changes.
     */
    @Override
    public void localeChanged() {
        LOG.debug("DCAImenu: Locale changed");
    }
    
    @Override
    public boolean localeChanged(MenuElement menu) {
        // Called when locale changes for sub-menu elements
        // Return false since we don't modify the menu element
        return false;
    }
    
    /**
     * Adds a new Load Magic Results Visualiser to the test plan
     */
    private void addVisualiserToTestPlan() {
        LOG.info("Adding Load Magic Results Visualiser to test plan");
        System.out.println("🔧 Adding Load Magic Results Visualiser to test plan");
        
        // Get JMeter GUI components
        GuiPackage guiPackage = GuiPackage.getInstance();
        // Every failure below throws RuntimeException, which the visualiser item's listener
        // reports in an error dialog; the tree is not changed before addComponent is reached.
        if (guiPackage == null) {
            throw new RuntimeException("GuiPackage not available");
        }
        
        JMeterTreeModel treeModel = guiPackage.getTreeModel();
        if (treeModel == null) {
            throw new RuntimeException("Tree model not available");
        }
        
        // Find the test plan root node
        JMeterTreeNode root = (JMeterTreeNode) treeModel.getRoot();
        // An empty tree root means no test plan is loaded.
        if (root.getChildCount() == 0) {
            throw new RuntimeException("No test plan found");
        }
        
        // The root's first child is taken as the test plan, so the visualiser is always appended
        // there rather than under the currently selected node.
        JMeterTreeNode testPlanNode = (JMeterTreeNode) root.getChildAt(0);
        LOG.info("Found test plan node: " + testPlanNode.getName());
        
        // Create the new visualiser
        TestElement visualiser = guiPackage.createTestElement("com.company.DCAIResultsVisualizer");
        if (visualiser == null) {
            throw new RuntimeException("Could not create Load Magic Results Visualiser test element");
        }
        
        // Add the visualiser to the test plan
        JMeterTreeNode visualiserNode;
        try {
            // addComponent throws IllegalUserActionException when the element may not be placed
            // under the test plan node; that checked exception is wrapped so the caller's single
            // catch handles it.
            visualiserNode = treeModel.addComponent(visualiser, testPlanNode);
            // Name the component according to the naming policy
            guiPackage.getNamingPolicy().nameOnCreation(visualiserNode);
        } catch (IllegalUserActionException e) {
            throw new RuntimeException("Cannot add visualiser to test plan: " + e.getMessage(), e);
        }
        
        // Select the newly added visualiser
        guiPackage.getMainFrame().getTree().setSelectionPath(
            new TreePath(visualiserNode.getPath())
        );
        
        LOG.info("Successfully added Load Magic Results Visualiser to test plan");
        System.out.println("✅ Successfully added Load Magic Results Visualiser to test plan");
        
        // Show success message
        JOptionPane.showMessageDialog(null,
            "Load Magic Results Visualiser has been added to your test plan!",
            "Success",
            JOptionPane.INFORMATION_MESSAGE);
    }
}
