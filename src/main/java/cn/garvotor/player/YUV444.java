package cn.garvotor.player;

/**
 * Planar 4:4:4 frame: the Y, U and V planes each hold one byte per pixel.
 */
public class YUV444 extends AbstractYuvImage{
	/*Structure
	 * W * H :  number of Y 	(W * H bytes)
	 * W * H : number of U	(W * H bytes)
	 * W * H : number of V	(W * H bytes)
	*/
    public YUV444(int width, int height){
    	super(width, height);
    }
    
    @Override
	protected void setUpYuvImage(int width, int height) {
		//frame size = 3 * W * H (bytes)
    	int newUindex = width * height;
    	// V follows a full U plane, so it starts at 2*W*H. For 640x480, U is at 307200, V at
    	// 614400, and the frame is 921600 bytes.
    	int newVindex = newUindex + newUindex;
    	// newVindex already equals 2*W*H, so this sum is 3*W*H.
    	int newoneFrameSize = newUindex + newVindex;
		setUIndex(newUindex);
		setVIndex(newVindex);
		setOneFrameSize(newoneFrameSize);
	}

	/* 
     1. sR = y + 1.4075 * (v - 128); 
     2. sG = y - 0.3455 * (u - 128) - 0.7169 * (v - 128); 
     3. sB = y + 1.779 * (u - 128);
	 */
	@Override
	public int[] convertYUVtoRGB(byte[] yuv444sp) {
    	int r, g, b;

        int[] rgb = new int[width * height];  

        for(int p=0; p < rgb.length; p++){
            int yy = yuv444sp[p]&0xff;
            int uu = yuv444sp[uIndex+p]&0xff;
            int vv = yuv444sp[vIndex+p]&0xff;
            
            // YUV byte to RGB int  
            r = (int)(yy + 1.4075 * (vv - 128));
            if (r < 0) r = 0; else if (r > 255) r = 255;  
            // Centers U once. r above needs only V, and g and b below must use the centered value
            // without subtracting 128 again.
            uu-=128;
            g = (int)(yy - 0.3455 * uu - 0.7169 * (vv - 128));  
            if (g < 0) g = 0; else if (g > 255) g = 255;  

            b = (int)(yy + 1.7790 * uu);
            if (b < 0) b = 0; else if (b > 255) b = 255;  

            rgb[p] = 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff) << 0);
            
        }
		return rgb;
	}
	
	@Override
	public byte[] convertRGBtoYUV(int[] rgb) {
		byte[] yuv444sp = new byte[oneFrameSize];
		int R, G, B, Y, U, V;
		for(int j=0,size = width * height ;j < size ;j++){
		    //recover color values of R, G, B    
		    R = ((rgb[j] & 0Xff0000) >> 16 ) & 0xff;
		    G = ((rgb[j] & 0X00ff00) >> 8) & 0xff;
		    B = ((rgb[j] & 0X0000ff) >> 0) & 0xff;
		    
		    //convert RGB values to YUV values YUV=YCbCr
		    
		    Y = (int)(0.299 * R + 0.587 * G + 0.114 * B);
		    yuv444sp[j] = (byte)Y;
		    
		    U =(int)(-0.169 * R - 0.331 * G + 0.5 * B + 128);
		    yuv444sp[uIndex + j] = (byte)U;

		    V = (int)(0.5 * R - 0.419 * G - 0.081 * B + 128);
		    yuv444sp[vIndex + j] = (byte)V;			   
		}
		return yuv444sp; 
	}
}
