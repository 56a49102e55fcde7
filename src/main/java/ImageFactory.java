import javax.microedition.lcdui.Image;

/**
 * Decodes the image chunks of gfx.res. A chunk is a 6-byte header of three big-endian u16
 * lengths (PNG, frame table, font table), followed by the PNG bytes, the frame table and the font
 * table. A length of 0 means the part is absent. An empty or short chunk gives a 1x1 transparent
 * image. The tables of the last decoded chunk stay available until releaseBuffer.
 */
public final class ImageFactory {
    private static byte[] frameTable;
    private static byte[] fontTable;
    private static Image lastImage;
    private static int[] lastPixels;

    private ImageFactory() {
    }

    /**
     * x is not used by this format. changeColors only makes the ARGB copy ready for
     * getPixels. A non-null clut is an RGB colour (r, g, b) that replaces the colour of
     * every pixel that is not fully transparent, keeping its alpha.
     */
    static Image createImage(byte[] chunk, int offset, int x, boolean changeColors, byte[] clut) {
        // Reset first, so the tables never belong to an earlier chunk, even when this one fails.
        frameTable = null;
        fontTable = null;
        lastPixels = null;
        int pngLen = 0;
        if (chunk != null && chunk.length - offset >= 6) {
            pngLen = readU16(chunk, offset);
            int frameLen = readU16(chunk, offset + 2);
            int fontLen = readU16(chunk, offset + 4);
            int pos = offset + 6 + pngLen;
            // pos already includes the PNG, so this one test covers the whole chunk. With offset
            // 0, PNG 100, frames 8 and font 0, the chunk needs 114 bytes.
            if (pos + frameLen + fontLen > chunk.length) {
                pngLen = 0;
            } else {
                frameTable = copy(chunk, pos, frameLen);
                fontTable = copy(chunk, pos + frameLen, fontLen);
            }
        }
        if (pngLen == 0) {
            // Placeholder for an empty, short or truncated chunk; both tables are then null.
            lastImage = Image.createRGBImage(new int[1], 1, 1, true);
            return lastImage;
        }
        lastImage = Image.createImage(chunk, offset + 6, pngLen);
        if (clut != null) {
            // clut must hold at least three bytes: red, green, blue.
            int rgb = (clut[0] & 0xFF) << 16 | (clut[1] & 0xFF) << 8 | clut[2] & 0xFF;
            int[] pixels = pixelsOf(lastImage);
            for (int i = 0; i < pixels.length; i++) {
                // Pixels with any alpha are recoloured, partly transparent ones too; the alpha
                // byte is kept.
                if ((pixels[i] >>> 24) != 0) {
                    pixels[i] = pixels[i] & 0xFF000000 | rgb;
                }
            }
            lastImage = Image.createRGBImage(pixels, lastImage.getWidth(), lastImage.getHeight(), true);
        }
        if (changeColors) {
            lastPixels = indexTableOf(lastImage);
        }
        return lastImage;
    }

    /** The frame table of the last chunk, or null. */
    static byte[] getFrameTable() {
        return frameTable;
    }

    /** The font table of the last chunk, or null. */
    static byte[] getFontTable() {
        return fontTable;
    }

    /**
     * ARGB pixels of the last image, row by row. Fully transparent pixels are 0x00FF00FF, the
     * value SpriteImage.setOpacity leaves transparent.
     */
    static int[] getPixels() {
        if (lastPixels == null && lastImage != null) {
            lastPixels = indexTableOf(lastImage);
        }
        return lastPixels;
    }

    static void releaseBuffer() {
        frameTable = null;
        fontTable = null;
        lastImage = null;
        lastPixels = null;
    }

    private static int[] indexTableOf(Image image) {
        int[] pixels = pixelsOf(image);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >>> 24) == 0) {
                // Only fully transparent pixels are replaced; partly transparent ones keep their
                // value.
                pixels[i] = 0x00FF00FF;
            }
        }
        return pixels;
    }

    private static int[] pixelsOf(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    private static int readU16(byte[] data, int pos) {
        return (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
    }

    private static byte[] copy(byte[] data, int pos, int len) {
        // A length of 0 gives null, so an absent part reads as null from the getters.
        if (len == 0) {
            return null;
        }
        byte[] out = new byte[len];
        System.arraycopy(data, pos, out, 0, len);
        return out;
    }
}
