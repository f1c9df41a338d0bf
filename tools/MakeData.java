/*
 * Builds every data file the game loads and writes them under OUT. Most files are archives: a
 * count, a table of offsets and the chunks laid one after another. The images, font, text,
 * sprites, levels, scripts and sounds are each built by their own method. Sprites and tilesets
 * share the 16-bit colour form that u16 writes low byte first. The tile count, the collision grid
 * and the colour indices of the tilesets all have to agree, as do the chapter scripts and the
 * positions the tests walk to.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

// Writes every data file the game reads into src/main/resources (run: java tools/MakeData.java).
// All of it is plain placeholder content: coloured boxes, short generic text, silent sounds.
public class MakeData {
    static final String OUT = "src/main/resources/";
    /**
     * Every map is W by H cells, and both values are stored as the map's first two bytes.
     */
    static final int W = 48;
    static final int H = 10;

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        images();
        font();
        text();
        sprites();
        levels();
        scripts();
        sounds();
    }

    static void write(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(OUT + name);
        out.write(data);
        out.close();
    }

    // u16 LE count N = chunks + 1, N u32 LE offsets from the end of the header, then the chunks
    static byte[] archive(byte[][] chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The count goes out as two bytes, low first; ByteArrayOutputStream.write keeps only the
        // low 8 bits of each value.
        out.write(chunks.length + 1);
        out.write((chunks.length + 1) >> 8);
        int offset = 0;
        // There is one offset more than there are chunks, so the last one is the total data
        // length; chunks of 3 and 5 bytes give count 3 and offsets 0, 3 and 8.
        for (int i = 0; i <= chunks.length; i++) {
            for (int b = 0; b < 32; b += 8) {
                out.write(offset >> b);
            }
            if (i < chunks.length) {
                offset += chunks[i].length;
            }
        }
        for (byte[] chunk : chunks) {
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    static void u16(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    // ---- /i: three PNGs padded to the sizes the loader skips by
    static void images() throws Exception {
        BufferedImage arrows = new BufferedImage(14, 11, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = arrows.createGraphics();
        g.setColor(Color.YELLOW);
        g.fillPolygon(new int[]{6, 0, 6}, new int[]{0, 5, 10}, 3);
        g.fillPolygon(new int[]{7, 13, 7}, new int[]{0, 5, 10}, 3);
        BufferedImage splash = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        g = splash.createGraphics();
        g.setColor(new Color(0x2a4d7a));
        g.fillRect(0, 0, 96, 64);
        g.setColor(new Color(0xe0c060));
        g.fillRect(8, 8, 80, 48);
        g.setColor(new Color(0x2a4d7a));
        g.fillRect(20, 20, 56, 24);
        BufferedImage sidebar = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Each PNG must be exactly its sizes entry long; a PNG written by ImageIO that comes out
        // longer stops the run.
        int[] sizes = {146, 1055, 161};
        BufferedImage[] list = {arrows, splash, sidebar};
        for (int i = 0; i < 3; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(list[i], "png", png);
            byte[] data = png.toByteArray();
            // The last 12 bytes of a PNG are its IEND chunk; the padding chunk adds 12 bytes
            // around its pad bytes of data, so the file comes to data.length + pad + 12 =
            // sizes[i].
            int pad = sizes[i] - data.length - 12;
            if (pad < 0) {
                throw new IllegalStateException("image " + i + " is " + data.length + " bytes");
            }
            // an ancillary private chunk before IEND brings the file to its size
            all.write(data, 0, data.length - 12);
            byte[] chunk = new byte[8 + pad];
            chunk[0] = 'p';
            chunk[1] = 'a';
            chunk[2] = 'D';
            chunk[3] = 'd';
            CRC32 crc = new CRC32();
            // The chunk array is 4 bytes longer than what is written or checksummed; the CRC
            // covers the type and the zero data, as PNG requires, and is written big-endian after
            // them.
            crc.update(chunk, 0, 4 + pad);
            // The PNG chunk length is big-endian in four bytes; only the low two are set, which is
            // enough for pads under 65536.
            all.write(new byte[]{0, 0, (byte) (pad >> 8), (byte) pad}, 0, 4);
            all.write(chunk, 0, 4 + pad);
            long c = crc.getValue();
            all.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
            all.write(data, data.length - 12, 12);
        }
        write("i", all.toByteArray());
    }

    // ---- /d: the bitmap font, 96 glyphs of 8 rows (bit 0 leftmost), their widths and heights
    static void font() throws Exception {
        // 96 glyphs of 8 row bytes fill bytes 0 to 767, then come 96 widths from 768 and 96
        // heights from 864, 960 bytes in all.
        byte[] chunk = new byte[960];
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 9));
        for (int c = 0; c < 96; c++) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 16, 16);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) (c + 32)), 0, 7);
            // The width is the font's advance minus one, kept between 1 and 7 so that the row bits
            // fit in a byte.
            int width = Math.min(7, Math.max(1, g.getFontMetrics().charWidth((char) (c + 32)) - 1));
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < width; col++) {
                    // The text is white on black, so the top bit of the red channel is enough to
                    // tell ink from background; pixel col sets bit col of the row byte.
                    if ((image.getRGB(col, row) & 0x800000) != 0) {
                        chunk[c * 8 + row] |= 1 << col;
                    }
                }
            }
            chunk[768 + c] = (byte) width;
            chunk[864 + c] = 8;
        }
        // '{' is the HUD's infinity sign
        int[] infinity = {0, 0, 0x36, 0x49, 0x49, 0x36, 0, 0};
        for (int row = 0; row < 8; row++) {
            chunk[('{' - 32) * 8 + row] = (byte) infinity[row];
        }
        // The infinity glyph's pattern is 7 columns wide, so its width is set to 7 whatever the
        // font measured for '{'.
        chunk[768 + '{' - 32] = 7;
        write("d", archive(new byte[][]{chunk}));
    }

    // ---- /text: rows of pages; a line ends with \r\n, an empty line closes a page, #d flags a page
    static final String[] CHAPTERS = {
        "CHAPTER 1\r\nThe harbour\r\n \r\nFind the way out.\r\n\r\n#0Stay low and keep moving.\r\n\r\n",
        "CHAPTER 2\r\nThe warehouse\r\n \r\nOpen the gate\r\nwith your partner.\r\n\r\n#3Cover me, I'll go ahead.\r\n\r\n#8The gate switch is near.\r\n\r\n",
        "CHAPTER 3\r\nThe yard\r\n \r\nHold the yard.\r\n\r\n#0Here they come.\r\n\r\n",
        "CHAPTER 4\r\nThe market\r\n \r\nFind the case.\r\n\r\n#2Run, everyone!\r\n\r\n",
        "CHAPTER 5\r\nThe roofs\r\n \r\nFollow the trail.\r\n\r\n#4Someone was here.\r\n\r\n",
        "CHAPTER 6\r\nThe station\r\n \r\nStay together.\r\n\r\n#3Wait for my signal.\r\n\r\n",
        "CHAPTER 7\r\nThe tower\r\n \r\nEnd it here.\r\n\r\n#5This is the last door.\r\n\r\n"};

    static void text() throws Exception {
        String[] rows = new String[20];
        // Rows 0 to 8 repeat chapters 1 to 3 three times each (row / 3), and rows 9 to 12 take
        // chapters 4 to 7 (row - 6).
        for (int row = 0; row < 9; row++) {
            rows[row] = CHAPTERS[row / 3];
        }
        for (int row = 9; row < 13; row++) {
            rows[row] = CHAPTERS[row - 6];
        }
        rows[13] = "PLAIN AGENT\r\nA side-scrolling\r\nshooter\r\n\r\n";
        rows[14] = "Loading...\r\n\r\n";
        rows[15] = "-\r\n\r\n";
        rows[16] = "CONTROLS\r\n2 or UP: jump\r\n4 and 6: walk\r\n8 or DOWN: crouch\r\n\r\n"
                + "5 or FIRE: shoot\r\n1 and 3: jump left, right\r\n7 and 9: turn and shoot\r\n\r\n"
                + "0: next weapon\r\nRight soft key: pause\r\n\r\n";
        rows[17] = "-\r\n\r\n";
        rows[18] = "PLAIN AGENT\r\nVersion \r\n\r\nA placeholder game\r\nfor a phone\r\n\r\nProgramming:\r\nthe developers\r\n\r\n"
                + "Art:\r\nplain boxes\r\n\r\nSound:\r\nsilence\r\n\r\nThanks for playing\r\n\r\n";
        rows[19] = "THE END\r\n \r\nThe agent walks on.\r\nThe case is closed.\r\n\r\n";
        byte[][] chunks = new byte[20][];
        for (int i = 0; i < 20; i++) {
            // ISO-8859-1 gives one byte per character, which a byte-per-glyph font of 96
            // characters can index.
            chunks[i] = rows[i].getBytes("ISO-8859-1");
        }
        write("text", archive(chunks));
    }

    // ---- sprites: palettes (ARGB 4444, colour 0 clear), then frames of palette-index pixels
    // a frame: width, height, x and y offset from the drawing point, fill colour index
    static byte[] sprite(int colour, int palettes, int[][] frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: the palette count and the 4 colours each palette holds.
        out.write(palettes);
        out.write(4);
        for (int p = 0; p < palettes; p++) {
            // Palette 0 is the base colour, 1 a lighter one with every channel's top bit set, and
            // palettes above 2 shift the base by 0x123 per step, wrapped to 12 bits; e.g. 0xa44
            // gives 0xdad at p 3.
            int c = p == 1 ? colour | 0x888 : p == 2 ? colour & 0xf00 | 0xf00 : colour;
            if (p > 2) {
                c = colour + 0x123 * p & 0xfff;
            }
            u16(out, 0);
            // Index 1 is the colour at half strength, index 2 the colour itself and index 3 opaque
            // white, each with full alpha in the top nibble.
            u16(out, 0xf000 | (c >> 1) & 0x777);
            u16(out, 0xf000 | c);
            u16(out, 0xffff);
        }
        // One byte for the frame count, then width, height and the two offsets of each frame as
        // single bytes, negative offsets as two's complement.
        out.write(frames.length);
        for (int[] f : frames) {
            for (int i = 0; i < 4; i++) {
                out.write(f[i]);
            }
        }
        for (int[] f : frames) {
            for (int y = 0; y < f[1]; y++) {
                for (int x = 0; x < f[0]; x++) {
                    // Pixels go row by row, one palette index per byte: index 1 on the frame's
                    // border and the frame's fifth value, or 2 if it has none, inside.
                    out.write(x == 0 || y == 0 || x == f[0] - 1 || y == f[1] - 1 ? 1 : f.length > 4 ? f[4] : 2);
                }
            }
        }
        return out.toByteArray();
    }

    static int[][] boxes(int count, int width, int height, int x, int y) {
        int[][] frames = new int[count][];
        for (int i = 0; i < count; i++) {
            // The fill index alternates between 2 and 3, so neighbouring frames of a box animation
            // differ.
            frames[i] = new int[]{width, height, x, y, 2 + (i & 1)};
        }
        return frames;
    }

    // stand, walk, walk, crouch, shoot, jump, hurt, down, and the lives icon
    static int[][] walker(int count) {
        // Needs at least 9 frames, since frames 1, 3, 4, 5, 7 and 8 are replaced; every other
        // frame stays a 20 by 56 box standing on the drawing point.
        int[][] frames = boxes(count, 20, 56, -10, -56);
        frames[1] = new int[]{22, 54, -11, -54};
        frames[3] = new int[]{20, 28, -10, -28};
        frames[4] = new int[]{30, 56, -10, -56, 3};
        frames[5] = new int[]{20, 48, -10, -56};
        frames[7] = new int[]{48, 14, -24, -14};
        frames[8] = new int[]{16, 16, 0, 0};
        return frames;
    }

    static void sprites() throws Exception {
        byte[][] chunks = new byte[25][];
        for (int i = 0; i < 25; i++) {
            // All 25 slots get an 8 by 8 box first, so every sprite index the game reads has data
            // even when it is not replaced below.
            chunks[i] = sprite(0x888, 3, boxes(1, 8, 8, 0, 0));
        }
        chunks[1] = sprite(0xf80, 3, boxes(2, 24, 24, -12, -24));
        chunks[3] = sprite(0x864, 3, new int[][]{{24, 8, -12, -8}, {24, 96, -12, -96}});
        chunks[4] = sprite(0x446, 3, new int[][]{{16, 16, -8, -72}, {16, 16, -8, -72, 3}});
        chunks[5] = sprite(0x0cc, 3, boxes(1, 20, 20, -10, -20));
        chunks[7] = sprite(0x0f0, 3, boxes(1, 20, 20, -10, -20));
        chunks[8] = sprite(0xff8, 3, boxes(8, 40, 24, 0, 0));
        chunks[9] = sprite(0xcc4, 3, boxes(12, 10, 10, 0, 0));
        chunks[11] = sprite(0x999, 3, boxes(4, 24, 12, 0, 0));
        chunks[12] = sprite(0x68c, 3, boxes(3, 24, 24, 0, 0));
        chunks[13] = sprite(0xc86, 3, boxes(5, 34, 40, 0, -40));
        chunks[14] = sprite(0x8a8, 3, walker(9));
        chunks[15] = sprite(0xf44, 3, boxes(3, 16, 16, 0, 0));
        chunks[16] = sprite(0x808, 3, walker(44));
        chunks[17] = sprite(0xaa0, 3, new int[][]{{12, 20, -6, -40}, {12, 20, -6, -40, 3}});
        chunks[18] = sprite(0x0a0, 3, boxes(1, 24, 12, -12, -12));
        chunks[19] = sprite(0x48c, 3, boxes(1, 60, 40, 0, 0));
        chunks[20] = sprite(0x468, 3, boxes(1, 90, 60, 0, 0));
        chunks[21] = sprite(0x846, 3, boxes(1, 64, 90, 0, 0));
        chunks[22] = sprite(0x684, 3, boxes(1, 140, 60, 0, 0));
        chunks[23] = sprite(0x864, 3, boxes(1, 64, 80, 0, 0));
        chunks[24] = sprite(0xcc8, 3, boxes(1, 90, 20, 0, 0));
        write("s", archive(chunks));
        write("XIII", archive(new byte[][]{sprite(0x36c, 3, walker(9))}));
        write("jones", archive(new byte[][]{sprite(0x6a4, 3, walker(9))}));
        // This sprite has 6 palettes, so it also gets palettes 3 to 5 from the 0x123 steps.
        write("SPAD", archive(new byte[][]{sprite(0xa44, 6, walker(9))}));
        write("killer", archive(new byte[][]{sprite(0x444, 3, walker(9))}));
    }

    // ---- /l and /tilesetN.img: maps, collision cells, palettes and tile images
    static final int[] PITS = {24, 0, 0, 38, 0, 0, 0};

    static void levels() throws Exception {
        // Chunks 0 to 6 are the first map layer of each chapter, 7 to 13 the second, 14 to 19 the
        // collision cells of the six tilesets and 20 to 31 twelve palettes.
        byte[][] chunks = new byte[32][];
        for (int c = 0; c < 7; c++) {
            byte[] a = new byte[2 + W * H];
            byte[] b = new byte[2 + W * H];
            a[0] = b[0] = W;
            a[1] = b[1] = H;
            for (int i = 2; i < a.length; i++) {
                int x = (i - 2) % W;
                int y = (i - 2) / W;
                // Rows 8 and 9 and the first and last columns are ground and walls, alternating
                // tiles 1 and 2; -1 marks an empty cell.
                a[i] = (byte) (y >= 8 || x == 0 || x == W - 1 ? 1 + (x + y) % 2 : -1);
                b[i] = -1;
            }
            // Each map has a four-tile ledge in row 5, columns 30 to 33, and the second layer
            // holds a single tile above it.
            a[2 + 5 * W + 30] = a[2 + 5 * W + 31] = a[2 + 5 * W + 32] = a[2 + 5 * W + 33] = 3;
            b[2 + 4 * W + 31] = 1;
            if (PITS[c] != 0) {
                // The pit clears both ground rows in its column and the next, so there is nothing
                // under the agent there.
                for (int y = 8; y < H; y++) {
                    a[2 + y * W + PITS[c]] = a[2 + y * W + PITS[c] + 1] = -1;
                }
            }
            if (c == 0) {
                // a block the agent jumps over and shots don't pass
                a[2 + 6 * W + 16] = a[2 + 6 * W + 17] = a[2 + 7 * W + 16] = a[2 + 7 * W + 17] = 2;
            }
            if (c == 3) {
                // the hazard turns between these
                a[2 + 7 * W + 14] = a[2 + 7 * W + 22] = 2;
            }
            chunks[c] = a;
            chunks[7 + c] = b;
        }
        for (int t = 0; t < 6; t++) {
            // two by two cells a 32 px tile, rows of 8 cells: tile 0 empty, the others solid
            chunks[14 + t] = new byte[8 * 14];
            for (int i = 0; i < chunks[14 + t].length; i++) {
                chunks[14 + t][i] = (byte) ((i / 8 / 2) * 4 + (i % 8) / 2 == 0 ? 0 : 1);
            }
            tileset(t);
        }
        for (int p = 0; p < 12; p++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0);
            // The same two bytes, 0 and 9, begin each of the twelve palettes, followed by 8
            // colours.
            out.write(9);
            int[] colours = colours(p);
            for (int i = 0; i < 8; i++) {
                u16(out, colours[i]);
            }
            chunks[20 + p] = out.toByteArray();
        }
        write("l", archive(chunks));
    }

    // colour 0 the empty tile, 1-3 fills, 4-6 their darker edges, 7 magenta (clear)
    static int[] colours(int scheme) {
        int[] base = {0x964, 0x79b, 0xbb7, 0x6a6, 0xa66, 0x777, 0x58c, 0xc96, 0x8c8, 0x99c, 0x555, 0xa8a};
        int[] colours = new int[8];
        // Colour 0 is the scheme's base colour at a quarter of its strength.
        colours[0] = 0xf000 | base[scheme] >> 2 & 0x333;
        for (int i = 1; i <= 3; i++) {
            // Fills 1 to 3 take the base colours 5, 10 and 15 places on (mod 12), e.g. 5, 10 and 3
            // for scheme 0; colours 4 to 6 are the same at half strength.
            int c = base[(scheme + i * 5) % 12];
            colours[i] = 0xf000 | c;
            colours[i + 3] = 0xf000 | (c >> 1) & 0x777;
        }
        colours[7] = 0xff0f;
        return colours;
    }

    static void tileset(int t) throws Exception {
        ByteArrayOutputStream rle = new ByteArrayOutputStream();
        // 28 tiles, one for each tile of the collision grid; tile 0 is all colour 0, and the
        // others use fill 1 + tile % 3 with edge fill + 3, the matching darker colour.
        for (int tile = 0; tile < 28; tile++) {
            int fill = tile == 0 ? 0 : 1 + tile % 3;
            int edge = tile == 0 ? 0 : fill + 3;
            for (int y = 0; y < 32; y++) {
                // A byte of 128 + n followed by an index is a run of n pixels; other bytes are
                // single pixels, so every row is 32 pixels, e.g. edge, 30 fill, edge.
                if (y == 0 || y == 31) {
                    rle.write(128 + 32);
                    rle.write(edge);
                } else {
                    rle.write(edge);
                    rle.write(128 + 30);
                    rle.write(fill);
                    rle.write(edge);
                }
            }
        }
        byte[] packed = rle.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header starts with the packed length so the loader knows how many bytes follow the 8
        // colours.
        u16(out, packed.length);
        u16(out, 128);
        u16(out, 224);
        u16(out, 8);
        // Tileset t uses palette scheme 2t, so the six tilesets use the even schemes 0 to 10.
        for (int c : colours(t * 2)) {
            u16(out, c);
        }
        out.write(packed, 0, packed.length);
        write("tileset" + t + ".img", out.toByteArray());
    }

    // ---- /scripts: records of u8 count then u16 big-endian command, x, y, spawnParams[0..12]
    static final int[][][] SCRIPTS = {
        {{100, 1, 0}, {0, 24, 128}, {22, 64, 128, 1, 0, 20}, {40, 96, 128}, {10, 120, 128, 0, 0, 1}, {11, 176, 128},
            {1, 320, 128, 0, 9999, 15, 15, 0, 1, 0}, {1, 560, 128, 0, 9999, 15, 15, 1, 1, 1}, {10, 720, 128, 0, 0, 500}},
        {{100, 1, 0}, {0, 24, 128}, {2, 48, 128, 0, 2}, {10, 100, 128, 0, 0, 750}, {10, 160, 128, 0, 0, 700},
            {10, 200, 128, 0, 0, 2}, {50, 260, 128, 0, 9999, 2001}, {20, 300, 128, 0, 1}, {1, 360, 128, 0, 9999, 15, 15, 0, 1, 2},
            {10, 720, 128, 0, 0, 500}},
        {{100, 1, 0}, {0, 24, 128}, {12, 100, 96, 0, 2}, {10, 120, 128, 0, 0, 1002}, {10, 130, 128, 0, 0, 602},
            {23, 200, 128, 1, 0, 10}, {10, 300, 128, 0, 0, 600}, {10, 310, 128, 0, 0, 2002}, {10, 320, 128, 0, 0, 1},
            {1, 400, 128, 2003, 9999, 15, 15, 0, 1, 3}, {20, 460, 128, 0, 3}, {10, 720, 128, 0, 0, 500}},
        {{100, 1, 0}, {0, 24, 128}, {10, 120, 128, 0, 0, 3050}, {5, 150, 128, 0, 0, 0, 0, 0, 1}, {5, 180, 128, 0, 0, 0, 0, 0, 1},
            {1000, 200, 128, 0, 4}, {10, 200, 128, 0, 0, 1004}, {10, 260, 128, 0, 0, 4004}, {6, 290, 128, 0, 0, 0, 1},
            {21, 420, 128, 0, 0, 3023}, {10, 720, 128, 0, 0, 500}},
        {{100, 1, 0}, {0, 24, 128}, {10, 60, 128, 0, 0, 620}, {10, 100, 128, 0, 0, 650}, {10, 140, 128, 0, 0, 651},
            {10, 180, 128, 0, 0, 3611}, {13, 340, 128, 0, 0, 1}, {10, 380, 128, 0, 0, 3012}, {7, 460, 128, 0, 9999, 30, 15, 1, 1, 4},
            {10, 560, 128, 0, 0, 3610}, {10, 720, 128, 0, 0, 500}},
        {{100, 1, 0}, {0, 24, 128}, {2, 48, 128, 0, 2}, {10, 24, 128, 0, 0, 3018}, {1, 110, 128, 3019, 9999, 10, 15, 0, 1, 2},
            {10, 170, 128, 0, 0, 750}, {10, 200, 128, 0, 0, 3015}, {10, 220, 128, 0, 0, 700},
            {10, 240, 128, 0, 0, 1}, {1, 690, 128, 0, 9999, 15, 15, 0, 1, 3}, {1, 740, 128, 0, 9999, 15, 15, 0, 1, 3}, {10, 720, 128, 0, 0, 500}},
        {{100, 1, 0}, {0, 24, 128}, {10, 120, 128, 0, 0, 1}, {10, 250, 128, 0, 0, 3500}, {10, 300, 128, 0, 0, 3502},
            {10, 340, 128, 0, 0, 3506}, {3, 420, 128, 35, 9999, 0, 10, 0, 0}, {10, 720, 128, 0, 0, 500}}};

    static void scripts() throws Exception {
        byte[][] chunks = new byte[7][];
        for (int c = 0; c < 7; c++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int[] record : SCRIPTS[c]) {
                // The count byte is the number of values in the record, so records of any length
                // can follow each other with no separator; e.g. {100, 1, 0} becomes 03 00 64 00 01
                // 00 00.
                out.write(record.length);
                for (int value : record) {
                    out.write(value >> 8);
                    out.write(value);
                }
            }
            chunks[c] = out.toByteArray();
        }
        write("scripts", archive(chunks));
    }

    // ---- sounds: silent MIDI files and short silent WAV files
    static void sounds() throws Exception {
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xff, 0x2f, 0};
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        int samples = 800;
        wav.write("RIFF".getBytes(), 0, 4);
        // The standard 44-byte RIFF header as little-endian 32-bit words; 36 + samples is the RIFF
        // size, the header after its first 8 bytes plus the data.
        int[] header = {36 + samples, 0x45564157, 0x20746d66, 16, 0x00010001, 8000, 8000, 0x00080001, 0x61746164, samples};
        for (int value : header) {
            for (int b = 0; b < 32; b += 8) {
                wav.write(value >> b);
            }
        }
        // Every sample byte is 128, the midpoint of the unsigned 8-bit range, so the sound is
        // silent.
        for (int i = 0; i < samples; i++) {
            wav.write(128);
        }
        // Files 0 to 13: 7.wav, 8.wav and 9.wav get the WAV bytes and all the others the same MIDI
        // bytes; StartTest later cuts 7.wav down to its header.
        for (int i = 0; i < 14; i++) {
            write(i + (i >= 7 && i <= 9 ? ".wav" : ".mid"), i >= 7 && i <= 9 ? wav.toByteArray() : midi);
        }
    }
}
