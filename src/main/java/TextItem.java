/*
 * Shows byte text wrapped to the box width, with the box shrunk to a whole number of lines and
 * kept centered on its old place. When the text is taller than the box, setText registers the item
 * for events 12 and 13, and onEvent scrolls it one line at a time, clamped at both ends of the
 * text. paint then draws only the visible lines, starting from the scroll offset. Lines can be
 * left-aligned, centered, right-aligned or justified; justifying briefly widens the font's shared
 * space width.
 */
import javax.microedition.lcdui.Graphics;

public final class TextItem extends Widget {

    /**
     * Font and alignment are set before setText, which wraps and fits the box using them.
     */
    public TextItem(short x,
                    short y,
                    short size_width,
                    short size_height,
                    byte[] txt,
                    byte font,
                    byte alignment,
                    byte layer) {

        super(new Rect(x, y, x + size_width, y + size_height));
        this.font = font;
        this.alignment = alignment;
        setText(txt);
        this.layer = layer;
        mode = 5;
    }

    public TextItem(short x,
                    short y,
                    short size_width,
                    short size_height,
                    int textId,
                    byte font,
                    byte alignment,
                    byte layer) {

        super(new Rect(x, y, x + size_width, y + size_height));
        this.font = font;
        this.alignment = alignment;
        // A textId of -1 leaves the text null, and paint then draws nothing.
        if (textId != -1) {
            setTextId(textId);
        }
        this.layer = layer;
        mode = 5;
    }

    public final void setTextId(int textId) {
        setText(Resources.getAuxChunk(textId));
    }

    /**
     * Resets the offset and drops any earlier scroll registration before fitting the box, so new
     * text never keeps an old offset or stale slots.
     */
    public final void setText(byte[] txt) {
        text = txt;
        lineOffsets = FontMetrics.wrapText(txt, bounds.getWidth(), font);

        scrollOffset = 0;
        FontMetrics.removeSlotItem(this, (byte) 12);
        FontMetrics.removeSlotItem(this, (byte) 13);

        // shrink the box to a whole number of lines and center it vertically
        int lines = bounds.getHeight() / FontMetrics.getFontHeight(font);
        // Example: height 50 with line height 12 gives 4 lines, fittedHeight = 48, the box moves down by 1
        // and shrinks to 48.
        int fittedHeight = lines * FontMetrics.getFontHeight(font);
        // Draws no more lines than fit or than exist. Example: 4 lines fit and the text wraps to
        // 7, so 4 are drawn.
        visibleLineCount = lines < lineOffsets.length - 1 ? lines : lineOffsets.length - 1;

        // Set whenever the box has to shrink, even when the text fits.
        if (fittedHeight < bounds.getHeight()) {
            scrollable = true;
        }
        // A later call finds the height already a whole number of lines, so the box no longer
        // moves or shrinks.
        bounds.translate(0, (bounds.getHeight() - fittedHeight) >> 1);
        bounds.setSize(-1, fittedHeight);
        // Overflowing text gets the scroll events; text that fits and is centered gets a positive
        // offset instead.
        if (getLineCount() * FontMetrics.getFontHeight(font) > bounds.getHeight()) {
            FontMetrics.addSlotItem(this, (byte) 12);
            FontMetrics.addSlotItem(this, (byte) 13);
        } else if (alignment == 1) {
            centerText();
        }
        invalidate((byte) 30);
    }

    /**
     * The number of wrapped lines.
     */
    public final int getLineCount() {
        return lineOffsets.length - 1;
    }

    public final boolean isTextOverflowing() {
        if (bounds.getHeight() < getLineCount() * FontMetrics.getFontHeight(font)) {
            return true;
        }
        return false;
    }

    /**
     * Example: box height 48 and 2 lines of 12 give scrollOffset (48 - 24) >> 1 = 12.
     */
    public final void centerText() {
        scrollOffset = (bounds.getHeight() - (getLineCount() * FontMetrics.getFontHeight(font))) >> 1;
    }

    /**
     * Event 12 scrolls toward the start by one line height and stops at offset 0, queuing 46 on
     * each step that does not pass 0. Event 13 scrolls toward the end and stops where the last
     * line meets the bottom. Example: box height 48 with 7 lines of 12 has a lowest offset of 48 -
     * 84 = -36. From -24, event 13 reaches -36, clears scrollable and queues 47; from -36, it
     * clamps back without queuing.
     */
    public final void onEvent(byte event) {
        if (event == 12) {
            scrollable = true;
            scrolling = true;
            scrollOffset += FontMetrics.getFontHeight(font);
            if (scrollOffset > 0) {
                scrollOffset = 0;
                scrolling = false;
            } else {
                if (scrollOffset == 0) {
                    scrolling = false;
                }
                FontMetrics.addToQueue(46);
            }
            invalidate((byte) 30);
        } else if (event == 13) {
            scrollable = true;
            scrolling = true;
            scrollOffset -= FontMetrics.getFontHeight(font);
            if (getLineCount() * FontMetrics.getFontHeight(font) + scrollOffset < bounds.getHeight()) {
                scrollOffset = bounds.getHeight() - getLineCount() * FontMetrics.getFontHeight(font);
            } else {
                if (scrollOffset == bounds.getHeight() - getLineCount() * FontMetrics.getFontHeight(font)) {
                    scrollable = false;
                }
                FontMetrics.addToQueue(47);
            }
            invalidate((byte) 30);
        }
    }

