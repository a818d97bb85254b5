package cn.garvotor.player;

/**
 * Planar 4:2:0 frame: a full Y plane, then U and V planes with one sample for each 2x2 pixel
 * block.
 */
public class YUV420 extends AbstractYuvImage {
	/*Structure
	 * W * H :  number of Y 		(W * H bytes)
	 * W / 2 * H / 2: number of U	(W / 2 * H / 2 bytes)
	 * W / 2 * H / 2: number of V	(W / 2 * H / 2 bytes)
	*/
    public YUV420(int width, int height){
    	super(width, height);
    }
    
    @Override
	protected void setUpYuvImage(int width, int height) {
    	int widthUV;
		//frame size = 1.5 * W * H (bytes), odd dimensions rounded up for U and V
    	if(width % 2 != 0)
    		widthUV = (width+1)/2;
    	else
    		widthUV = width/2;
    	   	
    	// Example 640x480: U starts at 307200, V at 384000, and the frame is 460800 bytes. For
    	// 5x3, widthUV is 3 and there are two chroma rows, so U is at 15, V is at 21, and the
    	// frame is 27 bytes.
    	int newUindex = width * height;
    	int newVindex = newUindex + widthUV * ((height +1)/2);
    	int newoneFrameSize = width * height + 2 * widthUV * ((height +1)/2);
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
	public int[] convertYUVtoRGB(byte[] yuv420sp) {
    	int r, g, b, y = 0, u = 0, v = 0;

        int pixelNum = width * height;
        int[] rgb = new int[pixelNum];  

        // Each even row fills itself and the row below, so one U/V read serves four pixels. inu
        // advances once per block.
        for (int inu =0, p = 0; p < width * height; p++) {  
            y = (0xff & yuv420sp[p]);  
            //one U/V pair per 2x2 block, read at even columns of even rows
            if(p % 2 == 0 && p / width %2  == 0){ 
            	u = (0xff & yuv420sp[uIndex + inu]);  
                v = (0xff & yuv420sp[vIndex + inu]);
                inu ++;
            }
            // YUV byte to RGB int  
            r = (int)(y + 1.4075 * (v - 128));
            if (r < 0) r = 0; else if (r > 255) r = 255;  
            g = (int)(y - 0.3455 * (u - 128) - 0.7169 * (v - 128));  
            if (g < 0) g = 0; else if (g > 255) g = 255;  

            b = (int)(y + 1.7790 * (u - 128));
            if (b < 0) b = 0; else if (b > 255) b = 255;  

            // Packs the pixel as opaque ARGB: alpha 0xff, then one byte each for R, G and B.
            rgb[p] = 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8)| ((b & 0xff) << 0);
            // Guards the last row of an odd height, which has no row below.
            if(p+ width <= pixelNum-1){
                //the pixel below shares the same U/V
            	y = (0xff & yuv420sp[p+ width]); 
            	g = (int)(y - 0.3455 * (u - 128) - 0.7169 * (v - 128));  
                if (g < 0) g = 0; else if (g > 255) g = 255;  

                r = (int)(y + 1.4075 * (v - 128));
                if (r < 0) r = 0; else if (r > 255) r = 255;  
   

                b = (int)(y + 1.7790 * (u - 128));
                if (b < 0) b = 0; else if (b > 255) b = 255;  

                rgb[p+width] = 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8)| ((b & 0xff) << 0);
                //at the end of an even row skip the odd row already filled
                if((p+1)/width%2 != 0 && (p+1)%width == 0) p+=width;
            }
            
        }

		return rgb;
	}
	
	@Override
	public byte[] convertRGBtoYUV(int[] rgb) {
		byte[] yuv420sp = new byte[oneFrameSize];
		int R, G, B, Y, U, V;
		for(int j=0,uv=0, size = width * height ;j < size ;j++){
			//recover color values of R, G, B
		    R = ((rgb[j] & 0Xff0000) >> 16 ) & 0xff;
		    G = ((rgb[j] & 0X00ff00) >> 8) & 0xff;
		    B = ((rgb[j] & 0X0000ff) >> 0) & 0xff;
		    
		    //convert RGB values to YUV values YUV=YCbCr
		    
		    Y = (int)(0.299 * R + 0.587 * G + 0.114 * B);
		    // The narrowing cast stores 0..255 as its unsigned byte; the decoder masks it back
		    // with 0xff.
		    yuv420sp[j] = (byte)Y;
		    
		    // Chroma is taken from the top-left pixel of each 2x2 block, not averaged. The test
		    // matches the decoder's, so uv runs in the order the decoder reads it.
		    if(j %2 == 0 && j/width%2  == 0){
		      U =(int)(-0.169 * R - 0.331 * G + 0.5 * B + 128);
		      yuv420sp[uIndex+uv] = (byte)U;

		      V = (int)(0.5 * R - 0.419 * G - 0.081 * B + 128);
		      yuv420sp[vIndex+ uv] = (byte)V;
		      uv++;
		    }
		}
		return yuv420sp; 
	}
	
	

}
