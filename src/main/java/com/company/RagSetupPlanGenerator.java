/*
 * Builds the text of a shell script of curl commands that set up a DigitalOcean GenAI knowledge
 * base from a HAR file: create the base, request upload URLs, upload the file, attach a data
 * source, start indexing and poll the job. buildSetupPlan is the only public entry point. It first
 * resolves the HAR path and the base name, then appends each step in order. Every JSON string goes
 * through quoteJson and the local path through quoteForShell. Values the API returns later stay as
 * angle-bracket markers for the user to replace, and no request is sent from here.
 */
package com.company;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Generates a curl-based setup plan for DigitalOcean GenAI RAG.
 * The plan is placeholder-heavy and needs values (UUIDs, presigned URL) filled in before execution.
 */
public final class RagSetupPlanGenerator {

    /**
     * The private constructor stops instances being made; every member is static.
     */
    private RagSetupPlanGenerator() {}

    public static String buildSetupPlan(String knowledgeBaseName, File harFile) {
        // The literal variable reference is written into the script, so the shell expands the
        // token at run time and the generated text never contains it.
        String tokenRef = "$DIGITALOCEAN_TOKEN";
        // With a null file, the path is a placeholder, and the upload step then names "your.har".
        String harPath = (harFile != null) ? harFile.getAbsolutePath() : "/path/to/your.har";
        // A null or blank name falls back to a generated one; any other name is trimmed, so "
        // Docs " becomes "Docs".
        String kbName = (knowledgeBaseName == null || knowledgeBaseName.isBlank())
                ? defaultKnowledgeBaseName(harFile)
                : knowledgeBaseName.trim();

        StringBuilder sb = new StringBuilder();
        sb.append("# DigitalOcean Gen-AI RAG setup plan (placeholder)\n");
        sb.append("# Requires: export DIGITALOCEAN_TOKEN=...\n\n");

        sb.append("# 1) Create Knowledge Base\n");
        sb.append("curl -sS -X POST \\\n");
        sb.append("  -H \"Content-Type: application/json\" \\\n");
        sb.append("  -H \"Authorization: Bearer ").append(tokenRef).append("\" \\\n");
        sb.append("  https://api.digitalocean.com/v2/gen-ai/knowledge_bases \\\n");
        sb.append("  -d '{\n");
        // JSON bodies sit inside single-quoted shell text, so quoteJson escapes backslashes and
        // double quotes for JSON and closes and reopens the shell quote around a single quote.
        sb.append("    ").append(quoteJson("name")).append(": ").append(quoteJson(kbName)).append(",\n");
        sb.append("    ").append(quoteJson("embedding_model_uuid")).append(": ").append(quoteJson("YOUR-EMBEDDING-MODEL-UUID")).append(",\n");
        sb.append("    ").append(quoteJson("region")).append(": ").append(quoteJson("lon1")).append("\n");
        sb.append("  }'\n\n");

        sb.append("# 2) Request presigned URL(s) for file upload\n");
        sb.append("curl -sS -X POST \\\n");
        sb.append("  -H \"Content-Type: application/json\" \\\n");
        sb.append("  -H \"Authorization: Bearer ").append(tokenRef).append("\" \\\n");
        sb.append("  https://api.digitalocean.com/v2/gen-ai/knowledge_bases/data_sources/file_upload_presigned_urls \\\n");
        sb.append("  -d '{\n");
        // Only the last path segment is sent as the filename, so "/tmp/a.har" is sent as "a.har".
        sb.append("    ").append(quoteJson("files")).append(": [ { ")
          .append(quoteJson("filename")).append(": ")
          .append(quoteJson(extractFileName(harPath)))
          .append(" } ]\n");
        sb.append("  }'\n\n");

        sb.append("# 3) Upload your HAR to the returned presigned URL (example)\n");
        sb.append("# Note: Replace <PRESIGNED_URL> with the URL from step 2\n");
        // The path is single-quoted for the shell, so no character in it is interpreted.
        sb.append("curl -sS -X PUT -T ").append(quoteForShell(harPath)).append(" '<PRESIGNED_URL>'\n\n");

        sb.append("# 4) Add Data Source to Knowledge Base\n");
        sb.append("# Replace <KB_UUID> with the UUID from step 1 response\n");
        sb.append("curl -sS -X POST \\\n");
        sb.append("  -H \"Content-Type: application/json\" \\\n");
        sb.append("  -H \"Authorization: Bearer ").append(tokenRef).append("\" \\\n");
        sb.append("  https://api.digitalocean.com/v2/gen-ai/knowledge_bases/<KB_UUID>/data_sources \\\n");
        sb.append("  -d '{\n");
        sb.append("    ").append(quoteJson("knowledge_base_uuid")).append(": ").append(quoteJson("<KB_UUID>")).append("\n");
        sb.append("  }'\n\n");

        sb.append("# 5) Start Indexing Job\n");
        sb.append("curl -sS -X POST \\\n");
        sb.append("  -H \"Content-Type: application/json\" \\\n");
        sb.append("  -H \"Authorization: Bearer ").append(tokenRef).append("\" \\\n");
        sb.append("  https://api.digitalocean.com/v2/gen-ai/indexing_jobs \\\n");
        sb.append("  -d '{\n");
        sb.append("    ").append(quoteJson("knowledge_base_uuid")).append(": ").append(quoteJson("<KB_UUID>")).append("\n");
        sb.append("  }'\n\n");

        sb.append("# 6) Poll Indexing Status\n");
        sb.append("# Replace <JOB_UUID> with the uuid from step 5\n");
        sb.append("curl -sS -X GET \\\n");
        sb.append("  -H \"Content-Type: application/json\" \\\n  -H \"Authorization: Bearer ").append(tokenRef).append("\" \\\n");
        sb.append("  https://api.digitalocean.com/v2/gen-ai/indexing_jobs/<JOB_UUID>\n\n");

        return sb.toString();
    }

    private static String quoteJson(String s) {
        // Backslashes are doubled first, so the backslashes added later for quotes are not doubled
        // again. For example, a"b becomes "a\"b" and O'Brien becomes "O'\''Brien".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "'\\''") + "\"";
    }

    private static String quoteForShell(String path) {
        // For example, /tmp/it's.har becomes '/tmp/it'\''s.har'.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    private static String extractFileName(String path) {
        if (path == null) return "file.har";
        // Taking the larger of the two indexes handles both / and \ separators; with neither
        // present, idx is -1 and the whole string is returned.
        int idx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return idx >= 0 ? path.substring(idx + 1) : path;
    }

    private static String defaultKnowledgeBaseName(File harFile) {
        // A null file gives the base "HAR"; otherwise the base is the file's own name, extension
        // included, e.g. "report.har".
        String base = harFile != null ? extractFileName(harFile.getName()) : "HAR";
        // The timestamp uses the local clock to the second, so two calls within the same second
        // produce the same name, such as "KB-report.har-" followed by the yyyyMMdd-HHmmss stamp.
        String ts = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        return "KB-" + base + "-" + ts;
    }
}
