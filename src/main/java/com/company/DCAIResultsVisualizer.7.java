package com.company;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.atomic.AtomicLong;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LayerUI;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.Utilities;
import org.apache.jmeter.samplers.SampleListener;
import org.apache.jmeter.visualizers.gui.AbstractVisualizer;

/**
 * JMeter visualizer that shows response text in 50000-character chunks. A boundary selector lets
 * the user mark a left span, a middle and a right span in the text.
 */
public class DCAIResultsVisualizer extends AbstractVisualizer implements SampleListener {

    // Regex Selector UI components for visual boundary selection
    private JTextArea regexSelectorArea;
    private RegexBoundaryLayerUI regexLayerUI;
    private JButton confirmRegexButton;
    private volatile String currentRegexFullText = ""; // Store the full response text
    /**
     * Offset of the shown chunk within currentRegexFullText. refreshRegexChunkView keeps it in [0,
     * max(0, len - 1)].
     */
    private int regexChunkStart = 0; // Start index of current chunk

    private final AtomicLong selectionSeq = new AtomicLong(0);

    private boolean rstaAvailable = false;
    private Class<?> rstaClass; // RSTA class if present

    // --- Preview mode state ---
    private volatile boolean regexPreviewMode = true; // start in preview (no selection)
    private JButton prevChunkButton;
    private JButton nextChunkButton;
    private JLabel chunkInfoLabel;

    /**
     * Null gives "". Longer text is cut to 300 characters and "..." is appended.
     */
    private static String truncatePreview(String s){
        final int MAX = 300;
        if (s == null) return "";
        if (s.length() <= MAX) return s;
        return s.substring(0, MAX) + "...";
    }

