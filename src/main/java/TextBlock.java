/*
 * Widget that lays out one line of characters, each with its own font byte and optional icon code,
 * left to right inside its bounds. Appends grow chars by a new array per call while fonts and
 * imageIds stay preallocated to capacity, and an append that would exceed capacity is dropped
 * whole. paint walks the characters once, advancing x by glyph, space or icon width; iconed
 * characters draw their icon, either a whole image or a bit-packed frame read as SpriteImage reads
 * it, and then the glyph over it. Alignment 1 centres the line using getTextWidth.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBlock extends Widget {
    /**
     * Font per character, at the same index as chars; allocated capacity long.
     */
    public byte[] fonts;
    /**
     * Null while empty; its length is the current character count.
     */
    public char[] chars;
    /**
     * Length that clear reallocates fonts and imageIds to.
     */
    public int capacity;
    /**
     * 1 centres the line horizontally; any other value starts it at the left edge.
     */
    public byte alignment;
    /**
     * -1 means no icon; otherwise a code whose high word is the frame number plus one, 0 meaning
     * the whole image.
     */
    public int[] imageIds;

    public TextBlock(short left, short top, short width, short height, byte align, byte layer, int charCapacity) {
        super(new Rect(left, top, left + width, top + height));
        chars = null;
        alignment = align;
        this.layer = layer;
        fonts = new byte[charCapacity];
        imageIds = new int[charCapacity];
        capacity = charCapacity;
        mode = 7;
    }

    /**
     * The per-character font and image arrays are preallocated to capacity, while chars grows
     * one element per append. Unlike appendChars, this does not call invalidate.
     */
    public final void appendChar(char c, byte font, int iconId) {
        if (chars == null) {
            fonts[0] = font;
            imageIds[0] = iconId;
            chars = new char[1];
            chars[0] = c;
            return;
        }
        // A full block drops the character silently.
        if (chars.length + 1 > fonts.length) return;
        char[] newChars = new char[chars.length + 1];
        System.arraycopy(chars, 0, newChars, 0, chars.length);
        chars = newChars;
        // After growing, the last index equals the old length, which is also where the font and
        // icon are written.
        chars[chars.length - 1] = c;
        fonts[chars.length - 1] = font;
        imageIds[chars.length - 1] = iconId;
    }

    public final void appendChars(char[] newText, byte font, int iconId) {
        if (chars == null) {
            // Text longer than capacity is rejected whole; nothing is stored and nothing
            // invalidated.
            if (newText.length > fonts.length) return;
            chars = new char[newText.length];
            for (int i = 0; i < newText.length; i++) {
                fonts[i] = font;
                imageIds[i] = iconId;
            }
            System.arraycopy(newText, 0, chars, 0, newText.length);
        } else {
            // With capacity 10 and 6 characters held, appending 5 gives 11 and is ignored
            // entirely.
            if (chars.length + newText.length > fonts.length) return;
            char[] temp = new char[chars.length + newText.length];
            System.arraycopy(chars, 0, temp, 0, chars.length);
            System.arraycopy(newText, 0, temp, chars.length, newText.length);
            // The loop bounds use the old chars, so chars must be replaced only after it.
            for (int i = chars.length; i < chars.length + newText.length; i++) {
                fonts[i] = font;
                imageIds[i] = iconId;
            }
            chars = temp;
        }
        invalidate((byte)30);
    }

    /**
     * If newText exceeds capacity the block ends empty, and since clear does not invalidate, no
     * repaint is requested.
     */
    public final void setChars(char[] newText, byte font, int iconId) {
        clear();
        appendChars(newText, font, iconId);
    }

    public final void setFont(int index, byte font) {
        // Index must be below capacity; the change is not invalidated.
        fonts[index] = font;
    }

    public final void clear() {
        // The fresh arrays are zero-filled, so a slot's icon code is 0 until an append writes it.
        chars = null;
        fonts = new byte[capacity];
        imageIds = new int[capacity];
    }

    public final void onEvent(byte event) {
    }

    public final void paint(Graphics g, Rect clip) {
        int iconWidth;
        // An empty block returns before changing the clip.
        if (chars == null) return;
        if (clip == null) {
            g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        } else {
            g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
            g.clipRect(clip.left, clip.top, clip.getWidth(), clip.getHeight());
        }
        // With bounds 100 wide and text 60 wide, x starts at 20; text wider than the bounds gives
        // a negative start.
        int x = alignment == 1 ? bounds.getWidth() - getTextWidth() >> 1 : 0;
        for (int index = 0; index < chars.length; ++index) {
            char character = chars[index];
            if (character == ' ') {
                // A space without an icon advances by its font's space width; with an icon it
                // advances by the larger of space and icon width, and the icon itself is not
                // drawn.
                if (imageIds[index] == -1) {
                    x += FontMetrics.SPACE_WIDTHS[this.fonts[index]];
                    continue;
                }
                int frame = Resources.highWord(imageIds[index]);
                --frame;
                // A frame below zero means the whole image's width; otherwise the packed frame's
                // width from getPosX.
                int width = frame < 0 ? Resources.images[imageIds[index]].getWidth() : Resources.getPosX(Resources.lowWord(imageIds[index]), frame);
                x += FontMetrics.SPACE_WIDTHS[this.fonts[index]] < width ? width : FontMetrics.SPACE_WIDTHS[this.fonts[index]];
                continue;
            }
            if (imageIds[index] != -1) {
                int srcX;
                int iconHeight;
                int imageIndex;
                int bitPos;
                int srcY;
                int clipRight;
                int destX;
                int clipBottom;
                int frame = Resources.highWord(imageIds[index]);
                --frame;
                // A whole-image icon is drawn untransformed with its top-left at the current x and
                // the block's top.
                if (frame < 0) {
                    iconWidth = Resources.images[imageIds[index]].getWidth();
                    iconHeight = Resources.images[imageIds[index]].getHeight();
                    g.drawRegion(Resources.images[imageIds[index]], 0, 0, iconWidth, Resources.images[imageIds[index]].getHeight(), 0, bounds.left + x, bounds.top, 20);
                } else {
                    imageIndex = Resources.lowWord(imageIds[index]);
                    byte[] frameData;
                    // Same frame layout as SpriteImage.paint: byte 0 holds the part count and
                    // 64-bit part records start at bit 32.
                    byte partCount = (frameData = Resources.spriteData[imageIndex][frame])[0];
                    bitPos = 32;
                    iconWidth = Resources.getPosX(imageIndex, frame);
                    iconHeight = Resources.getPosY(imageIndex, frame);
                    // The current clip is saved so each part narrows it afresh instead of
                    // compounding the previous part's window.
                    Rect savedClip = new Rect(g);
                    // each part: source rectangle, destination offset and transform code
                    for (int i = 0; i < partCount; ++i) {
                        srcX = BitReader.readBitsFromBytes(10, frameData, bitPos);
                        bitPos += 10;
                        srcY = BitReader.readBitsFromBytes(10, frameData, bitPos);
                        bitPos += 10;
                        clipRight = BitReader.readBitsFromBytes(10, frameData, bitPos);
                        bitPos += 10;
                        clipBottom = BitReader.readBitsFromBytes(10, frameData, bitPos);
                        bitPos += 10;
                        destX = BitReader.readBitsFromBytes(10, frameData, bitPos);
                        bitPos += 10;
                        int destY = BitReader.readBitsFromBytes(10, frameData, bitPos);
                        bitPos += 10;
                        int transformCode = BitReader.readBitsFromBytes(4, frameData, bitPos);
                        bitPos += 4;
                        savedClip.applyClip(g);
                        g.clipRect(bounds.left + destX, bounds.top + destY, clipRight - srcX + 1, clipBottom - srcY + 1);
                        // Transforms 1 to 3 flip vertically, horizontally or both, so the drawing
                        // offset is measured from the flipped edge, as in SpriteImage.paint.
                        switch (Resources.mapType(transformCode)) {
                            case 0: {
                                g.drawRegion(Resources.images[imageIndex], 0, 0, Resources.images[imageIndex].getWidth(), Resources.images[imageIndex].getHeight(), 0, bounds.left + destX - srcX, bounds.top + destY - srcY, 20);
                                break;
                            }
                            case 1: {
                                int adjustedY = bounds.top + destY - (Resources.images[imageIndex].getHeight() - srcY - (clipBottom - srcY + 1));
                                g.drawRegion(Resources.images[imageIndex], 0, 0, Resources.images[imageIndex].getWidth(), Resources.images[imageIndex].getHeight(), 1, bounds.left + destX - srcX, adjustedY, 20);
                                break;
                            }
                            case 2: {
                                int adjustedX = bounds.left + destX - (Resources.images[imageIndex].getWidth() - srcX - (clipRight - srcX + 1));
                                g.drawRegion(Resources.images[imageIndex], 0, 0, Resources.images[imageIndex].getWidth(), Resources.images[imageIndex].getHeight(), 2, adjustedX, bounds.top + destY - srcY, 20);
                                break;
                            }
                            case 3: {
                                int adjustedY = bounds.top + destY - (Resources.images[imageIndex].getHeight() - srcY - (clipBottom - srcY + 1));
                                int adjustedX = bounds.left + destX - (Resources.images[imageIndex].getWidth() - srcX - (clipRight - srcX + 1));
                                g.drawRegion(Resources.images[imageIndex], 0, 0, Resources.images[imageIndex].getWidth(), Resources.images[imageIndex].getHeight(), 3, adjustedX, adjustedY, 20);
                                break;
                            }
                            default: {
                                g.drawRegion(Resources.images[imageIndex], 0, 0, Resources.images[imageIndex].getWidth(), Resources.images[imageIndex].getHeight(), Resources.mapType(transformCode), bounds.left + destX - srcX, bounds.top + destY - srcY, 20);
                                break;
                            }
                        }
                    }
                    // Restoring the clip here keeps the glyph from being cut to the last part's
                    // window.
                    savedClip.applyClip(g);
                }
                // The glyph is offset from the icon by half the absolute size difference on each
                // axis; a 6-wide glyph over a 16-wide icon is shifted 5 pixels right.
                FontMetrics.drawGlyph(FontMetrics.indexOfChar(character, this.fonts[index]), bounds.left + x + (FontMetrics.getCharWidth(character, this.fonts[index]) > iconWidth ? FontMetrics.getCharWidth(character, this.fonts[index]) - iconWidth >> 1 : iconWidth - FontMetrics.getCharWidth(character, this.fonts[index]) >> 1), bounds.top + (FontMetrics.getFontHeight(this.fonts[index]) > iconHeight ? FontMetrics.getFontHeight(this.fonts[index]) - iconHeight >> 1 : iconHeight - FontMetrics.getFontHeight(this.fonts[index]) >> 1), g, this.fonts[index]);
                // Like getTextWidth, an iconed character advances by the larger of glyph and icon.
                x += FontMetrics.getCharWidth(character, this.fonts[index]) > iconWidth ? FontMetrics.getCharWidth(character, this.fonts[index]) : iconWidth;
                continue;
            }
            // Plain glyphs are centred vertically in the bounds: height 20 and font height 12 give
            // an offset of 4.
            int offsetY = bounds.getHeight() - FontMetrics.getFontHeight(this.fonts[index]) >> 1;
            FontMetrics.drawGlyph(FontMetrics.indexOfChar(character, this.fonts[index]), bounds.left + x, bounds.top + offsetY, g, this.fonts[index]);
            x += FontMetrics.getCharWidth(character, this.fonts[index]);
        }
    }

    /**
     * Requires a non-null chars, which paint ensures before calling; plain characters, spaces
     * included, count their getCharWidth.
     */
    public final int getTextWidth() {
        int totalWidth = 0;
        int index = chars.length;
        while (--index >= 0) {
            if (imageIds[index] == -1) {
                totalWidth += FontMetrics.getCharWidth(chars[index], this.fonts[index]);
                continue;
            }
            int frameCode = Resources.highWord(imageIds[index]);
            --frameCode;
            int width = frameCode < 0 ? Resources.images[imageIds[index]].getWidth() : Resources.getPosX(Resources.lowWord(imageIds[index]), frameCode);
            totalWidth += FontMetrics.getCharWidth(chars[index], this.fonts[index]) > width ? FontMetrics.getCharWidth(chars[index], this.fonts[index]) : width;
        }
        return totalWidth;
    }
}
