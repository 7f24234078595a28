import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Bitmap font renderer with multi-page color palette support.
 * Each page is a recolored version of the same bitmap sheet.
 *
 * Text is rendered by drawing individual glyph frames from the
 * sprite sheet at computed pixel positions.
 */
public final class BitmapFont {

    public int maxHeight;
    public int lineHeight;
    public int baseline;
    public byte spacing;

    public byte[] advances;

    public byte[] ascents;

    public byte[] topOffsets;

    public byte[] leftBearings;

    public SpriteSheet fontSource;

    public Image[] pages = new Image[2];

    private static int[] metrics = new int[4];

    public BitmapFont(MIDlet midlet, String imagePath, int imgResId, int metricsResId) {
        fontSource = new SpriteSheet();
        fontSource.loadImage(midlet, imagePath, imgResId);
        fontSource.load(midlet, imagePath, metricsResId);
        loadMetrics();
    }

    /**
     * Build metric arrays then measure every glyph from the loaded sheet.
     * Must be called AFTER SpriteSheet.load() populates the frame data.
     */
    private void loadMetrics() {
        // Install the raw image as page 0 (original colour)
        pages[0] = fontSource.image;
        // Baseline = bottom row of the reference glyph at index 45
        int refIdx = fontSource.getFrameIndex(0, 45);
        // The baseline is the bottom pixel row of glyph 45, its frame Y plus its height minus one.
        // A glyph 10 high at Y 2 gives a baseline of 11.
        baseline = fontSource.getRectHeight(refIdx) + fontSource.getFrameY(0, 45) - 1;

        int glyphCount = fontSource.getFrameCount(0);
        advances = new byte[glyphCount];
        ascents = new byte[glyphCount];
        topOffsets = new byte[glyphCount];
        leftBearings = new byte[glyphCount];

        int sumHeight = 0;
        byte maxH = 0;

        for (int g = 0; g < glyphCount; g++) {
            int fIdx = fontSource.getFrameIndex(0, g);

            // X position → left bearing
            int frameX = fontSource.getFrameX(0, g);
            // Frame X, width and height are narrowed to byte, so values above 127 wrap negative.
            leftBearings[g] = (byte) frameX;

            // Advance = glyph width + left bearing (total horizontal space used)
            advances[g] = (byte) (fontSource.getRectWidth(fIdx) + frameX);

            // Ascent = glyph height
            byte h = (byte) fontSource.getRectHeight(fIdx);
            ascents[g] = h;

            // TopOffset = Y position of the glyph frame
            byte off = (byte) fontSource.getFrameY(0, g);
            topOffsets[g] = off;

            // Visual height = ascent + topOffset
            byte vis = (byte) (h + off);
            if (vis > maxH) maxH = vis;
            sumHeight += vis;
        }

        maxHeight = maxH;
        // Average visual height over all glyphs
        lineHeight = sumHeight / glyphCount;
    }

    /**
     * Add a recolored page by cloning the original bitmap and remapping colors.
     * Page 0 is always the original (set during loadMetrics).
     */
    public final void addPage(int pageIdx, int[][] colorMap) {
        // Page 0 is never replaced here, and the pages array only has room for index 1.
        if (pageIdx > 0) {
            pages[pageIdx] = SpriteSheet.recolor(pages[0], colorMap, true);
        }
    }

    public final void selectPage(int pageIdx) {
        // Every draw call reads fontSource.image, so this switches the colour of all later text
        // until the next call. All pages share page 0's frame layout.
        fontSource.image = pages[pageIdx];
    }

    // Character mapping: remap special and accented characters onto the font's glyph codes
    private static int mapChar(int c) {
        // Codes 32 to 90 are kept as they are. Glyph index is code minus 32, so the other cases
        // move extra symbols into free slots.
        if (c <= 90 && c >= 32) return c;
        switch (c) {
            case 1:   return 162;
            case 2:   return 163;
            case 3:   return 164;
            case 4:   return 165;
            case 91:  return 166;
            case 93:  return 167;
            case 161: return 160;
            case 169: return 91;
            case 191: return 161;
            default:
                // Codes 192 and up shift down by 96. For example, 200 becomes 104.
                if (c >= 192) return 64 + (c - 192) + 32;
                return c;
        }
    }

