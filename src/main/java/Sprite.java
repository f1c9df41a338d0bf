/*
 * Decodes one sprite chunk into palettes, frame boxes and pixel offsets, then draws frames lazily.
 * Each palette and frame pair becomes an RGB image on its first draw and stays cached until
 * release. Actors share one Sprite per id through get and choose a colour set by setting palette
 * before each draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite chunk: u8 palette count, u8 colours a palette, the colours (u16 LE, ARGB 4444),
// u8 frame count, four bytes a frame (width and height unsigned, x and y offset signed), then
// the pixels of each frame in turn (one palette index a pixel, row after row).
public class Sprite {
    static Sprite[] sprites;
    static int imageMemory = 0;
    int[] frames;
    int paletteCount;
    int palette;
    private short[][] colours;
    private byte[] pixels;
    private int[] pixelStart;
    private Image[][] images;

    Sprite(int id) {
    }

    // actors without art (triggers, checkpoints) have id -1
    static Sprite get(int id) {
        return id < 0 ? null : sprites[id];
    }

    static int toRgb(short colour) {
        // Widens each 4-bit channel to 8 bits by multiplying by 0x11, so 0xF84A becomes
        // 0xFF8844AA; the masks drop the sign that a negative short carries.
        return ((colour >> 12) & 0xf) * 0x11000000 | ((colour >> 8) & 0xf) * 0x110000 | ((colour >> 4) & 0xf) * 0x1100 | (colour & 0xf) * 0x11;
    }

    void load(byte[] data, int offset) {
        paletteCount = data[offset++] & 0xff;
        int colourCount = data[offset++] & 0xff;
        colours = new short[paletteCount][colourCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int i = 0; i < colourCount; i++) {
                colours[p][i] = (short) (data[offset] & 0xff | (data[offset + 1] & 0xff) << 8);
                offset += 2;
            }
        }
        int frameCount = data[offset++] & 0xff;
        frames = new int[frameCount << 2];
        for (int i = 0; i < frames.length; i++) {
            // Entries 0 and 1 of each frame are read unsigned, 2 and 3 signed.
            frames[i] = i % 4 < 2 ? data[offset++] & 0xff : data[offset++];
        }
        pixelStart = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            pixelStart[i] = offset;
            offset += frames[i << 2] * frames[(i << 2) + 1];
        }
        // Keeps a reference to the chunk's array; pixelStart indexes into it.
        pixels = data;
        images = new Image[paletteCount][frameCount];
    }

    /**
     * frame is a frame number times four, the index of its box in frames. A palette out of range
     * falls back to palette 0.
     */
    void draw(Graphics g, int frame, int x, int y, int flags) {
        if (frames == null || frame < 0 || frame >= frames.length) {
            return;
        }
        int p = palette < paletteCount ? palette : 0;
        int width = frames[frame];
        int height = frames[frame + 1];
        Image image = images[p][frame >> 2];
        if (image == null) {
            int[] rgb = new int[width * height];
            int start = pixelStart[frame >> 2];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = toRgb(colours[p][pixels[start + i] & 0xff]);
            }
            image = images[p][frame >> 2] = Image.createRGBImage(rgb, width, height, true);
            // imageMemory adds the pixel count of each image built.
            imageMemory += width * height;
        }
        if ((flags & 0x8000) != 0) {
            // mirrored: the offset is taken from the other side
            g.drawRegion(image, 0, 0, width, height, 2, x - frames[frame + 2] - width, y + frames[frame + 3], 20);
        } else {
            g.drawImage(image, x + frames[frame + 2], y + frames[frame + 3], 20);
        }
    }

    /**
     * Drops every cached image, so the next draw rebuilds it from the kept pixels.
     */
    void release() {
        images = new Image[paletteCount][frames == null ? 0 : frames.length >> 2];
    }
}