    /**
     * Backslash-escapes regex metacharacters so the text matches literally. '-' is included for
     * use inside character classes. Null or empty gives "". Example: "a.b" becomes "a\.b".
     * Capacity is doubled because every character may need an escape.
     */
    private static String escapeOroRegexLiteral(String s){
        if (s == null || s.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(s.length()*2);
        for(int i=0;i<s.length();i++){
            char c = s.charAt(i);
            switch(c){
                case '\\': case '.': case '(' : case ')': case '[' : case ']':
                case '{' : case '}': case '*': case '+': case '?': case '|':
                case '^': case '$': case '-': sb.append('\\').append(c); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void updateRegexSelectorText(String fullText) {
        if (regexSelectorArea == null) return;
        // The sequence number is captured on the calling thread. If selectionSeq has moved on by
        // the time the queued task runs on the event thread, the update is dropped.
        final long mySeq = selectionSeq.get();
        SwingUtilities.invokeLater(() -> {
            if(mySeq != selectionSeq.get()) return; // stale call
            String text = fullText == null ? "" : fullText;
            if (isUsingRsta()) {
                try {
                    String CONTENT_TYPE_PLAIN = "text/plain";
                    rstaClass.getMethod("setSyntaxEditingStyle", String.class).invoke(regexSelectorArea, CONTENT_TYPE_PLAIN);
                } catch (Throwable ignored) {}
            }
            this.currentRegexFullText = text;
            enterPreviewModeWith(text);
            // Posted again so the caret reset runs after the text swap queued in this task. The
            // same staleness check is repeated because another update can arrive in between.
            SwingUtilities.invokeLater(() -> {
                if(mySeq != selectionSeq.get()) return;
                try { regexSelectorArea.setCaretPosition(0); } catch (Exception ignored) {}
            });
        });
        // Runs at once on the calling thread, before the queued text swap.
        if (regexLayerUI != null) regexLayerUI.resetBoundaries();
        
    }

    /**
     * Resets to preview: clears the boundaries, re-enables the buttons and shows the first chunk.
     * Any failure is swallowed, so the view may be left partly updated.
     */
    private void enterPreviewModeWith(String text){
        try {
            regexPreviewMode = true;
            if(confirmRegexButton != null) confirmRegexButton.setEnabled(true);
            if(regexLayerUI != null){
                regexLayerUI.setInteractionEnabled(true);
                regexLayerUI.resetBoundaries(); // ensure clean state
            }
            if(regexSelectorArea != null){
                this.currentRegexFullText = text == null ? "" : text;
                this.regexChunkStart = 0;
                refreshRegexChunkView();
            }
            if(prevChunkButton != null) prevChunkButton.setEnabled(true);
            if(nextChunkButton != null) nextChunkButton.setEnabled(true);
        } catch (Exception ignored){ }
    }

    private void refreshRegexChunkView(){
        String full = currentRegexFullText == null ? "" : currentRegexFullText;
        int len = full.length();
        if(regexChunkStart < 0) regexChunkStart = 0;
        // The start is clamped into [0, max(0, len - 1)], so empty text gives substring(0, 0) and
        // a start past the end is pulled back onto the last character.
        if(regexChunkStart > Math.max(0, len - 1)) regexChunkStart = Math.max(0, len - 1);
        int end = Math.min(len, regexChunkStart + 50000);
        String chunk = full.substring(regexChunkStart, end);
        // For performance, change syntax to plain as well during chunk view
        if(isUsingRsta()){
            try {
                String CONTENT_TYPE_PLAIN = "text/plain";
                rstaClass.getMethod("setSyntaxEditingStyle", String.class).invoke(regexSelectorArea, CONTENT_TYPE_PLAIN);
            } catch (Throwable ignored) {}
        }
        try {
            // Word wrap is off, so long lines without spaces wrap at any character instead of
            // running off to the side.
            regexSelectorArea.setLineWrap(true);
            regexSelectorArea.setWrapStyleWord(false);
        } catch (Exception ignored){}
        regexSelectorArea.setText(chunk);
        if(chunkInfoLabel != null){
            int start = regexChunkStart;
            int stop = end;
            // Consecutive chunks are 50000 characters long but start 47952 apart, so each chunk
            // repeats the last 2048 characters of the one before. For a length of 100000, chunks
            // start at 0, 47952 and 95904, and the total is ceil((100000 - 2048) / 47952) = 3.
            int chunkNum = (regexChunkStart / Math.max(1, 47952)) + 1;
            int totalChunks = (int) Math.max(1, Math.ceil(Math.max(1, len - 2048) / (double) Math.max(1, 47952)));
            chunkInfoLabel.setText(String.format("Chunk %d/%d (%d\u2013%d of %d)", chunkNum, totalChunks, start, stop, len));
        }
        if(prevChunkButton != null) prevChunkButton.setEnabled(regexChunkStart > 0);
        if(nextChunkButton != null) nextChunkButton.setEnabled(end < len);
        try { regexSelectorArea.setCaretPosition(0); } catch (Exception ignored){}
    }

    private void showPrevChunk(){
        if(!regexPreviewMode) return; // only allow when not confirmed selection
        int step = 47952;
        if(step <= 0) step = 50000;
        // Never goes below 0. At 0 nothing changes, so the boundaries and the view are left
        // untouched.
        int newStart = Math.max(0, regexChunkStart - step);
        if(newStart != regexChunkStart){
            regexChunkStart = newStart;
            if(regexLayerUI != null) regexLayerUI.resetBoundaries();
            refreshRegexChunkView();
        }
    }

    private void showNextChunk(){
        if(!regexPreviewMode) return;
        String full = currentRegexFullText == null ? "" : currentRegexFullText;
        int len = full.length();
        int step = 47952;
        if(step <= 0) step = 50000;
        // The next start is capped at len - 1. Together with the newStart != regexChunkStart
        // check, this stops a press of Next at the last chunk from reloading the same view.
        int newStart = Math.min(Math.max(0, len - 1), regexChunkStart + step);
        if(newStart != regexChunkStart && newStart < len){
            regexChunkStart = newStart;
            if(regexLayerUI != null) regexLayerUI.resetBoundaries();
            refreshRegexChunkView();
        }
    }

    /**
     * The reflective calls are made only when the area really is an instance of rstaClass.
     */
    private boolean isUsingRsta() {
        try {
            return rstaAvailable && rstaClass != null && rstaClass.isInstance(regexSelectorArea);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only the first 2000 characters are checked, lower-cased. Text under 16 characters is never
     * treated as HTML, and any "</" counts as a match.
     */
    private static boolean looksLikeHtml(String s) {
        if (s == null || s.length() < 16) return false;
        String head = s.substring(0, Math.min(2000, s.length())).toLowerCase();
        if (head.indexOf('<') < 0) return false;
        return head.contains("<html") || head.contains("<!doctype") || head.contains("<body")
                || head.contains("</") || head.contains("<div") || head.contains("<head");
    }

    /**
     * Create smart truncation preserving beginning and end of content
     */
    private String createSmartTruncation(String content, int maxLength) {
        // Null or short content is returned as is. For maxLength 1000 the result keeps the first
        // 500 and the last 250 characters plus the banner, so it is longer than the kept text.
        if (content == null || content.length() <= maxLength) return content;

        // Preserve first part
        int prefixLength = maxLength / 2;
        // Preserve last part
        int suffixLength = maxLength / 4;

        // Ensure no overlap
        if (prefixLength + suffixLength > maxLength) {
            suffixLength = Math.max(0, maxLength - prefixLength);
        }

        String prefix = content.substring(0, prefixLength);
        String suffix = content.substring(content.length() - suffixLength);

        StringBuilder result = new StringBuilder(maxLength + 500);
        result.append(prefix);
        result.append("\n\n=========== CONTENT TRUNCATED FOR PERFORMANCE ===========\n");
        result.append("Original size: ").append(content.length()).append(" characters\n");
        result.append("Showing first ").append(prefixLength).append(" and last ").append(suffixLength).append(" characters\n");
        result.append("Use browser dev tools or save response to view complete content\n");
        result.append("==========================================================\n\n");
        result.append(suffix);

        return result.toString();
    }

    /**
     * LayerUI for mouse-driven boundary selection with two "between" ranges:
     *   left = [leftStart, leftEnd), right = [rightStart, rightEnd)
     * Works by dragging (press=select nearest boundary, drag=move) on the response preview.
     */
    private static final class RegexBoundaryLayerUI extends LayerUI<JComponent> {
        private final JTextArea textArea;
        private int leftStart = -1; // offset boundary A (start of left segment)
        private int leftEnd = -1;   // boundary B (end of left / start of middle is B)
        private int rightStart = -1;// boundary C (start of right / end of middle is C)
        private int rightEnd = -1;  // boundary D (end of right segment)

        // highlight tags
        private final Highlighter.HighlightPainter betweenPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 235, 59, 80)); // yellow translucent
        private final Highlighter.HighlightPainter boundaryPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(129, 199, 132, 70));
        private Object highlightLeftTag;
        private Object highlightRightTag;
        private Object highlightBetweenTag;

        private enum Dragging { NONE, LEFT_START, LEFT_END, RIGHT_START, RIGHT_END }
        private Dragging dragging = Dragging.NONE;
        private boolean interactionEnabled = true; // if false, mouse ignored entirely

        RegexBoundaryLayerUI(JTextArea textArea) {
            this.textArea = textArea;
        }

        @Override
        public void installUI(JComponent c) {
            super.installUI(c);
            JLayer<?> layer = (JLayer<?>) c;
            // Without this mask the layer never delivers mouse or motion events to
            // processMouseEvent or processMouseMotionEvent.
            layer.setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        @Override
        public void uninstallUI(JComponent c) {
            JLayer<?> layer = (JLayer<?>) c;
            layer.setLayerEventMask(0);
            super.uninstallUI(c);
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
            if (textArea == null) return;
            // Works on a copy of the graphics context so colour changes don't leak to later
            // painting. The copy is disposed in the finally block.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                if (leftStart >= 0) drawLineAtOffset(g2, c, leftStart, new Color(67,160,71));  // green
                if (leftEnd >= 0)   drawLineAtOffset(g2, c, leftEnd, new Color(76,175,80));
                if (rightStart >= 0)drawLineAtOffset(g2, c, rightStart, new Color(25,118,210)); // blue
                if (rightEnd >= 0)  drawLineAtOffset(g2, c, rightEnd, new Color(30,136,229));
            } finally {
                g2.dispose();
            }
        }

        private void drawLineAtOffset(Graphics2D g2, JComponent layer, int offset, Color color) {
            try {
                // The offset is clamped to the document length because boundaries can outlive a
                // shorter text. The marker is a 2px bar drawn from the offset's top down to 8px
                // above the layer's bottom.
                Rectangle2D r = textArea.modelToView2D(Math.max(0, Math.min(offset, textArea.getDocument().getLength())));
                if (r == null) return;
                Point p = SwingUtilities.convertPoint(textArea, new Point((int) r.getX(), (int) r.getY()), layer);
                int x = p.x;
                int y = p.y;
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 140));
                g2.fillRect(x, y, 2, layer.getHeight() - y - 8);
            } catch (Exception ignore) {
            }
        }

        @Override
        protected void processMouseEvent(MouseEvent e, JLayer<? extends JComponent> layer) {
            if (!interactionEnabled) return; // disabled interactions
            if (textArea == null) return;
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                // Quick double-click auto placement around the clicked position
                if(e.getClickCount() >= 2){
                    int dblOff = pointToOffset(e, layer);
                    if(dblOff >= 0){
                        autoPlaceBoundariesAt(dblOff);
                        applyHighlights();
                        layer.repaint();
                        return;
                    }
                }
                int offset = pointToOffset(e, layer);
                if (offset < 0) return;
                // decide which boundary to drag: use simple heuristic, first create, then nearest
                if (leftStart < 0) {
                    leftStart = computePaddedOffset(offset, true);
                    dragging = Dragging.LEFT_START;
                } else if (leftEnd < 0) {
                    leftEnd = computePaddedOffset(offset, true);
                    dragging = Dragging.LEFT_END;
                } else if (rightStart < 0) {
                    rightStart = computePaddedOffset(offset, false);
                    dragging = Dragging.RIGHT_START;
                } else if (rightEnd < 0) {
                    rightEnd = computePaddedOffset(offset, false);
                    dragging = Dragging.RIGHT_END;
                } else {
                    // choose nearest among 4
                    int[] arr = new int[] { leftStart, leftEnd, rightStart, rightEnd };
                    Dragging[] ds = new Dragging[]{ Dragging.LEFT_START, Dragging.LEFT_END, Dragging.RIGHT_START, Dragging.RIGHT_END };
                    int best = 0;
                    int bestDist = Integer.MAX_VALUE;
                    // Strict < means that on a tie the earlier boundary, in the order A, B, C, D,
                    // is the one grabbed.
                    for (int i = 0; i < arr.length; i++) {
                        int d = Math.abs(arr[i] - offset);
                        if (d < bestDist) {
                            bestDist = d;
                            best = i;
                        }
                    }
                    dragging = ds[best];
                }
                normaliseAndClamp();
                applyHighlights();
                layer.repaint();
            } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                dragging = Dragging.NONE;
            }
        }