    // Apply character mapping in-place over a char array range
    public static char[] mapChars(char[] chars, int from, int to) {
        for (int k = from; k < to; ++k) {
            chars[k] = (char) mapChar(chars[k]);
        }
        return chars;
    }

    // Measure the pixel width of the widest line in a text range (char array)
    public final int measureWidth(char[] text, int from, int to) {
        int lineW = 0;
        int maxW = 0;
        int i = from;

        char c;
        boolean abort = false;
        while (!abort) {
            if (i >= to) break;
            // A zero char ends the text early, like a C string, so padded buffers measure only up
            // to the first 0.
            if ((c = text[i]) == 0) break;

            if (c == '\n') {
                if (lineW > maxW) maxW = lineW;
                lineW = 0;
            } else {
                // Any char other than '\n' indexes advances[c - 32], so text must already be
                // mapped into the glyph range. A code below 32 gives a negative index and throws.
                lineW += advances[c - 32] - spacing;
            }
            i++;
        }
        if (lineW > maxW) maxW = lineW;
        return maxW;
    }

    // Measure the height of a string
    public final int measureHeight(char[] text, int from, int to) {
        int h = 0;
        int totalH = 0;
        int i = from;

        while (i < to) {
            char c = text[i];
            if (c == 0) break;

            if (c == '\n') {
                // A '\n' right after another '\n' adds only half a line. With lineHeight 12, a
                // line feed adds 10 and a blank line adds 5.
                if (i > 0 && text[i - 1] == '\n') h = (lineHeight - 2) >> 1;
                else h = lineHeight - 2;
                totalH += h;
            } else {
                int ch = ascents[c - 32];
                if (h < ch) h = ch;
            }
            i++;
        }
        // The last line has no trailing '\n', so its tallest ascent is added here.
        totalH += h;
        return totalH;
    }

    // Full text metrics: maxWidth, minTopOffset, maxBodyHeight, totalHeight
    public final int[] getTextMetrics(char[] text, int from, int to) {
        int maxW = 0;
        int lineW = 0;
        int maxH = 0;
        int lineH = 0;
        // This starts at maxHeight - 1 so that any glyph's top offset can lower it to the smallest
        // top offset in the text.
        int minTop = maxHeight - 1;
        int totalH = 0;
        int i = from;

        // Remap accented characters
        for (int k = 0; k < text.length; ++k) {
            int ch = text[k];
            if (ch >= 224) {
                text[k] = (char) (ch - 128);
            }
        }

        boolean abort = false;
        while (!abort) {
            if (i >= to) break;
            char c = text[i];
            if (c == 0) break;

            if (c == '\n') {
                if (lineW > maxW) maxW = lineW;
                lineW = 0;
                // Each finished line adds its own tallest ascent plus top offset. Unlike
                // measureHeight, no fixed line spacing is used.
                totalH += lineH;
                lineH = 0;
            } else {
                int idx = c - 32;
                int top = topOffsets[idx];
                if (top < minTop) minTop = top;
                int body = ascents[idx] + top;
                if (maxH < body) maxH = body;
                if (lineH < body) lineH = body;
                lineW += advances[idx] - spacing;
            }
            i++;
        }
        if (lineW > maxW) maxW = lineW;
        totalH += lineH;

        metrics[0] = maxW;
        metrics[1] = minTop;
        metrics[2] = maxH;
        metrics[3] = totalH;
        // This returns the shared static array, so the next call overwrites it. Callers must copy
        // the values before measuring again.
        return metrics;
    }

    // Draw a text string with anchor-based alignment on the given Graphics.
    public final void drawString(Graphics g, String text, int px, int py, int anchor) {
        int len = text.length();
        char[] chars = text.toCharArray();
        drawWrapped(g, chars, 0, len, px, py, anchor);
    }