    public final void paint(Graphics g, Rect rect) {
        if (text == null) {
            return;
        }

        if (rect == null) {
            g.setClip(bounds.left,
                    bounds.top,
                    bounds.getWidth(),
                    bounds.getHeight());
        } else {
            g.setClip(bounds.left,
                    bounds.top,
                    bounds.getWidth(),
                    bounds.getHeight());
            g.clipRect(rect.left,
                    rect.top,
                    rect.getWidth(),
                    rect.getHeight());
        }

        int line = 0;
        int offset = 0;
        int fontHeight = FontMetrics.getFontHeight(font);
        line = scrollOffset >= 0 ? 0 : -scrollOffset / fontHeight;
        int endLine = line + visibleLineCount;

        int line_length;
        byte space_len_bak;
        // The loop bound does not check lineOffsets length, so visibleLineCount must stay at most
        // the line count minus the first skipped line.
        for (int textline = line; textline < endLine; textline++) {
            // Alignment 0 is left, 1 center, 2 right and 3 justified; any other value draws
            // nothing.
            if (alignment == 1) {
                offset = (bounds.getWidth() - FontMetrics.measureTextRange(text,
                        lineOffsets[textline],
                        lineOffsets[textline + 1],
                        font)) >> 1;
                FontMetrics.drawTextRange(text,
                        lineOffsets[textline],
                        lineOffsets[textline + 1],
                        bounds.left + offset,
                        bounds.top + scrollOffset + FontMetrics.getFontHeight(font) * textline,
                        g,
                        font);
                continue;
            }

            if (alignment == 0) {
                FontMetrics.drawTextRange(text,
                        lineOffsets[textline],
                        lineOffsets[textline + 1],
                        bounds.left,
                        bounds.top + scrollOffset + FontMetrics.getFontHeight(font) * textline,
                        g,
                        font);
                continue;
            }

            if (alignment == 2) {
                offset = bounds.getWidth() - FontMetrics.measureTextRange(text,
                        lineOffsets[textline],
                        lineOffsets[textline + 1],
                        font);
                FontMetrics.drawTextRange(text,
                        lineOffsets[textline],
                        lineOffsets[textline + 1],
                        bounds.left + offset,
                        bounds.top + scrollOffset + FontMetrics.getFontHeight(font) * textline,
                        g,
                        font);
                continue;
            }

            if (alignment == 3) {
                // justify: widen the space width of long lines, then restore it
                space_len_bak = FontMetrics.SPACE_WIDTHS[font];
                line_length = FontMetrics.measureTextRange(text, lineOffsets[textline], lineOffsets[textline + 1], font);
                // Only lines wider than three quarters of the box are stretched; with width 100
                // the threshold is 75.
                if (line_length > (bounds.getWidth() * 3) >> 2) {
                    // Width is measured before each increment, so the loop ends one step past the
                    // space width that first reached the box width; the -2 then leaves the last
                    // width that was still short.
                    while (line_length < bounds.getWidth()) {
                        line_length = FontMetrics.measureTextRange(text,
                                lineOffsets[textline],
                                lineOffsets[textline + 1],
                                font);
                        FontMetrics.SPACE_WIDTHS[font]++;
                    }
                    FontMetrics.SPACE_WIDTHS[font] -= 2;
                }
                // A space at the start of the line is skipped so the line stays flush left. offset
                // is still 0 here because this item's alignment never sets it.
                int skip = text[lineOffsets[textline]] == 32 ? 1 : 0;
                FontMetrics.drawTextRange(text,
                        lineOffsets[textline] + skip,
                        lineOffsets[textline + 1],
                        bounds.left + offset,
                        bounds.top + scrollOffset + FontMetrics.getFontHeight(font) * textline,
                        g,
                        font);
                // SPACE_WIDTHS[font] is shared by every user of this font, so it must be restored after
                // each line.
                FontMetrics.SPACE_WIDTHS[font] = space_len_bak;
            }
        }
    }

    public final String toString() {
        return "adr: " + hashCode() + "; type: " + getClass() + "; txt: " + text + "; font: " + font + "; alignment: " + alignment + "; bounds: " + bounds;
    }

    public byte[] text;
    public byte alignment;
    public byte font;
    public int[] lineOffsets;

    public boolean scrollable;
    public boolean scrolling;
    public int scrollOffset;
    /**
     * Lines drawn per paint, capped at the number of wrapped lines.
     */
    public int visibleLineCount;
}
