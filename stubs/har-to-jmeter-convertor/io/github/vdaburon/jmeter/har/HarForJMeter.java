/*
 * STAND-IN for the HAR-to-JMX convertor library (io.github.vdaburon:har-for-jmeter), which no
 * registry reachable here serves. Written from HarImportAction's calls only: it builds a real JMX
 * from the HAR with JMeter's own classes and SaveService.
 * Ignored parameters (the plug-in never varies them): matchRegExHost (host filter), recordXmlOut
 * (recording XML), transactionNameHeader and createWebSocket.
 */
package io.github.vdaburon.jmeter.har;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.control.LoopController;
import org.apache.jmeter.control.TransactionController;
import org.apache.jmeter.protocol.http.control.CacheManager;
import org.apache.jmeter.protocol.http.control.CookieManager;
import org.apache.jmeter.protocol.http.control.Header;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy;
import org.apache.jmeter.reporters.ResultCollector;
import org.apache.jmeter.sampler.TestAction;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.threads.ThreadGroup;
import org.apache.jorphan.collections.HashTree;
import org.apache.jorphan.collections.ListedHashTree;

/**
 * Reads a HAR file with Jackson, keeps the entries that have a URL not fully matched by the
 * exclude pattern, and groups them either by HAR page or by the start/stop windows of the CSV.
 * generateJmxAndRecord then builds a JMeter tree: test plan, thread group, optional cookie and
 * cache managers, then one Transaction Controller per non-empty group, holding an HTTP sampler and
 * header manager for each entry. When pauses are on, a PAUSE action capped at maxPauseMs goes
 * between groups. The tree is written with SaveService, and every element first passes through
 * element(), which sets its test class, GUI class and enabled flag.
 */
public final class HarForJMeter {

    private HarForJMeter() {}

    /** One group of entries that becomes a Transaction Controller. */
    private static final class Group {
        final String name;
        final List<JsonNode> entries = new ArrayList<>();
        Group(String name) { this.name = name; }
    }

    public static void generateJmxAndRecord(String harIn, String jmxOut, long maxPauseMs, boolean addPause,
            boolean removeCookie, boolean removeCacheHeader, String matchRegExHost, String excludeRegEx,
            String recordXmlOut, int iterations, int users, String transactionNameHeader,
            String externalCsv, boolean addViewResultsTree, boolean createWebSocket) throws Exception {
        JsonNode log = new ObjectMapper().readTree(new File(harIn)).path("log");
        Pattern exclude = excludeRegEx == null || excludeRegEx.trim().isEmpty() ? null : Pattern.compile(excludeRegEx);

        List<JsonNode> kept = new ArrayList<>();
        for (JsonNode entry : log.path("entries")) {
            String url = entry.path("request").path("url").asText("");
            if (!url.isEmpty() && (exclude == null || !exclude.matcher(url).matches())) {
                kept.add(entry);
            }
        }
        List<Group> groups = externalCsv != null && !externalCsv.trim().isEmpty()
                ? groupByCsv(kept, new File(externalCsv)) : groupByPage(log, kept);

        TestPlan plan = element(new TestPlan("Test Plan"), "org.apache.jmeter.control.gui.TestPlanGui");
        plan.setUserDefinedVariables(element(new Arguments(), "org.apache.jmeter.config.gui.ArgumentsPanel"));
        LoopController loop = element(new LoopController(), "org.apache.jmeter.control.gui.LoopControlPanel");
        loop.setLoops(iterations);
        loop.setContinueForever(false);
        ThreadGroup threadGroup = element(new ThreadGroup(), "org.apache.jmeter.threads.gui.ThreadGroupGui");
        threadGroup.setName("Thread Group");
        threadGroup.setNumThreads(users);
        threadGroup.setRampUp(1);
        threadGroup.setSamplerController(loop);

        HashTree tree = new ListedHashTree();
        HashTree planTree = tree.add(plan);
        HashTree groupTree = planTree.add(threadGroup);
        if (removeCookie) {
            CookieManager cookies = element(new CookieManager(), "org.apache.jmeter.protocol.http.gui.CookiePanel");
            cookies.setName("HTTP Cookie Manager");
            groupTree.add(cookies);
        }
        if (removeCacheHeader) {
            CacheManager cache = element(new CacheManager(), "org.apache.jmeter.protocol.http.gui.CacheManagerGui");
            cache.setName("HTTP Cache Manager");
            groupTree.add(cache);
        }
        long previousEnd = -1;
        for (Group group : groups) {
            if (group.entries.isEmpty()) {
                continue;
            }
            long start = startMs(group.entries.get(0));
            if (addPause && previousEnd >= 0 && start > previousEnd) {
                TestAction pause = element(new TestAction(), "org.apache.jmeter.sampler.gui.TestActionGui");
                pause.setName("PAUSE");
                pause.setAction(TestAction.PAUSE);
                pause.setTarget(TestAction.THREAD);
                pause.setDuration(String.valueOf(Math.min(start - previousEnd, maxPauseMs)));
                groupTree.add(pause);
            }
            TransactionController txn = element(new TransactionController(), "org.apache.jmeter.control.gui.TransactionControllerGui");
            txn.setName(group.name);
            HashTree txnTree = groupTree.add(txn);
            for (JsonNode entry : group.entries) {
                addSampler(txnTree, entry, removeCookie, removeCacheHeader);
                previousEnd = Math.max(previousEnd, startMs(entry) + entry.path("time").asLong(0));
            }
        }
        if (addViewResultsTree) {
            ResultCollector viewResults = element(new ResultCollector(), "org.apache.jmeter.visualizers.ViewResultsFullVisualizer");
            viewResults.setName("View Results Tree");
            planTree.add(viewResults);
        }
        try (OutputStream out = new FileOutputStream(jmxOut)) {
            SaveService.saveTree(tree, out);
        }
    }