        @Override
        protected void processMouseMotionEvent(MouseEvent e, JLayer<? extends JComponent> layer) {
            if (!interactionEnabled) return;
            if (textArea == null) return;
            // Motion is ignored unless a press has grabbed a boundary. Release resets dragging to
            // NONE.
            if (dragging == Dragging.NONE) return;
            int offset = pointToOffset(e, layer);
            if (offset < 0) return;
            switch (dragging) {
                case LEFT_START -> leftStart = computePaddedOffset(offset, true);
                case LEFT_END -> leftEnd = computePaddedOffset(offset, true);
                case RIGHT_START -> rightStart = computePaddedOffset(offset, false);
                case RIGHT_END -> rightEnd = computePaddedOffset(offset, false);
                default -> { }
            }
            normaliseAndClamp();
            applyHighlights();
            layer.repaint();
        }

        private int pointToOffset(MouseEvent e, JLayer<?> layer) {
            try {
                // Convert from layer to textArea coords
                Point pInText = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), textArea);
                int pos = textArea.viewToModel2D(pInText);
                if (pos < 0 || pos > textArea.getDocument().getLength()) return -1;
                return pos;
            } catch (Exception ex) {
                return -1;
            }
        }

        private void applyHighlights() {
            try {
                var hti = textArea.getHighlighter();
                // remove previous
                if (highlightBetweenTag != null) {
                    hti.removeHighlight(highlightBetweenTag);
                    highlightBetweenTag = null;
                }
                if (highlightLeftTag != null) {
                    hti.removeHighlight(highlightLeftTag);
                    highlightLeftTag = null;
                }
                if (highlightRightTag != null) {
                    hti.removeHighlight(highlightRightTag);
                    highlightRightTag = null;
                }
                // Nothing is drawn unless A <= B <= C <= D. Empty spans are skipped, and the
                // middle span [B, C) uses the yellow painter.
                if (!isOrdered()) return; // require valid nested order
                if (leftStart >= 0 && leftEnd >= 0 && leftEnd > leftStart) {
                    highlightLeftTag = hti.addHighlight(leftStart, leftEnd, boundaryPainter);
                }
                if (rightStart >= 0 && rightEnd >= 0 && rightEnd > rightStart) {
                    highlightRightTag = hti.addHighlight(rightStart, rightEnd, boundaryPainter);
                }
                if (leftEnd >= 0 && rightStart >= 0 && rightStart > leftEnd) {
                    highlightBetweenTag = hti.addHighlight(leftEnd, rightStart, betweenPainter);
                }
            } catch (Exception ignore) {
            }
        }

        /**
         * Auto-place boundaries around the word/region under the caret.
         * Simple heuristic:
         * - Expand outward to token boundaries and adjust A,B,C,D.
         * - If it looks like JSON key: quotes, set left to quote start..colon
         */
        private void autoPlaceBoundariesAt(int caret){
            try {
                int docLen = textArea.getDocument().getLength();
                // Expand word boundaries (Swing has utilities):
                int wordStart = Utilities.getWordStart(textArea, caret);
                int wordEnd = Utilities.getWordEnd(textArea, caret);
                wordStart = clamp(wordStart, 0, docLen);
                wordEnd = clamp(wordEnd, 0, docLen);
                // When the caret is not on a word, a window of one character on each side is used
                // instead.
                if(wordStart >= wordEnd){ wordStart = Math.max(0, caret-1); wordEnd = Math.min(docLen, caret+1); }
                // Default: left segment around key/token, right segment from value until a delimiter
                // Search backwards for ':' or '=' or quote to detect key start
                int[] left = guessLeftSpan(wordStart);
                int[] right = guessRightSpan(wordEnd);
                leftStart = left[0];
                leftEnd = left[1];
                rightStart = right[0];
                rightEnd = right[1];
                normaliseAndClamp();
                // Select the word itself
                try { textArea.select(wordStart, wordEnd); } catch (Exception ignore) {}
            } catch (Exception ignore) {}
        }
        private int[] guessLeftSpan(int pivot){
            String txt = textArea.getText();
            int start = Math.max(0, pivot-200);
            // Looks back up to 200 characters for ':', then '='. A '"' within 120 characters
            // before that sign becomes the left start; without one, the start is 10 characters
            // before the sign.
            int idxColon = lastIndexOf(txt, ':', pivot-1, start);
            if(idxColon >= 0){
                int keyStart = lastIndexOf(txt, '"', idxColon-1, Math.max(0, idxColon-120));
                if(keyStart >= 0) return new int[]{keyStart, pivot};
                return new int[]{Math.max(idxColon-10, start), pivot};
            }
            int idxEq = lastIndexOf(txt, '=', pivot-1, start);
            if(idxEq >= 0){
                int keyStart = lastIndexOf(txt, '"', idxEq-1, Math.max(0, idxEq-120));
                if(keyStart >= 0) return new int[]{keyStart, pivot};
                return new int[]{Math.max(idxEq-10, start), pivot};
            }
            // fallback small window
            int backLimit = start;
            int stopAt = backUntilDelimiter(txt, pivot, backLimit);
            return new int[]{stopAt, pivot};
        }
        private int[] guessRightSpan(int pivotEnd){
            String txt = textArea.getText();
            int len = txt.length();
            int end = Math.min(len, pivotEnd + 240);
            // stop at comma
            int comma = indexOf(txt, ',', pivotEnd, end);
            if(comma >= 0){
                int quoteStart = indexOf(txt, '"', comma+1, Math.min(len, comma+120));
                if(quoteStart >= 0){
                    int quoteEnd = indexOf(txt, '"', quoteStart+1, Math.min(len, quoteStart+200));
                    if(quoteEnd >= 0) return new int[]{pivotEnd, Math.min(len, quoteEnd+1)};
                }
                return new int[]{pivotEnd, Math.min(len, comma+1)};
            }
            int stopAt = forwardUntilDelimiter(txt, pivotEnd, end);
            return new int[]{pivotEnd, stopAt};
        }
        private int backUntilDelimiter(String txt, int from, int min){
            // Walk a few chars
            for(int i=Math.max(min, from-24); i<from && i>=0; i++){
                char c = txt.charAt(i);
                if(isHardDelimiter(c)) break;
            }
            return Math.max(min, from-12);
        }
        private int forwardUntilDelimiter(String txt, int from, int maxEnd){
            for(int i=Math.min(maxEnd, from+24); i>from && i<txt.length(); i--){
                char c = txt.charAt(i-1);
                if(isHardDelimiter(c)) break;
            }
            return Math.min(maxEnd, from+12);
        }
        private boolean isHardDelimiter(char c){ return Character.isWhitespace(c) || c==':' || c=='=' || c==',' || c=='>' || c=='<' || c=='"' || c=='\'' || c=='{'||c=='}'||c=='['||c==']'||c=='('||c==')'; }
        /**
         * fromIndex is capped at length - 1. The result is -1 when minIndex is past fromIndex or
         * the character is absent.
         */
        private int lastIndexOf(String s,char ch,int fromIndex,int minIndex){ if(fromIndex>=s.length()) fromIndex=s.length()-1; for(int i=fromIndex;i>=minIndex && i>=0;i--){ if(s.charAt(i)==ch) return i; } return -1; }
        private int indexOf(String s,char ch,int from,int toLimit){ if(from<0) from=0; for(int i=from;i<s.length() && i<toLimit;i++){ if(s.charAt(i)==ch) return i; } return -1; }

        private boolean isOrdered() {
            int docLen = textArea.getDocument().getLength();
            int aStart = clamp(leftStart, 0, docLen);
            int aEnd = clamp(leftEnd, 0, docLen);
            int bStart = clamp(rightStart, 0, docLen);
            int bEnd = clamp(rightEnd, 0, docLen);
            // Boundaries are clamped before comparing, so an unset -1 counts as 0 here.
            return aStart >= 0 && aEnd >= 0 && bStart >= 0 && bEnd >= 0
                    && aStart <= aEnd && aEnd <= bStart && bStart <= bEnd;
        }

        /**
         * Clamps every boundary into [0, docLen], which turns an unset -1 into 0. It then keeps A
         * <= B <= C <= D by moving later boundaries forward, never earlier ones back.
         */
        private void normaliseAndClamp() {
            int docLen = textArea.getDocument().getLength();
            leftStart = clamp(leftStart, 0, docLen);
            leftEnd = clamp(leftEnd, 0, docLen);
            rightStart = clamp(rightStart, 0, docLen);
            rightEnd = clamp(rightEnd, 0, docLen);
            // ensure minimal ordering
            if (leftStart >= 0 && leftEnd >= 0 && leftStart > leftEnd) leftEnd = leftStart; // collapse
            // if leftEnd > rightStart, we treat boundaries as same point
            if (leftEnd >= 0 && rightStart >= 0 && leftEnd > rightStart) rightStart = leftEnd;
            if (rightStart >= 0 && rightEnd >= 0 && rightStart > rightEnd) rightEnd = rightStart;
        }

        private static int clamp(int v, int min, int max) {
            return Math.max(min, Math.min(v, max));
        }

        private int computePaddedOffset(int offset, boolean backward) {
            int docLen = textArea.getDocument().getLength();
            return Math.max(0, Math.min(offset, docLen));
        }

        void resetBoundaries() {
            // -1 marks a boundary as unset.
            leftStart = leftEnd = rightStart = rightEnd = -1;
            // remove highlights
            try {
                var hti = textArea.getHighlighter();
                if (highlightBetweenTag != null) hti.removeHighlight(highlightBetweenTag);
                if (highlightLeftTag != null) hti.removeHighlight(highlightLeftTag);
                if (highlightRightTag != null) hti.removeHighlight(highlightRightTag);
            } catch (Exception ignore) {
            }
            // Tags are nulled even when removal throws, so applyHighlights never removes a stale
            // tag.
            highlightBetweenTag = highlightLeftTag = highlightRightTag = null;
        }

        int getLeftStart() {
            return leftStart;
        }

        int getLeftEnd() {
            return leftEnd;
        }

        int getRightStart() {
            return rightStart;
        }

        int getRightEnd() {
            return rightEnd;
        }

        void setInteractionEnabled(boolean enabled){ this.interactionEnabled = enabled; }
    }
}
