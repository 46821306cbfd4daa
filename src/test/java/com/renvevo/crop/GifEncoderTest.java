/*
 * Encodes bitmaps with GifEncoder and reads the bytes back with ImageIO's GIF decoder, an
 * independent decoder. Each test then checks the size and that every pixel stays within 6 per
 * channel of the original. One picture has four flat colours; the other is noisy and large enough
 * to reach the widest codes and the table clears.
 */
package com.renvevo.crop;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest
{
    /**
     * Eight opaque colours spread far apart, so the 256-colour palette can hold each of them
     * closely.
     */
    private static final int[] COLORS = {Color.RED, Color.rgb(20, 160, 60), Color.BLUE, Color.rgb(240, 220, 30),
            Color.BLACK, Color.WHITE, Color.rgb(130, 60, 170), Color.rgb(90, 200, 220)};

    @Test
    public void fewFlatColoursUnder1509BytesKeepTheirColours() throws Exception
    {
        // 20 x 20 pixels are 1200 bytes: ColorQuantizer learns from every pixel.
        Bitmap picture = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 20; x++)
                picture.setPixel(x, y, COLORS[(x / 10) * 2 + y / 10]);

        assertDecodesBack(picture, 10);
    }

    @Test
    public void largeNoisyPictureFillsTheCodeTableAndKeepsItsColours() throws Exception
    {
        // Random pixels of eight colours make new LZW strings all the time, so codes reach 12
        // bits and the table is cleared many times.
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the picture, and so the code sequence, the same on every run.
        Random random = new Random(3);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                picture.setPixel(x, y, COLORS[random.nextInt(COLORS.length)]);

        // setQuality raises quality 0 to 1, the slowest and finest sampling.
        assertDecodesBack(picture, 0);
    }

    private static void assertDecodesBack(Bitmap picture, int quality) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        encoder.setQuality(quality);
        encoder.start(out);
        encoder.addFrame(picture);
        encoder.finish();

        BufferedImage gif = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(picture.getWidth(), gif.getWidth());
        assertEquals(picture.getHeight(), gif.getHeight());
        for (int y = 0; y < gif.getHeight(); y++)
            for (int x = 0; x < gif.getWidth(); x++)
                MainActivityTest.assertClose(picture.getPixel(x, y), gif.getRGB(x, y));
    }
}
