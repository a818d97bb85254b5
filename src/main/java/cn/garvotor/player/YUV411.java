package cn.garvotor.player;

/**
 * Lays out a packed planar YUV 4:1:1 frame: a full-size Y plane, then U and V planes holding one
 * sample per four pixels of each row. It converts such frames to ARGB pixels and back.
 */
public class YUV411 extends AbstractYuvImage {

    public YUV411(int width, int height) {
        super(width, height);
    }

    @Override
    protected void setUpYuvImage(int width, int height) {
        // Each row keeps one chroma sample per started group of four pixels. Width 1920 gives 480,
        // and width 10 gives (10+4)/4 = 3. For 1920×1080 this makes uIndex 2073600, vIndex 2592000
        // and a frame size of 3110400 bytes.
        int divideU = 0;
        int divideV = 0;
        if(width % 4 == 0) {
            divideU = width / 4;
            divideV = width / 4;
        } else {
            divideU = (width + 4) / 4;
            divideV = (width + 4) / 4;

        }

        /* 计算各分量的大小和偏移 */
        int ySize = width * height;
        int uSize = divideU * height;
        int vSize = divideV * height;

        int uIndex = width * height;
        int vIndex = uIndex + uSize;
        int frameSize = ySize + uSize + vSize;

        setUIndex(uIndex);
        setVIndex(vIndex);
        setOneFrameSize(frameSize);

    }

    @Override
    public int [] convertYUVtoRGB(byte [] frame) {

        int [] rgb = new int[width * height];
        int r, g, b;
        int y;
        int u = 0;
        int v = 0;
        int count = 0;
        // count advances once at every fourth column of every row, so it walks the U and V planes
        // contiguously, one entry per group. The same u and v are reused for the next three
        // pixels.
        for (int i = 0; i < width * height; i++) {
            y = (0xff & frame[i]);
            if((i % width) % 4 == 0) {
                u = (0xff & frame[uIndex + count]);
                v = (0xff & frame[vIndex + count]);
                count++;
            }
            // Each channel is clamped to 0..255. Y=U=V=128 gives gray 0xff808080.
            r = (int) (y + 1.4075 * (v - 128));
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }
            g = (int) (y - 0.3455 * (u - 128) - 0.7169 * (v - 128));
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }
            b = (int) (y + 1.779 * (u - 128));
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }
            rgb[i] = 0xff000000 |
                    ((r << 16) & 0xff0000) |
                    ((g << 8) & 0xff00) |
                    ((b << 0) & 0xff);
        }

        return rgb;
    }

    @Override
    public byte [] convertRGBtoYUV(int [] rgb) {

        byte [] frame = new byte[oneFrameSize];
        int     count   = 0;
        for (int i = 0; i < width * height; i++) {
            int r = ((rgb[i] & 0xff0000) >> 16);
            int g = ((rgb[i] & 0xff00) >> 8);
            int b = ((rgb[i] & 0xff) >> 0);

            // The byte casts keep the low eight bits, so 200 is stored as the byte pattern 0xC8
            // and reads back as 200 through 0xff masking.
            frame[i] = (byte)(0.299 * r + 0.587 * g + 0.114 * b);
            if((i % width) % 4 == 0) {
                frame[uIndex + count] = (byte)(-0.169 * r - 0.331 * g + 0.5 * b + 128);
                frame[vIndex + count] = (byte)(0.5 * r - 0.419 * g - 0.081 * b + 128);
                count++;
            }
        }

        return frame;
    }
}
