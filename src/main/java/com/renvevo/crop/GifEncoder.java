/*
 * Turns one Android bitmap into a complete single-image GIF89a byte stream. start keeps the stream
 * and writes the signature. addFrame splits the pixels into r, g, b bytes, builds the palette with
 * ColorQuantizer, writes the screen descriptor, palette and image descriptor, and then copies out
 * in sub-blocks what compress produced. compress maps each pixel to its nearest palette index and
 * LZW-codes the indices through writeCode, which shares bitBuffer, bitCount and codeSize with it.
 * addFrame also writes the screen descriptor, so the calls go start, one addFrame, finish.
 */
package com.renvevo.crop;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes one bitmap as a GIF89a picture: start, addFrame, finish. The 256-colour palette comes
 * from ColorQuantizer, and the pixels are LZW-compressed as the GIF89a specification says.
 */
public class GifEncoder
{
    private static final int MIN_CODE_SIZE = 8;
    /**
     * CLEAR is 256 and END 257, the two codes right after the 256 single-index codes, so new
     * strings start at 258.
     */
    private static final int CLEAR = 1 << MIN_CODE_SIZE;
    private static final int END = CLEAR + 1;
    /**
     * 4096 codes are all that 12 bits can name, and 12 bits is GIF's widest code.
     */
    private static final int MAX_CODES = 4096;

    private OutputStream out;
    private int sample = 10;
    /**
     * State of the bit writer: the pending bits, how many there are, and the width of the next
     * code.
     */
    private int bitBuffer, bitCount, codeSize;
    /**
     * Holds the compressed bytes of the current image; compress makes it anew and addFrame reads
     * it back.
     */
    private ByteArrayOutputStream data;

    /**
     * ColorQuantizer's sample factor: 1 is best and slowest; below 1 counts as 1.
     */
    public void setQuality(int quality)
    {
        sample = Math.max(quality, 1);
    }

    public void start(OutputStream os) throws IOException
    {
        out = os;
        out.write("GIF89a".getBytes("US-ASCII"));
    }

    public void addFrame(Bitmap image) throws IOException
    {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getPixels(argb, 0, w, 0, 0, w, h);

        // Three bytes a pixel, r, g, b: the order findNearest takes and the palette comes in.
        byte[] rgb = new byte[argb.length * 3];
        for (int i = 0; i < argb.length; i++) {
            // Each byte cast keeps only the low 8 bits of its shift, so red, green and blue come
            // out and alpha is dropped.
            rgb[i * 3] = (byte)(argb[i] >> 16);
            rgb[i * 3 + 1] = (byte)(argb[i] >> 8);
            rgb[i * 3 + 2] = (byte)argb[i];
        }
        ColorQuantizer quantizer = new ColorQuantizer(rgb, rgb.length, sample);
        byte[] palette = quantizer.quantize();

        // Logical screen descriptor: global table of 256 colours (flags 0xF7), background 0.
        writeShort(w);
        writeShort(h);
        // 0xF7 is 1111 0111: a global table, 8-bit colour resolution, unsorted, and size field 7
        // for 2^(7+1) = 256 entries, so palette must be 768 bytes for the following blocks to line
        // up.
        out.write(0xF7);
        out.write(0);
        // A pixel aspect ratio of 0 means no aspect information.
        out.write(0);
        out.write(palette);

        // Image descriptor: the whole screen, no local table, not interlaced.
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(w);
        writeShort(h);
        out.write(0);

        // From this minimum code size the decoder derives CLEAR, END and the first 9-bit code
        // width.
        out.write(MIN_CODE_SIZE);
        compress(quantizer, rgb);
        byte[] bytes = data.toByteArray();
        // A data sub-block carries at most 255 bytes after its length byte, so 600 compressed
        // bytes go out as 255, 255 and 90.
        for (int off = 0; off < bytes.length; off += 255) {
            int len = Math.min(255, bytes.length - off);
            out.write(len);
            out.write(bytes, off, len);
        }
        // A zero-length sub-block ends the image data.
        out.write(0);
    }

    public void finish() throws IOException
    {
        // 0x3B is the GIF trailer, which closes the stream.
        out.write(0x3B);
        out.flush();
    }

    // Variable-length-code LZW: codes start one bit wider than MIN_CODE_SIZE and grow up to 12
    // bits; a full table is cleared.
    private void compress(ColorQuantizer quantizer, byte[] rgb)
    {
        data = new ByteArrayOutputStream();
        bitBuffer = 0;
        bitCount = 0;
        codeSize = MIN_CODE_SIZE + 1;
        // Each key packs a code of at most 12 bits above an 8-bit index, so every
        // string-plus-index pair gets its own key as long as findNearest returns 0 to 255.
        HashMap<Integer, Integer> table = new HashMap<Integer, Integer>();
        int next = END + 1;

        writeCode(CLEAR);
        // A prefix of -1 means no string has started yet, so an image of 0 pixels emits only CLEAR
        // and END.
        int prefix = -1;
        for (int i = 0; i < rgb.length; i += 3) {
            int k = quantizer.findNearest(rgb[i] & 0xff, rgb[i + 1] & 0xff, rgb[i + 2] & 0xff);
            if (prefix < 0) {
                prefix = k;
                continue;
            }
            // A hit extends the current string and emits nothing.
            Integer code = table.get((prefix << 8) | k);
            if (code != null) {
                prefix = code;
                continue;
            }
            writeCode(prefix);
            if (next < MAX_CODES) {
                // Example: adding code 512 while codes are 9 bits wide makes codeSize 10, and
                // adding 2048 makes it 12; 4096 itself is never added.
                table.put((prefix << 8) | k, next);
                // The decoder adds this code one step later, and widens as it takes 2^codeSize.
                if (next == 1 << codeSize)
                    codeSize++;
                next++;
            }
            else {
                // At 4096 codes the pair just missed is not stored; CLEAR goes out at 12 bits, and
                // both sides restart from code 258 at 9 bits.
                writeCode(CLEAR);
                table.clear();
                next = END + 1;
                codeSize = MIN_CODE_SIZE + 1;
            }
            // The pixel that missed starts the next string.
            prefix = k;
        }
        if (prefix >= 0)
            writeCode(prefix);
        writeCode(END);
        // The last partial byte is written with its unused high bits at zero.
        if (bitCount > 0)
            data.write(bitBuffer);
    }

    // Codes are packed least significant bit first.
    private void writeCode(int code)
    {
        // bitCount is below 8 on entry and codes are at most 12 bits wide, so the buffer never
        // holds more than 19 bits.
        bitBuffer |= code << bitCount;
        bitCount += codeSize;
        while (bitCount >= 8) {
            // data.write keeps only the low 8 bits, which are the oldest.
            data.write(bitBuffer);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void writeShort(int value) throws IOException
    {
        // GIF stores 16-bit fields little-endian, so 300 goes out as 0x2C, 0x01.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
