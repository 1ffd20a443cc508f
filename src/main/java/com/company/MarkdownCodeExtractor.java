package com.company;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility for extracting code from markdown-formatted LLM responses.
 * <p>
 * Handles:
 * - Multiple code blocks with different languages
 * - Prioritization based on language match and code quality
 * - Unclosed code blocks
 * - Empty code blocks
 */
public class MarkdownCodeExtractor {

    private static final Logger log = LogManager.getLogger(MarkdownCodeExtractor.class);

    /**
     * Represents a code block extracted from markdown.
     */
    public static class CodeBlock {
        final String language;
        final String content;
        final int startLine;
        final int endLine;

        public CodeBlock(String language, String content, int startLine, int endLine) {
            // A null tag is stored as "", which keeps hasLanguage and the equals calls free of
            // null checks. Tags are lowercased once here, so comparisons only need to lowercase
            // the other side.
            this.language = language != null ? language.toLowerCase() : "";
            this.content = content;
            this.startLine = startLine;
            this.endLine = endLine;
        }

        /**
         * Check if this block has a language tag.
         */
        public boolean hasLanguage() {
            return !language.isEmpty();
        }

        /**
         * Check if this block matches the expected language.
         */
        public boolean matchesLanguage(String expectedLang) {
            if (expectedLang == null || expectedLang.isEmpty()) {
                return true; // No expected language, all are fine
            }
            return language.equals(expectedLang.toLowerCase());
        }

        /**
         * Get the length of the code content.
         */
        public int length() {
            return content != null ? content.length() : 0;
        }

        /**
         * Get the number of lines in the code.
         */
        public int lineCount() {
            // split drops trailing empty strings, so trailing newlines do not add lines. Empty
            // content still counts as 1.
            return content != null ? content.split("\n").length : 0;
        }
    }

    /**
     * Extract code from markdown response without a language preference.
     *
     * @param response The markdown-formatted LLM response
     * @return Extracted code content, or null if no code blocks found
     */
    public static String extractCode(String response) {
        return extractCode(response, null);
    }

    /**
     * Extract code from markdown response with explicit language preference.
     * The block with the highest score (language match and code quality) is chosen.
     *
     * @param response The markdown-formatted LLM response
     * @param languageHint The expected language (e.g., "groovy", "java", "javascript")
     * @return Extracted code content, or null if no code blocks found
     */
    public static String extractCode(String response, String languageHint) {
        // Null or blank input returns null, the same as input with no blocks.
        if (response == null || response.trim().isEmpty()) {
            return null;
        }

        // Find all code blocks
        List<CodeBlock> blocks = findCodeBlocks(response);

        if (blocks.isEmpty()) {
            log.info("[CodeExtractionUtils] No code blocks found in markdown response");
            return null;
        }

        log.info("[CodeExtractionUtils] Found {} code blocks in response", blocks.size());

        // Select the best block
        CodeBlock selected = selectBestBlock(blocks, languageHint);

        if (selected != null) {
            log.info("[CodeExtractionUtils] Selected code block: language='{}', length={}, lines={}",
                    selected.language, selected.content.length(), selected.content.split("\n").length);
            // trim also removes the first line's indentation and any trailing '\r' left by
            // splitting on "\n" alone.
            return selected.content.trim();
        }

        return null;
    }

    /**
     * Find all code blocks in the markdown response.
     * Handles both ``` and ```language formats.
     */
    public static List<CodeBlock> findCodeBlocks(String response) {
        List<CodeBlock> blocks = new ArrayList<>();

        // Lines keep any '\r'. The fence checks trim it away, but block content retains it.
        String[] lines = response.split("\n");
        boolean inBlock = false;
        String blockLanguage = null;
        StringBuilder blockContent = new StringBuilder();
        int blockStartLine = -1;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];

