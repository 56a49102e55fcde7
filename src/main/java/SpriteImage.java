/*
 * Widget that draws one image from Resources, either whole or as a frame built from bit-packed
 * parts, optionally through a private ARGB copy whose alpha is rewritten to a chosen opacity. An
 * image code carries the image index in its low word and the frame number plus one in its high
 * word, with 0 meaning the whole image; the constructors and setSpriteCode decode it and size
 * bounds to the frame. setOpacity and setSprite keep rgbData, opacity and bounds consistent and
 * mark the widget dirty and invalidated. paint clips to bounds and passes each part's position to
 * drawFrame, which uses drawRegion or drawRGB depending on whether rgbData is held.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage extends Widget {
    /**
     * Index into the Resources tables; when negative, loadRgbData and the buffered drawFrame path
     * use the image field instead.
     */
    public short imageIndex;
    public Image image;
    /**
     * Zero-based frame within the image, or -1 to draw the whole image.
     */
    public short spriteIndex;
    /**
     * Pixel copy with rewritten alpha; while null, drawFrame uses drawRegion.
     */
    public int[] rgbData;
    /**
     * -1 is the unset level and setOpacity(-1) releases the buffer; any other byte becomes the
     * alpha channel, read unsigned.
     */
    public byte opacity;

    public SpriteImage(short left, short top, int imageCode, byte layer) {
        super(new Rect(left, top, left + Resources.images[Resources.lowWord(imageCode)].getWidth(), top + Resources.images[Resources.lowWord(imageCode)].getHeight()));
        imageIndex = -1;
        this.layer = layer;
        imageIndex = (short)Resources.lowWord(imageCode);
        spriteIndex = (short)Resources.highWord(imageCode);
        // A high word of 3 selects zero-based frame 2; a high word of 0 keeps the whole-image size
        // set by the super call.
        if (spriteIndex == 0) {
            spriteIndex = -1;
        } else {
            --spriteIndex;
            super.bounds.setSize(Resources.getPosX(imageIndex, spriteIndex), Resources.getPosY(imageIndex, spriteIndex));
        }
        opacity = -1;
        mode = 3;
    }

    /**
     * Decodes like the first constructor, but a chosen frame is moved so its right edge sits at
     * rightBound: with rightBound 100 and a 30-wide frame, left becomes 70. A whole image keeps
     * left as given.
     */
    public SpriteImage(short left, short rightBound, short top, int imageCode, byte layer) {
        super(new Rect(left, top, left + Resources.images[Resources.lowWord(imageCode)].getWidth(), top + Resources.images[Resources.lowWord(imageCode)].getHeight()));
        imageIndex = -1;
        this.layer = layer;
        imageIndex = (short)Resources.lowWord(imageCode);
        spriteIndex = (short)Resources.highWord(imageCode);
        if (spriteIndex == 0) {
            spriteIndex = -1;
        } else {
            --spriteIndex;
            super.bounds.setSize(Resources.getPosX(imageIndex, spriteIndex), Resources.getPosY(imageIndex, spriteIndex));
            super.bounds.moveTo(rightBound - super.bounds.getWidth(), super.bounds.top);
        }
        opacity = -1;
        mode = 3;
    }

    public SpriteImage(short left, short top, int imageCode, byte opacityLevel, byte layer) {
        super(new Rect(left, top, left + Resources.images[Resources.lowWord(imageCode)].getWidth(), top + Resources.images[Resources.lowWord(imageCode)].getHeight()));
        imageIndex = -1;
        this.layer = layer;
        imageIndex = (short)Resources.lowWord(imageCode);
        spriteIndex = (short)Resources.highWord(imageCode);
        if (spriteIndex == 0) {
            spriteIndex = -1;
        } else {
            --spriteIndex;
            super.bounds.setSize(Resources.getPosX(imageIndex, spriteIndex), Resources.getPosY(imageIndex, spriteIndex));
        }
        // loadRgbData resets opacity to -1, so setOpacity then applies any other level; with -1 it
        // returns at once and the copy keeps its original alpha.
        loadRgbData();
        setOpacity(opacityLevel);
        mode = 3;
    }

    public final void setOpacity(byte opacityLevel) {
        if (opacity == opacityLevel) return;
        if (rgbData == null && opacityLevel != -1) {
            loadRgbData();
        }
        opacity = opacityLevel;
        // Going back to -1 drops the buffer so drawFrame returns to drawRegion.
        if (opacityLevel == -1 && rgbData != null) {
            rgbData = null;
            dirty = true;
            invalidate((byte)30);
            return;
        }
        // 0xFF00FF marks transparent pixels and keeps its alpha
        for (int i = 0; i < rgbData.length; ++i) {
            if (rgbData[i] != 16711935) {
                // RGB is kept and alpha replaced outright rather than blended, so repeated calls
                // don't accumulate; byte -128 becomes alpha 128.
                rgbData[i] = rgbData[i] & 0xFFFFFF | (opacityLevel & 0xFF) << 24;
            }
        }
        dirty = true;
        invalidate((byte)30);
    }

    /**
     * Copies the cached pixel table rather than sharing it, so alpha edits don't reach
     * Resources.imageAux; without an image index it reads the image field's pixels with a row
     * stride equal to its width.
     */
    private final void loadRgbData() {
        if (imageIndex > -1) {
            rgbData = new int[Resources.imageAux[imageIndex].length];
            System.arraycopy(Resources.imageAux[imageIndex], 0, rgbData, 0, rgbData.length);
        } else {
            rgbData = new int[image.getWidth() * image.getHeight()];
            image.getRGB(rgbData, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        }
        opacity = -1;
    }

    public final void onEvent(byte event) {
        dirty = true;
    }

    public final void setSprite(short newImageIndex, short newSpriteIndex) {
        if (imageIndex == newImageIndex && spriteIndex == newSpriteIndex) return;
        imageIndex = newImageIndex;
        spriteIndex = newSpriteIndex;
        // The old buffer holds the previous image's pixels, so it and the opacity are discarded
        // rather than reused.
        opacity = -1;
        rgbData = null;
        dirty = true;
        invalidate((byte)30);
        if (spriteIndex != -1) {
            super.bounds.setSize(Resources.getPosX(imageIndex, spriteIndex), Resources.getPosY(imageIndex, spriteIndex));
        } else {
            super.bounds.setSize(Resources.images[imageIndex].getWidth(), Resources.images[imageIndex].getHeight());
        }
    }

    /**
     * Decodes as the constructors do: a high word of 0 becomes -1 and 4 becomes frame 3.
     */
    public final void setSpriteCode(int code) {
        short newImageIndex = (short)Resources.lowWord(code);
        short frameCode;
        short newSpriteIndex = (frameCode = (short)Resources.highWord(code)) == 0 ? -1 : (short)(frameCode - 1);
        setSprite(newImageIndex, newSpriteIndex);
    }

    public final void paint(Graphics g, Rect clipRect) {
        if (!super.active) return;
        if (clipRect == null) {
            g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        } else {
            g.setClip(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
            g.clipRect(clipRect.left, clipRect.top, clipRect.getWidth(), clipRect.getHeight());
        }
        if (spriteIndex == -1) {
            // Without a frame the whole image is drawn at the widget's top-left corner.
            drawFrame(g, bounds.left, bounds.top, 20);
            return;
        }
        byte[] data;
        // Byte 0 of a frame record holds its part count and part records begin at bit 32; each
        // record is six 10-bit fields plus a 4-bit transform, 64 bits in all.
        byte partCount = (data = Resources.spriteData[imageIndex][spriteIndex])[0];
        int startIndex = 32;
        // The clip in force before the parts is captured so each part re-applies it before
        // narrowing; otherwise clipRect would keep shrinking across parts.
        Rect clip = new Rect(g);
        // each part: source rectangle, destination offset and transform code
        for (int i = 0; i < partCount; ++i) {
            int srcX = BitReader.readBitsFromBytes(10, data, startIndex);
            startIndex += 10;
            int srcY = BitReader.readBitsFromBytes(10, data, startIndex);
            startIndex += 10;
            int clipRight = BitReader.readBitsFromBytes(10, data, startIndex);
            startIndex += 10;
            int clipBottom = BitReader.readBitsFromBytes(10, data, startIndex);
            startIndex += 10;
            int destX = BitReader.readBitsFromBytes(10, data, startIndex);
            startIndex += 10;
            int destY = BitReader.readBitsFromBytes(10, data, startIndex);
            startIndex += 10;
            int transformCode = BitReader.readBitsFromBytes(4, data, startIndex);
            startIndex += 4;
            clip.applyClip(g);
            // Source coordinates are inclusive, so srcX 10 and clipRight 25 give a 16-pixel-wide
            // window at the part's destination.
            g.clipRect(bounds.left + destX, bounds.top + destY, clipRight - srcX + 1, clipBottom - srcY + 1);
            switch (Resources.mapType(transformCode)) {
            case 0:
                // The whole image is drawn shifted so source point (srcX, srcY) lands on the
                // destination, and the clip shows only the part.
                drawFrame(g, bounds.left + destX - srcX, bounds.top + destY - srcY, transformCode);
                break;
            case 1: {
                // Transform 1 is TRANS_MIRROR_ROT180, a vertical flip, so source row srcY moves to
                // height - srcY - partHeight; with height 100, srcY 10 and part height 20 that is
                // row 70, so the image is drawn at bounds.top + destY - 70.
                int adjustedY = bounds.top + destY - (Resources.images[imageIndex].getHeight() - srcY - (clipBottom - srcY + 1));
                drawFrame(g, bounds.left + destX - srcX, adjustedY, transformCode);
                break;
            }
            case 2: {
                // Transform 2 is TRANS_MIRROR, a horizontal flip, so the column offset is measured
                // from the right edge in the same way.
                int adjustedX = bounds.left + destX - (Resources.images[imageIndex].getWidth() - srcX - (clipRight - srcX + 1));
                drawFrame(g, adjustedX, bounds.top + destY - srcY, transformCode);
                break;
            }
            case 3: {
                // Transform 3 is TRANS_ROT180, flipping both axes, so both offsets are mirrored.
                int adjustedY = bounds.top + destY - (Resources.images[imageIndex].getHeight() - srcY - (clipBottom - srcY + 1));
                int adjustedX = bounds.left + destX - (Resources.images[imageIndex].getWidth() - srcX - (clipRight - srcX + 1));
                drawFrame(g, adjustedX, adjustedY, transformCode);
                break;
            }
            default:
                drawFrame(g, bounds.left + destX - srcX, bounds.top + destY - srcY, transformCode);
                break;
            }
        }
    }

    private final void drawFrame(Graphics g, int x, int y, int transformCode) {
        // An empty clip leaves nothing visible, so drawing is skipped.
        if (g.getClipWidth() == 0 || g.getClipHeight() == 0) return;
        if (rgbData == null) {
            // Draws the whole image with the mapped transform, anchor 20 being TOP|LEFT; the
            // caller's clip selects the part.
            g.drawRegion(Resources.images[imageIndex], 0, 0, Resources.images[imageIndex].getWidth(), Resources.images[imageIndex].getHeight(), Resources.mapType(transformCode), x, y, 20);
        } else if (imageIndex > -1) {
            // processAlpha true makes drawRGB honour the rewritten alpha.
            g.drawRGB(rgbData, 0, Resources.images[imageIndex].getWidth(), x, y, Resources.images[imageIndex].getWidth(), Resources.images[imageIndex].getHeight(), true);
        } else {
            g.drawRGB(rgbData, 0, image.getWidth(), x, y, image.getWidth(), image.getHeight(), true);
        }
    }

    public final String toString() {
        return "adr: " + hashCode() + "; type: " + getClass() + "; img: " + imageIndex + "; sprite: " + spriteIndex + "; opacity: " + opacity + "; rgbData: " + rgbData + "; bounds: " + bounds;
    }
}
