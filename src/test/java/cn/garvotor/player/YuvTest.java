/*
 * Tests the four YUV image classes at 5x3, where odd sizes make the chroma planes round up, and at
 * 4x2. It checks each format's frame size and that setSize changes it. It also checks that RGB
 * converted to YUV and back stays within 4 per channel and comes back fully opaque.
 */
package cn.garvotor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class YuvTest {
    private static final YUVImage[] FORMATS = {new YUV411(5, 3), new YUV420(5, 3), new YUV422(5, 3), new YUV444(5, 3)};

    @Test
    public void frameSizesFollowEachFormat() {
        // These sizes fit chroma planes rounded up. At 5x3 (15 luma bytes): YUV444 is 15*3=45,
        // YUV422 is 15+2*(3*3)=33, YUV420 is 15+2*(3*2)=27, and YUV411 is 15+2*(2*3)=27. At 4x2
        // they become 24, 16, 12 and 12.
        int[] odd = {27, 27, 33, 45};
        int[] even = {12, 12, 16, 24};
        for (int i = 0; i < FORMATS.length; i++) {
            YUVImage image = FORMATS[i];
            assertEquals(image.getClass().getSimpleName(), odd[i], image.getOneFrameSize());
            image.setSize(4, 2);
            assertEquals(image.getClass().getSimpleName(), even[i], image.getOneFrameSize());
            // FORMATS is static and shared by both tests, whose order is not fixed, so the 5x3
            // size is restored here.
            image.setSize(5, 3);
            assertEquals(5, image.getWidth());
            assertEquals(3, image.getHeight());
        }
    }

    @Test
    public void rgbSurvivesTheRoundTripAtAnOddSize() {
        int[] gray = new int[15];
        int[] colour = new int[15];
        for (int p = 0; p < 15; p++) {
            // v steps by 17 from 0 to 238 across the gray range. Gray pixels and the single
            // repeated colour each carry the same chroma in every pixel, so subsampling loses
            // nothing and the 4-step tolerance only absorbs rounding.
            int v = p * 17;
            gray[p] = 0xff000000 | v << 16 | v << 8 | v;
            colour[p] = 0xffc8285a;
        }
        for (YUVImage image : FORMATS) {
            for (int[] rgb : new int[][] {gray, colour}) {
                byte[] yuv = image.convertRGBtoYUV(rgb);
                assertEquals(image.getOneFrameSize(), yuv.length);
                int[] back = image.convertYUVtoRGB(yuv);
                for (int p = 0; p < rgb.length; p++) {
                    for (int shift = 0; shift <= 16; shift += 8) {
                        // Compares blue, green and red separately, using shifts 0, 8 and 16.
                        int diff = Math.abs((rgb[p] >> shift & 0xff) - (back[p] >> shift & 0xff));
                        assertTrue(image.getClass().getSimpleName() + " pixel " + p + ": " + diff, diff <= 4);
                    }
                    assertEquals(0xff, back[p] >>> 24);
                }
            }
        }
    }
}
