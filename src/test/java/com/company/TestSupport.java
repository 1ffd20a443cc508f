/*
 * Starts, once per JVM, everything the GUI tests share: a temporary JMeter home built from bundled
 * bin property files, a backend process on a free local port with a fixed API key and a 4000-byte
 * upload limit, plug-in properties pointing at it, and a visible JMeter main frame. A daemon
 * thread answers each shown option dialog, recording its message and replying OK with dialogInput.
 * start is synchronized and returns early once the backend exists, so every test class may call it
 * from @BeforeAll. waitFor and har supply polling and fresh HAR copies.
 */
package com.company;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.MainFrame;
import org.apache.jmeter.gui.action.ActionRouter;
import org.apache.jmeter.gui.tree.JMeterTreeListener;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.util.JMeterUtils;

/** JMeter set up from its own bin/ files, and the stand-in backend started once on a free port. */
final class TestSupport {
    static final String KEY = "test-key";
    static Path home;
    /**
     * Folder passed to the backend as --data; tests read uploaded files and the .jsonl logs from
     * it.
     */
    static Path data;
    static String baseUrl;
    /** Whether GeminiPluginLoader installed the side panel once the main window existed. */
    static boolean installedAtStartup;
    /**
     * Non-null once start has run, which is what stops a second start.
     */
    private static Process backend;

    private TestSupport() {}

    static synchronized void start() throws Exception {
        if (backend != null) {
            return;
        }
        home = Files.createTempDirectory("jmeter-home");
        Files.createDirectories(home.resolve("bin"));
        // JMeter needs these three files in its bin folder; each is copied from the test
        // classpath, replacing any existing copy.
        for (String name : new String[] {"jmeter.properties", "saveservice.properties", "upgrade.properties"}) {
            try (InputStream in = TestSupport.class.getResourceAsStream("/bin/" + name)) {
                Files.copy(in, home.resolve("bin").resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        JMeterUtils.setJMeterHome(home.toString());
        JMeterUtils.loadJMeterProperties(home.resolve("bin/jmeter.properties").toString());
        JMeterUtils.initLocale();
        // JMeter finds its GUI classes and this plug-in's menu in the jars and folders it searches
        JMeterUtils.setProperty("search_paths", Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(p -> p.contains("ApacheJMeter_") || p.endsWith("classes")).collect(Collectors.joining(";")));
        // Binding port 0 lets the operating system pick a free port; the socket is closed again so
        // the backend can bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        data = Files.createTempDirectory("dcai-data");
        // The backend runs as a single-file Java program with output to target/backend.log, so
        // target must exist in the working directory.
        backend = new ProcessBuilder("java", "stubs/dcai-backend/DcaiBackend.java", "--port", String.valueOf(port),
                "--api-key", KEY, "--data", data.toString(), "--max-file-size", "4000")
                .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
        // Ensures the backend process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        baseUrl = "http://127.0.0.1:" + port;
        // Polls up to 300 times, 100 ms apart (about 30 s), until the root URL answers with any
        // status code; if it never answers, start carries on.
        for (int i = 0; i < 300; i++) {
            try {
                ((HttpURLConnection) new URL(baseUrl + "/").openConnection()).getResponseCode();
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        // The API key and the three service base URLs all point the plug-in at the local backend.
        useKey(KEY);
        JMeterUtils.setProperty("dcai.api.baseUrl", baseUrl);
        JMeterUtils.setProperty("dcai.dispatch.url", baseUrl);
        JMeterUtils.setProperty("dcai.billing.baseUrl", baseUrl);
        // The tree model, listener, command map and GuiPackage are set up first because MainFrame
        // is built from the same model and listener.
        JMeterTreeModel treeModel = new JMeterTreeModel();
        JMeterTreeListener treeListener = new JMeterTreeListener(treeModel);
        ActionRouter.getInstance().populateCommandMap();
        treeListener.setActionHandler(ActionRouter.getInstance());
        GuiPackage.initInstance(treeListener, treeModel);
        // The frame is created and shown on the event thread, and invokeAndWait returns only once
        // that is done.
        SwingUtilities.invokeAndWait(() -> {
            MainFrame frame = new MainFrame(treeModel, treeListener);
            frame.setSize(1400, 900);
            frame.setVisible(true);
        });
        // The answerer starts once the frame shows; the next line waits up to 20 s for the side
        // panel and records the outcome instead of failing.
        answerDialogs();
        installedAtStartup = waitFor(() -> LoadMagicPanel.getSidePanel() != null);
    }

    /** Messages of the option dialogs the code opened; each is answered with dialogInput and OK. */
    static final List<String> dialogMessages = new CopyOnWriteArrayList<>();
    /**
     * Reply put into input dialogs; volatile because tests write it while the event thread reads
     * it.
     */
    static volatile String dialogInput = "";

    /**
     * Every 100 ms, scans all windows for a showing JDialog that contains a JOptionPane. The
     * answered client property marks each pane so it is handled once, even if it is still showing
     * at the next scan. Recording the message and setting the value happen on the event thread,
     * and setting the value closes the dialog.
     */
    private static void answerDialogs() {
        Thread t = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    JOptionPane pane = w instanceof JDialog && w.isShowing() ? optionPane(((JDialog) w).getContentPane()) : null;
                    if (pane != null && pane.getClientProperty("answered") == null) {
                        pane.putClientProperty("answered", Boolean.TRUE);
                        SwingUtilities.invokeLater(() -> {
                            dialogMessages.add(String.valueOf(pane.getMessage()));
                            if (pane.getWantsInput()) {
                                pane.setInputValue(dialogInput);
                            }
                            pane.setValue(JOptionPane.OK_OPTION);
                        });
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "dialog-answerer");
        // As a daemon it never keeps the JVM alive; the loop ends only on interrupt.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Depth-first search that returns the first JOptionPane inside the container, or null if there
     * is none.
     */
    private static JOptionPane optionPane(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane) {
                return (JOptionPane) child;
            }
            JOptionPane inner = child instanceof Container ? optionPane((Container) child) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Waits up to 20 s for the condition. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 tries, 100 ms apart, then one final check, so a condition that turns true during the
        // last sleep still counts.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    static void useKey(String key) {
        // Null is stored as an empty string; tests use the empty key to simulate a missing one.
        JMeterUtils.setProperty("dcai.account.api", key == null ? "" : key);
    }

    /** A copy of the test HAR in a new folder, named name. */
    static File har(String name) throws Exception {
        // Each call makes a new temp folder, so files written beside the HAR never collide between
        // tests; the content is always the bundled shop.har, whatever name is given.
        Path dir = Files.createTempDirectory("har");
        Path har = dir.resolve(name);
        try (InputStream in = TestSupport.class.getResourceAsStream("/shop.har")) {
            Files.copy(in, har);
        }
        return har.toFile();
    }
}