    /** One group a HAR page, in the page order, named "PAGE_<n> <title>". */
    private static List<Group> groupByPage(JsonNode log, List<JsonNode> entries) {
        Map<String, Group> byId = new LinkedHashMap<>();
        int n = 1;
        for (JsonNode page : log.path("pages")) {
            byId.put(page.path("id").asText(), new Group("PAGE_" + n++ + " " + page.path("title").asText("")));
        }
        for (JsonNode entry : entries) {
            String ref = entry.path("pageref").asText("");
            Group group = byId.get(ref);
            if (group == null) {
                group = new Group("PAGE_" + n++ + " " + ref);
                byId.put(ref, group);
            }
            group.entries.add(entry);
        }
        return new ArrayList<>(byId.values());
    }

    /** One group a start/stop window of the CSV (ISO_TIMESTAMP;TRANSACTION;name;start|stop). */
    private static List<Group> groupByCsv(List<JsonNode> entries, File csv) throws Exception {
        List<Group> groups = new ArrayList<>();
        List<long[]> windows = new ArrayList<>();
        Map<String, Integer> open = new LinkedHashMap<>();
        for (String line : Files.readAllLines(csv.toPath())) {
            String[] parts = line.split(";");
            if (parts.length < 4) {
                continue;
            }
            long ts = Instant.parse(parts[0].trim()).toEpochMilli();
            if ("start".equals(parts[3].trim())) {
                open.put(parts[2], groups.size());
                groups.add(new Group(parts[2]));
                windows.add(new long[] {ts, Long.MAX_VALUE});
            } else if (open.containsKey(parts[2])) {
                windows.get(open.remove(parts[2]))[1] = ts;
            }
        }
        for (JsonNode entry : entries) {
            long t = startMs(entry);
            for (int i = 0; i < windows.size(); i++) {
                if (t >= windows.get(i)[0] && t <= windows.get(i)[1]) {
                    groups.get(i).entries.add(entry);
                    break;
                }
            }
        }
        return groups;
    }

    private static void addSampler(HashTree parent, JsonNode entry, boolean removeCookie, boolean removeCache) throws Exception {
        JsonNode request = entry.path("request");
        URL url = new URL(request.path("url").asText());
        HTTPSamplerProxy sampler = element(new HTTPSamplerProxy(), "org.apache.jmeter.protocol.http.control.gui.HttpTestSampleGui");
        sampler.setName(url.getPath().isEmpty() ? "/" : url.getPath());
        sampler.setProtocol(url.getProtocol());
        sampler.setDomain(url.getHost());
        if (url.getPort() > 0) {
            sampler.setPort(url.getPort());
        }
        // The method comes first: setPath turns a GET's query into parameters but keeps a POST's.
        sampler.setMethod(request.path("method").asText("GET"));
        sampler.setPath(url.getQuery() == null ? url.getPath() : url.getPath() + "?" + url.getQuery());
        sampler.setFollowRedirects(false);
        sampler.setUseKeepAlive(true);
        String body = request.path("postData").path("text").asText("");
        if (!body.isEmpty()) {
            sampler.setPostBodyRaw(true);
            sampler.addNonEncodedArgument("", body, "");
        }
        HeaderManager headers = element(new HeaderManager(), "org.apache.jmeter.protocol.http.gui.HeaderPanel");
        headers.setName("HTTP Header Manager");
        for (JsonNode header : request.path("headers")) {
            String name = header.path("name").asText("");
            String lower = name.toLowerCase();
            if (name.startsWith(":") || lower.equals("content-length")
                    || (removeCookie && lower.equals("cookie"))
                    || (removeCache && (lower.equals("if-modified-since") || lower.equals("if-none-match") || lower.equals("cache-control")))) {
                continue;
            }
            headers.add(new Header(name, header.path("value").asText("")));
        }
        parent.add(sampler).add(headers);
    }

    private static long startMs(JsonNode entry) {
        try {
            return OffsetDateTime.parse(entry.path("startedDateTime").asText()).toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0L;
        }
    }

    private static <T extends TestElement> T element(T element, String guiClass) {
        element.setProperty(TestElement.TEST_CLASS, element.getClass().getName());
        element.setProperty(TestElement.GUI_CLASS, guiClass);
        element.setEnabled(true);
        return element;
    }
}