            if (!inBlock) {
                // Look for code block start: ``` or ```language
                if (line.trim().startsWith("```")) {
                    inBlock = true;
                    blockStartLine = i;

                    // Extract language if present
                    String trimmed = line.trim();
                    if (trimmed.length() > 3) {
                        blockLanguage = trimmed.substring(3).trim();
                        if (blockLanguage.isEmpty()) {
                            blockLanguage = null;
                        }
                    } else {
                        blockLanguage = null;
                    }

                    blockContent = new StringBuilder();
                }
            } else {
                // Look for code block end: ```
                if (line.trim().equals("```")) {
                    // Found end of block
                    String content = blockContent.toString();
                    // Blocks that are empty or whitespace-only are never recorded, so every block
                    // passed on has non-blank content.
                    if (!content.trim().isEmpty()) {
                        blocks.add(new CodeBlock(blockLanguage, content, blockStartLine, i));
                    }

                    // Reset for next block
                    inBlock = false;
                    blockLanguage = null;
                    blockContent = new StringBuilder();
                } else {
                    // Add line to current block
                    if (blockContent.length() > 0) {
                        blockContent.append("\n");
                    }
                    blockContent.append(line);
                }
            }
        }

        // Handle unclosed code block (take the content anyway)
        if (inBlock && blockContent.length() > 0) {
            String content = blockContent.toString();
            if (!content.trim().isEmpty()) {
                blocks.add(new CodeBlock(blockLanguage, content, blockStartLine, lines.length - 1));
            }
        }

        return blocks;
    }

    /**
     * Select the best code block from a list based on language preference and quality.
     */
    public static CodeBlock selectBestBlock(List<CodeBlock> blocks, String languageHint) {
        if (blocks.isEmpty()) {
            return null;
        }

        // If only one block, use it
        if (blocks.size() == 1) {
            return blocks.get(0);
        }

        // Score each block
        CodeBlock bestBlock = null;
        int bestScore = Integer.MIN_VALUE;

        for (CodeBlock block : blocks) {
            int score = scoreBlock(block, languageHint);
            log.info("[CodeExtractionUtils] Code block score: language='{}', score={}, length={}",
                    block.language, score, block.length());

            // Strict comparison keeps the earliest block when scores tie. Starting from
            // Integer.MIN_VALUE means the first block is always taken.
            if (score > bestScore) {
                bestScore = score;
                bestBlock = block;
            }
        }

        return bestBlock;
    }

    /**
     * Score a code block based on language match and code quality indicators.
     */
    public static int scoreBlock(CodeBlock block, String languageHint) {
        int score = 0;

        // Language matching (highest priority)
        if (languageHint != null && !languageHint.isEmpty()) {
            if (block.matchesLanguage(languageHint)) {
                score += 100; // Max points for language match
            } else if (block.hasLanguage() && languagesMatch(block.language, languageHint)) {
                score += 50; // Partial credit for compatible languages
            } else if (!block.hasLanguage()) {
                score += 25; // No language tag is better than wrong language
            }
        } else {
            // No language hint, prefer blocks with a language tag
            if (block.hasLanguage()) {
                score += 30; // Has language tag
            }
        }

        // Code quality indicators
        String content = block.content.toLowerCase();

        // Groovy/Java indicators
        if (content.contains("import ") || content.contains("def ") || content.contains("class ")) {
            score += 20;
        }

        // DCAI-specific indicators
        if (content.contains("vars.") || content.contains("props.") || content.contains("log.") ||
            content.contains("prev.") || content.contains("sampler.") || content.contains("ctx.")) {
            score += 15;
        }

        // Has braces (likely code)
        if (content.contains("{") && content.contains("}")) {
            score += 10;
        }

        // Length penalty for very short blocks (likely not real code)
        if (block.length() < 50) {
            score -= 20;
        }

        // Prefer medium-sized blocks (100-2000 chars)
        int len = block.length();
        if (len >= 100 && len <= 2000) {
            score += 10;
        }

        // Small bonus for multi-line blocks
        if (block.lineCount() >= 3) {
            score += 5;
        }

        return score;
    }

    /**
     * Check if two languages are compatible (e.g., groovy and java).
     */
    public static boolean languagesMatch(String lang1, String lang2) {
        if (lang1 == null || lang2 == null) {
            return false;
        }

        lang1 = lang1.toLowerCase();
        lang2 = lang2.toLowerCase();

        // Exact match
        if (lang1.equals(lang2)) {
            return true;
        }

        // Compatible groups
        if ((lang1.equals("groovy") && lang2.equals("java")) ||
            (lang1.equals("java") && lang2.equals("groovy"))) {
            return true;
        }

        if ((lang1.equals("javascript") && lang2.equals("js")) ||
            (lang1.equals("js") && lang2.equals("javascript"))) {
            return true;
        }

        return false;
    }
}
