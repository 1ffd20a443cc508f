/*
 * Checks what the plug-in adds to the JMeter GUI that TestSupport.start brings up: the Load Magic
 * menu and its five named items, the side panel placed in the main frame's content pane, toggling
 * that panel, the credits label, a chat round trip and the two link items. Menu items are clicked
 * on the event thread, and asynchronous results are polled with TestSupport.waitFor. The tests
 * share one GUI and one GeminiSidePanel instance, so the toggle test clicks twice to leave
 * visibility as it found it.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.apache.jmeter.gui.GuiPackage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartupAndPanelTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.start();
    }

    /**
     * The menu is matched by its text; null means it is absent, which the startup test reports
     * through assertNotNull.
     */
    private static JMenu loadMagicMenu() {
        JMenuBar bar = GuiPackage.getInstance().getMainFrame().getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            if ("Load Magic".equals(bar.getMenu(i).getText())) {
                return bar.getMenu(i);
            }
        }
        return null;
    }

    @Test
    void startupShowsTheMenuAndInstallsThePanel() throws Exception {
        JMenu menu = loadMagicMenu();
        assertNotNull(menu, "Load Magic menu in JMeter's menu bar");
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            // JMenu.getItem returns null for components that are not menu items, such as
            // separators, so only real item texts are compared.
            if (menu.getItem(i) != null) {
                items.add(menu.getItem(i).getText());
            }
        }
        assertEquals(List.of("1. Import HAR", "2. Display Panel", "3. Add Results Visualiser",
                "4. Raise/manage issue", "5. Help others with a review!"), items);
        assertTrue(TestSupport.installedAtStartup, "GeminiPluginLoader activated the panel");
        // The singleton panel's parent must be the frame's content pane itself, showing it was
        // added there directly.
        assertSame(GuiPackage.getInstance().getMainFrame().getContentPane(), GeminiSidePanel.getInstance().getParent());
    }

    @Test
    void displayPanelTogglesThePanelAndShowsTheCredits() throws Exception {
        boolean before = LoadMagicPanel.isPanelVisible();
        // Item 1 is Display Panel; the first click must flip visibility and the second must flip
        // it back, so shared state is unchanged for other tests.
        SwingUtilities.invokeAndWait(() -> loadMagicMenu().getItem(1).doClick());
        assertEquals(!before, LoadMagicPanel.isPanelVisible());
        SwingUtilities.invokeAndWait(() -> loadMagicMenu().getItem(1).doClick());
        assertEquals(before, LoadMagicPanel.isPanelVisible());

        GeminiSidePanel.refreshCreditsAsync();
        // The refresh runs in the background, so the label is polled until the backend's reply
        // shows zero credits.
        assertTrue(TestSupport.waitFor(() -> "Credits: 0".equals(GeminiSidePanel.getInstance().creditsLabel.getText())));
    }

    @Test
    void chatQuestionGetsTheAgentsReply() throws Exception {
        GeminiSidePanel panel = GeminiSidePanel.getInstance();
        SwingUtilities.invokeAndWait(() -> {
            // postActionEvent fires the field's action listeners as pressing Enter would, which
            // sends the question.
            panel.inputField.setText("Why did Response Code: 503 happen?");
            panel.inputField.postActionEvent();
        });
        // The agent's reply arrives asynchronously; on timeout the chat text is shown as the
        // failure message.
        assertTrue(TestSupport.waitFor(() -> panel.chatPane.getText().contains("HTTP 503")), panel.chatPane.getText());
        assertTrue(panel.chatPane.getText().contains("Why did Response Code: 503 happen?"));
    }

    @Test
    void supportAndReviewItemsShowTheirAddressWhenNoBrowserOpens() throws Exception {
        TestSupport.dialogMessages.clear();
        // Each click is expected to show the item's address in a dialog when no browser opens;
        // TestSupport's answerer closes it and records the message.
        SwingUtilities.invokeAndWait(() -> loadMagicMenu().getItem(4).doClick());
        SwingUtilities.invokeAndWait(() -> loadMagicMenu().getItem(5).doClick());
        // Messages are recorded in the order the answerer finds the dialogs, so the issue address
        // is expected first and the review address second.
        assertTrue(TestSupport.waitFor(() -> TestSupport.dialogMessages.size() == 2), TestSupport.dialogMessages.toString());
        assertTrue(TestSupport.dialogMessages.get(0).contains("https://github.com/example-vendor/support/issues"));
        assertTrue(TestSupport.dialogMessages.get(1).contains("https://www.trustpilot.com/review/vendor.example"));
    }
}
