/*
 * Runs the HAR uploader, the HAR search runner, the agent dispatcher, ApiConfig and the markdown
 * and setup-plan helpers against the backend that TestSupport.start launches. One HAR is uploaded
 * into project "clients" before all tests. Tests that point a client elsewhere restore the setting
 * in a finally block, because JMeter properties and the key in use are process-wide. Such tests
 * swap the base URL or dispatch URL property, or the key through TestSupport.useKey.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.http.HttpRequest;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.apache.jmeter.util.JMeterUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackendClientsTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.start();
        // Uploads shop.har once into project "clients"; the search and listing test below reads
        // this file.
        DcaiHarUploader.UploadResult upload = DcaiHarUploader.uploadHarFile(TestSupport.har("shop.har"), TestSupport.KEY, "clients", null, ".*\\.css");
        assertTrue(upload.isSuccess(), upload.toString());
    }

    @Test
    void uploaderReportsQuotaAndRefusesBadKeysMissingArgumentsAndLargeFiles() throws Exception {
        DcaiHarUploader.StorageStatus status = DcaiHarUploader.getStorageStatus(TestSupport.KEY, null);
        // The backend reports a limit of 10 files and a maximum file size of 4000 bytes; the
        // upload in setUp guarantees at least one file.
        assertTrue(status.isSuccess() && status.getFilesCount() >= 1 && status.getFilesLimit() == 10, status.toString());
        assertEquals(4000, status.getMaxFileSize());

        DcaiHarUploader.StorageStatus refused = DcaiHarUploader.getStorageStatus("wrong-key", "default");
        assertFalse(refused.isSuccess());
        assertEquals("Authentication failed - invalid API key", refused.getMessage());

        // A file that does not exist yields status 400.
        assertEquals(400, DcaiHarUploader.uploadHarFile(new File("/no/such.har"), TestSupport.KEY).getHttpStatus());
        // A blank user id is refused with a message.
        assertEquals("userId is required", DcaiHarUploader.uploadHarFile(TestSupport.har("a.har"), " ").getMessage());

        File big = TestSupport.har("big.har");
        // 5000 bytes is more than the 4000-byte maximum asserted above, so the upload is refused
        // with 413.
        Files.writeString(big.toPath(), "x".repeat(5000));
        DcaiHarUploader.UploadResult tooLarge = DcaiHarUploader.uploadHarFile(big, TestSupport.KEY);
        assertEquals(413, tooLarge.getHttpStatus());
        assertTrue(tooLarge.getMessage().contains("File too large"));
    }

    @Test
    void searchRunnerFindsValuesListsFilesAndReportsFailures() {
        DcaiHarSearchRunner.SearchResult plain = DcaiHarSearchRunner.searchHarFiles(TestSupport.KEY, "clients", "shop.har", "tk4f9a8b7c6d", true);
        assertTrue(plain.getSuccess());
        // The token occurs three times in shop.har.
        assertEquals(3, plain.getMatchCount(), plain.getBody());

        DcaiHarSearchRunner.SearchResult bounded = DcaiHarSearchRunner.searchHarFilesWithBoundary(TestSupport.KEY, "clients", "shop.har",
                null, "s3ss10nAB12", "sid", 50, null, true);
        // The body is raw JSON, so the quotes inside the left boundary sid" value=" appear
        // escaped.
        assertTrue(bounded.getBody().contains("\"dcai_id\":\"DCAI-00002\",\"location\":\"response.body\",\"left\":\"sid\\\" value=\\\"\""), bounded.getBody());

        DcaiHarSearchRunner.HarListResult list = DcaiHarSearchRunner.listHarFiles(TestSupport.KEY, "clients");
        // Only the HAR uploaded in setUp is listed for project "clients".
        assertEquals(1, list.getHarIds().size());

        // Blank or null required arguments come back as messages.
        assertEquals("searchPattern is required", DcaiHarSearchRunner.searchHarFiles(TestSupport.KEY, "clients", " ").getMessage());
        assertEquals("projectId is required", DcaiHarSearchRunner.listHarFiles(TestSupport.KEY, null).getMessage());
        assertEquals(401, DcaiHarSearchRunner.searchHarFiles("wrong-key", "clients", "tk").getHttpStatus());
        assertEquals(401, DcaiHarSearchRunner.listHarFiles("wrong-key", "clients").getHttpStatus());
    }

    @Test
    void clientsCountAMatchesArrayAndKeepTheStatusOfAnErrorWithoutBody() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // a search answers a matches array without a count; everything else a 404 without body
        server.createContext("/api/har", ex -> {
            // The third element is a bare string, not an object; the count of 3 comes from the
            // array length alone.
            byte[] body = "{\"matches\":[{\"value\":\"a\"},{\"value\":\"b\"},\"c\"]}".getBytes(StandardCharsets.UTF_8);
            boolean search = ex.getRequestURI().getPath().equals("/api/har/search");
            // A length of -1 tells HttpServer that the response has no body.
            ex.sendResponseHeaders(search ? 200 : 404, search ? body.length : -1);
            ex.getResponseBody().write(search ? body : new byte[0]);
            ex.close();
        });
        server.start();
        String base = JMeterUtils.getProperty("dcai.api.baseUrl");
        // Routes every HAR client to this stub until the finally block restores the old base URL.
        JMeterUtils.setProperty("dcai.api.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            assertEquals(3, DcaiHarSearchRunner.searchHarFiles(TestSupport.KEY, "p", "x").getMatchCount());
            assertEquals(404, DcaiHarSearchRunner.listHarFiles(TestSupport.KEY, "p").getHttpStatus());
            assertEquals(404, DcaiHarSearchRunner.searchHarFilesWithBoundary(TestSupport.KEY, "p", null, null, "x", "l", 5, null, true).getHttpStatus());
            assertEquals(404, DcaiHarUploader.uploadHarFile(TestSupport.har("s.har"), TestSupport.KEY).getHttpStatus());
            // With no body to read, the message reduces to the status.
            assertEquals("HTTP 404", DcaiHarUploader.getStorageStatus(TestSupport.KEY, "p").getMessage());
        } finally {
            JMeterUtils.setProperty("dcai.api.baseUrl", base);
            server.stop(0);
        }
    }

    @Test
    void agentDispatchCarriesRepliesAndTurnsFailuresIntoMessages() {
        // The backend answers a FIX with a fenced groovy block, whose code the extractor returns.
        AgentDispatcher.AgentResult george = AgentDispatcher.dispatch("george", "FIX",
                "ERROR:\nNo such property: qty for class: Script1\n\nSCRIPT:\nvars.put('n', qty)", null);
        assertTrue(george.ok);
        assertEquals("def qty = vars.get(\"qty\")\nvars.put('n', qty)", MarkdownCodeExtractor.extractCode(george.text, "groovy"));

        String dispatch = JMeterUtils.getProperty("dcai.dispatch.url");
        // Nothing listens on port 1, so the connection fails. The exception path must still give a
        // non-empty message.
        JMeterUtils.setProperty("dcai.dispatch.url", "http://127.0.0.1:1");
        try {
            AgentDispatcher.AgentResult down = AgentDispatcher.dispatchCarrieSort("SAMPLE:", null);
            assertFalse(down.ok);
            assertTrue(down.error.message != null && !down.error.message.isEmpty());
        } finally {
            JMeterUtils.setProperty("dcai.dispatch.url", dispatch);
        }
        TestSupport.useKey("wrong-key");
        try {
            AgentDispatcher.AgentResult refused = AgentDispatcher.dispatch("chat", "ASK", "hi", null);
            assertFalse(refused.ok);
            // A 401 goes through the non-2xx branch, whose message includes the status.
            assertTrue(refused.error.message.contains("HTTP 401"));
        } finally {
            TestSupport.useKey(TestSupport.KEY);
        }
    }

    @Test
    void apiConfigResolvesUrlsAndHeaders() {
        String dispatch = JMeterUtils.getProperty("dcai.dispatch.url");
        try {
            JMeterUtils.setProperty("dcai.dispatch.url", "http://host.test:9000/");
            // The trailing slash is dropped and /agent/dispatch is appended.
            assertEquals("http://host.test:9000/agent/dispatch", ApiConfig.getDispatchEndpoint());
            JMeterUtils.setProperty("dcai.dispatch.tunnel.url", "https://tunnel.test/x/agent/dispatch");
            // A set tunnel URL is used as the endpoint as given, and the base URL is its scheme
            // and host.
            assertEquals("https://tunnel.test/x/agent/dispatch", ApiConfig.getDispatchEndpoint());
            assertEquals("https://tunnel.test", ApiConfig.getDispatchBaseUrl());
        } finally {
            JMeterUtils.setProperty("dcai.dispatch.tunnel.url", "");
            JMeterUtils.setProperty("dcai.dispatch.url", dispatch);
        }
        assertEquals(TestSupport.baseUrl + "/api/billing", ApiConfig.getBillingBaseUrl());

        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://x"));
        ApiConfig.applyAuthHeader(b, "x-api-key", " k ");
        // The header name is matched case-insensitively on lookup, and the key is trimmed.
        assertEquals("k", b.build().headers().firstValue("X-API-Key").orElse(null));
        HttpRequest.Builder bearer = HttpRequest.newBuilder(URI.create("http://x"));
        ApiConfig.applyDefaultAuthHeader(bearer, "k");
        assertEquals("Bearer k", bearer.build().headers().firstValue("Authorization").orElse(null));

        TestSupport.useKey(" ");
        try {
            // A blank key makes getApiKey throw and readApiKeyProperty return null.
            assertTrue(assertThrows(IllegalStateException.class, ApiConfig::getApiKey).getMessage().startsWith("Missing required property: dcai.account.api"));
            assertNull(ApiConfig.readApiKeyProperty());
        } finally {
            TestSupport.useKey(TestSupport.KEY);
        }
    }

    @Test
    void markdownExtractorPrefersTheGroovyBlockAndRagPlanNamesTheHar() {
        String reply = "Try this:\n```js\nx()\n```\nor\n```groovy\ndef id = vars.get(\"id\")\nlog.info(id)\n```\n";
        // The groovy block is chosen even though the js block comes first. Text with no fence
        // gives null.
        assertEquals("def id = vars.get(\"id\")\nlog.info(id)", MarkdownCodeExtractor.extractCode(reply, "groovy"));
        assertNull(MarkdownCodeExtractor.extractCode("no code here", "groovy"));

        // The name is trimmed, and the file name is taken from the path. The path is single-quoted
        // for the shell.
        String plan = RagSetupPlanGenerator.buildSetupPlan(" kb1 ", new File("/tmp/my rec.har"));
        assertTrue(plan.contains("\"name\": \"kb1\""));
        assertTrue(plan.contains("\"filename\": \"my rec.har\"") && plan.contains("-T '/tmp/my rec.har'"));
        String quoted = RagSetupPlanGenerator.buildSetupPlan("it's a\\b", new File("/tmp/$x'; y.har"));
        // A single quote is escaped for the shell as '\'' and a backslash is doubled inside the
        // JSON string.
        assertTrue(quoted.contains("\"name\": \"it'\\''s a\\\\b\"") && quoted.contains("-T '/tmp/$x'\\''; y.har'"), quoted);
        assertTrue(plan.contains("Bearer $DIGITALOCEAN_TOKEN"));
        // A null name gives a default that starts with KB- followed by the file name.
        assertTrue(RagSetupPlanGenerator.buildSetupPlan(null, new File("/tmp/a.har")).contains("\"name\": \"KB-a.har-"));
    }
}
