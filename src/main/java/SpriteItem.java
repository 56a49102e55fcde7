/*
 * Shows an image, either whole or assembled from the bit-packed parts of one of its sprites,
 * and/or a box of wrapped text, as a focusable widget. Focus moves between items linked by upItem
 * and downItem: onEvent handles events 12 to 15. setFocused re-wraps the text for the new state's
 * font, scrolls the host viewport to keep the item visible when restrictToBounds is set, and adds
 * or drops the item's event slots according to navFlags. The image is painted only while the item
 * is focused, and text only when the current state's font is not negative.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteItem extends Widget {

    /**
     * imageCode packs the image index in its low word and the sprite index plus one in its high
     * word, so 0 in the high word means the whole image. Example: high word 3 and low word 5
     * select sprite 2 of image 5. The bounds start at the full image size and, for a sprite, are
     * resized to what Resources.getPosX and getPosY give for it.
     */
    public SpriteItem(short x, short y, int imageCode, byte layer) {
        super(new Rect(x,
                y,
                x + Resources.images[Resources.lowWord(imageCode)].getWidth(),
                y + Resources.images[Resources.lowWord(imageCode)].getHeight()));
        this.layer = layer;
        image = (short) Resources.lowWord(imageCode);
        spriteIndex = (short) Resources.highWord(imageCode);
        if (spriteIndex == 0) {
            spriteIndex = -1;
        } else {
            spriteIndex--;
            bounds.setSize(Resources.getPosX(image, spriteIndex), Resources.getPosY(image, spriteIndex));
        }
        isFocused = false;
        mode = 2;
    }

    /**
     * Builds a text-only item: image and spriteIndex are -1, so paint skips the image branch. A
     * textId of -1 leaves text null, and nothing is drawn until setTextId is called.
     */
    public SpriteItem(short x0,
                      short y0,
                      short size_width,
                      short size_height,
                      int textId,
                      byte normalFont,
                      byte focusedFont,
                      byte layer,
                      byte text_alignment,
                      boolean truncate) {

        super(new Rect(x0, y0, x0 + size_width, y0 + size_height));
        // Only the layer is stored; navFlags, which setFocused reads, is not set here
        // and stays 0.
        this.layer = layer;
        image = -1;
        spriteIndex = -1;
        textAlign = text_alignment;
        isFocused = false;
        mode = 2;
        this.normalFont = normalFont;
        this.focusedFont = focusedFont;
        truncated = truncate;
        if (textId != -1) {
            setTextId(textId);
        }
    }

    public final void setFocused(boolean focused) {
        isFocused = focused;

        // Re-wrapping is needed only when the two fonts differ. If the new state's font is
        // negative, the old line offsets are kept.
        if (text != null && ((normalFont != focusedFont))) {
            if (focused && focusedFont >= 0) {
                lineOffsets = FontMetrics.wrapText(text, bounds.getWidth(), focusedFont);
            } else if (!focused && normalFont >= 0) {
                lineOffsets = FontMetrics.wrapText(text, bounds.getWidth(), normalFont);
            }
        }

        if (isFocused) {
            if (restrictToBounds) {
                // Scrolls by the distance the item sticks out past the viewport. Example: top 10
                // with viewport top 30 scrolls by +20; bottom 250 with viewport bottom 240 scrolls
                // by -10. An item taller than the viewport is aligned by its top only.
                if (bounds.top < AppHost.viewport.top) {
                    AppHost.scrollBy(0, AppHost.viewport.top - bounds.top);
                } else if (bounds.bottom > AppHost.viewport.bottom) {
                    AppHost.scrollBy(0, AppHost.viewport.bottom - bounds.bottom);
                }
            }
        }

        // Bit 0x2 of navFlags ties events 12 and 13 to this item and bit 0x1 ties events 14 and
        // 15. They are added on focus and removed on blur, so the registrations follow focus as
        // onEvent moves it along the chain.
        if (isFocused) {
            if ((navFlags & 0x2) != 0) {
                FontMetrics.addSlotItem(this, (byte) 12);
                FontMetrics.addSlotItem(this, (byte) 13);
            }
            if ((navFlags & 0x1) != 0) {
                FontMetrics.addSlotItem(this, (byte) 14);
                FontMetrics.addSlotItem(this, (byte) 15);
            }
        } else {
            if ((navFlags & 0x2) != 0) {
                FontMetrics.removeSlotItem(this, (byte) 12);
                FontMetrics.removeSlotItem(this, (byte) 13);
            }
            if ((navFlags & 0x1) != 0) {
                FontMetrics.removeSlotItem(this, (byte) 14);
                FontMetrics.removeSlotItem(this, (byte) 15);
            }
        }

        invalidate((byte) 30);
    }

    /**
     * wrapText gives the start offset of each line plus a final end offset, so the count is one
     * less than the array length. lineOffsets is null until text is set, so this is called only
     * for items with text.
     */
    public final int getLineCount() {
        return lineOffsets.length - 1;
    }

    /**
     * If one font is negative, the other is used regardless of focus; otherwise the font for the
     * current focus state is used. Example: normalFont 2 and focusedFont -1 wrap with font 2 even
     * while focused.
     */
    public final void setTextId(int textId) {
        text = Resources.getAuxChunk(textId);
        byte font = 0;
        if (focusedFont < 0) {
            font = normalFont;
        } else if (normalFont < 0) {
            font = focusedFont;
        } else {
            if (isFocused) {
                font = focusedFont;
            } else {
                font = normalFont;
            }
        }

        lineOffsets = FontMetrics.wrapText(text, bounds.getWidth(), font);
    }

    /**
     * Events 12 and 14 move focus to upItem, and 13 and 15 to downItem; a missing neighbour leaves
     * focus where it is. This item loses focus before the neighbour gains it, so its slot
     * registrations are removed before the neighbour adds its own.
     */
    public final void onEvent(byte event) {
        switch (event) {
            case 12:
                if (upItem != null) {
                    setFocused(false);
                    upItem.setFocused(true);
                }
                break;
            case 13:
                if (downItem != null) {
                    setFocused(false);
                    downItem.setFocused(true);
                }
                break;
            case 14:
                if (upItem != null) {
                    setFocused(false);
                    upItem.setFocused(true);
                }
                break;
            case 15:
                if (downItem != null) {
                    setFocused(false);
                    downItem.setFocused(true);
                }
                break;
        }
    }

    /**
     * Here spriteIndex is zero-based, with -1 for the whole image, unlike the constructor's
     * imageCode, whose high word is one more. Setting the same pair again returns before
     * invalidating or resizing.
     */
    public final void setSprite(short image, short spriteIndex) {
        if (this.image == image && this.spriteIndex == spriteIndex) {
            return;
        }

        this.image = image;
        this.spriteIndex = spriteIndex;
        invalidate((byte) 30);
        if (this.spriteIndex != -1) {
            bounds.setSize(Resources.getPosX(this.image, this.spriteIndex), Resources.getPosY(this.image, this.spriteIndex));
        } else {
            bounds.setSize(Resources.images[this.image].getWidth(), Resources.images[this.image].getHeight());
        }
    }

    /**
     * Clips to the item's bounds, narrowed further by r when r is given.
     */
    public final void paint(Graphics g, Rect r) {
        if (r == null) {
            g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        } else {
            g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
            g.clipRect(r.left, r.top, r.getWidth(), r.getHeight());
        }
        Rect old_clip;
        byte[] sprite;
        if (isFocused && image != -1) {
            if (spriteIndex == -1) {
                drawFrame(g, bounds.left, bounds.top, 20);
            } else {
                // Byte 0 holds the number of parts. Each part record is 64 bits long, so part i
                // starts at bit 32 + 64 * i.
                sprite = Resources.spriteData[image][spriteIndex];
                byte partCount = sprite[0];
                // bit offset of the first frame record: six 10-bit values and a 4-bit flag each
                int bitPos = 32;
                // Saves the clip set above, so each part is clipped starting from the item's clip
                // again rather than from the previous part's narrower one.
                old_clip = new Rect(g);
                for (int i = 0; i < partCount; i++) {
                    int rel_x0 = BitReader.readBitsFromBytes(10, sprite, bitPos);
                    bitPos += 10;
                    int rel_y0 = BitReader.readBitsFromBytes(10, sprite, bitPos);
                    bitPos += 10;
                    int rel_x1 = BitReader.readBitsFromBytes(10, sprite, bitPos);
                    bitPos += 10;
                    int rel_y1 = BitReader.readBitsFromBytes(10, sprite, bitPos);
                    bitPos += 10;
                    int rel_dx = BitReader.readBitsFromBytes(10, sprite, bitPos);
                    bitPos += 10;
                    int rel_dy = BitReader.readBitsFromBytes(10, sprite, bitPos);
                    bitPos += 10;
                    int flags = BitReader.readBitsFromBytes(4, sprite, bitPos);
                    bitPos += 4;
                    old_clip.applyClip(g);
                    // The part's source rectangle runs from (rel_x0, rel_y0) to (rel_x1, rel_y1)
                    // inclusive and is placed at (rel_dx, rel_dy) inside the item; only that
                    // destination area stays drawable.
                    g.clipRect(bounds.left + rel_dx,
                            bounds.top + rel_dy,
                            rel_x1 - rel_x0 + 1,
                            rel_y1 - rel_y0 + 1);
                    // The whole image is drawn shifted so that the source rectangle lands on the
                    // clipped area. drawRegion reads transform 1 as a vertical mirror, 2 as a
                    // horizontal mirror and 3 as a 180-degree turn, so those cases measure y, x or
                    // both from the image's far edge.
                    switch (Resources.mapType(flags)) {
                        case 0: {
                            drawFrame(g,
                                    bounds.left + rel_dx - rel_x0,
                                    bounds.top + rel_dy - rel_y0,
                                    flags);
                            break;
                        }

                        case 1: {
                            int height = Resources.images[image].getHeight() - rel_y0 - (rel_y1 - rel_y0 + 1);
                            drawFrame(g,
                                    bounds.left + rel_dx - rel_x0,
                                    bounds.top + rel_dy - height,
                                    flags);
                            break;
                        }

                        case 2: {
                            // Example: image width 100 with rel_x0 10 and rel_x1 29 gives 100 - 10
                            // - 20 = 70, the part's left edge in the mirrored image.
                            int width = Resources.images[image].getWidth() - rel_x0 - (rel_x1 - rel_x0 + 1);
                            drawFrame(g,
                                    bounds.left + rel_dx - width,
                                    bounds.top + rel_dy - rel_y0,
                                    flags);
                            break;
                        }

                        case 3: {
                            int width = Resources.images[image].getWidth() - rel_x0 - (rel_x1 - rel_x0 + 1);
                            int height = Resources.images[image].getHeight() - rel_y0 - (rel_y1 - rel_y0 + 1);
                            drawFrame(g,
                                    bounds.left + rel_dx - width,
                                    bounds.top + rel_dy - height,
                                    flags);
                            break;
                        }

                        default:
                            drawFrame(g,
                                    bounds.left + rel_dx - rel_x0,
                                    bounds.top + rel_dy - rel_y0,
                                    flags);
                            break;
                    }
                }
                // Restores the item clip before the text is drawn over the image.
                old_clip.applyClip(g);
            }
        }

        if (text != null) {
            int offsetX = 0;
            if (!truncated) {
                // The font follows the focus state; if that state's font is negative, font stays
                // -1 and no text is drawn.
                byte font = -1;
                if (isFocused && focusedFont >= 0) {
                    font = focusedFont;
                } else if (!isFocused && normalFont >= 0) {
                    font = normalFont;
                }

                // Centers one line's height in the box and stacks further lines below it. Example:
                // box height 30 and line height 12 give offsetY 9.
                int offsetY = (bounds.getHeight() - FontMetrics.getFontHeight(font)) >> 1;
                if (font >= 0) {
                    for (int i = 0; i < getLineCount(); i++) {
                        // textAlign 1 centers each line and 2 right-aligns it; any other value
                        // keeps offsetX 0, which is left-aligned. Example: width 100 and a
                        // 60-pixel line give a centered offset of 20.
                        if (textAlign == 1) {
                            offsetX = (bounds.getWidth() - FontMetrics.measureTextRange(text,
                                    lineOffsets[i],
                                    lineOffsets[i + 1],
                                    font)) >> 1;
                        } else if (textAlign == 2) {
                            offsetX = bounds.getWidth() - FontMetrics.measureTextRange(text,
                                    lineOffsets[i],
                                    lineOffsets[i + 1],
                                    font);
                        }

                        FontMetrics.drawTextRange(text,
                                lineOffsets[i],
                                lineOffsets[i + 1],
                                bounds.left + offsetX,
                                bounds.top + offsetY + FontMetrics.getFontHeight(font) * i,
                                g,
                                font);
                    }
                }
            } else {
                // Truncated text shows the first 20 bytes followed by "..." on one line, reusing
                // the sprite variable for those bytes. The focused form is drawn at the top; the
                // normal form is centered vertically, with offsetX holding the vertical offset.
                sprite = ByteArrays.copyOfRange(text, 0, 20);
                sprite = ByteArrays.concat(sprite, ByteArrays.stringToBytes("..."));
                if (isFocused && focusedFont >= 0) {
                    FontMetrics.drawText(sprite, bounds.left, bounds.top, g, focusedFont);
                } else if (!isFocused && normalFont >= 0) {
                    offsetX = (bounds.getHeight() - FontMetrics.getFontHeight(normalFont)) >> 1;
                    FontMetrics.drawText(sprite, bounds.left, bounds.top + offsetX, g, normalFont);
                }
            }

        }
    }

    /**
     * Draws the whole image with the transform that mapType derives from flags, anchored by its
     * top-left corner (20 is Graphics.TOP | Graphics.LEFT) at (x, y).
     */
    private final void drawFrame(Graphics g, int x, int y, int flags) {
        g.drawRegion(Resources.images[image],
                0,
                0,
                Resources.images[image].getWidth(),
                Resources.images[image].getHeight(),
                Resources.mapType(flags),
                x,
                y,
                20);
    }

    public final String toString() {
        return "adr: " + hashCode() + "; type: " + getClass() + "; img: " + image + "; sprite: " + spriteIndex + "; isFocused: " + isFocused + "; bounds: " + bounds;
    }

    public byte[] text;

    /**
     * Index into Resources.images, or -1 for none.
     */
    public short image = -1;
    /**
     * Zero-based sprite of image, or -1 to draw the whole image.
     */
    public short spriteIndex;
    public boolean isFocused;
    public boolean truncated = false;
    public SpriteItem upItem;
    public SpriteItem downItem;
    /**
     * Start offset of each wrapped line in text, followed by the end offset.
     */
    public int[] lineOffsets;

    public byte textAlign;
    /**
     * Bit 0x2 links events 12 and 13 to this item while it is focused; bit 0x1 links events 14 and
     * 15.
     */
    public byte navFlags;
    /**
     * A negative font means text is not drawn in that focus state.
     */
    public byte focusedFont;
    public byte normalFont;
}