    // Draw a whole character array with anchor-based alignment
    public final void drawChars(Graphics g, char[] chars, int px, int py, int anchor) {
        drawWrapped(g, chars, 0, chars.length, px, py, anchor);
    }

    private void drawWrapped(Graphics g, char[] text, int from, int to,
                              int originX, int originY, int anchor) {
        int clipY = g.getClipY();
        int clipBot = clipY + g.getClipHeight();
        int clipX = g.getClipX();
        int clipRight = clipX + g.getClipWidth();

        int penX = 0;
        int penY = 0;
        int endIdx = to;
        int startX = originX;

        // BOTTOM: shift Y up by the baseline
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            // With BOTTOM, the text is raised so the baseline row sits on originY.
            originY -= baseline;
        }

        // HCENTER / RIGHT: measure first line width to offset startX
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER
                || (anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            // The first line is always scanned from index 0, whatever the start index.
            int lineEnd = text.length; // find end of first line
            for (int s = 0; s < text.length; ++s) {
                if (text[s] == '\n') { lineEnd = s; break; }
                if (text[s] == 0) break;
            }
            int w = measureWidth(text, 0, lineEnd);
            if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                startX -= w >> 1;
            } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                startX -= w;
            }
        }

        for (int i = 0; i < endIdx; ++i) {
            char c = text[i];
            if (c == 0) break;
            int idx = c - 32;

            int curY = originY + penY;
            // Lines only move down, so once a line starts at or below the clip bottom nothing
            // after it can be visible.
            if (curY >= clipBot) break;

            if (c == '\n') {
                // carriage return
                if (i > 0 && text[i - 1] == '\n') {
                    // Same half-height blank-line rule as measureHeight, so drawn and measured
                    // heights agree.
                    penY += (lineHeight - 2) >> 1; // double feed → half
                } else {
                    penY += lineHeight - 2;
                }
                penX = 0;
                startX = originX;

                // HCENTER / RIGHT alignment for the next line, unless LEFT is set
                if ((anchor & Graphics.LEFT) != Graphics.LEFT) { // not LEFT
                    int nextStart = i + 1;
                    int nextEnd = text.length;
                    for (int s = nextStart; s < text.length; ++s) {
                        if (text[s] == '\n') { nextEnd = s; break; }
                        if (text[s] == 0) break;
                    }
                    int w = measureWidth(text, nextStart, nextEnd);
                    if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                        startX -= w >> 1;
                    } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                        startX -= w;
                    }
                }
                continue;
            }

            // This skips drawing for lines outside the clip, but the pen still advances below, so
            // later glyphs keep their positions.
            if (curY + lineHeight < clipY || curY > clipBot) continue;

            if (c != ' ') {
                int curX = startX + penX + fontSource.getFrameX(0, idx);
                if (curX >= clipX && curX <= clipRight) {
                    fontSource.drawFrame(g, fontSource.getFrameIndex(0, idx), curX, curY + fontSource.getFrameY(0, idx),
                                         Graphics.LEFT | Graphics.TOP, 0);
                }
            }
            // The pen moves by the frame width minus spacing, not by the advances table, so
            // drawing and measureWidth can differ by the left bearing.
            penX += fontSource.getRectWidth(fontSource.getFrameIndex(0, idx)) - spacing;
        }
    }

    // Simple string draw without wrapping or anchor (for unaligned text)
    public final void drawSimple(Graphics g, char[] text, int px, int py) {
        int clipX = g.getClipX();
        int clipRight = clipX + g.getClipWidth();

        int curX = 0;
        int curY = py;

        for (char c : text) {
            if (c == 0) break;
            int idx = c - 32;

            if (c == '\n') {
                curY += lineHeight;
                curX = 0;
            } else {
                if (c != ' ') {
                    int drawX = px + curX + leftBearings[idx];
                    // The left bearing is added twice in this clip test, once in drawX and again
                    // here.
                    if (drawX + leftBearings[idx] >= clipX && drawX <= clipRight) {
                        fontSource.drawFrame(g, fontSource.getFrameIndex(0, idx),
                                             drawX, curY + topOffsets[idx],
                                             Graphics.LEFT | Graphics.TOP, 0);
                    }
                }
                // The step is measureWidth's: the advance (which includes the bearing) less spacing.
                curX += advances[idx] - spacing;
            }
        }
    }

    // Split a string into wrapped lines that fit within maxWidth pixels.
    public final char[][] wrapText(String text, int maxWidth) {
        char[] chars = text.toCharArray();
        int count = 0;
        // Every break takes a space, so there are never more lines than chars plus one.
        String[] lines = new String[chars.length + 1];
        int lineStart = 0;
        int breakAfter = -1;
        int i = 0;

        while (i < chars.length) {
            char c = text.charAt(i);
            if (c == ' ') {
                int lineW = measureWidth(chars, lineStart, i);
                if (lineW > maxWidth) {
                    // The line breaks at the last space that still fitted. A single word wider
                    // than maxWidth gets a line of its own, up to this space.
                    if (breakAfter <= lineStart) breakAfter = i;
                    if (breakAfter > lineStart) {
                        lines[count++] = text.substring(lineStart, breakAfter);
                        for (lineStart = breakAfter + 1;
                             lineStart < text.length() && text.charAt(lineStart) == ' ';
                             lineStart++) { }
                    }
                    // Scanning rewinds to the new line start so earlier spaces are measured again;
                    // the ++i below moves onto it.
                    i = lineStart - 1;
                } else {
                    breakAfter = i;
                }
            }
            ++i;
        }

        // Check remaining text
        int remainW = measureWidth(chars, lineStart, i);
        // The tail after the last space may still be too wide, so it gets one more break at the
        // last fitting space.
        if (remainW > maxWidth && breakAfter > lineStart) {
            lines[count++] = text.substring(lineStart, breakAfter);
            lineStart = breakAfter + 1;
            while (lineStart < text.length() && text.charAt(lineStart) == ' ')
                lineStart++;
        }

        if (i > lineStart) {
            lines[count++] = text.substring(lineStart, i);
        }

        char[][] result = new char[count][];
        for (int k = 0; k < count; k++) {
            result[k] = lines[k].toCharArray();
        }
        return result;
    }

    // Insert '\n' breaks into a char array so that no line exceeds maxWidth pixels.
    public final void insertBreaks(char[] chars, int maxWidth) {
        int lineStart = 0;
        int total = chars.length;
        int writePos = 0;
        int readPos = 0;

        while (readPos < total) {
            lineStart = readPos;

            for (int k = readPos; k < total; ++k) {
                char c = chars[readPos++];
                if (c == 0) return;

                // Breaks are made in place by turning the last fitting space into '\n', so the
                // array length never changes.
                if (c == ' ' || c == '\n') {
                    int segWidth = measureWidth(chars, lineStart, readPos);
                    // A maxWidth of zero or less disables breaking.
                    if (segWidth >= maxWidth && maxWidth > 0) {
                        // With no fitting space in this line, the line breaks at this one.
                        if (writePos <= lineStart) writePos = readPos - 1;
                        readPos = writePos;
                        writePos = readPos;
                        readPos = writePos + 1;
                        chars[writePos] = '\n';
                        break;
                    }
                    writePos = readPos - 1;
                } else if (c == '\n') {
                    break;
                } else if (readPos >= total) {
                    // EOL reached without break: the last word breaks at the last fitting space
                    int segWidth = measureWidth(chars, lineStart, readPos);
                    if (segWidth >= maxWidth && maxWidth > 0 && writePos > lineStart) {
                        chars[writePos] = '\n';
                        readPos = k + 1;
                    }
                    break;
                } else if (chars.length > readPos) {
                    if (chars[readPos] == 0) break;
                }
            }
        }
    }
}
