/*
 * Checks ResourceUtils' static helpers inside the running emulator. The three palette changes must
 * yield PNG data that still decodes to the expected pixels, the string helpers must round-trip,
 * and record writes must pad the store and recreate it after deletion.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// ResourceUtils: palette changes on PNG data, the string helpers and the record store.
public class ResourceUtilsTest {
    @BeforeClass
    public static void start() throws Exception {
        // Started so that the emulator's MIDP runtime backs the Image, the font and the record
        // store used here.
        HeroHarness.start();
    }

    // an 8x8 indexed PNG with 64 colours: its PLTE length, 192, has a byte of 0x80 or more
    static byte[] palettePng() throws Exception {
        byte[] r = new byte[64], g = new byte[64], b = new byte[64];
        for (int i = 0; i < 64; i++) {
            // Colour i is (4i, 255 - 4i, 2i), so index 0 is pure green (0, 255, 0) and index 1 is
            // (4, 251, 2).
            r[i] = (byte) (i * 4);
            g[i] = (byte) (255 - i * 4);
            b[i] = (byte) (i * 2);
        }
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 64, r, g, b));
        for (int i = 0; i < 64; i++) {
            // Pixel i holds index i, so row 0 shows indices 0 to 7 in order.
            image.getRaster().setSample(i % 8, i / 8, 0, i);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static int pixel(Image image, int x) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, 0, 1, 1);
        // The mask drops alpha so that only RGB is compared.
        return argb[0] & 0xFFFFFF;
    }

    @Test
    public void paletteChangesKeepAPngThatDecodes() throws Exception {
        Image gray = ResourceUtils.toGrayscaleImage(palettePng());
        assertEquals(8, gray.getWidth());
        int p = pixel(gray, 1);
        // Gray means the three channels are equal; nonzero rules out a blank result.
        assertTrue(p != 0 && (p >> 16) == (p & 0xFF) && (p >> 8 & 0xFF) == (p & 0xFF));
        // Adjusting index 0 by 40 gives red and blue 0 + 40 = 0x28, while green stays at 255, the
        // channel's maximum.
        assertEquals(0x28FF28, pixel(ResourceUtils.createAdjustedImage(palettePng(), 40), 0));
        // The colour (4, 251, 2) is index 1, so pixel 1 must come out as the replacement 0x123456.
        assertEquals(0x123456, pixel(ResourceUtils.createRecoloredImage(palettePng(), (byte) 4, (byte) 251, (byte) 2,
            (byte) 0x12, (byte) 0x34, (byte) 0x56), 1));
    }

    @Test
    public void stringsSplitWrapAndJoin() {
        // Two separators in a row give an empty piece, which joinStrings puts back.
        assertArrayEquals(new String[]{"a", "", "b"}, ResourceUtils.splitString("a\n\nb", '\n'));
        assertEquals("a\n\nb", ResourceUtils.joinStrings(new String[]{"a", "", "b"}, '\n'));
        int width = GameCanvas.font.charWidth('一') * 2;
        // A width of two characters wraps five characters into lines of 2, 2 and 1.
        assertArrayEquals(new String[]{"一二", "三四", "五"}, ResourceUtils.wrapText(GameCanvas.font, "一二三四五", width));
    }

    @Test
    public void writingPastTheLastRecordPadsTheRecordsBetween() throws Exception {
        ResourceUtils.openRecordStore();
        try {
            // Taking at least 12 keeps the write past the store's current end.
            int last = Math.max(12, ResourceUtils.recordStore.getNumRecords());
            ResourceUtils.writeRecord(last + 3, new byte[]{7});
            assertEquals(last + 3, ResourceUtils.recordStore.getNumRecords());
            byte[] between = ResourceUtils.readRecord(last + 2);
            // The record in between may read as either null or empty.
            assertTrue(between == null || between.length == 0);
            assertArrayEquals(new byte[]{7}, ResourceUtils.readRecord(last + 3));
        } finally {
            ResourceUtils.closeRecordStore();
        }
    }

    @Test
    public void aDeletedStoreIsMadeAgainWhenOpened() {
        ResourceUtils.openRecordStore();
        ResourceUtils.closeRecordStore();
        // After deletion, openRecordStore must create the store again before the write and read.
        ResourceUtils.deleteRecordStore();
        ResourceUtils.openRecordStore();
        try {
            ResourceUtils.writeRecord(1, new byte[]{5});
            assertArrayEquals(new byte[]{5}, ResourceUtils.readRecord(1));
        } finally {
            ResourceUtils.closeRecordStore();
        }
    }
}
