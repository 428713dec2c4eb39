/*
 * Static helpers for bundled resources, image palettes, text and a single record store. The
 * palette tools take raw image bytes, locate the chunk tagged by paletteTag and rewrite its colour
 * triples in place. They then recompute the four checksum bytes after the chunk with updateCrc and
 * decode the bytes as an Image. The record helpers share the static recordStore handle, so
 * openRecordStore must run before readRecord or writeRecord, and closeRecordStore after.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

//资源、图片与记录存储工具
public final class ResourceUtils {

    public static final byte[] paletteTag = new byte[]{80, 76, 84, 69};//调色板
    /**
     * Built lazily by updateCrc and dropped by clearCrcTable to free memory.
     */
    public static int[] crcTable;
    /**
     * Shared handle for all the record helpers; it is volatile so a store opened on one thread is
     * seen by others.
     */
    public static volatile RecordStore recordStore = null;//记录存储

    /**
     * Reads exactly length bytes with readFully. On any failure, including a missing resource, the
     * error is logged and the allocated buffer is still returned, possibly unfilled, so callers do
     * not get null.
     */
    public static final byte[] readResource(String path, int length) {
        InputStream is;
        byte[] buffer = null;
        try {
            is = "Hero".getClass().getResourceAsStream(path);
            buffer = new byte[length];
            new DataInputStream(is).readFully(buffer);
            is.close();
        } catch (Exception e) {
            GameCanvas.logError(e);
        }
        return buffer;
    }

    public static final Image cropImage(Image src, int x, int y, int width, int height, int transform) {
        return Image.createImage(src, x, y, width, height, transform);
    }

    public static final Image createDirectImage(int width, int height, int argb) {
        return DirectUtils.createImage(width, height, argb);
    }

    //黑白图片
    public static final Image toGrayscaleImage(byte[] imageData) {
        // Each palette entry becomes the integer mean of its three bytes; for example, (90, 120,
        // 150) becomes 120 in all three channels.
        int[] paletteIndex = findPaletteChunk(imageData);
        for (int i = paletteIndex[0] + 4; i < paletteIndex[1]; i += 3) {
            byte grayLevel = (byte) (((imageData[i] & 0XFF) + (imageData[i + 1] & 0XFF) + (imageData[i + 2] & 0XFF)) / 3);

            imageData[i + 2] = grayLevel;
            imageData[i + 1] = grayLevel;
            imageData[i] = grayLevel;
        }
        updateCrc(imageData, paletteIndex[0], paletteIndex[1]);
        return Image.createImage(imageData, 0, imageData.length);
    }

    //参数化图像
    public static final Image createAdjustedImage(byte[] imageData, int delta) {
        // The same array is changed in place and then decoded.
        byte[] adjustedData = adjustBrightness(imageData, delta);
        return Image.createImage(adjustedData, 0, adjustedData.length);
    }

    public static final byte[] adjustBrightness(byte[] imageData, int delta) {
        int[] paletteIndex = findPaletteChunk(imageData);
        // Every byte of the chunk data is shifted by delta and clamped to 0..255. For example, 230
        // with delta 40 gives 255, and 20 with delta -50 gives 0.
        for (int i = paletteIndex[0] + 4; i < paletteIndex[1]; i++) {
            int adjusted = (imageData[i] & 0XFF) + delta;
            if (adjusted < 0) {
                imageData[i] = 0;
            } else if (adjusted > 255) {
                imageData[i] = (byte) -1;
            } else {
                imageData[i] = (byte) adjusted;
            }
        }
        updateCrc(imageData, paletteIndex[0], paletteIndex[1]);
        return imageData;
    }

    //参数化颜色图
    public static final Image createRecoloredImage(byte[] imageData, byte r1, byte g1, byte b1, byte r2, byte g2, byte b2) {
        byte[] data = replaceFirstColor(imageData, r1, g1, b1, r2, g2, b2);
        return Image.createImage(data, 0, data.length);
    }

    //替换调色板颜色
    public static final Image createPaletteSwappedImage(byte[] imageData, byte[] fromPalette, byte[] toPalette) {
        byte[] data = swapPaletteColors(imageData, fromPalette, toPalette);
        return Image.createImage(data, 0, data.length);
    }

    private static byte[] replaceFirstColor(byte[] imageData, byte r1, byte g1, byte b1, byte r2, byte g2, byte b2) {
        int[] paletteIndex = findPaletteChunk(imageData);
        int k = paletteIndex[0] + 4;
        // Scans triples from just after the tag. Only the first matching colour is replaced, and
        // the checksum is recomputed whether or not a match was found.
        while (k < paletteIndex[1]) {             //比较RGB颜色值
            if (imageData[k] == r1 && imageData[k + 1] == g1 && imageData[k + 2] == b1) {
                imageData[k] = r2;
                imageData[k + 1] = g2;
                imageData[k + 2] = b2;
                break;
            }
            k += 3;
        }

        updateCrc(imageData, paletteIndex[0], paletteIndex[1]);		//更新调色板块的CRC

        return imageData;
    }

    public static final byte[] swapPaletteColors(byte[] imageData, byte[] fromPalette, byte[] toPalette) {
        int[] paletteIndex = findPaletteChunk(imageData);
        // fromPalette and toPalette are parallel arrays of RGB triples. Each palette entry takes
        // the replacement paired with the first triple it matches, and the break stops a replaced
        // entry from being matched again against later triples.
        int m = fromPalette.length;
        for (int i = paletteIndex[0] + 4; i < paletteIndex[1]; i += 3) {
            for (int j = 0; j < m; j += 3) {
                if (imageData[i] == fromPalette[j] && imageData[i + 1] == fromPalette[j + 1] && imageData[i + 2] == fromPalette[j + 2]) {
                    imageData[i] = toPalette[j];
                    imageData[i + 1] = toPalette[j + 1];
                    imageData[i + 2] = toPalette[j + 2];
                    break;
                }
            }
        }

        updateCrc(imageData, paletteIndex[0], paletteIndex[1]);
        return imageData;
    }

    /**
     * Returns {tag index, end of chunk data}. The search starts at byte 37 and reads the chunk
     * length from the four big-endian bytes before the tag. For example, a tag at 40 with length 6
     * gives {40, 50}, so the colour bytes run from 44 to 49. If no tag is found, both values stay
     * 0.
     */
    private static final int[] findPaletteChunk(byte[] imageData) {
        int m = imageData.length;
        int[] paletteIndex = new int[2];
        for (int i = 37; i < m; i++) {
            if (imageData[i] == paletteTag[0] && imageData[i + 1] == paletteTag[1] && imageData[i + 2] == paletteTag[2] && imageData[i + 3] == paletteTag[3]) {
                paletteIndex[0] = i;
                paletteIndex[1] =  paletteIndex[0] + 4 + ((imageData[i - 4] & 0XFF) << 24) + ((imageData[i - 3] & 0XFF) << 16) + ((imageData[i - 2] & 0XFF) << 8) + (imageData[i - 1] & 0XFF);
                break;
            }
        }
        return paletteIndex;
    }

    private static final void updateCrc(byte[] imageData, int startIndex, int endIndex) {
        // The checksum covers the tag bytes and the data, from startIndex up to endIndex. It is
        // written big-endian into the four bytes at endIndex, right after the data.
        int crc = -1;		//比较计算CRC数据，并写入缓存
        // The 256-entry lookup table is built on first use from the constant below, processing
        // each byte value bit by bit.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) == 1) {
                        c = -306674912 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                    crcTable[n] = c;
                }
            }
        }
        for (int i = startIndex; i < endIndex; i++) {
            // Table-driven update one byte at a time, starting from all ones and inverted at the
            // end.
            crc = crcTable[(crc ^ imageData[i]) & 0XFF] ^ crc >>> 8;
        }
        crc = ~crc;
        imageData[endIndex] = (byte) (crc >>> 24);
        imageData[endIndex + 1] = (byte) (crc >>> 16);
        imageData[endIndex + 2] = (byte) (crc >>> 8);
        imageData[endIndex + 3] = (byte) crc;
    }

    /**
     * The next updateCrc call rebuilds the table automatically.
     */
    public static final void clearCrcTable() {
        crcTable = null;
        System.gc();
    }

    //读取文本
    public static final String[] readStringLines(String path, long startPosition, int length) {
        String[] data = new String[length];
        StringBuffer stringBuffer = new StringBuffer();
        try {
            DataInputStream stream = new DataInputStream("Hero".getClass().getResourceAsStream(path));
            // The first two bytes are always skipped, then startPosition more bytes.
            stream.skip(2L + startPosition);
            int index = 0;
            byte[] b = new byte[2];
            int len;
            while ((len = stream.read(b)) == 2) {
                // Each character is two bytes, low byte first; for example, bytes 0x41 then 0x00
                // give 'A'.
                char charValue = (char) ((b[1] << 8 & 0XFF00) + (b[0] & 0XFF));
                if (charValue == '\n') {
                    data[index] = stringBuffer.toString();
                    stringBuffer.delete(0, stringBuffer.length());
                    // Stops after length lines; entries stay null if the resource has fewer lines.
                    if (++index == length) {
                        break;
                    }
                    continue;
                }
                stringBuffer.append(charValue);
            }
            if (stringBuffer.length() > 0) {//最后一行没有换行符
                data[index] = stringBuffer.toString();
            }
            stream.close();
        } catch (IOException e) {
            GameCanvas.logError(e);
        }
        return data;
    }

    //拆解字符串
    public static final String[] splitString(String src, char separator) {
        // Empty pieces are kept: "a,,b" split on ',' gives {"a", "", "b"}, and a trailing
        // separator adds a final empty string. A null source returns null.
        if (src == null) {
            return null;
        }
        Vector vector = new Vector();
        int m = src.length();
        int startIndex = 0;
        for (int i = 0; i < m; i++) {
            if (src.charAt(i) == separator) {
                vector.addElement(src.substring(startIndex, i));
                startIndex = i + 1;
            }

        }
        vector.addElement(src.substring(startIndex, m));

        String[] data = new String[m = vector.size()];
        for (int i = 0; i < m; i++) {
            data[i] = (String) vector.elementAt(i);
        }
        return data;
    }

    //换行字符串
    public static final String[] wrapText(Font font, String src, int lineWidth) {
        char[] charArray = src.toCharArray();
        int m = charArray.length;
        int len = 0;
        int startIndex = 0;
        Vector vector = new Vector(1);
        StringBuffer stringBuffer = new StringBuffer();
        // Greedy wrap by pixel width: the character that would push the line past lineWidth starts
        // the next line, whose width begins at that character's width. An empty source yields one
        // empty line.
        for (int i = 0; i < m; i++) {
            int charWidth = font.charWidth(charArray[i]);
            len += charWidth;
            if (len > lineWidth) {
                vector.addElement(stringBuffer.toString());
                stringBuffer.delete(0, stringBuffer.length());
                len = charWidth;
            }
            stringBuffer.append(charArray[i]);
        }
        vector.addElement(stringBuffer.toString());
        String[] data = new String[m = vector.size()];
        for (int i = 0; i < m; i++) {
            data[i] = (String) vector.elementAt(i);
        }
        return data;
    }

    //将一个String数组的所有内容以给定的连接分隔符组成一个字符串
    public static final String joinStrings(String[] srcArray, char separator) {
        StringBuffer stringBuffer = new StringBuffer();
        int m = srcArray.length;
        // Puts the separator between items; for example, {"a", "b"} with ',' gives "a,b".
        stringBuffer.append(srcArray[0]);
        for (int i = 1; i < m; i++) {
            stringBuffer.append(separator);
            stringBuffer.append(srcArray[i]);
        }
        return stringBuffer.toString();
    }

    //删除记录
    public static final void deleteRecordStore() {
        try {
            // A missing store and other store errors are ignored.
            RecordStore.deleteRecordStore("ahv1");
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }

    //打开记录
    public static final void openRecordStore() {
        try {
            // First opens an existing store without creating it. Only a missing store clears the
            // handle, so a full or other error leaves recordStore as it was, and the create step
            // below runs only if it is null.
            recordStore = RecordStore.openRecordStore("ahv1", false);
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
            recordStore = null;//已删除：不留关闭的旧句柄，下面重新创建
        } catch (RecordStoreException e) {
        }

        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore("ahv1", true);
            } catch (RecordStoreFullException e) {
                GameCanvas.logError(e);
            } catch (RecordStoreNotFoundException e) {
                GameCanvas.logError(e);
            } catch (RecordStoreException e) {
                GameCanvas.logError(e);
            }

        }

    }

    //关闭记录
    public static final void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
            System.gc();
        } catch (RecordStoreNotOpenException e) {
            GameCanvas.logError(e);
        } catch (RecordStoreException e) {
            GameCanvas.logError(e);
        }
    }

    //读取记录
    public static final byte[] readRecord(int id) {
        try {
            // Returns null after logging if the store is not open or the id is invalid.
            return recordStore.getRecord(id);
        } catch (RecordStoreNotOpenException e) {
            GameCanvas.logError(e);
        } catch (InvalidRecordIDException e) {
            GameCanvas.logError(e);
        } catch (RecordStoreException e) {
            GameCanvas.logError(e);
        }

        return null;
    }

    //写入记录
    public static final void writeRecord(int id, byte[] data) {
        try {
            int nums;
            // If the store holds fewer records than id, empty records pad the gap so the data
            // lands at id, assuming ids were issued 1, 2, 3 with none deleted. For example, with 1
            // record and id 3, one empty record (id 2) is added, then the data (id 3). Otherwise
            // the existing record at id is overwritten.
            if ((nums = recordStore.getNumRecords()) < id) {
                for (int i = nums; i < id - 1; i++) {
                    recordStore.addRecord(null, 0, 0);
                }
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(id, data, 0, data.length);
            }
        } catch (RecordStoreNotOpenException e) {
            GameCanvas.logError(e);
        } catch (RecordStoreFullException e) {
            GameCanvas.logError(e);
        } catch (RecordStoreException e) {
            GameCanvas.logError(e);
        }
    }
}
